/*
 * Preview style with white sans-serif text and a thin black outline, filled by a four-stop
 * vertical gradient with an abrupt change just past 60% of the height.
 */
package com.brivenor.image.view.text.text;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.brivenor.R;

public class MotherOfPearlStyle extends TextExampleStyle {
    
    private ShaderConstructor shaderConstructor = new ShaderConstructor() {
        @Override
        public Shader create(float startX, float startY, 
                float endX, float endY) {
            // The gradient line is vertical at startX and endX is ignored; CLAMP keeps the first
            // and last colours beyond startY and endY.
            return new LinearGradient(startX, startY, startX, endY, 
                    new int[] {0xffffffff, 0xffe0e0e0, 0xffb0b0b0, 0xffc0c0c0},
                    new float[] {0, 0.6f, 0.61f, 1}, 
                    Shader.TileMode.CLAMP);
        }
    };

    public MotherOfPearlStyle(Activity activity) {
        super(activity, "White Serif", R.drawable.blank_item);
    }

    @Override
    public void configure(Activity activity, TextStyles controls) {
        controls.reset();
        controls.setTypeFace(Typeface.SANS_SERIF);
        controls.setTextColor(0xffffffff);
        controls.setStrokeWidth(0.5f);
        controls.setStrokeColor(0xff000000);

        // Placed after setTextColor, which resets the shader constructor to null.
        controls.setShaderConstructor(shaderConstructor);
    }
}
