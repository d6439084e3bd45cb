/*
 * Paints a translucent dark rounded rectangle behind overlay text, padding the text box by half
 * the font size on every side. As an example style its own draw and configure do nothing, and as a
 * drop-overlay background it never consumes touches and holds nothing to release.
 */
package com.brivenor.image.view.text.backgrounds;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brivenor.image.view.text.ExampleStyle;
import com.brivenor.image.view.text.text.TextStyles;
import com.brivenor.image.view.zoom.overlay.DropOverlayTextItemBackground;

public class TransparentBackgroundTextStyle extends ExampleStyle implements DropOverlayTextItemBackground {

    private Paint backgroundPaint;
    /**
     * Reused on every draw call, so no rectangle is allocated per frame.
     */
    private RectF rect = new RectF();

    public TransparentBackgroundTextStyle(String title, int iconRes) {
        super(title, iconRes);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        // Alpha 0x55 is 85 of 255, so the fill is black at roughly one third opacity.
        backgroundPaint.setARGB(0x55, 0x00, 0x00, 0x00);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {

    }

    @Override
    public void configure(Activity activity, TextStyles controls) {

    }

    @Override
    public void draw(Canvas canvas, Rect visibleRect, Rect canvasRect, RectF imageTextRectF, float fontSize, boolean finalImage, boolean selected) {
        // Each edge moves out by fontSize / 2. For example, fontSize 40 grows the box by 20 per
        // side, and the corner radius fontSize / 3 is about 13.3.
        rect.left = imageTextRectF.left - fontSize / 2.f;
        rect.top = imageTextRectF.top - fontSize / 2.f;
        rect.right = imageTextRectF.right + fontSize / 2.f;
        rect.bottom = imageTextRectF.bottom + fontSize / 2.f;
        canvas.drawRoundRect(rect, fontSize / 3.f, fontSize / 3.f, backgroundPaint);
    }

    @Override
    public boolean onTouch(int action, float eventX, float eventY, float zoom, Rect visibleRect, Rect selectedImageRect, RectF imageTextRectF) {
        // Returning false lets every touch pass through to other handlers.
        return false;
    }

    @Override
    public void onDestroy() {
        // nothing to do
    }
}
