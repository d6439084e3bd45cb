/*
 * A blur that leaves the centre sharp and grows stronger towards the edges, with one SeekBar for
 * its amount; the UI and thread parts follow the same show/getParams/createFilterThread pattern as
 * the other blur filters. The worker thread calls
 * NativeImageProcessing.filterBlurVignettingToFile. The class also contains a Java implementation:
 * filterBlurVignettingToFile runs convolveAndTranspose twice. Each pass blurs rows with one of 20
 * Gaussian kernels from makeKernel, chosen by the squared distance from the centre, and writes the
 * rows transposed, so the second pass handles the original columns and restores the orientation.
 */
package com.brivenor.image.filter2.impl.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivenor.R;
import com.brivenor.image.filter2.AbstractImageFilter;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.tools.NativeImageProcessing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BlurVignettingFilter extends AbstractImageFilter {

	private View view;
	private SeekBar amount;

	@Override
	public int getName() {
		return R.string.vignetting_blur;
	}

	@Override
	public int getIconRes() {
		return R.drawable.thumb_blur_vignetting;
	}

	@Override
	public boolean show(Activity activity, LinearLayout parent, Bitmap previewBitmap) {
		// Read before the panel is replaced, so a repeated show keeps the previous slider value;
		// the first show gets 100.
		Map<String, String> params = getParams();

		parent.removeAllViews();
		view = activity.getLayoutInflater().inflate(R.layout.filter_controls_blur, null);

		TextView caption = (TextView) view.findViewById(R.id.caption);
		caption.setText(getName());

		parent.addView(view);

		amount = (SeekBar) view.findViewById(R.id.seekBarAmount);
		// Restored before the listener is set, so it does not flag a change.
		amount.setProgress(Integer.parseInt(params.get("amount")));
		amount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user-driven moves mark the options as changed.
				if (fromUser) {
					setOptionsChanged(true);
				}
			}
		});

		return false;
	}

	@Override
	public Map<String, String> getParams() {
		Map<String, String> params = new TreeMap<String, String>();
		if (view != null) {
			params.put("amount", String.valueOf(amount.getProgress()));
		} else {
			params.put("amount", String.valueOf(100));
		}
		return params;
	}

	@Override
	protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs basic, ImageProcessingHandler onApplyHandler) {
		BlurVignettingFilterThreadArgs args = new BlurVignettingFilterThreadArgs();
		args.basic = basic;
		// Params in basic win over the panel; parseInt throws if "amount" is missing or not an
		// integer.
		args.amount = Integer.parseInt((args.basic.params == null ? getParams() : args.basic.params).get("amount"));
		return new BlurVignettingFilterThread(args, onApplyHandler);
	}

	protected static class BlurVignettingFilterThreadArgs extends FilterThreadArgs {
		public float amount;
	}

	protected static class BlurVignettingFilterThread extends FilterThread<BlurVignettingFilterThreadArgs> {

		public BlurVignettingFilterThread(BlurVignettingFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
			super(args, onApplyHandler);
		}

		@Override
		protected void filter(BlurVignettingFilterThreadArgs args, IProgressBar progressBar, ImageProcessingHandler onApplyHandler) {
			// Example: 100 on a 1200x900 image gives 1 * 1200/40 = 30; a slider at 0 gives 0 and
			// is raised to 0.1 below.
			float amount = args.amount / 100 * (Math.max(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight()) / 40F);
			if (amount == 0.0f) {
				amount = 0.1f;
			}

			// In-place mode passes a null output and reports the modified source as the result.
			if (args.basic.modifySrc) {

				try {
					NativeImageProcessing.filterBlurVignettingToFile(args.basic.sourceBitmap, null, amount, progressBar);
					onApplyHandler.complete(args.basic.sourceBitmap);
				} catch (Exception e) {
					Log.e("SpotAroundBlurFilter", "Filter error", e);
					onApplyHandler.complete((Bitmap) null); // dismisses the progress bar
				}

			} else {
				try {
					// The source's size in ARGB_8888, filled by the native call when the source
					// must stay unchanged.
					Bitmap bitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					NativeImageProcessing.filterBlurVignettingToFile(args.basic.sourceBitmap, bitmap, amount, progressBar);
					onApplyHandler.complete(bitmap);
				} catch (Exception e) {
					Log.e("SpotAroundBlurFilter", "Filter error", e);
					onApplyHandler.complete((Bitmap) null); // dismisses the progress bar
				}
			}
		}
	}

	/**
	 * Reads in into a row-major buffer, blurs it in two transposing passes and writes the result
	 * to out, which must have in's width and height. Every output pixel is fully opaque.
	 */
	public static void filterBlurVignettingToFile(Bitmap in, Bitmap out, float amount, IProgressBar progressBar) {
		int width = in.getWidth();
		int height = in.getHeight();
		int[] inPixels = new int[width * height];

		in.getPixels(inPixels, 0, width, 0, 0, width, height);

		// The first pass treats the buffer as width-wide rows and leaves it height-wide and
		// transposed; the second pass swaps the dimensions, blurs the original columns and
		// transposes back.
		convolveAndTranspose(amount, inPixels, width, height);
		convolveAndTranspose(amount, inPixels, height, width);

		out.setPixels(inPixels, 0, width, 0, 0, width, height);		
	}

	/**
	 * rows is the odd tap count 2r+1, and matrix holds that many weights, which sum to 1.
	 */
	private static class Kernel {
		int rows;
		float[] matrix;

		public Kernel(int rows, float[] matrix) {
			this.rows = rows;
			this.matrix = matrix;
		}
	}

	/**
	 * Expects inPixels to hold width*height pixels in width-wide rows; on return it holds the
	 * blurred image transposed into height-wide rows.
	 */
	public static void convolveAndTranspose(float amount, int[] inPixels, int width, int height) {
		
		List<Kernel> kernels = new ArrayList<Kernel>();
		// Kernel i has radius i*amount/20, so index 19 carries the full amount; for example,
		// amount 20 gives radii 1, 2, ... 20.
		for(int i=1;i<=20;i++){
			kernels.add(makeKernel(i*amount/20f));
		}
		
		float r[] = new float[1];
		float g[] = new float[1];
		float b[] = new float[1];

		
		double halfWidth = width / 2.0;
		double halfHeight = height / 2.0;

		diagonal(halfWidth, halfHeight);
		

		int[] row = new int[width];
		// A separate output buffer is needed because each transposed write lands in a slot that
		// later rows still have to read.
		int[] outPixels = new int[width * height];

		for (int y = 0; y < height; y++) {
			int ioffset = y * width;
			for (int x = 0; x < width; x++) {
				row[x] = inPixels[ioffset + x];
			}
			for (int x = 0; x < width; x++) {

				// blur strength grows quadratically with the horizontal distance from the centre
				float strength = (float) (Math.abs(halfWidth - x) / halfWidth);
				strength = (float) Math.pow(strength, 2);

				// Example with width 100: at x=10, strength is (40/50)^2 = 0.64, giving index 12
				// and kernel 11 with radius 0.6*amount. At x=0 the strength is 1, giving index 20,
				// the last kernel.
				int matrixIndex = (int)(strength*20f);
				Kernel kernel;
				if(matrixIndex==0){					
					// An index of 0 means the strength is below 0.05, which holds within about 22%
					// of halfWidth from the centre; the pixel is copied unblurred but still to its
					// transposed position.
					outPixels[x * height + y] = row[x];
					continue;
				}else{
					kernel = kernels.get(matrixIndex-1);
				}
				
				// Because rows is odd, cols2 equals the kernel's r, and cols2+col covers every
				// weight from 0 to rows-1.
				int cols2 = kernel.rows / 2;
				r[0] = g[0] = b[0] = 0;

				for (int col = -cols2; col <= cols2; col++) {
					float f = kernel.matrix[cols2 + col];

					// Taps beyond the radius were zeroed in makeKernel and are skipped here.
					if (f != 0) {
						int ix = x + col;
						// Out-of-range neighbours take the nearest edge pixel, so borders repeat
						// instead of darkening.
						if (ix < 0) {
							ix = 0;
						} else if (ix >= width) {
							ix = width - 1;
						}
						int rgb = row[ix];
						r[0] += ((rgb >> 16) & 0xff) * f;
						g[0] += ((rgb >> 8) & 0xff) * f;
						b[0] += (rgb & 0xff) * f;
					}
				}
				// Adding 0.5 rounds to nearest; the non-negative weights sum to 1, so each channel
				// is a weighted average of 0..255 values.
				int ir = (int) (r[0] + 0.5);
				int ig = (int) (g[0] + 0.5);
				int ib = (int) (b[0] + 0.5);

				// Alpha is forced to 0xff, dropping source alpha, and x*height+y stores the pixel
				// at row x, column y of the height-wide output.
				outPixels[x * height + y] = 0xff000000 | (ir << 16) | (ig << 8) | ib;
			}
		}
		// Written transposed, so the second pass blurs the columns and turns the image back.
		System.arraycopy(outPixels, 0, inPixels, 0, outPixels.length);
	}

	/**
	 * Returns the length of the hypotenuse for sides x and y.
	 */
	private static double diagonal(double x, double y) {
		return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	}

	/**
	 * Limits a channel to 0..255, logging a debug line whenever a value had to be limited.
	 */
	private static int clamp(int ic) {
		if (ic < 0) {
			Log.d("Blur", "CLAMP -------------------------");
			ic = 0;
		} else if (ic > 255) {
			Log.d("Blur", "CLAMP -------------------------");
			ic = 255;
		}
		return ic;
	}

	/**
	 * Builds a 1-D Gaussian with sigma = radius/3. The radius must be positive: at 0, sigma22 is 0
	 * and the centre tap becomes 0/0, which is NaN. Example: radius 1.5 gives r=2 and 5 taps;
	 * offset ±2 has a squared distance of 4 > 2.25 and is zeroed, leaving 3 live taps.
	 */
	public static Kernel makeKernel(float radius) {
		int r = (int) Math.ceil(radius);
		int rows = r * 2 + 1;
		float[] matrix = new float[rows];
		float sigma = radius / 3;
		float sigma22 = 2 * sigma * sigma;
		float sigmaPi2 = (float) (2 * Math.PI * sigma);
		float sqrtSigmaPi2 = (float) Math.sqrt(sigmaPi2);
		float radius2 = radius * radius;
		float total = 0;
		int index = 0;
		for (int row = -r; row <= r; row++) {
			float distance = row * row;
			// Rounding up the radius can add an outer tap on each side; taps whose squared offset
			// exceeds radius² get weight 0.
			if (distance > radius2)
				matrix[index] = 0;
			else
				matrix[index] = (float) Math.exp(-(distance) / sigma22) / sqrtSigmaPi2;
			total += matrix[index];
			index++;
		}
		// Normalising makes the weights sum to 1, which keeps brightness constant; it also cancels
		// the sqrtSigmaPi2 divisor.
		for (int i = 0; i < rows; i++)
			matrix[i] /= total;

		return new Kernel(rows, matrix);
	}

}
