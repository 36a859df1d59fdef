package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * Why the server refused a code, as it tells it
 */
@Keep
public final class CodeErrorInfo
{
    private final String type;

    private final String message;

    public CodeErrorInfo(String type, String message)
    {
        this.type = type;
        this.message = message;
    }

    public String getType()
    {
        return type;
    }

    public String getMessage()
    {
        return message;
    }
}
