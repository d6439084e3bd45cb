/*
 * Maps points between image pixels and canvas pixels for a zoomed view, where the source rectangle
 * of the image is drawn into the destination rectangle on the canvas. It also tests whether a
 * touch falls inside an area. Converting to the canvas subtracts the source origin, multiplies by
 * the scale and adds the destination origin. Converting back reverses this by dividing.
 */
package com.brivenor.image.view.zoom.overlay;

import android.graphics.Rect;
import android.util.Log;

public class ZoomUtils
{
	/**
	 * All bounds are strict, and smallSpacing widens the left, right and bottom bounds but not the
	 * top.
	 */
	public static boolean isInsideRect(float previewX, float previewY, float previewX2, float previewY2, float smallSpacing, float eventX, float eventY)
	{
		Log.d("DropDrawableOverlay", "Area: " + previewX + ", " + previewY + ", " + previewX2 + ", " + previewY2 + "; event: " + eventX + ", " + eventY);
		return (previewX - smallSpacing < eventX) && (previewX2 + smallSpacing > eventX) && (previewY < eventY) && (previewY2 + smallSpacing > eventY);
	}

	/**
	 * Builds a square reaching searchArea out from the centre on each side: centre (100, 50) with
	 * area 40 tests 60..140 by 10..90.
	 */
	public static boolean isInsideRect (float centerX, float centerY,
			float searchArea, float eventX, float eventY) {
		return isInsideRect(centerX -searchArea, centerY -searchArea, centerX
				+ searchArea, centerY + searchArea, 0, eventX, eventY);
	}
	
	public static float imageToCanvasScale (Rect drawRect,
			Rect canvasRect) {
		// Only widths are compared, so the same factor serves vertically. The float cast keeps the
		// fraction, so 300 over 200 gives 1.5, not 1.
		return (float) canvasRect.width() / drawRect.width();
	}
	
	public static int convertHorizontalImagePixelToCanvasPixel (float x, float scale,
			Rect drawRect, Rect canvasRect) {
		return canvasRect.left + Math.round((x - drawRect.left) * scale);
	}

	public static int convertVerticalImagePixelToCanvasPixel (float y, float scale,
			Rect drawRect, Rect canvasRect) {
		return canvasRect.top + Math.round((y - drawRect.top) * scale);
	}
	
	public static int convertHorizontalCanvasPixelToImagePixelBack (float x, float scale,
			Rect drawRect, Rect canvasRect) {
		// Example: source left 200, canvas left 10, scale 2, x 110 gives 200 + round(100 / 2) =
		// 250, which maps forward to 110 again.
		return drawRect.left + Math.round((x - canvasRect.left) / scale);
	}

	public static int convertVerticalCanvasPixelToImagePixelBack (float y, float scale,
			Rect drawRect, Rect canvasRect) {
		return drawRect.top + Math.round((y - canvasRect.top) / scale);
	}
	
	public static double degrees (double radians)
	{
		return 180 * radians / Math.PI;
	}

}
