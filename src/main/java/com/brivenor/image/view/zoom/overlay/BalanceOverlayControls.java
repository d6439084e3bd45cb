/*
 * Lets the user drag a line across the image view and paints a semi-transparent frame around a
 * rectangle tilted to that line's angle. onTouch records the press and the current finger position
 * in view coordinates and invalidates the view. draw then turns the line into an angle and a
 * sense, builds the tilted rectangle's four corners in image pixels with crossLine, and hands them
 * to drawShadowOutsideRect. That method stores the corners for the getters and paints the frame in
 * canvas coordinates. Subclasses supply the ImageZoomView whose image and rectangles all the
 * geometry reads.
 */
package com.brivenor.image.view.zoom.overlay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.brivenor.DrawingUtil;
import com.brivenor.R;
import com.brivenor.image.view.zoom.ImageViewOverlayControls;
import com.brivenor.image.view.zoom.ImageZoomView;

public abstract class BalanceOverlayControls implements ImageViewOverlayControls
{
  
  /**
   * Both bitmaps are decoded once in the constructor, drawn centred on the touch points, and
   * recycled in destroy.
   */
  private Bitmap   staticHandler;
  private Bitmap   resizeHandler;
  
  /**
   * Worked example: for A(0,0), B(2,2), C(0,2), D(2,0), det is 8 and c2 is -4, so x is 1 and y is
   * ((-2)*1 + 4)/2 = 1; Res becomes (1,1) and both x ranges hold, giving true. Only x is tested
   * against the segments, never y.
   */
  boolean crossLine(double Ax,double Ay,double Bx,double By,double Cx,double Cy,
  	     double Dx,double Dy,Point Res)
	{
	  //Res -- точка пересечения прямых
	  //(Ax,Ay)-(Bx,By) -- координаты одной прямой
	  //(Cx,Cy)-(Dx,Dy) -- координаты второй прямой
	  //TRUE, если точка пересечения по X лежит в пределах обоих отрезков
	  
	  double x, y;
	  $check:
	  {
	    // определитель усекается до целого, как и проверка на параллельность
	    double det = (int)((By - Ay) * (Dx - Cx) - (Dy - Cy) * (Bx - Ax));
	    // Parallel lines, and a determinant whose magnitude is below 1 before truncation, leave
	    // Res untouched and return false.
	    if(det==0.0) break $check;
	    // y is solved from the C-D line, so a vertical C-D would divide by zero; it is rejected
	    // the same way.
	    if(Dx - Cx == 0.0) break $check;
	    // c2 is the right-hand side of the C-D line written as (Dy-Cy)x - (Dx-Cx)y = c2.
	    double c2 = Cx * Dy - Cy * Dx;
	    x = ((Ax * By - Ay * Bx) * (Dx - Cx) - c2 * (Bx - Ax))/det;
	    y = ((Dy - Cy) * x - c2)/(Dx - Cx);
	    
	    Res.x = (int)x;
	    Res.y = (int)y;
	    
	    return ((Ax <= x && Bx >= x) || (Bx <= x && Ax >= x))
	      && ((Cx <= x && Dx >= x) || (Dx <= x && Cx >= x));
	  }
	  return false;
	}
  
    /**
     * Corners of the last tilted rectangle in image pixels, in perimeter order; null until draw
     * has handled a tilted line.
     */
    private Point p1;
    private Point p2;
    private Point p3;
    private Point p4;

  /**
   * Field initialisers run before this body, so markerLinePaint already exists here even though it
   * is declared further down.
   */
  public BalanceOverlayControls(Activity activity) {
    markerLinePaint.setARGB (170, 255, 255, 255);
    markerLinePaint.setStyle (Paint.Style.STROKE);
    markerLinePaint.setStrokeWidth (3f);
    markerLinePaint.setStrokeCap (Paint.Cap.ROUND);
    framePaint = new Paint (Paint.ANTI_ALIAS_FLAG);
    framePaint.setARGB (170, 0, 0, 0);
    staticHandler = BitmapFactory.decodeResource (activity.getResources (), R.drawable.handler_static);
    resizeHandler = BitmapFactory.decodeResource (activity.getResources (), R.drawable.handler_resize);

  }
  
  
  
