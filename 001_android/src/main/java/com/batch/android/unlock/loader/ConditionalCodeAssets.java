package com.batch.android.unlock.loader;

/**
 * What a code unlocked once its conditions were checked
 */
public class ConditionalCodeAssets extends Assets
{
    public final String code;

    public ConditionalCodeAssets(String code)
    {
        this.code = code;
    }
}
