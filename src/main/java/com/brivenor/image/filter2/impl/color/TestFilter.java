/*
 * Shows a colour picker and an amount seek bar whose values round-trip through a string map in
 * getParams and createFilterThread, the same way as the other filters in this package. The worker
 * thread draws the source onto a new ARGB_8888 bitmap through a ColorMatrix hue rotation built by
 * the nested ColorFilterGenerator. It then passes that bitmap to the handler. The picker and the
 * seek bar both report user changes through setOptionsChanged.
 */
package com.brivenor.image.filter2.impl.color;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brivenor.R;
import com.brivenor.control.ColorPicker;
import com.brivenor.image.filter2.AbstractImageFilter;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.view.IProgressBar;

import java.util.Map;
import java.util.TreeMap;

public class TestFilter extends AbstractImageFilter {

    private ColorPicker colorPicker;
    private SeekBar amount;
    /**
     * Stays null until show inflates the layout, and getParams checks it to decide whether the
     * picker and bar exist yet.
     */
    private View view;

    @Override
    public int getName() {
        return R.string.app_name;
    }

    @Override
    public boolean show(Activity activity, LinearLayout controlsLayout, Bitmap previewBitmap) {

        // Read before view is reassigned, so a repeated show call carries over the old picker
        // colour and amount.
        Map<String, String> params = getParams();

        controlsLayout.removeAllViews();
        view = activity.getLayoutInflater().inflate(R.layout.filter_controls_colorize, null);
        controlsLayout.addView(view);

        colorPicker = (ColorPicker)view.findViewById(R.id.colorPickerColor);
        // Every colour chosen in the picker marks the options changed.
        colorPicker.setListener(new ColorPicker.ColorPickerListener() {
            @Override
            public void onNewColorSelected(int color) {
                setOptionsChanged(true);
            }
        });

        amount = (SeekBar)view.findViewById(R.id.seekBarAmount);
        amount.setOnSeekBarChangeListener(this.onSeekBarChangeListener);

        // These fill the controls after the listeners are attached; the seek bar's listener sees
        // fromUser false for this setProgress call.
        colorPicker.setColor(Integer.parseInt(params.get("color")));
        amount.setProgress(Integer.parseInt(params.get("amount")));
        return true;
    }

    @Override
    public Map<String, String> getParams() {

        Map<String, String> params = new TreeMap<String, String>();

        if(view != null) {
            params.put("color", String.valueOf(colorPicker.getColor()));
            params.put("amount", String.valueOf(amount.getProgress()));
        } else {
            // The colour default is stored as the decimal string of 0x94C4E7, which is "9749735",
            // and the amount default is "100".
            params.put("color", String.valueOf(0x94C4E7));
            params.put("amount", String.valueOf(100));

        }
        return params;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {

        TestFilterThreadArgs threadArgs = new TestFilterThreadArgs();
        threadArgs.basic = args;

        // Supplied params win over the current controls; a map missing "color" or "amount" makes
        // Integer.parseInt throw NumberFormatException.
        Map<String, String> params = threadArgs.basic.params == null ? getParams() : threadArgs.basic.params;
        threadArgs.color = Integer.parseInt(params.get("color"));
        threadArgs.amount = Integer.parseInt(params.get("amount"));

        return new TestFilterThread(threadArgs, onApplyHandler);
    }

    protected static class TestFilterThreadArgs extends FilterThreadArgs {
        public int color;
        public int amount;
    }


    protected static class TestFilterThread extends FilterThread<TestFilterThreadArgs> {

        public TestFilterThread(TestFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(TestFilterThreadArgs args, IProgressBar progress, ImageProcessingHandler handler) {
            // With modifySrc too the result is a new bitmap, which the editor takes as it is.
            int width = args.basic.sourceBitmap.getWidth();
            int height = args.basic.sourceBitmap.getHeight();
            Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(resultBitmap);
            Rect imageRect = new Rect(0, 0, width, height);


            Paint imgPaint = new Paint();
            // 90 + 72 gives a fixed hue rotation of 162 degrees.
            imgPaint.setColorFilter(ColorFilterGenerator.adjustHue(90 + 72));
            // The source is drawn at the origin at its own size, so it fills the equally sized
            // result bitmap exactly.
            canvas.drawBitmap(args.basic.sourceBitmap, 0, 0, imgPaint);

            handler.complete(resultBitmap);
        }
    }

    //test
    public static class ColorFilterGenerator {
        /**
         * new ColorMatrix() starts as the identity, so the returned filter holds the hue rotation
         * alone.
         */
        public static ColorFilter adjustHue(float p_value) {
            ColorMatrix cm = new ColorMatrix();
            adjustHue(cm, p_value);
            return new ColorMatrixColorFilter(cm);
        }

        public static void adjustHue(ColorMatrix cm, float value) {
            // Degrees are clamped to the range -180 to 180 and then turned into radians: for
            // example, 162 gives about 2.827 rad with cos about -0.951 and sin about 0.309, while
            // 270 clamps to 180, giving pi.
            value = cleanValue(value, 180f) / 180f * (float) Math.PI;
            // A zero angle leaves cm unchanged, because adding the identity rotation would have no
            // effect.
            if (value != 0) {
                float cosVal = (float) Math.cos(value);
                float sinVal = (float) Math.sin(value);
                // The three weights sum to 1.000, and in each colour row the sin coefficients
                // cancel to zero. So every one of the first three rows sums to 1, and a grey pixel
                // with equal R, G and B keeps its value.
                float lumR = 0.213f;
                float lumG = 0.715f;
                float lumB = 0.072f;
                // ColorMatrix reads the first 20 values as four rows of five (R, G, B and A
                // multipliers plus an offset); the offsets are zero, and the fourth row 0, 0, 0,
                // 1, 0 passes alpha through.
                float[] mat = new float[] {
                        lumR
                                + cosVal
                                * (1 - lumR) + sinVal * (-lumR),
                        lumG + cosVal * (-lumG) + sinVal * (-lumG),
                        lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (0.143f),
                        lumG + cosVal * (1 - lumG) + sinVal * (0.140f),
                        lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),
                        lumG + cosVal * (-lumG) + sinVal * (lumG),
                        lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0,
                        0, 0, 1, 0, 0, 0, 0, 0, 1 };

                // postConcat applies the rotation after whatever transform cm already holds, so
                // calls on one matrix accumulate.
                cm.postConcat(new ColorMatrix(mat));
            }
        }

        protected static float cleanValue(float p_val, float p_limit) {
            // Clamps into the range from -p_limit to p_limit: with a limit of 180, 250 becomes
            // 180, -300 becomes -180 and 45 stays 45.
            return Math.min(p_limit,  Math.max(-p_limit, p_val));
        }
    }

    //region 'OnSeekBarChangeListener'
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only changes made by the user's hand set the changed flag; programmatic progress
            // updates are ignored.
            if(fromUser) TestFilter.this.setOptionsChanged(true);
        }
    };
    //endregion
}
