/*
 * Shows a movable, resizable crop rectangle over a zoomed image, with the area outside it darkened
 * and a resize handle bitmap on each corner. The rectangle is stored in image pixels, while
 * touches arrive in canvas pixels and are converted back through ZoomUtils using the view's
 * current source and destination rects. A touch down on a corner starts a resize and one inside
 * the rectangle starts a drag. Move and up events then update the rectangle and invalidate the
 * view. init() places the starting rectangle from the image size.
 */
package com.brivenor.image.view.zoom.overlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.brivenor.DrawingUtil;
import com.brivenor.R;
import com.brivenor.image.view.zoom.ImageZoomView;

public abstract class CornerCropControls extends CropControls {
	/**
	 * Margin, as a percent of the image size, that init() leaves on every side.
	 */
	private int default_offset = 20;

	/**
	 * Crop rectangle in image pixels; the right and bottom edges are left + width and top +
	 * height.
	 */
	private int left;
	private int top; 
	
	private int width;
	private int height;
	
	private boolean moving = false;
	/**
	 * Touch position minus the rectangle's top-left at touch down, so a drag keeps the grabbed
	 * spot under the finger.
	 */
	private float dragOffsetX = 0;
	private float dragOffsetY = 0;
	
	/**
	 * Corner being resized: 0 for none, 1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left.
	 */
	private int movingPoint = 0;
	
	private Paint markerPaint;
	private Paint framePaint;
	
	private Bitmap resizeHandler;
	
	public CornerCropControls( Activity activity ){
		markerPaint = DrawingUtil.createMarkerPaint();
		framePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
		framePaint.setARGB( 170, 0, 0, 0);
		
		resizeHandler = BitmapFactory.decodeResource(activity.getResources(), R.drawable.handler_resize);
	}
	
	@Override
	public void init() {
		// One percent of each dimension; for a 500x300 image this gives left 100, top 60, width
		// 300 and height 180.
		float widthPercent = getImageZoomView().getImage().getWidth()/100f;
		float heightPercent = getImageZoomView().getImage().getHeight()/100f;
		
		left = Math.round(default_offset*widthPercent);
		top = Math.round(default_offset*heightPercent);
		width = Math.round((100-default_offset)*widthPercent) - left;
		height = Math.round((100-default_offset)*heightPercent) - top;
	}

	@Override
	public void destroy() {
		if( resizeHandler != null ){
			resizeHandler.recycle();
		}
	}

	@Override
	public synchronized void draw(Canvas canvas, Rect mRectSrc, Rect mRectDst) {
		
		float scale = ZoomUtils.imageToCanvasScale( mRectSrc, mRectDst );
		
		int l = ZoomUtils.convertHorizontalImagePixelToCanvasPixel( left, scale, mRectSrc, mRectDst );
		int t = ZoomUtils.convertVerticalImagePixelToCanvasPixel( top, scale, mRectSrc, mRectDst );
		int r = ZoomUtils.convertHorizontalImagePixelToCanvasPixel( left + width, scale, mRectSrc, mRectDst );
		int b = ZoomUtils.convertVerticalImagePixelToCanvasPixel( top + height, scale, mRectSrc, mRectDst );
		
		// Four dark strips around the crop area. The side strips span only t to b, while the top
		// and bottom strips take the full width, so no area is shaded twice.
		canvas.drawRect( mRectDst.left, t, l, b, framePaint);
		canvas.drawRect( mRectDst.left, mRectDst.top, mRectDst.right, t, framePaint);
		canvas.drawRect( r, t, mRectDst.right, b, framePaint);
		canvas.drawRect( mRectDst.left, b, mRectDst.right, mRectDst.bottom, framePaint);
			
		// Handles are drawn in the same order and numbering that getPoint uses.
		drawHandler( canvas, l, t );
		drawHandler( canvas, r, t );
		drawHandler( canvas, r, b );
		drawHandler( canvas, l, b );
	}
	
