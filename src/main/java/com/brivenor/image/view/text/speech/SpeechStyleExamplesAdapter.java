package com.brivenor.image.view.text.speech;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

// SKELETON: to be completed by the text issue.
public class SpeechStyleExamplesAdapter extends BaseAdapter {

  public SpeechStyleExamplesAdapter(Activity activity) {
  }

  @Override
  public int getCount() {
    return 0;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return null;
  }
}
