package com.brivenor.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical hue bar: hue 0 at the top to 360 at the bottom, as ColorPickerPopup maps touches on it.
 */
public class HueGradientRectangle extends View {

    private Paint paint = new Paint();
    private Shader shader;
    private int shaderHeight = -1;

    public HueGradientRectangle(Context context) {
        super(context);
    }

    public HueGradientRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HueGradientRectangle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getMeasuredHeight();
        if (shader == null || shaderHeight != height) {
            // One stop every 60 degrees, from red at the top round to red again at the bottom.
            int[] colors = new int[7];
            float[] hsv = new float[] {0f, 1f, 1f};
            for (int i = 0; i < colors.length; i++) {
                hsv[0] = i * 60f;
                colors[i] = Color.HSVToColor(hsv);
            }
            shader = new LinearGradient(0.f, 0.f, 0.f, height, colors, null, Shader.TileMode.CLAMP);
            shaderHeight = height;
            paint.setShader(shader);
        }
        canvas.drawRect(0.f, 0.f, getMeasuredWidth(), height, paint);
    }
}
