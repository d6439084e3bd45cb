package com.brivenor.image.view.text;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.brivenor.image.view.text.text.TextStyles;

/**
 * A style offered in the text editor's grids. It is its own preview: a Drawable that the grid cell
 * shows, and configure applies the style to a text item.
 */
public abstract class ExampleStyle extends Drawable implements Selectable {

    private String name;
    private int thumbnailRes;
    private boolean selected = false;

    public ExampleStyle() {
    }

    public ExampleStyle(String name, int thumbnailRes) {
        this.name = name;
        this.thumbnailRes = thumbnailRes;
    }

    /**
     * Applies this style to the given text settings, e.g. a text item on the image.
     */
    public abstract void configure(Activity activity, TextStyles textStyles);

    @Override
    public void setSelected(boolean isSelected) {
        selected = isSelected;
        // The cell that shows this drawable redraws its selection mark.
        invalidateSelf();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
