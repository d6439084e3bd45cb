/*
 * Wraps an Android Dialog built from the anchor's context and passes content, show and dismiss
 * through to it. While the dialog is visible, the activity's requested orientation is locked to
 * the current one. On dismiss the onDismiss hook runs first, then the saved request is restored.
 */
package com.brivenor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

public class AbstractDialog {

  protected Dialog dialog;
  private int orientation;

  public AbstractDialog(final Activity activity, View anchor) {
    dialog = new Dialog(anchor.getContext());
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

      public void onShow(DialogInterface dialog) {
        // Saved before locking, so dismiss can restore it.
        orientation = activity.getRequestedOrientation();
        int currentOrientation = UiUtil.getCurrentOrientation(activity);
        activity.setRequestedOrientation(currentOrientation);
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

      public void onDismiss(DialogInterface dialog) {
        AbstractDialog.this.onDismiss();
        activity.setRequestedOrientation(orientation);
      }
    });
  }

  protected void onDismiss() {

  }

  protected void setContentView(View view) {
    dialog.setContentView(view);
  }

  public void dismiss() {
    dialog.dismiss();
  }

  public void showInCenter() {
    dialog.show();
  }
}
