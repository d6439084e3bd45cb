/*
 * White serif text with a black outline at stroke width 0.5, the serif counterpart of
 * WhiteSansTextStyle; reset first clears any background, shader and font flags.
 */
package com.brivenor.image.view.text.text;

import android.app.Activity;
import android.graphics.Typeface;

import com.brivenor.R;

public class WhiteSerifTextStyle extends TextExampleStyle {
    
    public WhiteSerifTextStyle(Activity activity) {
        super(activity, "White Serif", R.drawable.blank_item);
    }

    @Override
    public void configure(Activity activity, TextStyles controls) {
        controls.reset();
        controls.setTypeFace(Typeface.SERIF);
        controls.setTextColor(0xffffffff);
        controls.setStrokeWidth(0.5f);
        controls.setStrokeColor(0xff000000);
    }
}
