/*
 * Serif preview whose fill is a two-colour vertical gradient, with a darker outline at half the
 * unit stroke width; the solid text colour is used wherever no shader is applied.
 */
package com.brivenor.image.view.text.text;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.brivenor.R;

public class SerifGreen extends TextExampleStyle {
    
    private ShaderConstructor shaderConstructor = new ShaderConstructor() {
        @Override
        public Shader create(float startX, float startY, float endX, float endY) {
            // The colour varies only between startY and endY at x = startX; endX is never read.
            return new LinearGradient(startX, startY, startX, endY, 
                    new int[] {0xff00ccff, 0xff00cc00},
                    new float[] {0, 1}, 
                    Shader.TileMode.CLAMP);
        }
    };

    public SerifGreen(Activity activity) {
        super(activity, "White Serif", R.drawable.blank_item);
    }

    @Override
    public void configure(Activity activity, TextStyles controls) {
        controls.reset();
        controls.setTypeFace(Typeface.SERIF);
        controls.setTextColor(0xff00cc00);
        controls.setStrokeWidth(0.5f);
        controls.setStrokeColor(0xff006600);

        // Set after setTextColor, because setTextColor clears the shader constructor.
        controls.setShaderConstructor(shaderConstructor);
    }
}
