/*
 * Holds three fixed, process-wide lists of filter instances, built once in static init.
 * FilterActivity picks one list by set name, and callers map a class name back to an instance with
 * getFilter. The same instances are shared by every caller, so anything set on them, such as the
 * options-change listener, stays set between uses. getFilter scans basic, then color, then blur,
 * and returns the first instance whose runtime class name matches.
 */
package com.brivenor.image.filter2;

import com.brivenor.image.filter2.impl.basic.BrightnessFilter;
import com.brivenor.image.filter2.impl.basic.ContrastFilter;
import com.brivenor.image.filter2.impl.basic.CurvesFilter;
import com.brivenor.image.filter2.impl.basic.ExposureFilter;
import com.brivenor.image.filter2.impl.basic.HueFilter;
import com.brivenor.image.filter2.impl.basic.LevelsFilter;
import com.brivenor.image.filter2.impl.basic.SaturationFilter;
import com.brivenor.image.filter2.impl.basic.SepiaFilter;
import com.brivenor.image.filter2.impl.basic.VignettingFilter;
import com.brivenor.image.filter2.impl.blur.BlurBottomFilter;
import com.brivenor.image.filter2.impl.blur.BlurHorizontalFilter;
import com.brivenor.image.filter2.impl.blur.BlurLeftFilter;
import com.brivenor.image.filter2.impl.blur.BlurRightFilter;
import com.brivenor.image.filter2.impl.blur.BlurTopFilter;
import com.brivenor.image.filter2.impl.blur.BlurVerticalFilter;
import com.brivenor.image.filter2.impl.blur.BlurVignettingFilter;
import com.brivenor.image.filter2.impl.color.BlackAndWhiteFilter;
import com.brivenor.image.filter2.impl.color.ColorColorizeFilter;
import com.brivenor.image.filter2.impl.color.ColorFillFilter;
import com.brivenor.image.filter2.impl.color.ColorGradientByLightnessToningFilter;
import com.brivenor.image.filter2.impl.color.CrossProcessingFilter;
import com.brivenor.image.filter2.impl.color.CrossProcessingYellowFilter;
import com.brivenor.image.filter2.impl.color.RainbowToningFilter;
import com.brivenor.image.filter2.impl.color.TwoColorGradientFilter;
import com.brivenor.image.filter2.impl.color.Warm1Filter;

import java.util.LinkedList;
import java.util.List;

public class FilterListHelper 
{
	public static final String BASIC_FILTERS = "basicFilters";
	/**
	 * The live list is what getFilterList returns, so callers hold this very object, not a copy.
	 */
	public static final List<AbstractImageFilter> basicFilters = new LinkedList<AbstractImageFilter>();
	
	public static final String COLOR_FILTERS = "colorFilters";
	public static final List<AbstractImageFilter> colorFilters = new LinkedList<AbstractImageFilter>();
	
	public static final String BLUR_FILTERS = "blurFilters";
	public static final List<AbstractImageFilter> blurFilters = new LinkedList<AbstractImageFilter>();

	static
	{
		//basic color
		basicFilters.add(new BrightnessFilter());
		basicFilters.add(new ExposureFilter());
		basicFilters.add(new ContrastFilter());
		basicFilters.add(new HueFilter());
		basicFilters.add(new SaturationFilter());
		basicFilters.add(new SepiaFilter());	
		basicFilters.add(new VignettingFilter());
		basicFilters.add(new LevelsFilter());
		basicFilters.add(new CurvesFilter());
		
		//some colors
		colorFilters.add(new ColorColorizeFilter());
		colorFilters.add(new ColorFillFilter());
		colorFilters.add(new BlackAndWhiteFilter());
		colorFilters.add(new Warm1Filter());
		colorFilters.add(new CrossProcessingFilter());
		colorFilters.add(new CrossProcessingYellowFilter());
		// Two blends of one class: the soft-light one is an anonymous subclass, so its class name
		// differs and getFilter finds the one chosen.
		colorFilters.add(new TwoColorGradientFilter(TwoColorGradientFilter.BLEND_COLOR));
		colorFilters.add(new TwoColorGradientFilter(TwoColorGradientFilter.BLEND_SOFT_LIGHT) {});
		colorFilters.add(new ColorGradientByLightnessToningFilter());
		colorFilters.add(new RainbowToningFilter());
		
		//blur
		blurFilters.add(new BlurVignettingFilter());
		blurFilters.add(new BlurTopFilter());
		blurFilters.add(new BlurHorizontalFilter());
		blurFilters.add(new BlurBottomFilter());
		blurFilters.add(new BlurLeftFilter());
		blurFilters.add(new BlurVerticalFilter());
		blurFilters.add(new BlurRightFilter());
	}

	/**
	 * Linear search on the exact runtime class name. If a name appears in two lists, the earlier
	 * list wins; the anonymous subclass in the color list has its own generated name.
	 */
	public static AbstractImageFilter getFilter(String filterClassName)
	{
		for(AbstractImageFilter filter : basicFilters)
		{
			if(filter.getClass().getName().equals(filterClassName))
			{
				return filter;
			}
		}
		for(AbstractImageFilter filter : colorFilters)
		{
			if(filter.getClass().getName().equals(filterClassName))
			{
				return filter;
			}
		}
		
		for(AbstractImageFilter filter : blurFilters)
		{
			if(filter.getClass().getName().equals(filterClassName))
			{
				return filter;
			}
		}
		
		// No instance matches the given name, including when the name is null.
		throw new IllegalArgumentException();
	}
	
	public static List<AbstractImageFilter> getFilterList(String filtersSet) 
	{
		// The constant is the receiver, so a null set name compares false and does not throw.
		if(COLOR_FILTERS.equals(filtersSet))
		{
			return colorFilters;
		}
		
		if(BASIC_FILTERS.equals(filtersSet))
		{
			return basicFilters;
		}
		
		if(BLUR_FILTERS.equals(filtersSet))
		{
			return blurFilters;
		}
		
		// Null for an unknown or null name. FilterActivity checks for null before building its
		// grid.
		return null;
	}
}
