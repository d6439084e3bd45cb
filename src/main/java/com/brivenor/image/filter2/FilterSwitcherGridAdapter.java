/*
 * Supplies a grid of filter thumbnails, each showing a filter's effect or icon on a scaled copy of
 * one preview bitmap. Each item caches its finished thumbnail in preview. getView fills a row from
 * that cache, from a drawable icon drawn over the preview, or by running the filter on the shared
 * executor. A filter's result comes back through onCompleteBitmap or onCompleteFile and is posted
 * to the UI thread. createIcon turns an image into a rounded, shadowed tile, and the recycled flag
 * guarded by recycledLock lets destroy free all bitmaps while pending jobs and UI posts skip their
 * work.
 */
package com.brivenor.image.filter2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivenor.ImageUtil;
import com.brivenor.R;
import com.brivenor.UiUtil;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.tools.NativeImageProcessing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class FilterSwitcherGridAdapter extends BaseAdapter {
    /**
     * Runs the filter jobs submitted by getView; this class never shuts it down.
     */
    private ExecutorService imageProcessingExecutorService;

    /**
     * Row holder stored as the inflated row's tag; filterItem records which item the row currently
     * shows, so late filter results can tell whether the row was reused for another item.
     */
    public class FilterSwitcherViewAdapter {
        public TextView captionTextView;
        public ImageView imageView;
        public ImageFilterItem filterItem;
    }

    /**
     * One filter plus its cached thumbnail, which stays null until a thumbnail has been built and
     * is recycled and cleared by destroy.
     */
    public class ImageFilterItem {
        AbstractImageFilter filter;
        Bitmap preview;
    }

    /**
     * Pixel sizes derived from screen density in the constructor; thumbOffset is the margin
     * createIcon adds around each tile to hold the shadow.
     */
    private int thumbOffset;
    private int shadowRadius;
    private int roundedCorners;
    private int columnWidth;

    private Activity activity;
    /**
     * Built once in the constructor in filter order; getView indexes it by position, and get on a
     * LinkedList walks the list.
     */
    private List<ImageFilterItem> items = new LinkedList<ImageFilterItem>();
    private float previewZoom;
    /**
     * Scaled source every thumbnail starts from; it is null after destroy.
     */
    private Bitmap previewInitialBitmap;

    private Paint shadowPaint;

    /**
     * Guards recycled: destroy sets it and callRunnable checks it while holding this lock, so a
     * filter job and destroy never overlap.
     */
    private Integer recycledLock = new Integer(0);
    private boolean recycled = false;

    public FilterSwitcherGridAdapter(Activity activity, int width, GridView gridView, Bitmap previewInitialBitmap, float previewZoom, List<AbstractImageFilter> filters, ExecutorService imageProcessingExecutorService) {
        this.activity = activity;

        for(AbstractImageFilter filter: filters) {
            ImageFilterItem item = new ImageFilterItem();
            item.filter = filter;
            this.items.add(item);
        }


        this.previewZoom = previewZoom;
        this.imageProcessingExecutorService = imageProcessingExecutorService;

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Aims at about 100 dp per column: width 1080 px at density 3 gives 1080 / 300 = 3.6,
        // rounded to 4 columns, and columnWidth becomes 1080 / 4 = 270.
        int numColumns = Math.round( width / (100 * metrics.density));

        gridView.setNumColumns(numColumns);
        columnWidth = (int) Math.floor((width /numColumns));

        // At density 3 these give 11, 11 and 12 pixels (Math.round of 10.5, 10.5 and 12).
        thumbOffset =  Math.round(3.5f * metrics.density);
        shadowRadius =  Math.round(3.5f * metrics.density);
        roundedCorners =  Math.round(4f * metrics.density);


        // The target leaves room for the thumbOffset margin createIcon adds on each side: with the
        // numbers above it is 270 - 22 = 248, and a 248 px tile grows back to 270.
        this.previewInitialBitmap = ImageUtil.scaleImage(previewInitialBitmap, columnWidth - thumbOffset * 2);

        // The shadow layer draws a black blur of radius shadowRadius, offset one pixel right and
        // down, behind anything drawn with this paint; createIcon uses it for the tile shadow.
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias( true );
        shadowPaint.setShadowLayer( shadowRadius, 1.0f, 1.0f, Color.BLACK);
    }



    /**
     * Call once, when the grid is done with the adapter. Taking the lock waits for any filter job
     * running in callRunnable; afterwards every cached preview and the scaled source are recycled,
     * and later jobs and UI posts see recycled and do nothing.
     */
    public void destroy() {
        Log.d("Filter switcher", "Destroy invoked");
        synchronized (recycledLock) {
            Log.d("Filter switcher", "recycled = true");
            recycled = true;
            for(ImageFilterItem item: items) {
                if (item.preview != null) {
                    item.preview.recycle();
                    item.preview = null;
                }
            }

            previewInitialBitmap.recycle();
            previewInitialBitmap = null;

        }
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * Reuses the holder of convertView when given; otherwise inflates a row and makes its image
     * columnWidth square. The row is then bound to its item and filled by the first matching case:
     * a cached preview, an icon-complete resource (icon drawn over the preview, no tile), an icon
     * resource (icon drawn over the preview, then made into a tile), or else a background filter
     * job with the image cleared until the result arrives.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View retval;
        final FilterSwitcherViewAdapter viewAdapter;
        if (convertView == null) {
            LayoutInflater li = activity.getLayoutInflater();
            retval = li.inflate(R.layout.filter_filterselectgrid_item, null);

            viewAdapter = new FilterSwitcherViewAdapter();
            viewAdapter.captionTextView = (TextView)retval.findViewById(R.id.caption);
            viewAdapter.imageView = (ImageView)retval.findViewById(R.id.image);
            viewAdapter.imageView.getLayoutParams().width = columnWidth;
            viewAdapter.imageView.getLayoutParams().height = columnWidth;

            // Keeping the holder as the tag lets reused rows skip findViewById.
            retval.setTag(viewAdapter);

        } else {
            retval = convertView;
            viewAdapter = (FilterSwitcherViewAdapter)retval.getTag();
        }

        final ImageFilterItem filterItem = items.get(position);
        // Set before any filter job starts, so completion callbacks can compare it and drop
        // results for a row that has since moved to another item.
        viewAdapter.filterItem = filterItem;
        viewAdapter.captionTextView.setText(activity.getString(filterItem.filter.getName()));
        if (filterItem.preview != null) {
            viewAdapter.imageView.setImageBitmap(filterItem.preview);
        } else {
            if (filterItem.filter.getIconCompleteRes() != 0) {
                try {
                    // The icon is drawn onto the bitmap returned here, which is then shown and
                    // cached as the item's preview.
                    Bitmap copyCornersBitmap = Bitmap.createBitmap(previewInitialBitmap);
                    try {
                        Drawable drawable = activity.getResources().getDrawable(filterItem.filter.getIconRes());
                        Canvas canvas = new Canvas(copyCornersBitmap);
                        // Stretches the drawable over the whole thumbnail.
                        drawable.setBounds(0, 0, copyCornersBitmap.getWidth(), copyCornersBitmap.getHeight());
                        drawable.draw(canvas);

                    } catch (Exception e) {
                        Log.e("Filter switcher", "Cant add filer icon", e);
                    }

                    viewAdapter.imageView.setImageBitmap(copyCornersBitmap);
                    filterItem.preview = copyCornersBitmap;
                }catch (OutOfMemoryError e) {
                    UiUtil.okAlertDialog(activity, "Sorry, all available memory is taken");
                }
            } else if (filterItem.filter.getIconRes() != 0) {
                try {
                    Bitmap copyCornersBitmap = Bitmap.createBitmap(previewInitialBitmap);
                    try {
                        Drawable drawable = activity.getResources().getDrawable(filterItem.filter.getIconRes());
                        Canvas canvas = new Canvas(copyCornersBitmap);
                        drawable.setBounds(0, 0, copyCornersBitmap.getWidth(), copyCornersBitmap.getHeight());
                        drawable.draw(canvas);

                    } catch (Exception e) {
                        Log.e("Filter switcher", "Cant add filer icon", e);
                    }

                    // createIcon recycles copyCornersBitmap, so only the returned tile is kept.
                    Bitmap compositeCornersBitmap = createIcon(copyCornersBitmap);

                    viewAdapter.imageView.setImageBitmap(compositeCornersBitmap);
                    filterItem.preview = compositeCornersBitmap;
                }catch (OutOfMemoryError e) {
                    UiUtil.okAlertDialog(activity, "Sorry, all available memory is taken");
                }
            } else {
                // Clears any image left from the row's previous item while the filter runs.
                viewAdapter.imageView.setImageBitmap(null);
                // The filter builds a job for the scaled source at previewZoom; the handler
                // supplies no progress bar and routes the result to onCompleteBitmap or
                // onCompleteFile.
                Runnable runnable = filterItem.filter.process(activity, previewInitialBitmap, null, previewZoom, false, null, new ImageProcessingHandler() {
                    @Override
                    public IProgressBar createProgressBar() {
                        return null;
                    }

                    @Override
                    public void onBeforeApply() {

                    }


                    @Override
                    public void complete(final Bitmap bitmap) {
                        onCompleteBitmap(bitmap, viewAdapter, filterItem);
                    }

                    @Override
                    public void complete(File bitmapFile) {
                        onCompleteFile(bitmapFile, viewAdapter, filterItem);
                    }

                });

                // The job runs on the executor through callRunnable, so it is skipped if destroy
                // has already run.
                imageProcessingExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        callRunnable(runnable);
                    }
                });
            }
        }

        return retval;
    }

    /**
     * Runs the job while holding recycledLock, which makes destroy wait for it and makes any job
     * starting after destroy do nothing.
     */
    protected void callRunnable(Runnable runnable) {
        Log.d("Filter switcher", "callRunnable");
        synchronized (recycledLock) {
           if (!recycled) {
               Log.d("Filter switcher", "callRunnable run()");
               runnable.run();
           } else {
               Log.d("Filter switcher", "callRunnable cancelled");
           }
        }
    }

    /**
     * Reads a filter result written to a file into a new bitmap with the scaled source's size and
     * config, through NativeImageProcessing. If the row is still bound to this item, the bitmap is
     * shown and cached on the UI thread; otherwise it is neither shown nor cached. Failures are
     * logged, and the stream is closed in finally.
     */
    protected void onCompleteFile(final File bitmapFile, final FilterSwitcherViewAdapter viewAdapter, final ImageFilterItem filterItem) {
        if (!recycled) {
            InputStream fis = null;
            try {
                fis = new FileInputStream(bitmapFile);
                final Bitmap filteredBitmap = Bitmap.createBitmap(previewInitialBitmap.getWidth(), previewInitialBitmap.getHeight(), previewInitialBitmap.getConfig());
                NativeImageProcessing.loadTempFileToBitmap(fis, filteredBitmap);

                if (viewAdapter.filterItem == filterItem) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because destroy may run between
                            // posting and running.
                            if (!recycled) {
                                viewAdapter.imageView.setImageBitmap(filteredBitmap);
                                filterItem.preview = filteredBitmap;
                            }
                        }
                    });
                }

            } catch (Exception e) {
                Log.e("FilterSwitcherGridAdapter", "Error on complete with file" ,e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e("FilterSwitcherGridAdapter", "Error on complete with file, close stream" ,e);
                    }
                }
            }


        }
    }

    /**
     * Handles a filter result given as a bitmap. If the row still shows this item, it draws the
     * filter's over-icon on the bitmap when there is one, turns it into a tile and posts the tile
     * to the UI thread to show and cache. In that case the given bitmap is drawn on and then
     * recycled by createIcon.
     */
    protected void onCompleteBitmap(Bitmap bitmap, final FilterSwitcherViewAdapter viewAdapter, final ImageFilterItem filterItem) {
        if (!recycled) {
            if (viewAdapter.filterItem == filterItem) {

                int overFilterIconRes = filterItem.filter.getOverFilterIconRes();
                if (overFilterIconRes != 0) {
                    Drawable drawable = activity.getResources().getDrawable(overFilterIconRes);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    drawable.draw(canvas);
                }

                Bitmap compositeCornersBitmap = createIcon(bitmap);


                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!recycled) {
                            viewAdapter.imageView.setImageBitmap(compositeCornersBitmap);
                            filterItem.preview = compositeCornersBitmap;
                        }
                    }
                });
            }
        }
    }



    /**
     * Makes a tile 2 * thumbOffset larger than the input, so a 248 x 248 input gives a 270 x 270
     * tile. The input is clipped to a rounded rectangle with corner radius roundedCorners, then
     * drawn at (thumbOffset, thumbOffset) over a rounded rectangle painted with shadowPaint. The
     * input and the intermediate bitmap are both recycled, so callers keep only the returned
     * bitmap.
     */
    private Bitmap createIcon(Bitmap copyCornersBitmap) {
        Bitmap roundedCornersBitmap = Bitmap.createBitmap(copyCornersBitmap.getWidth(), copyCornersBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        int w = roundedCornersBitmap.getWidth(), h = roundedCornersBitmap.getHeight();

        Canvas roundedCornersBitmapCanvas = new Canvas(roundedCornersBitmap);
        // Starts fully transparent so the corners outside the rounded rectangle stay clear.
        roundedCornersBitmapCanvas.drawARGB(0, 0, 0, 0);
        // make a rounded rectangle
        final RectF rect = new RectF(0, 0, w, h);

        // draw that rounded rectangle
        Paint roundedCornersAAPaint = new Paint();
        roundedCornersAAPaint.setAntiAlias(true);
        roundedCornersBitmapCanvas.drawRoundRect(rect, roundedCorners, roundedCorners, roundedCornersAAPaint);

        // now apply the rounded rectangle mask
        roundedCornersAAPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps source pixels only where the rounded rectangle has already been drawn,
        // which cuts off the corners.
        roundedCornersBitmapCanvas.drawBitmap(copyCornersBitmap, 0,0, roundedCornersAAPaint);

        Bitmap compositeCornersBitmap = Bitmap.createBitmap(thumbOffset * 2 + w, thumbOffset * 2 + h, Bitmap.Config.ARGB_8888);

        Canvas compositeCanvas = new Canvas(compositeCornersBitmap);
        RectF shadowRect = new RectF(thumbOffset, thumbOffset, thumbOffset + w, thumbOffset + h);
        // The tile drawn next covers this shape at the same place, so what stays visible is mostly
        // the shadow spreading into the margin.
        compositeCanvas.drawRoundRect(shadowRect, roundedCorners, roundedCorners, shadowPaint);

        compositeCanvas.drawBitmap(roundedCornersBitmap, thumbOffset, thumbOffset, new Paint());


        copyCornersBitmap.recycle();
        roundedCornersBitmap.recycle();

        return compositeCornersBitmap;
    }

}
