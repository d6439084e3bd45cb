package com.brivenor.sideshow;

import android.app.Activity;

// SKELETON: to be completed by the slideshow issue.
public class SlideshowActivity extends Activity {
}
