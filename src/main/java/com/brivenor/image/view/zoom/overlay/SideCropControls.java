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

import com.brivenor.R;
import com.brivenor.image.view.zoom.ImageZoomView;

/**
 * Crop frame with one resize handle at the midpoint of each side. The frame is kept in image
 * pixels and converted to canvas pixels for every draw and hit test, so it stays on the same part
 * of the image when zooming or panning.
 */
public abstract class SideCropControls extends CropControls
{
	

	// Default offset
	private int default_offset = 20;

	// Current crop frame position and size in image pixels
	private int left, top, width, height;

	// Shows moving state
	private boolean moving = false;

	// Mark of moving
	private float dragOffsetX = 0F, dragOffsetY = 0F;

	// Stores moving points
	private int movingPoint = 0;

	// Paint objects use to draw on a canvas
	private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap resizeHandler;

	
	
	public SideCropControls(Activity activity)
	{
		
		// Alpha 170 of 255 gives a semi-transparent black shade over the area that will be cropped
		// away.
		this.framePaint.setARGB(170, 0, 0, 0);
		resizeHandler = BitmapFactory.decodeResource(activity.getResources(), R.drawable.handler_resize);
	}

	@Override
	public void init()
	{
		// default_offset is a percentage of the image size. For a 1000x500 image, left=200,
		// top=100, width=800-200=600, height=400-100=300, so the frame covers 20% to 80% on both
		// axes.
		float scaleX = getImageZoomView().getImage().getWidth() / 100F;
		float scaleY = getImageZoomView().getImage().getHeight() / 100F;
		this.left = Math.round(default_offset * scaleX);
		this.top =  Math.round(default_offset * scaleY);
		this.width = Math.round((100 - default_offset) * scaleX) - left;
		this.height = Math.round((100 - default_offset) * scaleY) - top;
	}

	@Override
	public void destroy()
	{
		if (resizeHandler != null) resizeHandler.recycle();
	}