  /**
   * Offsets by half the bitmap's width and height so the bitmap is centred on (root_x, root_y).
   */
  private void drawHandler (Canvas canvas, int root_x, int root_y, Bitmap handler)
  {
    canvas.drawBitmap (handler,
                       root_x - handler.getWidth () / 2,
                       root_y - handler.getHeight () / 2,
                       new Paint (Paint.FILTER_BITMAP_FLAG));
  }
  
  @Override
  public void init ()
  {
  } // init
  
  
  @Override
  public void destroy ()
  {
    // The fields keep pointing at the recycled bitmaps, so handles cannot be drawn after this
    // call.
    if (staticHandler != null)
      staticHandler.recycle ();
    
    if (resizeHandler != null)
      resizeHandler.recycle ();
  } // destroy
  
  
  /**
   * -1 when the line, taken left to right, goes down the screen (ky > 0), otherwise 1; it mirrors
   * the geometry in draw.
   */
  private int invert = 1;
  /**
   * Both null until the first ACTION_DOWN; onTouch afterwards updates movingPoint in place.
   */
  private Point startPoint    = null;
  private Point movingPoint   = null;
  private Paint markerPaint   = DrawingUtil.createMarkerPaint ();
  private Paint markerLinePaint = new Paint (Paint.ANTI_ALIAS_FLAG);
  /**
   * Unsigned tilt in radians, strictly between 0 and π/2 because it is only computed when both
   * offsets are non-zero.
   */
  private double angleOfRotation;
  private Paint framePaint;

  /**
   * Read on every frame by draw and drawShadowOutsideRect for the image size and the source and
   * destination rectangles.
   */
  public abstract ImageZoomView getImageZoomView ();
  
