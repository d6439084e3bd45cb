/*
 * Shows hue and saturation sliders, packs their positions into a string map, and runs the native
 * multiply blend on a worker with those two numbers. The sliders exist only after show has
 * inflated the panel; before that getParams returns hue 0 and saturation 100. createFilterThread
 * takes params already stored in the basic args first and falls back to getParams only when they
 * are null, so stored settings win over the live sliders. The worker either blends into the source
 * bitmap itself or into a new bitmap of the same size, then reports whichever bitmap holds the
 * result.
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

public class ColorFillFilter extends AbstractImageFilter {

    /**
     * Non-null only after show has run; getParams uses it to decide whether the slider fields can
     * be read.
     */
    private View view;
    private SeekBar color, saturation;

    /**
     * Shared by both sliders; the fromUser check keeps progress set from code from marking the
     * options as changed.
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
        return R.string.color_fill;
    }

    @Override
    public boolean show(Activity context, LinearLayout linearLayout, Bitmap previewBitmap) {
        // Removes whatever controls the container already held so only this panel is shown.
        linearLayout.removeAllViews();
        view = context.getLayoutInflater().inflate(R.layout.filter_controls_blend_color_multiply, null);
        linearLayout.addView(view);

        color = (SeekBar) view.findViewById(R.id.seekBarColor);
        color.setOnSeekBarChangeListener(onSeekBarChangeListener);

        saturation = (SeekBar) view.findViewById(R.id.seekBarSaturation);
        saturation.setOnSeekBarChangeListener(onSeekBarChangeListener);
        return false;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> result = new TreeMap<String, String>();
        // Before show there are no sliders to read, so the fixed defaults hue 0 and saturation 100
        // are returned instead.
        if (view != null) {
            result.put("hueAmount", String.valueOf(color.getProgress()));
            result.put("saturationAmount", String.valueOf(saturation.getProgress()));
        } else {
            result.put("hueAmount", String.valueOf(0));
            result.put("saturationAmount", String.valueOf(100));
        }
        return result;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {
        ColorFillFilterThreadArgs threadArgs = new ColorFillFilterThreadArgs();
        threadArgs.basic = args;
        Map<String, String> params = threadArgs.basic.params == null ? getParams() : threadArgs.basic.params;
        // A map without either key hands parseInt a null, which throws NumberFormatException.
        threadArgs.hueAmount = Integer.parseInt(params.get("hueAmount"));
        threadArgs.saturationAmount = Integer.parseInt(params.get("saturationAmount"));
        return new ColorFillFilterThread(threadArgs, onApplyHandler);
    }

    protected static class ColorFillFilterThreadArgs extends FilterThreadArgs {
        public int hueAmount;
        public int saturationAmount;
    }

    protected static class ColorFillFilterThread extends FilterThread<ColorFillFilterThreadArgs> {

        public ColorFillFilterThread(ColorFillFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(ColorFillFilterThreadArgs args, IProgressBar progresBar, ImageProcessingHandler onApplyHandler) {
            // In-place path: passes null as the target and reports the source bitmap as the
            // result.
            if (args.basic.modifySrc) {
                NativeImageProcessing.blendingMultiply(args.basic.sourceBitmap, null, args.hueAmount, args.saturationAmount, 1, progresBar);
                onApplyHandler.complete(args.basic.sourceBitmap);
            } else {
                int w = args.basic.sourceBitmap.getWidth();
                int h = args.basic.sourceBitmap.getHeight();
                // Matches the source's width and height; a new bitmap is made on every run, and
                // any result bitmap in the args is not consulted.
                Bitmap bmOut = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                NativeImageProcessing.blendingMultiply(args.basic.sourceBitmap, bmOut, args.hueAmount, args.saturationAmount, 1, progresBar);
                onApplyHandler.complete(bmOut);
            }
        }

    }
}
