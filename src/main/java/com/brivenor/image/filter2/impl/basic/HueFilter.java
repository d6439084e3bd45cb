/*
 * Rotates the hue of a bitmap by an angle in degrees taken from a single seek bar. show builds the
 * slider and flags changed options only on user drags. getParams turns the slider into a
 * "hueAmount" string, and createFilterThread parses that back into HueFilterThreadArgs for a
 * HueFilterThread. The thread draws the source through a ColorMatrixColorFilter built by
 * ColorFilterGenerator, either in place or into a separate result bitmap, then hands that bitmap
 * to the handler.
 */
package com.brivenor.image.filter2.impl.basic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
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

public class HueFilter extends AbstractImageFilter {

    /**
     * Set by show; while it is null, getParams falls back to the neutral value and never reads
     * hue.
     */
    private View view;
    private SeekBar hue;

    @Override
    public int getName() {
        return R.string.hue_filter;
    }

    @Override
    public int getIconRes() {
        return R.drawable.thumb_basic_hue;
    }

    @Override
    public boolean show(Activity activity, LinearLayout mOptionsPanel, Bitmap mPreviewBitmap) {
        // Clears any earlier filter's controls so only this filter's layout sits in the panel.
        mOptionsPanel.removeAllViews();
        view = activity.getLayoutInflater().inflate(R.layout.filter_controls_hue, null);
        mOptionsPanel.addView(view);
        TextView caption = (TextView) view.findViewById(R.id.caption);
        caption.setText(getName());
        hue = (SeekBar) view.findViewById(R.id.seekBarHue);
        hue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags mark the options dirty; progress set from code reports fromUser
                // as false.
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
            // The slider is centred at 180, so progress 180 gives 0 degrees, 90 gives -90 and 270
            // gives 90.
            params.put("hueAmount", String.valueOf(hue.getProgress() - 180));
        } else {
            // No controls have been shown yet, so the neutral zero rotation is used.
            params.put("hueAmount", String.valueOf(0));
        }
        return params;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs basicArgs, ImageProcessingHandler onApplyHandler) {
        HueFilterThreadArgs args = new HueFilterThreadArgs();
        args.basic = basicArgs;
        // Stored params from the basic args take precedence over the live slider; either way a
        // missing "hueAmount" key makes parseInt throw NumberFormatException.
        Map<String, String> params = args.basic.params == null ? getParams() : args.basic.params;
        args.hueAmount = Integer.parseInt(params.get("hueAmount"));
        return new HueFilter.HueFilterThread(args, onApplyHandler);
    }

    /**
     * A null resultBitmap means the source is drawn onto itself, so the edit is in place; the
     * target must be mutable for Canvas to accept it.
     */
    private static void filterHue(Bitmap sourceBitmap, Bitmap resultBitmap, int hueAmount, IProgressBar progressBar) {
        if (resultBitmap == null) {
            resultBitmap = sourceBitmap;
        }
        Canvas canvas = new Canvas(resultBitmap);
        Paint p = new Paint();
        p.setColorFilter(ColorFilterGenerator.adjustHue(hueAmount));
        // The whole source is drawn at the origin through the hue filter; any pixels outside the
        // result's bounds are clipped.
        canvas.drawBitmap(sourceBitmap, 0f, 0f, p);
    }

    protected static class HueFilterThread extends FilterThread<HueFilterThreadArgs> {

        public HueFilterThread(HueFilterThreadArgs args, ImageProcessingHandler handler) {
            super(args, handler, false);
        }

        @Override
        protected void filter(HueFilterThreadArgs args, IProgressBar progressBar, ImageProcessingHandler onApplyHandler) {
            // In modifySrc mode the source is both input and output, and it is what the handler
            // receives.
            if (args.basic.modifySrc) {
                filterHue(args.basic.sourceBitmap, null, args.hueAmount, progressBar);
                onApplyHandler.complete(args.basic.sourceBitmap);
            } else {
                Bitmap resultBitmap;
                if (args.basic.resultBitmap == null) {
                    // With no caller-supplied target, a fresh ARGB_8888 bitmap of the source's
                    // size is allocated.
                    resultBitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                } else {
                    resultBitmap = args.basic.resultBitmap;
                }
                filterHue(args.basic.sourceBitmap, resultBitmap, args.hueAmount, progressBar);
                onApplyHandler.complete(resultBitmap);
            }
        }
    }

    protected static class HueFilterThreadArgs extends FilterThreadArgs {

        public int hueAmount;
    }

    public static class ColorFilterGenerator {

        public static ColorFilter adjustHue(float value) {
            ColorMatrix cm = new ColorMatrix();
            adjustHue(cm, value);
            return new ColorMatrixColorFilter(cm);
        }

        public static void adjustHue(ColorMatrix cm, float value) {
            // Clamps to [-180, 180] degrees and converts to radians: 90 becomes about 1.571, and
            // 400 is clamped to 180, which is pi.
            value = cleanValue(value, 180f) / 180f * (float) Math.PI;
            // A zero rotation leaves cm exactly as it was, so no concat is needed.
            if (value == 0) {
                return;
            }
            float cosVal = (float) Math.cos(value);
            float sinVal = (float) Math.sin(value);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            // Hue rotation about the gray axis using the luminance weights 0.213, 0.715 and 0.072.
            // At angle 0 (cos 1, sin 0) each diagonal entry is lum + (1 - lum) = 1 and each
            // off-diagonal entry cancels to 0, giving identity. The alpha row and the offset
            // column stay untouched.
            float[] mat = new float[]{
                                      lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                                      lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                                      lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                                      0f, 0f, 0f, 1f, 0f,
                                      0f, 0f, 0f, 0f, 1f};
            // postConcat applies this rotation after whatever transform cm already holds.
            cm.postConcat(new ColorMatrix(mat));
        }

        protected static float cleanValue(float p_val, float p_limit) {
            return Math.min(p_limit, Math.max(-p_limit, p_val));
        }
    }
}
