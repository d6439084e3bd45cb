/*
 * Runs the native filterBlurLeft routine with a radius computed from one slider and the image
 * size. show rebuilds the slider from getParams and flags options as changed on user drags only.
 * getParams returns the slider value, or 100 until controls exist. createFilterThread parses the
 * value into thread arguments. The filter thread turns it into a radius, calls the native routine
 * either on the source alone or into a new bitmap, and completes with that bitmap, or with null
 * when an exception is thrown.
 */
package com.brivenor.image.filter2.impl.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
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

public class BlurLeftFilter extends AbstractImageFilter {

    @Override
    public int getName() {
        return R.string.left_blur;
    }

    @Override
    public int getIconRes() {
        return R.drawable.thumb_blur_left;
    }

    private View view;
    private SeekBar amount;

    @Override
    public boolean show(Activity activity, LinearLayout layout, Bitmap previewBitmap) {
        // Fetched before view is replaced, so the previous slider value, or 100 the first time,
        // seeds the new slider.
        Map<String, String> params = getParams();
        layout.removeAllViews();
        this.view = activity.getLayoutInflater().inflate(R.layout.filter_controls_blur, null);
        TextView caption = (TextView) this.view.findViewById(R.id.caption);
        caption.setText(getName());
        layout.addView(this.view);
        amount = (SeekBar) this.view.findViewById(R.id.seekBarAmount);
        amount.setProgress(Integer.parseInt(params.get("amount")));
        // Attaching the listener after setProgress, together with the fromUser check, keeps the
        // restored value from marking options as changed.
        amount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setOptionsChanged(true);
                }

            }
        });
        return false;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new TreeMap<String, String>();
        if (view != null) {
            params.put("amount", String.valueOf(amount.getProgress()));
        } else {

            params.put("amount", String.valueOf(100));
        }
        return params;
    }

    protected static class BlurLeftFilterThreadArgs extends FilterThreadArgs {
        /**
         * The value is always a whole number, because createFilterThread fills it from
         * Integer.parseInt.
         */
        public float amount;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs basic, ImageProcessingHandler onApplyHandler) {
        BlurLeftFilterThreadArgs args = new BlurLeftFilterThreadArgs();
        args.basic = basic;
        // Params in basic take precedence over the current slider; a missing or non-numeric amount
        // throws from parseInt.
        args.amount = Integer.parseInt((args.basic.params == null ? getParams() : args.basic.params).get("amount"));
        return new BlurLeftFilterThread(args, onApplyHandler);
    }

    /**
     * This is implemented in native code and receives a radius from filter that is never zero.
     */
    private static native void filterBlurLeft(Bitmap srcImage, Bitmap dstImage, float radius,IProgressBar progressBar);

    protected static class BlurLeftFilterThread extends FilterThread<BlurLeftFilterThreadArgs> {
        public BlurLeftFilterThread(BlurLeftFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(BlurLeftFilterThreadArgs args, IProgressBar progressBar,ImageProcessingHandler onApplyHandler) {
            // The radius grows with the larger image dimension. Amount 100 on an 800x600 image
            // gives 1.0 * 800 / 40 = 20, and amount 10 gives 2.
            float r = args.amount / 100.0f * (Math.max(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight()) / 40.0f);

            // A zero amount would produce a zero radius, so 0.1 is used instead before the native
            // call.
            if (r == 0.0f)
                r = 0.1f;

            if (args.basic.modifySrc) {
                // On an exception the error is logged and complete gets null, which only dismisses
                // the progress bar.
                try {
                    filterBlurLeft(args.basic.sourceBitmap, null, r, progressBar);
                    onApplyHandler.complete(args.basic.sourceBitmap);
                } catch (Exception e) {
                    Log.e("SpotAroundBlurFilter", "Filter error", e);
                    onApplyHandler.complete((Bitmap) null); // dismisses the progress bar
                }
            } else {
                try {
                    // A fresh ARGB_8888 bitmap of the source size is allocated each time; a
                    // caller-supplied resultBitmap is not used here.
                    Bitmap result = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    filterBlurLeft(args.basic.sourceBitmap, result, r, progressBar);
                    onApplyHandler.complete(result);
                } catch (Exception e) {
                    Log.e("SpotAroundBlurFilter", "Filter error", e);
                    onApplyHandler.complete((Bitmap) null); // dismisses the progress bar
                }
            }
        }
    }
}
