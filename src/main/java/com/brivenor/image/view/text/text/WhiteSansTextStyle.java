/*
 * Plain preview style: white sans-serif text with a black outline at half the unit stroke width
 * and no gradient, since reset clears any earlier shader.
 */
package com.brivenor.image.view.text.text;

import android.app.Activity;
import android.graphics.Typeface;

import com.brivenor.R;

public class WhiteSansTextStyle extends TextExampleStyle {

    public WhiteSansTextStyle(Activity activity) {
        super(activity, "White Sans", R.drawable.blank_item);
    }

    @Override
    public void configure(Activity activity, TextStyles controls) {
        controls.reset();
        controls.setTypeFace(Typeface.SANS_SERIF);
        controls.setTextColor(0xffffffff);
        controls.setStrokeWidth(0.5f);
        controls.setStrokeColor(0xff000000);
    }
}
