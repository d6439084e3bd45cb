/*
 * Freehand marker tool for the zoomable image view. onTouch records one stroke as points in image
 * pixels, starting afresh on each ACTION_DOWN. draw previews that stroke by converting the points
 * to canvas pixels, and apply paints the same path into the image bitmap at unscaled width. The
 * path smooths the stroke with quadratic curves over pairs of points. draw, onTouch and apply are
 * synchronized on this object, so the point list is never changed while one of them walks it.
 */
package com.brivenor.image.view.zoom.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.brivenor.image.view.zoom.ImageViewOverlayControls;
import com.brivenor.image.view.zoom.ImageZoomView;

import java.util.LinkedList;

/**
 * Класс контрола рисования на изображении.
 * Рисует кривые линии.
 */

public abstract class MarkerOverlayControls implements ImageViewOverlayControls {

    private Paint markerPaint;
    private int strokeWidth;

    // список точек, через которые мы проводим кривую линию
    private LinkedList<PointF> points = new LinkedList<PointF>();

    {
        // Stroke style with round caps gives lines with rounded ends; the colour is a default that
        // setColor replaces.
        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setStyle(Paint.Style.STROKE);

        markerPaint.setColor(0xAAFF0000);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
        // This initializer runs inside the superclass constructor, before subclass fields are set,
        // so getImageZoomView() and its image must already work then. The width is in image pixels: 1/20
        // of the image height, e.g. 50 for 1000.
        strokeWidth = getImageZoomView().getImage().getHeight() / 20;
    }

    @Override
    public void init() {

    }

    @Override
    public void destroy() {

    }

    @Override
    synchronized public void draw(Canvas canvas, Rect mRectSrc, Rect mRectDst) {
        // Stroke width is kept in image pixels and scaled for the preview, e.g. 50 at scale 0.5
        // draws 25 canvas pixels wide.
        float scale = imageToCanvasScale(mRectSrc, mRectDst);
        markerPaint.setStrokeWidth(strokeWidth * scale);

        Path path = new Path();
        boolean first = true;
        // Even indices drive the path: the first point starts it, each later even point is a
        // control point ending at the following odd point, and a last even point with no successor
        // is joined by a line. For points p0..p4 this gives moveTo p0, quadTo(p2, p3), lineTo p4.
        for (int i = 0; i < points.size(); i += 2) {
            PointF point = points.get(i);
            float x1 = convertHorizontalImagePixelToCanvasPixel(point.x, scale, mRectSrc, mRectDst);
            float y1 = convertVerticalImagePixelToCanvasPixel(point.y, scale, mRectSrc, mRectDst);

            if (first) {
                first = false;
                path.moveTo(x1, y1);
            } else if (i < points.size() - 1) {
                PointF pointNext = points.get(i + 1);
                float x2 = convertHorizontalImagePixelToCanvasPixel(pointNext.x, scale, mRectSrc, mRectDst);
                float y2 = convertVerticalImagePixelToCanvasPixel(pointNext.y, scale, mRectSrc, mRectDst);
                path.quadTo(x1, y1, x2, y2);
            } else {
                path.lineTo(x1, y1);
            }
        }
        canvas.drawPath(path, markerPaint);
    }

    /**
     * Canvas pixels per image pixel, taken from the widths alone, e.g. 0.5 for a 1000-pixel-wide
     * source shown 500 wide; the same factor is used vertically.
     */
    private static float imageToCanvasScale(Rect mRectSrc, Rect mRectDst) {
        return (float) (mRectDst.width()) / (float) (mRectSrc.width());
    }

    /**
     * The four converters differ only in direction: with source left 200, destination left 0 and
     * scale 2, image x 250 maps to 100 and 100 maps back to 250. Math.round snaps the results to
     * whole pixels.
     */
    private static float convertHorizontalImagePixelToCanvasPixel(float imagePixel, float scale, Rect sourRect, Rect destRect) {
        return destRect.left + Math.round((imagePixel - sourRect.left) * scale);
    }