  @Override
  public void draw (Canvas canvas, Rect mRectSrc, Rect mRectDst)
  {
    if ((startPoint == null) || (movingPoint == null))
      return;
    
    // Geometry works in pixels of the whole bitmap; only the line's angle carries over from view
    // coordinates.
    Rect rect = new Rect (0, 0, getImageZoomView ().getImage ().getWidth (), getImageZoomView ().getImage ().getHeight ());
    
	// Integer division: an odd width of 101 gives a centre of 50.
	float rectCenterX = rect.left+(rect.right-rect.left)/2;
	float rectCenterY = rect.top+(rect.bottom-rect.top)/2;
		    	    
    // A horizontal or vertical line, including the zero-length one right after a press, skips
    // everything, so neither frame, line nor handles are drawn.
    if (startPoint.y!=movingPoint.y && startPoint.x!=movingPoint.x){

        int ky;
        int kx;
        // Making kx positive makes the result independent of which end was pressed; start
        // (100,200) and moving (200,100) give kx 100, ky -100, angle acos(100/141.42) = π/4 and
        // invert 1.
        if (movingPoint.x>startPoint.x){
            kx = movingPoint.x-startPoint.x;
            ky = movingPoint.y-startPoint.y;;
        }else{
            kx = startPoint.x-movingPoint.x;
            ky = startPoint.y-movingPoint.y;
        }
        
        double gipotenuza = Math.sqrt(kx*kx+ky*ky);
        angleOfRotation = Math.acos(kx/gipotenuza);
        
        if (ky>0){
            //против часовой
        	invert = -1;
        }else{
            //по часовой
        	invert = 1;
        }
        
        // Wide image: the tilt is added to the diagonal's angle atan(h/w), and the diagonal ends
        // land on the bottom and top edges, xKatet either side of the centre. For 400x200 at π/4,
        // tan(atan(0.5)+π/4) = 3, xKatet ≈ 33, giving (166,200) and (233,0).
        if (rect.width()>rect.height()){
            double angleOfDiagonalBeforeRotation = Math.acos(rect.width()/Math.sqrt(Math.pow(rect.width(), 2)+Math.pow(rect.height(), 2)));
            double angleOfDiagonalAfterRotation = angleOfDiagonalBeforeRotation+angleOfRotation;
            
            double xKatet = (rect.height()/2)/Math.tan(angleOfDiagonalAfterRotation);

            Point newRectPoint1 = new Point((int)(rectCenterX+-xKatet*invert),rect.bottom);
            Point newRectPoint2 = new Point((int)(rectCenterX+invert*xKatet),rect.top);
            
            // From each diagonal end a side runs out to x = right+20, one at the tilt and one
            // perpendicular; crossLine gives their meeting point p3 and p4 mirrors it through the
            // centre. In the example the slopes are -1 and 1, they meet at (299.5,66.5), stored as
            // (299,66), and p4 is (101,134). The result of crossLine is not checked, and when it
            // finds no intersection p3 stays at (0,0).
            if (invert>0){
	            double height  =Math.tan(angleOfRotation)*(rect.right-newRectPoint1.x+20);
	            double oppositeHeight = Math.tan(Math.PI/2-angleOfRotation)*(rect.right-newRectPoint2.x+20);
	          
	            // отрисовка по часовой

	            Point p3 = new Point();
	            crossLine(newRectPoint1.x, newRectPoint1.y, rect.right+20,(int)(rect.bottom-height) ,
	            		newRectPoint2.x,newRectPoint2.y,rect.right+20,(int) (rect.top+oppositeHeight), p3);
	            Point p4 = new Point(
	            		(int)(rectCenterX-(p3.x-rectCenterX)),		 	            		
	            		(int)(rectCenterY-(p3.y-rectCenterY)));
	            
	            // The order p1, p4, p2, p3 walks the rectangle's perimeter.
	            drawShadowOutsideRect(canvas,newRectPoint1,p4,newRectPoint2,p3);
	    	    
	        }else{
	            
	            // Same construction with the tilted and perpendicular sides swapped between the
	            // two diagonal ends.
	            double height  =Math.tan(angleOfRotation)*(rect.right-newRectPoint2.x+20);
	            double oppositeHeight = Math.tan(Math.PI/2-angleOfRotation)*(rect.right-newRectPoint1.x+20);
	          
	            
	            Point p3 = new Point();
	            crossLine(newRectPoint1.x, newRectPoint1.y, rect.right+20,rect.bottom-oppositeHeight ,
	            		newRectPoint2.x,newRectPoint2.y,rect.right+20,rect.top+height, p3);
	            Point p4 = new Point(
	            		(int)(rectCenterX-(p3.x-rectCenterX)),		 	            		
	            		(int)(rectCenterY-(p3.y-rectCenterY)));
	            drawShadowOutsideRect(canvas,newRectPoint1,p4,newRectPoint2,p3);
	            
	        }
            
        }else{
       
            // Tall or square image: the tilt minus the diagonal's angle puts the diagonal ends on
            // the left and right edges. For 200x400 at π/4 that angle is about -0.32, xKatet ≈
            // -33, giving (0,166) and (200,233).
            double angleOfDiagonalBeforeRotation = Math.acos(rect.width()/Math.sqrt(Math.pow(rect.width(), 2)+Math.pow(rect.height(), 2)));
            double angleOfDiagonalAfterRotation = -angleOfDiagonalBeforeRotation+angleOfRotation;
            
            double xKatet = (rect.width()/2)*Math.tan(angleOfDiagonalAfterRotation);
            
            Point newRectPoint1 = new Point(rect.left,(int)(rectCenterY+invert*xKatet));
            Point newRectPoint2 = new Point(rect.right,(int)(rectCenterY+-xKatet*invert));
            
            if (invert>0){
                // Here both sides run down to y = bottom+20, with oppositeHeight used directly as
                // an x coordinate. In the example cathetus2 is 187 and oppositeHeight is 254; the
                // sides meet at (133.5,299.5), stored as (133,299), and p4 is (67,101).
                int cathetus1 = rect.height()-newRectPoint2.y+20;
                double cathetus2 = cathetus1/Math.tan(angleOfRotation);
               
                Point coordinateAttachment = convertImagePointToCanvasPoint(new Point((int)(rect.right-cathetus2), rect.bottom+20), mRectSrc, mRectDst);
                
                //тут отрисовка
                
                double oppositeAngleOfRotation = Math.PI/2-angleOfRotation;
                
                double oppositeHeight = (rect.height()-newRectPoint1.y+20)/Math.tan(oppositeAngleOfRotation);
              
                Point p3 = new Point();
                crossLine(newRectPoint1.x, newRectPoint1.y, oppositeHeight,rect.bottom+20 ,
                		newRectPoint2.x,newRectPoint2.y,rect.right-cathetus2,rect.bottom+20, p3);
                Point p4 = new Point(
                		(int)(rectCenterX-(p3.x-rectCenterX)),		 	            		
                		(int)(rectCenterY-(p3.y-rectCenterY)));	            
                drawShadowOutsideRect(canvas,newRectPoint1,p4,newRectPoint2,p3);
        	    
            }else{
                // The other sense: cathetus2 now belongs to the left end and oppositeHeight to the
                // right end.
                int cathetus1 = rect.height()-newRectPoint1.y+20;
                double cathetus2 = cathetus1/Math.tan(angleOfRotation);
                
                //тут отрисовка
                double oppositeAngleOfRotation = Math.PI/2-angleOfRotation;
               
                double oppositeHeight = (rect.height()-newRectPoint2.y+20)/Math.tan(oppositeAngleOfRotation);
                
                Point p3 = new Point();
                crossLine(newRectPoint1.x, newRectPoint1.y, cathetus2,rect.bottom+20 ,
                		newRectPoint2.x,newRectPoint2.y,rect.right-oppositeHeight,rect.bottom+20, p3);
                Point p4 = new Point(
                		(int)(rectCenterX-(p3.x-rectCenterX)),		 	            		
                		(int)(rectCenterY-(p3.y-rectCenterY)));
                
                drawShadowOutsideRect(canvas,newRectPoint1,p4,newRectPoint2,p3);
        	    
            }
            
            
            
        }
 	
      // Drawn in view coordinates straight from the touch points, on top of the frame.
      canvas.drawLine (startPoint.x,  startPoint.y, movingPoint.x, movingPoint.y, markerLinePaint);
      drawHandler (canvas, startPoint.x, startPoint.y, staticHandler);
      drawHandler (canvas, movingPoint.x, movingPoint.y, resizeHandler);
    }
    
  } // draw

