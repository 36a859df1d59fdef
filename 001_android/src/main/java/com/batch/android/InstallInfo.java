package com.batch.android;

import android.content.Context;

import com.batch.android.e.ConfigManager;

import java.util.Date;
import java.util.UUID;

/**
 * install id mgr
 */
final class InstallInfo {

    /**
     * The current install id
     */
    private String installId;

    /**
     * The current install date
     */
    private Date installDate;

    /**
     * inner constructor
     */
    protected InstallInfo(Context context) {
        if (context == null) {
            throw new NullPointerException("Null context");
        }

        // The application context is passed on rather than the given one, so the stored
        // configuration does not hold on to a short-lived context.
        installId = loadInstallId(context.getApplicationContext());
        installDate = loadInstallDate(context.getApplicationContext());
    }

    /**
     * Get the install id
     *
     * @return the install id
     */
    public String getInstallId() {
        return installId;
    }

    /**
     * Get the install date
     *
     * @return The install date
     */
    public Date getInstallDate() {
        return installDate;
    }

    /**
     * Load the current install id
     * If the install id is null then generate it
     *
     * @param context the application context
     * @return the install id
     */
    private String loadInstallId(Context context) {
        String iid = ConfigManager.getInstance(context).get("app.install.id");
        // The id is generated and persisted only when none is stored, so it stays stable across
        // launches until the stored value is removed.
        if (iid == null) {
            iid = generateInstallId(context);
            ConfigManager.getInstance(context).set("app.install.id", iid, true);
        }
        return iid;
    }

    /**
     * install id generator
     *
     * @return the new install id
     */
    private String generateInstallId(Context context) {
        return UUID.randomUUID().toString();
    }

    /**
     * Load the install date
     * If no install date is stored, the current date is stored and returned
     *
     * @param context the application context
     * @return the install date
     */
    private Date loadInstallDate(Context context) {
        String dateStr = ConfigManager.getInstance(context).get("app.install.timestamp");
        if (dateStr == null) {
            Date date = new Date();
            // Stored as epoch milliseconds in a string; the read below parses it back with
            // Long.valueOf, so a non-numeric stored value throws NumberFormatException from the
            // constructor.
            ConfigManager.getInstance(context).set("app.install.timestamp", String.valueOf(date.getTime()), true);
            return date;
        } else {
            // Example: a stored "1000" yields a Date one second after the epoch.
            return new Date(Long.valueOf(dateStr));
        }
    }

}
