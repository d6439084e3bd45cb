/*
 * Adjusts image contrast with a native routine controlled by one slider. show() builds the slider
 * UI and flags user edits, and getParams() maps the slider to a signed "contrastAmount".
 * createFilterThread() parses that amount from supplied params or from the slider into thread
 * args. The thread then writes either into the source itself or into a result bitmap, and passes
 * whichever it wrote to onApply.complete().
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

public class ContrastFilter extends AbstractImageFilter {
	
	/**
	 * Non-null once show() has run; getParams() uses it as the sign that the contrast seekbar is
	 * available.
	 */
	private View view;
	private SeekBar contrast;

	@Override
	public int getName() {
		return R.string.contrast_filter;
	}

	@Override
	public int getIconRes() {
		return R.drawable.thumb_basic_contrast;
	}

	@Override
	public boolean show(Activity contextActivity, LinearLayout layout, Bitmap previewBitmap) {
		// Removing existing children lets this filter take over a layout previously filled with
		// another filter's controls.
		layout.removeAllViews();
		view = contextActivity.getLayoutInflater().inflate( R.layout.filter_controls_one_slider, null);
		layout.addView(view);
		//title caption
		TextView caption = (TextView)view.findViewById(R.id.caption);
		caption.setText(getName());
		
		//amount
		contrast = (SeekBar)view.findViewById(R.id.seekBarAmount);
		contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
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
				// Ignoring non-user changes keeps programmatic progress updates from marking the
				// settings as changed.
				if (fromUser) {
					//value changed by user
					setOptionsChanged(true);
				}
			}
		});
		return true;
	}

	@Override
	public Map<String, String> getParams() {
		Map<String,String> params = new TreeMap<String, String>();
		if( this.view != null ) {
			// Subtracting 100 makes the middle of the zero-based progress neutral: progress 100
			// gives 0, 180 gives 80 and 20 gives -80. Without a view the amount defaults to 0.
			params.put( "contrastAmount", String.valueOf( this.contrast.getProgress() - 100 ) );
		} else {
			params.put( "contrastAmount", String.valueOf( 0 ) );
		}
		return params;
	}
	
	@Override
	protected FilterThread<? extends FilterThreadArgs> createFilterThread(
			FilterThreadBasicArgs basicParams, ImageProcessingHandler onApply) {
		final ContrastFilterThreadArgs threadArgs = new ContrastFilterThreadArgs();
		threadArgs.basic = basicParams;
		
		//cargamos los parametros:
		Map<String,String> params = threadArgs.basic.params != null ? threadArgs.basic.params : getParams();
		threadArgs.contrastAmount = Integer.parseInt(params.get( "contrastAmount" ) );
		
		return new ContrastFilterThread(threadArgs, onApply);
	}

	/**
	 * Unlike the brightness and exposure entry points, this one is public, so code outside the
	 * class can call it directly.
	 */
	public static native void filterContrast(Bitmap sourceBitmap, Bitmap resultBitmap, int percent, IProgressBar progressBar);

	protected static class ContrastFilterThreadArgs extends FilterThreadArgs {
		public int contrastAmount;
	}

	protected static class ContrastFilterThread extends FilterThread<ContrastFilterThreadArgs> {

		public ContrastFilterThread(ContrastFilterThreadArgs args, ImageProcessingHandler onApply) {
			super(args, onApply, false);
		}

		@Override
		protected void filter(ContrastFilterThreadArgs args, IProgressBar progressBar, ImageProcessingHandler onApply) {
			if( args.basic.modifySrc ) {
				//source is modified:
				ContrastFilter.filterContrast(args.basic.sourceBitmap, null, 
						args.contrastAmount, progressBar );
				onApply.complete( args.basic.sourceBitmap );
			} else {
				//source is not  modified: there has to be a result bitmap
				final Bitmap resultBitmap;
				// A caller-supplied result bitmap is reused. Otherwise one matching the source's
				// width and height is allocated in ARGB_8888 so the native call has a destination.
				if( args.basic.resultBitmap == null ) {
					//no result bitmap:
					resultBitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				} else {
					//there is already a result bitmap
					resultBitmap = args.basic.resultBitmap;
				}
				//aply the filter
				ContrastFilter.filterContrast(args.basic.sourceBitmap, resultBitmap, args.contrastAmount, progressBar );
				onApply.complete( resultBitmap );
			}
		}
	}

}