	/**
	 * The stored order differs from draw's names: p2 is the corner draw calls p4, and p3 is the
	 * second diagonal end.
	 */
	public Point getP1() {
		return p1;
	}

	public Point getP2() {
		return p2;
	}

	public Point getP3() {
		return p3;
	}

	public Point getP4() {
		return p4;
	}

	/**
	 * Возвращает абсолютную X-координату на канвасе, соответствующую заданной X координате точки на изображении
	 */
	private static int convertHorizontalImagePixelToCanvasPixel(
			int imagePixel, Rect mRectSrc, Rect mRectDst) {
		// E.g. source left 0 and width 400, destination left 10 and width 800: kx = 2, so image x
		// 100 maps to 10 + 200 = 210.
		double kx = (double)(mRectDst.right - mRectDst.left)/(double)(mRectSrc.right - mRectSrc.left);
		return (int)(mRectDst.left + Math.round ((imagePixel - mRectSrc.left) * kx));
	}

	/**
	 * Возвращает абсолютную Y-координату на канвасе, соответствующую заданной Y координате точки на изображении
	 */
	private static int convertVerticalImagePixelToCanvasPixel(int imagePixel,
			Rect mRectSrc, Rect mRectDst) {
		// The same mapping on the vertical axis, using the tops and the heights.
		double ky = (double)(mRectDst.bottom - mRectDst.top)/(double)(mRectSrc.bottom - mRectSrc.top);
		return (int)(mRectDst.top + Math.round ((imagePixel - mRectSrc.top) * ky));
	}

