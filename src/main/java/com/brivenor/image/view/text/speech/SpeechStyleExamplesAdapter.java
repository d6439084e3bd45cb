package com.brivenor.image.view.text.speech;

import android.app.Activity;

import com.brivenor.image.view.text.ExampleStyle;
import com.brivenor.image.view.text.text.TextStyleExamplesAdapter;

import java.util.Arrays;

/**
 * Supplies one preview per speech-bubble style; the order of the list is the order shown.
 */
public class SpeechStyleExamplesAdapter extends TextStyleExamplesAdapter {

    public SpeechStyleExamplesAdapter(Activity activity) {
        super(activity, Arrays.<ExampleStyle>asList(new NormalSpeechStyle(activity), new ThoughtsSpeechStyle(activity),
                new ScreamSpeechStyle(activity), new RectangleSpeechStyle(activity)));
    }
}
