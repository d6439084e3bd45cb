package com.brivenor.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be completed by the text issue.
public class SaturationLightnessSquare extends View {

  public SaturationLightnessSquare(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setHue(float hue) {
  }
}
