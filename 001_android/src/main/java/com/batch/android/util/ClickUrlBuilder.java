package com.batch.android.util;

import android.net.Uri;

import java.util.Map;

/**
 * Builds a click URL: a base URL with query parameters appended
 */
public final class ClickUrlBuilder
{
    private final Uri.Builder builder;

    /**
     * @param url The base URL, its own query is kept
     * @param parameters Parameters to append first, may be null
     * @param fragment The URL fragment, null keeps the base URL's
     */
    public ClickUrlBuilder(String url, Map<String, String> parameters, String fragment)
    {
        builder = Uri.parse(url).buildUpon();
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                addParameter(parameter.getKey(), parameter.getValue());
            }
        }
        if (fragment != null) {
            builder.fragment(fragment);
        }
    }

    /**
     * Append a query parameter (encoded)
     */
    public ClickUrlBuilder addParameter(String key, String value)
    {
        builder.appendQueryParameter(key, value);
        return this;
    }

    /**
     * @return The URL
     */
    public Uri build()
    {
        return builder.build();
    }
}
