/*
 * Draws a comic speech bubble behind a text item and lets the user reshape it by touch. Draw and
 * onTouch share offsets stored in image pixels relative to the text rectangle: the pointer tip
 * relative to its bottom-left corner, and the bubble half-size relative to its centre. Draw sets
 * the defaults on its first call and converts points to canvas pixels unless it is rendering the
 * final image. It builds a triangular pointer and paints pointer and cloud twice, border then
 * fill. In the selected editor view it also paints the two handle bitmaps that onTouch hit-tests,
 * so onTouch depends on draw having run first. Subclasses replace drawSpeechCloud to change the
 * bubble outline.
 */
package com.brivenor.image.view.text.speech;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.brivenor.R;
import com.brivenor.image.view.zoom.overlay.DropOverlayTextItemBackground;
import com.brivenor.image.view.zoom.overlay.ZoomUtils;

public class SpeechTextOverlayBackground implements DropOverlayTextItemBackground {

    /**
     * Decoded in the constructor, then recycled and set to null in onDestroy. onTouch, and a
     * selected editor draw, need these bitmaps still set.
     */
    private Bitmap handlerResize;
    private Bitmap handlerResizePointer;

    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Paint paintBorder;
    private Paint paintBackground;

    /**
     * Stays null until the first draw creates it. It holds the image-pixel offset from the text
     * box's left/bottom corner to the pointer tip.
     */
    private PointF imageSpeakerOffset;
    /**
     * Signed offsets from the text centre to the size handle. The bubble's half-size is their
     * absolute value, and the sign records which side the handle sits on.
     */
    private float balloonSizeXOffset = 0.f;
    private float balloonSizeYOffset = 0.f;

    /**
     * Set while a drag that began on the pointer handle is in progress.
     */
    boolean isMoving = false;
    private boolean movingBaloonSizeHandler;

