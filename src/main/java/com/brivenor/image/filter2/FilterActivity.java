/*
 * Lets the user pick one filter from a set named in the launching intent, previews it on a small
 * image, and returns the chosen filter's class name and parameters as the activity result. On
 * first window focus, the preview is read from the intent's file URI into a bitmap of the given
 * width and height, and a second bitmap of the same size receives filter output. Each filter run
 * is a Runnable from process(), submitted to one single-thread executor; its result comes back
 * through imageProcessingHandler, which redraws or swaps the bitmap in imageContainer. Bitmaps,
 * the filter list and the chosen filter live in Stateful, which is handed to the next instance
 * across configuration changes and recycled only when the user completes, backs out or cancels.
 */
package com.brivenor.image.filter2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.brivenor.Configuration;
import com.brivenor.R;
import com.brivenor.SizeUtil;
import com.brivenor.UiUtil;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.tools.NativeImageProcessing;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilterActivity extends Activity {

	/**
	 * Assigned in onCreate, either retained from the previous instance or new, and never null
	 * after that.
	 */
	private Stateful stateful;
	
	/**
	 * Fields are public and written directly by the activity. A null previewSourceBitmap means the
	 * preview is not loaded yet, and a null filters means no grid can be built.
	 */
	private class Stateful 
	{
		public AbstractImageFilter currentFilter;
		public List<AbstractImageFilter> filters = null;
		public Bitmap previewSourceBitmap;
		public Bitmap previewResultBitmap;
	}

	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		// Returning the same object lets the next instance reuse the loaded bitmaps, so
		// onWindowFocusChanged skips reading the file again.
		return stateful;
	}
	
	public static int COMPLETE_RESULT = 1;
	/**
	 * Equals Activity.RESULT_CANCELED, so a back press, which sets no result, reports the same
	 * code to the caller.
	 */
	public static int CANCEL_RESULT = 0;
	
	private AdView adView;
	
	private Configuration conf = new Configuration(this);
	
	private LinearLayout filterOptionsSlidingDrawerContent;
	private SlidingDrawer switchFilterSlidingDrawer;
	private ImageView switchFilterSlidingDrawerHandle;
	private GridView switchFilterGridView;
	public ImageView imageContainer;
	/**
	 * The bitmap on screen. It starts as the preview source and is replaced by whatever bitmap a
	 * filter completes with.
	 */
	public Bitmap imageContainerBitmap;
	private float previewZoom;
	private View titleBarAppIcon;
	
	/**
	 * A single thread runs jobs one at a time in submission order, so two previews never write the
	 * result bitmap at once.
	 */
	private ExecutorService imageProcessingExecutorService = Executors.newSingleThreadExecutor();
	
	/**
	 * Receives filter results. complete(File) decodes into the bitmap already shown, and
	 * complete(Bitmap) either redraws it or switches to a new one.
	 */
	private ImageProcessingHandler imageProcessingHandler = new ImageProcessingHandler() {
		
		@Override
		public void onBeforeApply() 
		{
		}
		
		@Override
		public IProgressBar createProgressBar() 
		{
			// Not cancelable, so the dialog stays until the filter calls dismiss.
			final ProgressDialog progressDialog = ProgressDialog.show(FilterActivity.this, "", getString(R.string.processing), false, false);
			
			return new IProgressBar() {
				
				@Override
				public void updateText(String text) 
				{
					progressDialog.setMessage(text);
				}
				
				@Override
				public void updateProgress(int level) 
				{
					progressDialog.setProgress(level);	
					// The message is the number followed by the percent string resource, e.g. 42
					// gives "42" plus that text.
					progressDialog.setMessage(level + getString(R.string.percent_complete));
				}

				@Override
				public void dismiss() 
				{
					progressDialog.dismiss();						
				}
			};
		}
		
		@Override
		public void complete(File file) 
		{
			InputStream fileInputStream = null;
			try
			{
				fileInputStream = new FileInputStream(file);
				// Writes into the existing shown bitmap instead of allocating one; on failure the
				// error is only logged and the previous image stays.
				NativeImageProcessing.loadTempFileToBitmap(fileInputStream, imageContainerBitmap);
				imageContainer.setImageBitmap(imageContainerBitmap);
			}catch(Exception e)
			{
				Log.e("FilterActivity", "On Filter processnig compelte with file", e);
			}finally{
				// Closed in finally so the stream is released even when loading throws; a failed
				// close is only logged.
				if(fileInputStream != null)
				{
					try
					{
						fileInputStream.close();
					}catch (IOException e) {
						Log.e("FilterActivity", "On Filter processnig compelte with file, stream close", e);
					}
				}
			}
		}
		
		@Override
		public void complete(Bitmap bitmap) 
		{
			// The same object means the filter wrote into the shown bitmap in place, and the
			// ImageView needs invalidate to draw the new pixels.
			if(imageContainerBitmap == bitmap)
			{
				imageContainer.invalidate();
			}else
			{
				imageContainerBitmap = bitmap;
				imageContainer.setImageBitmap(bitmap);
			}
		}
	};
	
	/**
	 * Set on the chosen filter, and again on a retained one after recreation, so option changes
	 * reach this instance's executor rather than the shut-down one of the old instance.
	 */
	private AbstractImageFilter.OnOptionsChangeListener onOptionsChangeListener = new AbstractImageFilter.OnOptionsChangeListener() {
		
		@Override
		public void onOptionChange() 
		{
			// Filters that do not redraw on change are rerun only when the options panel is hidden
			// and isOptionsChanged reports a change.
			if(stateful.currentFilter.getRedrawOnChange())
			{
				Runnable runnable = stateful.currentFilter.process(FilterActivity.this, stateful.previewSourceBitmap, stateful.previewResultBitmap, previewZoom, false, null, imageProcessingHandler);
				
				imageProcessingExecutorService.submit(runnable);
			}
		}
	};
	
	/**
	 * Width taken by everything beside the grid, measured on first focus and subtracted from the
	 * new display width after rotation.
	 */
	private int offset = 0;
	private FilterSwitcherGridAdapter currentFilterSwitcherGridAdapter = null;
	/**
	 * Set only by complete, back and cancel. When the activity is destroyed for a configuration
	 * change it stays false, so the retained bitmaps survive for the next instance.
	 */
	private boolean recycleStatefulOnDestroy = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Fullscreen unless the stored value is "show", which is also the default when nothing is
        // stored.
        String answerAppFullScreen = conf.getConfiguration("editor_action_bar", "show");
        
        if(!"show".equals(answerAppFullScreen))
        {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        setContentView(R.layout.filter_activity);

        // Null on first launch, otherwise the object returned by onRetainNonConfigurationInstance
        // of the destroyed instance.
        stateful = (Stateful) getLastNonConfigurationInstance();
        
        if(stateful == null)
        {
        	stateful = new Stateful();
        }
        
        filterOptionsSlidingDrawerContent = (LinearLayout) findViewById(R.id.filterSlidingDrawerContent);
        
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        
        filterOptionsSlidingDrawerContent.getLayoutParams().width = SizeUtil.dpMaxWidth(displayMetrics, 450);
        
        switchFilterSlidingDrawer = (SlidingDrawer) findViewById(R.id.switchFilterSlidingDrawer);
        switchFilterSlidingDrawerHandle = (ImageView) findViewById(R.id.switchFilterSlidingDrawerHandle);
        
        switchFilterSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
        {
			
			@Override
			public void onDrawerClosed() 
			{
				switchFilterSlidingDrawerHandle.setImageResource(R.drawable.swith_filter_open_drawer);
			}
		});
        
        switchFilterSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() 
        {
			
			@Override
			public void onDrawerOpened() 
			{
				switchFilterSlidingDrawerHandle.setImageResource(R.drawable.swith_filter_close_drawer);
				
				// Opening the filter switcher hides the options panel, so the two never show
				// together.
				if(filterOptionsSlidingDrawerContent.isShown())
				{
					filterOptionsSlidingDrawerContent.setVisibility(View.GONE);
				}
			}
		});
        
        imageContainer =(ImageView) findViewById(R.id.imageContainer) ;
        switchFilterGridView = (GridView) findViewById(R.id.switchFilterGridView);
        switchFilterGridView.setHorizontalSpacing(0);
        switchFilterGridView.setVerticalSpacing(0);
        switchFilterGridView.setPadding(0, 0, 0, 0);
        switchFilterGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
            	FilterSwitcherGridAdapter.FilterSwitcherViewAdapter filterSwitcherViewAdapter = (FilterSwitcherGridAdapter.FilterSwitcherViewAdapter) v.getTag();

            	stateful.currentFilter  = filterSwitcherViewAdapter.filterItem.filter;
            	
            	// Builds the filter's controls into the options panel and returns whether there
            	// are any to show.
            	boolean showFilterPropertiesControls = stateful.currentFilter.show(FilterActivity.this, filterOptionsSlidingDrawerContent, stateful.previewSourceBitmap, imageContainer);
            	
            	Runnable runnable = stateful.currentFilter.process(FilterActivity.this, stateful.previewSourceBitmap, stateful.previewResultBitmap, previewZoom, false, null, imageProcessingHandler);
            	
            	stateful.currentFilter.setOnOptionsChangeListener(onOptionsChangeListener);
            	
            	imageProcessingExecutorService.submit(runnable);
                
                switchFilterSlidingDrawer.close();
                
                // The panel opens only for filters with controls; an already visible panel is left
                // as is.
                if(showFilterPropertiesControls && !filterOptionsSlidingDrawerContent.isShown())
                {
                	filterOptionsSlidingDrawerContent.setVisibility(View.VISIBLE);
                }
            }
        });
        
        // After recreation, rebuilds the retained filter's controls and points its listener at
        // this instance.
        if(stateful.currentFilter != null && stateful.previewSourceBitmap != null)
        {
        	stateful.currentFilter.show(FilterActivity.this, filterOptionsSlidingDrawerContent, stateful.previewSourceBitmap, imageContainer);
        	stateful.currentFilter.setOnOptionsChangeListener(onOptionsChangeListener);
        }
        
        previewZoom = getIntent().getFloatExtra("previewZoom", 1.f);

        titleBarAppIcon = findViewById(R.id.titleBarAppIcon);
        
        titleBarIconVisibility();
    }

    /**
     * The class name lets the caller get back the shared instance through
     * FilterListHelper.getFilter. The params must be Serializable or the cast throws. The flag is
     * set after finish, which only schedules destruction, so it is still seen by onDestroy.
     */
    public void onComplete(View view) 
    {
    	if(stateful.currentFilter != null)
    	{
    		Intent returnIntent = new Intent();
    		returnIntent.putExtra("filter", stateful.currentFilter.getClass().getName());
    		returnIntent.putExtra("filterParams", (Serializable) stateful.currentFilter.getParams());
    		setResult(COMPLETE_RESULT, returnIntent);
    		finish();
    		
    		recycleStatefulOnDestroy = true;
    	}else
    	{
    		UiUtil.okAlertDialog(this, "Filter not choosen");
    	}
    }
    
    @Override
    public void onBackPressed() 
    {
    	// The base class finishes without setResult, so the caller gets RESULT_CANCELED.
    	super.onBackPressed();
    	recycleStatefulOnDestroy = true;
    }
    
    public void onCancel(View view) 
    {
		setResult(CANCEL_RESULT);
		finish();
		recycleStatefulOnDestroy = true;
    }
    
    public void onSwitchFilter(View view)
    {
    	if(switchFilterSlidingDrawer.isOpened())
    	{
    		switchFilterSlidingDrawer.close();	
    	}else
    	{
    		switchFilterSlidingDrawer.open();
    	}
    }
    
    /**
     * Toggles the options panel. Hiding it reruns the preview when options changed. With no filter
     * chosen yet, it opens the switcher instead.
     */
    public void onShowOptions(View view)
    {
    	if(stateful.currentFilter != null)
    	{
    		if(switchFilterSlidingDrawer.isOpened())
        	{
        		switchFilterSlidingDrawer.close();	
        	}
    		
    		if(filterOptionsSlidingDrawerContent.isShown())
        	{
    			filterOptionsSlidingDrawerContent.setVisibility(View.GONE);	
    			if(stateful.currentFilter.isOptionsChanged())
    			{
    				Runnable runnable = stateful.currentFilter.process(this, stateful.previewSourceBitmap, stateful.previewResultBitmap, previewZoom, false, null, imageProcessingHandler);
    				imageProcessingExecutorService.submit(runnable);
    			}
        	}else
        	{
        		filterOptionsSlidingDrawerContent.setVisibility(View.VISIBLE);
        	}
    	}else
    	{
    		switchFilterSlidingDrawer.open();
    	}
    }
    
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Opened on every start, including a return from the background, so the switcher is the
		// first thing shown.
		switchFilterSlidingDrawer.open();
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) 
	{
		// Installs a new grid adapter sized for the new display width, then destroys the old one
		// only after the replacement is set.
		super.onConfigurationChanged(newConfig);
		
		Display display = getWindowManager().getDefaultDisplay();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		 
		int containerWidth = displayMetrics.widthPixels;
		
		FilterSwitcherGridAdapter oldFilterSwitcherGridAdapter = currentFilterSwitcherGridAdapter;
		
		imageContainer.requestLayout();
		
		// E.g. a 800 px display with a 740 px grid on first focus gives an offset of 60, so after
		// rotation to 1280 px the grid gets 1220.
		currentFilterSwitcherGridAdapter = new FilterSwitcherGridAdapter(this, containerWidth - offset, switchFilterGridView, stateful.previewSourceBitmap, previewZoom, stateful.filters, imageProcessingExecutorService);
		
		switchFilterGridView.setAdapter(currentFilterSwitcherGridAdapter);
		
		titleBarIconVisibility();
		
		if(oldFilterSwitcherGridAdapter != null)
		{
			oldFilterSwitcherGridAdapter.destroy();
		}
	}
	
	private void titleBarIconVisibility() 
	{
		int orientation = UiUtil.getCurrentOrientation(this);

		// The icon shows only in the two landscape orientations and is hidden in any other.
		if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
		{
			titleBarAppIcon.setVisibility(View.VISIBLE);
		}else
		{
			titleBarAppIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on every focus change. The null checks make loading and grid setup happen once per
	 * instance, at a point where the grid has been laid out and getWidth is meaningful.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		
		if(stateful.previewSourceBitmap == null)
		{
			try
			{
				Uri previewFileUri = getIntent().getData();
				// Missing extras default to 0, which makes createBitmap throw
				// IllegalArgumentException. That is caught and logged, leaving the preview null.
				int previewWidth = getIntent().getIntExtra("width", 0);
				int previewHeight = getIntent().getIntExtra("height", 0);
				Bitmap previewBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
				
				InputStream fileInputStream = new FileInputStream(new File(previewFileUri.getPath()));
				
				try
				{
					NativeImageProcessing.loadTempFileToBitmap(fileInputStream, previewBitmap);
				}finally
				{
					fileInputStream.close();
				}
				
				// Assigned only after a successful load, so a failed load is tried again on the
				// next focus change.
				stateful.previewSourceBitmap = previewBitmap;
				stateful.previewResultBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
				
				String filtersSet = getIntent().getStringExtra("filtersSet");
				
				// An unknown set name gives null, and then the grid below is never built.
				stateful.filters = FilterListHelper.getFilterList(filtersSet);
			}catch (Exception e) 
			{
				Log.e("FilterActivity", "Loading preview image", e);
			}
			catch (OutOfMemoryError e) 
			{
				// Out of memory shows an alert whose button finishes the activity.
				UiUtil.okAlertDialog(this, "Sorry, all available memory is taken", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						finish();
					}
				});
			}
		}
		
		// imageContainerBitmap is per instance, so after recreation this runs again with the
		// retained filters and shows the source bitmap.
		if(imageContainerBitmap == null && stateful.filters != null)
		{
			imageContainerBitmap = stateful.previewSourceBitmap;
			imageContainer.setImageBitmap(imageContainerBitmap);
			
			int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
			int gridWidth = switchFilterGridView.getWidth();
			
			offset = displayWidth - gridWidth;
			currentFilterSwitcherGridAdapter = new FilterSwitcherGridAdapter(this, gridWidth, switchFilterGridView, stateful.previewSourceBitmap, previewZoom, stateful.filters, imageProcessingExecutorService);
			switchFilterGridView.setAdapter(currentFilterSwitcherGridAdapter);
		}
	}
	
	/**
	 * Recycles only the two preview bitmaps held in Stateful. It must run on the executor after
	 * every filter job that uses them.
	 */
	private void recycleStateful()
	{
		Log.d("FilterActivity", "Recycle stateful");
		if(stateful.previewSourceBitmap != null)
		{
			stateful.previewSourceBitmap.recycle();
		}
		if(stateful.previewResultBitmap != null)
		{
			stateful.previewResultBitmap.recycle();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if(adView != null)
		{
			adView.destroy();
		}
		if(currentFilterSwitcherGridAdapter != null)
		{
			currentFilterSwitcherGridAdapter.destroy();
		}
		if(recycleStatefulOnDestroy)
		{
			// Queued behind the filter jobs on their single thread, so none of them can touch a
			// recycled bitmap.
			imageProcessingExecutorService.submit(new Runnable() {
				@Override
				public void run() 
				{
					recycleStateful();
				}
			});
		}
		// Jobs already queued, the recycle job included, still run. Later submits are rejected.
		imageProcessingExecutorService.shutdown();
	}
}
