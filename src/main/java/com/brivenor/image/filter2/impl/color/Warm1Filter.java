/*
 * Applies a warm effect through the class's own native method filterWarm1, with a vignetting
 * amount as the only user setting. show builds a single seek bar from getParams, and getParams
 * reads that bar once it exists, or returns the default 10. createFilterThread parses the value
 * into the thread args. The thread calls filterWarm1 either in place or into a new ARGB_8888
 * bitmap, then passes the result to the handler.
 */
package com.brivenor.image.filter2.impl.color;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brivenor.R;
import com.brivenor.image.filter2.AbstractImageFilter;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.view.IProgressBar;

import java.util.Map;
import java.util.TreeMap;

public class Warm1Filter extends AbstractImageFilter {

    /**
     * Null until show runs, and getParams tests it to choose between the seek bar and the default.
     */
    private View view;
    private SeekBar vignettingSeekBar;

    @Override
    public int getName() {
        return R.string.warm_filter;
    }

    @Override
    public boolean show(Activity activity, LinearLayout controlsLayout, Bitmap previewBitmap) {

        // Read before inflating, so the new seek bar gets the previous value, or the default.
        Map<String, String> params = getParams();
        controlsLayout.removeAllViews();
        view = activity.getLayoutInflater().inflate(R.layout.filter_controls_warm1, null);
        controlsLayout.addView(view);

        // The listener is attached before setProgress, which reports fromUser false, so setting
        // the initial value does not mark the options changed.
        vignettingSeekBar = (SeekBar)view.findViewById(R.id.seekBarVignetting);
        vignettingSeekBar.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
        vignettingSeekBar.setProgress(Integer.parseInt(params.get("vignettingAmount")));

        return false;
    }

    @Override
    public Map<String, String> getParams() {

        Map<String, String> params = new TreeMap<String, String>();

        // The bar's progress is stored as a decimal string; before show it is "10".
        if(view != null) {
            params.put("vignettingAmount", String.valueOf(vignettingSeekBar.getProgress()));
        } else {
            params.put("vignettingAmount", String.valueOf(10));
        }

        return params;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {

        Warm1FilterThreadArgs threadArgs = new Warm1FilterThreadArgs();
        threadArgs.basic = args;

        // Supplied params override the live seek bar; a map without "vignettingAmount" makes
        // Integer.parseInt throw NumberFormatException.
        Map<String, String> params = threadArgs.basic.params == null ? getParams() : threadArgs.basic.params;
        threadArgs.vignettingAmount = Integer.parseInt(params.get("vignettingAmount"));

        return new Warm1FilterThread(threadArgs, onApplyHandler);
    }


    protected static class Warm1FilterThreadArgs extends FilterThreadArgs {
        public int tintColorAmount;
        public int saturationAmount;
        public int contrastAmount;
        public int vignettingAmount;
    }


    protected static class Warm1FilterThread extends FilterThread<Warm1FilterThreadArgs> {

        public Warm1FilterThread(Warm1FilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(Warm1FilterThreadArgs args, IProgressBar progress, ImageProcessingHandler handler) {

            // With modifySrc, filterWarm1 gets null as the destination and the source bitmap goes
            // to the handler. Otherwise a new bitmap the size of the source is the destination and
            // is handed on.
            if(args.basic.modifySrc) {
                filterWarm1(args.basic.sourceBitmap, null, args.vignettingAmount, progress);
                handler.complete(args.basic.sourceBitmap);

            } else {
                Bitmap resultBitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                filterWarm1(args.basic.sourceBitmap, resultBitmap, args.vignettingAmount, progress);
                handler.complete(resultBitmap);
            }
        }
    }

    //region 'OnSeekBarChangeListener'
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only changes from the user's touch set the changed flag.
            if(fromUser) Warm1Filter.this.setOptionsChanged(true);
        }
    };
    //endregion


    //region 'filterWarm1'
    private static native void filterWarm1(Bitmap sourceBitmap, Bitmap resultBitmap, int vignettingAmount, IProgressBar progressBar);
    //endregion
}
