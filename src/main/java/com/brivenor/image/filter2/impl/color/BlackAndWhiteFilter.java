/*
 * Converts an image to grayscale, weighting each pixel by hue with six amounts: red, yellow,
 * green, cyan, blue and magenta. getParams() scales each slider to a double, using 1 for every
 * channel before the controls exist, and createFilterThread() parses those strings into thread
 * args. The thread maps each amount to a curve value and builds a seven-point hue curve from 0 to
 * 359. The native grayscale routine then writes either to a temp file or into a new ARGB_8888
 * bitmap, which is passed to the handler.
 */
package com.brivenor.image.filter2.impl.color;

import android.app.Activity;
import android.graphics.Bitmap;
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

public class BlackAndWhiteFilter extends AbstractImageFilter {

    @Override
    public int getName() {
        return R.string.black_and_white_filter;
    }

    /**
     * Assigned in show(); getParams() reads them only once view is non-null.
     */
    private SeekBar redSeekBar;
    private SeekBar yellowSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar cyanSeekBar;
    private SeekBar blueSeekBar;
    private SeekBar magentaSeekBar;

    private View view;

    /**
     * One shared listener serves all six sliders and flags a change only for user moves, not
     * programmatic ones.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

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
    };


    @Override
    public boolean show(Activity activity, LinearLayout layout, Bitmap currentBitmap) {
        // Nothing in show() changes this, so show() always returns false.
        boolean preview = false;
        layout.removeAllViews();

        view = activity.getLayoutInflater().inflate(R.layout.filter_controls_grayscale, null);
        layout.addView(view);

        // Get references to sliders
        redSeekBar = (SeekBar) view.findViewById(R.id.seekBarRed);
        redSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        yellowSeekBar = (SeekBar) view.findViewById(R.id.seekBarYellow);
        yellowSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        greenSeekBar = (SeekBar) view.findViewById(R.id.seekBarGreen);
        greenSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        cyanSeekBar = (SeekBar) view.findViewById(R.id.seekBarCyan);
        cyanSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        blueSeekBar = (SeekBar) view.findViewById(R.id.seekBarBlue);
        blueSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        magentaSeekBar = (SeekBar) view.findViewById(R.id.seekBarMagenta);
        magentaSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        return preview;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> result = new TreeMap<String, String>();

        if (view != null) {
            // Scale slider progress to an amount (progress / 50)
            result.put("redAmount", String.valueOf(redSeekBar.getProgress() / 50.0));
            result.put("yellowAmount", String.valueOf(yellowSeekBar.getProgress() / 50.0));
            result.put("greenAmount", String.valueOf(greenSeekBar.getProgress() / 50.0));
            result.put("cyanAmount", String.valueOf(cyanSeekBar.getProgress() / 50.0));
            result.put("blueAmount", String.valueOf(blueSeekBar.getProgress() / 50.0));
            result.put("magentaAmount", String.valueOf(magentaSeekBar.getProgress() / 50.0));
        } else {
            // With no controls every amount is 1, so every curve point has value 0.
            result.put("redAmount", String.valueOf(1));
            result.put("yellowAmount", String.valueOf(1));
            result.put("greenAmount", String.valueOf(1));
            result.put("cyanAmount", String.valueOf(1));
            result.put("blueAmount", String.valueOf(1));
            result.put("magentaAmount", String.valueOf(1));
        }

        return result;
    }

    /**
     * Filled by parsing the strings from getParams() or the caller's params, with one field per
     * hue key.
     */
    protected static class BlackAndWhiteFilterThreadArgs extends FilterThreadArgs {
        public double redAmount;
        public double yellowAmount;
        public double greenAmount;
        public double cyanAmount;
        public double blueAmount;
        public double magentaAmount;
    }

    protected static class BlackAndWhiteFilterThread extends FilterThread<BlackAndWhiteFilterThreadArgs> {

