/*
 * Contract for a popup embedded as a view, with cancel handling.
 */
package com.brivenor.gallery.popup;

import android.view.View;

public interface InlinePopup {

	public void onCancel();

	public View getContentView();
}
