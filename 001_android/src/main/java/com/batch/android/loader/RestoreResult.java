package com.batch.android.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * References of the features and resources this install unlocked
 */
public class RestoreResult
{
    public List<String> features = new ArrayList<>();

    public List<String> resources = new ArrayList<>();
}
