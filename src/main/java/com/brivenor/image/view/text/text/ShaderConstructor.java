/*
 * Builds a Shader for the rectangle a text line occupies.
 */
package com.brivenor.image.view.text.text;

import android.graphics.Shader;

public abstract class ShaderConstructor {
    
    public abstract Shader create(float startX, float startY, float endX, float endY);

}
