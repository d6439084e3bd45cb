/*
 * Shows four sliders for vignetting, contrast, tint colour and saturation, stores their positions
 * as strings, and runs the native cross-processing effect on a worker with those four numbers.
 * Until show has inflated the panel, getParams returns the fixed defaults 50, 40, 180 and 60 in
 * that order. createFilterThread uses params stored in the basic args when present and only
 * otherwise reads the sliders through getParams. The worker either processes the source bitmap in
 * place or writes to a freshly allocated bitmap of the same size.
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

public class CrossProcessingFilter extends AbstractImageFilter {

    /**
     * Non-null only once show has run; getParams checks it before touching any slider field.
     */
    private View view;
    private SeekBar vignettingSeekBar, contrastSeekBar, tintColorSeekBar, saturationSeekBar;

    /**
     * One listener serves all four sliders; only user drags set the options-changed flag, not
     * progress set from code.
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
        return R.string.blue_and_yellow_filter;
    }

    @Override
    public boolean getRedrawOnChange() {
        return false;
    }

    @Override
    public boolean show(Activity context, LinearLayout linearLayout, Bitmap previewBitmap) {
        // Drops the previous controls before this panel is added.
        linearLayout.removeAllViews();
        view = context.getLayoutInflater().inflate(R.layout.filter_controls_cross_processing, null);
        linearLayout.addView(view);

        vignettingSeekBar = (SeekBar) view.findViewById(R.id.seekBarVignetting);
        vignettingSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        contrastSeekBar = (SeekBar) view.findViewById(R.id.seekBarContrast);
        contrastSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // Field name and view id differ: tintColorSeekBar is bound to seekBarColor, and getParams
        // stores its value as tintColorAmount.
        tintColorSeekBar = (SeekBar) view.findViewById(R.id.seekBarColor);
        tintColorSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        saturationSeekBar = (SeekBar) view.findViewById(R.id.seekBarSaturation);
        saturationSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        return false;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> result = new TreeMap<String, String>();
        // The TreeMap orders the four keys alphabetically: contrastAmount, saturationAmount,
        // tintColorAmount, vignettingAmount.
        if (view != null) {
            result.put("vignettingAmount", String.valueOf(vignettingSeekBar.getProgress()));
            result.put("contrastAmount", String.valueOf(contrastSeekBar.getProgress()));
            result.put("tintColorAmount", String.valueOf(tintColorSeekBar.getProgress()));
            result.put("saturationAmount", String.valueOf(saturationSeekBar.getProgress()));
        } else {
            result.put("vignettingAmount", String.valueOf(50));
            result.put("contrastAmount", String.valueOf(40));
            result.put("tintColorAmount", String.valueOf(180));
            result.put("saturationAmount", String.valueOf(60));
        }
        return result;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {
        CrossProcessingFilterThreadArgs threadArgs = new CrossProcessingFilterThreadArgs();
        threadArgs.basic = args;
        // Stored params take precedence; such a map must hold all four keys, or parseInt receives
        // null and throws NumberFormatException.
        Map<String, String> params = threadArgs.basic.params == null ? getParams() : threadArgs.basic.params;
        threadArgs.vignettingAmount = Integer.parseInt(params.get("vignettingAmount"));
        threadArgs.contrastAmount = Integer.parseInt(params.get("contrastAmount"));
        threadArgs.tintColorAmount = Integer.parseInt(params.get("tintColorAmount"));
        threadArgs.saturationAmount = Integer.parseInt(params.get("saturationAmount"));
        return new CrossProcessingFilterThread(threadArgs, onApplyHandler);
    }

    protected static class CrossProcessingFilterThreadArgs extends FilterThreadArgs {
        public int vignettingAmount;
        public int contrastAmount;
        public int tintColorAmount;
        public int saturationAmount;
    }

    protected static class CrossProcessingFilterThread extends FilterThread<CrossProcessingFilterThreadArgs> {

        public CrossProcessingFilterThread(CrossProcessingFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(CrossProcessingFilterThreadArgs args, IProgressBar progresBar, ImageProcessingHandler onApplyHandler) {

            // In place: null goes as the target and the source bitmap is reported as the result.
            if (args.basic.modifySrc) {
                NativeImageProcessing.effectCrossProcessing2(args.basic.sourceBitmap, null, args.vignettingAmount, args.contrastAmount, args.tintColorAmount, args.saturationAmount, progresBar);
                onApplyHandler.complete(args.basic.sourceBitmap);
            } else {
                // Unlike the lightness toning filter, any result bitmap in the args is ignored; a
                // new ARGB_8888 one is allocated every run.
                Bitmap resultBitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(),
                        args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                NativeImageProcessing.effectCrossProcessing2(args.basic.sourceBitmap, resultBitmap, args.vignettingAmount, args.contrastAmount, args.tintColorAmount, args.saturationAmount, progresBar);
                onApplyHandler.complete(resultBitmap);
            }
        }
    }
}
