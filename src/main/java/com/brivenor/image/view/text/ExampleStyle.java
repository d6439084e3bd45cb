package com.brivenor.image.view.text;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.brivenor.image.view.text.text.TextStyles;

// SKELETON: to be completed by the text issue.
public abstract class ExampleStyle extends Drawable implements Selectable {

  private boolean selected;

  public ExampleStyle() {
  }

  public ExampleStyle(String name, int thumbnailRes) {
  }

  public abstract void configure(Activity activity, TextStyles textStyles);

  public void setSelected(boolean isSelected) {
    selected = isSelected;
    invalidateSelf();
  }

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
