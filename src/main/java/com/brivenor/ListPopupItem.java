/*
 * Pairs display text and an int icon with a click handler that each subclass supplies.
 */
package com.brivenor;

import android.view.View;

public abstract class ListPopupItem{

	public String text;
	public int icon;
	
	public ListPopupItem(String text, int icon){
		this.text = text;
		this.icon = icon;
	}
	
	public abstract void onClick(View v);
}
