/*
 * Renders a preview of a speech-bubble text style: the word "Text" centred in the drawable bounds,
 * with its size tied to the bounds height. Every draw first reapplies configure to a private
 * TextStyles and replaces the default size. It then measures the text and shifts the anchor point
 * so the line is centred. Next it asks the configured background to paint around the measured text
 * box, then draws the optional stroke and the fill text on top. Subclasses override only
 * configure, so they reuse this layout with a different bubble outline.
 */
package com.brivenor.image.view.text.speech;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.brivenor.image.view.text.ExampleStyle;
import com.brivenor.image.view.text.text.TextStyles;

public class NormalSpeechStyle extends ExampleStyle {
    private Activity activity;
    private String line = "Text";
    /**
     * Private style holder that configure resets and refills on each draw.
     */
    private TextStyles textStyles = new TextStyles();

    public NormalSpeechStyle(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void configure(Activity activity, TextStyles textStyles) {
        textStyles.reset();
        textStyles.setTypeFace(Typeface.SANS_SERIF);
        textStyles.setFontSize(46); // default text size
        textStyles.setTextColor(Color.BLACK);
        // A new background object is created on each configure call, and its offsets start from
        // their defaults on its first draw.
        textStyles.setBackground(new SpeechTextOverlayBackground(activity));
    }

    @Override
    public void draw(Canvas canvas) {
        RectF src = new RectF(getBounds());
        // Calling configure here means each preview draw starts from the style's own settings and
        // a fresh background.
        configure(activity, textStyles);
        // Font size follows the bounds height. For example, bounds 120 px tall give size 20, which
        // overrides the default 46.
        textStyles.setFontSize((int) (src.height() / 6.f));

        int cx = (int) (src.width() / 2.f);
        int cy = (int) (src.height() / 2.f);

        final Point canvasTextPoint = new Point(cx, cy);
        PointF imageTextSizePoint = new PointF();

        // draw text here
        Paint textPaint = textStyles.initializeTextPaint(1.0f);
        Paint strokePaint;
        boolean drawStroke = false;
        if (textStyles.getStrokeWidth() > 0) {
            strokePaint = textStyles.initializeStrokePaint(1.0f);
            drawStroke = true;
        } else {
            strokePaint = null;
        }

        final float imageDrawX = canvasTextPoint.x;
        float fontSpacing;
        float textWidth;
        Rect bounds = new Rect();

        fontSpacing = textPaint.getFontSpacing();
        textWidth = textPaint.measureText(this.line);
        // The height of "Tg" spans a tall capital and a descender, and it is used below to centre
        // the glyphs vertically.
        textPaint.getTextBounds("Tg", 0, 2, bounds);

        // The anchor moves left by half the text width, and up by half the line spacing plus half
        // the gap between spacing and glyph height. For example, spacing 24 and glyph height 18
        // lift it by 12 + 3 = 15.
        canvasTextPoint.x -= textWidth / 2.f;
        canvasTextPoint.y -= fontSpacing / 2.f + (fontSpacing - bounds.height()) / 2.f;

        // Holds the bottom-right corner of the text box, while canvasTextPoint holds the top-left.
        imageTextSizePoint.x = canvasTextPoint.x + textWidth;
        imageTextSizePoint.y = canvasTextPoint.y + fontSpacing;

        // draw text background if present
        if (textStyles.getBackground() != null) {
            // The top is pushed down by 0.4 of the line spacing, so the background wraps the
            // glyphs rather than the full line height.
            RectF imageTextRectF = new RectF(canvasTextPoint.x, canvasTextPoint.y + fontSpacing * 0.4f,
                    imageTextSizePoint.x, imageTextSizePoint.y);
            // The bounds serve as both the visible and the canvas rect, with finalImage true, so
            // the background works in these pixels at zoom 1. Line spacing stands in for the font
            // size.
            textStyles.getBackground().draw(canvas, getBounds(), getBounds(), imageTextRectF, fontSpacing, true, true);
        }

        if (drawStroke) {
            // The stroke is drawn before the fill text so the fill covers its inner half. The
            // baseline sits at the box top plus the line spacing.
            canvas.drawText(this.line, canvasTextPoint.x, canvasTextPoint.y + fontSpacing, strokePaint);
        }

        if (textStyles.getShaderConstructor() != null) {
            // The shader runs from the text's left edge to the original centre x, and vertically
            // from glyph top to baseline.
            textPaint.setShader(textStyles.getShaderConstructor().create(canvasTextPoint.x, canvasTextPoint.y + fontSpacing - bounds.height(),
                    imageDrawX, canvasTextPoint.y + fontSpacing));
        }

        canvas.drawText(this.line, canvasTextPoint.x, canvasTextPoint.y + fontSpacing, textPaint);
    }
}
