package com.batch.android.lifecycle;

/**
 * Computes the new state from the old one. Returning null aborts the transition.
 */
public interface StateTransition
{
    State apply(State oldState);
}
