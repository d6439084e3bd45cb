/*
 * Supplies preview drawables to an adapter view, showing each ExampleStyle in a SquareImageView.
 * The public constructor fills a fixed list of seven text styles in display order. The protected
 * one uses the given list object as it is, without copying it.
 */
package com.brivenor.image.view.text.text;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brivenor.image.view.text.ExampleStyle;
import com.brivenor.image.view.text.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class TextStyleExamplesAdapter extends BaseAdapter {
    
    private List<ExampleStyle> items = new ArrayList<ExampleStyle>();
    
    private Activity activity;

    public TextStyleExamplesAdapter(Activity activity) {
        super();
        this.activity = activity;
        
        items.add(new WhiteSansTextStyle(activity));
        items.add(new WhiteSerifTextStyle(activity));
        items.add(new WhiteSerifBigBlackBorderTextStyle(activity));
        items.add(new SerifBlue(activity));
        items.add(new SerifGreen(activity));
        items.add(new MotherOfPearlStyle(activity));
        items.add(new GreenBlueStyle(activity));
    }

    /** Shows the given styles instead, in their order. */
    protected TextStyleExamplesAdapter(Activity activity, List<ExampleStyle> items) {
        this.activity = activity;
        this.items = items;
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
        // Every position reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A recycled view is cast to ImageView, so it must have been created here; a new square
        // view is made only when none is offered.
        if (convertView == null) {
            imageView = new SquareImageView(activity);
        } else {
            imageView = (ImageView) convertView;
        }
        
        ExampleStyle exampleStyle = items.get(position);
        
        // The style object itself is the drawable, so the same ExampleStyle is set on whichever
        // view shows that position.
        imageView.setImageDrawable(exampleStyle);
        
        return imageView;
    }
}
