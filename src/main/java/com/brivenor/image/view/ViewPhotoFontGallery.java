/*
 * Builds a font picker inside an inline popup in the activity layout. It lists bundled asset
 * fonts, followed by .ttf fonts from the app's font folder. Each entry is a clickable row drawn in
 * its own typeface, with that typeface stored as the view tag. show attaches a text overlay item,
 * locks the screen to its current orientation, sizes the popup, highlights the matching row and
 * makes the popup visible. Clicking a row applies its typeface to the item and closes the popup.
 * Closing hides it and restores the requested orientation saved by show.
 */
package com.brivenor.image.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivenor.FileNameComparator;
import com.brivenor.FileUtil;
import com.brivenor.R;
import com.brivenor.SizeUtil;
import com.brivenor.UiUtil;
import com.brivenor.gallery.popup.InlinePopup;
import com.brivenor.image.view.zoom.overlay.DropOverlayTextItem;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ViewPhotoFontGallery implements InlinePopup {

    private Activity activity;
    private ViewGroup fontGallery = null;
    private ViewGroup fontGalleryContent = null;
    /**
     * Requested orientation saved by show and put back by onCancel.
     */
    private int orientation;
    /**
     * Font rows in display order, used only for highlighting; the help text row is never added
     * here.
     */
    private List<TextView> fontGalleryTextViews = new LinkedList<TextView>();
    /**
     * Item being edited; stays null until show, and clicks do nothing while it is null.
     */
    private DropOverlayTextItem textItem;
    private int defaultColor;
    private int colorAction;

    public ViewPhotoFontGallery(Activity activity) {
        this.activity = activity;
        // Text color for unselected rows.
        defaultColor = activity.getResources().getColor(R.color.white);
        // Text color for the selected row.
        colorAction = activity.getResources().getColor(R.color.blue);

        fontGallery = (ViewGroup) activity.findViewById(R.id.fontGalleryPopup);
        fontGalleryContent = (ViewGroup) activity.findViewById(R.id.fontGalleryPopupContent);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Padding and text size are converted from dp to pixels here; size is applied later in
        // pixel units.
        int horzOffset = SizeUtil.dp(10, metrics);
        int vertOffset = SizeUtil.dp(4, metrics);
        int size = SizeUtil.dp(24, metrics);

        // empty gallery
        fontGalleryTextViews.clear();
        fontGalleryContent.removeAllViews();

        // add default fonts
        {
            // A bundled font that fails to load comes back as null, and createFontSelector then
            // adds no row for it.
            Typeface jagodina = loadFont("fonts/JAGODINA.ttf");
            createFontSelector(jagodina, "Jagodina", horzOffset, vertOffset, defaultColor, colorAction, size);
            Typeface minaeff = loadFont("fonts/Minaeff_Ect_Bold.ttf");
            createFontSelector(minaeff, "Minaeff", horzOffset, vertOffset, defaultColor, colorAction, size);
            Typeface zincomit = loadFont("fonts/ZnikomitNo24.otf");
            createFontSelector(zincomit, "Fairy tale", horzOffset, vertOffset, defaultColor, colorAction, size);
            Typeface gothic = loadFont("fonts/century_gothic.ttf");
            createFontSelector(gothic, "Century Gothic", horzOffset, vertOffset, defaultColor, colorAction, size);
            Typeface gothicBold = loadFont("fonts/century_gothic_bold.ttf");
            createFontSelector(gothicBold, "Century Gothic Bold", horzOffset, vertOffset, defaultColor, colorAction, size);
            Typeface oldStile = loadFont("fonts/gothic.ttf");
            createFontSelector(oldStile, "Old Style", horzOffset, vertOffset, defaultColor, colorAction, size);
            Typeface ice = loadFont("fonts/ice.ttf");
            createFontSelector(ice, "Ice", horzOffset, vertOffset, defaultColor, colorAction, size);
        }


        // add user fonts from folder
        try {
            // If the folder cannot be listed, the length check fails and the outer catch shows an
            // error alert.
            File fontFolder = FileUtil.createFontFolderFile();
            Typeface typeface;
            File[] files = fontFolder.listFiles();
            if (files.length > 0) {
                // Rows for user fonts follow the order defined by FileNameComparator.
                Arrays.sort(files, new FileNameComparator());

                for (File file : files) {
                    // Compared with equals, so only an extension returned as exactly "ttf" passes;
                    // other font files in the folder are skipped.
                    if ("ttf".equals(FileUtil.getExtension(file))) {
                        try {
                            typeface = Typeface.createFromFile(file);
                            createFontSelector(typeface, FileUtil.getFileName(file), horzOffset, vertOffset, defaultColor, colorAction, size);
                        } catch (Exception e) {
                            // A broken font file drops only its own entry.
                            Log.e("ViewPhotoFontGallery", "Can't load font: " + file, e);
                        }
                    }
                }
            } else {
                // An empty folder shows instructions instead of user fonts, below the bundled
                // rows, with four times the usual top padding.
                TextView textView = new TextView(activity);
                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setPadding(horzOffset, vertOffset * 4, horzOffset, vertOffset);
                textView.setTextAppearance(activity, R.style.TextAppearanceMediumWhite);
                textView.setText("You can use TrueType fonts with this app. Copy .ttf font files to \"Camera Mania/.fonts\" folder on your phone SD card. Restart this app and you will see list your fonts instead of this message.");
                fontGalleryContent.addView(textView);
            }
        } catch (Exception e) {
            Log.e("ViewPhotoFontGallery", "Error while loading fonts", e);
            UiUtil.okAlertDialog(activity, "Error while loading fonts");
        }

    }

    /**
     * Returns null instead of throwing, so one bad asset does not stop the gallery from being
     * built.
     */
    private Typeface loadFont(String path) {
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(activity.getAssets(), path);
        } catch (Exception e) {
            Log.e("ViewPhotoFontGallery", "Can't load font: " + path, e);
            typeface = null;
        }
        return typeface;
    }

    /**
     * Adds one row for a non-null typeface and does nothing for null. The typeface is kept as the
     * view tag, where the click listener reads it back. Single line, marquee and focusability
     * together let a long name scroll when the row is focused.
     */
    private void createFontSelector(Typeface typeface, String fontName, int horzOffset, int vertOffset, int defaultColor, int selectedColor, int size) {
        if (typeface != null) {
            TextView textView = new TextView(activity);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setPadding(horzOffset, vertOffset, horzOffset, vertOffset);
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            textView.setSingleLine(true);
            textView.setText(fontName);
            textView.setTypeface(typeface);
            textView.setTextColor(defaultColor);
            // size is already in pixels, so no further scaling is applied.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            textView.setTag(typeface);
            textView.setOnClickListener(typefaceOnClick);
            fontGalleryContent.addView(textView);
            fontGalleryTextViews.add(textView);
        }
    }

    /**
     * Colors every row whose typeface equals the given one with the action color, and all others
     * with the default color. No row or several rows may match, and the argument must be non-null.
     */
    private void setSelectedTypeface(Typeface typeface) {
        for (TextView textView : fontGalleryTextViews) {
            if (typeface.equals(textView.getTypeface())) {
                textView.setTextColor(colorAction);
            } else {
                textView.setTextColor(defaultColor);
            }
        }
    }

    /**
     * One listener shared by all font rows.
     */
    private View.OnClickListener typefaceOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (textItem != null) {
                textItem.setTypeFace((Typeface) v.getTag());
                onCancel();
            }
        }
    };

    public void show(DropOverlayTextItem textItem) {
        this.textItem = textItem;

        // Saves the current request, then locks to the present orientation so the screen does not
        // rotate while the popup is open.
        orientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(UiUtil.getCurrentOrientation(activity));

        // Resize popup for current screen size
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width and height come from SizeUtil using the display metrics.
        fontGallery.getLayoutParams().width = SizeUtil.dpMaxWidth(metrics, 450);
        fontGallery.getLayoutParams().height = SizeUtil.dpMaxHeight(metrics, 1000);

        // Highlight selected font
        setSelectedTypeface(textItem.getTypeFace());
        fontGallery.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancel() {
        fontGallery.setVisibility(View.GONE);
        activity.setRequestedOrientation(orientation);
    }

    @Override
    public View getContentView() {
        return fontGallery;
    }
}
