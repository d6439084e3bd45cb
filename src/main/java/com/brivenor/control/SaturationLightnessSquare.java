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
 * Square for the hue set with setHue: saturation grows left to right and value falls top to
 * bottom, as ColorPickerPopup maps touches on it.
 */
public class SaturationLightnessSquare extends View {

    private Paint saturationPaint = new Paint();
    private Paint valuePaint = new Paint();
    private float[] hsv = new float[] {0f, 1f, 1f};

    public SaturationLightnessSquare(Context context) {
        super(context);
    }

    public SaturationLightnessSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SaturationLightnessSquare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHue(float hue) {
        hsv[0] = hue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        // White to the full hue colour across, then transparent to black down over it: the
        // black's alpha is 1 - value, so each point shows the colour of its saturation and value.
        saturationPaint.setShader(new LinearGradient(0.f, 0.f, width, 0.f,
                Color.WHITE, Color.HSVToColor(hsv), Shader.TileMode.CLAMP));
        valuePaint.setShader(new LinearGradient(0.f, 0.f, 0.f, height,
                Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0.f, 0.f, width, height, saturationPaint);
        canvas.drawRect(0.f, 0.f, width, height, valuePaint);
    }
}
