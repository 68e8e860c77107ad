/*
 * Routes each item to the first child renderer that can play it and mirrors that child's state in
 * the composite's own state. Transport, seek, position and ioctl calls go to the active child,
 * read once from a volatile field without a lock. mForwarder is attached only to the active child
 * and copies its whole state on each change, while the next item and the NEXT action belong to the
 * composite alone. mSwitchLock serialises switches in setCurrentMediaItem, and mStateLock
 * serialises the writes of copyState and setNextMediaItem, which can arrive on the active child's
 * thread.
 */
package com.pv.twonky.localrenderer;

import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.RendererErrorStatus;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.util.Log;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local renderer made of several renderers. Each item goes to the renderer
 * {@link #getRendererForItem(MediaResource)} picks, which becomes the active renderer; the
 * composite publishes the active renderer's state as its own. The next item stays with the
 * composite, so skipping to it may switch the active renderer.
 */
public class CompositeLocalRenderer extends LocalRenderer
{
    private static final String TAG = "CompositeLocalRenderer";

    /**
     * CopyOnWriteArrayList lets protocols, getRendererForItem and onDestroyed iterate without a
     * lock while other threads change the list through renderers(); list order is the priority of
     * the renderers.
     */
    private final List<LocalRenderer> mRenderers = new CopyOnWriteArrayList<LocalRenderer>();

    /**
     * Volatile because most methods read it without a lock; each reads it once into a local, so a
     * concurrent switch cannot turn it null between the null check and the call.
     */
    private volatile LocalRenderer mActiveRenderer;

    /**
     * Serialises switching the active renderer.
     ***********************************************************************/

    private final Object mSwitchLock = new Object();

    /**
     * Guards the composite's mutable state, which the active renderer's thread also writes.
     ***********************************************************************/

    private final Object mStateLock = new Object();

    /**
     * Copies each state change of the active renderer into the composite's state.
     ***********************************************************************/

    private final LocalRendererListener mForwarder = new LocalRendererListener()
    {
        // oldState is not needed: copyState overwrites every mirrored field from newState.
        @Override
        public void onStateChanged(LocalRenderer renderer,
                LocalRendererState oldState,
                LocalRendererState newState)
        {
            copyState(renderer, newState);
        }

        // onStateChanged carries every change, so the per-field events are not needed

        @Override
        public void onMuteChanged(LocalRenderer renderer, boolean oldValue, boolean newValue) {}

        @Override
        public void onLoudnessChanged(LocalRenderer renderer, boolean oldValue, boolean newValue) {}

        @Override
        public void onVolumeChanged(LocalRenderer renderer, int oldValue, int newValue) {}

        @Override
        public void onBrightnessChanged(LocalRenderer renderer, int oldValue, int newValue) {}

        @Override
        public void onContrastChanged(LocalRenderer renderer, int oldValue, int newValue) {}

        @Override
        public void onCurrentItemChanged(LocalRenderer renderer, MediaResource oldValue, MediaResource newValue) {}

        @Override
        public void onNextItemChanged(LocalRenderer renderer, MediaResource oldValue, MediaResource newValue) {}

        @Override
        public void onAvailableActionsChanged(LocalRenderer renderer, Set<RendererAction> oldValue,
                Set<RendererAction> newValue) {}

        @Override
        public void onDurationChanged(LocalRenderer renderer, long oldValue, long newValue) {}

        @Override
        public void onContentLengthChanged(LocalRenderer renderer, long oldValue, long newValue) {}

        @Override
        public void onStatusChanged(LocalRenderer renderer, RendererStatus oldValue, RendererStatus newValue) {}

        @Override
        public void onParentalRatingChanged(LocalRenderer renderer, int oldValue, int newValue) {}

        @Override
        public void onBufferingChanged(LocalRenderer renderer, int oldValue, int newValue) {}

        @Override
        public void onErrorStateChanged(LocalRenderer renderer, RendererErrorStatus error) {}
    };

    /***********************************************************************
     * Returns the renderers of the composite, in the order they are tried.
     ***********************************************************************/

    public Collection<LocalRenderer> renderers()
    {
        // Returns the live list, not a copy, so adding or removing entries changes which renderer
        // later items go to; removing the active renderer does not clear mActiveRenderer.
        return mRenderers;
    }

    /***********************************************************************
     * Returns the renderer that plays the current item, or null.
     ***********************************************************************/

    public LocalRenderer getActiveRenderer()
    {
        return mActiveRenderer;
    }

    /***********************************************************************
     * Returns the protocols of the composite and all its renderers.
     ***********************************************************************/

    @Override
    public Set<String> protocols()
    {
        // LinkedHashSet keeps order and drops duplicates: the composite's own protocols first,
        // then each child's in list order, e.g. {"http-get"} plus a child's {"http-get", "rtsp"}
        // gives {"http-get", "rtsp"}.
        Set<String> protocols = new LinkedHashSet<String>(super.protocols());
        for (LocalRenderer renderer : mRenderers)
        {
            protocols.addAll(renderer.protocols());
        }
        return protocols;
    }

    @Override
    public boolean canPlay(MediaResource item)
    {
        return getRendererForItem(item) != null;
    }

    /***********************************************************************
     * Picks the renderer for an item: the first renderer that can play it.
     *
     * @return The renderer, or null if none can play the item.
     ***********************************************************************/

    protected LocalRenderer getRendererForItem(MediaResource item)
    {
        // First match wins; with an empty list the result is null.
        for (LocalRenderer renderer : mRenderers)
        {
            if (renderer.canPlay(item)) return renderer;
        }
        return null;
    }

    /***********************************************************************
     * Determines if the direct media item of an item's object is played
     * instead of the item itself: true if a renderer can play it.
     ***********************************************************************/

    protected boolean isDirectItemSupported(MediaResource item)
    {
        // Null-tolerant chain: a null item, missing metadata or missing direct item each yield
        // false.
        MediaObjectMetadata metadata = item == null ? null : item.getMediaObjectMetadata();
        MediaResource direct = metadata == null ? null : metadata.getDirectMediaItem();
        return direct != null && getRendererForItem(direct) != null;
    }

    @Override
    public MediaControlResult setCurrentMediaItem(MediaResource item)
    {
        // The whole pick-and-activate runs under mSwitchLock so two concurrent calls cannot
        // interleave their setActiveRenderer and setCurrentMediaItem steps on different renderers.
        synchronized (mSwitchLock)
        {
            // A null item is only passed to the current active renderer, which stays active with
            // its listener attached; with no active renderer there is nothing to clear and the
            // call succeeds.
            if (item == null)
            {
                LocalRenderer active = mActiveRenderer;
                return active == null ? MediaControlResult.SUCCESS : active.setCurrentMediaItem(null);
            }

            // From here on the direct item replaces the original: the renderer is picked for it
            // and it is what the renderer receives.
            if (isDirectItemSupported(item)) item = item.getMediaObjectMetadata().getDirectMediaItem();

            LocalRenderer renderer = getRendererForItem(item);
            // On failure nothing changes: the previous active renderer keeps playing its item.
            if (renderer == null)
            {
                Log.w(TAG, "No renderer can play item: " + item);
                return MediaControlResult.ILLEGAL_MIME_TYPE;
            }

            // Activation comes before handing over the item, because copyState drops events from
            // any renderer that is not yet mActiveRenderer; in the other order the state changes
            // for the new item could be lost.
            setActiveRenderer(renderer);
            return renderer.setCurrentMediaItem(item);
        }
    }

    /**
     * Stops the previous active renderer and takes over the state of the new one.
     ***********************************************************************/

    private void setActiveRenderer(LocalRenderer renderer)
    {
        LocalRenderer previous = mActiveRenderer;
        // Re-activating the same renderer returns here, so mForwarder is never added twice and the
        // playing renderer is not stopped.
        if (previous == renderer) return;

        if (previous != null)
        {
            // The listener is removed before stop because mActiveRenderer still equals previous at
            // this point, so copyState would not filter out the state changes that stop reports.
            previous.removeRendererListener(mForwarder);
            previous.stop();
        }

        // The field is set before copyState, whose first check compares against it; the initial
        // copy gives the composite the new renderer's state before its first event arrives.
        mActiveRenderer = renderer;
        renderer.addRendererListener(mForwarder);
        copyState(renderer, renderer.getState());
    }

    private void copyState(LocalRenderer renderer, LocalRendererState state)
    {
        // The same lock as setNextMediaItem, since both write the mutable state and this method
        // reads the composite's next item to set NEXT.
        synchronized (mStateLock)
        {
            // A late event of a renderer that is no longer active is dropped.
            if (renderer != mActiveRenderer || state == null) return;

            // Every mirrored field is overwritten from the renderer's state; the next item is not,
            // since it belongs to the composite.
            MutableState s = mutableState();
            s.setStatus(state.getStatus());
            s.setError(state.hasError());
            s.setErrorStatus(state.getErrorStatus());
            s.setDuration(state.getDuration());
            s.setContentLength(state.getContentLength());
            s.setParentalRating(state.getParentalRating());
            s.setVolume(state.getVolume());
            s.setMuted(state.isMuted());
            s.setContrast(state.getContrast());
            s.setBrightness(state.getBrightness());
            s.setBufferPercent(state.getBufferPercent());
            s.setLoudness(state.isLoud());
            s.setCurrentItem(state.getCurrentItem());

            // NEXT follows the composite's own next item, not the renderer's.
            s.setAvailableActions(state.getAvailableActions().toArray(new RendererAction[0]));
            // setAvailableActions has just replaced the whole set, so NEXT is recomputed: a
            // renderer offering {PLAY, NEXT} while the composite has no next item ends up with
            // NEXT removed.
            if (s.getNextItem() != null) s.addAvailableActions(RendererAction.NEXT);
            else s.removeAvailableActions(RendererAction.NEXT);

            // Called once after all fields are written, not once per field.
            stateChanged();
        }
    }

    @Override
    public MediaControlResult setNextMediaItem(MediaResource item)
    {
        // The next item is not forwarded to any child; it stays here until setCurrentMediaItem is
        // called with it, which may pick a different renderer.
        synchronized (mStateLock)
        {
            MutableState s = mutableState();
            s.setNextItem(item);
            if (item == null) s.removeAvailableActions(RendererAction.NEXT);
            else s.addAvailableActions(RendererAction.NEXT);
            stateChanged();
        }
        // Succeeds for any input, including null, which only clears the item and NEXT.
        return MediaControlResult.SUCCESS;
    }

    @Override
    public MediaControlResult play()
    {
        LocalRenderer active = mActiveRenderer;
        // mActiveRenderer is set only once setCurrentMediaItem has found a renderer for an item,
        // so without one there is nothing to play or pause.
        if (active == null)
        {
            Log.e(TAG, "no current item");
            return MediaControlResult.INVALID_PARAM;
        }
        return active.play();
    }

    @Override
    public MediaControlResult setPaused(boolean pause)
    {
        LocalRenderer active = mActiveRenderer;
        if (active == null)
        {
            Log.e(TAG, "no current item");
            return MediaControlResult.INVALID_PARAM;
        }
        return active.setPaused(pause);
    }

    @Override
    public MediaControlResult stop()
    {
        LocalRenderer active = mActiveRenderer;
        // With no active renderer, stop has nothing to do and reports success rather than an
        // error, unlike play and setPaused.
        return active == null ? MediaControlResult.SUCCESS : active.stop();
    }

    @Override
    public MediaControlResult seekMillis(long newPositionMs)
    {
        LocalRenderer active = mActiveRenderer;
        // Without an active renderer, seeks fall back to the base class, while the position
        // getters below answer 0.
        return active == null ? super.seekMillis(newPositionMs) : active.seekMillis(newPositionMs);
    }

    @Override
    public MediaControlResult seekBytes(long newPositionBytes)
    {
        LocalRenderer active = mActiveRenderer;
        return active == null ? super.seekBytes(newPositionBytes) : active.seekBytes(newPositionBytes);
    }

    @Override
    public long getPositionMillis()
    {
        LocalRenderer active = mActiveRenderer;
        return active == null ? 0 : active.getPositionMillis();
    }

    @Override
    public long getPositionBytes()
    {
        LocalRenderer active = mActiveRenderer;
        return active == null ? 0 : active.getPositionBytes();
    }

    @Override
    public String ioctl(String ioctlParam)
    {
        LocalRenderer active = mActiveRenderer;
        return active == null ? null : active.ioctl(ioctlParam);
    }

    /**
     * Volume and mute go to the active renderer or, while nothing plays, to the first renderer.
     ***********************************************************************/

    @Override
    public MediaControlResult setVolume(int volumePercent)
    {
        LocalRenderer target = volumeTarget();
        return target == null ? super.setVolume(volumePercent) : target.setVolume(volumePercent);
    }

    @Override
    public MediaControlResult setMuted(boolean value)
    {
        LocalRenderer target = volumeTarget();
        return target == null ? super.setMuted(value) : target.setMuted(value);
    }

    private LocalRenderer volumeTarget()
    {
        // Only the first renderer gets volume and mute while none is active; once another renderer
        // becomes active, copyState publishes that renderer's own volume and mute.
        LocalRenderer active = mActiveRenderer;
        if (active != null) return active;
        return mRenderers.isEmpty() ? null : mRenderers.get(0);
    }

    @Override
    protected void onDestroyed()
    {
        // Each child in list order gets the call, the active one included.
        for (LocalRenderer renderer : mRenderers)
        {
            renderer.onDestroyed();
        }
    }
}
