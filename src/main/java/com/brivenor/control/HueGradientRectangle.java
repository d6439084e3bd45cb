package com.brivenor.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be completed by the text issue.
public class HueGradientRectangle extends View {

  public HueGradientRectangle(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
