package com.brivenor.image.view.zoom.overlay;

import android.graphics.Rect;

import com.brivenor.image.view.zoom.ImageViewOverlayControls;

/**
 * Holds aspect-ratio settings for crop overlays and notifies subclasses when they change.
 */
public abstract class CropControls implements ImageViewOverlayControls {
	
	protected boolean enableAspectRatio = false;
	protected int aspectRatioHorzontal;
	protected int aspectRatioVertical;
	
	public void setAspectRatio( int horizontal, int vertical ){
		enableAspectRatio = true;
		aspectRatioHorzontal = horizontal;
		aspectRatioVertical = vertical;
		
		onAcpectRatioChange();
	}
	
	/**
	 * Empty hook that subclasses override to react to a new ratio.
	 */
	protected void onAcpectRatioChange(){
		
	}
	
	public abstract Rect getBitmapCropRect();
	
	@Override
	public abstract void destroy();
	
	public void cancelAspectRatio(){
		// Only the flag is cleared, and the last ratio values remain.
		enableAspectRatio = false;
	}

}
