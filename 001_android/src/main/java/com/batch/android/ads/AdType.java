package com.batch.android.ads;

/**
 * An ad can be either native or interstitial
 * 
 */
public enum AdType
{
	/**
	 * Interstitial
	 */
	INTERSTITIAL,
	
	/**
	 * Native ad
	 */
	NATIVE;
	
	/**
	 * Convert a string to an adtype, or null if it doesn't match
	 */
	public static AdType fromName( String name )
	{
		try
		{
			// The name must match exactly, case included. A null or unknown name makes valueOf
			// throw, and that becomes null here.
			return AdType.valueOf( name );
		}
		catch ( Exception e )
		{
			return null;
		}
	}
}
