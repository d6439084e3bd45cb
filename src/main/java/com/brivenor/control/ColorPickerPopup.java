/*
 * HSV color editor in a PopupWindow. A hue strip and a saturation/value square both edit one
 * shared three-element HSV array. Each touch updates the array, moves the cursor or target marker,
 * and repaints the sample. OK passes the current color to updateColor, which subclasses override,
 * and then dismisses. Cancel only dismisses and leaves the edited array as it is for the next
 * opening.
 */
package com.brivenor.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.brivenor.R;

public class ColorPickerPopup {

	/**
	 * Index 0 is hue in degrees, index 1 saturation in 0..1 and index 2 value in 0..1, as
	 * Color.HSVToColor expects.
	 */
	private float[] currentColorHsv = new float[3];
	private HueGradientRectangle viewHue;
	private SaturationLightnessSquare viewSatVal;
	private ImageView viewCursor;
	private ImageView viewTarget;
	private ViewGroup viewContainer;
	private View dialogColorSample;
	private PopupWindow window;
	private View body;
	private Button cancelButton;
	private Button okButton;

	/**
	 * Called with the selected color when the user presses the OK button.
	 */
	protected void updateColor(int color) {

	}

	public ColorPickerPopup(Context context) {

		body = LayoutInflater.from(context).inflate(R.layout.color_picker_body, null);

		dialogColorSample = body.findViewById(R.id.color_picker_popup_color);
		viewHue = (HueGradientRectangle) body.findViewById(R.id.ambilwarna_viewHue);
		viewSatVal = (SaturationLightnessSquare) body.findViewById(R.id.ambilwarna_viewSatBri);
		viewCursor = (ImageView) body.findViewById(R.id.ambilwarna_cursor);
		viewTarget = (ImageView) body.findViewById(R.id.ambilwarna_target);
		viewContainer = (ViewGroup) body.findViewById(R.id.ambilwarna_viewContainer);
		viewHue.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				// Returning true for ACTION_DOWN keeps the later MOVE and UP events coming to this
				// listener.
				if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {

					float y = event.getY();
					if (y < 0.f) {
						y = 0.f;
					}
					// y is clamped to the strip, so the hue stays within 0..359.
					if (y > viewHue.getHeight()) {
						y = viewHue.getHeight() - 0.001f; // to avoid looping
															// from end to
															// start.
					}
					// Maps height linearly onto 0..359 degrees. For example, a height of 200 and y
					// = 100 give a hue of 179.5.
					float hue = 359f / viewHue.getHeight() * y;
					if (hue == 360f) {
						hue = 0f;
					}
					setHue(hue);

					// update view
					viewSatVal.setHue(getHue());
					moveCursor();
					dialogColorSample.setBackgroundColor(getColor());
					result = true;
				}
				return result;
			}
		});
		viewSatVal.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;

				if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
					float x = event.getX();
					float y = event.getY();

					// x and y are clamped to the square's measured size.
					if (x < 0.f) {
						x = 0.f;
					}
					if (x > viewSatVal.getMeasuredWidth()) {
						x = viewSatVal.getMeasuredWidth();
					}
					if (y < 0.f) {
						y = 0.f;
					}
					if (y > viewSatVal.getMeasuredHeight()) {
						y = viewSatVal.getMeasuredHeight();
					}
					// Saturation grows to the right and value falls toward the bottom. In a 300 by
					// 200 square, a touch at x = 75, y = 50 gives sat 0.25 and val 0.75.
					setSat(1.f / viewSatVal.getMeasuredWidth() * x);
					setVal(1.f - (1.f / viewSatVal.getMeasuredHeight() * y));
					moveTarget();
					dialogColorSample.setBackgroundColor(getColor());
					result = true;
				}
				return result;
			}
		});

		// Focusable and outside-touchable with a background set, so a touch outside the popup
		// dismisses it.
		window = new PopupWindow(context);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		Drawable backgroundDrawable = context.getResources().getDrawable(R.drawable.popup_background2);
		window.setBackgroundDrawable(backgroundDrawable);

		window.setContentView(body);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);

		okButton = (Button) body.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateColor(getColor());
				window.dismiss();
			}

		});

		cancelButton = (Button) body.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}

		});

		// Markers need measured sizes, so they are placed after the first layout, and the listener
		// then removes itself.
		ViewTreeObserver vto = body.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				viewSatVal.setHue(getHue());
				moveCursor();
				moveTarget();
				dialogColorSample.setBackgroundColor(getColor());

				body.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

	}

	public int getColor() {
		return Color.HSVToColor(currentColorHsv);
	}

	private float getHue() {
		return currentColorHsv[0];
	}

	private float getSat() {
		return currentColorHsv[1];
	}

	private float getVal() {
		return currentColorHsv[2];
	}

	private void setHue(float hue) {
		currentColorHsv[0] = hue;
	}

	private void setSat(float sat) {
		currentColorHsv[1] = sat;
	}

	private void setVal(float val) {
		currentColorHsv[2] = val;
	}

	/**
	 * The cursor sits at hue * height / 360 down the strip, centred on it horizontally. Both
	 * offsets are reduced by the container padding because margins are measured inside it. For
	 * example, hue 180 on a 200-pixel strip with a 20-pixel cursor gives top = strip top + 100 -
	 * 10 - padding.
	 */
	protected void moveCursor() {
		if (viewHue != null) {
			float y = getHue() * viewHue.getMeasuredHeight() / 360.f;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewCursor.getLayoutParams();
			int left = (int) (viewHue.getLeft() - Math.floor((viewCursor.getMeasuredWidth() - viewHue.getMeasuredWidth()) / 2) - viewContainer.getPaddingLeft());
			int top = (int) (viewHue.getTop() + y - Math.floor(viewCursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
			layoutParams.leftMargin = left;
			layoutParams.topMargin = top;
			viewCursor.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Centres the target on (sat * width, (1 - val) * height). For example, sat 0.25 on a
	 * 300-pixel square puts it 75 pixels in.
	 */
	protected void moveTarget() {
		if (viewSatVal != null) {

			float x = getSat() * viewSatVal.getMeasuredWidth();
			float y = (1.f - getVal()) * viewSatVal.getMeasuredHeight();

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewTarget.getLayoutParams();
			int left = (int) (viewSatVal.getLeft() + x - Math.floor(viewTarget.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
			int top = (int) (viewSatVal.getTop() + y - Math.floor(viewTarget.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
			layoutParams.leftMargin = left;
			layoutParams.topMargin = top;
			viewTarget.setLayoutParams(layoutParams);
		}
	}

	/**
	 * colorToHSV overwrites the shared array. Before the first layout the measured sizes are zero,
	 * which is why the layout listener places the markers again.
	 */
	public void setColor(int color) {
		Color.colorToHSV(color, currentColorHsv);
		dialogColorSample.setBackgroundColor(color);
		moveCursor();
		moveTarget();

		if (dialogColorSample != null) {
			dialogColorSample.setBackgroundColor(color);
		}
	}

	/**
	 * Centres the popup in the window that holds the given view; openDropDown instead anchors it
	 * below the view.
	 */
	public void open(View button) {
		window.showAtLocation(button, Gravity.CENTER, 0, 0);
	}

	public void openDropDown(View button) {
		window.showAsDropDown(button);
	}
}
