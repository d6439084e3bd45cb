/*
 * Stand-in for the ad SDK's banner view (the real SDK is served by no registry reached here).
 * It is a plain empty View: it loads and shows no ad and makes no network call.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

  public AdView(Activity activity, AdSize adSize, String adUnitId) {
    super(activity);
  }

  public void loadAd(AdRequest request) {
  }

  public void destroy() {
  }
}
