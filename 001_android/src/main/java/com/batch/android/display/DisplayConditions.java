package com.batch.android.display;

import java.io.Serializable;
import java.util.List;

/**
 * Rules a display must follow: lifetime and daily caps (0 = no cap), packages that must be
 * installed (requirements) and packages that must not be (exclusions). Serializable, since ads
 * travel in intents.
 */
public class DisplayConditions implements Serializable {

	private static final long serialVersionUID = 1L;

	private int maxTotalDisplay;

	private int maxDailyDisplay;

	private List<String> requirements;

	private List<String> exclusions;

	/**
	 * No rule
	 */
	public DisplayConditions() {
		this(0, 0, null, null);
	}

	/**
	 * @param requirements packages that must be installed, may be null
	 * @param exclusions packages that must not be installed, may be null
	 */
	public DisplayConditions(int maxTotalDisplay, int maxDailyDisplay, List<String> requirements, List<String> exclusions) {
		this.maxTotalDisplay = maxTotalDisplay;
		this.maxDailyDisplay = maxDailyDisplay;
		this.requirements = requirements;
		this.exclusions = exclusions;
	}

	public boolean hasMaxTotalDisplay() {
		return maxTotalDisplay > 0;
	}

	public int getMaxTotalDisplay() {
		return maxTotalDisplay;
	}

	public boolean hasMaxDailyDisplay() {
		return maxDailyDisplay > 0;
	}

	public int getMaxDailyDisplay() {
		return maxDailyDisplay;
	}

	public boolean hasRequirements() {
		return requirements != null && !requirements.isEmpty();
	}

	public List<String> getRequirements() {
		return requirements;
	}

	public boolean hasExclusions() {
		return exclusions != null && !exclusions.isEmpty();
	}

	public List<String> getExclusions() {
		return exclusions;
	}
}
