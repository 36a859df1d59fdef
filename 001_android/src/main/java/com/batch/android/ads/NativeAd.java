package com.batch.android.ads;

/**
 * Native ad
 */
public class NativeAd extends Ad
{
	/**
	 * Ads are serialized; keep this id when the stored fields change.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The ad title
	 */
	private String title;
	
	/**
	 * The ad description
	 */
	private String description;
	
	/**
	 * The ad call to action
	 */
	private String callToAction;
	
	/**
	 * Has a rating
	 */
	private boolean hasRating;
	
	/**
	 * Rating
	 */
	private double rating;
	
	/**
	 * The icon path
	 */
	private String iconPath;
	
	/**
	 * The image
	 */
	private String imagePath;

	/**
	 * Constructor
	 */
	public NativeAd(String id, String viewableId, long campaignId, String clickUrl, String title, String description, String callToAction, boolean hasRating, double rating, String iconPath, String imagePath, long ttlDate) 
	{
		super(AdType.NATIVE, id, viewableId, campaignId, clickUrl, ttlDate);
		
		// Text fields and icon are mandatory.
		if (title == null)
			throw new NullPointerException("title==null");
		
		if (description == null)
			throw new NullPointerException("description==null");
		
		if (callToAction == null)
			throw new NullPointerException("CTA==null");
		
		if (iconPath == null)
			throw new NullPointerException("iconPath==null");
				
		this.title = title;
		this.description = description;
		this.callToAction = callToAction;
		this.hasRating = hasRating;
		// Rating is stored unchecked; setRating in the layout builder maps it to five stars.
		this.rating = rating;
		this.iconPath = iconPath;
		this.imagePath = imagePath;
	}
	
	/**
	 * Get title
	 * @return title
	 */
	public String getTitle()
	{
		return title;
	}
	
	/**
	 * Get description
	 * @return description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Get call to action
	 * @return call to action
	 */
	public String getCallToAction()
	{
		return callToAction;
	}
	
	/**
	 * Get rating
	 * @return rating
	 */
	public double getRating()
	{
		return rating;
	}
	
	/**
	 * Has a rating
	 * @return {@code true} if rated
	 */
	public boolean hasRating()
	{
		return hasRating;
	}
	
	/**
	 * Get icon path
	 * @return icon path
	 */
	public String getIconPath()
	{
		return iconPath;
	}
	
	/**
	 * Get image path
	 * @return image path
	 */
	public String getImagePath()
	{
		return imagePath;
	}
}
