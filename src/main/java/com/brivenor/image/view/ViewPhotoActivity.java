/*
 * Shows one image file in a zoomable view and lets the user edit it by cropping, resizing,
 * rotating, straightening, flipping, applying filters, and adding markers, text and images from
 * external galleries, then save or export it. Each finished edit writes the new pixels to a temp
 * file and appends a ViewPhotoHistoryItem to history. The last entry is the current state, and
 * undo drops it and rebuilds the view from the entry before it through reloadBitmap. Slow edits
 * run on worker threads or a single-thread executor and post back with runOnUiThread to record
 * history and refresh. At most one overlay control is attached to both the zoom view and the touch
 * listener, swapped through setNewOverlayControls and cancelCurrentOverlay. Every shown popup is
 * pushed onto cancelButtonCallStack so that Back closes the newest one first.
 */
package com.brivenor.image.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivenor.Configuration;
import com.brivenor.FileUtil;
import com.brivenor.ImageUtil;
import com.brivenor.R;
import com.brivenor.UiUtil;
import com.brivenor.control.ColorPickerPopup;
import com.brivenor.control.ExportMenuItemsPart;
import com.brivenor.gallery.popup.InlinePopup;
import com.brivenor.image.filter2.FilterActivity;
import com.brivenor.image.filter2.FilterListHelper;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.view.text.ExampleStyle;
import com.brivenor.image.view.text.TextEditorPopup;
import com.brivenor.image.view.zoom.DynamicZoomControl;
import com.brivenor.image.view.zoom.ImageViewOverlayControls;
import com.brivenor.image.view.zoom.ImageZoomView;
import com.brivenor.image.view.zoom.LongPressZoomListener;
import com.brivenor.image.view.zoom.ZoomState;
import com.brivenor.image.view.zoom.overlay.BalanceOverlayControls;
import com.brivenor.image.view.zoom.overlay.CornerCropControls;
import com.brivenor.image.view.zoom.overlay.CropControls;
import com.brivenor.image.view.zoom.overlay.DropDrawableOverlayControls;
import com.brivenor.image.view.zoom.overlay.DropOverlayDrawableItem;
import com.brivenor.image.view.zoom.overlay.DropOverlayItem;
import com.brivenor.image.view.zoom.overlay.DropOverlayTextItem;
import com.brivenor.image.view.zoom.overlay.MarkerOverlayControls;
import com.brivenor.image.view.zoom.overlay.SideCropControls;
import com.brivenor.tools.NativeImageProcessing;
import com.brivenor.tools.SafeFileInputStream;
import com.brivenor.tools.SafeFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewPhotoActivity extends Activity {

    public static final String DEBUG_TAG = "ViewPhotoActivity";

    /**
     * Settings store read with getConfiguration(key, default), which returns a string; it is built
     * at field initialisation with this activity.
     */
    private Configuration conf = new Configuration(this);
    /**
     * Runs filter runnables submitted from onActivityResult one at a time, in submission order;
     * onDestroy shuts it down.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Becomes false when the editor is made fullscreen in onCreate, and is forwarded to external
     * galleries as the "actionBar" extra so they can match the look.
     */
    private boolean showActionBar = true;

    /**
     * Edit history: the last entry is the image currently shown and earlier entries are undo
     * steps. Index 0 comes from the initial load, and each later entry is a temp file from one
     * edit, which onDestroy deletes. It is synchronized because the filter handler can append from
     * the executor thread while the UI thread reads and appends.
     */
    public List<ViewPhotoHistoryItem> history = Collections.synchronizedList(new LinkedList<ViewPhotoHistoryItem>());

    private TextView textViewFileName;
    private TextView textViewFileSize;
    private ImageView titleBarAppIcon;
    private TextView memoryIndicator;
    /**
     * Refreshes the memory label periodically from a timer thread; it is cancelled in onDestroy.
     */
    private Timer memoryTimer;

    private LongPressZoomListener mZoomListener;
    private DynamicZoomControl mZoomControl;
    private ImageZoomView imageZoomView;

    private ImageButton rotateMenuButton;
    private ImageButton cropMenuButton;
    private ImageButton textMenuButton;

    /**
     * Set once the full-size bitmap arrives; after that a late thumbnail must not replace it. Read
     * and written only inside the synchronized updateBitmap.
     */
    private boolean isFullBitmapLoaded = false;
    /**
     * Placeholder thumbnail kept so it can be recycled as soon as the full bitmap takes its place.
     */
    private Bitmap thumbBitmap = null;

    private ViewPhotoSaveAsNewFilePopup saveAsNewFilePopup;
    private ViewPhotoImageSizePopup imageSizePopup;
    /**
     * Popups currently open, in the order they were shown. Back cancels the last one, and each
     * popup's onCancel override removes itself, so the list shrinks as popups close.
     */
    private List<InlinePopup> cancelButtonCallStack = new LinkedList<InlinePopup>();

    private ViewActivityFontSizePopup fontSizePopup;
    private TextEditorPopup textEditorPopup;
    /**
     * Text item the shared font-size popup changes; it is retargeted whenever a text item is
     * selected, so the popup follows the selection.
     */
    private DropOverlayTextItem fontSizePopupDropOverlayTextItem;

    private ViewPhotoMarkerSizePopup markerSizePopup;
    private ViewPhotoFontGallery fontGallery;

    /**
     * File named by the launching intent; Save overwrites it and the export menu reports it as the
     * current file.
     */
    public File initialFile;

    /**
     * Receives filter results from FilterListHelper runnables. A Bitmap result is saved to a new
     * temp file and swapped into the view; a File result is decoded into the bitmap already shown.
     */
    private ImageProcessingHandler imageProcessingHandler = new ImageProcessingHandler() {
        @Override
        public void onBeforeApply() {
            // nothing to do
        }

        @Override
        public IProgressBar createProgressBar() {
            return UiUtil.createProgressBarIProgressBar(ViewPhotoActivity.this);
        }

        @Override
        public void complete(Bitmap bitmap) {
            try {
                // The filtered bitmap is written to a temp file first so the history entry has a
                // file that reloadBitmap can read back after later undo steps.
                final File file = ImageUtil.saveBitmapToTempFile(ViewPhotoActivity.this, bitmap, "filter.tmp");
                history.add(new ViewPhotoHistoryItem(file, bitmap.getWidth(), bitmap.getHeight()));
                // The view shows the filtered bitmap directly; no reload from the temp file is
                // needed.
                imageZoomView.setImage(bitmap);
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "Save bitmap after filtering, bitmap output", e);
            }
        }

        @Override
        public void complete(File file) {
            try {
                // Width and height are taken from the bitmap on screen, so the result file must
                // hold pixels of that same size for loadTempFileToBitmap and later reloads to line
                // up.
                Bitmap currentlyDrawn = imageZoomView.getImage();
                history.add(new ViewPhotoHistoryItem(file, currentlyDrawn.getWidth(), currentlyDrawn.getHeight()));
                // Decodes the temp file into the existing bitmap, reusing its memory instead of
                // allocating a second full-size bitmap, then invalidates so the view redraws the
                // changed pixels.
                NativeImageProcessing.loadTempFileToBitmap(new SafeFileInputStream(file), currentlyDrawn);
                imageZoomView.invalidate();
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "Save bitmap after filtering, file output", e);
            }
        }
    };

    /**
     * Supplies the export menu with what to export: the original file, and when the current state
     * is an edit, the live bitmap plus its temp file and size.
     */
    private ExportMenuItemsPart exportMenuItemsPart = new ExportMenuItemsPart(this) {

        @Override
        public File getCurrentFile() {
            return initialFile;
        }

        @Override
        public TempFileInfo getTempFileInfo() {
            // Looks only at the newest history entry, because that is what the view shows.
            ViewPhotoHistoryItem viewPhotoHistoryItem = history.get(history.size() - 1);
            if (viewPhotoHistoryItem.temp) {
                TempFileInfo result = new TempFileInfo();
                result.bitmap = imageZoomView.getImage();
                result.file = viewPhotoHistoryItem.file;
                result.width = viewPhotoHistoryItem.width;
                result.height = viewPhotoHistoryItem.height;
                return result;
            } else {
                // Null when the newest entry is not a temp file, meaning no edits are pending
                // beyond the loaded file.
                return null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate executed");

        // Any stored value other than "show" switches to fullscreen, and the default "show" keeps
        // the action bar.
        if (!"show".equals(conf.getConfiguration("editor_action_bar", "show"))) {
            // The window flag is added before setContentView so the layout is first laid out
            // without the status bar.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            showActionBar = false;
        }

        setContentView(R.layout.view_photo_activity);

        Log.d(DEBUG_TAG, "finding views in layout");

        titleBarAppIcon = (ImageView) findViewById(R.id.titleBarAppIcon);
        textMenuButton = (ImageButton) findViewById(R.id.textMenuButton);
        rotateMenuButton = (ImageButton) findViewById(R.id.rotateButton);
        cropMenuButton = (ImageButton) findViewById(R.id.cropButton);
        textViewFileName = (TextView) findViewById(R.id.textViewFileName);
        textViewFileSize = (TextView) findViewById(R.id.textViewFileSize);
        memoryIndicator = (TextView) findViewById(R.id.memoryIndicator);

        Log.d(DEBUG_TAG, "initilizing zoom control");

        mZoomControl = new DynamicZoomControl();
        mZoomListener = new LongPressZoomListener(this);
        // The listener receives touch events and drives the zoom control, which owns the ZoomState
        // the view draws from.
        mZoomListener.setZoomControl(mZoomControl);

        imageZoomView = (ImageZoomView) findViewById(R.id.imagePreview);
        imageZoomView.setZoomState(mZoomControl.getZoomState());
        imageZoomView.setOnTouchListener(mZoomListener);

        // The aspect quotient comes from the view so zoom math accounts for the ratio between view
        // and image shapes.
        mZoomControl.setAspectQuotient(imageZoomView.getAspectQuotient());
        // A pan of 0.5 on both axes centres the image, and zoom 1 shows it fitted. notifyObservers
        // pushes these starting values to the view.
        mZoomControl.getZoomState().setPanX(0.5f);
        mZoomControl.getZoomState().setPanY(0.5f);
        mZoomControl.getZoomState().setZoom(1f);
        mZoomControl.getZoomState().notifyObservers();

        // Expects the intent to carry a data URI; its path is used directly as a local file path.
        final Uri imageUri = getIntent().getData();
        File imageFile = new File(imageUri.getPath());
        textViewFileName.setText(imageFile.getName());
        initialFile = imageFile;

        // Shows a thumbnail right away when the media library has one, then loads the full image
        // on a background thread.
        initialLoadImage(imageFile);

        memoryTimer = new Timer();
        // First refresh after 10000 ms, then every 5000 ms. TimerTask runs on the timer's own
        // thread, so the label update is posted to the UI thread.
        memoryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateMemoryIndicator();
                    }
                });

            }
        }, 10000, 5000);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(DEBUG_TAG, "onConfigurationChanges executed");
        final int orientation = UiUtil.getCurrentOrientation(this);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            titleBarAppIcon.setVisibility(View.GONE);
        } else {
            titleBarAppIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the Back key press while any popup is open so that only onKeyUp acts, and it
        // acts once per press.
        if (keyCode == KeyEvent.KEYCODE_BACK && cancelButtonCallStack.size() > 0) {
            // this event skiped. We'll process it on action up
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The most recent popup is cancelled and the activity stays open; its onCancel removes
            // it from the stack.
            if (cancelButtonCallStack.size() > 0) {
                InlinePopup popup = cancelButtonCallStack.get(cancelButtonCallStack.size() - 1);
                popup.onCancel();
                return true;
            }
            // An active overlay takes priority for the warning text. Otherwise more than one
            // history entry means edits exist. With neither, Back falls through to the default
            // handling and closes the activity.
            String message = null;
            if (overlayControls != null) {
                message = getString(R.string.editing_tools_selected_changes_might_be_lost);
            } else if (history.size() > 1) {
                message = getString(R.string.some_data_might_be_lost);
            }
            if (message != null) {
                // Asks for confirmation and closes only on the positive button; the negative
                // button leaves everything as it is.
                UiUtil.yesNoAlertDialog(this, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing.
                            }
                        });
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so no memory update is posted while the view and bitmaps
        // are being torn down.
        memoryTimer.cancel();
        Log.d(DEBUG_TAG, "onDestroy executed");
        // Starts at index 1, so the entry from the initial load is left alone and every edit's
        // temp file is deleted.
        for (int i = 1; i < history.size(); i++) {
            history.get(i).file.delete();
        }
        // shutdown lets an already submitted filter finish but accepts no new tasks.
        executorService.shutdown();
        // Frees the pixel memory of the bitmap on screen once the activity is going away.
        if (imageZoomView.getImage() != null) {
            imageZoomView.getImage().recycle();
        }

        // Detaches the touch listener and the zoom state's observers so neither keeps calling into
        // the closing view.
        imageZoomView.setOnTouchListener(null);
        mZoomControl.getZoomState().deleteObservers();
        if (overlayControls != null) {
            overlayControls.destroy();
        }
        super.onDestroy();
    }

    /**
     * Two-stage load. A MediaStore thumbnail is shown synchronously when the file is in the media
     * library, then the full image is decoded on a new thread and handed to the UI thread, which
     * records history entry 0.
     */
    private void initialLoadImage(final File imageFile) {
        Log.d(DEBUG_TAG, "loading Thumbnail");
        // Null when the file has no row in the external images table; that also decides whether
        // the file gets scanned after loading.
        final Long imageId = FileUtil.getContentIdForFileFromMediaLibraty(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                this,
                imageFile
        );

        if (imageId != null) {
            // MINI_KIND thumbnails are small, so this placeholder appears fast while the full
            // decode is still running.
            Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            updateBitmap(thumb, true);
        }

        Log.d(DEBUG_TAG, "load full size image");

        textViewFileSize.setText("Loading...");

        final Runnable backgroundImageLoadingTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(DEBUG_TAG, "Starting full size image loading in background thread");
                    // Decodes into a mutable ARGB_8888 bitmap limited by getImageSizeLimit, where
                    // 0 means no limit. The callback is told whether it was given a temp file.
                    ImageUtil.loadImageToMutableBitmap(ViewPhotoActivity.this, imageFile, Bitmap.Config.ARGB_8888, getImageSizeLimit(), new ImageUtil.LoadImageToMutableBitmapCallback() {
                        @Override
                        public void onLoad(final Bitmap mutableBitmap, final File file, final boolean isTemp) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // For a temp file the size is stored so reloadBitmap can
                                    // allocate the bitmap and read raw pixels back. Otherwise the
                                    // entry holds just the file, which reloadBitmap decodes again
                                    // through ImageUtil.
                                    if (isTemp) {
                                        history.add(new ViewPhotoHistoryItem(file, mutableBitmap.getWidth(), mutableBitmap.getHeight()));
                                    } else {
                                        history.add(new ViewPhotoHistoryItem(file));
                                    }

                                    // Shows dimensions as width "x" height, for example
                                    // "1200x900".
                                    textViewFileSize.setText(new StringBuilder().append(mutableBitmap.getWidth()).append("x").append(mutableBitmap.getHeight()));

                                    updateBitmap(mutableBitmap, false);
                                }
                            });

                        }
                    });

                    // Files missing from the media library are scanned after a successful load, so
                    // a thumbnail can exist on the next open.
                    if (imageId == null) {
                        FileUtil.scanMediaFile(ViewPhotoActivity.this, imageFile);
                    }
                } catch (final Exception e) {
                    // Any load failure is reported on the UI thread, and confirming the dialog
                    // closes the activity because there is nothing to edit.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("BitmapLoaderForAndroid", "Can't read image from disk", e);
                            UiUtil.okAlertDialog(ViewPhotoActivity.this, getString(R.string.cant_read_image_from_disk),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    });
                        }
                    });
                }
            }
        };

        // A dedicated thread, not the executor, so the initial load never waits behind queued
        // filters.
        final Thread imageLoaderThread = new Thread(backgroundImageLoadingTask);
        imageLoaderThread.start();
    }

    /**
     * Synchronized so the thumbnail path and the full-image path cannot interleave. A thumbnail is
     * shown only while no full bitmap has arrived. The full bitmap sets the flag, replaces the
     * view image and recycles the thumbnail. The title bar becomes focusable only once the full
     * image is in place.
     */
    private synchronized void updateBitmap(Bitmap bitmap, boolean isThumb) {
        if (isThumb) {
            if (!isFullBitmapLoaded) {
                thumbBitmap = bitmap;
                imageZoomView.setImage(bitmap);
                findViewById(R.id.activityTitleBar).setFocusable(false);
            }
        } else {
            isFullBitmapLoaded = true;
            imageZoomView.setImage(bitmap);
            findViewById(R.id.activityTitleBar).setFocusable(true);

            if (thumbBitmap != null) {
                // Recycled only after the view has switched to the full bitmap, so the view never
                // draws a recycled bitmap.
                thumbBitmap.recycle();
                thumbBitmap = null;
            }

            updateMemoryIndicator();
        }
    }

    /**
     * Reports memory as used over maximum. Used memory is the Java heap in use (totalMemory minus
     * freeMemory) plus the native heap allocated; bitmap pixels may live there on some platform
     * versions. Example: total 64 MB, free 16 MB and native 20 MB give 68 MB used.
     */
    private void updateMemoryIndicator() {
        // update memory indicator
        final Runtime runtime = Runtime.getRuntime();
        final long totalMemory = runtime.totalMemory();
        final long freeMemory = runtime.freeMemory();
        final long nativeMemory = Debug.getNativeHeapAllocatedSize();
        final long maxMemory = runtime.maxMemory();
        final long usedMemory = totalMemory - freeMemory + nativeMemory;
        memoryIndicator.setText(UiUtil.humanReadableByteCount(usedMemory, true) + "/" + UiUtil.humanReadableByteCount(maxMemory, true));
    }

    /**
     * Returns 0, meaning no limit, when the intent extra "unlimitedSize" is true. Otherwise it
     * returns the configured limit, defaulting to "1200". A stored value that is not an integer
     * makes Integer.parseInt throw.
     */
    private int getImageSizeLimit() {
        int result = 0; // no limit by default
        boolean unlimitedSize = getIntent().getBooleanExtra("unlimitedSize", false);
        if (!unlimitedSize) {
            final String limit = conf.getConfiguration("EDITOR_DEFAULT_IMAGE_SIZE_LIMIT", "1200");
            return Integer.parseInt(limit);
        }
        return result;
    }

    /**
     * Rebuilds the view from the newest history entry on the calling thread. A temp entry is read
     * as raw pixels into a fresh bitmap of the recorded size. A non-temp entry is decoded again
     * from its file with the current size limit. Failures are logged and shown in a dialog and the
     * history is left unchanged.
     */
    private void reloadBitmap() {
        try {
            ViewPhotoHistoryItem viewPhotoHistoryItem = history.get(history.size() - 1);

            final Bitmap currentBitmap = imageZoomView.getImage();

            if (viewPhotoHistoryItem.temp) {
                if (currentBitmap != null) {
                    // detach the bitmap from the view before recycling it
                    imageZoomView.setImage(null);
                    currentBitmap.recycle();
                }
                // The recorded width and height must match what the temp file holds; every edit
                // records the output size of the operation that wrote the file.
                Bitmap newBitmap = Bitmap.createBitmap(viewPhotoHistoryItem.width, viewPhotoHistoryItem.height, Bitmap.Config.ARGB_8888);
                NativeImageProcessing.loadTempFileToBitmap(new SafeFileInputStream(viewPhotoHistoryItem.file), newBitmap);

                textViewFileSize.setText(new StringBuilder().append(viewPhotoHistoryItem.width).append("x").append(viewPhotoHistoryItem.height));

                imageZoomView.setImage(newBitmap);
            } else {
                // The decode callback sets the label and the image directly, without the recycle
                // step used on the temp path.
                ImageUtil.loadImageToMutableBitmap(this, viewPhotoHistoryItem.file, Bitmap.Config.ARGB_8888, getImageSizeLimit(), new ImageUtil.LoadImageToMutableBitmapCallback() {
                    @Override
                    public void onLoad(Bitmap mutableBitmap, File file, boolean isTemp) {
                        textViewFileSize.setText(new StringBuilder().append(mutableBitmap.getWidth()).append("x").append(mutableBitmap.getHeight()));
                        imageZoomView.setImage(mutableBitmap);
                    }
                });
            }

            // Large bitmaps were just freed and allocated, so the memory label is refreshed right
            // away.
            updateMemoryIndicator();
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "Can't load bitmap", e);
            UiUtil.okAlertDialog(this, e.getMessage());
        }
    }

    /**
     * Run from a background edit that failed: closes its progress bar and shows the error.
     */
    private void showBackgroundError(final ProgressBarThreadWrapper progressBar, final Exception e) {
        // Called from worker threads, so closing the progress bar and showing the dialog is posted
        // to the UI thread. The history is not changed on failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.dismiss();
                UiUtil.okAlertDialog(ViewPhotoActivity.this, "Error: " + e.getMessage());
            }
        });
    }

    /**
     * Undo: removes the newest entry, deletes its temp file and shows the entry before it. The
     * only caller runs it when history has at least two entries, so the removed file always comes
     * from an edit.
     */
    private void historyBack() {
        final ViewPhotoHistoryItem viewPhotoHistoryItem = history.remove(history.size() - 1);
        viewPhotoHistoryItem.file.delete();
        reloadBitmap();
    }

    /**
     * Puts all three tool buttons back to their inactive icons; callers that start a tool set
     * their own active icon after this has run.
     */
    private void cleanToolbarActiveItems() {
        rotateMenuButton.setImageResource(R.drawable.images_rotate_more);
        cropMenuButton.setImageResource(R.drawable.images_crop_more);
        textMenuButton.setImageResource(R.drawable.icon_editing_tools_more);
    }

    /**
     * The editing overlay currently attached, or null. Its type decides which items the crop,
     * rotate and text menus offer, and its presence makes Back ask before leaving.
     */
    private ImageViewOverlayControls overlayControls;

    /**
     * Order matters. The old overlay is cancelled and destroyed first, which also resets the
     * toolbar icons; then the new one is attached to both the view and the touch listener before
     * init and a redraw. Callers set an active icon after this call returns.
     */
    protected void setNewOverlayControls(final ImageViewOverlayControls newOverlayControls) {
        cancelCurrentOverlay();
        overlayControls = newOverlayControls;
        imageZoomView.setOverlayControls(newOverlayControls);
        mZoomListener.setOverlayControls(newOverlayControls);
        newOverlayControls.init();
        imageZoomView.invalidate();
    }

    protected void cancelCurrentOverlay() {
        cleanToolbarActiveItems();
        // The field is cleared and both consumers are detached before destroy runs, so nothing
        // reaches the overlay while it is being torn down.
        ImageViewOverlayControls detachOverlayControls = overlayControls;
        overlayControls = null;
        imageZoomView.setOverlayControls(null);
        mZoomListener.setOverlayControls(null);
        imageZoomView.invalidate();
        if (detachOverlayControls != null) {
            detachOverlayControls.destroy();
        }
    }

    /**
     * Writes the bitmap on screen as JPEG at quality 90, registers the file with the media library
     * and reopens the editor on it. Failures are shown with the error message and the editor stays
     * open.
     */
    private void saveBitmapToJpegFile(File newFile) {
        try {
            final Bitmap bitmap = imageZoomView.getImage();
            ImageUtil.saveBitmapToJpeg(bitmap, 90, newFile);
            FileUtil.scanMediaFile(this, newFile);
            reOpenView(newFile);
        } catch (Exception e) {
            UiUtil.okAlertDialog(this, getString(R.string.error_while_creating_jpg_file, e.getMessage()));
        }
    }

    /**
     * Finishes this instance and starts a fresh one on the saved file. The new instance starts
     * with its own history, and this instance's onDestroy deletes its temp files.
     */
    private void reOpenView(File saveFile) {
        final Intent intent = new Intent(this, ViewPhotoActivity.class);
        intent.setData(Uri.fromFile(saveFile));
        finish();
        startActivity(intent);
    }

    /**
     * Built anew on every tap, so undo and zoom items reflect the current state. The undo title
     * shows the number of undo steps, history.size() - 1; three entries show "(2)".
     */
    public void onFileMenu(View v) {
        final LinkedList<PopupMenu.PopupMenuItem> fileMenuItems = new LinkedList<PopupMenu.PopupMenuItem>();
        fileMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.save_as_new_file_menu_item), R.drawable.content_new_picture) {
            @Override
            public void onClick(View v) {
                // Created on first use and reused. Its onCancel removes it from the Back stack
                // before closing it.
                if (saveAsNewFilePopup == null) {
                    saveAsNewFilePopup = new ViewPhotoSaveAsNewFilePopup(ViewPhotoActivity.this) {
                        @Override
                        public void onCancel() {
                            cancelButtonCallStack.remove(saveAsNewFilePopup);
                            super.onCancel();
                        }

                        @Override
                        protected void doSave(File newFile) {
                            saveBitmapToJpegFile(newFile);
                        }
                    };
                }
                saveAsNewFilePopup.show(initialFile);
                // Pushed after show so that Back closes this popup instead of asking to leave.
                cancelButtonCallStack.add(saveAsNewFilePopup);
            }
        });
        fileMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.save_menu_item), R.drawable.content_save) {
            @Override
            public void onClick(View v) {
                // Save overwrites the file the editor was opened with.
                saveBitmapToJpegFile(initialFile);
            }
        });
        if (history.size() > 1) {
            fileMenuItems.add(new PopupMenu.PopupMenuItem(new StringBuilder(getString(R.string.undo_menu_item)).append(" (").append(history.size() - 1).append(")").toString(), R.drawable.content_undo) {
                @Override
                public void onClick(View v) {
                    // Checked again at click time because the menu can be acted on after the
                    // history has changed.
                    if (history.size() > 1) {
                        historyBack();
                    }
                }
            });
        }

        final ZoomState zoomState = mZoomControl.getZoomState();

        // Zoom in doubles and zoom out halves the zoom around the current pan point. Each item
        // appears only while the zoom is on the permitted side of the limit.
        if (zoomState.getZoom() < DynamicZoomControl.MAX_ZOOM) {
            fileMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.zoom_in_menu_item), R.drawable.icon_return_from_full_screen) {
                @Override
                public void onClick(View v) {
                    mZoomControl.zoom(2f, zoomState.getPanX(), zoomState.getPanY());
                }
            });
        }
        if (zoomState.getZoom() > DynamicZoomControl.MIN_ZOOM) {
            fileMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.zoom_out_menu_item), R.drawable.icon_full_screen) {
                @Override
                public void onClick(View v) {
                    mZoomControl.zoom(.5f, zoomState.getPanX(), zoomState.getPanY());
                }
            });
        }

        final PopupMenu filePopupMenu = new PopupMenu(this, fileMenuItems, v);
        filePopupMenu.showLikePopDownMenu();
    }

    public void onExport(View v) {
        final PopupMenu exportPopupMenu = new PopupMenu(this, exportMenuItemsPart.createExportMenuItems(), v);
        exportPopupMenu.showLikePopDownMenu();
    }

    /**
     * The export part sees every result first. Request 555 comes from FilterActivity and 778
     * (EXTERNAL_GALLERY_INTENT_REQUEST_CODE) from an external gallery; other codes are ignored
     * here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        exportMenuItemsPart.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 555) {
            if (resultCode == FilterActivity.CANCEL_RESULT) {
                // Do nothing...
            } else if (resultCode == FilterActivity.COMPLETE_RESULT) {
                Bitmap bitmap = imageZoomView.getImage();
                // The chosen filter name and its parameter map come back as extras. The filter
                // runs over the full bitmap on the executor and reports through
                // imageProcessingHandler, which appends history.
                final String filter = data.getStringExtra("filter");
                final Map<String, String> params = (Map<String, String>) data.getSerializableExtra("filterParams");
                Runnable filterProcessor = FilterListHelper.getFilter(filter).process(this, bitmap, null, 1f, true, params, imageProcessingHandler);
                executorService.submit(filterProcessor);
            }
        } else if (EXTERNAL_GALLERY_INTENT_REQUEST_CODE == requestCode) {
            // The gallery signals success with result code 200; any other code is ignored.
            if (resultCode == 200) {
                File fileToDelete = null;
                try {
                    final Uri uri = data.getData();
                    // The canonical form resolves ".." and symbolic links before the check, so the
                    // path compared is the one that will actually be read and deleted.
                    final File imageFile = new File(uri.getPath()).getCanonicalFile();
                    // A file inside this app's own data directory is refused; the exception leads
                    // to the error dialog.
                    if (isInsideAppDataDir(imageFile)) {
                        throw new RuntimeException("File provided by external gallery is not accessible, " + uri);
                    }
                    // Set only after the check passes, so the finally block deletes only files
                    // outside the app data directory. The delete runs whether loading succeeds or
                    // fails.
                    fileToDelete = imageFile;
                    final Bitmap droppedBitmap = ImageUtil.loadImageToBitmap(imageFile, this);
                    if (droppedBitmap == null) {
                        throw new RuntimeException("Bitmap is null, " + uri);
                    }
                    // Adds the image to the drop overlay already open, or creates and attaches a
                    // new one first.
                    if (overlayControls instanceof DropDrawableOverlayControls) {
                        DropDrawableOverlayControls dropDrawableOverlayControls = (DropDrawableOverlayControls) overlayControls;
                        dropDrawableOverlayControls.addDrawable(new BitmapDrawable(getResources(), droppedBitmap));
                    } else {
                        final DropDrawableOverlayControls dropDrawableOverlayControls = createDropDrawableOverlayControls();
                        setNewOverlayControls(dropDrawableOverlayControls);
                        dropDrawableOverlayControls.addDrawable(new BitmapDrawable(getResources(), droppedBitmap));
                    }
                    updateMemoryIndicator();
                } catch (Exception e) {
                    Log.e("ViewPhotoActivity", "Error while loading file provided by external gallery", e);
                    UiUtil.okAlertDialog(this, getString(R.string.error_while_loading_file_provided_by_external_gallery));
                } finally {
                    if (fileToDelete != null) {
                        try {
                            fileToDelete.delete();
                        } catch (Exception e) {
                            Log.e("ViewPhotoActivity", "Delete temp file", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths. A match is the directory itself or any path under it followed by a
     * separator, so a sibling that merely shares the prefix does not count. With dataDir "/d/app",
     * "/d/app/x" matches but "/d/app2/x" does not.
     */
    private boolean isInsideAppDataDir(File file) throws IOException {
        final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        final String path = file.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * When a crop overlay is active the menu offers apply and cancel; otherwise it offers two crop
     * modes and resize.
     */
    public void onCropMenu(View v) {
        final LinkedList<PopupMenu.PopupMenuItem> cropMenuItems = new LinkedList<PopupMenu.PopupMenuItem>();

        if (overlayControls instanceof CropControls) {
            cropMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.crop_menu_item), R.drawable.navigation_accept) {
                @Override
                public void onClick(View v) {
                    // The crop rectangle is in bitmap pixels, so its width and height become the
                    // stored size of the new history entry.
                    final Rect cropRect = ((CropControls) overlayControls).getBitmapCropRect();
                    final int cropWidth = cropRect.right - cropRect.left;
                    final int cropHeight = cropRect.bottom - cropRect.top;

                    OutputStream output = null;
                    File tempFile;
                    try {
                        // Cropped pixels go to a new temp file. The native call takes the edges in
                        // the order top, right, bottom, left.
                        tempFile = FileUtil.createTempFile(ViewPhotoActivity.this, "crop.tmp");
                        tempFile.createNewFile();
                        output = new BufferedOutputStream(new SafeFileOutputStream(ViewPhotoActivity.this, tempFile));
                        NativeImageProcessing.cropBitmapToTempFile(imageZoomView.getImage(), cropRect.top, cropRect.right, cropRect.bottom,
                                cropRect.left, output, null);
                    } catch (Exception e) {
                        // On failure the stream is closed. A close error replaces the first error
                        // in the log. The method returns without touching history or the overlay.
                        Exception error = e;
                        try {
                            if (output != null) {
                                output.close();
                            }
                        } catch (Exception closeError) {
                            error = closeError;
                        }
                        Log.e(DEBUG_TAG, "Error", error);
                        UiUtil.okAlertDialog(ViewPhotoActivity.this, getString(R.string.error_happened_while_cropping));
                        return;
                    }

                    try {
                        // The stream is closed before the history entry is added so the file is
                        // complete when reloadBitmap reads it.
                        if (output != null) {
                            output.close();
                        }

                        // Records the crop, detaches the crop overlay, then rebuilds the view from
                        // the new temp file.
                        history.add(new ViewPhotoHistoryItem(tempFile, cropWidth, cropHeight));
                        cancelCurrentOverlay();
                        reloadBitmap();
                    } catch (Exception e) {
                        Log.e(DEBUG_TAG, "Error", e);
                        UiUtil.okAlertDialog(ViewPhotoActivity.this, getString(R.string.error_happened_while_cropping));
                    }
                }
            });

            cropMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.cancel_menu_item), R.drawable.navigation_cancel) {
                @Override
                public void onClick(View v) {
                    cancelCurrentOverlay();
                }
            });
        } else {
            cropMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.start_croping_by_corners_menu_item), R.drawable.images_crop) {
                @Override
                public void onClick(View v) {
                    setNewOverlayControls(new CornerCropControls(ViewPhotoActivity.this) {
                        @Override
                        public ImageZoomView getImageZoomView() {
                            return imageZoomView;
                        }
                    });

                    // Set after setNewOverlayControls, because that call resets the toolbar icons.
                    cropMenuButton.setImageResource(R.drawable.images_crop_active_more);
                }
            });

            cropMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.start_croping_by_sides_menu_item), R.drawable.images_crop) {
                @Override
                public void onClick(View v) {
                    setNewOverlayControls(new SideCropControls(ViewPhotoActivity.this) {
                        @Override
                        public ImageZoomView getImageZoomView() {
                            return imageZoomView;
                        }
                    });
                    cropMenuButton.setImageResource(R.drawable.images_crop_active_more);
                }
            });

            cropMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.resize_menu_item), R.drawable.images_crop) {
                @Override
                public void onClick(View v) {
                    // Created once and reused. doResize writes the resized pixels on a worker
                    // thread and, on the UI thread, adds history and reloads.
                    if (imageSizePopup == null) {
                        imageSizePopup = new ViewPhotoImageSizePopup(ViewPhotoActivity.this) {
                            @Override
                            public void onCancel() {
                                super.onCancel();
                                cancelButtonCallStack.remove(this);
                            }

                            @Override
                            protected void doResize(final int width, final int height) {
                                // The progress bar is handed to the native resize so it can report
                                // progress from the worker thread.
                                final ProgressBarThreadWrapper progressBar = UiUtil.createProgressBarThreadWrapper(ViewPhotoActivity.this);
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            File tempFile = FileUtil.createTempFile(ViewPhotoActivity.this, "resize.tmp");
                                            tempFile.createNewFile();
                                            OutputStream output = null;
                                            try {
                                                output = new BufferedOutputStream(new SafeFileOutputStream(ViewPhotoActivity.this, tempFile));
                                                final Bitmap bitmap = imageZoomView.getImage();

                                                NativeImageProcessing.resizeBitmapToTempFile(bitmap, output, width, height, progressBar);
                                            } finally {
                                                if (output != null) {
                                                    output.close();
                                                }
                                            }

                                            // History and view updates are posted to the UI
                                            // thread, and the progress bar closes only after the
                                            // reload.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    history.add(new ViewPhotoHistoryItem(tempFile, width, height));
                                                    reloadBitmap();
                                                    progressBar.dismiss();
                                                }
                                            });
                                        } catch (Exception e) {
                                            Log.e(DEBUG_TAG, "Resize image error", e);
                                            showBackgroundError(progressBar, e);
                                        }
                                    }
                                });

                                thread.start();
                            }
                        };
                    }
                    // The popup opens with the current bitmap size as its starting values.
                    final Bitmap bitmap = imageZoomView.getImage();
                    imageSizePopup.show(bitmap.getWidth(), bitmap.getHeight());
                    cancelButtonCallStack.add(imageSizePopup);
                }
            });
        }

        final PopupMenu cropPopupMenu = new PopupMenu(ViewPhotoActivity.this, cropMenuItems, v);
        cropPopupMenu.showLikePopDownMenu();
    }

    /**
     * Rotates by 90, 180 or 270 degrees on a worker thread. 180 keeps the size, and the other
     * angles swap it; 4000x3000 turned by 90 is stored as 3000x4000.
     */
    protected void rotateImage(final int angle) {
        final ProgressBarThreadWrapper progressBar = UiUtil.createProgressBarThreadWrapper(this);
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final File tempFile = FileUtil.createTempFile(ViewPhotoActivity.this, "rotated.tmp");
                    tempFile.createNewFile();
                    // Size is read before rotating because the history entry must describe the
                    // output, derived from the input dimensions.
                    final Bitmap bitmap = imageZoomView.getImage();
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();
                    OutputStream outputStream = null;
                    try {
                        outputStream = new BufferedOutputStream(new SafeFileOutputStream(ViewPhotoActivity.this, tempFile));
                        NativeImageProcessing.rotateBitmapToTempFile(bitmap, outputStream, angle, progressBar);
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (angle == 180) {
                                history.add(new ViewPhotoHistoryItem(tempFile, width, height));
                            } else {
                                history.add(new ViewPhotoHistoryItem(tempFile, height, width));
                            }
                            reloadBitmap();
                            progressBar.dismiss();
                        }
                    });
                } catch (Exception e) {
                    Log.e("ViewPhotoActivity", "Error while rotation", e);
                    showBackgroundError(progressBar, e);
                }
            }
        };
        thread.start();
    }

    public void onRotateMenu(View v) {
        final LinkedList<PopupMenu.PopupMenuItem> rotateMenuItems = new LinkedList<PopupMenu.PopupMenuItem>();

        // While the straighten overlay is active the menu offers to apply its current angle or
        // cancel it.
        if (overlayControls instanceof BalanceOverlayControls) {
            final BalanceOverlayControls controls = (BalanceOverlayControls) overlayControls;

            final double angleOfRotationInDegrees = controls.getRotationAngleDegrees();
            // The title shows the overlay's angle in degrees.
            rotateMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.rotate_to_menu_item, angleOfRotationInDegrees), R.drawable.images_rotate_balance) {
                @Override
                public void onClick(View view) {
                    // Exact angles get special handling: 0 just closes the overlay, and 90, 180
                    // and 270 use the right-angle rotation path. Any other angle uses the
                    // arbitrary-angle rotation.
                    double angleOfRotation = controls.getRotationAngle();
                    if (angleOfRotation == 0) {
                        cancelCurrentOverlay();
                    } else if (angleOfRotation == 90) {
                        rotateImage(90);
                    } else if (angleOfRotation == 180) {
                        rotateImage(180);
                    } else if (angleOfRotation == 270) {
                        rotateImage(270);
                    } else {
                        // The sign from getInvert flips the rotation direction and, when negative,
                        // swaps output width and height.
                        int invert = controls.getInvert();
                        final Point p1 = controls.getP1();
                        final Point p2 = controls.getP2();
                        final Point p4 = controls.getP4();

                        final ProgressBarThreadWrapper progressBar = UiUtil.createProgressBarThreadWrapper(ViewPhotoActivity.this);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Output sides are the distances from p1 to p4 (width) and
                                    // from p1 to p2 (height), rounded by adding 0.5 before
                                    // truncation. p1 at (0,0) and p4 at (300,400) give width 500.
                                    final int width = (int) (Math.sqrt(Math.pow(p1.x - p4.x, 2) + Math.pow(p1.y - p4.y, 2)) + 0.5d);
                                    final int height = (int) (Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2)) + 0.5d);
                                    int outputWidth;
                                    int outputHeight;
                                    if (invert < 0) {
                                        outputWidth = height;
                                        outputHeight = width;
                                    } else {
                                        outputWidth = width;
                                        outputHeight = height;
                                    }

                                    final Bitmap bitmap = imageZoomView.getImage();

                                    final File tempFile = FileUtil.createTempFile(ViewPhotoActivity.this, "blanced.tmp");
                                    tempFile.createNewFile();
                                    OutputStream outputStream = null;
                                    try {
                                        outputStream = new BufferedOutputStream(new SafeFileOutputStream(ViewPhotoActivity.this, tempFile));
                                        // For a portrait bitmap the output sides are swapped once
                                        // more so the result keeps the source orientation.
                                        if (bitmap.getWidth() < bitmap.getHeight()) {
                                            int tmp = outputWidth;
                                            outputWidth = outputHeight;
                                            outputHeight = tmp;
                                        }
                                        NativeImageProcessing.rotateBitmapToAnyAngleTempFile(bitmap, outputStream, angleOfRotation * invert, outputWidth, outputHeight, progressBar);
                                    } finally {
                                        if (outputStream != null) {
                                            outputStream.close();
                                        }
                                    }

                                    // Copied into final locals because the UI runnable can only
                                    // capture final variables.
                                    final int threadOutputWidth = outputWidth;
                                    final int threadOutputHeight = outputHeight;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            history.add(new ViewPhotoHistoryItem(tempFile, threadOutputWidth, threadOutputHeight));
                                            reloadBitmap();
                                            progressBar.dismiss();
                                            // The overlay is cancelled only after the new image is
                                            // loaded, so the straighten guides stay up until the
                                            // result is visible.
                                            cancelCurrentOverlay();
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e("ViewPhotoActivity", "Balancing image error", e);
                                    showBackgroundError(progressBar, e);
                                }
                            }
                        };
                        Thread thread = new Thread(runnable);
                        thread.start();
                    }
                }
            });
            rotateMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.cancel_menu_item), R.drawable.navigation_cancel) {
                @Override
                public void onClick(View v) {
                    cancelCurrentOverlay();
                }
            });
        } else {
            // Counter-clockwise rotation is passed as 270 degrees clockwise.
            rotateMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.rotate_cw_90_menu_item), R.drawable.images_rotate_right) {
                @Override
                public void onClick(View v) {
                    rotateImage(90);
                }
            });
            rotateMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.rotate_ccw_90_menu_item), R.drawable.images_rotate_left) {
                @Override
                public void onClick(View v) {
                    rotateImage(270);
                }
            });
            rotateMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.rotate_180_menu_item), R.drawable.images_rotate_180) {
                @Override
                public void onClick(View v) {
                    rotateImage(180);
                }
            });
            rotateMenuItems.add(new PopupMenu.ProVersionPopupMenuItem(this, getString(R.string.strighten_menu_item), R.drawable.images_rotate_balance) {
                @Override
                public void onClick(View v) {
                    setNewOverlayControls(new BalanceOverlayControls(ViewPhotoActivity.this) {
                        @Override
                        public ImageZoomView getImageZoomView() {
                            return imageZoomView;
                        }
                    });
                    rotateMenuButton.setImageResource(R.drawable.images_rotate_active_more);
                }
            });

            rotateMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.flip_vertically_menu_item), R.drawable.images_flip_vertically) {
                @Override
                public void onClick(View view) {
                    final ProgressBarThreadWrapper progressBar = UiUtil.createProgressBarThreadWrapper(ViewPhotoActivity.this);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A vertical flip keeps the size, so the input dimensions are
                                // recorded unchanged.
                                final Bitmap bitmap = imageZoomView.getImage();
                                final int width = bitmap.getWidth();
                                final int height = bitmap.getHeight();

                                final File tempFile = FileUtil.createTempFile(ViewPhotoActivity.this, "flipped.tmp");
                                tempFile.createNewFile();
                                OutputStream output = null;
                                try {
                                    output = new BufferedOutputStream(new SafeFileOutputStream(ViewPhotoActivity.this, tempFile));
                                    NativeImageProcessing.flipVerticallyToFile(bitmap, output, progressBar);
                                } finally {
                                    if (output != null) {
                                        output.close();
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        history.add(new ViewPhotoHistoryItem(tempFile, width, height));
                                        reloadBitmap();
                                        progressBar.dismiss();
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("ViewPhotoActivity", "Error while flipping image vertically", e);
                                showBackgroundError(progressBar, e);
                            }

                        }
                    };
                    Thread thread = new Thread(runnable);
                    thread.start();
                }
            });

            rotateMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.flip_horizontally_menu_item), R.drawable.images_flip_horizontally) {
                @Override
                public void onClick(View view) {
                    final ProgressBarThreadWrapper progressBar = UiUtil.createProgressBarThreadWrapper(ViewPhotoActivity.this);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A horizontal flip also keeps the size.
                                final Bitmap bitmap = imageZoomView.getImage();
                                final int width = bitmap.getWidth();
                                final int height = bitmap.getHeight();

                                final File tempFile = FileUtil.createTempFile(ViewPhotoActivity.this, "flipped.tmp");
                                tempFile.createNewFile();
                                OutputStream output = null;
                                try {
                                    output = new BufferedOutputStream(new SafeFileOutputStream(ViewPhotoActivity.this, tempFile));
                                    NativeImageProcessing.flipHorizontallyToFile(bitmap, output, progressBar);
                                } finally {
                                    if (output != null) {
                                        output.close();
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        history.add(new ViewPhotoHistoryItem(tempFile, width, height));
                                        reloadBitmap();
                                        progressBar.dismiss();
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("ViewPhotoActivity", "Error while fipping image vertically", e);
                                showBackgroundError(progressBar, e);
                            }

                        }
                    };
                    Thread thread = new Thread(runnable);
                    thread.start();
                }
            });
        }
        final PopupMenu rotatePopupMenu = new PopupMenu(this, rotateMenuItems, v);
        rotatePopupMenu.showLikePopDownMenu();
    }

    /**
     * Each entry opens FilterActivity with the name of a different filter set.
     */
    public void onEffects(View v) {
        final LinkedList<PopupMenu.PopupMenuItem> photoEffectsItems = new LinkedList<PopupMenu.PopupMenuItem>();

        photoEffectsItems.add(new PopupMenu.PopupMenuItem(getString(R.string.basic_filters_menu_item), R.drawable.action_settings) {
            @Override
            public void onClick(View view) {
                openFiltersActivity("basicFilters");
            }
        });
        photoEffectsItems.add(new PopupMenu.PopupMenuItem(getString(R.string.color_filters_menu_item), R.drawable.action_settings) {
            @Override
            public void onClick(View view) {
                openFiltersActivity("colorFilters");
            }
        });
        photoEffectsItems.add(new PopupMenu.PopupMenuItem(getString(R.string.blurs_menu_item), R.drawable.action_settings) {
            @Override
            public void onClick(View view) {
                openFiltersActivity("blurFilters");
            }
        });
        final PopupMenu photoEffectsItemsPopupMenu = new PopupMenu(this, photoEffectsItems, v);
        photoEffectsItemsPopupMenu.showLikePopDownMenu();
    }

    /**
     * Closes any overlay, captures the view as drawn and crops the visible area into a preview
     * temp file for FilterActivity. The extras carry the preview size, the filter set and
     * previewZoom. Failures are only logged and nothing opens.
     */
    protected void openFiltersActivity(String filtersSet) {
        try {
            cancelCurrentOverlay();

            final Intent intent = new Intent(this, FilterActivity.class);

            // The drawing cache holds the view as rendered, zoom included, so the preview matches
            // what is on screen.
            imageZoomView.buildDrawingCache();
            final Bitmap drawingCache = imageZoomView.getDrawingCache();

            Rect sourceRect = imageZoomView.getSourceRect();
            Rect destinationRect = imageZoomView.getDestinationRect();
            final File previewTempFile = FileUtil.createTempFile(ViewPhotoActivity.this, "preview.tmp");
            final OutputStream output = new BufferedOutputStream(new SafeFileOutputStream(ViewPhotoActivity.this, previewTempFile));
            try {
                // Crops by the destination rectangle, the part of the view the image occupies, in
                // the order top, right, bottom, left.
                NativeImageProcessing.cropBitmapToTempFile(drawingCache, destinationRect.top, destinationRect.right, destinationRect.bottom, destinationRect.left, output, null);
            } finally {
                output.close();
            }

            final int width = destinationRect.right - destinationRect.left;
            final int height = destinationRect.bottom - destinationRect.top;
            intent.putExtra("width", width);
            intent.putExtra("height", height);
            intent.putExtra("filtersSet", filtersSet);
            // Ratio of on-screen size to bitmap size for the visible region; 540 view pixels
            // showing 1080 bitmap pixels give 0.5.
            intent.putExtra("previewZoom", ((float) destinationRect.width()) / ((float) sourceRect.width()));
            intent.setData(Uri.fromFile(previewTempFile));
            startActivityForResult(intent, 555);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "Create effectes preview", e);
        }
    }

    /**
     * The menu has three modes: a drop overlay with tools for the selected text or image item plus
     * apply and cancel, a marker overlay with its tools, or neither, offering to start a marker,
     * text or image.
     */
    public void onTextMenu(final View v) {
        final LinkedList<PopupMenu.PopupMenuItem> items = new LinkedList<PopupMenu.PopupMenuItem>();

        if (overlayControls instanceof DropDrawableOverlayControls) {
            final DropDrawableOverlayControls drawableOverlayControls = (DropDrawableOverlayControls) overlayControls;
            // Text-specific tools appear only when the selected drop item is a text item.
            if (drawableOverlayControls.getCurrentlySelected() instanceof DropOverlayTextItem) {
                final DropOverlayTextItem dropOverlayTextItem = (DropOverlayTextItem) drawableOverlayControls.getCurrentlySelected();
                items.add(new PopupMenu.PopupMenuItem(getString(R.string.text_editor_menu_item), R.drawable.content_edit) {
                    @Override
                    public void onClick(View view) {
                        openTextEditorPopupToEditTextItem(dropOverlayTextItem);
                    }
                });
                items.add(new PopupMenu.PopupMenuItem(getString(R.string.font_face_menu_item), R.drawable.icon_text_font) {
                    @Override
                    public void onClick(View view) {
                        final LinkedList<PopupMenu.PopupMenuItem> popupMenuItems = new LinkedList<PopupMenu.PopupMenuItem>();
                        popupMenuItems.add(new PopupMenu.PopupMenuItem(ViewPhotoActivity.this.getString(R.string.sans_serif_menu_item), R.drawable.blank_item) {
                            @Override
                            public void onClick(View v) {
                                dropOverlayTextItem.setTypeFace(Typeface.SANS_SERIF);
                                imageZoomView.invalidate();
                            }
                        });
                        popupMenuItems.add(new PopupMenu.PopupMenuItem(ViewPhotoActivity.this.getString(R.string.serif_menu_item), R.drawable.blank_item) {
                            @Override
                            public void onClick(View v) {
                                dropOverlayTextItem.setTypeFace(Typeface.SERIF);
                                imageZoomView.invalidate();
                            }
                        });
                        popupMenuItems.add(new PopupMenu.PopupMenuItem(ViewPhotoActivity.this.getString(R.string.monospace_menu_item), R.drawable.blank_item) {
                            @Override
                            public void onClick(View v) {
                                dropOverlayTextItem.setTypeFace(Typeface.MONOSPACE);
                                imageZoomView.invalidate();
                            }
                        });

                        popupMenuItems.add(new PopupMenu.PopupMenuItem(ViewPhotoActivity.this.getString(R.string.font_gallery_menu_item), R.drawable.blank_item) {
                            @Override
                            public void onClick(View v) {
                                openFontGalleryPopup(dropOverlayTextItem);
                            }
                        });
                        final PopupMenu popupMenu = new PopupMenu(ViewPhotoActivity.this, popupMenuItems, v);
                        popupMenu.showLikePopDownMenu();
                    }
                });
                items.add(new PopupMenu.PopupMenuItem(getString(R.string.font_style_menu_item), R.drawable.icon_font_style) {
                    @Override
                    public void onClick(View view) {
                        final LinkedList<PopupMenu.PopupMenuItem> popupMenuItems = new LinkedList<PopupMenu.PopupMenuItem>();
                        popupMenuItems.add(new PopupMenu.PopupMenuItem(ViewPhotoActivity.this.getString(R.string.bold_menu_item),
                                dropOverlayTextItem.isBold() ? R.drawable.navigation_accept : R.drawable.blank_item) {
                            @Override
                            public void onClick(View v) {
                                dropOverlayTextItem.setBold(!dropOverlayTextItem.isBold());
                                imageZoomView.invalidate();
                            }
                        });
                        popupMenuItems.add(new PopupMenu.PopupMenuItem(ViewPhotoActivity.this.getString(R.string.italic_menu_item),
                                dropOverlayTextItem.isItalic() ? R.drawable.navigation_accept : R.drawable.blank_item) {
                            @Override
                            public void onClick(View v) {
                                dropOverlayTextItem.setItalic(!dropOverlayTextItem.isItalic());
                                imageZoomView.invalidate();
                            }
                        });
                        popupMenuItems.add(new PopupMenu.PopupMenuItem(ViewPhotoActivity.this.getString(R.string.underline_menu_item),
                                dropOverlayTextItem.isUnderline() ? R.drawable.navigation_accept : R.drawable.blank_item) {
                            @Override
                            public void onClick(View v) {
                                dropOverlayTextItem.setUnderline(!dropOverlayTextItem.isUnderline());
                                imageZoomView.invalidate();
                            }
                        });
                        popupMenuItems.add(new PopupMenu.PopupMenuItem(ViewPhotoActivity.this.getString(R.string.strike_menu_item),
                                dropOverlayTextItem.isStrike() ? R.drawable.navigation_accept : R.drawable.blank_item) {
                            @Override
                            public void onClick(View v) {
                                dropOverlayTextItem.setStrike(!dropOverlayTextItem.isStrike());
                                imageZoomView.invalidate();
                            }
                        });
                        final PopupMenu popupMenu = new PopupMenu(ViewPhotoActivity.this, popupMenuItems, v);
                        popupMenu.showLikePopDownMenu();
                    }
                });
                items.add(new PopupMenu.PopupMenuItem(getString(R.string.color_menu_item), R.drawable.icon_text_color) {
                    @Override
                    public void onClick(View view) {
                        openTextColorPopup(dropOverlayTextItem, v);
                    }
                });
                {
                    // The title reflects whether the size popup is showing when the menu is built,
                    // and the click checks again before toggling.
                    String sizeTitle;
                    if (fontSizePopup != null && fontSizePopup.getContentView().isShown()) {
                        sizeTitle = getString(R.string.hide_font_size_selector_menu_item);
                    } else {
                        sizeTitle = getString(R.string.show_font_size_selector_menu_item);
                    }
                    items.add(new PopupMenu.PopupMenuItem(sizeTitle, R.drawable.icon_text_size) {
                        @Override
                        public void onClick(View v) {
                            if (fontSizePopup != null && fontSizePopup.getContentView().isShown()) {
                                fontSizePopup.onCancel();
                            } else {
                                openHorizontalFontSizeControls(dropOverlayTextItem);
                            }
                        }
                    });
                }
                items.add(new PopupMenu.PopupMenuItem(getString(R.string.remove_selected_menu_item), R.drawable.content_discard) {
                    @Override
                    public void onClick(View view) {
                        // Removes whatever is selected at click time.
                        drawableOverlayControls.removeItem(drawableOverlayControls.getCurrentlySelected());
                        imageZoomView.invalidate();
                    }
                });
            } else if (drawableOverlayControls.getCurrentlySelected() instanceof DropOverlayDrawableItem) {
                // Image items get flip and remove instead of text tools.
                items.add(new PopupMenu.PopupMenuItem(getString(R.string.flip_menu_item), R.drawable.images_flip_horizontally) {
                    @Override
                    public void onClick(View view) {
                        drawableOverlayControls.flipSelected();
                        imageZoomView.invalidate();
                    }
                });
                items.add(new PopupMenu.PopupMenuItem(getString(R.string.remove_selected_menu_item), R.drawable.content_discard) {
                    @Override
                    public void onClick(View view) {
                        drawableOverlayControls.removeItem(drawableOverlayControls.getCurrentlySelected());
                        imageZoomView.invalidate();
                    }
                });
            }
            items.add(new PopupMenu.PopupMenuItem(getString(R.string.apply_menu_item), R.drawable.navigation_accept) {
                @Override
                public void onClick(View v) {
                    try {
                        // apply() runs first, then the whole current bitmap is written out. A
                        // full-rectangle crop (top 0, right width, bottom height, left 0) copies
                        // every pixel into the temp file.
                        drawableOverlayControls.apply();

                        final File tempFile = FileUtil.createTempFile(ViewPhotoActivity.this, "drop.tmp");
                        tempFile.createNewFile();
                        final Bitmap bitmap = imageZoomView.getImage();
                        OutputStream output = null;
                        try {
                            output = new BufferedOutputStream(new SafeFileOutputStream(ViewPhotoActivity.this, tempFile));
                            NativeImageProcessing.cropBitmapToTempFile(bitmap, 0, bitmap.getWidth(), bitmap.getHeight(), 0, output, null);
                        } finally {
                            output.close();
                        }

                        // No reload here: the view already shows this bitmap, and the file only
                        // backs the undo history.
                        history.add(new ViewPhotoHistoryItem(tempFile, bitmap.getWidth(), bitmap.getHeight()));

                        // The font-size popup is closed before the overlay goes, so it cannot
                        // outlive the text items it edits.
                        if (fontSizePopup != null) {
                            fontSizePopup.onCancel();
                        }

                        cancelCurrentOverlay();
                    } catch (Exception e) {
                        Log.e("ViewPhotoActivity", "Save bitmap after add text", e);
                    }

                }
            });
            items.add(new PopupMenu.PopupMenuItem(getString(R.string.cancel_menu_item), R.drawable.content_remove) {
                @Override
                public void onClick(View view) {
                    if (fontSizePopup != null) {
                        fontSizePopup.onCancel();
                    }
                    cancelCurrentOverlay();
                }
            });
            // Add text also appears here, so more text can be added to the open overlay.
            items.add(createAddTextPopupMenuItem());

            items.add(new PopupMenu.PopupMenuItem(getString(R.string.add_image_menu_item), R.drawable.content_new_picture) {
                @Override
                public void onClick(View view) {
                    final LinkedList<PopupMenu.PopupMenuItem> popupMenuItems = new LinkedList<PopupMenu.PopupMenuItem>();
                    createDropFromExternalImageGalleries(popupMenuItems);
                    final PopupMenu popupMenu = new PopupMenu(ViewPhotoActivity.this, popupMenuItems, v);
                    popupMenu.showLikePopDownMenu();
                }
            });
        } else if (overlayControls instanceof MarkerOverlayControls) {
            final MarkerOverlayControls markerOverlayControls = (MarkerOverlayControls) overlayControls;

            items.add(new PopupMenu.PopupMenuItem(getString(R.string.color_menu_item), R.drawable.icon_text_color) {
                @Override
                public void onClick(View view) {
                    openMarkerColorPopup(markerOverlayControls, v);
                }
            });

            // The title reads "Hide" or "Show" depending on whether the marker size popup is on
            // screen when the menu is built.
            String markerSizePopupTitle = (markerSizePopup != null && markerSizePopup.getContentView().isShown() ? "Hide" : "Show") + " marker size selector";
            items.add(new PopupMenu.PopupMenuItem(markerSizePopupTitle, R.drawable.icon_text_size) {
                @Override
                public void onClick(View v) {
                    if (markerSizePopup != null && markerSizePopup.getContentView().isShown()) {
                        markerSizePopup.onCancel();
                    } else {
                        openHorizontalMarkerSizeControls(markerOverlayControls);
                    }
                }
            });

            items.add(new PopupMenu.PopupMenuItem(getString(R.string.apply_menu_item), R.drawable.navigation_accept) {
                @Override
                public void onClick(View v) {
                    try {
                        // Unlike the drop overlay, the marker overlay is cancelled before the
                        // bitmap is written to the temp file.
                        markerOverlayControls.apply();

                        if (markerSizePopup != null) {
                            markerSizePopup.onCancel();
                        }

                        cancelCurrentOverlay();

                        final Bitmap bitmap = imageZoomView.getImage();
                        final File tempFile = FileUtil.createTempFile(ViewPhotoActivity.this, "text.tmp");
                        tempFile.createNewFile();
                        OutputStream output = new BufferedOutputStream(new SafeFileOutputStream(ViewPhotoActivity.this, tempFile));
                        try {
                            NativeImageProcessing.cropBitmapToTempFile(bitmap, 0, bitmap.getWidth(), bitmap.getHeight(), 0, output, null);
                        } finally {
                            output.close();
                        }

                        history.add(new ViewPhotoHistoryItem(tempFile, bitmap.getWidth(), bitmap.getHeight()));

                        // Redraws because the overlay was detached and the changes are now in the
                        // bitmap.
                        imageZoomView.invalidate();
                    } catch (Exception e) {
                        Log.e("ViewPhotoActivity", "Save bitmap after add text", e);
                    }

                }
            });
            items.add(new PopupMenu.PopupMenuItem(getString(R.string.cancel_menu_item), R.drawable.content_remove) {
                @Override
                public void onClick(View view) {
                    if (markerSizePopup != null) {
                        markerSizePopup.onCancel();
                    }
                    cancelCurrentOverlay();
                }
            });
        } else {
            items.add(new PopupMenu.PopupMenuItem(getString(R.string.add_marker_menu_item), R.drawable.icon_marker) {
                @Override
                public void onClick(View view) {
                    // Starting a marker replaces any other overlay and marks the text button
                    // active.
                    setNewOverlayControls(new MarkerOverlayControls() {
                        @Override
                        public ImageZoomView getImageZoomView() {
                            return imageZoomView;
                        }
                    });

                    textMenuButton.setImageResource(R.drawable.icon_marker_more_active);
                }
            });
            items.add(createAddTextPopupMenuItem());

            items.add(new PopupMenu.PopupMenuItem(getString(R.string.add_image_menu_item), R.drawable.content_new_picture) {
                @Override
                public void onClick(View view) {
                    final LinkedList<PopupMenu.PopupMenuItem> popupMenuItems = new LinkedList<PopupMenu.PopupMenuItem>();
                    createDropFromExternalImageGalleries(popupMenuItems);
                    final PopupMenu popupMenu = new PopupMenu(ViewPhotoActivity.this, popupMenuItems, v);
                    popupMenu.showLikePopDownMenu();
                }
            });
        }

        final PopupMenu popupMenu = new PopupMenu(this, items, v);
        popupMenu.showLikePopDownMenu();
    }

    /**
     * Reuses an open drop overlay, or creates and attaches one, then opens the text editor to add
     * a new text item. Toolbar icons are reset afterwards; a text icon appears once a text item is
     * selected.
     */
    private PopupMenu.PopupMenuItem createAddTextPopupMenuItem() {
        return new PopupMenu.PopupMenuItem(getString(R.string.add_text_menu_item), R.drawable.icon_text_edit) {
            @Override
            public void onClick(View view) {
                if (overlayControls instanceof DropDrawableOverlayControls) {
                    final DropDrawableOverlayControls dropDrawableOverlayControls = (DropDrawableOverlayControls) overlayControls;
                    openTextEditorPopupToCreateNewTextItem(dropDrawableOverlayControls);
                } else {
                    final DropDrawableOverlayControls dropDrawableOverlayControls = createDropDrawableOverlayControls();
                    setNewOverlayControls(dropDrawableOverlayControls);
                    dropDrawableOverlayControls.init();
                    openTextEditorPopupToCreateNewTextItem(dropDrawableOverlayControls);
                    cleanToolbarActiveItems();
                }
            }
        };
    }

    /**
     * Builds a drop overlay tied to this view. On selection the text button icon shows whether
     * text or an image is selected, and the font-size popup is pointed at a selected text item.
     */
    private DropDrawableOverlayControls createDropDrawableOverlayControls() {
        return new DropDrawableOverlayControls(this) {
            @Override
            public ImageZoomView getImageZoomView() {
                return imageZoomView;
            }

            @Override
            public void onOverlayItemSelect(DropOverlayItem overlayItem) {
                if (overlayItem instanceof DropOverlayTextItem) {
                    textMenuButton.setImageResource(R.drawable.icon_text_edit_more_active);
                    setFontSizePopupDropOverlayTextItem((DropOverlayTextItem) overlayItem);
                } else if (overlayItem instanceof DropOverlayDrawableItem) {
                    textMenuButton.setImageResource(R.drawable.icon_smile_active_more);
                }
            }
        };
    }

    /**
     * Adds one menu item per installed activity that handles the external-gallery action. Each
     * click aims the shared intent at that activity and starts it with request code 778. When none
     * are installed, one item opens a store listing through ACTION_VIEW instead.
     */
    protected void createDropFromExternalImageGalleries(LinkedList<PopupMenu.PopupMenuItem> popupMenuItems) {
        final PackageManager pm = getPackageManager();
        final Intent intent = new Intent("android.intent.action.CameraManiaExternalImageGallery");
        final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        for (final ResolveInfo info : activities) {
            final Drawable drawableIcon = info.loadIcon(pm);
            final String label = info.loadLabel(pm).toString();

            popupMenuItems.add(new PopupMenu.PopupMenuItem(label, drawableIcon) {
                @Override
                public void onClick(View v) {
                    // The same Intent object serves every item, so the target component is set at
                    // click time, just before launching.
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    intent.putExtra("actionBar", showActionBar ? "show" : "hide");
                    startActivityForResult(intent, EXTERNAL_GALLERY_INTENT_REQUEST_CODE);
                }
            });
        }

        if (activities.isEmpty()) {
            popupMenuItems.add(new PopupMenu.PopupMenuItem(getString(R.string.get_rage_comics_gallery_menu_item), R.drawable.blank_item) {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                    startActivity(browserIntent);
                }
            });
        }
    }

    /**
     * The color picker starts at the marker's current color, and each change is applied and
     * redrawn at once.
     */
    protected void openMarkerColorPopup(final MarkerOverlayControls markerOverlayControls, View v) {
        final ColorPickerPopup colorPickerPopup = new ColorPickerPopup(this) {
            @Override
            protected void updateColor(int color) {
                markerOverlayControls.setColor(color);
                imageZoomView.invalidate();
            }
        };
        colorPickerPopup.setColor(markerOverlayControls.getColor());
        colorPickerPopup.openDropDown(v);
    }

    /**
     * Created once and reused. updateSize checks that a marker overlay is still attached, because
     * the popup can stay open while overlays change.
     */
    protected void openHorizontalMarkerSizeControls(MarkerOverlayControls markerOverlayControls) {
        if (markerSizePopup == null) {
            markerSizePopup = new ViewPhotoMarkerSizePopup(this) {
                @Override
                protected void updateSize(int size) {
                    if (overlayControls instanceof MarkerOverlayControls) {
                        ((MarkerOverlayControls) overlayControls).setSize(size);
                    }
                }

                @Override
                public void onCancel() {
                    cancelButtonCallStack.remove(this);
                    super.onCancel();
                }
            };
        }
        markerSizePopup.show(markerOverlayControls.getSize());
        cancelButtonCallStack.add(markerSizePopup);
    }

    /**
     * Created once and reused; Back closes it through the popup stack.
     */
    private void openFontGalleryPopup(DropOverlayTextItem textItem) {
        if (fontGallery == null) {
            fontGallery = new ViewPhotoFontGallery(this) {
                @Override
                public void onCancel() {
                    cancelButtonCallStack.remove(this);
                    super.onCancel();
                }
            };
        }
        fontGallery.show(textItem);
        cancelButtonCallStack.add(fontGallery);
    }

    /**
     * Any open text editor is cancelled first so only one is active. A new popup is built each
     * time because its callback is bound to this overlay. Each onUpdateText call adds a new text
     * item styled by the chosen example, when one is chosen.
     */
    protected void openTextEditorPopupToCreateNewTextItem(final DropDrawableOverlayControls dropDrawableOverlayControls) {
        if (textEditorPopup != null) {
            textEditorPopup.onCancel();
        }
        textEditorPopup = new TextEditorPopup(this) {
            @Override
            public void onCancel() {
                cancelButtonCallStack.remove(this);
                super.onCancel();
            }

            @Override
            protected void onUpdateText(String text, ExampleStyle selectedStyleItem) {
                final DropOverlayTextItem textItem = new DropOverlayTextItem(dropDrawableOverlayControls);
                textItem.setText(text);
                if (selectedStyleItem != null) {
                    selectedStyleItem.configure(activity, textItem);
                }
                dropDrawableOverlayControls.addDropOverlayItem(textItem);
            }
        };

        // Starts with empty text because a new item is being created.
        textEditorPopup.show("");
        cancelButtonCallStack.add(textEditorPopup);
    }

    /**
     * Same pattern as creating a text item, but the callback rewrites the given item's text and
     * style, and the editor starts with the item's current text.
     */
    protected void openTextEditorPopupToEditTextItem(final DropOverlayTextItem textItem) {
        if (textEditorPopup != null) {
            textEditorPopup.onCancel();
        }
        textEditorPopup = new TextEditorPopup(this) {
            @Override
            public void onCancel() {
                cancelButtonCallStack.remove(this);
                super.onCancel();
            }

            @Override
            protected void onUpdateText(String text, ExampleStyle selectedStyleItem) {
                textItem.setText(text);
                if (selectedStyleItem != null) {
                    selectedStyleItem.configure(activity, textItem);
                }
            }
        };

        textEditorPopup.show(textItem.getText());
        cancelButtonCallStack.add(textEditorPopup);
    }

    /**
     * The picker starts at the text item's color and redraws on each change.
     */
    protected void openTextColorPopup(final DropOverlayTextItem textItem, View v) {
        final ColorPickerPopup colorPickerPopup = new ColorPickerPopup(this) {
            @Override
            protected void updateColor(int color) {
                textItem.setTextColor(color);
                imageZoomView.invalidate();
            }
        };
        colorPickerPopup.setColor(textItem.getTextColor());
        colorPickerPopup.openDropDown(v);
    }

    public void setFontSizePopupDropOverlayTextItem(DropOverlayTextItem fontSizePopupDropOverlayTextItem) {
        this.fontSizePopupDropOverlayTextItem = fontSizePopupDropOverlayTextItem;
    }

    /**
     * Retargets the shared font-size popup, then shows it with the item's size. updateSize reads
     * the field rather than this parameter, so it keeps following the item selected later.
     */
    protected void openHorizontalFontSizeControls(DropOverlayTextItem textItem) {
        setFontSizePopupDropOverlayTextItem(textItem);
        if (fontSizePopup == null) {
            fontSizePopup = new ViewActivityFontSizePopup(this) {
                @Override
                protected void updateSize(int fontSize) {
                    fontSizePopupDropOverlayTextItem.setFontSize(fontSize);
                    imageZoomView.invalidate();
                }

                @Override
                public void onCancel() {
                    cancelButtonCallStack.remove(this);
                    super.onCancel();
                }
            };
        }
        fontSizePopup.show(textItem.getFontSize());
        cancelButtonCallStack.add(fontSizePopup);
    }

    /**
     * Request code for external gallery results, kept apart from 555, which is used for filter
     * results.
     */
    public static final int EXTERNAL_GALLERY_INTENT_REQUEST_CODE = 778;
}
