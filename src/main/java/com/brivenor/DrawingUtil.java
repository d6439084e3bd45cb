/*
 * Builds dashed, antialiased stroke paints for outlines. Both paints draw 4-pixel dashes with
 * 4-pixel gaps at a 4-pixel stroke width and differ only in color; the selected one takes its
 * color from resources. A fixed corner roundness of 10 is also exposed.
 */
package com.brivenor;

import android.app.Activity;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

public class DrawingUtil {

  public static Paint createMarkerPaint() {
    Paint placingPaint = new Paint();
    placingPaint.setColor(0xAAAAAAAA);
    placingPaint.setPathEffect(new DashPathEffect(new float[] {4, 4}, 0)); 
    placingPaint.setAntiAlias(true);
    placingPaint.setStyle(Paint.Style.STROKE);
    placingPaint.setStrokeWidth(4f);
    return placingPaint;
  }
  
  public static float getAreaRoundness() {
    return 10f;
  }

  public static Paint createSelectedMarkerPaint(Activity activity) {
    Paint placingPaint = new Paint();
    placingPaint.setColor(activity.getResources().getColor(R.color.blue));
    placingPaint.setPathEffect(new DashPathEffect(new float[] {4, 4}, 0)); 
    placingPaint.setAntiAlias(true);
    placingPaint.setStyle(Paint.Style.STROKE);
    placingPaint.setStrokeWidth(4f);
    return placingPaint;
  }

}
