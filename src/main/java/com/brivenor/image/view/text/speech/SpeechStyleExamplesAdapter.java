package com.brivenor.image.view.text.speech;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brivenor.image.view.text.ExampleStyle;
import com.brivenor.image.view.text.SquareImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies one preview per speech-bubble style; the order of the list is the order shown.
 */
public class SpeechStyleExamplesAdapter extends BaseAdapter {

    private List<ExampleStyle> items = new ArrayList<ExampleStyle>();

    private Activity activity;

    public SpeechStyleExamplesAdapter(Activity activity) {
        super();
        this.activity = activity;

        items.add(new NormalSpeechStyle(activity));
        items.add(new ThoughtsSpeechStyle(activity));
        items.add(new ScreamSpeechStyle(activity));
        items.add(new RectangleSpeechStyle(activity));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new SquareImageView(activity);
        } else {
            imageView = (ImageView) convertView;
        }

        // The style object itself is the drawable that the view shows.
        imageView.setImageDrawable(items.get(position));

        return imageView;
    }
}
