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

public class SerifBlue extends TextExampleStyle {
    
    private ShaderConstructor shaderConstructor = new ShaderConstructor() {
        @Override
        public Shader create(float startX, float startY, float endX, float endY) {
            // Only the vertical range matters here; endX is never read.
            return new LinearGradient(startX, startY, startX, endY, 
                    new int[] {0xff00ccff, 0xff0066ff},
                    new float[] {0, 1}, 
                    Shader.TileMode.CLAMP);
        }
    };

    public SerifBlue(Activity activity) {
        super(activity, "White Serif", R.drawable.blank_item);
    }

    @Override
    public void configure(Activity activity, TextStyles controls) {
        controls.reset();
        controls.setTypeFace(Typeface.SERIF);
        controls.setTextColor(0xff0066ff);
        controls.setStrokeWidth(0.5f);
        controls.setStrokeColor(0xff004ab9);

        // Set after setTextColor, because setTextColor clears the shader constructor.
        controls.setShaderConstructor(shaderConstructor);
    }
}
