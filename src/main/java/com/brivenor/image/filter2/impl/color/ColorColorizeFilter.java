/*
 * Colorizes an image from a picked color and an integer amount. show() inflates the controls, ties
 * the picker and the slider to setOptionsChanged, and seeds both from getParams(). getParams()
 * reads the controls when they exist and otherwise returns a default color and amount 100.
 * createFilterThread() parses these strings, and the thread calls the native effectColorize with
 * the color run through NativeImageProcessing.BGR, then passes the resulting bitmap to the
 * handler.
 */
package com.brivenor.image.filter2.impl.color;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brivenor.R;
import com.brivenor.control.ColorPicker;
import com.brivenor.image.filter2.AbstractImageFilter;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.tools.NativeImageProcessing;

import java.util.Map;
import java.util.TreeMap;

public class ColorColorizeFilter extends AbstractImageFilter {

    @Override
    public int getName() {
        return R.string.colorize_filter;
    }

    private ColorPicker colorPicker;
    private SeekBar amount;

    private View view;

    /**
     * Marks options changed only for user moves, so seeding the slider in show() does not count as
     * a change.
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
    public boolean show(Activity activity, final LinearLayout layout, Bitmap currentBitmap) {
        // Taken before the new view is assigned, so the first show() uses the defaults and a later
        // one carries over the previous controls' values.
        final Map<String, String> params = getParams();

        layout.removeAllViews();

        view = activity.getLayoutInflater().inflate(R.layout.filter_controls_colorize, null);
        layout.addView(view);

        colorPicker = (ColorPicker) view.findViewById(R.id.colorPickerColor);
        // Every newly selected color marks the options changed; unlike the slider, there is no
        // fromUser check here.
        colorPicker.setListener(new ColorPicker.ColorPickerListener() {

            @Override
            public void onNewColorSelected(int color) {
                setOptionsChanged(true);
            }
        });

        amount = (SeekBar) view.findViewById(R.id.seekBarAmount);
        amount.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // Both controls are seeded after their listeners are attached, and the slider's
        // setProgress reports fromUser false.
        colorPicker.setColor(Integer.parseInt(params.get("color")));
        amount.setProgress(Integer.parseInt(params.get("amount")));

        return true;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> result = new TreeMap<String, String>();
        if (view != null) {
            result.put("color", String.valueOf(colorPicker.getColor()));
            // The amount is stored as raw progress with no scaling, so the native call gets the
            // slider value directly.
            result.put("amount", String.valueOf(amount.getProgress()));
        } else {
            // Default color stored as a decimal int string, which createFilterThread parses back
            // with Integer.parseInt.
            result.put("color", String.valueOf(9749735));
            result.put("amount", String.valueOf(100));
        }
        return result;
    }

    protected static class ColorColorizeFilterThreadArgs extends FilterThreadArgs {
        public int color;
        public int amount;
    }

    protected static class ColorColorizeFilterThread extends FilterThread<ColorColorizeFilterThreadArgs> {

        public ColorColorizeFilterThread(ColorColorizeFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(ColorColorizeFilterThreadArgs args, IProgressBar pb, ImageProcessingHandler handler) {
            if (args.basic.modifySrc) {
                // No separate output bitmap is given here, and the source bitmap itself is
                // reported as the result.
                effectColorize(args.basic.sourceBitmap, null, NativeImageProcessing.BGR(args.color), args.amount, pb);
                handler.complete(args.basic.sourceBitmap);
            } else {
                // Width and height are read once and used for the ARGB_8888 output bitmap.
                final int width = args.basic.sourceBitmap.getWidth();
                final int height = args.basic.sourceBitmap.getHeight();

                Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The source is passed as input and bmOut as output, with the same converted color
                // and amount as the other branch.
                effectColorize(args.basic.sourceBitmap, bmOut, NativeImageProcessing.BGR(args.color), args.amount, pb);
                handler.complete(bmOut);
            }
        }
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {
        final ColorColorizeFilterThreadArgs newargs = new ColorColorizeFilterThreadArgs();
        newargs.basic = args;
        // Caller params override the current controls or defaults.
        final Map<String, String> params = args.params == null ? getParams() : args.params;

        // Integer.parseInt throws if "color" or "amount" is missing or not an integer.
        newargs.color = Integer.parseInt(params.get("color"));
        newargs.amount = Integer.parseInt(params.get("amount"));
        return new ColorColorizeFilterThread(newargs, onApplyHandler);
    }


    /**
     * A native method with no Java body; the implementation must be in a native library loaded at
     * runtime.
     */
    public native static void effectColorize(Bitmap bmInOut, Bitmap bmOut, int color, int amount, IProgressBar pb);
}