        public BlackAndWhiteFilterThread(BlackAndWhiteFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        /**
         * Maps amount to 255*amount - 255 and truncates toward zero: 1.0 gives 0, 0.0 gives -255,
         * 2.0 gives 255, and 1.5 gives 127 (from 127.5).
         */
        private int yValueFromAmount(double amount) {
            return (int) (0xFF * amount - 0xFF);
        }

        @Override
        protected void filter(BlackAndWhiteFilterThreadArgs args, IProgressBar pb, ImageProcessingHandler handler) {

            // Seven (hue, value) pairs stored flat: even indexes hold the hue, odd indexes the
            // curve value.
            int[] huePoints = new int[2 * 7];

            huePoints[2 * 0 + 1] = yValueFromAmount(args.redAmount);
            huePoints[2 * 0 + 0] = 0;

            huePoints[2 * 1 + 1] = yValueFromAmount(args.yellowAmount);
            huePoints[2 * 1 + 0] = 60;

            huePoints[2 * 2 + 1] = yValueFromAmount(args.greenAmount);
            huePoints[2 * 2 + 0] = 120;

            huePoints[2 * 3 + 1] = yValueFromAmount(args.cyanAmount);
            huePoints[2 * 3 + 0] = 180;

            huePoints[2 * 4 + 1] = yValueFromAmount(args.blueAmount);
            huePoints[2 * 4 + 0] = 240;

            huePoints[2 * 5 + 1] = yValueFromAmount(args.magentaAmount);
            huePoints[2 * 5 + 0] = 300;

            // Red is repeated at 359, so both ends of the hue range carry the same value.
            huePoints[2 * 6 + 1] = yValueFromAmount(args.redAmount);
            huePoints[2 * 6 + 0] = 359;


            if (args.basic.modifySrc) {
                // Write the result to a temp file
                try {
                    // Temp file path for the case where the source is to be modified; the result
                    // is written here instead of into a bitmap.
                    File tempfile = FileUtil.createTempFile(args.basic.activity, "black_and_white_filter.tmp");
                    tempfile.createNewFile();

                    OutputStream os = null;
                    try {
                        // The finally block closes the stream whether or not filterGrayscaleToFile
                        // throws.
                        os = new BufferedOutputStream(new FileOutputStream(tempfile));
                        NativeImageProcessing.filterGrayscaleToFile(args.basic.sourceBitmap, os, huePoints, pb);
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                    // The handler receives the file only after the stream has been closed.
                    handler.complete(tempfile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Return bitmap object
                try {
                    // Output bitmap sized like the source, filled by the native call through
                    // BitmapOutputStream.
                    Bitmap bmOut = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    OutputStream os = new BitmapOutputStream(bmOut);
                    NativeImageProcessing.filterGrayscaleToFile(args.basic.sourceBitmap, os, huePoints, pb);
                    // Flush and close so all pixel data reaches bmOut before it is handed on.
                    os.flush();
                    os.close();
                    handler.complete(bmOut);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {
        final BlackAndWhiteFilterThreadArgs newargs = new BlackAndWhiteFilterThreadArgs();
        newargs.basic = args;

        // Caller-supplied params win; otherwise the slider state or the all-ones defaults are
        // used.
        final Map<String, String> params = args.params == null ? getParams() : args.params;

        // Double.parseDouble throws if any of the six keys is missing or not numeric, so every key
        // must be present.
        newargs.redAmount = Double.parseDouble(params.get("redAmount"));
        newargs.yellowAmount = Double.parseDouble(params.get("yellowAmount"));
        newargs.greenAmount = Double.parseDouble(params.get("greenAmount"));
        newargs.cyanAmount = Double.parseDouble(params.get("cyanAmount"));
        newargs.blueAmount = Double.parseDouble(params.get("blueAmount"));
        newargs.magentaAmount = Double.parseDouble(params.get("magentaAmount"));

        return new BlackAndWhiteFilterThread(newargs, onApplyHandler);
    }

}
