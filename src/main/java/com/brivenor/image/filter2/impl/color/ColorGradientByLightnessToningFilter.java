/*
 * Lets the user pick a highlight and a shadow colour, keeps them as decimal strings of packed ARGB
 * ints, and has a worker split each colour into hue, saturation and value for the native
 * duo-colour toning. show reads getParams before it replaces the panel, so the first call seeds
 * the pickers with the defaults and later calls carry over the colours of the previous pickers.
 * createFilterThread prefers params stored in the basic args over the pickers. The worker writes
 * in place, into a result bitmap supplied in the args, or into a new one.
 */
package com.brivenor.image.filter2.impl.color;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivenor.R;
import com.brivenor.control.ColorPicker;
import com.brivenor.image.filter2.AbstractImageFilter;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.tools.NativeImageProcessing;

import java.util.Map;
import java.util.TreeMap;

public class ColorGradientByLightnessToningFilter extends AbstractImageFilter {

    /**
     * Set by show; while it is null the picker fields are unset and getParams returns the
     * defaults.
     */
    private View view;
    private ColorPicker hilightColorPicker;
    private ColorPicker shadowColorPicker;

    @Override
    public int getName() {
        return R.string.light_and_dark_color_tonning_filter;
    }

    @Override
    public boolean show(Activity context, LinearLayout linearLayout, Bitmap previewBitmap) {
        // Must come before the inflate below, because getParams keys on the old view: null on the
        // first call, the previous panel on later ones.
        Map<String, String> params = getParams();
        linearLayout.removeAllViews();
        view = context.getLayoutInflater().inflate(R.layout.filter_controls_light_and_dark_color_toning, null);
        linearLayout.addView(view);

        {
            TextView caption = (TextView) view.findViewById(R.id.caption);
            // getName returns a string resource id, which setText(int) resolves to the text.
            caption.setText(getName());
        }

        hilightColorPicker = (ColorPicker) view.findViewById(R.id.hilightColorPickerColor);
        // Any colour choice marks the options changed; there is no fromUser-style filter as with
        // the seek bars in the other filters.
        hilightColorPicker.setListener(new ColorPicker.ColorPickerListener() {
            public void onNewColorSelected(int color) {
                setOptionsChanged(true);
            }
        });
        shadowColorPicker = (ColorPicker) view.findViewById(R.id.shadowColorPickerColor);
        shadowColorPicker.setListener(new ColorPicker.ColorPickerListener() {
            public void onNewColorSelected(int color) {
                setOptionsChanged(true);
            }
        });

        // Stored values are signed decimal ints, so opaque colours with alpha 255 are negative
        // numbers, which parseInt reads back unchanged.
        hilightColorPicker.setColor(Integer.parseInt(params.get("hilightColor")));
        shadowColorPicker.setColor(Integer.parseInt(params.get("shadowColor")));

        return true;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> result = new TreeMap<String, String>();
        if (view != null) {
            result.put("hilightColor", String.valueOf(hilightColorPicker.getColor()));
            result.put("shadowColor", String.valueOf(shadowColorPicker.getColor()));
        } else {
            // HSVToColor without an alpha argument yields fully opaque colours for both defaults.
            result.put("hilightColor", String.valueOf(Color.HSVToColor(new float[]{40, 0.6f, 0.5f})));
            result.put("shadowColor", String.valueOf(Color.HSVToColor(new float[]{300, 0.5f, 0.5f})));
        }
        return result;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {
        ColorGradientByLightnessToningFilterThreadArgs threadArgs = new ColorGradientByLightnessToningFilterThreadArgs();
        threadArgs.basic = args;
        Map<String, String> params = threadArgs.basic.params == null ? getParams() : threadArgs.basic.params;
        threadArgs.hilightColor = Integer.parseInt(params.get("hilightColor"));
        threadArgs.shadowColor = Integer.parseInt(params.get("shadowColor"));
        return new ColorGradientByLightnessToningFilterThread(threadArgs, onApplyHandler);
    }

    protected static class ColorGradientByLightnessToningFilterThreadArgs extends FilterThreadArgs {
        public int hilightColor;
        public int shadowColor;
    }

    protected static class ColorGradientByLightnessToningFilterThread extends FilterThread<ColorGradientByLightnessToningFilterThreadArgs> {

        public ColorGradientByLightnessToningFilterThread(ColorGradientByLightnessToningFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(ColorGradientByLightnessToningFilterThreadArgs args, IProgressBar progresBar, ImageProcessingHandler onApplyHandler) {
            // One array serves both conversions; each colorToHSV call overwrites all three slots.
            float[] hsv = new float[3];

            Color.colorToHSV(args.hilightColor, hsv);
            // Hue is truncated to whole degrees, and saturation and value are scaled to 0..100 and
            // truncated, so a saturation of 0.599 becomes 59, not 60.
            int hilightHue = (int) hsv[0];
            int hilightSaturation = (int) (hsv[1] * 100);
            int hilightAmount = (int) (hsv[2] * 100);

            Color.colorToHSV(args.shadowColor, hsv);
            int shadowHue = (int) hsv[0];
            int shadowSaturation = (int) (hsv[1] * 100);
            int shadowAmount = (int) (hsv[2] * 100);

            if (args.basic.modifySrc) {
                NativeImageProcessing.effectDuoColorToning(args.basic.sourceBitmap, null, hilightHue, hilightSaturation, hilightAmount,
                        shadowHue, shadowSaturation, shadowAmount, progresBar);
                onApplyHandler.complete(args.basic.sourceBitmap);
            } else {

                // A result bitmap from the caller is reused; only when it is null is a new
                // ARGB_8888 bitmap of the source's size created.
                Bitmap resultBitmap = args.basic.resultBitmap != null ? args.basic.resultBitmap : Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(),
                        args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                NativeImageProcessing.effectDuoColorToning(args.basic.sourceBitmap, resultBitmap, hilightHue, hilightSaturation, hilightAmount,
                        shadowHue, shadowSaturation, shadowAmount, progresBar);
                onApplyHandler.complete(resultBitmap);
            }
        }

    }
}
