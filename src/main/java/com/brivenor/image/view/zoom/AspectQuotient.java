package com.brivenor.image.view.zoom;

import java.util.Observable;

// SKELETON: to be completed by the editor issue.
public class AspectQuotient extends Observable {
  private float aspectQuotient = 1f;

  public float get() {
    return aspectQuotient;
  }
}
