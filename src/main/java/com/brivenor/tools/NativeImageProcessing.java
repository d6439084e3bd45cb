package com.brivenor.tools;

import android.graphics.Bitmap;

import com.brivenor.image.view.IProgressBar;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Native photo processing library.
 * 
 */
public class NativeImageProcessing {

	static {
		// jnigraphics is loaded first so the Android bitmap library is in place before
		// NativeImageProcessing loads; if either is missing, the class fails to initialize.
		System.loadLibrary("jnigraphics");
		System.loadLibrary("NativeImageProcessing");
	}
	/**
	 * Swap red and blue channels
	 * 
	 * @param color RGB
	 * @return BGR
	 */
	public static final int BGR(int color) {
		// The three byte fields never overlap, so + acts as a bitwise or. Example: 0xAA112233
		// becomes 0x00332211; the top byte is always dropped.
		return ((color & 0xff) << 16)
			    + ((color >> 8 & 0xff) << 8)
			    + ((color >> 16 & 0xff));
	}
	
	public static native void loadTempFileToBitmap(InputStream input, Bitmap outBitmap);
	
	public static native void rotateBitmap(Bitmap inBitmap, Bitmap outBitmap, int angle, IProgressBar pd);
	
	/**
	 * Apply vignetting.
	 * 
	 * @param inBitmap
	 * @param outBitmap
	 * @param intensity
	 * @param color 	ABGR
	 * @param pd
	 */
	public static native void filterVignetting(Bitmap inBitmap, Bitmap outBitmap, int intensity, int color, IProgressBar pd);
	
	/**
	 * Apply cross processing.
	 */
	public static native void effectCrossProcessing(int[] rgba, int BRed, int BGreen, int BBlue, int CRed, int CGreen);
	
	/**
	 * Apply hue, saturation and lightness to image.
	 * 
	 * @param inBitmap
	 * @param outBitmap
	 * @param hueSHIFTPercent
	 * @param saturationPercent
	 * @param lightnessPercent
	 * @param pd
	 */
	public static native void filterHueSaturationLightness(
			Bitmap inBitmap, Bitmap outBitmap, int hueSHIFTPercent, int saturationPercent, int lightnessPercent, IProgressBar pd);
	
	public static native void filterHueShiftByLiminocity(Bitmap inBitmap, Bitmap outBitmap, int hueSHIFTPercent, int saturationPercent, int lightnessPercent, IProgressBar pd);
	
	/**
	 * Unlike most filters here, this takes no progress bar.
	 */
	public static native void filterLevels(Bitmap inBitmap, Bitmap outBitmap, int blackPercent, int liminosityPercent, int whitePercent);
	
	/**
	 * Mask bitmap with other bitmap.
	 * 
	 * @param inBitmap
	 * @param outBitmap
	 * @param hue
	 * @param saturation
	 * @param alpha
	 * @param pd
	 */
	public static native void blendingMultiply(Bitmap inBitmap, Bitmap outBitmap, int hue, int saturation, int alpha, IProgressBar pd);
	
	/**
	 * === Colorizing ===
	 */

/**
	 * Rainbow color toning.
	 * 
	 * @param inBitmap
	 * @param outBitmap
	 * @param saturation
	 * @param amount
	 * @param contrast
	 * @param pd
	 */
	public static native void effectRainbowColorToning(Bitmap inBitmap, Bitmap outBitmap, int saturation, int amount, int contrast, IProgressBar pd);
	
	public static native void generateColorHistogramBitmap(Bitmap inBitmap, Bitmap outBitmap);

	public static native void effectDuoColorToning(Bitmap inBitmap, Bitmap outBitmap, int hilightHue, int hilightSaturation, int hilightValue, int shadowHue, int shadowSaturation, int shadowValue, IProgressBar pd);
	
	/**
	 * Two colours with their amounts, the gradient angle and midpoint, plus blend.
	 */
	public static native void effectTwoColorGradient(Bitmap inBitmap, Bitmap outBitmap, int hilightColor, int hilightAmount, int shadowColor, int shadowAmount, int gradientAngle, int gradientMidpoint, int blend, IProgressBar pd);
	
	/** === internal tools === */
	
	// Change colors by hue parameter
	public static native void blendingHue(int[] rgba, int BRed, int BGreen, int BBlue);
	
	// write bytes to resultBitmap
	public static native void writeBytesToBitmap(byte[] buffer, int bitmapPixelOffset, Bitmap resultBitmap);
	
	/**
	 * The ToFile and ToTempFile methods stream their result into the given OutputStream instead of
	 * filling a second bitmap.
	 */
	public static native void resizeBitmapToTempFile(Bitmap oldBitmap, final OutputStream out, int width, int height, IProgressBar pd);
	
	public static native void cropBitmapToTempFile(Bitmap oldBitmap, int top, int right, int bottom, int left, final OutputStream out, IProgressBar pd);
	
	public static native void rotateBitmapToTempFile(Bitmap oldBitmap, final OutputStream out, int angle, IProgressBar pd);
	
	/**
	 * Unlike rotateBitmapToTempFile, the angle here is a double, and the output width and height
	 * are passed separately.
	 */
	public static native void rotateBitmapToAnyAngleTempFile(Bitmap oldBitmap, final OutputStream out, double angle, final int outputWidth, final int outputHeight, IProgressBar pd);
	
	public static native void flipHorizontallyToFile(Bitmap oldBitmap, final OutputStream out, IProgressBar pd);
	public static native void flipVerticallyToFile(Bitmap oldBitmap, final OutputStream out, IProgressBar pd);

	/**
	 * Bitmap-to-bitmap counterparts of effectCrossProcessing; unlike it, they take no CGreen
	 * value.
	 */
	public static native void effectCrossProcessing2(Bitmap oldBitmap, Bitmap newBitmap, int vignettingAmount, int contrastAmount, int tintColorAmount, int saturationAmount, IProgressBar pd);
	public static native void effectCrossProcessingYellow(Bitmap oldBitmap, Bitmap newBitmap, int vignettingAmount, int contrastAmount, int tintColorAmount, int saturationAmount, IProgressBar pd);
	
	public static native void filterSpotAroundBlurToFile(Bitmap oldBitmap, final OutputStream output, final int savePos, final float rx, final float ry, final float _inRadius, final float _outRadius, final float _maxRadius, IProgressBar pd);
	/**
	 * Despite the ToFile names, this method and the next write into an output bitmap, not a
	 * stream.
	 */
	public static native void filterBlurVignettingToFile(Bitmap oldBitmap, Bitmap newBitmap, float factor, IProgressBar pd);
	public static native void filterBlurHorizontalToFile(Bitmap inBitmap, Bitmap outBitmap, float factor, IProgressBar pd);
	public static native void filterGaussianBlurToFile(Bitmap oldBitmap, OutputStream output, float radius, IProgressBar pd);
	
	public static native void filterGrayscale(Bitmap oldBitmap, Bitmap newBitmap, int[] params, IProgressBar pd);
	public static native void filterGrayscaleToFile(Bitmap oldBitmap, OutputStream output, int[] params, IProgressBar pd);
}
