package com.batch.android.ads;

import com.batch.android.e.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interstitial ad
 */
public class InterstitialAd extends Ad
{
	/**
	 * Ads are serialized; keep this id when the stored fields change.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The layout ID
	 */
	private String layoutId;
	
	/**
	 * Layout specific parameters
	 */
	private String parameters;
	
	/**
	 * The interstitial ad ready state
	 */
	private boolean ready = false;
	
	/**
	 * Constructor
	 */
	public InterstitialAd(String id, String viewableId, long campaignId, String layoutId, String clickUrl, JSONObject parameters, long ttlDate) 
	{
		super(AdType.INTERSTITIAL, id, viewableId, campaignId, clickUrl, ttlDate);
		
		// Layout and parameters are mandatory; ttl and tracking checks happen in the superclass.
		if (layoutId == null)
			throw new NullPointerException("layoutId==null");
		
		if (parameters == null)
			throw new NullPointerException("parameters==null");
		
		this.layoutId = layoutId;
		// Kept as a string, so each getParameters call returns a fresh object and callers cannot
		// mutate the stored copy.
		this.parameters = parameters.toString();
	}
	
	/**
	 * Set is ready state
	 */
	public void setReady(boolean ready)
	{
		// Logs on both true and false.
		Logger.debug("Ad ready : " + getResourceSet().getId());
		this.ready = ready;
	}
	
	/**
	 * Check if the interstitial is ready to be shown
	 * @return {@code true} if is ready
	 */
	public boolean isReady()
	{
		return ready;
	}
	
	/**
	 * Get the layout id
	 * @return The layout id
	 */
	public String getLayoutId()
	{
		return layoutId;
	}
	
	/**
	 * Get the parameters
	 * @return The parameters
	 */
	public JSONObject getParameters()
	{
		try
		{
			// Reparsed on every call; callers reading several keys pay this each time.
			return new JSONObject(parameters);
		}
		catch (JSONException e)
		{
			Logger.error("Error while serialazing parameters", e);
			// A parse failure yields an empty object, so optional keys read as absent rather than
			// throwing.
			return new JSONObject();
		}
	}
}