    private static int convertVerticalImagePixelToCanvasPixel(float imagePixel, float scale, Rect sourRect, Rect destRect) {
        return destRect.top + Math.round((imagePixel - sourRect.top) * scale);
    }

    private static float convertHorizontalCanvasPixelToImagePixelBack(float canvasPixel, float scale, Rect sourRect, Rect destRect) {
        return sourRect.left + Math.round((canvasPixel - destRect.left) / scale);
    }

    private static float convertVerticalCanvasPixelToImagePixelBack(float canvasPixel, float scale, Rect sourRect, Rect destRect) {
        return sourRect.top + Math.round((canvasPixel - destRect.top) / scale);
    }

    @Override
    synchronized public boolean onTouch(View v, MotionEvent event) {
        Rect sourceRect = getImageZoomView().getSourceRect();
        Rect destinationRect = getImageZoomView().getDestinationRect();
        // The action is compared whole, so only the three plain actions below are handled; any
        // other value, including cancel and pointer actions, returns false.
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        float scale = imageToCanvasScale(sourceRect, destinationRect);
        float imageEventX, imageEventY;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                imageEventX = convertHorizontalCanvasPixelToImagePixelBack(x, scale, sourceRect, destinationRect);
                imageEventY = convertVerticalCanvasPixelToImagePixelBack(y, scale, sourceRect, destinationRect);
                // A new touch discards the previous stroke, so a stroke reaches the image only if
                // apply runs before the next ACTION_DOWN.
                points.clear();
                points.add(new PointF(imageEventX, imageEventY));
                getImageZoomView().invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                imageEventX = convertHorizontalCanvasPixelToImagePixelBack(x, scale, sourceRect, destinationRect);
                imageEventY = convertVerticalCanvasPixelToImagePixelBack(y, scale, sourceRect, destinationRect);
                points.add(new PointF(imageEventX, imageEventY));
                getImageZoomView().invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                imageEventX = convertHorizontalCanvasPixelToImagePixelBack(x, scale, sourceRect, destinationRect);
                imageEventY = convertVerticalCanvasPixelToImagePixelBack(y, scale, sourceRect, destinationRect);
                points.add(new PointF(imageEventX, imageEventY));
                getImageZoomView().invalidate();
                return true;
        }
        return false;
    }

    synchronized public void apply() {

        /*
         * Собственно, рисует кривые линии на изображении.
         *
         * Для сглаживания кривых линий строит кривые Безье 2-го порядка.
         */

        markerPaint.setStrokeWidth(strokeWidth);
        // The points are already in image pixels and the width is unscaled, so this path matches
        // the preview at scale 1; new Canvas needs the image bitmap to be mutable.
        Canvas canvas = new Canvas(getImageZoomView().getImage());
        Path path = new Path();
        boolean first = true;
        for (int i = 0; i < points.size(); i += 2) {
            PointF point = points.get(i);
            float x1 = point.x;
            float y1 = point.y;
            if (first) {
                first = false;
                path.moveTo(x1, y1);
            } else if (i < points.size() - 1) {
                PointF pointNext = points.get(i + 1);
                float x2 = pointNext.x;
                float y2 = pointNext.y;
                path.quadTo(x1, y1, x2, y2);
            } else {
                path.lineTo(x1, y1);
            }
        }
        canvas.drawPath(path, markerPaint);
    }

    /**
     * setColor and setSize invalidate the view so the preview redraws at once; the size is in
     * image pixels.
     */
    public void setColor(int color) {
        markerPaint.setColor(color);
        getImageZoomView().invalidate();
    }

    public int getColor() {
        return markerPaint.getColor();
    }

    public int getSize() {
        return strokeWidth;
    }

    public void setSize(int value) {
        strokeWidth = value;
        getImageZoomView().invalidate();
    }

    /**
     * Supplies the view whose image, source and destination rectangles and invalidation every
     * method here relies on.
     */
    abstract public ImageZoomView getImageZoomView();
}
