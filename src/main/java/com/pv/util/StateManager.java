package com.pv.util;

/**
 * Holds a state of type S and tells listeners of type L when it changes.
 */
public interface StateManager<S, L>
{
    void addStateListener(L listener);

    void removeStateListener(L listener);

    S getState();

    /**
     * Implementations decide whether an equal state reaches the listeners.
     */
    void setState(S state);
}
