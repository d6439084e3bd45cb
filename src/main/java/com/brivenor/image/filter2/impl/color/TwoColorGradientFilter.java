/*
 * Applies a two-colour gradient through NativeImageProcessing.effectTwoColorGradient: a highlight
 * colour and a shadow colour, each with an amount, laid along a gradient with an angle and a
 * midpoint. The blend mode fixed at construction selects the displayed name and is passed
 * unchanged to the native call. show builds two colour pickers and four seek bars from the current
 * params. getParams reads those controls once they exist, or returns defaults. createFilterThread
 * parses a map into the int fields read by the inner thread class. That class converts both
 * colours with NativeImageProcessing.BGR and then writes into an in-place, caller-supplied or new
 * bitmap.
 */
package com.brivenor.image.filter2.impl.color;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivenor.R;
import com.brivenor.control.ColorPicker;
import com.brivenor.image.filter2.AbstractImageFilter;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.tools.NativeImageProcessing;

import java.util.Map;
import java.util.TreeMap;

public class TwoColorGradientFilter extends AbstractImageFilter {
    /**
     * The two values accepted as blend; the value is forwarded as-is to the native routine as its
     * blend argument.
     */
    public static final int BLEND_COLOR = 0;
    public static final int BLEND_SOFT_LIGHT = 1;

    /**
     * Set once in the constructor and read both by getName and by the inner thread's filter call.
     */
    private int blend;

    private ColorPicker colorPickerHilightColor;
    private SeekBar seekBarHilightAmount;
    private ColorPicker colorPickerShadowColor;
    private SeekBar seekBarShadowAmount;
    private SeekBar seekBarGradientAngle;
    private SeekBar seekBarGradientMidpoint;

    private View view;


    /**
     * Any value other than BLEND_COLOR, for example 1 or 5, makes getName return the soft
     * two-colour gradient string.
     */
    public TwoColorGradientFilter(int blend) {
        this.blend = blend;
    }

    @Override
    public int getName() {
        return blend == BLEND_COLOR ? R.string.two_color_gradient_filter : R.string.soft_two_color_gradient;
    }

    @Override
    public boolean getRedrawOnChange() {
        return false;
    }

    @Override
    public boolean show(Activity activity, LinearLayout controlsLayout, Bitmap previewBitmap, ImageView imageView) {

        // Taken before view is replaced, so reopening the controls keeps the previous colours and
        // positions; on the first call the defaults apply.
        Map<String, String> params = getParams();

        controlsLayout.removeAllViews();
        view = activity.getLayoutInflater().inflate(R.layout.filter_controls_two_color_gradient, null);
        controlsLayout.addView(view);

        TextView caption = (TextView) view.findViewById(R.id.caption);
        // getName returns a string resource id, and TextView.setText(int) looks it up, so the
        // caption shows the name of the variant chosen at construction.
        caption.setText(getName());

        colorPickerHilightColor = (ColorPicker)view.findViewById(R.id.colorPickerHilightColor);
        // Choosing a colour in either picker marks the options changed.
        colorPickerHilightColor.setListener(new ColorPicker.ColorPickerListener() {
            @Override
            public void onNewColorSelected(int color) {
                setOptionsChanged(true);
            }
        });
        colorPickerShadowColor = (ColorPicker)view.findViewById(R.id.colorPickerShadowColor);
        colorPickerShadowColor.setListener(new ColorPicker.ColorPickerListener() {
            @Override
            public void onNewColorSelected(int color) {
                setOptionsChanged(true);
            }
        });

        seekBarHilightAmount = (SeekBar)view.findViewById(R.id.seekBarHilightAmount);
        seekBarHilightAmount.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
        seekBarShadowAmount = (SeekBar)view.findViewById(R.id.seekBarShadowAmount);
        seekBarShadowAmount.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
        seekBarGradientAngle = (SeekBar)view.findViewById(R.id.seekBarGradientAngle);
        seekBarGradientAngle.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
        seekBarGradientMidpoint= (SeekBar)view.findViewById(R.id.seekBarGradinetMidpoint);
        seekBarGradientMidpoint.setOnSeekBarChangeListener(this.onSeekBarChangeListener);

        // The controls are filled after the listeners are attached; seek bar updates made here
        // report fromUser false and leave the changed flag alone.
        colorPickerHilightColor.setColor(Integer.parseInt(params.get("hilightColor")));
        seekBarHilightAmount.setProgress(Integer.parseInt(params.get("hilightAmount")));

        colorPickerShadowColor.setColor(Integer.parseInt(params.get("shadowColor")));
        seekBarShadowAmount.setProgress(Integer.parseInt(params.get("shadowAmount")));

        seekBarGradientAngle.setProgress(Integer.parseInt(params.get("gradientAngle")));
        seekBarGradientMidpoint.setProgress(Integer.parseInt(params.get("gradientMidpoint")));

        return false;
    }

