/*
 * Shows a single vignetting slider and runs the native yellow cross-processing effect on a worker
 * with its value. Before show has inflated the panel, getParams returns a vignetting of 40.
 * createFilterThread reads vignettingAmount from stored params if present and otherwise from the
 * slider. The worker processes the source in place or writes to a new bitmap of the source's size.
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
import com.brivenor.tools.NativeImageProcessing;

import java.util.Map;
import java.util.TreeMap;

public class CrossProcessingYellowFilter extends AbstractImageFilter {

    /**
     * Null until show runs; getParams returns the default while it is null.
     */
    private View view;
    private SeekBar vignettingSeekBar;

    /**
     * Only user drags mark the options changed; progress set from code does not.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (fromUser)
                setOptionsChanged(true);
        }
    };

    @Override
    public int getName() {
        return R.string.aged_photo_filter;
    }

    @Override
    public boolean show(Activity context, LinearLayout linearLayout, Bitmap previewBitmap) {
        // Clears earlier controls so only this panel remains in the container.
        linearLayout.removeAllViews();
        view = context.getLayoutInflater().inflate(R.layout.filter_controls_cross_processing_yellow, null);
        linearLayout.addView(view);

        vignettingSeekBar = (SeekBar) view.findViewById(R.id.seekBarVignetting);
        vignettingSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        return false;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> result = new TreeMap<String, String>();
        if (view != null) {
            result.put("vignettingAmount", String.valueOf(vignettingSeekBar.getProgress()));
        } else {
            result.put("vignettingAmount", String.valueOf(40));
        }
        return result;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {
        CrossProcessingYellowFilterThreadArgs threadArgs = new CrossProcessingYellowFilterThreadArgs();
        threadArgs.basic = args;
        // Stored params win; a map lacking vignettingAmount makes parseInt throw
        // NumberFormatException.
        Map<String, String> params = threadArgs.basic.params == null ? getParams() : threadArgs.basic.params;
        threadArgs.vignettingAmount = Integer.parseInt(params.get("vignettingAmount"));
        return new CrossProcessingYellowFilterThread(threadArgs, onApplyHandler);
    }

    /**
     * Only vignettingAmount is ever assigned in this file; the other three keep the int default 0
     * and are passed to the native call as 0.
     */
    protected static class CrossProcessingYellowFilterThreadArgs extends FilterThreadArgs {
        public int vignettingAmount;
        public int contrastAmount;
        public int tintColorAmount;
        public int saturationAmount;
    }

    protected static class CrossProcessingYellowFilterThread extends FilterThread<CrossProcessingYellowFilterThreadArgs> {

        public CrossProcessingYellowFilterThread(CrossProcessingYellowFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(CrossProcessingYellowFilterThreadArgs args, IProgressBar progresBar, ImageProcessingHandler onApplyHandler) {
            // In place: null as the target, and the source bitmap is what gets reported.
            if (args.basic.modifySrc) {
                NativeImageProcessing.effectCrossProcessingYellow(args.basic.sourceBitmap, null, args.vignettingAmount, args.contrastAmount, args.tintColorAmount, args.saturationAmount, progresBar);
                onApplyHandler.complete(args.basic.sourceBitmap);
            } else {
                // A new ARGB_8888 bitmap is allocated on every run; no result bitmap from the args
                // is reused.
                Bitmap resultBitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(),
                        args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                NativeImageProcessing.effectCrossProcessingYellow(args.basic.sourceBitmap, resultBitmap, args.vignettingAmount, args.contrastAmount, args.tintColorAmount, args.saturationAmount, progresBar);
                onApplyHandler.complete(resultBitmap);
            }
        }
    }
}
