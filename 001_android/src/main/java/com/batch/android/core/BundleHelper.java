package com.batch.android.core;

import android.content.Context;

/**
 * What the placement request tells the server about a bundle (an app package) it asked about
 */
public final class BundleHelper
{
    /**
     * @return true if the bundle is installed
     */
    public static boolean isInstalled(String bundle, Context context)
    {
        return ContextHelper.isPackageInstalled(bundle, context);
    }
}
