package com.batch.android.ads;

import com.batch.android.display.DisplayStats;
import com.batch.android.display.Module;
import com.batch.android.display.ModuleType;

/**
 * Storage of the display counters: per module, per module type and per placement and ad type
 */
public interface StatsStorage
{
	/**
	 * @return the stats, or null if none are stored
	 */
	DisplayStats getModuleStats(String moduleId);

	DisplayStats getTypeStats(ModuleType type);

	DisplayStats getPlacementStats(String placement, AdType type);

	void saveModuleStats(Module module, DisplayStats stats);

	void saveTypeStats(ModuleType type, DisplayStats stats);

	void savePlacementStats(DisplayStats stats, String placement, AdType type);
}
