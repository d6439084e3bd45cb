/*
 * Places a Drawable on the image as a sticker that can be moved, rotated and resized. Its centre,
 * horizontal radius and handle offset are kept in image pixels, so they hold across zoom changes.
 * draw converts this state to canvas pixels for the preview, or uses it unconverted when apply is
 * set, and the first preview draw centres the sticker in the visible area. onTouch receives
 * image-pixel coordinates and either drags the centre or, when this item is the context's selected
 * one, drags the corner handle, which sets the angle, handle distance and radius together.
 */
package com.brivenor.image.view.zoom.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class DropOverlayDrawableItem implements DropOverlayItem {
    private Drawable drawable;
    /**
     * Shared with the other items; it supplies the current selection, the marker paints, the
     * handle bitmap and the view that is invalidated after each change.
     */
    private DropOverlayContext overlayContext;

    // положение центра на изображении
    private Point imageDropPoint = null;

    // радиус (по горизонтали) в пикселах на изображении
    private double imageDropRadius = 10;

    // угол, под которым маркер поворота расположен относительно центра
    private double angle;
    /**
     * Mirrors the drawable and its frame horizontally about the centre in draw; the handle
     * position is not affected.
     */
    private boolean flip;

    // определяет, находится ли изображение в режиме перемещения
    private boolean isMoving = false;

    // Определяет, перемещают ли маркер поворота и размера в данный момент
    private boolean isResizing = false;

    // отклонение курсора в момент нажатия от центра "изображения"
    private float dragOffsetX = 0, dragOffsetY = 0;

    // расстояние от центра до маркера в пикселях на изображении
    private double imageHandlerDistance = 0;

    // угол диагонали прямоугольника в исходном положении
    private double initAngle;

    /**
     * initAngle is the angle of the bottom-left corner seen from the centre, in the handle's
     * sin/cos convention, e.g. atan(-2) ≈ -1.107 rad for a 100x50 drawable; angle starts equal to
     * it, so the drawn rotation, angle - initAngle, starts at zero.
     */
    public DropOverlayDrawableItem(Drawable drawable, DropOverlayContext overlayContext) {
        this.drawable = drawable;
        this.overlayContext = overlayContext;

        initAngle = atan(-(double) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight());
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean isFlip() {
        return flip;
    }

    @Override
    public void setFlip(final boolean flip) {
        this.flip = flip;
    }

    @Override
    public void draw(final Canvas canvas, final float scale, final Rect mRectSrc, final Rect mRectDst, final boolean apply) {
        int canvasPointX, canvasPointY;
        // With apply, the stored image point is used unconverted, as for a canvas whose pixels are
        // the image's; this needs an earlier preview draw to have set imageDropPoint.
        if (apply) {

            canvasPointX = imageDropPoint.x;
            canvasPointY = imageDropPoint.y;
        } else {

            // The first preview draw sets up the geometry: the centre goes to the middle of the
            // destination, and the radius is half of centerX turned into image pixels, e.g. a
            // destination spanning 0..1000 at scale 2 gives centerX 500 and radius 125.
            if (imageDropPoint == null) {
                int centerX = mRectDst.left + mRectDst.width() / 2;
                int centerY = mRectDst.top + mRectDst.height() / 2;
                int imagePointX = ZoomUtils.convertHorizontalCanvasPixelToImagePixelBack(centerX,
                        scale, mRectSrc, mRectDst);
                int imagePointY = ZoomUtils.convertVerticalCanvasPixelToImagePixelBack(centerY,
                        scale, mRectSrc, mRectDst);
                imageDropPoint = new Point(imagePointX, imagePointY);
                imageDropRadius = centerX / 2.0 / scale;
                // The vertical radius is truncated before the handle distance is taken, e.g.
                // radius 125 on a 100x50 drawable gives 62 and a distance of about 139.5, placing
                // the handle at the bottom-left corner.
                int imageVerticalRadius = (int) (imageDropRadius * drawable.getIntrinsicHeight()
                                / drawable.getIntrinsicWidth());
                imageHandlerDistance = sqrt(imageDropRadius * imageDropRadius + imageVerticalRadius * imageVerticalRadius);
                angle = initAngle;
            }
            canvasPointX = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(imageDropPoint.x,
                    scale, mRectSrc, mRectDst);
            canvasPointY = ZoomUtils.convertVerticalImagePixelToCanvasPixel(imageDropPoint.y,
                    scale, mRectSrc, mRectDst);
        }
        if (drawable != null) {
            float verticalCorrection = (float) drawable.getIntrinsicHeight() /
                    (float) drawable.getIntrinsicWidth();
            int canvasDropHorizontalRadius = (int) (imageDropRadius * scale);
            int canvasDropVerticalRadius = (int) (imageDropRadius * verticalCorrection * scale);
            Rect dropArea = new Rect(canvasPointX - canvasDropHorizontalRadius,
                    canvasPointY - canvasDropVerticalRadius,
                    canvasPointX + canvasDropHorizontalRadius,
                    canvasPointY + canvasDropVerticalRadius);

            // Rotation and mirroring apply about the centre between save and restore, so the
            // drawable and its frame turn together. canvas.rotate turns clockwise for positive
            // degrees, while a growing angle moves the handle counterclockwise on screen, hence
            // the minus sign.
            canvas.save();
            float angleDegrees = (float) ZoomUtils.degrees(angle - initAngle);
            canvas.rotate(-angleDegrees,
                    canvasPointX, canvasPointY);

            if (flip) {
                canvas.scale(-1, 1, canvasPointX, canvasPointY);
            }

            drawable.setBounds(dropArea);
            drawable.draw(canvas);

            DropOverlayItem currentlySelected = overlayContext.getCurrentlySelected();

            float areaRoundness = overlayContext.getAreaRoundness();
            Paint selectedMarkerPaint = overlayContext.getSelectedMarkerPaint();
            Paint markerPaint = overlayContext.getMarkerPaint();

            // The rounded frame is drawn only in the preview, with the selected paint when this
            // item is the current selection.
            if (!apply) {
                canvas.drawRoundRect(new RectF(dropArea), areaRoundness, areaRoundness, currentlySelected != this ? markerPaint : selectedMarkerPaint);
            }
            canvas.restore();

            // The handle is drawn after restore because its offset already includes the rotation;
            // the offset is in image pixels and is scaled here, and the bitmap is centred by
            // subtracting half its size.
            if (!apply && currentlySelected == this) {

                int imageHandlerX = (int) (imageHandlerDistance * sin(angle));
                int imageHandlerY = (int) (imageHandlerDistance * cos(angle));

                Bitmap resizeHandler = overlayContext.getResizeHandler();
                canvas.drawBitmap(resizeHandler,
                        canvasPointX + imageHandlerX * scale - resizeHandler.getWidth() / 2,
                        canvasPointY + imageHandlerY * scale - resizeHandler.getHeight() / 2,
                        new Paint(Paint.FILTER_BITMAP_FLAG));


            }

        }
    }

    @Override
    public boolean onTouch(final int action, final float imageEventX, final float imageEventY, final float scale) {
        double verticalCorrection = (double) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        int imageDropHorizontalRadius = (int) imageDropRadius;
        int imageDropVerticalRadius = (int) (imageDropRadius * verticalCorrection);
        int imageHandlerX = (int) (imageHandlerDistance * sin(angle));
        int imageHandlerY = (int) (imageHandlerDistance * cos(angle));

        DropOverlayItem currentlySelected = overlayContext.getCurrentlySelected();

        switch (action) {
            // The handle hit area is 40/scale image pixels, a constant 40 canvas pixels at any
            // zoom, and is tested first and only for the selected item.
            case MotionEvent.ACTION_DOWN:
                // Два режима: потянуть маркер поворота и размера
                // или начать двигать "изображение"
                if (currentlySelected == this &&
                        ZoomUtils.isInsideRect(imageDropPoint.x + imageHandlerX,
                                imageDropPoint.y + imageHandlerY, 40f / scale, imageEventX, imageEventY)) {
                    this.isResizing = true;
                    return true;
                } else if (ZoomUtils.isInsideRect(imageDropPoint.x - imageDropHorizontalRadius, imageDropPoint.y - imageDropVerticalRadius,
                        imageDropPoint.x + imageDropHorizontalRadius, imageDropPoint.y + imageDropVerticalRadius, 0, imageEventX, imageEventY)) {
                    // The body test uses the unrotated area with no margin; the touch-to-centre
                    // offset keeps the centre from jumping under the finger.
                    isMoving = true;
                    dragOffsetX = imageEventX - imageDropPoint.x;
                    dragOffsetY = imageEventY - imageDropPoint.y;
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (this.isResizing) {
                    // The angle is chosen so that distance·sin(angle) = dx and distance·cos(angle)
                    // = dy; atan covers dy > 0, and adding PI covers dy < 0, e.g. dx 30 and dy -40
                    // give about 2.498 rad and distance 50. For dy 0 with nonzero dx, dx/dy is
                    // infinite and atan gives ±PI/2.
                    double dx = imageEventX - imageDropPoint.x;
                    double dy = imageEventY - imageDropPoint.y;
                    angle = atan(dx / dy);
                    if (dy < 0) {
                        angle += PI;
                    }
                    imageHandlerDistance = sqrt(dx * dx + dy * dy);
                    // |sin(initAngle)| is width over diagonal, e.g. 0.894 for 100x50, so a
                    // distance of 50 gives a radius of about 44.7 and the handle stays on the
                    // corner.
                    imageDropRadius = imageHandlerDistance * abs(sin(initAngle));
                    overlayContext.getImageZoomView().invalidate();
                    return true;
                } else if (isMoving) {
                    imageDropPoint.x = (int) (imageEventX - dragOffsetX);
                    imageDropPoint.y = (int) (imageEventY - dragOffsetY);
                    overlayContext.getImageZoomView().invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP repeats the MOVE update at the final position, then clears the mode
                // flag so the next ACTION_DOWN picks a mode afresh.
                if (this.isResizing) {
                    double dx = imageEventX - imageDropPoint.x;
                    double dy = imageEventY - imageDropPoint.y;
                    angle = atan(dx / dy);
                    // на каком квадранте находится выбранная точка?
                    if (dy < 0) {
                        angle = PI + angle;
                    }
                    imageHandlerDistance = sqrt(dx * dx + dy * dy);

                    // Подогнать размер рисунка
                    imageDropRadius = imageHandlerDistance * abs(sin(initAngle));
                    this.isResizing = false;
                    overlayContext.getImageZoomView().invalidate();
                    return true;
                } else if (this.isMoving) {
                    imageDropPoint.x = (int) (imageEventX - dragOffsetX);
                    imageDropPoint.y = (int) (imageEventY - dragOffsetY);
                    this.isMoving = false;
                    overlayContext.getImageZoomView().invalidate();
                    return true;
                }
                break;
        }

        return false;
    }

}
