/*
 * Places editable multi-line text on the image and lets it be dragged. textPoint1, the top-left in
 * image pixels, is set on the first draw to centre the text and is changed afterwards only by
 * dragging. textPoint2, the bottom-right, together with spacing and canvasFrameOffset, is
 * recomputed on every draw, so onTouch depends on an earlier draw. An optional inherited
 * background is drawn behind the text and gets the first claim on each touch; the inherited stroke
 * width and shader constructor add an outline and a shader for each line.
 */
package com.brivenor.image.view.zoom.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.brivenor.image.view.text.text.TextStyles;

import java.util.ArrayList;
import java.util.List;

public class DropOverlayTextItem extends TextStyles implements DropOverlayItem {
    private DropOverlayContext overlayContext;
    private Point textPoint1;
    private PointF textPoint2 = new PointF();

    private float dragOffsetX, dragOffsetY;
    private boolean isMoving = false;

    /**
     * Line spacing of the paint from the last draw; it is divided by scale wherever an image-pixel
     * spacing is needed.
     */
    private float spacing;

    /**
     * One entry per line, as split by setText.
     */
    private List<String> text;

    /**
     * Margin of 0.4 line spacing from the last draw; draw pads the marker frame with it, and
     * onTouch divides it by scale to get the hit margin.
     */
    private float canvasFrameOffset;

    public DropOverlayTextItem(DropOverlayContext overlayContext) {
        this.overlayContext = overlayContext;
        setText("New Text");
        // The default size is an eighth of the image height, e.g. 100 for a height of 800.
        textSize = overlayContext.getImageZoomView().getImage().getHeight() / 8;
    }

    @Override
    public void onDestroy() {
        if (background != null) {
            background.onDestroy();
        }
    }

    /**
     * Text is never mirrored, and setFlip ignores its argument.
     */
    @Override
    public boolean isFlip() {
        return false;
    }

    @Override
    public void setFlip(final boolean flip) {

    }

    @Override
    public void draw(final Canvas canvas, final float scale, final Rect mRectSrc, final Rect mRectDst, final boolean apply) {
        Paint textPaint = initializeTextPaint(scale);
        spacing = textPaint.getFontSpacing();

        float textWidth = 0;
        for (String s : text) {
            textWidth = Math.max(textWidth, textPaint.measureText(s));
        }

        // On the first draw the text is centred horizontally and placed one spacing above the
        // vertical middle, with width and spacing converted to image pixels; e.g. an 800x600 image
        // with a 200-pixel line at scale 0.5 gives x = 400 - 200 = 200.
        if (textPoint1 == null) {
            Rect rect = new Rect(0, 0, overlayContext.getImageZoomView().getImage().getWidth(), overlayContext.getImageZoomView().getImage().getHeight());
            int x = (int) ((rect.width() / 2 - textWidth / 2f / scale));
            int y = (int) (rect.height() / 2 - spacing / scale);
            textPoint1 = new Point(x, y);
        }

        boolean selected = overlayContext.getCurrentlySelected() == this;
        Point canvasTextPoint1 = new Point();
        if (apply) {
            canvasTextPoint1.x = textPoint1.x;
            canvasTextPoint1.y = textPoint1.y;
        } else {
            canvasTextPoint1.x = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(textPoint1.x, scale, mRectSrc, mRectDst);
            canvasTextPoint1.y = ZoomUtils.convertVerticalImagePixelToCanvasPixel(textPoint1.y, scale, mRectSrc, mRectDst);
        }

        boolean drawStroke = false;
        Paint strokePaint = null;
        if (strokeWidth > 0) {
            strokePaint = initializeStrokePaint(scale);
            drawStroke = true;
        }

        float spacingLBR = 0.4f;

        // Bottom-right in canvas pixels: the widest line across and one spacing per line down; it
        // is stored back in image pixels for onTouch and the background.
        float canvasDrawX2 = canvasTextPoint1.x + textWidth;
        float canvasDrawY2 = canvasTextPoint1.y + spacing * text.size();

        if (apply) {
            textPoint2.x = canvasDrawX2;
            textPoint2.y = canvasDrawY2;
        } else {
            textPoint2.x = ZoomUtils.convertHorizontalCanvasPixelToImagePixelBack(canvasDrawX2, scale, mRectSrc, mRectDst);
            textPoint2.y = ZoomUtils.convertVerticalCanvasPixelToImagePixelBack(canvasDrawY2, scale, mRectSrc, mRectDst);
        }

        canvasFrameOffset = spacing * spacingLBR;

        if (background != null) {
            float imageSpacing = spacing / scale;

            // The background rectangle starts 0.4 spacing below the top, matching the rectangle
            // that onTouch passes.
            RectF imageTextRectF = new RectF(textPoint1.x, textPoint1.y + spacingLBR * imageSpacing, textPoint2.x, textPoint2.y);
            background.draw(canvas, mRectSrc, mRectDst, imageTextRectF, imageSpacing, apply, selected);
        }

        Rect textBounds = new Rect();
        // The height of the bounds of "Tg" sets the vertical extent of each line's shader.
        textPaint.getTextBounds("Tg", 0, 2, textBounds);

        // The baseline of line j sits (j + 1) spacings below the top; the outline is drawn first
        // so the fill is painted over it, and the shader is rebuilt per line to run from the
        // baseline minus that height down to the baseline.
        for (int j = 0; j < text.size(); j++) {
            String string = text.get(j);

            if (drawStroke) {
                canvas.drawText(string, canvasTextPoint1.x, canvasTextPoint1.y + spacing + spacing * j, strokePaint);
            }
            if (shaderConstructor != null) {
                textPaint.setShader(shaderConstructor.create(canvasTextPoint1.x, canvasTextPoint1.y + spacing + spacing * j - textBounds.height(),
                        canvasDrawX2, canvasTextPoint1.y + spacing + spacing * j));
            } else {
                textPaint.setShader(null);
            }
            canvas.drawText(string, canvasTextPoint1.x, canvasTextPoint1.y + spacing + spacing * j, textPaint);
        }

        // Preview-only frame, padded by canvasFrameOffset on the left, right and bottom but not
        // the top, with corner radius 10.
        if (!apply) {
            Paint paint = selected ? overlayContext.getSelectedMarkerPaint() : overlayContext.getMarkerPaint();
            RectF markerRectF = new RectF(canvasTextPoint1.x - canvasFrameOffset, canvasTextPoint1.y,
                    canvasFrameOffset + canvasDrawX2, canvasFrameOffset + canvasDrawY2);
            canvas.drawRoundRect(markerRectF, 10, 10, paint);
        }
    }

