package com.batch.android.loader;

import com.batch.android.ads.Ad;
import com.batch.android.ads.Resource;
import com.batch.android.display.DisplayConditions;
import com.batch.android.display.ModuleType;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of a load, kept as public fields. Every argument except placements must be non-null, so
 * placementIds may be null.
 */
public class LoadedData
{
	public LoadedData(List<Ad> uniqueAds, Map<String, List<Ad>> ads, Set<Resource> resources, Map<ModuleType, DisplayConditions> moduleConditions, List<String> placements, Map<String, DisplayConditions> placementConditions) {	
		if (ads == null) {
			throw new NullPointerException("ads==null");
		}
		if (resources == null) {
			throw new NullPointerException("resources==null");
		}
		if (moduleConditions == null) {
			throw new NullPointerException("moduleConditions==null");
		}
		if (uniqueAds == null) {
			throw new NullPointerException("uniqueAds==null");
		}
		if (placementConditions == null) {
			throw new NullPointerException("placementConditions==null");
		}
		this.uniqueAds = uniqueAds;
		this.adsByPlacement = ads;
		this.resources = resources;
		this.moduleConditions = moduleConditions;	
		this.placementIds = placements;
		this.placementConditions = placementConditions;
	}


	/**
	 * Ads by placement. Must not be <code>null</code>.
	 */
	public Map<String, List<Ad>> adsByPlacement;
	
	/**
	 * List of unique ads. Must not be <code>null</code>.
	 */
	public List<Ad> uniqueAds;

	/**
	 * Resources to download. Must not be <code>null</code>.
	 */
	public Set<Resource> resources;

	/**
	 * Conditions per module type. Must not be <code>null</code>.
	 */
	public Map<ModuleType, DisplayConditions> moduleConditions;
	
	/**
	 * Placement ids.
	 */
	public List<String> placementIds;

	/**
	 * Conditions per placement. Must not be <code>null</code>.
	 */
	public Map<String, DisplayConditions> placementConditions;
}
