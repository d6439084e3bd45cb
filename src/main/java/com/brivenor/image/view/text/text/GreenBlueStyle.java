/*
 * Preview style with white sans-serif text and a thin black outline, whose fill comes from a
 * four-stop vertical gradient that changes sharply just past 60% of the height.
 */
package com.brivenor.image.view.text.text;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.brivenor.R;

public class GreenBlueStyle extends TextExampleStyle {
    
    private ShaderConstructor shaderConstructor = new ShaderConstructor() {
        @Override
        public Shader create(float startX, float startY, 
                float endX, float endY) {
            // x stays at startX, so the colour changes only from top to bottom; the stops at 0.6
            // and 0.61 make a near-hard edge.
            return new LinearGradient(startX, startY, startX, endY, 
                    new int[] {0xff00ff00, 0xfff0f0f0, 0xffe0e0e0, 0xff0000ff},
                    new float[] {0, 0.6f, 0.61f, 1}, 
                    Shader.TileMode.CLAMP);
        }
    };

    public GreenBlueStyle(Activity activity) {
        super(activity, "White Serif", R.drawable.blank_item);
    }

    @Override
    public void configure(Activity activity, TextStyles controls) {
        controls.reset();
        controls.setTypeFace(Typeface.SANS_SERIF);
        controls.setTextColor(0xffffffff);
        controls.setStrokeWidth(0.5f);
        controls.setStrokeColor(0xff000000);

        // Must come after setTextColor, which clears any shader constructor.
        controls.setShaderConstructor(shaderConstructor);
    }
}
