/*
 * Shared drawing resources and state that an overlay item reads from its owner: paints, corner
 * roundness, resize handle, selection and view.
 */
package com.brivenor.image.view.zoom.overlay;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.brivenor.image.view.zoom.ImageZoomView;

public interface DropOverlayContext {
	Paint getMarkerPaint();
	
	Paint getSelectedMarkerPaint();
	
	float getAreaRoundness();
	
	Bitmap getResizeHandler();
	
	DropOverlayItem getCurrentlySelected();
	
	ImageZoomView getImageZoomView();
}
