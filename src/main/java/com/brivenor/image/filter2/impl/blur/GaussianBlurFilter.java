/*
 * Applies a Gaussian blur whose strength comes from one slider. show() inflates the controls into
 * the given layout and seeds the slider from getParams(). getParams() turns the slider back into
 * an "amount" string, or "10.0" before any controls exist. createFilterThread() parses that string
 * into thread args, and the thread scales it by the zoom factor before the native blur writes
 * either to a temp file or into a new ARGB_8888 bitmap, which is then reported through the
 * handler.
 */
package com.brivenor.image.filter2.impl.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brivenor.FileUtil;
import com.brivenor.R;
import com.brivenor.image.filter2.AbstractImageFilter;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.tools.BitmapOutputStream;
import com.brivenor.tools.NativeImageProcessing;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

public class GaussianBlurFilter extends AbstractImageFilter {

    @Override
    public int getName() {
        return R.string.gaussian_blur;
    }

    /**
     * Null until show() runs, and getParams() uses this to choose between slider values and the
     * default.
     */
    private View view;
    private SeekBar amount;

    @Override
    public boolean show(Activity activity, final LinearLayout layout, Bitmap currentBitmap) {
        // Read before the view is replaced, so the first show() gets the default and a later
        // show() keeps the previous slider's value.
        final Map<String, String> params = getParams();

        layout.removeAllViews();

        view = activity.getLayoutInflater().inflate(R.layout.filter_controls_colorize, null);
        layout.addView(view);

        amount = (SeekBar) view.findViewById(R.id.seekBarAmount);
        // At the default "10.0" this sets progress 50, the inverse of getParams(). A programmatic
        // setProgress reports fromUser false, so it does not mark the options changed.
        amount.setProgress(Math.round(Float.parseFloat(params.get("amount")) * 5.0f));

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
        Map<String, String> result = new TreeMap<String, String>();

        if (view != null) {
            // Progress is divided by 5, so progress 50 gives "10.0" and progress 0 gives "0.0".
            result.put("amount", String.valueOf(amount.getProgress() / 5.0f));
        } else {
            result.put("amount", String.valueOf(10.0));
        }
        return result;
    }

    protected static class GaussianBlurFilterThreadArgs extends FilterThreadArgs {
        public float amount;
    }

    protected static class GaussianBlurFilterThread extends FilterThread<GaussianBlurFilterThreadArgs> {

        public GaussianBlurFilterThread(GaussianBlurFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(GaussianBlurFilterThreadArgs args, IProgressBar pb, ImageProcessingHandler handler) {
            // The stored amount is multiplied by the zoom, so amount 10.0 at zoom 0.5 reaches the
            // native call as 5.0.
            float amount = args.amount * args.basic.zoom;

            if (args.basic.modifySrc) {
                // Write the result to a temp file
                try {
                    File tempfile = FileUtil.createTempFile(args.basic.activity, "gaussian_blur.tmp");
                    tempfile.createNewFile();

                    OutputStream os = null;
                    try {
                        os = new BufferedOutputStream(new FileOutputStream(tempfile));
                        NativeImageProcessing.filterGaussianBlurToFile(args.basic.sourceBitmap, os, amount, pb);
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                    // The handler gets the file only after close(), so buffered output has been
                    // written to disk by then.
                    handler.complete(tempfile);
                } catch (Exception e) {
                    // On failure the error is logged; the null result only dismisses the progress bar.
                    Log.e("GaussianBlurFilter", "Filter error", e);
                    handler.complete((Bitmap) null);
                }
            } else {
                // Return bitmap object
                try {
                    // The output bitmap matches the source size, and the native call fills it
                    // through the stream.
                    Bitmap bmOut = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    OutputStream os = new BitmapOutputStream(bmOut);
                    NativeImageProcessing.filterGaussianBlurToFile(args.basic.sourceBitmap, os, amount, pb);
                    // Flush and close before handing bmOut on, so everything written through the
                    // stream is in the bitmap.
                    os.flush();
                    os.close();
                    handler.complete(bmOut);
                } catch (Exception e) {
                    Log.e("GaussianBlurFilter", "Filter error", e);
                    handler.complete((Bitmap) null);
                }
            }
        }
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {
        final GaussianBlurFilterThreadArgs newargs = new GaussianBlurFilterThreadArgs();
        newargs.basic = args;

        // Parameters supplied with the call take priority; otherwise the current slider state, or
        // the default, is used.
        final Map<String, String> params = args.params == null ? getParams() : args.params;
        // Float.parseFloat throws if "amount" is missing or not numeric, and that happens before
        // any thread is created.
        newargs.amount = Float.parseFloat(params.get("amount"));

        return new GaussianBlurFilterThread(newargs, onApplyHandler);
    }
}
