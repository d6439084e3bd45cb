/*
 * Base for crop overlays that stores an optional aspect ratio and requires subclasses to report
 * the crop rectangle in bitmap pixels.
 */
package com.brivenor.image.view.zoom.overlay;

import android.graphics.Rect;

import com.brivenor.image.view.zoom.ImageViewOverlayControls;

public abstract class CropControls implements ImageViewOverlayControls {
	
	protected boolean enableAspectRatio = false;
	protected int aspectRatioHorizontal;
	protected int aspectRatioVertical;
	
	/**
	 * Stores the ratio before calling the onAspectRatioChange hook, so overriders see the new
	 * values.
	 */
	public void setAspectRatio( int horizontal, int vertical ){
		enableAspectRatio = true;
		aspectRatioHorizontal = horizontal;
		aspectRatioVertical = vertical;
		
		onAspectRatioChange();
	}
	
	protected void onAspectRatioChange(){
		
	}
	
	public abstract Rect getBitmapCropRect();
	
	@Override
	public abstract void destroy();
	
	public void cancelAspectRatio(){
		enableAspectRatio = false;
	}

}
