/*
 * Check box that raises a flag on every setChecked call, including the ones its own toggling
 * makes. The flag stays up until cleanIsSetProgrammatically clears it.
 */
package com.brivenor.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CMCheckBox extends CheckBox {

	/**
	 * Field initializers run after the superclass constructor, so any setChecked made during
	 * construction leaves this false.
	 */
	private boolean setProgrammatically = false;

	public CMCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CMCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CMCheckBox(Context context) {
		super(context);
	}
	
	public boolean isSetProgrammatically() {
		return setProgrammatically;
	}
	
	public void cleanIsSetProgrammatically() {
		setProgrammatically = false;
	}

	@Override
	public void setChecked(boolean checked) {
		setProgrammatically = true;
		super.setChecked(checked);
	}
}
