/*
 * Changes image exposure through a native routine set by one slider. show() installs the slider
 * and flags touch edits, and getParams() reports the slider as a signed "exposureAmount" string.
 * createFilterThread() parses that value from supplied params or from the slider. The thread runs
 * the native call on the source in place or into a result bitmap, and delivers the output through
 * onApply.complete().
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

public class ExposureFilter extends AbstractImageFilter {
	
	/**
	 * Assigned in show() together with the seekbar; null means the controls were never built, and
	 * getParams() then falls back to 0.
	 */
	private View view;
	private SeekBar exposure;

	@Override
	public int getName() {
		return R.string.exposure_filter;
	}

	@Override
	public int getIconRes() {
		return R.drawable.thumb_basic_exposure;
	}

	@Override
	public boolean show(Activity contextActivity, LinearLayout layout, Bitmap previewBitmap) {
		// Earlier controls in the shared container are dropped, so only this filter's slider is
		// shown.
		layout.removeAllViews();
		view = contextActivity.getLayoutInflater().inflate( R.layout.filter_controls_one_slider, null);
		layout.addView(view);
		//title caption
		TextView caption = (TextView)view.findViewById(R.id.caption);
		caption.setText(getName());
		
		//amount
		this.exposure = (SeekBar)view.findViewById(R.id.seekBarAmount);
		this.exposure.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
				// fromUser is false for programmatic updates, so only dragging the slider sets the
				// options-changed flag.
				if (fromUser) {
					//value changed by user
					ExposureFilter.this.setOptionsChanged(true);
				}
			}
		});
		return true;
	}

	@Override
	protected FilterThread<? extends FilterThreadArgs> createFilterThread(
			FilterThreadBasicArgs basicParams, ImageProcessingHandler onApply) {
		final ExposureFilterThreadArgs threadArgs = new ExposureFilterThreadArgs();
		threadArgs.basic = basicParams;
		
		//cargamos los parametros:
		Map<String,String> params = threadArgs.basic.params != null ? threadArgs.basic.params : getParams();
		threadArgs.exposureAmount = Integer.parseInt(params.get( "exposureAmount" ) );
		return new ExposureFilterThread(threadArgs, onApply);
	}

	@Override
	public Map<String, String> getParams() {
		Map<String,String> params = new TreeMap<String, String>();
		if( this.view != null ) {
			// Progress is offset by 100 so the midpoint maps to no change: progress 100 gives 0,
			// 140 gives 40 and 0 gives -100.
			params.put( "exposureAmount", String.valueOf( this.exposure.getProgress() - 100 ) );
		} else {
			params.put( "exposureAmount", String.valueOf( 0 ) );
		}
		return params;
	}
	
	private static native void filterExposure(Bitmap sourceBitmap, Bitmap resultBitmap, int percent, IProgressBar progressBar );
	
	protected static class ExposureFilterThreadArgs extends FilterThreadArgs {
		public int exposureAmount;
	}
	
	protected static class ExposureFilterThread extends FilterThread<ExposureFilterThreadArgs> {

		public ExposureFilterThread(ExposureFilterThreadArgs args, ImageProcessingHandler onApply) {
			super(args, onApply, false);
		}

		@Override
		protected void filter(ExposureFilterThreadArgs args,
				IProgressBar progressBar, ImageProcessingHandler onApply) {
			// When modifySrc is set, the native call gets null for the result and the source
			// itself is reported as the output.
			if( args.basic.modifySrc ) {
				//source is modified:
				ExposureFilter.filterExposure(args.basic.sourceBitmap, null, args.exposureAmount, progressBar );
				onApply.complete( args.basic.sourceBitmap );
			} else {
				//source is not  modified: there has to be a result bitmap
				final Bitmap resultBitmap;
				// With no destination supplied, a bitmap of the source's size is created in
				// ARGB_8888 for the native call to fill.
				if( args.basic.resultBitmap == null ) {
					//no result bitmap:
					resultBitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				} else {
					//there is already a result bitmap
					resultBitmap = args.basic.resultBitmap;
				}
				//aply the filter
				ExposureFilter.filterExposure(args.basic.sourceBitmap, resultBitmap, args.exposureAmount, progressBar );
				onApply.complete( resultBitmap );
			}		
		}
	}

}
