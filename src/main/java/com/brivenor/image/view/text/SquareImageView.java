package com.brivenor.image.view.text;

import android.content.Context;
import android.widget.ImageView;

// SKELETON: to be completed by the text issue.
public class SquareImageView extends ImageView {

  public SquareImageView(Context context) {
    super(context);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
  }
}
