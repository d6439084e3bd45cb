/*
 * Runs the native NativeImageProcessing.filterVignetting routine on an image, using a strength
 * from a slider and a color from a color picker. show reads the current settings through getParams
 * and then rebuilds both controls from them. getParams writes the controls as decimal strings, or
 * gives defaults of 75 and black before any controls exist. createFilterThread parses both strings
 * back into ints. The thread passes the color through NativeImageProcessing.BGR, runs the native
 * routine on the source or on a result bitmap, and gives that bitmap to the completion handler.
 */
package com.brivenor.image.filter2.impl.basic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class VignettingFilter extends AbstractImageFilter {

    @Override
    public int getName() {
        return R.string.vignetting_filter;
    }

    @Override
    public int getIconRes() {
        return R.drawable.thumb_basic_vignetting;
    }

    private View view;
    private SeekBar vignettingSeekBar;
    private ColorPicker vignettingColorPicker;

    @Override
    public boolean show(Activity activity, LinearLayout layout, Bitmap previewBitmap) {
        // This is read before this.view is replaced. On the first show, view is null and the
        // defaults come back; on later shows, the previous controls' values carry over into the
        // new ones.
        Map<String, String> params = getParams();

        layout.removeAllViews();
        this.view = activity.getLayoutInflater().inflate(R.layout.filter_controls_vignetting, null);
        layout.addView(this.view);
        vignettingSeekBar = (SeekBar) this.view.findViewById(R.id.seekBarVignetting);
        vignettingColorPicker = (ColorPicker) this.view.findViewById(R.id.colorPickerColor);
        // Colors are stored as signed decimal strings, so opaque colors are negative. For example,
        // Color.BLACK is written as "-16777216" and read back unchanged, because parseInt accepts
        // the sign.
        vignettingColorPicker.setColor(Integer.parseInt(params.get("color")));
        vignettingSeekBar.setProgress(Integer.parseInt(params.get("vignettingAmount")));

        // Listeners are attached only after the initial values are set, so loading them does not
        // flag options as changed. After that, any progress change counts, not only changes the
        // user makes.
        vignettingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setOptionsChanged(true);
            }
        });
        // A newly picked color also marks options as changed, so a color-only edit counts as a
        // change to the settings.
        vignettingColorPicker.setListener(new ColorPicker.ColorPickerListener() {
            @Override
            public void onNewColorSelected(int newColor) {
                setOptionsChanged(true);
            }
        });
        return true;
    }


    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new TreeMap<String, String>();
        if (view != null) {
            params.put("vignettingAmount", String.valueOf(vignettingSeekBar.getProgress()));
            params.put("color", String.valueOf(vignettingColorPicker.getColor()));
        } else {
            params.put("vignettingAmount", String.valueOf(75));
            params.put("color", String.valueOf(Color.BLACK));
        }
        return params;
    }

    protected static class VignettingFilterThreadArgs extends FilterThreadArgs {
        public int vignettingAmount;
        public int color;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs basic, ImageProcessingHandler onApplyHandler) {
        VignettingFilterThreadArgs args = new VignettingFilterThreadArgs();
        args.basic = basic;
        // Params supplied in basic take precedence over the live controls. Both keys must be
        // present and numeric, or parseInt throws before a thread is created.
        Map<String, String> params = args.basic.params == null ? getParams() : args.basic.params;
        args.vignettingAmount = Integer.parseInt(params.get("vignettingAmount"));
        args.color = Integer.parseInt(params.get("color"));
        return new VignettingFilterThread(args, onApplyHandler);
    }


    protected static class VignettingFilterThread extends FilterThread<VignettingFilterThreadArgs> {
        public VignettingFilterThread(VignettingFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(VignettingFilterThreadArgs args, IProgressBar progressBar,ImageProcessingHandler onApplyHandler) {
            // Only the color goes through BGR; the amount reaches the native call unchanged, as
            // the raw slider value.
            int vignettingColor = NativeImageProcessing.BGR(args.color);
            // For in-place work the destination is null, and the source bitmap itself is handed to
            // complete.
            if (args.basic.modifySrc) {
                NativeImageProcessing.filterVignetting(args.basic.sourceBitmap, null, args.vignettingAmount, vignettingColor,progressBar);
                onApplyHandler.complete(args.basic.sourceBitmap);
            } else {
                Bitmap result;
                // A caller-supplied result bitmap is reused; otherwise an ARGB_8888 bitmap
                // matching the source size is allocated.
                if (args.basic.resultBitmap == null)
                    result = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                else
                    result = args.basic.resultBitmap;
                NativeImageProcessing.filterVignetting(args.basic.sourceBitmap, result, args.vignettingAmount, vignettingColor,progressBar);
                onApplyHandler.complete(result);
            }
        }
    }


}
