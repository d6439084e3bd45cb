/*
 * Applies tone curves to an image: one master RGB curve plus separate red, green and blue curves,
 * edited in a CurvesControl behind four tabs. show() builds the tabs, points the control at the
 * selected channel and resets every curve to the identity line from (0,0) to (255,255). It also
 * flags options as changed whenever the control reports an edit. createFilterThread() puts the
 * four point lists into thread args, and the thread turns each list into a lookup table with
 * CurvesControl.buildLookupTable before calling the native routine, either on the source in place
 * or into a result bitmap. getParams() carries no curve data.
 */
package com.brivenor.image.filter2.impl.basic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.brivenor.R;
import com.brivenor.control.CurvesControl;
import com.brivenor.image.filter2.AbstractImageFilter;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.view.IProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CurvesFilter extends AbstractImageFilter {
	
	private View view;
	private CurvesControl curvesControl;

	@Override
	public boolean getRedrawOnChange() {
		return false;
	}
	
	@Override
	public int getName() {
		return R.string.curves_filter;
	}

	@Override
	public int getIconRes() {
		return R.drawable.thumb_basic_curves;
	}

	@Override
	public boolean show(Activity contextActivity, LinearLayout layout, Bitmap previewBitmap) {
		layout.removeAllViews();
		
		view = contextActivity.getLayoutInflater().inflate( R.layout.filter_controls_curves, null);
        layout.addView( view );
        
        //we need the CurvesControl  ref,  so we will use the CurvesControl.OnCurvesChangeListener to detect when the user has modified the curves
        
        curvesControl = (CurvesControl)view.findViewById( R.id.curvesControl );
        
        // The control's own change callback takes the place of a seekbar listener; every reported
        // curve edit marks the options as changed.
        curvesControl.setOnCurvesChangeListener(new CurvesControl.OnCurvesChangeListener() {			
			@Override
			public void curvesChanged() {
				//we change the modified flag
				CurvesFilter.this.setOptionsChanged( true );
			}
		});
        
        // setup() must run before any tab is added, because this TabHost is found with
        // findViewById rather than hosted by a TabActivity.
        TabHost tabs = (TabHost)view.findViewById(R.id.tabhost);
        tabs.setup(); 

        TabHost.TabSpec spec = tabs.newTabSpec("RGB");
        spec.setIndicator( contextActivity.getString( R.string.curvesRGBTab ), contextActivity.getResources().getDrawable(R.drawable.curves_rgb) );
        // All four tabs share the same content view, so switching tabs swaps no views; it only
        // tells the single CurvesControl which channel to edit.
        spec.setContent(R.id.content);
        
        TabHost.TabSpec spec2 = tabs.newTabSpec("RED");
        spec2.setIndicator( contextActivity.getString( R.string.curvesRedTab ), contextActivity.getResources().getDrawable(R.drawable.curves_red) );  
        spec2.setContent(R.id.content);
        
        TabHost.TabSpec spec3 = tabs.newTabSpec("GREEN");
        spec3.setIndicator( contextActivity.getString( R.string.curvesGreenTab ), contextActivity.getResources().getDrawable(R.drawable.curves_green) );  
        spec3.setContent(R.id.content);
 
        TabHost.TabSpec spec4 = tabs.newTabSpec("BLUE");
        spec4.setIndicator( contextActivity.getString( R.string.curvesBlueTab ), contextActivity.getResources().getDrawable(R.drawable.curves_blue) );  
        spec4.setContent(R.id.content);
        
        tabs.addTab(spec);
        tabs.addTab(spec2); 
        tabs.addTab(spec3);
        tabs.addTab(spec4);
        
        // The ids tested here must match the tag strings passed to newTabSpec; an id with no match
        // leaves the control on its current channel.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {				
			public void onTabChanged(String tabId) {
				if ("RGB".equals(tabId)){
					//RGB mode
					curvesControl.editRGB();
				} else if ("RED".equals(tabId)){
					//Red mode
					curvesControl.editRed();
				} else if ("GREEN".equals(tabId)){
					//Green mode
					curvesControl.editGreen();
				} else if ("BLUE".equals(tabId)){
					//Blue mode
					curvesControl.editBlue();
				}
			}
		});
        
        //we modify the appearance of the tabs
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
        	// Replaces every tab indicator's background with the shared tab_bg drawable.
        	tabs.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_bg);
		}
        
        //original curves
        List<PointF> point = new ArrayList<PointF>();
        // Each show() resets the curves to the identity line, where output equals input from 0 to
        // 255, discarding any earlier edits. Each channel gets its own list, so no two setters
        // receive the same list object.
        point.add(new PointF( 0, 0 ) );
        point.add(new PointF( 255, 255) );
        //points rgb
        this.curvesControl.setRGBCurvePoints(point);
        //points red
        List<PointF> point2 = new ArrayList<PointF>();
        point2.add(new PointF( 0, 0 ) );
        point2.add(new PointF( 255, 255) );
        this.curvesControl.setRedCurvePoints(point2);
        //points green
        List<PointF> point3 = new ArrayList<PointF>();
        point3.add(new PointF( 0, 0 ) );
        point3.add(new PointF( 255, 255) );
        this.curvesControl.setGreenCurvePoints(point3);
        //points blue
        List<PointF> point4 = new ArrayList<PointF>();
        point4.add(new PointF( 0, 0 ) );
        point4.add(new PointF( 255, 255) );
        this.curvesControl.setBlueCurvePoints(point4);
		
		return true;
	}

	@Override
	protected FilterThread<? extends FilterThreadArgs> createFilterThread(
			FilterThreadBasicArgs basicArgs, ImageProcessingHandler onApply) {
		final CurvesFilterThreadArgs threadArgs = new CurvesFilterThreadArgs();
		threadArgs.basic = basicArgs;
		
		//cargamos los parametros:
		// Points always come from the live control, even when params are supplied. If show() never
		// ran, every curve falls back to the identity line.
		if( this.curvesControl != null ) {
			// The list returned by the control is stored directly in the args; the fallbacks build
			// a fresh identity list for each channel.
			threadArgs.rgbCurvePoints = this.curvesControl.getRGBCurvePoints();
		} else {
			threadArgs.rgbCurvePoints = new ArrayList<PointF>();
			threadArgs.rgbCurvePoints.add(new PointF( 0, 0 ) );
			threadArgs.rgbCurvePoints.add(new PointF( 255, 255) );
		}
		
		if( this.curvesControl != null ) {
			threadArgs.redCurvePoints = this.curvesControl.getRedCurvePoints();
		} else {
			threadArgs.redCurvePoints = new ArrayList<PointF>();
			threadArgs.redCurvePoints.add(new PointF( 0, 0 ) );
			threadArgs.redCurvePoints.add(new PointF( 255, 255) );
		}
		
		if( this.curvesControl != null ) {
			threadArgs.greenCurvePoints = this.curvesControl.getGreenCurvePoints();
		} else {
			threadArgs.greenCurvePoints = new ArrayList<PointF>();
			threadArgs.greenCurvePoints.add(new PointF( 0, 0 ) );
			threadArgs.greenCurvePoints.add(new PointF( 255, 255) );
		}
		
		if( this.curvesControl != null ) {
			threadArgs.blueCurvePoints = this.curvesControl.getBlueCurvePoints();
		} else {
			threadArgs.blueCurvePoints = new ArrayList<PointF>();
			threadArgs.blueCurvePoints.add(new PointF( 0, 0 ) );
			threadArgs.blueCurvePoints.add(new PointF( 255, 255) );
		}
		
		return new CurvesFilterThread(threadArgs, onApply);
	}

	@Override
	public Map<String, String> getParams() {
		// Always empty: curve points are never exported as params, and createFilterThread() does
		// not read supplied params either.
		Map<String,String> params = new TreeMap<String, String>();
		return params;
	}
	
	private static native void filterCurves(Bitmap sourceBitmap, Bitmap resultBitmap, float[] rgbCurve, float[] redCurve, float[] greenCurve, float[] blueCurve, IProgressBar progressBar );
	
	protected static class CurvesFilterThreadArgs extends FilterThreadArgs {
		public List<PointF> rgbCurvePoints;
		public List<PointF> redCurvePoints;
		public List<PointF> greenCurvePoints;
		public List<PointF> blueCurvePoints;
	}

	protected static class CurvesFilterThread extends FilterThread<CurvesFilterThreadArgs> {

		public CurvesFilterThread(CurvesFilterThreadArgs args, ImageProcessingHandler onApply) {
			super(args, onApply, false);
		}

		@Override
		protected void filter(CurvesFilterThreadArgs args, IProgressBar progressBar, ImageProcessingHandler onApply) {
			// The tables are built once, before the output mode is chosen, so both branches pass
			// identical curves to the native call in the order rgb, red, green, blue.
			float[] rgbCurve = CurvesControl.buildLookupTable( args.rgbCurvePoints );
			float[] redCurve = CurvesControl.buildLookupTable( args.redCurvePoints );
			float[] greenCurve = CurvesControl.buildLookupTable( args.greenCurvePoints );
			float[] blueCurve = CurvesControl.buildLookupTable( args.blueCurvePoints );
			// In-place mode hands null as the result bitmap and completes with the source.
			// Otherwise a caller-supplied result bitmap is reused, or a same-sized ARGB_8888 one
			// is allocated.
			if( args.basic.modifySrc ) {
				//source is modified:
				CurvesFilter.filterCurves(args.basic.sourceBitmap, null, rgbCurve, redCurve, greenCurve, blueCurve, progressBar );
				onApply.complete( args.basic.sourceBitmap );
			} else {
				//source is not  modified: there has to be a result bitmap
				final Bitmap resultBitmap;
				if( args.basic.resultBitmap == null ) {
					//no result bitmap:
					resultBitmap = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				} else {
					//there is already a result bitmap
					resultBitmap = args.basic.resultBitmap;
				}
				CurvesFilter.filterCurves(args.basic.sourceBitmap, resultBitmap, rgbCurve, redCurve, greenCurve, blueCurve, progressBar );
				onApply.complete( resultBitmap );
			}			
		}
	}
}
