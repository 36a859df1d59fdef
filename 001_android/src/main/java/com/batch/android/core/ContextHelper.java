package com.batch.android.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks on the device's apps
 */
public final class ContextHelper
{
    /**
     * @return true if the package is installed
     */
    public static boolean isPackageInstalled(String packageName, Context context)
    {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
