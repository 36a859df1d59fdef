package com.batch.android.ads;

import com.batch.android.R;
import com.batch.android.ads.layout.AdUnit1LandLayout;
import com.batch.android.ads.layout.AdUnit1PortLayout;
import com.batch.android.ads.layout.AdUnit2Layout;
import com.batch.android.ads.layout.AdUnit3Layout;
import com.batch.android.e.Logger;

/**
 * Ad layout
 */
public enum AdLayout 
{
	/**
	 * Ad Unit 1 (Portrait)
	 */
	adunit1_port(R.layout.ba_adunit1, AdUnit1PortLayout.class),
	
	/**
	 * Ad Unit 1 (Landscape)
	 */
	adunit1_land(R.layout.ba_adunit1_land, AdUnit1LandLayout.class),
	
	/**
	 * Ad Unit 2
	 */
	adunit2(R.layout.ba_adunit2, AdUnit2Layout.class),
	
	/**
	 * Ad Unit 3
	 */
	adunit3(R.layout.ba_adunit3, AdUnit3Layout.class);
	
	/**
	 * The layout ID
	 */
	private int layoutResId;
	
	/**
	 * The layout class
	 */
	private Class<? extends AdLayoutBuilder> layoutClass;

	/**
	 * Constructor
	 */
	private AdLayout(int layoutResId, Class<? extends AdLayoutBuilder> layoutClass)
	{
		// Each constant pairs a layout resource with the builder class that binds it.
		this.layoutResId = layoutResId;
		this.layoutClass = layoutClass;
	}
	
	/**
	 * Get layout res id
	 * @return The layout res id
	 */
	public int getLayoutResId() 
	{
		return layoutResId;
	}
	
	/**
	 * Create a new layout builder
	 * @return The created layout builder
	 */
	public AdLayoutBuilder newBuilder()
	{
		AdLayoutBuilder result = null;
		
		try 
		{
			// Builders need a public no-argument constructor; otherwise this logs and returns
			// null.
			result = layoutClass.newInstance();
		} 
		catch (Exception e) 
		{
			Logger.error("Error while builder layout builder for AdLayout " + layoutResId, e);
		}
		
		return result;
	}

	/**
	 * Parse ad layout from serialized string
	 * @return The ad layout
	 */
	public static AdLayout parse(String value) 
	{
		try
		{
			// The serialized value must match a constant name exactly, case included.
			return valueOf(value);
		}
		catch (Exception e)
		{
			// Null and unknown names both return null instead of throwing.
			return null;
		}
	}
}
