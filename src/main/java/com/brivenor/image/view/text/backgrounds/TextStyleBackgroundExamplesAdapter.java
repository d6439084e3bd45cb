package com.brivenor.image.view.text.backgrounds;

import android.app.Activity;

import com.brivenor.R;
import com.brivenor.image.view.text.ExampleStyle;
import com.brivenor.image.view.text.text.TextStyleExamplesAdapter;

import java.util.Arrays;

/**
 * Supplies one preview per text background style; the order of the list is the order shown.
 */
public class TextStyleBackgroundExamplesAdapter extends TextStyleExamplesAdapter {

    public TextStyleBackgroundExamplesAdapter(Activity activity) {
        super(activity, Arrays.<ExampleStyle>asList(new TransparentBackgroundTextStyle("Transparent", R.drawable.blank_item)));
    }
}
