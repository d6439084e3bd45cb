/*
 * Shows three seek bars (saturation, amount and contrast) and runs the image through the native
 * rainbow colour toning routine with their values. The settings travel as a string map: getParams
 * reads the bars once show has built them, or returns defaults before that. createFilterThread
 * parses a map into int fields of a thread-args object, and the thread hands those ints to
 * NativeImageProcessing.effectRainbowColorToning. It then passes the resulting bitmap to the
 * handler. The shared listener marks the options changed only for changes the user makes.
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

public class RainbowToningFilter extends AbstractImageFilter {

    /**
     * Null until show first runs, and getParams uses it to choose between the live seek bars and
     * the built-in defaults.
     */
    private View view;
    private SeekBar seekBarSaturation;
    private SeekBar seekBarAmount;
    private SeekBar seekBarContrast;

    @Override
    public int getName() {
        return R.string.rainbow_tonning_filter;
    }

    @Override
    public boolean show(Activity activity, LinearLayout controlsLayout, Bitmap previewBitmap) {

        // Taken before view is replaced below, so a repeated show call starts the new bars at the
        // old bars' positions; on the first call view is null and the defaults 40, 60 and 50
        // apply.
        Map<String, String> params = getParams();

        controlsLayout.removeAllViews();
        view = activity.getLayoutInflater().inflate(R.layout.filter_controls_rainbow_color_toning, null);
        controlsLayout.addView(view);

        seekBarSaturation = (SeekBar)view.findViewById(R.id.seekBarSaturation);
        // The listener is attached before the setProgress calls below, but those calls report
        // fromUser as false, so filling the bars does not mark the options changed.
        seekBarSaturation.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
        seekBarAmount = (SeekBar)view.findViewById(R.id.seekBarAmount);
        seekBarAmount.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
        seekBarContrast  = (SeekBar)view.findViewById(R.id.seekBarContrast);
        seekBarContrast.setOnSeekBarChangeListener(this.onSeekBarChangeListener);

        seekBarSaturation.setProgress(Integer.parseInt(params.get("saturation")));
        seekBarAmount.setProgress(Integer.parseInt(params.get("amount")));
        seekBarContrast.setProgress(Integer.parseInt(params.get("contrast")));

        return false;
    }

    @Override
    public Map<String, String> getParams() {

        Map<String, String> params = new TreeMap<String, String>();

        // Progress values are stored as decimal strings, and the TreeMap orders the keys
        // alphabetically, so a filter never shown yields {amount=60, contrast=50, saturation=40}.
        if(view != null) {
            params.put("saturation", String.valueOf(seekBarSaturation.getProgress()));
            params.put("amount", String.valueOf(seekBarAmount.getProgress()));
            params.put("contrast", String.valueOf(seekBarContrast.getProgress()));
        } else {
            params.put("saturation", String.valueOf(40));
            params.put("amount", String.valueOf(60));
            params.put("contrast", String.valueOf(50));
        }

        return params;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {

        RainbowToningFilterThreadArgs threadArgs = new RainbowToningFilterThreadArgs();
        threadArgs.basic = args;

        // A map supplied in the basic args takes precedence; when it is null the current bar
        // values or defaults are used. A supplied map that lacks one of the three keys makes
        // Integer.parseInt throw NumberFormatException.
        Map<String, String> params = threadArgs.basic.params == null ? getParams() : threadArgs.basic.params;

        threadArgs.saturation = Integer.parseInt(params.get("saturation"));
        threadArgs.amount = Integer.parseInt(params.get("amount"));
        threadArgs.contrast = Integer.parseInt(params.get("contrast"));

        return new RainbowToningFilterThread(threadArgs, onApplyHandler);
    }

    protected static class RainbowToningFilterThreadArgs extends FilterThreadArgs {
        public int saturation;
        public int amount;
        public int contrast;
    }


    protected static class RainbowToningFilterThread extends FilterThread<RainbowToningFilterThreadArgs> {

        public RainbowToningFilterThread(RainbowToningFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(RainbowToningFilterThreadArgs args, IProgressBar progress, ImageProcessingHandler handler) {

            // With modifySrc the native routine gets null as its destination, and the source
            // bitmap itself goes to the handler. Otherwise a new ARGB_8888 bitmap the size of the
            // source is passed as the destination, and that bitmap is handed on.
            if(args.basic.modifySrc) {
                NativeImageProcessing.effectRainbowColorToning(args.basic.sourceBitmap, null, args.saturation, args.amount, args.contrast, progress);
                handler.complete(args.basic.sourceBitmap);

            } else {
                Bitmap resultBitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                NativeImageProcessing.effectRainbowColorToning(args.basic.sourceBitmap, resultBitmap, args.saturation, args.amount, args.contrast, progress);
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

            // Programmatic setProgress calls arrive with fromUser false and are ignored here; only
            // drags by the user set the changed flag.
            if(fromUser) RainbowToningFilter.this.setOptionsChanged(true);
        }
    };
}//endregion
