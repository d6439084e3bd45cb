package com.brivenor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A convenient class to display popup dialogs like popupwindow + listview
 * 
 */
public class AbstractPopup {

  protected PopupWindow window;
  private View root;
  private Drawable background = null;
  protected Activity activity;
  protected View anchor;
  private int orientation;

  /**
   * Constructor
   * 
   * @param anchor
   *          - view from which this popup is creating
   */
  public AbstractPopup(Activity activity, View anchor) {
    this.activity = activity;
    calculateSize(anchor, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  public AbstractPopup(Activity activity, View anchor, int width, int height) {
    this.activity = activity;
    calculateSize(anchor, width, height);
  }

  /**
   * The width always comes from UiUtil.popupWidth and only the height is taken from the caller.
   * Subclasses override this method to size the popup differently.
   */
  public void calculateSize(View anchor, int width, int height) {
    init(anchor, UiUtil.popupWidth(anchor.getContext()), height);
  }

  /**
   * init this popup
   * 
   * @param anchor
   * @param width
   * @param height
   */
  protected final void init(final View anchor, int width, int height) {
    this.anchor = anchor;
    // PopupWindow only reacts to outside touches and the back key when it has a background
    // drawable, at least on older platform versions.
    background = anchor.getResources().getDrawable(R.drawable.popup_background2);
    window = new PopupWindow(activity);

    window.setWidth(width);
    window.setHeight(height);
    window.setBackgroundDrawable(background);
    windowSetup();

    // This runs inside the constructor, before any subclass field initializers, so onCreate
    // overrides must not depend on subclass fields.
    onCreate();
  }

  /**
   * setup popup window
   */
  protected void windowSetup() {
    window.setTouchInterceptor(new View.OnTouchListener() {

      public boolean onTouch(View v, MotionEvent event) {
        // ACTION_OUTSIDE is delivered because setOutsideTouchable is true. It is consumed here,
        // and all other events pass through.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
          onTouchOutside(v, event);
          return true;
        }
        return false;
      }
    });

    // Every close, including back presses and outside touches, reaches onDismiss, so the
    // orientation is always restored.
    window.setOnDismissListener(new PopupWindow.OnDismissListener() {

      public void onDismiss() {
        AbstractPopup.this.onDismiss();
      }
    });
    window.setTouchable(true);
    window.setFocusable(true);
    window.setOutsideTouchable(true);
  }

  public boolean isShowing() {
    return window.isShowing();
  }

  /**
   * Overwrite to handle outside touch
   * 
   * @param view
   * @param event
   */
  protected void onTouchOutside(View view, MotionEvent event) {
    // window.dismiss fires the OnDismissListener, which calls onDismiss.
    window.dismiss();
  }

  protected void onCreate() {
    // this method will be executed once then constructor will be finished
  }

  /**
   * Lock to the current orientation and remember the previous request for onDismiss.
   */
  protected void onShow() {
    orientation = activity.getRequestedOrientation();
    int currentOrientation = UiUtil.getCurrentOrientation(activity);
    activity.setRequestedOrientation(currentOrientation);
  }

  /**
   * This can run twice for one close through dismiss(): once directly and once from the window's
   * dismiss listener. Overrides must tolerate repeated calls.
   */
  public void onDismiss() {
    activity.setRequestedOrientation(orientation);
  }

  /**
   * on before show
   */
  protected void preShow() {
    // Every show method goes through here, so a content view must be set first. After clear() the
    // popup cannot be shown again until setContentView is called.
    if (root == null) {
      throw new IllegalStateException("setContentView was not called with a view to display.");
    }
    onShow();
  }

  public void setContentView(View root) {
    this.root = root;
    window.setContentView(root);
  }

  protected void clear() {
    root = null;
    window.setContentView(null);
  }

  /**
   * Set content view.
   * 
   * @param layoutResID
   *          Resource id
   */
  public void setContentView(int layoutResID) {
    LayoutInflater inflator = (LayoutInflater) anchor.getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent, so layout_ attributes on the layout's root are ignored.
    setContentView(inflator.inflate(layoutResID, null));
  }

  /**
   * Show pop down menu (view will disappear when click or move outside - eg. it's similar mechanism as menus, sunlike contextbubble)
   */
  public void showLikePopDownMenu() {
    showLikePopDownMenu(0, 0);
  }

  public void showLikePopDownMenuOverAnchor() {
    // A negative anchor height moves the drop-down up so that it covers the anchor instead of
    // sitting below it.
    showLikePopDownMenu(0, -anchor.getHeight());
  }

  /**
   * Show pop down menu (view will disappear when click or move outside - eg. it's similar mechanism as menus, sunlike contextbubble)
   * 
   * @param xOffset
   *          some additional offset
   * @param yOffset
   *          some additional offset
   */
  public void showLikePopDownMenu(int xOffset, int yOffset) {
    preShow();
    window.setAnimationStyle(android.R.style.Animation_Toast);
    window.showAsDropDown(anchor, xOffset, yOffset);
    afterShow();
  }

  /**
   * Show vertically centered on the anchor
   */
  public void showLikeQuickAction() {
    showLikeQuickAction(0, 0);
  }

  /**
   * Show vertically centered on the anchor
   * 
   * @param xOffset
   *          horizontal position on the screen
   * @param yOffset
   *          not used
   */
  public void showLikeQuickAction(int xOffset, int yOffset) {
    preShow();
    window.setAnimationStyle(android.R.style.Animation_Toast);
    int[] location = new int[2];
    anchor.getLocationOnScreen(location);
    Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

    // On top of anchor vertically centered
    root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    int rootHeight = root.getMeasuredHeight();

    int xPos = xOffset;
    // Centre on the anchor's middle. For an anchor at top 400 with height 100 and content height
    // 60: 400 + 50 - 30 = 420. yOffset is not used.
    int yPos = anchorRect.top + anchor.getHeight() / 2 - rootHeight / 2;

    // xOffset is an absolute screen x, not relative to the anchor.
    window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    afterShow();
  }

  /**
   * Show in the center of the screen
   */
  public void showInCenter() {
    preShow();
    window.setAnimationStyle(android.R.style.Animation_Toast);
    window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    afterShow();
  }

  public void afterShow(){
    
  }
  
  public void dismiss() {
    onDismiss();
    window.dismiss();
  }
}
