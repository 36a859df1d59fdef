package com.batch.android.lifecycle;

/**
 * Runs with the current state, while the state can't change
 */
public interface StateListener
{
    void onState(State state);
}
