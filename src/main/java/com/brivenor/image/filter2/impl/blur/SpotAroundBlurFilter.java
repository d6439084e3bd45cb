/*
 * Runs a native "spot around" blur in one of three modes, fixed when the filter is constructed.
 * show() inflates a control layout and marks options changed when the user moves the amount
 * slider, and getParams() returns an empty map. createFilterThread() copies only the mode into the
 * thread args, so every other geometry field keeps its declared default. The thread passes the
 * mode and these fields to the native routine, which writes either to a temp file or into a fresh
 * ARGB_8888 bitmap, and then hands that result to the handler.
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
import com.brivenor.control.ColorPicker;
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

public class SpotAroundBlurFilter extends AbstractImageFilter {
    /**
     * Mode codes kept in type and passed unchanged to the native call.
     */
    public static final int LINEAR = 0;
    public static final int RADIAL = 1;
    public static final int ZOOM = 2;

    @Override
    public int getName() {
        return R.string.spot_around_blur;
    }

    /**
     * Set once by the constructor; it is not checked against the three codes here.
     */
    private int type;

    public SpotAroundBlurFilter(int type) {
        this.type = type;
    }

    private View view;

    private ColorPicker colorPicker;
    private SeekBar amount;

    @Override
    public boolean show(Activity activity, final LinearLayout layout, Bitmap currentBitmap) {
        layout.removeAllViews();

        view = activity.getLayoutInflater().inflate(R.layout.filter_controls_colorize, null);
        layout.addView(view);

        colorPicker = (ColorPicker) view.findViewById(R.id.colorPickerColor);
        amount = (SeekBar) view.findViewById(R.id.seekBarAmount);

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
        return result;
    }

    /**
     * Carries the mode plus angle, falloff, distance, zoom and rotation, all in the order the
     * native call takes them.
     */
    protected static class SpotAroundBlurFilterThreadArgs extends FilterThreadArgs {
        public int type;
        /**
         * createFilterThread sets only type, so these initial values are the ones every run uses.
         */
        public float angle = 0F;
        public float falloff = 1.0F;
        public float distance = 1.0F;
        public float zoom = 0.1F;
        public float rotation = 0.1F;
    }

    protected static class SpotAroundBlurFilterThread extends FilterThread<SpotAroundBlurFilterThreadArgs> {

        public SpotAroundBlurFilterThread(SpotAroundBlurFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(SpotAroundBlurFilterThreadArgs args, IProgressBar pb, ImageProcessingHandler handler) {

            // When the source is to be modified, the result goes to a temp file rather than a new
            // bitmap.
            if (args.basic.modifySrc) {
                // Write the result to a temp file
                try {
                    File tempfile = FileUtil.createTempFile(args.basic.activity, "spot_around_blur.tmp");
                    tempfile.createNewFile();

                    OutputStream os = null;
                    try {
                        // The finally block closes this stream even if the native call throws,
                        // before the catch below reports a null result.
                        os = new BufferedOutputStream(new FileOutputStream(tempfile));
                        NativeImageProcessing.filterSpotAroundBlurToFile(args.basic.sourceBitmap, os, args.type, args.angle, args.falloff, args.distance, args.zoom, args.rotation, pb);
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                    // The file is passed on only after the stream is closed.
                    handler.complete(tempfile);
                } catch (Exception e) {
                    // Errors are logged; the null result only dismisses the progress bar.
                    Log.e("SpotAroundBlurFilter", "Filter error", e);
                    handler.complete((Bitmap) null); // dismisses the progress bar
                }
            } else {
                // Return bitmap object
                try {
                    // The output has the source's dimensions and is filled through
                    // BitmapOutputStream.
                    Bitmap bmOut = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    OutputStream os = new BitmapOutputStream(bmOut);
                    NativeImageProcessing.filterSpotAroundBlurToFile(args.basic.sourceBitmap, os, args.type, args.angle, args.falloff, args.distance, args.zoom, args.rotation, pb);
                    // Flush and close before completing, so the bitmap holds all written data.
                    os.flush();
                    os.close();
                    handler.complete(bmOut);
                } catch (Exception e) {
                    Log.e("SpotAroundBlurFilter", "Filter error", e);
                    handler.complete((Bitmap) null); // dismisses the progress bar
                }
            }
        }
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {
        final SpotAroundBlurFilterThreadArgs newargs = new SpotAroundBlurFilterThreadArgs();
        newargs.basic = args;
        // Only the mode comes from the filter instance, and the params in args are not read.
        newargs.type = type;

        return new SpotAroundBlurFilterThread(newargs, onApplyHandler);
    }
}
