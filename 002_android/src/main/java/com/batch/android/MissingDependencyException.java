package com.batch.android;

import com.batch.android.annotation.Keep;

/**
 * Exception thrown when a dependency is missing.
 */
@Keep
public class MissingDependencyException extends Exception
{
    /**
     * Constructor
     * @param message message
     */
    public MissingDependencyException( String message )
    {
        // The exception is checked, so callers must catch or declare it. The message is passed on
        // unchanged.
        super( message );
    }
}
