/*
 * Holds the mutable text settings that a style writes into, and turns them into two reusable Paint
 * objects, one for the fill and one for the outline. Callers reset, set fields, then call
 * initializeTextPaint and initializeStrokePaint. Both methods return the same Paint instances on
 * every call, so anything a caller sets on them, such as a shader, stays there. setTextColor
 * clears the shader constructor, so a shader must be set after the colour.
 */
package com.brivenor.image.view.text.text;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.brivenor.image.view.zoom.overlay.DropOverlayTextItemBackground;

public class TextStyles {
    
    /**
     * These Paints are reused rather than recreated, so each initialize method must set or clear
     * every property it controls.
     */
    private Paint textPaint = new Paint();
    private Paint strokePaint = new Paint();
    
    /**
     * Only stored and returned here; reset sets it back to null.
     */
    protected DropOverlayTextItemBackground background = null;

    protected ShaderConstructor shaderConstructor = null;
    protected Typeface textTypeface = Typeface.SERIF;
    protected int textSize = 72;
    protected int textColor = 0xffffffff;
    protected Paint.Align align = Paint.Align.LEFT;
    protected boolean bold = false;
    protected boolean italic = false;
    protected boolean underline = false;
    protected boolean strike = false;
    protected int strokeColor = 0xff000000;
    /**
     * A relative width: 0 turns off the outline, and any other value is scaled by the text size in
     * initializeStrokePaint.
     */
    protected float strokeWidth = 0;
    
    
    
    public void setBackground(DropOverlayTextItemBackground background) {
        this.background = background;
    }
    
    public DropOverlayTextItemBackground getBackground() {
        return background;
    }

    public Paint initializeTextPaint(float initialZoom) {
        textPaint.setTypeface(Typeface.create(textTypeface, fontStyle()));
        textPaint.setTextSize(textSize * initialZoom);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(align);
        
        // Flags are cleared as well as set because the Paint keeps them from the previous call.
        if (underline) {
            textPaint.setFlags(textPaint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            textPaint.setFlags(textPaint.getFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        
        if (strike) {
            textPaint.setFlags(textPaint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            textPaint.setFlags(textPaint.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        
        return textPaint;
    }


    public Paint initializeStrokePaint(float initialZoom) {
        Paint result;
        // Null tells callers to skip the outline pass; strokePaint keeps whatever it held before.
        if (strokeWidth == 0) {
            result = null;
        } else {
            strokePaint.setTypeface(Typeface.create(textTypeface, fontStyle()));
            strokePaint.setTextSize(textSize * initialZoom);
            strokePaint.setColor(strokeColor);
            // Scaled so the outline grows with the font: width 0.5 at size 72 and zoom 1 gives 0.5
            // * 7.2 = 3.6 pixels.
            strokePaint.setStrokeWidth(strokeWidth * (textSize / 10f) * initialZoom);
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setTextAlign(align);
            result = strokePaint;
        }
        return result;
    }
    
    /**
     * Combines the bold and italic flags into one of the four Typeface style constants.
     */
    private int fontStyle() {
        int fontStyle;
        if (bold) {
            if (italic) {
                fontStyle = Typeface.BOLD_ITALIC;
            } else {
                fontStyle = Typeface.BOLD;
            }
        } else {
            if (italic) {
                fontStyle = Typeface.ITALIC;
            } else {
                fontStyle = Typeface.NORMAL;
            }
        }
        return fontStyle;
    }
    
    /**
     * Restores the same values as the field initializers; the two Paint objects are left alone
     * until the next initialize call.
     */
    public void reset() {
        background = null;
        shaderConstructor = null;
        textTypeface = Typeface.SERIF;
        textSize = 72;
        textColor = 0xffffffff;
        align = Paint.Align.LEFT;
        bold = false;
        italic = false;
        underline = false;
        strike = false;
        strokeColor = 0xff000000;
        strokeWidth = 0;
    }

    public void setTypeFace(Typeface typeface) {
        textTypeface = typeface;
    }
    
    public Typeface getTypeFace() {
        return textTypeface;
    }

    public void setFontSize(int fontSize) {
        textSize = fontSize;
    }
    
    public int getFontSize() {
        return textSize;
    }
    
    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        // Picking a solid colour drops any gradient, so styles must call setShaderConstructor
        // afterwards.
        shaderConstructor = null;
        this.textColor = textColor;
    }

    public Paint.Align getAlign() {
        return align;
    }

    public void setAlign(Paint.Align align) {
        this.align = align;
    }

    public boolean isBold() {
        return bold;
    }
    
    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isStrike() {
        return strike;
    }

    public void setStrike(boolean strike) {
        this.strike = strike;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }
    
    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setShaderConstructor(ShaderConstructor shaderConstructor) {
        this.shaderConstructor = shaderConstructor;
    }
    
    public ShaderConstructor getShaderConstructor() {
        return shaderConstructor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
