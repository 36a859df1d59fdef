package com.batch.android.display;

import android.content.Context;

import com.batch.android.ads.Ad;
import com.batch.android.ads.AdType;
import com.batch.android.ads.StatsStorage;
import com.batch.android.core.ContextHelper;
import com.batch.android.e.Logger;
import com.batch.android.ads2.ActionDispatcher;

/**
 * Singleton that records displays and checks display conditions against stored stats. Storage
 * errors are logged and treated as missing stats.
 */
public class DisplayManager {

	/**
	 * Singleton.
	 */
	private static DisplayManager instance = null;

	/**
	 * Default constructor.
	 */
	private DisplayManager() {
		super();
	}

	/**
	 * Record a display of the ad
	 * 
	 * @param storage
	 * @param ad
	 * @param placement
	 */
    public void recordDisplay(StatsStorage storage, Module ad, String placement) {
        // Ads
        DisplayStats stats = getModuleStats(storage, ad.getModuleId());
        // Missing or unreadable stats start from zero counts.
        if (stats == null) {
            stats = new DisplayStats(ad);
        }
        stats.recordDisplay();
        // Three separate counters are updated in turn: per module, per module type and, for ads
        // only, per placement and ad type. A failed save is logged and does not stop the later
        // updates.
        persistUiStats(storage, ad, stats);

        // Ad type
        stats = getAdStats(storage, ad);
        if (stats == null) {
            stats = new DisplayStats(ad.getType());
        }
        stats.recordDisplay();
        persistTypeStats(storage, ad, stats);

        // Placement stats exist only for Ad instances because the key needs an AdType.
        if (ad instanceof Ad) {
            Ad offer = (Ad) ad;
            // Fmt/placement
            stats = getPlacementStats(storage, offer.getAdType(), placement);
            if (stats == null) {
                // The placement key built here must match the key the storage uses, so a new
                // record and a stored one refer to the same entry.
                stats = new DisplayStats(ActionDispatcher.makeKey(placement, offer.getAdType()));
            }
            stats.recordDisplay();
            persistPlacementStats(storage, offer, stats, placement);
        }
    }

	/**
	 * Returns stats for a given placement by adType
	 */
    public DisplayStats getPlacementStats(StatsStorage storage, AdType type, String placement) {
        DisplayStats stats = null;

        try {
            stats = storage.getPlacementStats(placement, type);
        } catch (Exception e) {
            Logger.error("Error while getting format/placement infos", e);
            stats = null;
        }
        return stats;
    }

	/**
	 * Returns stats for a given module id
	 */
    private DisplayStats getModuleStats(StatsStorage storage, String moduleId) {
        DisplayStats stats = null;

        try {
            stats = storage.getModuleStats(moduleId);
        } catch (Exception e) {
            Logger.error("Error while getting UI infos for module id " + moduleId, e);
            stats = null;
        }
        return stats;
    }

    private DisplayStats getAdStats(StatsStorage storage, Module ad) {
        return getModuleTypeStats(storage, ad.getType());
    }

	public DisplayStats getModuleTypeStats(StatsStorage storage, ModuleType type) {
		DisplayStats stats = null;

		try {
			stats = storage.getTypeStats(type);
		} catch (Exception e) {
            Logger.error("Error while getting UI infos for module type " + type, e);
			stats = null;
		}
		return stats;
	}

    private void persistPlacementStats(StatsStorage storage, Ad offer, DisplayStats stats, String placement) {
        try {
            storage.savePlacementStats(stats, placement, offer.getAdType());
        } catch (Exception e) {
            Logger.error("Error while persisting infos for placement/format for module id : " + offer.getId(), e);
        }
    }

	private void persistTypeStats(StatsStorage storage, Module ad, DisplayStats stats) {
		try {
			storage.saveTypeStats(ad.getType(), stats);
		} catch (Exception e) {
            Logger.error("Error while persisting infos for module type " + ad.getType(), e);
		}
	}

	private void persistUiStats(StatsStorage storage, Module ad, DisplayStats stats) {
		try {
			storage.saveModuleStats(ad, stats);
		} catch (Exception e) {
            Logger.error("Error while persisting ui infos for module " + ad.getModuleId(), e);
		}
	}

	/**
	 * Check if an ad can be displayed for a placement using all the conditions.
	 * 
	 * @param context
	 * @param storage
	 * @param ad
	 * @param placementId
	 * @return true if no condition prevents the display
	 */
	public boolean canDisplay(Context context, StatsStorage storage, Module ad, String placementId) {
		// get the stats
		DisplayStats stats = null;
		// A module with no stored stats is checked as never displayed.
		stats = getModuleStats(storage, ad.getModuleId());
		if (stats == null) {
			stats = new DisplayStats(ad);
		}
		DisplayConditions conditions = ad.getCondition(placementId);
		if (conditions == null) {
			return true;
		}
		return checkConditions(context, conditions, stats);
	}

	/**
	 * Check if an ad matches the form/placement conditions.
	 * 
	 * @param context
	 * @param storage
	 * @param conditions
	 * @param type
	 * @param placement
	 * @return true if no condition prevents the display
	 */
	public boolean canDisplayForPlacement(Context context, StatsStorage storage, DisplayConditions conditions,
			AdType type, String placement) {
		DisplayStats stats = getPlacementStats(storage, type, placement);
		if (stats == null) {
			stats = new DisplayStats(ActionDispatcher.makeKey(placement, type));
		}
		return checkConditions(context, conditions, stats);
	}

	public boolean canDisplayForType(Context context, StatsStorage storage, ModuleType type,
			DisplayConditions conditions) {
		DisplayStats stats = getModuleTypeStats(storage, type);
		if (stats == null) {
			stats = new DisplayStats(type);
		}
		return checkConditions(context, conditions, stats);
	}

	/**
	 * Checks all the possible values from the condition against the display
	 * stats
	 * 
	 * @param context
	 * @param conditions
	 * @param stats
	 * @return true if no condition prevents the display
	 */
	private boolean checkConditions(Context context, DisplayConditions conditions,
			DisplayStats stats) {
		if (conditions.hasMaxTotalDisplay()) {
			// The limits are exclusive: with a maximum of 3, the display is refused once the count
			// reaches 3.
			if (stats.getTotalCount() >= conditions.getMaxTotalDisplay()) {
				return false;
			}
		}
		if (conditions.hasMaxDailyDisplay()) {
			if (stats.getDailyCount() >= conditions.getMaxDailyDisplay()) {
				return false;
			}
		}
		// Any single matching exclusion blocks the display.
		if (conditions.hasExclusions()) {
			boolean found = false;
			for (String packageName : conditions.getExclusions()) {
				if (ContextHelper.isPackageInstalled(packageName, context)) {
					found = true;
					break;
				}
			}
			if (found) {
				return false;
			}
		}
		// Unlike exclusions, every requirement must match.
		if (conditions.hasRequirements()) {
			// Every requirement must match
			for (String packageName : conditions.getRequirements()) {
				if (!ContextHelper.isPackageInstalled(packageName, context)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Gets the singleton instance.
	 * 
	 * @return the instance.
	 */
	public static synchronized DisplayManager getInstance() {
		if (instance == null) {
			instance = new DisplayManager();
		}
		return instance;
	}
}
