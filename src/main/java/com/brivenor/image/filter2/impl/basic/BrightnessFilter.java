/*
 * Adjusts image brightness through a native routine driven by a single slider. show() inflates the
 * one-slider layout and wires the seekbar so that user moves raise the options-changed flag.
 * getParams() turns the slider position into a signed "lightnessAmount" string, and
 * createFilterThread() parses that value, taken from supplied params or from the live slider, into
 * thread args. The thread then runs the native call either in place on the source or into a result
 * bitmap, and hands the output to the completion handler.
 */
package com.brivenor.image.filter2.impl.basic;

import android.app.Activity;
import android.graphics.Bitmap;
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

public class BrightnessFilter extends AbstractImageFilter {
	
	/**
	 * Set only by show(); getParams() tests it to tell whether the slider exists yet.
	 */
	private View view;
	private SeekBar lightness;
	
	@Override
	public int getName() {
		return R.string.brightness_filter;
	}

	@Override
	public int getIconRes() {
		return R.drawable.thumb_basic_brightness;
	}

	@Override
	public boolean show(Activity contextActivity, LinearLayout layout,
			Bitmap previewBitmap) {
		// Clearing first means repeated show() calls replace the controls instead of stacking a
		// second slider.
		layout.removeAllViews();
		view = contextActivity.getLayoutInflater().inflate( R.layout.filter_controls_one_slider, null);
		layout.addView(view);
		
		//title caption
		TextView caption = (TextView)view.findViewById(R.id.caption);
		caption.setText(getName());
		
		//amount
		this.lightness = (SeekBar)view.findViewById(R.id.seekBarAmount);
		this.lightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				//nothing
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				//nothing
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only touch-driven changes mark the options as changed; programmatic setProgress
				// calls leave the flag alone.
				if (fromUser) {
					//value changed by user
					BrightnessFilter.this.setOptionsChanged(true);
				}
			}
		});
		return true;
	}

	@Override
	protected FilterThread<? extends FilterThreadArgs> createFilterThread(
			FilterThreadBasicArgs basicParams, ImageProcessingHandler onApply) {
		final BrightnessFilterThreadArgs threadArgs = new BrightnessFilterThreadArgs();
		threadArgs.basic = basicParams;

		// Params supplied with the basic args win over the slider, so the same thread can replay
		// stored settings without the UI. A supplied map lacking "lightnessAmount" makes parseInt
		// throw NumberFormatException.
		Map<String,String> params = threadArgs.basic.params != null ? threadArgs.basic.params : getParams();
		threadArgs.lightnessAmount = Integer.parseInt(params.get( "lightnessAmount" ) );
		return new BrightnessFilterThread(threadArgs, onApply);
	}

	@Override
	public Map<String, String> getParams() {
		Map<String,String> params = new TreeMap<String, String>();
		if( this.view != null ) {
			// Centres the slider on 100: a progress of 100 yields 0, 150 yields 50 and 30 yields
			// -70. The slider's maximum comes from the layout, and before show() the amount is 0.
			params.put( "lightnessAmount", String.valueOf( this.lightness.getProgress() - 100 ) );
		} else {
			params.put( "lightnessAmount", String.valueOf( 0 ) );
		}
		return params;
	}

	private static native void filterLightness(Bitmap sourceBitmap, Bitmap resultBitmap, int percent, IProgressBar progressBar);

	protected static class BrightnessFilterThreadArgs extends FilterThreadArgs {
		public int lightnessAmount;
	}

	protected static class BrightnessFilterThread extends FilterThread<BrightnessFilterThreadArgs> {

		public BrightnessFilterThread(BrightnessFilterThreadArgs args, ImageProcessingHandler onApply) {
			super(args, onApply, false);
		}

		@Override
		protected void filter(BrightnessFilterThreadArgs args, IProgressBar progressBar, ImageProcessingHandler onApply) {
			// In-place mode passes null as the result bitmap and reports the modified source.
			// Otherwise a same-sized ARGB_8888 bitmap is created when the caller gave none.
			if( args.basic.modifySrc ) {
				//source is modified:
				BrightnessFilter.filterLightness(args.basic.sourceBitmap, null, args.lightnessAmount, progressBar );
				//the source is modified:, so we call the onComplete callback with de original bitmap as parameter
				onApply.complete( args.basic.sourceBitmap );
			} else {
				//source is not  modified: there has to be a result bitmap
				final Bitmap resultBitmap;
				if( args.basic.resultBitmap == null ) {
					//no result bitmap:
					resultBitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				} else {
					//there is already a result bitmap
					resultBitmap = args.basic.resultBitmap;
				}
				BrightnessFilter.filterLightness(args.basic.sourceBitmap, resultBitmap, args.lightnessAmount, progressBar );
				onApply.complete( resultBitmap );
			}
		}

	}
}
