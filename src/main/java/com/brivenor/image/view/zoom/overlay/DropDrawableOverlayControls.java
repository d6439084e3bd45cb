/*
 * Keeps an ordered list of overlay items drawn over the zoomed image, and acts as their
 * DropOverlayContext, supplying shared paints, roundness and the resize handle bitmap. Touches are
 * converted to image pixels and offered to items from the last added to the first. The first item
 * to accept becomes the selection and is reported through onOverlayItemSelect. apply() draws every
 * item into the image bitmap itself, and destroy() recycles the handle bitmap and lets each item
 * release its resources.
 */
package com.brivenor.image.view.zoom.overlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.brivenor.DrawingUtil;
import com.brivenor.R;
import com.brivenor.image.view.text.text.TextStyles;
import com.brivenor.image.view.zoom.ImageViewOverlayControls;
import com.brivenor.image.view.zoom.ImageZoomView;

import java.util.ArrayList;
import java.util.List;

public abstract class DropDrawableOverlayControls extends TextStyles implements ImageViewOverlayControls, DropOverlayContext {

	/**
	 * Later items are painted over earlier ones and get touches first.
	 */
	private List<DropOverlayItem> items = new ArrayList<DropOverlayItem>();
	private DropOverlayItem currentlySelected = null;

	private Paint markerPaint;
	private Paint selectedMarkerPaint;
	private float areaRoundness;
	
	private Bitmap resizeHandler;
	
	public DropDrawableOverlayControls( Activity activity ){
		markerPaint = DrawingUtil.createMarkerPaint();
		selectedMarkerPaint = DrawingUtil.createSelectedMarkerPaint( activity );
		areaRoundness = DrawingUtil.getAreaRoundness();
		
		resizeHandler = BitmapFactory.decodeResource(activity.getResources(), R.drawable.handler_resize);
	}
	
	@Override
	public void init() {
	}

	@Override
	public DropOverlayItem getCurrentlySelected(){
		return currentlySelected;
	}
	
	@Override
	public float getAreaRoundness(){
		return areaRoundness;
	}
	
	@Override
	public Paint getMarkerPaint(){
		return markerPaint;
	}
	
	@Override
	public Paint getSelectedMarkerPaint(){
		return selectedMarkerPaint;
	}
	
	@Override
	public Bitmap getResizeHandler(){
		return resizeHandler;
	}
	
	public void addDrawable( Drawable drawable ){
		// New items are appended on top and become the selection at once.
		currentlySelected = new DropOverlayDrawableItem( drawable, this );
		items.add( currentlySelected );
		onOverlayItemSelect( currentlySelected );
	}
	
	public void addDropOverlayItem( DropOverlayItem newItem ){
		currentlySelected = newItem;
		items.add( newItem );
		onOverlayItemSelect( currentlySelected );
	}

	@Override
	public synchronized void draw(Canvas canvas, Rect mRectSrc, Rect mRectDst) {
		float scale = ZoomUtils.imageToCanvasScale( mRectSrc, mRectDst );
		for( DropOverlayItem item : items ){
			// Each item gets the current zoom to draw on the canvas; apply() instead passes true
			// with scale 1 and null rects.
			item.draw( canvas, scale, mRectSrc, mRectDst, false );
		}
	}

	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		Rect rectSrc = getImageZoomView().getSourceRect();
		Rect rectDst = getImageZoomView().getDestinationRect();
		boolean result = false;
		
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		
		float scale = ZoomUtils.imageToCanvasScale( rectSrc, rectDst );
		
		int imageX = ZoomUtils.convertHorizontalCanvasPixelToImagePixelBack( x, scale, rectSrc, rectDst );
		int imageY = ZoomUtils.convertVerticalCanvasPixelToImagePixelBack( y, scale, rectSrc, rectDst );
		
		// topmost item gets the touch first
		for( int i = items.size() - 1; i >= 0; i-- ){
			DropOverlayItem item = items.get( i );
			// Any accepted event, including moves, reselects the item and fires
			// onOverlayItemSelect.
			if( item.onTouch( action, imageX, imageY, scale ) ){
				currentlySelected = item;
				onOverlayItemSelect( currentlySelected );
				result = true;
				break;
			}
		}
		return result;
	}
	
	public void apply(){
		// Draws straight into the image bitmap, which Canvas requires to be mutable; the scale is
		// 1 because the target is the image itself.
		Canvas canvas = new Canvas( getImageZoomView().getImage() );
		for( DropOverlayItem item : items ){
			item.draw( canvas, 1f, null, null, true );
		}
	}

	public void flipSelected(){
		if( currentlySelected != null ){
			currentlySelected.setFlip( ! currentlySelected.isFlip() );
		}
	}
	
	@Override
	public void destroy() {
		if( resizeHandler != null ){
			resizeHandler.recycle();
		}
		for( DropOverlayItem item: items ){
			item.onDestroy();
		}
	}

	public void removeItem( DropOverlayItem dropOverlayItem ) {
		if( dropOverlayItem != null ){
			items.remove( dropOverlayItem );
		}
		// The selection is cleared only when the removed item was the selected one.
		if( currentlySelected == dropOverlayItem ){
			currentlySelected = null;
		}
	}
	
	@Override
	public abstract ImageZoomView getImageZoomView();
	
	public abstract void onOverlayItemSelect( DropOverlayItem item );

}
