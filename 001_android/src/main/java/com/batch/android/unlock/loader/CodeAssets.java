package com.batch.android.unlock.loader;

import com.batch.android.Offer;
import com.batch.android.core.CodeStatus;

import java.util.List;

/**
 * What a code unlocked, with the server's status
 */
public class CodeAssets extends Assets
{
    public final CodeStatus status;

    public CodeAssets(List<Offer> contents, CodeStatus status)
    {
        this.contents = contents;
        this.status = status;
    }
}
