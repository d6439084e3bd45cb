/*
 * White serif preview whose black outline uses stroke width 1, twice that of WhiteSerifTextStyle;
 * at size 72 this gives 7.2 pixels instead of 3.6.
 */
package com.brivenor.image.view.text.text;

import android.app.Activity;
import android.graphics.Typeface;

import com.brivenor.R;

public class WhiteSerifBigBlackBorderTextStyle extends TextExampleStyle {
    
    public WhiteSerifBigBlackBorderTextStyle(Activity activity) {
        super(activity, "White Serif", R.drawable.blank_item);
    }

    @Override
    public void configure(Activity activity, TextStyles controls) {
        controls.reset();
        controls.setTypeFace(Typeface.SERIF);
        controls.setTextColor(0xffffffff);
        controls.setStrokeWidth(1f);
        controls.setStrokeColor(0xff000000);
    }
}
