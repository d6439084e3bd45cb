/*
 * Wraps the native filterBlurTop routine in a one-slider filter. show replaces the parent's
 * contents with the shared blur layout and restores the bar from getParams, which yields the bar's
 * progress as "amount", or 100 before any panel exists. createFilterThread turns that string, or
 * explicitly supplied params, into a float in the thread args. The worker thread converts it to a
 * size-relative strength, applies the native call either to the source itself or into a new
 * ARGB_8888 bitmap, and hands the result, or null after an exception, to the
 * ImageProcessingHandler.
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

import java.util.Map;
import java.util.TreeMap;

public class BlurTopFilter extends AbstractImageFilter {

	/**
	 * Set by show; while it is null, getParams cannot read a bar and returns the default amount.
	 */
	private View view;
	private SeekBar amount;

	@Override
	public int getName() {
		return R.string.top_blur;
	}

	@Override
	public int getIconRes() {
		return R.drawable.thumb_blur_top;
	}

	@Override
	public boolean show(Activity activity, LinearLayout parent, Bitmap previewBitmap) {
		// Taken before the old panel is removed, so showing again keeps the earlier slider value
		// rather than resetting it.
		Map<String, String> params = getParams();

		parent.removeAllViews();
		view = activity.getLayoutInflater().inflate(R.layout.filter_controls_blur, null);
		
		TextView caption = (TextView) view.findViewById(R.id.caption);
		caption.setText(getName());
				
		parent.addView(view);

		amount = (SeekBar) view.findViewById(R.id.seekBarAmount);
		// Set before the listener exists, so this restore never flags the options as changed.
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
				// Only changes made by the user's touch flag the options; setProgress calls from
				// code report fromUser as false.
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
			// Default used before show has run on this instance.
			params.put("amount", String.valueOf(100));
		}
		return params;
	}

	private static native void filterBlurTop(Bitmap in,Bitmap out, float amount, IProgressBar progressBar);

	@Override
	protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs basic, ImageProcessingHandler onApplyHandler) {
		BlurTopFilterThreadArgs args = new BlurTopFilterThreadArgs();
		args.basic = basic;
		// Uses the params carried in basic when present, otherwise the live panel value; the
		// "amount" entry must hold an integer string or parseInt throws.
		args.amount = Integer.parseInt((args.basic.params == null ? getParams() : args.basic.params).get("amount"));
		return new BlurTopFilterThread(args, onApplyHandler);
	}

	protected static class BlurTopFilterThreadArgs extends FilterThreadArgs {
		/**
		 * A float field, so the later amount / 100 keeps fractions; for example, 30 becomes 0.3,
		 * not 0.
		 */
		public float amount;
	}

	protected static class BlurTopFilterThread extends FilterThread<BlurTopFilterThreadArgs> {

		public BlurTopFilterThread(BlurTopFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
			super(args, onApplyHandler);
		}

		@Override
		protected void filter(BlurTopFilterThreadArgs args, IProgressBar progressBar, ImageProcessingHandler onApplyHandler) {
			// Example: amount 30 on an 800x600 image gives 0.3 * (800/40) = 6.
			float amount = args.amount / 100 * (Math.max(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight()) / 40F);
			// Zero strength (slider at 0) is replaced with 0.1 before the native call.
			if(amount == 0.0f){
				amount = 0.1f;
			}
			
			// When modifySrc is set, the source bitmap is passed with a null output and reported
			// as the result afterwards.
			if (args.basic.modifySrc) {
				
				try {
					filterBlurTop(args.basic.sourceBitmap, null,  amount, progressBar);
					onApplyHandler.complete(args.basic.sourceBitmap);
				} catch (Exception e) {
					// A failing native call is logged, and completion still happens with null.
					Log.e("SpotAroundBlurFilter", "Filter error", e);
					onApplyHandler.complete((Bitmap) null); // dismisses the progress bar
				}
				
			} else {
				try {
					// Allocated at the source's width and height as ARGB_8888 to receive the
					// native output.
					Bitmap bitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					filterBlurTop(args.basic.sourceBitmap, bitmap,  amount, progressBar);
					onApplyHandler.complete(bitmap);
				} catch (Exception e) {
					Log.e("SpotAroundBlurFilter", "Filter error", e);
					onApplyHandler.complete((Bitmap) null); // dismisses the progress bar
				}
			}
		}
	}
}