	private void drawHandler(Canvas canvas, int x, int y)
	{
		// Centers the handle bitmap on the given point.
		canvas.drawBitmap(resizeHandler, x - resizeHandler.getWidth() / 2, y - resizeHandler.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	@Override
	public synchronized void draw (Canvas canvas, Rect mRectSrc,
			Rect mRectDst)
	{
		float scale = ZoomUtils.imageToCanvasScale(mRectSrc, mRectDst);

	
		
		int canvasLeft = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(this.left, scale, mRectSrc, mRectDst);
		int canvasTop = ZoomUtils.convertVerticalImagePixelToCanvasPixel(this.top, scale, mRectSrc, mRectDst);
		int canvasRight = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(this.left + this.width, scale, mRectSrc, mRectDst);
		int canvasBottom = ZoomUtils.convertVerticalImagePixelToCanvasPixel(this.top + this.height, scale, mRectSrc, mRectDst);
		
		// Shade the area outside of the crop frame
		canvas.drawRect(mRectDst.left, canvasTop, canvasLeft, canvasBottom,   framePaint);
		// The top and bottom bands span the full width. The side bands only span canvasTop..canvasBottom, so
		// no area is shaded twice.
		canvas.drawRect(mRectDst.left, mRectDst.top, mRectDst.right,  canvasTop,  framePaint);
		canvas.drawRect(canvasRight, canvasTop, mRectDst.right, canvasBottom,  framePaint);
		canvas.drawRect(mRectDst.left, canvasBottom, mRectDst.right, mRectDst.bottom, framePaint);
		
		// Draw thick handlers
		drawHandler(canvas, canvasLeft + (canvasRight - canvasLeft) / 2, canvasTop);
		drawHandler(canvas, canvasRight, canvasTop + (canvasBottom - canvasTop) / 2);
		drawHandler(canvas, canvasLeft + (canvasRight - canvasLeft) / 2, canvasBottom);
		drawHandler(canvas, canvasLeft, canvasTop + (canvasBottom - canvasTop) / 2);

	}

	@Override
	public synchronized boolean onTouch(View v, MotionEvent event)
	{
		int eventaction = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // The rects are read on every event because zoom and pan can change them between events.
        Rect mRectSrc = getImageZoomView().getSourceRect();
		Rect mRectDst = getImageZoomView().getDestinationRect();
		float scale = ZoomUtils.imageToCanvasScale(mRectSrc, mRectDst);
		
		int imageX = ZoomUtils.convertHorizontalCanvasPixelToImagePixelBack(x, scale, mRectSrc, mRectDst);
		int imageY =ZoomUtils.convertVerticalCanvasPixelToImagePixelBack(y, scale, mRectSrc, mRectDst);

		int canvasLeft = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(this.left, scale, mRectSrc, mRectDst);
		int canvasTop = ZoomUtils.convertVerticalImagePixelToCanvasPixel(this.top, scale, mRectSrc, mRectDst);
		int canvasRight = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(this.left + this.width, scale, mRectSrc, mRectDst);
		int canvasBottom = ZoomUtils.convertVerticalImagePixelToCanvasPixel(this.top + this.height, scale, mRectSrc, mRectDst);
		
		switch (eventaction)
		{
			// Touch down
			case MotionEvent.ACTION_DOWN:
				// Check whether user pressed on a side handle
			
				int pt = getPoint(x, y, canvasLeft, canvasTop, canvasRight, canvasBottom);
				// Handles are checked before the interior, so a touch that hits both resizes the
				// frame rather than moving it.
				if (pt != 0)
				{
					movingPoint = pt;
					return true;
				}
				// Check whether user pressed inside of frame
				if (ZoomUtils.isInsideRect(canvasLeft, canvasTop, canvasRight, canvasBottom, 0.0F, x, y))
				{
					moving = true;
					
					// Offset of the grab point from the frame's corner, in image pixels. It keeps
					// that point under the finger while dragging.
					dragOffsetX =   imageX - this.left;
					dragOffsetY =  imageY - this.top;
					
					return true;
				}
				break;
			// Touch up
			case MotionEvent.ACTION_UP:
				// Check whether user drags one of side handles
				if (movingPoint != 0)
				{
					// The final finger position is applied on release as well as during moves.
					movePoints(movingPoint, x, y, scale, mRectSrc, mRectDst);
					movingPoint = 0;
					getImageZoomView().invalidate();
					return true;
				}
				// Check whether user drags frame
				else if (moving)
				{
					left = (int) (imageX - dragOffsetX);
					top =	 (int) (imageY - dragOffsetY);
					
					
					// The clamp changes only the position, never the size. The whole frame is
					// pushed back inside the image.
					if (left < 0)
					{
						left = 0;
					}
					else if (left + width > getImageZoomView().getImage().getWidth())
					{
						left = getImageZoomView().getImage().getWidth() - width;
					}
					if (top < 0)
					{
						top = 0;
					}
					else if (top + height > getImageZoomView().getImage().getHeight())
					{
						top = getImageZoomView().getImage().getHeight() - height;
					}
					moving = false;
					getImageZoomView().invalidate();
					return true;
				}
				break;
			// Move finger
			case MotionEvent.ACTION_MOVE:
				// Check whether user drags one of side handles
				if (movingPoint != 0)
				{
					movePoints(movingPoint, x, y, scale, mRectSrc, mRectDst);
					getImageZoomView().invalidate();
					return true;
				}
				// Check whether user drags frame
				else if (moving)
				{
					left =(int) ( imageX - dragOffsetX);
					top =	 (int) (imageY - dragOffsetY);
					
					if (left < 0)
					{
						left = 0;
					}
					else if (left + width > getImageZoomView().getImage().getWidth())
					{
						left = getImageZoomView().getImage().getWidth() - width;
					}
					if (top < 0)
					{
						top = 0;
					}
					else if (top + height > getImageZoomView().getImage().getHeight())
					{
						top = getImageZoomView().getImage().getHeight() - height;
					}
					getImageZoomView().invalidate();
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Checks and blocks overlap of each side
	 * 
	 * @param mp
	 *            - moving point
	 * @param x
	 *            - x coordinate
	 * @param y
	 *            - y coordinate
	 * @param scale
	 *            - image to canvas scale
	 * @param sourRect
	 *            - source rectangle of the image
	 * @param destRect
	 *            - destination rectangle on the canvas
	 * @return the point limited to the allowed area
	 */
	private Point blockPointsOverlay(int mp, int x, int y, float scale, Rect sourRect, Rect destRect)
	{
		// Clamping is done in canvas pixels. The dragged edge stays at least 80 screen pixels from
		// the opposite edge, whatever the zoom. The destRect bounds are applied after the gap
		// check, so they win if both apply. Example: with the bottom edge at y=500, dragging the
		// top edge to y=450 gives y=420. Only the coordinate that matches the dragged side is used
		// by movePoints.
		Point resultPoint = new Point(x, y);
		if (mp == 1)
		{
			int xbottomblock = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(this.left + this.width, scale, sourRect, destRect);
			int ybottomblock = ZoomUtils.convertVerticalImagePixelToCanvasPixel(this.top + this.height, scale, sourRect, destRect);

			if(x + 80  > xbottomblock)
				resultPoint.x = xbottomblock - 80;

			if(x < destRect.left)
				resultPoint.x = destRect.left;

			if (y + 80 > ybottomblock)
			{
				resultPoint.y = ybottomblock - 80;
			}
			if (y < destRect.top)
			{
				resultPoint.y = destRect.top;
			}
		}
		else if (mp == 2)
		{
			int xtopblock = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(this.left, scale, sourRect, destRect);
			int ybottomblock = ZoomUtils.convertVerticalImagePixelToCanvasPixel(this.top + this.height, scale, sourRect, destRect);

			if (x - 80 < xtopblock)
			{
				resultPoint.x = xtopblock + 80;
			}
			if (x > destRect.right)
			{
				resultPoint.x = destRect.right;
			}
			if (y + 80 > ybottomblock)
			{
				resultPoint.y = ybottomblock - 80;
			}
			if (y < destRect.top)
			{
				resultPoint.y = destRect.top;
			}
		}
		else if (mp == 3)
		{
			int xtopblock = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(this.left, scale, sourRect, destRect);
			int ytopblock = ZoomUtils.convertVerticalImagePixelToCanvasPixel(this.top, scale, sourRect, destRect);


			if (x - 80 < xtopblock)
			{
				resultPoint.x = xtopblock + 80;
			}
			if (x > destRect.right)
			{
				resultPoint.x = destRect.right;
			}
			if (y - 80 < ytopblock)
			{
				resultPoint.y = ytopblock + 80;
			}
			if (y > destRect.bottom)
			{
				resultPoint.y = destRect.bottom;
			}
		}
		else if (mp == 4)
		{
			int ytopblock = ZoomUtils.convertVerticalImagePixelToCanvasPixel(this.top, scale, sourRect, destRect);
			int xbottomblock = ZoomUtils.convertHorizontalImagePixelToCanvasPixel(this.left + this.width, scale, sourRect, destRect);

			if (x + 80 > xbottomblock)
			{
				resultPoint.x = xbottomblock - 80;
			}
			if (x < destRect.left)
			{
				resultPoint.x = destRect.left;
			}
			if (y - 80 < ytopblock)
			{
				resultPoint.y = ytopblock + 80;
			}
			if (y > destRect.bottom)
			{
				resultPoint.y = destRect.bottom;
			}
		}
		return resultPoint;
	}

	/**
	 * Moves each point of rectangle
	 * 
	 * @param mp
	 *            - moving point
	 * @param x
	 *            - x coordinate
	 * @param y
	 *            - y coordinate
	 * @param scale
	 *            - image to canvas scale
	 */
	private void movePoints(int mp, float x, float y, float scale, Rect sourRect, Rect destRect)
	{
		
		Point blocked = blockPointsOverlay(mp, Math.round(x), Math.round(y), scale, sourRect, destRect);
		
		int imageX = ZoomUtils.convertHorizontalCanvasPixelToImagePixelBack(blocked.x, scale, sourRect, destRect);
		int imageY = ZoomUtils.convertVerticalCanvasPixelToImagePixelBack(blocked.y, scale, sourRect, destRect);

		// 1 - TOP, 2 - RIGHT, 3 - BOTTOM, 4 - LEFT
		if (mp == 1)
		{
			// The opposite edge stays fixed. Height is computed from the old top before top is
			// overwritten. Example: top=100, height=300 (bottom 400), imageY=150 gives height 250, top
			// 150.
			height = top +  height - imageY;
			top =  imageY;
		}
		else if (mp == 2)
		{
			width = imageX - left;
		}
		else if (mp == 3)
		{
			height = imageY - top;
		}
		else if (mp == 4)
		{
			// Same order as the top edge: the right edge stays at the old left + width.
			width = left +  width - imageX;
			left = imageX;
		}
	}

	/**
	 * Returns number moving point
	 * 
	 * @param x
	 *            - point x coordinate
	 * @param y
	 *            - point y coordinate
	 * @param left
	 *            - left border coordinate
	 * @param top
	 *            - top border coordinate
	 * @param right
	 *            - right border coordinate
	 * @param bottom
	 *            - bottom border coordinate
	 * @return point number (1 - TOP, 2 - RIGHT, 3 - BOTTOM, 4 - LEFT)
	 */
	private int getPoint(float x, float y, int left, int top, int right, int bottom)
	{
		// Each handle's hit area is an 80x80 canvas-pixel square centered on its side's midpoint.
		// If squares overlap, the first match in top, right, bottom, left order wins.
		if (ZoomUtils.isInsideRect(left + (right - left) / 2, top, 40F, x, y))
		{
			Log.i("CropControls", "Point 1 Clicked");
			return 1;
		}
		else if (ZoomUtils.isInsideRect(right, top + (bottom - top) / 2, 40F, x, y))
		{
			Log.i("CropControls", "Point 2 Clicked");
			return 2;
		}
		else if (ZoomUtils.isInsideRect(left + (right - left) / 2, bottom, 40F, x, y))
		{
			Log.i("CropControls", "Point 3 Clicked");
			return 3;
		}
		else if (ZoomUtils.isInsideRect(left, top + (bottom - top) / 2, 40F, x, y))
		{
			Log.i("CropControls", "Point 4 Clicked");
			return 4;
		}
		return 0;
	}

	@Override
	public Rect getBitmapCropRect()
	{
		// android.graphics.Rect treats right and bottom as exclusive.
		return new Rect(left, top, left + width, top + height);
	}
	
	public abstract ImageZoomView getImageZoomView();
}
