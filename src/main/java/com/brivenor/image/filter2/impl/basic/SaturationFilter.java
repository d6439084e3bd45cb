/*
 * Adjusts the saturation of a bitmap by a single slider value passed to the native
 * filterSaturation. show installs a one-slider layout and flags changes only on user drags.
 * getParams stores the raw slider progress under "saturationAmount", and createFilterThread parses
 * it into args for a SaturationFilterThread, preferring stored params. The thread runs the native
 * call either in place on the source or into a caller-supplied or newly allocated bitmap, then
 * passes that bitmap to the handler.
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

public class SaturationFilter extends AbstractImageFilter {

    /**
     * Null until show runs; getParams uses it to choose between the slider and the default.
     */
    private View view;
    private SeekBar saturation;

    @Override
    public int getName() {
        return R.string.saturation_filter;
    }

    @Override
    public int getIconRes() {
        return R.drawable.thumb_basic_saturation;
    }

    @Override
    public boolean show(Activity activity, LinearLayout mOptionsPanel, Bitmap mPreviewBitmap) {
        mOptionsPanel.removeAllViews();
        view = activity.getLayoutInflater().inflate(R.layout.filter_controls_one_slider, null);
        mOptionsPanel.addView(view);
        TextView caption = (TextView) view.findViewById(R.id.caption);
        caption.setText(getName());
        saturation = (SeekBar) view.findViewById(R.id.seekBarAmount);
        saturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress changes made from code report fromUser as false and don't mark the
                // options changed.
                if (fromUser) {
                    setOptionsChanged(true);
                }
            }
        });
        return true;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new TreeMap<String, String>();
        if (view != null) {
            // Progress is passed as is, with no centring offset applied.
            params.put("saturationAmount", String.valueOf(saturation.getProgress()));
        } else {
            // Default of 0 when no controls have been shown.
            params.put("saturationAmount", String.valueOf(0));
        }
        return params;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs basicArgs, ImageProcessingHandler onApplyHandler) {
        SaturationFilterThreadArgs args = new SaturationFilterThreadArgs();
        args.basic = basicArgs;
        // Stored params take precedence over the slider; a missing "saturationAmount" key makes
        // parseInt throw NumberFormatException.
        Map<String, String> params = args.basic.params == null ? getParams() : args.basic.params;
        args.saturationAmount = Integer.parseInt(params.get("saturationAmount"));
        return new SaturationFilter.SaturationFilterThread(args, onApplyHandler);
    }

    /**
     * Native; the modifySrc branch passes a null bitmapOut and then hands bitmapIn to the handler
     * as the result.
     */
    private static native void filterSaturation(Bitmap bitmapIn, Bitmap bitmapOut,
            int saturationAmount, IProgressBar progressBar);

    protected static class SaturationFilterThread extends FilterThread<SaturationFilterThreadArgs> {

        public SaturationFilterThread(SaturationFilterThreadArgs args, ImageProcessingHandler handler) {
            super(args, handler, false);
        }

        @Override
        protected void filter(SaturationFilterThreadArgs args, IProgressBar progressBar, ImageProcessingHandler onApplyHandler) {
            // In modifySrc mode the source is overwritten and returned to the handler.
            if (args.basic.modifySrc) {
                filterSaturation(args.basic.sourceBitmap, null, args.saturationAmount, progressBar);
                onApplyHandler.complete(args.basic.sourceBitmap);
            } else {
                Bitmap resultBitmap;
                // With no caller-supplied target, a new ARGB_8888 bitmap the size of the source is
                // allocated.
                if (args.basic.resultBitmap == null) {
                    resultBitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                } else {
                    resultBitmap = args.basic.resultBitmap;
                }
                filterSaturation(args.basic.sourceBitmap, resultBitmap, args.saturationAmount, progressBar);
                onApplyHandler.complete(resultBitmap);
            }
        }
    }

    protected static class SaturationFilterThreadArgs extends FilterThreadArgs {

        public int saturationAmount;
    }
}