	/**
	 * Конвертирует точку на изображении в координаты канваса для отображения этой точки на канвасе после масштабирования изображения
	 */
	private static Point convertImagePointToCanvasPoint(Point point, Rect mRectSrc, Rect mRectDst) {
		return new Point(convertHorizontalImagePixelToCanvasPixel(point.x, mRectSrc, mRectDst),
				convertVerticalImagePixelToCanvasPixel(point.y, mRectSrc, mRectDst));
	}
  
	  /**
	   * The path uses the view's current rectangles, not the ones draw received.
	   */
	  private void drawShadowOutsideRect(Canvas canvas,Point p1, Point p2, Point p3, Point p4){
		     
		  this.p1 = p1;
		  this.p2 = p2;
		  this.p3 = p3;
		  this.p4 = p4;
		  
		  Rect mRectSrc = getImageZoomView().getSourceRect();
		  Rect mRectDst = getImageZoomView().getDestinationRect();
		  Point p1_scaled = convertImagePointToCanvasPoint(p1, mRectSrc, mRectDst);
		  Point p2_scaled = convertImagePointToCanvasPoint(p2, mRectSrc, mRectDst);
		  Point p3_scaled = convertImagePointToCanvasPoint(p3, mRectSrc, mRectDst);
		  Point p4_scaled = convertImagePointToCanvasPoint(p4, mRectSrc, mRectDst);
		  
		  // One path holds the quad and, joined by a seam at p1's x on the bottom edge, the
		  // destination outline. Under the default winding fill, the quad's interior stays
		  // unpainted only when the two loops run in opposite directions, as they do in draw's
		  // examples.
		  Path path = new Path();
		  
		  //тут рисуются линии, ограничивающие рисованную фигуру
		  path.moveTo(p1_scaled.x, p1_scaled.y);
		  path.lineTo(p2_scaled.x, p2_scaled.y);
		  path.lineTo(p3_scaled.x, p3_scaled.y);
		  path.lineTo(p4_scaled.x, p4_scaled.y);
		  path.lineTo(p1_scaled.x, p1_scaled.y);
		  path.lineTo(p1_scaled.x, mRectDst.bottom);
		  path.lineTo(mRectDst.right, mRectDst.bottom);
		  path.lineTo(mRectDst.right, mRectDst.top);
		  path.lineTo(mRectDst.left, mRectDst.top);
		  path.lineTo(mRectDst.left, mRectDst.bottom);
		  path.lineTo(p1_scaled.x, mRectDst.bottom);
		  path.close();
		  canvas.drawPath(path, framePaint);
		  
	  }
	  
	  
	/**
	 * Press, move and release return true. Any other action returns false and leaves the points
	 * alone. Move and release need an earlier ACTION_DOWN to have created movingPoint.
	 */
	@Override
	public boolean onTouch (View v, MotionEvent event)
	{ 
		int action = event.getAction ();
		boolean result = true;
		
		
		
		//TODO: Учесть направление ImageView-канваса
		float x = event.getX (); 
		float y = event.getY ();

		
	    switch (action)
	    {
	      case MotionEvent.ACTION_DOWN:
	        // Two separate objects, so later moves change only movingPoint.
	        startPoint = new Point (Math.round (x), Math.round (y));
	        movingPoint = new Point (Math.round (x), Math.round (y));
	    	getImageZoomView ().invalidate();
	        break;
	        
	      case MotionEvent.ACTION_UP:
	    	  movingPoint.x = Math.round (x);
	    	  movingPoint.y = Math.round (y);
	        getImageZoomView ().invalidate();
	        break;
	        
	      case MotionEvent.ACTION_MOVE:
	    	  movingPoint.x = Math.round (x);
	    	  movingPoint.y = Math.round (y);
	        getImageZoomView ().invalidate();
	        break;

	      default:
	        result = false;
	        break;
	    }
	    
		return result;
	}


	/**
	 * Set by the last draw with a tilted line; 1 before that.
	 */
	public int getInvert() {
		return invert;
	}



	public double getRotationAngle() {
		return angleOfRotation;
	}
	/**
	 * 57.2957… is 180/π, so π/4 gives 45.
	 */
	public double getRotationAngleDegrees() {
		return angleOfRotation*57.29577951308232;

	}
  
} // class BalanceOverlayControls