    public SpeechTextOverlayBackground(Activity activity) {
        this.handlerResize = BitmapFactory.decodeResource(activity.getResources(), R.drawable.handler_resize);
        this.handlerResizePointer = BitmapFactory.decodeResource(activity.getResources(), R.drawable.handler_resize_pointer);

        paintBorder = new Paint();
        paintBorder.setAntiAlias(true);
        paintBorder.setColor(Color.BLACK);
        // This width is replaced on every draw by 8 scaled to the zoom.
        paintBorder.setStrokeWidth(20);
        paintBorder.setStrokeCap(Paint.Cap.ROUND);
        paintBorder.setStrokeJoin(Paint.Join.ROUND);
        paintBorder.setStyle(Paint.Style.STROKE);

        paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        paintBackground.setColor(Color.WHITE);
        paintBackground.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDestroy() {
        // The null checks make a second onDestroy call harmless.
        if (handlerResize != null) {
            handlerResize.recycle();
            handlerResize = null;
        }

        if (handlerResizePointer != null) {
            handlerResizePointer.recycle();
            handlerResizePointer = null;
        }
    }

    @Override
    public boolean onTouch(int action, float eventX, float eventY, float zoom, Rect visibleRect, Rect selectedImageRect, RectF imageTextRectF) {
        boolean status = false;

        // Half the pointer bitmap size, converted to image pixels. The integer halving happens
        // before the division by zoom, so a width of 41 at zoom 2 gives 20 / 2 = 10.
        float controlSizeHorizontal = handlerResizePointer.getWidth() / 2 / zoom;
        float controlSizeVertical = handlerResizePointer.getHeight() / 2 / zoom;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Both handle positions are in image pixels. The 0.0f factors make the size handle
                // exactly the centre plus the balloon offsets.
                float imageSpeakerHandlerX = imageTextRectF.left + this.imageSpeakerOffset.x;
                float imageSpeakerHandlerY = imageTextRectF.bottom + this.imageSpeakerOffset.y;
                float imageSizeHandlerX = imageTextRectF.centerX() + this.balloonSizeXOffset - handlerResize.getWidth() * 0.0f / zoom;
                float imageSizeHandlerY = imageTextRectF.centerY() + this.balloonSizeYOffset - handlerResize.getHeight() * 0.0f / zoom;

                // The pointer handle is tested first at its bitmap centre, so when the two handles
                // overlap the pointer drag wins.
                if (ZoomUtils.isInsideRect(imageSpeakerHandlerX + controlSizeHorizontal,
                        imageSpeakerHandlerY + controlSizeVertical, 40.0f, eventX, eventY)) {
                    this.isMoving = true;
                    status = true;
                } else if (ZoomUtils.isInsideRect(imageSizeHandlerX, imageSizeHandlerY, 40.0f, eventX, eventY)) {
                    this.movingBaloonSizeHandler = true;
                    status = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.isMoving) {
                    // Subtracting half the bitmap size keeps the bitmap centre under the finger,
                    // because the bitmap is drawn with its top-left corner at the tip.
                    this.imageSpeakerOffset.x = eventX - imageTextRectF.left - controlSizeHorizontal;
                    this.imageSpeakerOffset.y = eventY - imageTextRectF.bottom - controlSizeVertical;
                    status = true;
                } else if (this.movingBaloonSizeHandler) {
                    // The new offset is the finger position minus the text centre, with its sign
                    // kept.
                    this.balloonSizeXOffset = eventX + handlerResize.getWidth() * 0.0f / zoom - imageTextRectF.centerX();
                    this.balloonSizeYOffset = eventY + handlerResize.getHeight() * 0.0f / zoom - imageTextRectF.centerY();
                    status = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release applies the last position, then clears the flag so later moves are
                // ignored until a new press hits a handle.
                if (this.isMoving) {
                    this.imageSpeakerOffset.x = eventX - imageTextRectF.left - controlSizeHorizontal;
                    this.imageSpeakerOffset.y = eventY - imageTextRectF.bottom - controlSizeVertical;
                    this.isMoving = false;
                    status = true;
                } else if (movingBaloonSizeHandler) {
                    this.balloonSizeXOffset = eventX + handlerResize.getWidth() * 0.0f / zoom - imageTextRectF.centerX();
                    this.balloonSizeYOffset = eventY + handlerResize.getHeight() * 0.0f / zoom - imageTextRectF.centerY();
                    movingBaloonSizeHandler = false;
                    status = true;
                }
                break;
        }

        // The result is true only when the event was used by a handle drag.
        return status;
    }

    @Override
    public void draw(Canvas canvas, Rect visibleRect, Rect canvasRect, RectF imageTextRectF, float fontSize, boolean finalImage, boolean selected) {
        // The final image is already in image pixels, so its scale is 1. In the editor the scale
        // comes from the visible and canvas rects.
        float zoom = finalImage ? 1 : ZoomUtils.imageToCanvasScale(visibleRect, canvasRect);

        // Defaults on the first draw place the tip 1.6 font sizes left of and below the box
        // corner. The bubble's half-size is half the text box plus a gap of 0.75 font size. For
        // example, fontSize 40 and a 200x50 box give tip offset (-64, 64) and balloon offsets
        // (-130, -55).
        if (this.imageSpeakerOffset == null) {
            this.imageSpeakerOffset = new PointF();
            this.imageSpeakerOffset.x = -(1.6f * fontSize);
            this.imageSpeakerOffset.y = 1.6f * fontSize;
            int GAP_OFFSET = (int) (fontSize * 0.75);
            this.balloonSizeXOffset = -(imageTextRectF.width() / 2 + GAP_OFFSET);
            this.balloonSizeYOffset = -(imageTextRectF.height() / 2 + GAP_OFFSET);
        }

        // The border width is 8 image pixels scaled to the canvas, so it keeps its thickness
        // relative to the image at any zoom.
        this.paintBorder.setStrokeWidth(8.0f * zoom);
        float canvasSpeakerHandlerX;
        float canvasSpeakerHandlerY;
        float centerX;
        float centerY;
        if (finalImage) {
            canvasSpeakerHandlerX = imageTextRectF.left + imageSpeakerOffset.x;
            canvasSpeakerHandlerY = imageTextRectF.bottom + imageSpeakerOffset.y;
            centerX = imageTextRectF.centerX();
            centerY = imageTextRectF.centerY();
        } else {
            canvasSpeakerHandlerX = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(imageTextRectF.left + imageSpeakerOffset.x, zoom, visibleRect, canvasRect);
            canvasSpeakerHandlerY = ZoomUtils.convertVerticalImagePixelToCanvasPixel(imageTextRectF.bottom + imageSpeakerOffset.y, zoom, visibleRect, canvasRect);
            centerX = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(imageTextRectF.centerX(), zoom, visibleRect, canvasRect);
            centerY = ZoomUtils.convertVerticalImagePixelToCanvasPixel(imageTextRectF.centerY(), zoom, visibleRect, canvasRect);
        }

        // The half-width of the pointer base is the bubble's half-diagonal / 3 / 2, scaled to the
        // canvas. With offsets (-130, -55), sqrt(19925) ≈ 141.2, divided by 3 then 2, gives about
        // 23.5 at zoom 1.
        float canvasSpeakerSideLength = (float) (Math.sqrt(
                this.balloonSizeXOffset * this.balloonSizeXOffset +
                        this.balloonSizeYOffset * this.balloonSizeYOffset) / 3d * zoom / 2);

// draw speaker from handler to cloud
        double a = Math.sqrt(Math.pow(centerX - canvasSpeakerHandlerX, 2) + Math.pow(centerY - canvasSpeakerHandlerY, 2));
        // Here a is the distance from the centre to the tip, and angleA is that line's angle from
        // the horizontal. angleBC = acos(side / a) is the angle at the centre between the tip
        // direction and the point where a tangent from the tip touches a circle of that radius.
        // For example, side 23.5 and a = 100 give about 76.4 degrees.
        double cosA = Math.abs(centerX - canvasSpeakerHandlerX) / a;
        double angleA = Math.acos(cosA);
        double angleAOpposite = Math.PI / 2 - angleA;
        double angleBC = Math.acos(canvasSpeakerSideLength / a);

        double pCanvasTextX;
        double pCanvasTextY;
        double pCanvasTextOppositeX;
        double pCanvasTextOppositeY;
        // angleA comes from absolute differences, so each quadrant of the tip relative to the
        // centre restores the signs differently. Either way the two base points land at the tip
        // direction plus and minus angleBC.
        if (centerX > canvasSpeakerHandlerX) {
            if (centerY < canvasSpeakerHandlerY) {
                double angleC = angleBC - angleA;
                double angleCOpposite = angleBC - angleAOpposite;
                pCanvasTextX = canvasSpeakerSideLength * Math.cos(angleC);
                pCanvasTextY = canvasSpeakerSideLength * Math.sin(angleC);
                pCanvasTextOppositeX = -(canvasSpeakerSideLength * Math.sin(angleCOpposite));
                pCanvasTextOppositeY = -(canvasSpeakerSideLength * Math.cos(angleCOpposite));
            } else {
                double angleC = angleBC - angleA;
                double angleCOpposite = angleBC - angleAOpposite;
                pCanvasTextX = canvasSpeakerSideLength * Math.cos(angleC);
                pCanvasTextY = -(canvasSpeakerSideLength * Math.sin(angleC));
                pCanvasTextOppositeX = -(canvasSpeakerSideLength * Math.sin(angleCOpposite));
                pCanvasTextOppositeY = canvasSpeakerSideLength * Math.cos(angleCOpposite);
            }
        } else {
            double angleC = Math.PI / 2 - (angleBC - angleAOpposite);
            double angleCOpposite = angleBC - angleA;
            if (centerY < canvasSpeakerHandlerY) {
                pCanvasTextX = canvasSpeakerSideLength * Math.cos(angleC);
                pCanvasTextY = -(canvasSpeakerSideLength * Math.sin(angleC));
                pCanvasTextOppositeX = -(canvasSpeakerSideLength * Math.cos(angleCOpposite));
                pCanvasTextOppositeY = canvasSpeakerSideLength * Math.sin(angleCOpposite);
            } else {
                pCanvasTextX = canvasSpeakerSideLength * Math.cos(angleC);
                pCanvasTextY = canvasSpeakerSideLength * Math.sin(angleC);
                pCanvasTextOppositeX = -(canvasSpeakerSideLength * Math.cos(angleCOpposite));
                pCanvasTextOppositeY = -(canvasSpeakerSideLength * Math.sin(angleCOpposite));
            }
        }

// cloud of speech bubble
        RectF imageCanvasTextBackgroundRectF = new RectF(imageTextRectF.centerX() - Math.abs(this.balloonSizeXOffset),
                imageTextRectF.centerY() - Math.abs(this.balloonSizeYOffset),
                imageTextRectF.centerX() + Math.abs(this.balloonSizeXOffset),
                imageTextRectF.centerY() + Math.abs(this.balloonSizeYOffset));
        // The four edges are converted to canvas pixels only in the editor. The final image keeps
        // image pixels.
        if (!finalImage) {
            imageCanvasTextBackgroundRectF.left = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(imageCanvasTextBackgroundRectF.left, zoom, visibleRect, canvasRect);
            imageCanvasTextBackgroundRectF.top = ZoomUtils.convertVerticalImagePixelToCanvasPixel(imageCanvasTextBackgroundRectF.top, zoom, visibleRect, canvasRect);
            imageCanvasTextBackgroundRectF.right = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(imageCanvasTextBackgroundRectF.right, zoom, visibleRect, canvasRect);
            imageCanvasTextBackgroundRectF.bottom = ZoomUtils.convertVerticalImagePixelToCanvasPixel(imageCanvasTextBackgroundRectF.bottom, zoom, visibleRect, canvasRect);
        }

// draw speech pointer.
        this.drawSpeechPointer(canvas, canvasSpeakerHandlerX, canvasSpeakerHandlerY,
                (float) (centerX - pCanvasTextX), (float) (centerY - pCanvasTextY),
                (float) (centerX - pCanvasTextOppositeX), (float) (centerY - pCanvasTextOppositeY), paintBorder);
// draw speech bubble.
        this.drawSpeechCloud(canvas, imageCanvasTextBackgroundRectF, paintBorder);

// draw speech pointer.
        this.drawSpeechPointer(canvas, canvasSpeakerHandlerX, canvasSpeakerHandlerY,
                (float) (centerX - pCanvasTextX), (float) (centerY - pCanvasTextY),
                (float) (centerX - pCanvasTextOppositeX), (float) (centerY - pCanvasTextOppositeY), paintBackground);
// draw speech bubble.
        this.drawSpeechCloud(canvas, imageCanvasTextBackgroundRectF, paintBackground);

        // Handles appear only in the editor and only when the item is selected. The pointer
        // bitmap's top-left corner sits at the tip, matching the half-size shift in onTouch.
        if (!finalImage && selected) {
            canvas.drawBitmap(this.handlerResizePointer, canvasSpeakerHandlerX, canvasSpeakerHandlerY, bitmapPaint);

            // These variables are reused for the size handle: the text centre plus the signed
            // offsets, converted to the canvas. The bitmap is then centred on that point and
            // snapped to whole pixels.
            canvasSpeakerHandlerX = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(imageTextRectF.centerX() + this.balloonSizeXOffset, zoom, visibleRect, canvasRect);
            canvasSpeakerHandlerY = ZoomUtils.convertVerticalImagePixelToCanvasPixel(imageTextRectF.centerY() + this.balloonSizeYOffset, zoom, visibleRect, canvasRect);

            canvasSpeakerHandlerX -= handlerResize.getWidth() * 0.5f;
            canvasSpeakerHandlerY -= handlerResize.getHeight() * 0.5f;

            canvasSpeakerHandlerX = (int) canvasSpeakerHandlerX;
            canvasSpeakerHandlerY = (int) canvasSpeakerHandlerY;
            canvas.drawBitmap(handlerResize, canvasSpeakerHandlerX, canvasSpeakerHandlerY, bitmapPaint);
        }
    }

    /**
     * Draw speech pointer.
     */
    protected void drawSpeechPointer(Canvas canvas, float canvasSpeakerHandlerX, float canvasSpeakerHandlerY,
                                     float canvasTextEndX, float canvasTextEndY, float canvasTextEndOppositeX, float canvasTextEndOppositeY,
                                     Paint p) {
        // The triangle runs from the tip to the two base points. Closing the path lets the fill
        // paint cover it as a solid shape.
        Path speaker = new Path();
        speaker.moveTo(canvasSpeakerHandlerX, canvasSpeakerHandlerY);
        speaker.lineTo(canvasTextEndX, canvasTextEndY);
        speaker.lineTo(canvasTextEndOppositeX, canvasTextEndOppositeY);
        speaker.close();

        canvas.drawPath(speaker, p);
    }

    /**
     * Draw speech bubble of the text.
     */
    protected void drawSpeechCloud(Canvas canvas, RectF rectF, Paint p) {
        // The oval is centred on rectF, with each half-axis enlarged by 1.1 * 1.15 = 1.265. For
        // example, a half-width of 130 becomes about 164.5.
        float cloudCenterGripX = rectF.left + (rectF.width() / 2);
        float cloudCenterGripY = rectF.top + (rectF.height() / 2);
        float cloudWidthGrip = rectF.width() / 2 * 1.1f * 1.15f;
        float cloudHeightGrip = rectF.height() / 2 * 1.1f * 1.15f;
        RectF cloudRectF = new RectF(cloudCenterGripX - cloudWidthGrip, cloudCenterGripY - cloudHeightGrip, cloudCenterGripX + cloudWidthGrip, cloudCenterGripY + cloudHeightGrip);

        canvas.drawOval(cloudRectF, p);
    }
}
