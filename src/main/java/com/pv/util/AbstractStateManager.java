package com.pv.util;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A {@link StateManager} that notifies its listeners on the thread that sets a new state. The
 * subclass turns a change into listener calls in {@link #notifyStateChanged}.
 */
public abstract class AbstractStateManager<S, L> implements StateManager<S, L>
{
    /**
     * How listeners learn of states set faster than they are notified.
     */
    public enum NotificationScheme
    {
        /**
         * A state set while listeners are still being told of an earlier one is not delivered
         * on its own: the thread that is notifying goes on with the latest state, from the last
         * state it delivered, once the current round is done.
         */
        LATEST
    }

    /**
     * A copy-on-write set, so listeners can add or remove listeners during a round without
     * breaking the iteration in setState.
     */
    private final CopyOnWriteArraySet<L> mListeners = new CopyOnWriteArraySet<L>();

    private S mState;

    /**
     * The state the listeners were last told of.
     */
    private S mNotifiedState;

    /**
     * True while one thread runs the notification loop; read and written only under this lock.
     */
    private boolean mNotifying;

    /**
     * @param scheme
     *            How listeners are notified; {@link NotificationScheme#LATEST} is the one scheme.
     * @param initialState
     *            The state before the first setState; listeners are not told of it.
     */
    protected AbstractStateManager(NotificationScheme scheme, S initialState)
    {
        mState = initialState;
        // The initial state counts as delivered, so a first setState with an equal state notifies
        // nobody.
        mNotifiedState = initialState;
    }

    /**
     * Tells one listener of a change from oldState to newState.
     */
    protected abstract void notifyStateChanged(L listener, S oldState, S newState);

    /**
     * Called when a listener is added, with the current state. Does nothing by default.
     */
    protected void onListenerAdded(L listener, S state)
    {
    }

    public void addStateListener(L listener)
    {
        // Null and duplicate listeners are ignored and get no onListenerAdded call.
        if (listener == null || !mListeners.add(listener)) return;
        onListenerAdded(listener, getState());
    }

    public void removeStateListener(L listener)
    {
        mListeners.remove(listener);
    }

    public synchronized S getState()
    {
        return mState;
    }

    /**
     * Sets the state. Listeners are called outside the lock, on this thread, and only when the
     * new state differs from the one they last got.
     */
    public void setState(S state)
    {
        synchronized (this)
        {
            mState = state;
            // The thread already notifying picks this state up when its round ends.
            if (mNotifying) return;
            mNotifying = true;
        }

        try
        {
            while (true)
            {
                S oldState;
                S newState;
                synchronized (this)
                {
                    newState = mState;
                    oldState = mNotifiedState;
                    // Equal states are compared with equals, null-safe; the loop ends once the
                    // listeners have caught up.
                    if (ObjectUtils.equal(oldState, newState))
                    {
                        mNotifying = false;
                        return;
                    }
                    // Recorded before the listeners run. If C is set while A->B is delivered, the
                    // next round delivers B->C. If a listener throws, the later listeners never
                    // get this change.
                    mNotifiedState = newState;
                }

                // Listeners run without the lock, so they can call getState or setState; a nested
                // setState only stores the state and returns.
                for (L listener : mListeners)
                {
                    notifyStateChanged(listener, oldState, newState);
                }
            }
        }
        catch (RuntimeException e)
        {
            // A listener threw: the next setState notifies again.
            synchronized (this)
            {
                mNotifying = false;
            }
            throw e;
        }
    }
}
