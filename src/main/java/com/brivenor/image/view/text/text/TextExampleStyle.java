/*
 * Draws the word "Text" as a style preview that fills the drawable's bounds. On each draw the
 * subclass configures a private TextStyles, and the font is then sized to half the bounds height.
 * The outline is painted first and the fill on top, so the fill covers the inner half of the
 * stroke. The intrinsic size is simply the current bounds.
 */
package com.brivenor.image.view.text.text;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brivenor.image.view.text.ExampleStyle;

public abstract class TextExampleStyle extends ExampleStyle {

    private String line = "Text";
    
    private TextStyles textStyles = new TextStyles();
    
    private Activity activity;
    
    public TextExampleStyle(Activity activity, String name, int thumbnailId) {
        super(name, thumbnailId);
        this.activity = activity;
        
        textStyles.setAlign(Paint.Align.LEFT);
    }

    @Override
    public void draw(Canvas canvas) {
        configure(activity, textStyles);
        
        Rect bounds = getBounds();
        
        textStyles.setFontSize(bounds.height() / 2);
        
        Paint textP = textStyles.initializeTextPaint(1);
        Paint strokeP = textStyles.initializeStrokePaint(1);
                
        Rect lineBounds = new Rect();
        
        textP.getTextBounds(line, 0, line.length(), lineBounds);
        
        int lineX = (bounds.width() - lineBounds.width()) / 2;

        // The baseline sits at two thirds of the height using integer division: a height of 100
        // gives 100 / 3 * 2 = 66.
        int lineY = bounds.height() / 3 * 2;
        
        textP.getTextBounds("Tg", 0, "Tg".length(), lineBounds);

        if (strokeP != null) {
            canvas.drawText(line, lineX, lineY, strokeP);
        }
                
        ShaderConstructor shaderConstructor = textStyles.getShaderConstructor();
        if (shaderConstructor != null) {
            // The shader starts one "Tg" height above the baseline, so it spans roughly from the
            // ascender top down to the baseline.
            textP.setShader(shaderConstructor.create(lineX, lineY - lineBounds.height(), textP.measureText(line), lineY));
        } else {
            // The Paint is reused across draws, so a shader left from an earlier style must be
            // cleared explicitly.
            textP.setShader(null);
        }
        
        canvas.drawText(line, lineX, lineY, textP);
    }

    @Override
    public int getIntrinsicWidth() {
        return getBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        return getBounds().height();
    }
}