    @Override
    public Map<String, String> getParams() {

        Map<String, String> params = new TreeMap<String, String>();

        // Colours are stored as decimal strings of their int values and the amounts as seek bar
        // progress values, under keys the TreeMap orders alphabetically.
        if(view != null) {
            params.put("hilightColor", String.valueOf(colorPickerHilightColor.getColor()));
            params.put("hilightAmount", String.valueOf(seekBarHilightAmount.getProgress()));
            params.put("shadowColor", String.valueOf(colorPickerShadowColor.getColor()));
            params.put("shadowAmount", String.valueOf(seekBarShadowAmount.getProgress()));
            params.put("gradientAngle", String.valueOf(seekBarGradientAngle.getProgress()));
            params.put("gradientMidpoint", String.valueOf(seekBarGradientMidpoint.getProgress()));
        } else {
            // Defaults: highlight 0xDFDF20 and shadow 0xCC33FF at amount 50 each, with gradient
            // angle 90 and midpoint 50.
            params.put("hilightColor", String.valueOf(0xDFDF20));
            params.put("hilightAmount", String.valueOf(50));
            params.put("shadowColor", String.valueOf(0xCC33FF));
            params.put("shadowAmount", String.valueOf(50));
            params.put("gradientAngle", String.valueOf(90));
            params.put("gradientMidpoint", String.valueOf(50));
        }

        return params;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler onApplyHandler) {

        TwoColorGradientFilterThreadArgs threadArgs = new TwoColorGradientFilterThreadArgs();
        threadArgs.basic = args;

        // A map in the basic args overrides the current controls; if any of the six keys is
        // absent, Integer.parseInt throws NumberFormatException.
        Map<String, String> params = threadArgs.basic.params == null ? getParams() : threadArgs.basic.params;

        // The colour fields hold the full colour ints parsed from "hilightColor" and "shadowColor".
        threadArgs.hilightColor = Integer.parseInt(params.get("hilightColor"));
        threadArgs.hilightAmount = Integer.parseInt(params.get("hilightAmount"));
        threadArgs.shadowColor = Integer.parseInt(params.get("shadowColor"));
        threadArgs.shadowAmount = Integer.parseInt(params.get("shadowAmount"));
        threadArgs.gradientAngle = Integer.parseInt(params.get("gradientAngle"));
        threadArgs.gradientMidpoint = Integer.parseInt(params.get("gradientMidpoint"));

        return new TwoColorGradientFilterThread(threadArgs, onApplyHandler);
    }


    //region 'TwoColorGradientFilterThreadArgs'
    protected static class TwoColorGradientFilterThreadArgs extends FilterThreadArgs {
        public int hilightColor;
        public int hilightAmount;
        public int shadowColor;
        public int shadowAmount;
        public int gradientAngle;
        public int gradientMidpoint;
    }
    //endregion

    //region 'TwoColorGradientFilterThread'
    protected class TwoColorGradientFilterThread extends FilterThread<TwoColorGradientFilterThreadArgs> {

        public TwoColorGradientFilterThread(TwoColorGradientFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler);
        }

        @Override
        protected void filter(TwoColorGradientFilterThreadArgs args, IProgressBar progress, ImageProcessingHandler handler) {
            // Both colours are converted by NativeImageProcessing.BGR before either branch, so the
            // native routine gets the converted values in every case.
            int hilightColor = NativeImageProcessing.BGR(args.hilightColor);
            int shadowColor = NativeImageProcessing.BGR(args.shadowColor);

            // With modifySrc the destination is null, and the source bitmap itself is passed to
            // the handler.
            if(args.basic.modifySrc) {
                NativeImageProcessing.effectTwoColorGradient(args.basic.sourceBitmap, null, hilightColor, args.hilightAmount, shadowColor, args.shadowAmount, args.gradientAngle, args.gradientMidpoint, blend, progress);
                handler.complete(args.basic.sourceBitmap);

            } else {

                Bitmap resultBitmap;
                // A result bitmap supplied in the basic args is reused as the destination; only
                // when it is null is a new ARGB_8888 bitmap of the source's size created.
                if(args.basic.resultBitmap == null) {
                    resultBitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                } else {
                    resultBitmap = args.basic.resultBitmap;
                }

                NativeImageProcessing.effectTwoColorGradient(args.basic.sourceBitmap, resultBitmap, hilightColor, args.hilightAmount, shadowColor, args.shadowAmount, args.gradientAngle, args.gradientMidpoint, blend, progress);
                handler.complete(resultBitmap);
            }
        }
    }
    //endregion

    //region 'OnSeekBarChangeListener'
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only user drags flag the options changed; programmatic setProgress calls do not.
            if(fromUser) TwoColorGradientFilter.this.setOptionsChanged(true);
        }
    };
    //endregion
}
