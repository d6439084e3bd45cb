/*
 * Frame layout that shows a color swatch and a button opening a ColorPickerPopup. When the popup's
 * OK path calls updateColor, the popup's color is copied into this view, the swatch is repainted
 * and the listener is notified. setColor goes the other way and pushes a color into both the
 * swatch and the popup. The starting color is red.
 */
package com.brivenor.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brivenor.R;

public class ColorPicker extends FrameLayout {

	private ColorPickerPopup colorPickerPopup;
	private View viewNewColor;
	private int color;
	private ColorPickerListener listener;

	public static interface OnColorChangeListener {
		void onColorChange(int color);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ColorPicker(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		final View view = LayoutInflater.from(context).inflate(R.layout.color_picker, null);
		addView(view);
		colorPickerPopup = new ColorPickerPopup(context) {
			@Override
			protected void updateColor(int color) {
				// Reads the popup's current color instead of the parameter; on the OK path both
				// are the same value.
				ColorPicker.this.color = colorPickerPopup.getColor();
				viewNewColor.setBackgroundColor(getColor());
				if (listener != null) {
					listener.onNewColorSelected(getColor());
				}
			}
		};
		viewNewColor = view.findViewById(R.id.ambilwarna_warnaBaru);
		final Button button = (Button) view.findViewById(R.id.button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				colorPickerPopup.open(button);
			}
		});

		// setColor needs both colorPickerPopup and viewNewColor, so it must come after they are
		// assigned.
		color = Color.RED;
		setColor(color);

		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// Repaints the swatch once after the first layout, then removes the listener so it
				// never fires again.
				viewNewColor.setBackgroundColor(colorPickerPopup.getColor());

				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

	}

	/**
	 * May be null, in which case OK only updates the color and the swatch.
	 */
	public void setListener(ColorPickerListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		this.color = color;
		if (viewNewColor != null) {
			viewNewColor.setBackgroundColor(color);
		}
		colorPickerPopup.setColor(color);
	}

	public int getColor() {
		return color;
	}

	public static interface ColorPickerListener {
		/**
		 * Called when the user confirms a color with the OK button of the
		 * color picker popup.
		 * 
		 * @param color
		 *            the color that has been selected.
		 */
		void onNewColorSelected(int color);
	}
}