    @Override
    public boolean onTouch(final int action, final float imageEventX, final float imageEventY, final float scale) {
        Rect sourceRect = overlayContext.getImageZoomView().getSourceRect();
        Rect destinationRect = overlayContext.getImageZoomView().getDestinationRect();
        // The background sees each touch first; if it consumes the touch, the text is not dragged.
        if (background != null) {
            float imageSpacing = spacing / scale;
            RectF imageTextRectF = new RectF(textPoint1.x, textPoint1.y + 0.4f * imageSpacing, textPoint2.x, textPoint2.y);
            if (background.onTouch(action, imageEventX, imageEventY, scale, sourceRect, destinationRect, imageTextRectF)) {
                overlayContext.getImageZoomView().invalidate();
                return true;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The hit test covers the text rectangle plus the frame margin in image pixels;
                // the offset keeps the top-left from jumping to the finger.
                if (ZoomUtils.isInsideRect(textPoint1.x, textPoint1.y, textPoint2.x, textPoint2.y,
                        canvasFrameOffset / scale, imageEventX, imageEventY)) {
                    isMoving = true;
                    dragOffsetX = imageEventX - textPoint1.x;
                    dragOffsetY = imageEventY - textPoint1.y;
                    overlayContext.getImageZoomView().invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isMoving) {
                    textPoint1.x = (int) (imageEventX - dragOffsetX);
                    textPoint1.y = (int) (imageEventY - dragOffsetY);
                    overlayContext.getImageZoomView().invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isMoving) {
                    textPoint1.x = (int) (imageEventX - dragOffsetX);
                    textPoint1.y = (int) (imageEventY - dragOffsetY);
                    isMoving = false;
                    overlayContext.getImageZoomView().invalidate();
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Joins the lines with \n; an unset or empty list gives an empty string.
     */
    public String getText() {
        if (text != null && text.size() > 0) {
            StringBuffer t = new StringBuffer(text.get(0));
            for (int i = 1; i < text.size(); i++) {
                t.append("\n");
                t.append(text.get(i));
            }
            return t.toString();
        } else {
            return "";
        }
    }

    /**
     * String.split drops trailing empty strings, so "a\n\n" becomes one line and getText then
     * returns "a"; an empty string gives one empty line.
     */
    public void setText(String string) {
        this.text = new ArrayList<>();
        for (String s : string.split("\n")) {
            this.text.add(s);
        }
    }
}
