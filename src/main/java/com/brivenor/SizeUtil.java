/*
 * Converts dp values to pixels with the display density.
 */
package com.brivenor;

import android.util.DisplayMetrics;

public class SizeUtil {
	
	public static int dpMaxWidth(DisplayMetrics displayMetrics, int maxWidth){
		return dpMax(displayMetrics, maxWidth, displayMetrics.widthPixels);
	}
	
	public static int dpMaxHeight(DisplayMetrics displayMetrics, int maxHeight){
		return dpMax(displayMetrics, maxHeight, displayMetrics.heightPixels);
	}
			
	/**
	 * Rounds to the nearest pixel; with density 2, 200 dp is 400 px. The result is -1 when it
	 * exceeds max, such as a 360-px screen.
	 */
	public static int dpMax(DisplayMetrics displayMetrics, int maxSize, int max){
		final float scale = displayMetrics.density;
		int px = (int) ((maxSize * scale) + 0.5f);
		px = px > max ? -1 : px;
		return px;
	}

	public static int dp(int dp, DisplayMetrics displayMetrics){
		final float scale = displayMetrics.density;
		// Truncates: 3 dp at density 1.5 gives 4.
		return (int) (dp * scale);
	}
}
