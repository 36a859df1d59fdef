package com.batch.android.ads;

import com.batch.android.display.Module;
import com.batch.android.display.ModuleType;

import java.io.Serializable;

/**
 * Wrapper for an ad
 * 
 */
public abstract class Ad extends Module implements Serializable
{
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Ad type
	 */
	private AdType type;
	
	/**
	 * Viewable ID
	 */
	private String	viewableId;
	
	/**
	 * Campaign id
	 */
	private long campaignId;
	
	/**
	 * Click URL
	 */
	private String	clickUrl;
	
    /**
     * Resource set
     */
    private Resource resourceSet;
    
    /**
     * Expiration time
     */
    private long expirationTime;
	
	/**
	 * Constructor
	 * @param type ad type, must not be null
	 * @param id module id
	 * @param viewableId viewable ID, must not be null
	 * @param campaignId campaign id
	 * @param clickUrl click URL, must not be null
	 * @param expirationTime expiration time
	 */
	public Ad( AdType type, String id, String viewableId, long campaignId, String clickUrl, long expirationTime )
	{
		// Java requires the Module constructor to run first, so the id and ADS type are set before
		// any null check on the other arguments.
		super( id, ModuleType.ADS );
		
		// Null checks run in this order, so the exception message names the first null among
		// viewableId, type and clickUrl.
		if ( viewableId == null )
		{
			throw new NullPointerException( "viewableID==null" );
		}
		
		if ( type == null )
		{
			throw new NullPointerException( "type==null" );
		}
		
		if ( clickUrl == null )
		{
			throw new NullPointerException( "clickURL==null" );
		}
		
		this.viewableId = viewableId;
		this.campaignId = campaignId;
		this.type = type;
		this.clickUrl = clickUrl;
		this.expirationTime = expirationTime;
	}
	
	/**
	 * Get the ad type
	 */
	public AdType getAdType()
	{
		return type;
	}
	
	/**
	 * Get the viewable ID
	 */
	public String getViewableId()
	{
		return viewableId;
	}
	
	/**
	 * Get the campaign id
	 */
	public long getCampaignId()
	{
		return campaignId;
	}
	
	/**
	 * Get the click URL
	 */
	public String getClickUrl()
	{
		return clickUrl;
	}
	
	/**
	 * Get the resource set
	 */
	public Resource getResourceSet()
	{
		return resourceSet;
	}
	
	/**
	 * Set the resource set
	 */
	public void setResourceSet( Resource resourceSet )
	{
		// The constructor never sets this, so getResourceSet returns null until it is called.
		this.resourceSet = resourceSet;
	}
	
	/**
	 * Get the expiration time
	 */
	public long getExpirationTime()
	{
		return expirationTime;
	}
	
	
	/*
	 * MODULE IMPLEMENTATION
	 */
	
	@Override
	public String getModuleId()
	{
		// The id passed to the constructor, so two ads of one campaign keep their own stats.
		return getId();
	}
}
