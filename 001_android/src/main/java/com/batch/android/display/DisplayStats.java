package com.batch.android.display;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Display counters for one key (module id, module type or placement key). Serializable, so
 * renaming fields breaks stored instances.
 */
public class DisplayStats implements Serializable
{
    /**
     * Default serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * module id. Must not be null.
     */
    private String moduleId;

    /**
     * total display count
     */
    private int totalCount = 0;

    /**
     * daily display count
     */
    private int dailyCount = 0;

    /**
     * date of the last successful display
     */
    private Date lastDisplayDate = new Date();

    /**
     * date of the first successful display
     */
    private Date firstDisplayDate = new Date();

    /**
     * Both dates start at construction time, so a fresh object counts as displayed today with zero
     * counts.
     */
    public DisplayStats(String moduleId)
    {
        if (moduleId == null)
        {
            throw new NullPointerException("id==null");
        }
        this.moduleId = moduleId;
    }

    public DisplayStats(String moduleID, int total, int daily, Date firstDisplayDate, Date lastDisplayDate)
    {
        if (moduleID == null)
        {
            throw new NullPointerException("moduleID==null");
        }
        if (firstDisplayDate == null)
        {
            throw new NullPointerException("firstDisplayDate==null");
        }
        if (lastDisplayDate == null)
        {
            throw new NullPointerException("lastDisplayDate==null");
        }
        this.moduleId = moduleID;
        this.totalCount = total;
        this.dailyCount = daily;
        this.firstDisplayDate = firstDisplayDate;
        this.lastDisplayDate = lastDisplayDate;
    }

    /**
     * Display stats from a module
     *
     * @param ad
     */
    public DisplayStats(Module ad)
    {
        if (ad == null)
        {
            throw new NullPointerException("ad==null");
        }
        this.moduleId = ad.getModuleId();
    }

    /**
     * Display stats from a module type
     *
     * @param type
     */
    public DisplayStats(ModuleType type)
    {
        if (type == null)
        {
            throw new NullPointerException("type==null");
        }
        this.moduleId = type.toString();
    }

    /**
     * Increments the daily and total counters. Also update date
     */
    public void recordDisplay()
    {
        // Must run before the increment so the first display on a new day yields a daily count of
        // 1, not yesterday's count plus 1.
        resetDailyCountIfNewDay();
        totalCount++;
        dailyCount++;
        lastDisplayDate = new Date();
    }

    /**
     * @return the moduleId
     */
    public String getModuleId()
    {
        return moduleId;
    }

    /**
     * @return the totalCount
     */
    public int getTotalCount()
    {
        return totalCount;
    }

    /**
     * @return the dailyCount
     */
    public int getDailyCount()
    {
        // Resets before returning so a limit check on a new day sees 0 even if nothing was
        // displayed since midnight.
        resetDailyCountIfNewDay();

        return dailyCount;
    }

    /**
     * @return the lastDisplayDate
     */
    public Date getLastDisplayDate()
    {
        return lastDisplayDate;
    }

    /**
     * @return the firstDisplayDate
     */
    public Date getFirstDisplayDate()
    {
        return firstDisplayDate;
    }

    /**
     * Compares calendar day and year in the default time zone. Checking the year too keeps day 40
     * of one year from matching day 40 of the next.
     */
    private void resetDailyCountIfNewDay()
    {
        // Check if new daily counts must be done or not.
        boolean isNewDay = false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int currentDay = cal.get(Calendar.DAY_OF_YEAR);
        int currentYear = cal.get(Calendar.YEAR);
        cal.setTime(lastDisplayDate);
        isNewDay = (cal.get(Calendar.DAY_OF_YEAR) != currentDay || cal.get(Calendar.YEAR) != currentYear);

        if (isNewDay)
        {
            dailyCount = 0;
        }
    }
}
