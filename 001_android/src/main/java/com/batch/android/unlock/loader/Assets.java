package com.batch.android.unlock.loader;

import com.batch.android.Offer;

import java.util.ArrayList;
import java.util.List;

/**
 * What a conditions check unlocked
 */
public class Assets
{
    public List<Offer> contents = new ArrayList<>();
}
