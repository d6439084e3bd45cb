/*
 * An Android view that edits four tone curves, a combined one plus red, green and blue, as control
 * points on a 0–255 grid inside a square. Each curve is drawn as a cubic spline through its
 * points, or as a straight line when it has only two. Touches pick, add, drag or, on release,
 * delete points of whichever curve editRGB, editRed, editGreen or editBlue last selected. Each
 * touch rebuilds that curve's spline and repaints the view. onMeasure must run before drawing or
 * touches, because scale and the work area come from it. Each list needs at least two points with
 * increasing x before the view draws. buildLookupTable turns any point list into a 256-entry
 * table, using the same shape rules as drawing.
 */
package com.brivenor.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class CurvesControl extends View
{
	/**
	 * Holds one listener and replaces any earlier one; null is allowed, since every call site
	 * checks for it.
	 */
	public void setOnCurvesChangeListener(
			OnCurvesChangeListener onCurvesChangeListener) {
		this.onCurvesChangeListener = onCurvesChangeListener;
	}
	
	private Paint backgroundPaint;
	private Paint framePaint;
	private Paint gridPaint;
	private Paint pointPaint;
	private Paint curvePaint;
	private Paint inactiveCurvePaint;
	private int width;
	private int height;
	/**
	 * Pixel margin between the view edge and the grid, 10 dp; it also sets the radius of the point
	 * circles.
	 */
	private int workAreaOffset;
	private int workWidth;
	private int touchSize;
	private Rect workArea;
	/**
	 * Quarter positions of the grid inside the work area, in pixels, relative to its left or top
	 * edge.
	 */
	private float size_1_4;
	private float size_2_4;
	private float size_3_4;
	private float workAreaOffset_size_1_4;
	private float workAreaOffset_size_2_4;
	private float workAreaOffset_size_3_4;
	/**
	 * Pixels per curve unit, workWidth / 255. For example, width 1080 at density 3 gives an offset
	 * of 30, a workWidth of 1020 and a scale of 4.
	 */
	private float scale;
	private List<PointF> rgbCurvePoints, redCurvePoints, greenCurvePoints, blueCurvePoints;
	/**
	 * Aliases one of the four point lists; onDraw compares it by reference to decide which curve
	 * is the active one.
	 */
	private List<PointF> currentEditableCurvePoints;
	/**
	 * Each spline pairs with the point list of the same colour and must be rebuilt whenever that
	 * list changes.
	 */
	private CubicSpline rgbCubicSpline = new CubicSpline(), redCubicSpline = new CubicSpline(), greenCubicSpline = new CubicSpline(), blueCubicSpline = new CubicSpline(); 
	private CubicSpline currentEditableCubicSpline; 
	private transient PointF drawTempPoint0 = new PointF();
	private transient PointF drawTempPoint1 = new PointF();
	/**
	 * Index of the point being dragged in the current list, or -1 when no drag is in progress.
	 */
	private int movingPoint = -1;
	private OnCurvesChangeListener onCurvesChangeListener;
	
	public CurvesControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	public CurvesControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public CurvesControl(Context context)
	{
		super(context);
		init(context);
	}
	
	/**
	 * Derives pixel sizes from the screen density, creates empty point lists and starts on the
	 * combined curve; callers must fill the lists before the view draws.
	 */
	private void init(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		workAreaOffset = (int) (10 * metrics.density);
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.DKGRAY);
		
		framePaint = new Paint();
		framePaint.setStrokeWidth(2);
		framePaint.setColor(Color.BLACK);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setAntiAlias(true);
		
		// Hit-test half-width for findPoint in pixels; isOver scales curve distances to pixels.
		touchSize = (int) (26 * metrics.density);
				
		gridPaint = new Paint();
		gridPaint.setStrokeWidth(2);
		gridPaint.setColor(0xFF666666);
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);

		pointPaint = new Paint();
		pointPaint.setStrokeWidth(4);
		pointPaint.setColor(Color.RED);
		pointPaint.setAntiAlias(true);
		pointPaint.setStyle(Paint.Style.STROKE);
		
		curvePaint = new Paint();
		curvePaint.setStrokeWidth(2);
		curvePaint.setColor(Color.RED);
		curvePaint.setAntiAlias(true);
		curvePaint.setStyle(Paint.Style.STROKE);
		curvePaint.setStrokeCap(Cap.ROUND);
		
		inactiveCurvePaint = new Paint();
		inactiveCurvePaint.setStrokeWidth(2);
		inactiveCurvePaint.setColor(0xFFA0A0A0);
		inactiveCurvePaint.setAntiAlias(true);
		inactiveCurvePaint.setStyle(Paint.Style.STROKE);
		inactiveCurvePaint.setStrokeCap(Cap.ROUND);
		
		workArea = new Rect();
		
		rgbCurvePoints = new ArrayList<PointF>();
		redCurvePoints = new ArrayList<PointF>();
		greenCurvePoints = new ArrayList<PointF>();
		blueCurvePoints = new ArrayList<PointF>();
		
		editRGB();
	}
	
	/**
	 * Returns the live list; a caller editing it changes the curve, but the spline is not rebuilt
	 * until the next setter call or touch.
	 */
	public List<PointF> getRGBCurvePoints() {
		return rgbCurvePoints;
	}

	/**
	 * Copies the entries into the existing list so that currentEditableCurvePoints, which may
	 * point at it, stays valid. The spline is rebuilt so the curve draws before any touch.
	 */
	public void setRGBCurvePoints(List<PointF> rgbCurvePoints) {
		this.rgbCurvePoints.clear();
		this.rgbCurvePoints.addAll(rgbCurvePoints);
		rgbCubicSpline.build_spline(this.rgbCurvePoints);
	}

	public List<PointF> getRedCurvePoints() {
		return redCurvePoints;
	}

	public void setRedCurvePoints(List<PointF> redCurvePoints) {
		this.redCurvePoints.clear();
		this.redCurvePoints.addAll(redCurvePoints);
		redCubicSpline.build_spline(this.redCurvePoints);
	}

	public List<PointF> getGreenCurvePoints() {
		return greenCurvePoints;
	}

	public void setGreenCurvePoints(List<PointF> greenCurvePoints) {
		this.greenCurvePoints.clear();
		this.greenCurvePoints.addAll(greenCurvePoints);
		greenCubicSpline.build_spline(this.greenCurvePoints);
	}

	public List<PointF> getBlueCurvePoints() {
		return blueCurvePoints;
	}

	public void setBlueCurvePoints(List<PointF> blueCurvePoints) {
		this.blueCurvePoints.clear();
		this.blueCurvePoints.addAll(blueCurvePoints);
		blueCubicSpline.build_spline(this.blueCurvePoints);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Forces a square from the width alone, ignoring the height spec.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = width;
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)); 
		
		workWidth = width - workAreaOffset - workAreaOffset;
		size_1_4 = workWidth / 4.0f;
		size_2_4 = workWidth / 2.0f;
		size_3_4 = workWidth - size_1_4;
		
		workArea.left = workAreaOffset;
		workArea.top = workAreaOffset;
		workArea.right = width - workAreaOffset;
		workArea.bottom = height - workAreaOffset;
		
		workAreaOffset_size_1_4 = workAreaOffset + size_1_4;
		workAreaOffset_size_2_4 = workAreaOffset + size_2_4;
		workAreaOffset_size_3_4 = workAreaOffset + size_3_4;
		
		// Example: workWidth 1020 gives a scale of 4, so curve value 255 lands 1020 px from the
		// work-area edge.
		scale = workWidth / 255.0f;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Layers in order: background, quarter grid, frame, the other channel curves in grey, the
		// active curve, then its points on top.
		canvas.drawRect(0, 0, width, height, backgroundPaint);
		
		canvas.drawLine(workAreaOffset, workAreaOffset_size_1_4, workArea.right, workAreaOffset_size_1_4, gridPaint);
		canvas.drawLine(workAreaOffset, workAreaOffset_size_2_4, workArea.right, workAreaOffset_size_2_4, gridPaint);
		canvas.drawLine(workAreaOffset, workAreaOffset_size_3_4, workArea.right, workAreaOffset_size_3_4, gridPaint);

		canvas.drawLine(workAreaOffset_size_1_4, workAreaOffset, workAreaOffset_size_1_4, workArea.bottom, gridPaint);
		canvas.drawLine(workAreaOffset_size_2_4, workAreaOffset, workAreaOffset_size_2_4, workArea.bottom, gridPaint);
		canvas.drawLine(workAreaOffset_size_3_4, workAreaOffset, workAreaOffset_size_3_4, workArea.bottom, gridPaint);
		
		canvas.drawRect(workArea, framePaint);
		
		// Only the colour channels get an inactive grey pass, so the combined curve appears only
		// while it is the one being edited.
		if (currentEditableCurvePoints != redCurvePoints) {
			drawCurve(canvas, redCurvePoints, redCubicSpline, inactiveCurvePaint);
		}
		if (currentEditableCurvePoints != greenCurvePoints) {
			drawCurve(canvas, greenCurvePoints, greenCubicSpline, inactiveCurvePaint);
		}
		if (currentEditableCurvePoints != blueCurvePoints) {
			drawCurve(canvas, blueCurvePoints, blueCubicSpline, inactiveCurvePaint);
		}
		drawCurve(canvas, currentEditableCurvePoints, currentEditableCubicSpline, curvePaint);
		
		drawCurvePoints(canvas);
	}
	
	/**
	 * Only scales the values; callers add workAreaOffset and subtract from workArea.bottom,
	 * because canvas y grows downward while curve y grows upward.
	 */
	private final void convertPointToWorkArea(float x, float y, PointF result) {
		result.x = scale * x;
		result.y = scale * y;
	}
	
	/**
	 * Returns out[input] = output, clamped to 0..255. It is flat at first.y before the first point
	 * and flat at last.y after the last. With two points (0,0) and (255,255) every entry equals
	 * its index. With (64,0) and (192,255), entries 0..64 are 0, entry 128 is 127.5 and entries
	 * 192..255 are 255.
	 */
	public static float[] buildLookupTable(List<PointF> curvePoints)
	{
		float curveValues[] = new float[256];
		
		if (curvePoints.size() > 2) {
			
			// Builds its own spline, not the view's, so the method stays static and works on any
			// list.
			CubicSpline cubicSpline = new CubicSpline();
			cubicSpline.build_spline(curvePoints);
			
			PointF first = curvePoints.get(0);
			PointF last = curvePoints.get(curvePoints.size() - 1);
			
			// Rounds to the nearest integer index, so an x of 63.6 fills slot 64.
			int firstX = (int) (first.x + 0.5f);
			int lastX = (int) (last.x + 0.5f);
			
			if (firstX != 0) {
				for(int x = 0; x < firstX; x++) {
					curveValues[x] = area(first.y);
				}
			}
			
			curveValues[firstX] = area(first.y);
			
			// Interior entries sample the spline at whole x values and clamp them, because a
			// spline can overshoot 0..255 between points.
			for(int x = firstX + 1; x < lastX; x++) {
				curveValues[x] = area(cubicSpline.f(x));
			}
			
			curveValues[lastX] = area(last.y);
			
			if (lastX != 255) {
				for(int x = lastX + 1; x < 256; x++) {
					curveValues[x] = area(last.y);
				}
			}
			
		} else {
			
			PointF first = curvePoints.get(0);
			PointF last = curvePoints.get(1);
			
			int firstX = (int) (first.x + 0.5f);
			int lastX = (int) (last.x + 0.5f);
			
			if (firstX != 0) {
				for(int x = 0; x < firstX; x++) {
					curveValues[x] = area(first.y);
				}
			}
			
			float firstY = area(first.y);
			float lastY = area(last.y);
			curveValues[firstX] = firstY;
			
			for(int x = firstX + 1; x < lastX; x++) {
				// Linear interpolation between the two rounded end points; with only two points,
				// the whole curve is this straight line.
				curveValues[x] = firstY + ((float)(x - firstX) / (lastX - firstX)) * (lastY - firstY);
			}
			
			curveValues[lastX] = area(last.y);
			
			if (lastX != 255) {
				for(int x = lastX + 1; x < 256; x++) {
					curveValues[x] = area(last.y);
				}
			}
		}
		
		return curveValues;
	}
	
	/**
	 * Draws the same shape that buildLookupTable tabulates: a flat lead-in from x 0, then the
	 * spline or line, then a flat tail to x 255. The spline is sampled once per whole unit of x,
	 * so the path has at most about 256 segments.
	 */
	private void drawCurve(Canvas canvas, List<PointF> curvePoints, CubicSpline cubicSpline, Paint curvePaint) {
		
		if (curvePoints.size() > 2) {
			
			Path path = new Path();
			
			PointF first = curvePoints.get(0);
			PointF last = curvePoints.get(curvePoints.size() - 1);
			
			int firstX = (int) (first.x + 0.5f);
			int lastX = (int) (last.x + 0.5f);
			
			convertPointToWorkArea(first.x, first.y, drawTempPoint0);
			
			// When the first point sits at x 0, no flat lead-in is needed and the path starts on
			// the point itself.
			if (firstX == 0) {
				path.moveTo(workAreaOffset + drawTempPoint0.x, workArea.bottom - drawTempPoint0.y);
			} else {
				path.moveTo(workAreaOffset + 0, workArea.bottom - drawTempPoint0.y);
				path.lineTo(workAreaOffset + drawTempPoint0.x, workArea.bottom - drawTempPoint0.y);
			}
			
			for(int x = firstX + 1; x < lastX; x++) {
				convertPointToWorkArea(x, area(cubicSpline.f(x)), drawTempPoint0);
				path.lineTo(workAreaOffset + drawTempPoint0.x, workArea.bottom - drawTempPoint0.y);
			}
			
			convertPointToWorkArea(last.x, last.y, drawTempPoint0);
			path.lineTo(workAreaOffset + drawTempPoint0.x, workArea.bottom - drawTempPoint0.y);
			if (lastX != 255) {
				convertPointToWorkArea(255, last.y, drawTempPoint0);
				path.lineTo(workAreaOffset + drawTempPoint0.x, workArea.bottom - drawTempPoint0.y);
			}
			
			canvas.drawPath(path, curvePaint);
			
		} else {
			
			PointF first = curvePoints.get(0);
			PointF last = curvePoints.get(1);
			
			// This branch tests raw float x against 0 and 255, while the spline branch tests
			// rounded x.
			if (first.x != 0) {
				convertPointToWorkArea(0, first.y, drawTempPoint0);
				convertPointToWorkArea(first.x, first.y, drawTempPoint1);
				canvas.drawLine(workAreaOffset + drawTempPoint0.x, workArea.bottom - drawTempPoint0.y, workAreaOffset + drawTempPoint1.x, workArea.bottom - drawTempPoint1.y, curvePaint);
			}
			
			convertPointToWorkArea(first.x, first.y, drawTempPoint0);
			convertPointToWorkArea(last.x, last.y, drawTempPoint1);
			canvas.drawLine(workAreaOffset + drawTempPoint0.x, workArea.bottom - drawTempPoint0.y, workAreaOffset + drawTempPoint1.x, workArea.bottom - drawTempPoint1.y, curvePaint);
			
			if (last.x != 255) {
				convertPointToWorkArea(last.x, last.y, drawTempPoint0);
				convertPointToWorkArea(255, last.y, drawTempPoint1);
				canvas.drawLine(workAreaOffset + drawTempPoint0.x, workArea.bottom - drawTempPoint0.y, workAreaOffset + drawTempPoint1.x, workArea.bottom - drawTempPoint1.y, curvePaint);
			}
		}
		
	}
	
	private void drawCurvePoints(Canvas canvas) {
		
		for(int i=0; i<currentEditableCurvePoints.size(); i++) {
			
			PointF point = currentEditableCurvePoints.get(i);
			convertPointToWorkArea(point.x, point.y, drawTempPoint0);
			
			if (movingPoint == i) {
				// The dragged point is drawn at 1.5 times the radius; with an offset of 30 px,
				// that is 42 px instead of 28 px.
				canvas.drawCircle(workAreaOffset + drawTempPoint0.x, workArea.bottom - drawTempPoint0.y, (workAreaOffset - 2) * 1.5f, pointPaint);
			} else {
				canvas.drawCircle(workAreaOffset + drawTempPoint0.x, workArea.bottom - drawTempPoint0.y, workAreaOffset - 2, pointPaint);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		// Maps pixels to curve units. With scale 4, offset 30 and bottom 1050, a touch at (430,
		// 530) gives cX 100 and cY 130.
		float cX = (x - workAreaOffset) / scale;
		float cY = (workArea.bottom - y) / scale;
		
		switch (action) {
		
			case MotionEvent.ACTION_MOVE:
				
				// Keeps the point at least one unit away from each neighbour so x strictly
				// increases, which build_spline needs for its divisors. For example, with
				// neighbours at 100 and 150, dragging to 170 stops at 149.
				if (movingPoint >= 0) {
					
					PointF mPoint = currentEditableCurvePoints.get(movingPoint);
					
					// The first point has only a right-hand neighbour and the last only a
					// left-hand one, so each end point is bounded on one side only.
					if (movingPoint == 0) {
						PointF postPoint = currentEditableCurvePoints.get(movingPoint + 1);
						if (cX >= postPoint.x) {
							cX = postPoint.x - 1;
						}
						mPoint.x = area(cX);
						mPoint.y = area(cY);
					} else
					if (movingPoint == currentEditableCurvePoints.size() - 1) {
						PointF prePoint = currentEditableCurvePoints.get(movingPoint - 1);
						if (cX <= prePoint.x) {
							cX = prePoint.x + 1;
						}
						mPoint.x = area(cX);
						mPoint.y = area(cY);
					} else {
						PointF prePoint = currentEditableCurvePoints.get(movingPoint - 1);
						PointF postPoint = currentEditableCurvePoints.get(movingPoint + 1);
						if (cX <= prePoint.x) {
							cX = prePoint.x + 1;
						}
						if (cX >= postPoint.x) {
							cX = postPoint.x - 1;
						}
						mPoint.x = area(cX);
						mPoint.y = area(cY);
					}
					
					currentEditableCubicSpline.build_spline(currentEditableCurvePoints);
					
					invalidate();
				}
				
				break;
				
			case MotionEvent.ACTION_DOWN:
				
				// A touch on an existing point grabs it and snaps it to the finger; otherwise the
				// touch may insert a new point.
				int point = findPoint(cX, cY);
				
				if (point >= 0) {
					movingPoint = point;
					// Kept between its neighbours, as ACTION_MOVE keeps it.
					if (point > 0) cX = Math.max(cX, currentEditableCurvePoints.get(point - 1).x + 1);
					if (point < currentEditableCurvePoints.size() - 1) cX = Math.min(cX, currentEditableCurvePoints.get(point + 1).x - 1);
					PointF movingPointP = currentEditableCurvePoints.get(movingPoint);
					movingPointP.x = area(cX);
					movingPointP.y = area(cY);
				} else {
					float funcY = f(cX);
					float diffY = Math.abs(cY - funcY);
					
					// The tolerance of 30 is in curve units, so at scale 4 the finger must be
					// within 120 px vertically of the active curve.
					if (diffY < 30) {
						PointF newCurvePoint = new PointF(cX, cY);
						int i=0;
						// Finds the first point with a larger x, so inserting there keeps the list
						// in ascending x; if none is larger, the new point goes at the end.
						for(; i<currentEditableCurvePoints.size(); i++) {
							PointF oldPoint = currentEditableCurvePoints.get(i);
							if (oldPoint.x > newCurvePoint.x) {
								break;
							}
						}
						currentEditableCurvePoints.add(i, newCurvePoint);
						movingPoint = i;
						if (onCurvesChangeListener != null) {
							onCurvesChangeListener.curvesChanged();
						}
					}
				}
				
				// Rebuilt on every touch-down, even when no point was hit or added.
				currentEditableCubicSpline.build_spline(currentEditableCurvePoints);
				
				invalidate();
				
				break;
				
			case MotionEvent.ACTION_UP:
				
				// Applies the same neighbour bounds as ACTION_MOVE, but first checks the raw
				// release position. An interior point released outside 0..255 on either axis is
				// deleted, while end points are only clamped. After this the spline is rebuilt,
				// the drag ends and the listener is notified.
				if (movingPoint >= 0) {
					
					PointF mPoint = currentEditableCurvePoints.get(movingPoint);
					
					if (movingPoint == 0) {
						PointF postPoint = currentEditableCurvePoints.get(movingPoint + 1);
						if (cX >= postPoint.x) {
							cX = postPoint.x - 1;
						}
						mPoint.x = area(cX);
						mPoint.y = area(cY);
					} else
					if (movingPoint == currentEditableCurvePoints.size() - 1) {
						PointF prePoint = currentEditableCurvePoints.get(movingPoint - 1);
						if (cX <= prePoint.x) {
							cX = prePoint.x + 1;
						}
						mPoint.x = area(cX);
						mPoint.y = area(cY);
					} else
					if (cX < 0 || cX > 255 || cY < 0 || cY > 255) {
						currentEditableCurvePoints.remove(movingPoint);
					} else {
						PointF prePoint = currentEditableCurvePoints.get(movingPoint - 1);
						if (cX <= prePoint.x) {
							cX = prePoint.x + 1;
						}
						PointF postPoint = currentEditableCurvePoints.get(movingPoint + 1);
						if (cX >= postPoint.x) {
							cX = postPoint.x - 1;
						}
						mPoint.x = area(cX);
						mPoint.y = area(cY);
					}
					
					currentEditableCubicSpline.build_spline(currentEditableCurvePoints);
					
					movingPoint = -1;
					
					invalidate();
					
					if (onCurvesChangeListener != null) {
						onCurvesChangeListener.curvesChanged();
					}
				}
				
				break;
				
			default:
				
		}
		
		return true;
	}
	
	/**
	 * Value of the active curve at x in curve units, not clamped. It uses the spline for more than
	 * two points; otherwise it follows the line through the two points, extended past both ends.
	 * Only the hit test on touch-down uses it.
	 */
	private float f(float x) {
		
		float y = 0;
		
		if (currentEditableCurvePoints.size() > 2) {
			
			y = currentEditableCubicSpline.f(x);
			
		} else {
			
			PointF point0 = currentEditableCurvePoints.get(0);
			PointF point1 = currentEditableCurvePoints.get(1);
			
			y = point0.y + (x - point0.x) / (point1.x - point0.x) * (point1.y - point0.y);
		}
		
		return y;
	}
	
	/**
	 * Clamps to the 0..255 grid; for example, -5 becomes 0 and 300 becomes 255.
	 */
	private final static float area(float v) {
		if (v < 0) {
			return 0;
		} else if (v > 255) {
			return 255;
		} else {
			return v;
		}
	}
	
	/**
	 * Returns the index of the first point in list order whose hit box contains the touch, or -1;
	 * where boxes overlap, the lower index wins.
	 */
	private int findPoint(float x, float y) {
		
		int res = -1;
		
		for(int i=0; i<currentEditableCurvePoints.size(); i++) {
			
			PointF point = currentEditableCurvePoints.get(i);
			if (isOver(point, x, y)) {
				res = i;
				break;
			}
		}
		
		return res;
	}
	
	private final boolean isOver(PointF point, float x, float y) {
		// A square test in pixels: curve-unit differences are multiplied by scale. At density 3
		// and scale 4, touchSize is 78 px, so a point counts as hit within 19.5 units.
		if (Math.abs(point.x - x) * scale < touchSize && Math.abs(point.y - y) * scale < touchSize) 
		{
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Each of these four methods swaps the active list and spline pair and recolours the shared
	 * point and curve paints. The combined curve uses white. The listener is not notified.
	 */
	public void editRGB() {
		currentEditableCurvePoints = rgbCurvePoints;
		currentEditableCubicSpline = rgbCubicSpline;
		pointPaint.setColor(Color.WHITE);
		curvePaint.setColor(Color.WHITE);
		invalidate();
	}
	
	public void editRed() {
		currentEditableCurvePoints = redCurvePoints;
		currentEditableCubicSpline = redCubicSpline;
		pointPaint.setColor(Color.RED);
		curvePaint.setColor(Color.RED);
		invalidate();
	}
	
	public void editGreen() {
		currentEditableCurvePoints = greenCurvePoints;
		currentEditableCubicSpline = greenCubicSpline;
		pointPaint.setColor(Color.GREEN);
		curvePaint.setColor(Color.GREEN);
		invalidate();
	}
	
	public void editBlue() {
		currentEditableCurvePoints = blueCurvePoints;
		currentEditableCubicSpline = blueCubicSpline;
		pointPaint.setColor(Color.BLUE);
		curvePaint.setColor(Color.BLUE);
		invalidate();
	}
	
	/**
	 * Cubic spline through the points, with the second derivative at the first knot fixed to 0.
	 * Each segment is stored at its right-hand knot and expanded around that knot.
	 */
	private static class CubicSpline {
		/**
		 * At knot x: a is the value, b the slope, c the second derivative and d the third
		 * derivative of the cubic that ends there.
		 */
		private static class SplineTuple {
		    float x;
		    float a;
		    float b;
		    float c;
		    float d;
		}

		SplineTuple[] splines;
		int n;

		/**
		 * Builds cubic segments through the points. x must strictly increase, because every h_i is
		 * a divisor. Callers use the result only with more than two points; with two, the loop
		 * never runs and the end coefficient below is 0/0.
		 */
		void build_spline(List<? extends PointF> points) {
			int i;
			n = points.size();
			splines = new SplineTuple[n];
		    for (i = 0; i < n; ++i) {
		        splines[i] = new SplineTuple();
		    }
		    for (i = 0; i < n; ++i) {
		        splines[i].x = points.get(i).x;
		        splines[i].a = points.get(i).y;
		    }
		    splines[0].c = 0F;

		    float A, C, F1, B;
		    A = C = B = F1 = 0F;

		    // Solving tridiagonal matrix equation by Thomas Algorithm (TDMA)
		    float[] alpha = new float[n - 1];
		    float[] beta = new float[n - 1];

		    alpha[0] = beta[0] = 0;
		    float h_i, h_i1, z;
		    // Forward sweep: each interior knot gives h_i·c[i-1] + 2(h_i+h_i1)·c[i] + h_i1·c[i+1]
		    // = F1. alpha and beta record the elimination so that c[i] = alpha[i]·c[i+1] +
		    // beta[i].
		    for (i = 1; i < n - 1; ++i) {
		        PointF pointIprev = points.get(i - 1);
		        PointF pointI = points.get(i);
		        PointF pointInext = points.get(i + 1);
		        h_i = pointI.x - pointIprev.x;
		        h_i1 = pointInext.x - pointI.x;
		        A = h_i;
		        C = 2F * (h_i + h_i1);
		        B = h_i1;
		        F1 = 6F * ((pointInext.y - pointI.y) / h_i1 - (pointI.y - pointIprev.y) / h_i);
		        z = (A * alpha[i - 1] + C);
		        alpha[i] = -B / z;
		        beta[i] = (F1 - A * beta[i - 1]) / z;
		    }

		    // Reuses the A, C and F1 left by the final loop pass, so this line must follow the
		    // loop.
		    splines[n - 1].c = (F1 - A * beta[n - 2]) / (C + A * alpha[n - 2]);
		    // Back substitution from the last knot down; c[0] keeps the 0 set above.
		    for (i = n - 2; i > 0; --i) {
		        splines[i].c = alpha[i] * splines[i + 1].c + beta[i];
		    }

		    // Calculating "B" and "D" coefficients for each spline function
		    for (i = n - 1; i > 0; --i) {
		        PointF pointIprev = points.get(i - 1);
		        PointF pointI = points.get(i);
		        h_i = pointI.x - pointIprev.x;
		        splines[i].d = (splines[i].c - splines[i - 1].c) / h_i;
		        splines[i].b = h_i * (2F * splines[i].c + splines[i - 1].c)
		            / 6F + (pointI.y - pointIprev.y) / h_i;
		    }
		}

		public float f(float x) {
		    float y = 0;
		    int s;
		    if (splines == null) {
		        return 0; // No spline has been built yet
		    }
		    // Beyond either end, the outer cubic is extended rather than held flat, which is why
		    // callers add flat lead-ins and tails themselves.
		    if (x <= splines[0].x) { // Extruding the first spline
		        s = 1;
		    } else if (x >= splines[n - 1].x) { // Extruding the last spline
		        s = n - 1;
		    } else { // Interpolating spline for the current x value
		        int i = 0;
		        int j = n - 1;
		        // Binary search for the first knot with x at or above the query. For knots 0, 128
		        // and 255 and x = 200: k = 1, 200 > 128, so i = 1 and s = 2, giving dx = -55.
		        while (i + 1 < j) {
		            int k = i + (j - i) / 2;
		            if (x <= splines[k].x) {
		                j = k;
		            } else {
		                i = k;
		            }
		        }
		        s = j;
		    }
		    float dx = (x - splines[s].x);
		    // Calculating f(x) = a + b*dx + c/2*dx^2 + d/6*dx^3
		    y = splines[s].a + (splines[s].b + (splines[s].c / 2F
		        + splines[s].d * dx / 6F) * dx) * dx;
		    return y;
		}
	}
	
	/**
	 * Called after touch-down adds a point and after each release that ends a drag, so inserting a
	 * point fires it twice. Setters and the edit methods never call it.
	 */
	public interface OnCurvesChangeListener {
		public void curvesChanged();
	}
}