	private void drawHandler( Canvas canvas, int x, int y ){
		// Subtracting half the bitmap size centers the handle on the corner.
		canvas.drawBitmap( resizeHandler, x - resizeHandler.getWidth()/2, y - resizeHandler.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG) );
	}
	
	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		
		Rect rectSrc = getImageZoomView().getSourceRect();
		Rect rectDst = getImageZoomView().getDestinationRect();
		
		float scale = ZoomUtils.imageToCanvasScale( rectSrc, rectDst );
		
		int imageX = ZoomUtils.convertHorizontalCanvasPixelToImagePixelBack( x, scale, rectSrc, rectDst );
		int imageY = ZoomUtils.convertVerticalCanvasPixelToImagePixelBack( y, scale, rectSrc, rectDst );
		
		switch( action ){
			case MotionEvent.ACTION_DOWN:
				// A drag cut off without an up (cancelled) may have left moving set.
				moving = false;
				// Corners are tested before the interior, so a touch on a handle that also falls
				// inside the rectangle resizes rather than drags.
				int point = getPoint( imageX, imageY, scale );
				if( point != 0 ){
					movingPoint = point;
					return true;
				}
				else if( ZoomUtils.isInsideRect( left , top , left + width, top + height, 0, imageX, imageY ) ){
					moving = true;
					dragOffsetX = imageX - left;
					dragOffsetY = imageY - top;
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if( moving ){
					// Only the position changes, and clamping keeps the rectangle inside the image
					// without shrinking it. For example, left 100 grabbed at x 150 and dragged to
					// x 30 gives -20, which is clamped to 0.
					left =  (int) (imageX - dragOffsetX);
					top = (int) (imageY - dragOffsetY);
					if (left < 0) {
						left = 0;
					} else if ( left + width > getImageZoomView().getImage().getWidth()) {
						left = getImageZoomView().getImage().getWidth() - width;
					}

					if (top < 0) {
						top = 0;
					} else if ( top + height > getImageZoomView().getImage().getHeight()) {
						top = getImageZoomView().getImage().getHeight() - height;
					}
					getImageZoomView().invalidate();
					return true;
				}
				else if( movingPoint != 0 ){
					// Raw canvas coordinates are passed because the corner limits are checked in
					// canvas pixels.
					movePoints( movingPoint, x, y, scale, rectSrc, rectDst );
					getImageZoomView().invalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if( moving ){
					// Same update as a move, after which the drag ends.
					left = (int) (imageX - dragOffsetX);
					top = (int) (imageY - dragOffsetY);
					if (left < 0) {
						left = 0;
					} else if ( left + width > getImageZoomView().getImage().getWidth()) {
						left = getImageZoomView().getImage().getWidth() - width;
					}

					if (top < 0) {
						top = 0;
					} else if ( top + height > getImageZoomView().getImage().getHeight()) {
						top = getImageZoomView().getImage().getHeight() - height;
					}
					moving = false;
					getImageZoomView().invalidate();
					return true;
				}
				else if( movingPoint != 0 ){
					movePoints( movingPoint, x, y, scale, rectSrc, rectDst );
					// Clearing ends the resize, so later moves are ignored until the next touch
					// down picks a corner.
					movingPoint = 0;
					getImageZoomView().invalidate();
					return true;
				}
				break;
		}
		// Events not handled above are left unconsumed.
		return false;
	}
	
	/**
	 * Method, thats checks, does user drag handler in wrong direction or not.
	 */
	private Point blockPointsOverlay( int movingPoint, int x, int y, float scale, Rect rectSrc, Rect rectDst ){
		// Works in canvas pixels: the dragged corner stays at least 80 pixels from the opposite
		// edges and inside the destination rect. The edge test runs second, so it wins when the
		// two clash. For corner 1 with the right edge at 300, x 250 becomes 220. Any other
		// movingPoint value returns the point unchanged.
		Point point = new Point(x,y);
		int minHeight = 80;
		int minWidth = 80;
		
		if( movingPoint == 1 ){
			int maxX = ZoomUtils.convertHorizontalImagePixelToCanvasPixel( left + width, scale, rectSrc, rectDst );
			int maxY = ZoomUtils.convertVerticalImagePixelToCanvasPixel( top + height, scale, rectSrc, rectDst );
			if( x + minWidth > maxX ){
				point.x = maxX - minWidth;
			}
			if( x < rectDst.left ){
				point.x = rectDst.left;
			}
			if( y + minHeight > maxY ){
				point.y = maxY - minHeight;
			}
			if( y < rectDst.top ){
				point.y = rectDst.top;
			}
		}
		else if( movingPoint == 2 ){
			int minX = ZoomUtils.convertHorizontalImagePixelToCanvasPixel( left, scale, rectSrc, rectDst );
			int maxY = ZoomUtils.convertVerticalImagePixelToCanvasPixel( top + height, scale, rectSrc, rectDst );
			if( x - minWidth < minX ){
				point.x = minX + minWidth;
			}
			if( x > rectDst.right ){
				point.x = rectDst.right;
			}
			if( y + minHeight > maxY ){
				point.y = maxY - minHeight;
			}
			if( y < rectDst.top ){
				point.y = rectDst.top;
			}
		}
		else if( movingPoint == 3 ){
			int minX = ZoomUtils.convertHorizontalImagePixelToCanvasPixel( left, scale, rectSrc, rectDst );
			int minY = ZoomUtils.convertVerticalImagePixelToCanvasPixel( top, scale, rectSrc, rectDst );
			if( x - minWidth < minX ){
				point.x = minX + minWidth;
			}
			if( x > rectDst.right ){
				point.x = rectDst.right;
			}
			if( y - minHeight < minY ){
				point.y = minY + minHeight;
			}
			if( y > rectDst.bottom ){
				point.y = rectDst.bottom;
			}
		}
		else if( movingPoint == 4 ){
			int minY = ZoomUtils.convertVerticalImagePixelToCanvasPixel( top, scale, rectSrc, rectDst );
			int maxX = ZoomUtils.convertHorizontalImagePixelToCanvasPixel( left + width, scale, rectSrc, rectDst );
			if( x + minWidth > maxX ){
				point.x = maxX - minWidth;
			}
			if( x < rectDst.left ){
				point.x = rectDst.left;
			}
			if( y - minHeight < minY ){
				point.y = minY + minHeight;
			}
			if( y > rectDst.bottom ){
				point.y = rectDst.bottom;
			}
		}
		return point;
	}
	
	/**
	 * Method to calculate new crop overlay rectangle dimensions.
	 */
	private void movePoints( int movingPoint, float x, float y, float scale, Rect rectSrc, Rect rectDst ){
		Point point = blockPointsOverlay(movingPoint, Math.round(x), Math.round(y), scale, rectSrc, rectDst);
		// The clamped point goes back to image pixels before the rectangle is changed.
		int xImage = ZoomUtils.convertHorizontalCanvasPixelToImagePixelBack( point.x, scale, rectSrc, rectDst );
		int yImage = ZoomUtils.convertVerticalCanvasPixelToImagePixelBack( point.y, scale, rectSrc, rectDst );
		
		if( movingPoint == 1 ){
			// The opposite corner stays fixed, so width comes from the old right edge before left
			// moves. For example, left 100, width 300 and xImage 150 give width 250 and left 150.
			width = left + width - xImage;
			left = xImage;
			height = top + height - yImage;
			top = yImage;
		}
		else if( movingPoint == 2 ){
			height = top + height - yImage;
			top = yImage;
			width = xImage - left;
		}
		else if( movingPoint == 3 ){
			// The top-left corner stays put, so only the size changes.
			width = xImage - left;
			height = yImage - top;
		}
		else if( movingPoint == 4 ){
			width = left + width - xImage;
			left = xImage;
			height = yImage - top;
		}	
	}
	
	/**
	 * Method that finds Corner Handler
	 */
	private int getPoint( float imageX, float imageY, float scale ){
		// The hit area is 40 canvas pixels, divided by scale to get image pixels, so handles are
		// equally easy to hit at any zoom. Corners are tested 1 to 4, and the first match wins
		// when they overlap.
		int handlerSize = 40;
		
		if( ZoomUtils.isInsideRect( left, top, handlerSize / scale, imageX, imageY ) ){
			Log.i( "CropControls", "Point 1 Clicked" );
			return 1;
		}
		else if( ZoomUtils.isInsideRect( left + width, top, handlerSize / scale, imageX, imageY ) ){
			Log.i( "CropControls", "Point 2 Clicked" );
			return 2;
		}	
		else if( ZoomUtils.isInsideRect( left + width, top + height, handlerSize / scale, imageX, imageY ) ){
			Log.i( "CropControls", "Point 3 Clicked" );
			return 3;
		}
		else if( ZoomUtils.isInsideRect( left, top + height, handlerSize / scale, imageX, imageY ) ){
			Log.i( "CropControls", "Point 4 Clicked" );
			return 4;
		}
		return 0;
	}
	
	public abstract ImageZoomView getImageZoomView();

	@Override
	public Rect getBitmapCropRect() {
		// Rect.width() and height() of the result equal the stored width and height.
		return new Rect( left , top , left + width , top + height );
	}

}
