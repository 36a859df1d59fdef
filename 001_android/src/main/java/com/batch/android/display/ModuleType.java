package com.batch.android.display;

/**
 * Types of displayable modules
 */
public enum ModuleType {

	/**
	 * Ads
	 */
	ADS;

	/**
	 * @return the type of that name, or null if none matches
	 */
	public static ModuleType fromName(String name) {
		try {
			return valueOf(name);
		} catch (Exception e) {
			return null;
		}
	}
}
