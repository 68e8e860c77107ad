package com.pv.twonky.localrenderer;

import com.pv.nmc.LDMR2;
import com.pv.twonky.mediacontrol.IconInfo;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.mediacontrol.RendererErrorStatus;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.RendererMetadata;
import com.pv.util.AbstractStateManager;
import com.pv.util.Log;
import com.pv.util.LogLevel;
import com.pv.util.NumberUtils;
import com.pv.util.ObjectUtils;
import com.pv.util.StateManager;
import com.pv.util.TextUtils;
import com.pv.util.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class LocalRenderer
{
    /**
     * The log tag.
     ***********************************************************************/

    private static final String TAG = "LocalRenderer";

    /**
     * The <code>Activity</code> that wraps the renderer. May be null.
     ***********************************************************************/

    private Object mActivity = null;

    /**
     * The protocols that are supported by this
     * renderer. See {@link #canPlay(MediaResource)}.
     ***********************************************************************/

    private final Set<String> mProtocols = new LinkedHashSet<String>();

    /**
     * @see #properties()
     ***********************************************************************/

    private RendererMetadata mProperties = new RendererMetadata(null);

    /**
     * The mutable state, updated by renderer subclasses and published with
     * {@link #stateChanged()}.
     ***********************************************************************/

    private MutableState mMutableState = new MutableState();

    /**
     * The state manager.
     ***********************************************************************/

    private StateManager<LocalRendererState, LocalRendererListener> mStateManager;

    /**
     * The set of <code>Resource</code>s owned by this
     * <code>LocalRenderer</code>.
     ***********************************************************************/

    private final Set<Resource> mResources = EnumSet.noneOf(Resource.class);

    /**
     * Constructs a renderer owning the given resources.
     *
     * @param localResources
     *            The resources owned by the renderer (may be null).
     ***********************************************************************/

    protected LocalRenderer(Resource... localResources)
    {
        // A null array means no resources. Duplicates collapse in the EnumSet, and a null element
        // makes EnumSet.add throw.
        if (localResources != null)
        {
            for (Resource res : localResources)
            {
                mResources.add(res);
            }
        }

        mStateManager =
                new LocalRendererStateManager(this,
                        AbstractStateManager.NotificationScheme.LATEST,
                        new LocalRendererState());
    }

    /**
     * Sets the activity for the media renderer.
     *
     * @param activity
     *            The activity.
     ***********************************************************************/

    public void setActivity(Object activity)
    {
        mActivity = activity;
    }

    /**
     * Returns the activity associated with the media renderer.
     *
     * @return The activity.
     ***********************************************************************/

    public Object getActivity()
    {
        return mActivity;
    }

    /***********************************************************************
     * This method is called when the registration of this renderer is
     * destroyed. It may be overridden for cleanup.
     */

    protected void onDestroyed()
    {
    }

    /***********************************************************************
     * Returns the set of resources managed locally.
     ***********************************************************************/

    public Set<Resource> resources()
    {
        return mResources;
    }

    /***********************************************************************
     * Returns the protocol support for this renderer. Entries are either
     * full protocolInfo strings or bare content formats.
     ***********************************************************************/

    public Set<String> protocols()
    {
        return mProtocols;
    }

    /**
     * Returns a string containing the supported protocol information,
     * expressed as a comma separated list of strings.
     * @return A string containing the supported protocols, separated by commas.
     ***********************************************************************/

    public String getProtocolsString()
    {
            StringBuilder pb = new StringBuilder();
            boolean first = true;

            for (String s : protocols())
            {
                    if (!first) pb.append(',');
                    first = false;
                    // Any entry containing ':' is treated as a full protocolInfo string and passed
                    // through as is. A bare format such as "audio/mpeg" becomes
                    // "http-get:*:audio/mpeg:*". An empty set yields "".
                    if (s.indexOf(':') >= 0) pb.append(s);
                    else
                    {
                        pb.append("http-get:*:");
                        pb.append(s);
                        pb.append(":*");
                    }
            }

            return pb.toString();
    }

    /***********************************************************************
     * Determines if a resource can be played by this renderer.
     *
     * @param item
     *            The item.
     * @return true if and only if the item can be played.
     ***********************************************************************/

    public boolean canPlay(MediaResource item)
    {
        String s = item.getProtocolInfo();

        if (s != null)
        {
            // Entries are tried in insertion order, and the first match wins. An empty protocol
            // set never matches.
            for (String abilityS : mProtocols)
            {
                if (matches(abilityS, s)) return true;
            }
        }
        else
            Log.w(TAG, "No protocol info for item: " + item);

        return false;
    }

    /**
     * Determines if an item protocolInfo matches a test protocolInfo.
     *
     * @param actual   The actual protocolInfo string. This is typically the string from a media item.
     * @param supported  The supported protocolInfo expression. This is typically the string from the renderer.
     * @return true if the actual protocolInfo matches the supported protocolInfo, false if not.
     ***********************************************************************/

    private static boolean matches(String supported, String actual)
    {
        if (supported != null && actual != null)
        {
            // remove all quotes
            supported = supported.replaceAll("\"", "").trim();
            actual = actual.replaceAll("\"", "").trim();

            // split into the ':' separated protocolInfo fields
            String[] acapInfoSplit = supported.split(":");
            // String.split drops trailing empty fields, so "a:b::" yields two fields.
            String[] actualInfoSplit = actual.split(":");
            // if the actual protocolInfo has fewer fields, the last supported
            // field must be a wildcard and only the actual fields are compared
            int loopTimes = acapInfoSplit.length;
            // If the supported expression has more fields than the actual string, it matches only
            // when its last field is "*". In that case only the actual string's fields are
            // compared. If the actual string has more fields, its extra fields are ignored.
            if (acapInfoSplit.length > actualInfoSplit.length)
            {
                if (acapInfoSplit[loopTimes - 1].equals("*")) loopTimes = actualInfoSplit.length;
                else return false;
            }

            for (int i = 0; i < loopTimes; i++)
            {
                // A "*" field matches any actual value, including one with several ';' entries.
                if (acapInfoSplit[i].equals("*")) continue;
                if (matchesWithSplitField(acapInfoSplit[i], actualInfoSplit[i]) == false) return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Determines if every ';' separated entry of a supported field is
     * contained in the actual field.
     *
     * @param acapProtocol
     *            The supported field.
     * @param actualProtocol
     *            The actual field.
     * @return true if all supported entries are present in the actual field.
     ***********************************************************************/

    private static boolean matchesWithSplitField(String acapProtocol, String actualProtocol)
    {
        // Every ';' entry of the supported field must appear in the actual field, in any order.
        // For example, "DLNA.ORG_PN=MP3" matches "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01", but not the
        // reverse.
        Set<String> entriesTest = new HashSet<String>(Arrays.asList(acapProtocol.split(";")));
        Set<String> entriesDb = new HashSet<String>(Arrays.asList(actualProtocol.split(";")));

        // test: if the actual field contains each part of the supported field
        if (entriesDb.containsAll(entriesTest) == true) return true;

        return false;
    }

    /***********************************************************************
     * Returns the renderer properties.
     ***********************************************************************/

    public RendererMetadata properties()
    {
        return mProperties;
    }

    /***********************************************************************
     * Sets the value of a metadata property. See {@link #properties()}.
     *
     * @param propertyName
     *            The property name.
     * @param nIndex
     *            An index into the property.
     * @param propertyValue
     *            The value of the property.
     * @return The result code.
     ***********************************************************************/

    public MediaControlResult setProperty(String propertyName,
            int nIndex,
            String propertyValue)
    {
        mProperties.setValue(propertyName, nIndex, propertyValue);
        return MediaControlResult.SUCCESS;
    }

    /***********************************************************************
     * Enumerates the output resources owned by a renderer.
     ***********************************************************************/

    public enum Resource
    {
        /** An audio output path. **/
        AUDIO,
        /** A screen/display. **/
        SCREEN
    }

    /***********************************************************************
     * Adds a renderer listener.
     *
     * @param listener
     *            The listener.
     ***********************************************************************/

    public void addRendererListener(LocalRendererListener listener)
    {
        mStateManager.addStateListener(listener);
    }

    /***********************************************************************
     * Removes a renderer listener.
     *
     * @param listener
     *            The listener.
     ***********************************************************************/

    public void removeRendererListener(LocalRendererListener listener)
    {
        mStateManager.removeStateListener(listener);
    }

    /***********************************************************************
     * Gets the current renderer state.
     ***********************************************************************/

    public LocalRendererState getState()
    {
        return mStateManager.getState();
    }

    /***********************************************************************
     * Gets a reference to the mutable renderer state. This is provided for use
     * by renderer subclasses.
     ***********************************************************************/

    protected MutableState mutableState()
    {
        return mMutableState;
    }

    /***********************************************************************
     * Sends any updated state changes to the listeners.
     ***********************************************************************/

    protected void stateChanged()
    {
        Log.v(TAG, "stateChanged: " + mMutableState.getStatus());
        // Listeners are given getImmutableState's result rather than the mutable object, which
        // subclasses keep editing.
        mStateManager.setState(LocalRendererState.getImmutableState(mMutableState));
    }

    /***********************************************************************
     * Default implementation returns 0.
     *
     * @return The current renderer playing position in milliseconds.
     ***********************************************************************/

    public long getPositionMillis()
    {
        return 0;
    }

    /***********************************************************************
     * Default implementation returns 0.
     *
     * @return The current renderer playing position in bytes.
     ***********************************************************************/

    public long getPositionBytes()
    {
        return 0;
    }

    /***********************************************************************
     * Seeks to the specified point in the playing resource. Default
     * implementation returns
     * {@link MediaControlResult#SEEK_MODE_NOT_SUPPORTED}.
     *
     * @param newPositionBytes
     *            The position in bytes.
     * @return A MediaControlResult.
     ***********************************************************************/

    public MediaControlResult seekBytes(long newPositionBytes)
    {
        return MediaControlResult.SEEK_MODE_NOT_SUPPORTED;
    }

    /***********************************************************************
     * Seeks to the specified point in the playing resource. Default
     * implementation returns
     * {@link MediaControlResult#SEEK_MODE_NOT_SUPPORTED}.
     *
     * @param newPositionMs
     *            The new position in milliseconds from the start.
     * @return A <code>MediaControlResult</code>. If successful this will be
     *         <code>MediaControlResult.SUCCESS</code>.
     ***********************************************************************/

    public MediaControlResult seekMillis(long newPositionMs)
    {
        return MediaControlResult.SEEK_MODE_NOT_SUPPORTED;
    }

    /***********************************************************************
     * User-defined method. The format of the ioctl parameter string and the
     * format of the return string is user-defined. Default implementation
     * returns null.
     *
     * @param ioctlParam
     *            The ioctl user parameter.
     * @return A string containing the result of the action. This may be null.
     ***********************************************************************/

    public String ioctl(String ioctlParam)
    {
        return null;
    }

    /***********************************************************************
     * Plays the current item.
     *
     * @return The result code of the operation.
     ***********************************************************************/

    public abstract MediaControlResult play();

    /***********************************************************************
     * Sets the current media item.
     *
     * @param item
     *            The current media item (null is none).
     * @return The result code of the operation.
     ***********************************************************************/

    public abstract MediaControlResult setCurrentMediaItem(MediaResource item);

    /***********************************************************************
     * Sets the next media item.
     *
     * @param item
     *            The next media item (null is none).
     * @return A result that denotes the status of the operation.
     ***********************************************************************/

    public abstract MediaControlResult setNextMediaItem(MediaResource item);

    /***********************************************************************
     * Pauses the current item.
     *
     * @param pause
     *            True if the renderer should pause playback; false if the
     *            renderer should resume playback after a pause.
     *
     * @return The result code of the operation.
     ***********************************************************************/

    public abstract MediaControlResult setPaused(boolean pause);

    /***********************************************************************
     * Skips to the next queued item. The default implementation clears the
     * next item and makes the previously queued next item the current item.
     *
     * @return A result that denotes the status of the operation.
     ***********************************************************************/

    public MediaControlResult skipToNext()
    {
        // The next item is read before it is cleared, because setNextMediaItem(null) may overwrite
        // mNextItem.
        MediaResource nextItem = mMutableState.mNextItem;
        setNextMediaItem(null);
        return setCurrentMediaItem(nextItem);
    }

    /***********************************************************************
     * Skips to the previous queued item. The default implementation returns
     * the result NOT_IMPLEMENTED.
     *
     * @return A result that denotes the status of the operation.
     ***********************************************************************/

    public MediaControlResult skipToPrev()
    {
        return MediaControlResult.NOT_IMPLEMENTED;
    }

    /**
     * Stops any current playing resource, returning to state STOPPED.
     *
     * @return A result that denotes the status of the operation.
     ***********************************************************************/

    public abstract MediaControlResult stop();

    /***********************************************************************
     * Sets the volume percentage. The default implementation of this method
     * returns {@code MediaControlResult.NOT_IMPLEMENTED}.
     *
     * @param volumePercent
     *            The volume percent (0-100).
     * @return A result that denotes the status of the operation.
     ***********************************************************************/

    public MediaControlResult setVolume(int volumePercent)
    {
        return MediaControlResult.NOT_IMPLEMENTED;
    }

    /***********************************************************************
     * Sets the mute (true/false). The default implementation of this method
     * returns {@code MediaControlResult.NOT_IMPLEMENTED}.
     *
     * @param value
     *            The new mute state.
     * @return A result that denotes the status of the operation.
     ***********************************************************************/

    public MediaControlResult setMuted(boolean value)
    {
        return MediaControlResult.NOT_IMPLEMENTED;
    }

    /***********************************************************************
     * Creates a UPnP publication registration for this local renderer.
     *
     * @return The published registration.
     ***********************************************************************/

    public Registration createRegistration()
    {
        return new Registration(this);
    }

    /**
     * Registration with UPnP.
     *
     **********************************************************************/

    public static class Registration
    {
        private static final String DEFAULT_FRIENDLY_NAME = "Twonky Android Device";

        private static final String DEFAULT_MANUFACTURER = "ExampleVendor";

        private static final String DEFAULT_MODEL_NAME = "Twonky Android Device";

        private static final String DEFAULT_MODEL_NUMBER = "1.0";

        private static final String DLNA_VERSION = "DMR-1.50";

        private static final String UPNP_VERSION = "1.0";

        private LocalRenderer mRenderer;

        private StateManager<LocalRendererState, LocalRendererListener> mStateManager;

        private NativeRenderer mNative;

        private String mFriendlyName = DEFAULT_FRIENDLY_NAME;

        private String mModelName = DEFAULT_MODEL_NAME;

        private String mModelNumber = DEFAULT_MODEL_NUMBER;

        private String mModelDescription = "";      // will default to mModelName if blank

        private String mManufacturer = DEFAULT_MANUFACTURER;

        private String mUdn = null;

        private final List<IconInfo> mIcons = new ArrayList<IconInfo>(1);

        private Object mLock = new Object();

        private boolean mPublic = false;

        // the following is a state machine

        private enum RegistrationState
        {
            DESTROYED, DISABLED, ENABLED, REGISTERED
        }

        private RegistrationState mActualRegState = RegistrationState.DISABLED;

        private RegistrationState mDesiredRegState = RegistrationState.DISABLED;

        private RegistrationState mRequiredRegState = RegistrationState.DISABLED;

        /**
         * Percent 0 maps to -10240, the lowest value setVolumeDb accepts.
         */
        private static final int MIN_VOLUME_DB = toDb(0);

        /**
         * Percent 100 maps to 0.
         */
        private static final int MAX_VOLUME_DB = toDb(100);

        private static int toDb(int volumePercent)
        {
            // The percentage is clipped to 0.01..100 so log10 never sees 0. The int cast truncates
            // to whole dB before scaling by 256. Examples: 100% is 0, 50% gives -3.01 dB,
            // truncated to -3, so -768, and 0% becomes 0.01, giving -40 dB, so -10240.
            return (int) (Math.log10(NumberUtils.clip(volumePercent, 0.01, 100.0)) * 10.0 - 20.0) * 256;
        }

        private static final int toPercent(int volumeDb)
        {
            // This inverts toDb, since 2560 = 256 * 10. Examples: -768 gives 10^1.7, about 50.1,
            // so 50, and -10240 gives 10^-2, which becomes 0 after the int cast. Results are
            // clipped to 0..100.
            return NumberUtils.clip((int) Math.pow(10.0, volumeDb / 2560.0 + 2.0), 0, 100);
        }

        /**********************************************************************
         * Constructs a <code>Registration</code> with a new, private
         * <code>LocalRendererListener</code> that posts pending changes.
         *
         * @param renderer
         ***********************************************************************/

        private Registration(LocalRenderer renderer)
        {
            mRenderer = renderer;
            // Starting from NullState ensures the first forward reports every field that differs
            // from it.
            mStateManager =
                    new LocalRendererStateManager(mRenderer,
                            AbstractStateManager.NotificationScheme.LATEST,
                            LocalRendererState.NullState);

            // Each renderer state change only wakes the loop. The loop reads the state itself, so
            // notifications can coalesce.
            mRenderer.addRendererListener(mPrivateEventNotifier);
            new Thread(mPrivateMainLoop).start();
        }

        /**
         * Wakes the main loop whenever the renderer state changes.
         ***********************************************************************/

        private LocalRendererListener mPrivateEventNotifier = new LocalRendererListener()
        {
            /**
             * Handles a state notification from the underlying local renderer.
             * It kicks the mPrivateMainLoop.
             ***********************************************************************/
            @Override
            public void onStateChanged(LocalRenderer renderer,
                    LocalRendererState oldState,
                    LocalRendererState newState)
            {
                synchronized (mLock)
                {
                    mLock.notifyAll();
                }
            }

            // we don't otherwise implement anything

            @Override
            public void onStatusChanged(LocalRenderer localRenderer,
                    RendererStatus oldStatus,
                    RendererStatus newStatus)
            {
            }

            @Override
            public void onErrorStateChanged(LocalRenderer renderer,
                    RendererErrorStatus errorStatus)
            {
            }

            @Override
            public void onCurrentItemChanged(LocalRenderer localRenderer,
                    MediaResource oldItem,
                    MediaResource newItem)
            {
            }

            @Override
            public void onNextItemChanged(LocalRenderer localRenderer,
                    MediaResource oldItem,
                    MediaResource newItem)
            {
            }

            @Override
            public void onAvailableActionsChanged(LocalRenderer localRenderer,
                    Set<RendererAction> oldActions,
                    Set<RendererAction> newActions)
            {
            }

            @Override
            public void onDurationChanged(LocalRenderer localRenderer,
                    long oldDurationMillis,
                    long newDurationMillis)
            {
            }

            @Override
            public void onContentLengthChanged(LocalRenderer localRenderer,
                    long oldContentLength,
                    long newContentLength)
            {
            }

            @Override
            public void onParentalRatingChanged(LocalRenderer localRenderer,
                    int oldRating,
                    int newRating)
            {
            }

            @Override
            public void onVolumeChanged(LocalRenderer localRenderer,
                    int oldVolumePercent,
                    int newVolumePercent)
            {
            }

            @Override
            public void onMuteChanged(LocalRenderer localRenderer,
                    boolean oldMuted,
                    boolean newMuted)
            {
            }

            @Override
            public void onBrightnessChanged(LocalRenderer localRenderer,
                    int oldBrightnessPercent,
                    int newBrightnessPercent)
            {
            }

            @Override
            public void onContrastChanged(LocalRenderer localRenderer,
                    int oldContrastPercent,
                    int newContrastPercent)
            {
            }

            @Override
            public void onLoudnessChanged(LocalRenderer localRenderer,
                    boolean oldLoudness,
                    boolean newLoudness)
            {
            }

            @Override
            public void onBufferingChanged(LocalRenderer localRenderer,
                    int oldBufferingPercent,
                    int newBufferingPercent)
            {
            }
        };

        /**
         * Steps the registration state machine one state at a time and
         * forwards renderer state changes to the native renderer.
         ***********************************************************************/

        private Runnable mPrivateMainLoop = new Runnable()
        {
            @Override
            public void run()
            {
                // The loop thread ends only after the DESTROYED transition has run, which happens
                // last when stepping down.
                while (mActualRegState != RegistrationState.DESTROYED)
                {
                    RegistrationState nextState = mActualRegState;
                    LocalRendererState localState = null;

                    synchronized (mLock)
                    {
                        // The states are ordered DESTROYED < DISABLED < ENABLED < REGISTERED, and
                        // the loop moves only one step per pass. If the actual state is above
                        // either the required or the desired state, it steps down one level. For
                        // example, destroy() from REGISTERED runs ENABLED, then DISABLED, then
                        // DESTROYED.
                        if (mActualRegState.ordinal() > mRequiredRegState.ordinal()
                                || mActualRegState.ordinal() > mDesiredRegState.ordinal())
                        {
                            nextState = RegistrationState.values()
                                    [mActualRegState.ordinal() - 1];
                        }
                        else
                        {
                            // The loop steps up only once nothing forces a step down, so a restart
                            // always finishes its descent before climbing again.
                            if (mActualRegState.ordinal() < mDesiredRegState.ordinal())
                            {
                                nextState = RegistrationState.values()
                                        [mActualRegState.ordinal() + 1];
                                // Raising the required state along with each step keeps it equal
                                // to the actual state. A later restart() that lowers it then
                                // forces a step back down.
                                mRequiredRegState = nextState;
                            }
                            else
                            {
                                // Once the registration is settled, the loop compares the
                                // renderer's current state with the last state forwarded to the
                                // native side.
                                localState = mRenderer.getState();

                                // The loop sleeps until a state listener or a control method calls
                                // notifyAll. It then re-evaluates from the top, because any of the
                                // three states may have changed.
                                if (mNative == null
                                        || localState.equals(mStateManager.getState()))
                                {
                                    ThreadUtils.wait(mLock);
                                    continue;
                                }
                            }
                        }
                    }

                    // Transitions and forwarding run outside the lock, so native calls never block
                    // callers of enable, disable, setPublic or destroy.
                    if (nextState != mActualRegState) singleTransition(nextState);
                    else if (mNative != null)
                    {
                        // Forwarding through this state manager calls mNative's listener methods
                        // on this loop thread. Because the manager starts from NullState, the
                        // first pass after enabling reports every field that differs from it.
                        mStateManager.setState(localState);
                    }
                }
            }
        };

        /**
         * Performs a single step in the state transition state machine.
         *
         * @param nextState
         ***********************************************************************/

        private void singleTransition(RegistrationState nextState)
        {
            Log.i(TAG, "singleTransition: " + nextState);

            switch (nextState)
            {
            case DISABLED:
                mNative.delete();
                mStateManager.removeStateListener(mNative);
                mNative = null;
                break;

            case ENABLED:
                // A fresh NativeRenderer is built only when coming up from DISABLED. Coming down
                // from REGISTERED keeps the native renderer and only withdraws the UPnP
                // publication.
                if (mActualRegState == RegistrationState.DISABLED)
                {
                    mNative = new NativeRenderer();
                    // The listener is attached before enable(), so the first state forward reaches
                    // this instance.
                    mStateManager.addStateListener(mNative);
                    final int ret = mNative.enable();
                    if (ret != 0)
                    {
                        Log.w(TAG, "Cannot enable renderer, return code:  "
                                + ret);
                        // On failure the native renderer is torn down and the actual state stays
                        // DISABLED. The loop will attempt ENABLED again on its next pass while the
                        // desired state is higher.
                        singleTransition(RegistrationState.DISABLED);
                        return;
                    }
                }
                else if (mNative != null) mNative.disableLdmrAsUpnp();
                break;

            case REGISTERED:
                mNative.enableLdmrAsUpnp();
                break;

            case DESTROYED:
                // This is reached only from DISABLED, after the native renderer has been deleted.
                mRenderer.onDestroyed();
                break;

            default:
                break;
            }

            // This is set only after the transition's side effects have completed. The failure
            // path returns early because the nested DISABLED call has already set it.
            mActualRegState = nextState;
        }

        /**
         * Destroys the registration. Once destroyed, a new
         * {@see Registration} must be created.
         *
         * @throws IllegalStateException
         ***********************************************************************/

        public void destroy() throws IllegalStateException
        {
            synchronized (mLock)
            {
                try
                {
                    checkDestroyed();

                    // Both targets are set, so the loop descends all the way and then exits. Once
                    // destroyed, every later call to checkDestroyed throws.
                    mRequiredRegState = mDesiredRegState = RegistrationState.DESTROYED;
                }
                catch (IllegalStateException e)
                {
                    throw e;
                }
                finally
                {
                    mLock.notifyAll();
                }
            }
        }

        /**********************************************************************
         * Sets whether the renderer is public. Public renderers are
         * registered with UPnP when enabled.
         *
         * @param isPublic
         *
         * @throws IllegalStateException
         ***********************************************************************/

        public void setPublic(boolean isPublic) throws IllegalStateException
        {
            synchronized (mLock)
            {
                try
                {
                    checkDestroyed();

                    if (mPublic != isPublic)
                    {
                        mPublic = isPublic;

                        if (mPublic)
                        {
                            // Becoming public upgrades the target only when the renderer is
                            // already enabled. A disabled renderer stays disabled.
                            if (mDesiredRegState == RegistrationState.ENABLED)
                                mDesiredRegState = RegistrationState.REGISTERED;
                        }
                        else
                        {
                            if (mDesiredRegState == RegistrationState.REGISTERED)
                                mDesiredRegState = RegistrationState.ENABLED;

                            // Withdrawing publication forces a step down to ENABLED, even if the
                            // renderer is enabled again before the loop runs.
                            if (mRequiredRegState.ordinal() > RegistrationState.ENABLED.ordinal())
                                mRequiredRegState = RegistrationState.ENABLED;
                        }
                    }
                }
                catch (IllegalStateException e)
                {
                    throw e;
                }
                finally
                {
                    mLock.notifyAll();
                }
            }
        }

        /**********************************************************************
         * Returns true if the renderer is public, and returns false otherwise.
         *
         * @return
         ***********************************************************************/

        public boolean isPublic()
        {
            return mPublic;
        }

        /**********************************************************************
         * Enables the renderer.
         *
         * @throws IllegalStateException
         ***********************************************************************/

        public void enable() throws IllegalStateException
        {
            synchronized (mLock)
            {
                try
                {
                    checkDestroyed();
                    mDesiredRegState = mPublic ? RegistrationState.REGISTERED : RegistrationState.ENABLED;
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    throw e;
                }
                finally
                {
                    mLock.notifyAll();
                }
            }
        }

        /**********************************************************************
         * Disables the renderer.
         *
         * @throws IllegalStateException
         ***********************************************************************/

        public void disable() throws IllegalStateException
        {
            synchronized (mLock)
            {
                try
                {
                    checkDestroyed();
                    mDesiredRegState = RegistrationState.DISABLED;
                    // Lowering the required state makes the loop step down even if enable() raises
                    // the desired state again before the loop wakes.
                    if (mRequiredRegState.ordinal() > RegistrationState.DISABLED.ordinal())
                        mRequiredRegState = RegistrationState.DISABLED;
                }
                catch (IllegalStateException e)
                {
                    throw e;
                }
                finally
                {
                    mLock.notifyAll();
                }
            }
        }

        private void checkDestroyed() throws IllegalStateException
        {
            if (isDestroyed()) throw new IllegalStateException("destroyed");
        }

        public boolean isDestroyed()
        {
            // This reflects the requested state, which can be DESTROYED before the loop has
            // finished stepping down.
            return mDesiredRegState == RegistrationState.DESTROYED;
        }

        public boolean isEnabled()
        {
            // This reports the requested state, not the actual native registration.
            return mDesiredRegState.ordinal() >= RegistrationState.ENABLED.ordinal();
        }

        /**********************************************************************
         * @param totalRestart
         *            If true then fully stop and then restart the renderer,
         *            otherwise just stop/start the UPnP registration.
         * @throws IllegalStateException
         ***********************************************************************/

        private void restart(boolean totalRestart) throws IllegalStateException
        {
            synchronized (mLock)
            {
                try
                {
                    checkDestroyed();

                    // A total restart drops the required state to DISABLED, so the NativeRenderer
                    // is deleted and rebuilt with the current model name and UDN. A partial
                    // restart only drops to ENABLED, so the device is re-published with a fresh
                    // getDeviceInfo.
                    if (totalRestart) mRequiredRegState = RegistrationState.DISABLED;
                    else if (mRequiredRegState.ordinal() > RegistrationState.ENABLED.ordinal())
                        mRequiredRegState = RegistrationState.ENABLED;
                }
                catch (IllegalStateException e)
                {
                    throw e;
                }
                finally
                {
                    mLock.notifyAll();
                }
            }
        }

        public LocalRenderer getRenderer()
        {
            return mRenderer;
        }

        public String getFriendlyName()
        {
            return mFriendlyName;
        }

        public void setFriendlyName(String friendlyName)
        {
            if (!TextUtils.areEqual(mFriendlyName, friendlyName))
            {
                mFriendlyName = TextUtils.toEmptyIfNull(friendlyName);
                // The friendly name is read only in getDeviceInfo, so re-publishing is enough to
                // apply it.
                restart(false);
            }
        }

        public String getManufacturer()
        {
            return mManufacturer;
        }

        public void setManufacturer(String manufacturer)
        {
            if (!TextUtils.areEqual(mManufacturer, manufacturer))
            {
                mManufacturer = TextUtils.toEmptyIfNull(manufacturer);
                restart(false);
            }
        }

        public String getModelName()
        {
            return mModelName;
        }

        public void setModelName(String modelName)
        {
            if (!TextUtils.areEqual(mModelName, modelName))
            {
                mModelName = TextUtils.toEmptyIfNull(modelName);
                // The model name is a constructor argument of the native renderer, so a change
                // needs a full rebuild.
                restart(true);
            }
        }

        public String getUdn()
        {
            return mUdn;
        }

        /**********************************************************************
         * Sets the UDN. A missing "uuid:" prefix is added; an empty UDN
         * becomes null.
         *
         * @param udn
         ***********************************************************************/

        public void setUdn(String udn)
        {
            if (udn != null)
            {
                // Examples: "abc" becomes "uuid:abc". Both "" and "uuid:" become null.
                if (!udn.startsWith("uuid:")) udn = "uuid:" + udn;
                if (udn.equals("uuid:")) udn = null;
            }

            if (!TextUtils.areEqual(mUdn, udn))
            {
                mUdn = udn;
                // The UDN is a constructor argument of the native renderer, so a change needs a
                // full rebuild.
                restart(true);
            }
        }

        public String getModelNumber()
        {
            return mModelNumber;
        }

        public void setModelNumber(String modelNumber)
        {
            if (!TextUtils.areEqual(mModelNumber, modelNumber))
            {
                mModelNumber = TextUtils.toEmptyIfNull(modelNumber);
                restart(false);
            }
        }

        public String getModelDescription()
        {
            return mModelDescription;
        }

        public void setModelDescription(String modelDescription)
        {
            if (!TextUtils.areEqual(mModelDescription, modelDescription))
            {
                mModelDescription = TextUtils.toEmptyIfNull(modelDescription);
                restart(false);
            }
        }

        public List<IconInfo> icons()
        {
            return mIcons;
        }

        /**
         * Native DLNA renderer wrapper that forwards native calls to the local
         * renderer and local renderer events to the native renderer.
         ***********************************************************************/

        private class NativeRenderer extends LDMR2 implements LocalRendererListener
        {
            private static final String TAG = "NativeRenderer";

            /**
             * Constructor.
             ***********************************************************************/

            NativeRenderer()
            {
                super(mModelName, mUdn);
            }

            /*
             * @see com.pv.nmc.LDMR2#getDeviceInfo()
             */
            @Override
            public String getDeviceInfo()
            {
                String friendlyName = "";
                // Fallback order: friendly name, then model name, then the default. The
                // description falls back to the effective model name.
                if (!TextUtils.isEmpty(mFriendlyName)) friendlyName = mFriendlyName;
                else if (!TextUtils.isEmpty(mModelName)) friendlyName = mModelName;
                else friendlyName = DEFAULT_FRIENDLY_NAME;

                String modelName = "";
                if (!TextUtils.isEmpty(mModelName)) modelName = mModelName;
                else modelName = DEFAULT_MODEL_NAME;

                String modelDescription = "";
                if (!TextUtils.isEmpty(mModelDescription)) modelDescription = mModelDescription;
                else modelDescription = modelName;

                String modelNumber = "";
                if (!TextUtils.isEmpty(mModelNumber)) modelNumber = mModelNumber;
                else modelNumber = DEFAULT_MODEL_NUMBER;

                String manufacturer = "";
                if (!TextUtils.isEmpty(mManufacturer)) manufacturer = mManufacturer;
                else manufacturer = DEFAULT_MANUFACTURER;

                StringBuilder infoBuf = new StringBuilder();

                append(infoBuf, "friendlyName", friendlyName);
                append(infoBuf, "manufacturer", manufacturer);
                append(infoBuf, "modelName", modelName);
                append(infoBuf, "modelNumber", modelNumber);
                append(infoBuf, "modelDescription", modelDescription);
                append(infoBuf, "dlnaVersion", DLNA_VERSION);
                append(infoBuf, "upnpVersion", UPNP_VERSION);

                // UDN is omitted while unset.
                if (!TextUtils.isEmpty(mUdn)) append(infoBuf, "UDN", mUdn);

                append(infoBuf, "isLocalDevice", "true");

                if (Log.isLoggable(TAG, LogLevel.VERBOSE))
                    Log.v(TAG, "getDeviceInfo : " + infoBuf.toString());
                return infoBuf.toString();
            }

            private void append(StringBuilder builder, String name, String value)
            {
                builder.append('<');
                builder.append(name);
                builder.append('>');
                builder.append(value);
                builder.append("</");
                builder.append(name);
                builder.append('>');
            }

            /*
             * @see com.pv.nmc.LDMR2#getIcon(int, int)
             */
            @Override
            public byte[] getIcon(int iconIndex, int dataOffset)
            {
                byte[] retBuf = null;
                final IconInfo icon = mIcons.get(iconIndex);

                // Only non-http paths are read here as local files, in full. URLs are exposed
                // through getIconUrl instead. The method returns null for URLs or when the read
                // fails.
                if (!TextUtils.isEmpty(icon.url) &&
                        !icon.url.startsWith("http://") &&
                        !icon.url.startsWith("https://"))
                {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try
                    {
                        FileInputStream iStream = new FileInputStream(new File(icon.url));
                        byte[] buffer = new byte[1024];

                        int len = iStream.read(buffer);
                        while (len > 0)
                        {
                            baos.write(buffer, 0, len);
                            len = iStream.read(buffer);
                        }

                        retBuf = baos.toByteArray();
                        iStream.close();
                    }
                    catch (FileNotFoundException e)
                    {
                        Log.e(TAG, "RendererProxy icon path invalid.");
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Unable to read RendererProxy icon file.");
                    }
                }

                return retBuf;
            }

            /*
             * @see com.pv.nmc.LDMR2#getIconCount()
             */
            @Override
            public int getIconCount()
            {
                return mIcons.size();
            }

            /*
             * @see com.pv.nmc.LDMR2#getIconWidth(int)
             */
            @Override
            public int getIconWidth(int iconIndex)
            {
                return mIcons.get(iconIndex).width;
            }

            /*
             * @see com.pv.nmc.LDMR2#getIconHeight(int)
             */
            @Override
            public int getIconHeight(int iconIndex)
            {
                return mIcons.get(iconIndex).height;
            }

            /*
             * @see com.pv.nmc.LDMR2#getIconMimeType(int)
             */
            @Override
            public String getIconMimeType(int iconIndex)
            {
                return mIcons.get(iconIndex).mimeType;
            }

            /*
             * @see com.pv.nmc.LDMR2#getIconUrl(int)
             */
            @Override
            public String getIconUrl(int iconIndex)
            {
                final IconInfo icon = mIcons.get(iconIndex);
                // Local-file icons report an empty URL, so they are served as bytes through
                // getIcon.
                return icon.url.startsWith("http://") || icon.url.startsWith("https://")
                        ? icon.url : "";
            }

            /*
             * @see com.pv.nmc.LDMR2#getMute()
             */
            @Override
            public boolean getMute()
            {
                return mRenderer.getState().isMuted();
            }

            /*
             * @see com.pv.nmc.LDMR2#getNextPlayinfo()
             */
            @Override
            public String[] getNextPlayinfo()
            {
                return toPlayinfo(mRenderer.getState().getNextItem());
            }

            /*
             * @see com.pv.nmc.LDMR2#getPlayinfo()
             */
            @Override
            public String[] getPlayinfo()
            {
                return toPlayinfo(mRenderer.getState().getCurrentItem());
            }

            private String[] toPlayinfo(MediaResource mediaResource)
            {
                return new String[] {
                        mediaResource == null ?
                                "" : mediaResource.getUrl(),
                        mediaResource == null || mediaResource.getMediaType() ==
                                MediaType.UNKNOWN ?
                                "" : mediaResource.getMediaObjectMetadata().toXML() };
            }

            /*
             * @see com.pv.nmc.LDMR2#getProperty(java.lang.String, int)
             */
            @Override
            public String getProperty(String propertyName, int index)
            {
                return mRenderer.properties().getValue(propertyName, index);
            }

            /*
             * @see com.pv.nmc.LDMR2#getProtocolInfo()
             */
            @Override
            public String getProtocolInfo()
            {
                return mRenderer.getProtocolsString();
            }

            /*
             * @see com.pv.nmc.LDMR2#getPlayState()
             */
            @Override
            public int getPlayState()
            {
                return mRenderer.getState().getStatus().getCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#getPositionMs()
             */
            @Override
            public long getPositionMs()
            {
                return mRenderer.getPositionMillis();
            }

            /*
             * @see com.pv.nmc.LDMR2#getPositionBytes()
             */
            @Override
            public long getPositionBytes()
            {
                return mRenderer.getPositionBytes();
            }

            /*
             * @see com.pv.nmc.LDMR2#getDurationMs()
             */
            @Override
            public long getDurationMs()
            {
                return mRenderer.getState().getDuration();
            }

            /*
             * @see com.pv.nmc.LDMR2#getContentLength()
             */
            @Override
            public long getContentLength()
            {
                return mRenderer.getState().getContentLength();
            }

            /*
             * @see com.pv.nmc.LDMR2#getParentalRating()
             */
            @Override
            public int getParentalRating()
            {
                return mRenderer.getState().getParentalRating();
            }

            /*
             * @see com.pv.nmc.LDMR2#getVolumeDb()
             */
            @Override
            public int getVolumeDb()
            {
                return Registration.toDb(mRenderer.getState().getVolume());
            }

            /*
             * @see com.pv.nmc.LDMR2#getMinVolumeDb()
             */
            @Override
            public int getMinVolumeDb()
            {
                return MIN_VOLUME_DB;
            }

            /*
             * @see com.pv.nmc.LDMR2#getMaxVolumeDb()
             */
            @Override
            public int getMaxVolumeDb()
            {
                return MAX_VOLUME_DB;
            }

            /*
             * @see com.pv.nmc.LDMR2#getVolumePercent()
             */
            @Override
            public int getVolumePercent()
            {
                return mRenderer.getState().getVolume();
            }

            /*
             * @see com.pv.nmc.LDMR2#ioctl(java.lang.String)
             */
            @Override
            public String ioctl(String ioctlParam)
            {
                return mRenderer.ioctl(ioctlParam);
            }

            /*
             * @see com.pv.nmc.LDMR2#play()
             */
            @Override
            public int play()
            {
                return mRenderer.play().getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#seekBytes(long)
             */
            @Override
            public int seekBytes(long newPositionBytes)
            {
                return mRenderer.seekBytes(newPositionBytes).getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#seekTime(long)
             */
            @Override
            public int seekTime(long newPositionMs)
            {
                return mRenderer.seekMillis(newPositionMs).getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#setMute(boolean)
             */
            @Override
            public int setMute(boolean mute)
            {
                return mRenderer.setMuted(mute).getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#setNextPlayinfo(java.lang.String,
             * java.lang.String)
             */
            @Override
            public int setNextPlayinfo(String mediaUri, String metaData)
            {
                // Both values null is rejected. Both empty is accepted without changing the next
                // item.
                if (mediaUri == null && metaData == null)
                {
                    return MediaControlResult.INVALID_PARAM.getResultCode();
                }

                if (TextUtils.isEmpty(mediaUri) && TextUtils.isEmpty(metaData))
                    return MediaControlResult.SUCCESS.getResultCode();

                try
                {
                    return mRenderer.setNextMediaItem(
                            MediaResource.newMediaItem(mediaUri, metaData))
                            .getResultCode();
                }
                catch (IllegalArgumentException e)
                {
                    return MediaControlResult.INVALID_PARAM.getResultCode();
                }
            }

            /*
             * @see com.pv.nmc.LDMR2#setPause(boolean)
             */
            @Override
            public int setPause(boolean pause)
            {
                return mRenderer.setPaused(pause).getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#setPlayinfo(java.lang.String,
             * java.lang.String)
             */
            @Override
            public int setPlayinfo(String mediaUri, String metaData)
            {
                MediaResource mediaItem = null;
                try
                {
                    mediaItem = MediaResource.newMediaItem(mediaUri, metaData);
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                }
                // A parse failure leaves the item null, which sets no current item.
                return mRenderer.setCurrentMediaItem(mediaItem).getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#setProperty(java.lang.String, int,
             * java.lang.String)
             */
            @Override
            public int setProperty(String propertyName, int nIndex, String propertyValue)
            {
                return mRenderer.setProperty(propertyName, nIndex, propertyValue).getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#setVolumeDb(int)
             */
            @Override
            public int setVolumeDb(int newVolumeDb)
            {
                // Accepted range is MIN_VOLUME_DB..MAX_VOLUME_DB, which is -10240..0.
                return (MAX_VOLUME_DB < newVolumeDb || newVolumeDb < MIN_VOLUME_DB) ?
                        MediaControlResult.INVALID_ARGS_RESPONSE.getResultCode() :
                        mRenderer.setVolume(toPercent(newVolumeDb)).getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#setVolumePercent(int)
             */
            @Override
            public int setVolumePercent(int newVolumePercent)
            {
                return (100 < newVolumePercent || newVolumePercent < 0) ?
                        MediaControlResult.INVALID_ARGS_RESPONSE.getResultCode() :
                        mRenderer.setVolume(newVolumePercent).getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#shutdown()
             */
            @Override
            public int shutdown()
            {
                try
                {
                    // An IllegalStateException here means the registration was destroyed
                    // concurrently, so it is ignored.
                    if (!Registration.this.isDestroyed()) disable();
                }
                catch (IllegalStateException e)
                {
                    // squashed
                }
                return MediaControlResult.SUCCESS.getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#skipToNext()
             */
            @Override
            public int skipToNext()
            {
                return mRenderer.skipToNext().getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#skipToPrev()
             */
            @Override
            public int skipToPrev()
            {
                return mRenderer.skipToPrev().getResultCode();
            }

            /*
             * @see com.pv.nmc.LDMR2#stop()
             */
            @Override
            public int stop()
            {
                return mRenderer.stop().getResultCode();
            }

            // /////////////////////////////////////////////////////////////////////////
            // LocalRendererListener implementation
            // /////////////////////////////////////////////////////////////////////////

            private int mPlayState = RendererStatus.STOPPED.getCode();

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onStateChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      com.pv.twonky.localrenderer.LocalRendererState,
             *      com.pv.twonky.localrenderer.LocalRendererState)
             ***********************************************************************/
            @Override
            public void onStateChanged(LocalRenderer renderer,
                    LocalRendererState oldState,
                    LocalRendererState newState)
            {
                // remember the play state passed with the events below
                mPlayState = newState.getStatus().getCode();
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onStatusChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      com.pv.twonky.mediacontrol.RendererStatus,
             *      com.pv.twonky.mediacontrol.RendererStatus)
             ***********************************************************************/
            @Override
            public void onStatusChanged(LocalRenderer localRenderer, RendererStatus oldStatus,
                    RendererStatus newStatus)
            {
                // notifyStateChanged calls onStateChanged before the per-field events, so
                // mPlayState already holds the new status here.
                eventState(mPlayState);
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onErrorStateChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      com.pv.twonky.mediacontrol.RendererErrorStatus)
             ***********************************************************************/
            @Override
            public void onErrorStateChanged(LocalRenderer renderer,
                    RendererErrorStatus errorStatus)
            {
                eventStatus(mPlayState, errorStatus.getStringCode());
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onCurrentItemChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      com.pv.twonky.metadata.MediaResource,
             *      com.pv.twonky.metadata.MediaResource)
             ***********************************************************************/
            @Override
            public void onCurrentItemChanged(LocalRenderer localRenderer,
                    MediaResource oldItem, MediaResource newItem)
            {
                String uri = "";
                String metaData = "";
                if (newItem != null)
                {
                    uri = TextUtils.toEmptyIfNull(newItem.getUrl());
                    metaData = newItem.getMediaObjectMetadata().toString();
                }
                eventPlayinfo(mPlayState, uri, metaData);
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onNextItemChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      com.pv.twonky.metadata.MediaResource,
             *      com.pv.twonky.metadata.MediaResource)
             ***********************************************************************/
            @Override
            public void onNextItemChanged(LocalRenderer localRenderer,
                    MediaResource oldItem, MediaResource newItem)
            {
                String uri = "";
                String metaData = "";
                if (newItem != null)
                {
                    uri = TextUtils.toEmptyIfNull(newItem.getUrl());
                    metaData = newItem.getMediaObjectMetadata().toString();
                }
                eventNextPlayinfo(mPlayState, uri, metaData);
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onAvailableActionsChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      java.util.Set, java.util.Set)
             ***********************************************************************/
            @Override
            public void onAvailableActionsChanged(LocalRenderer localRenderer,
                    Set<RendererAction> oldActions, Set<RendererAction> newActions)
            {
                eventAvailableActionsBitfield(mPlayState, RendererAction.toBits(newActions));
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onDurationChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      long, long)
             ***********************************************************************/
            @Override
            public void onDurationChanged(LocalRenderer localRenderer,
                    long oldDurationMillis, long newDurationMillis)
            {
                eventDuration(mPlayState, newDurationMillis);
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onContentLengthChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      long, long)
             ***********************************************************************/
            @Override
            public void onContentLengthChanged(LocalRenderer localRenderer,
                    long oldContentLength, long newContentLength)
            {
                // not implemented
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onParentalRatingChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      int, int)
             ***********************************************************************/
            @Override
            public void onParentalRatingChanged(LocalRenderer localRenderer,
                    int oldRating, int newRating)
            {
                eventParentalRating(mPlayState, newRating);
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onVolumeChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      int, int)
             ***********************************************************************/
            @Override
            public void onVolumeChanged(LocalRenderer localRenderer,
                    int oldVolumePercent, int newVolumePercent)
            {
                // The volume is reported both as a percentage and in the 1/256 dB units of toDb.
                eventVolume(mPlayState, newVolumePercent, Registration.toDb(newVolumePercent));
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onMuteChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      boolean, boolean)
             ***********************************************************************/
            @Override
            public void onMuteChanged(LocalRenderer localRenderer,
                    boolean oldMuted, boolean newMuted)
            {
                eventMute(mPlayState, newMuted);
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onBrightnessChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      int, int)
             ***********************************************************************/
            @Override
            public void onBrightnessChanged(LocalRenderer localRenderer,
                    int oldBrightnessPercent, int newBrightnessPercent)
            {
                eventBrightness(mPlayState, newBrightnessPercent);
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onContrastChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      int, int)
             ***********************************************************************/
            @Override
            public void onContrastChanged(LocalRenderer localRenderer,
                    int oldContrastPercent, int newContrastPercent)
            {
                eventContrast(mPlayState, newContrastPercent);
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onLoudnessChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      boolean, boolean)
             ***********************************************************************/
            @Override
            public void onLoudnessChanged(LocalRenderer localRenderer,
                    boolean oldLoudness, boolean newLoudness)
            {
                eventLoudness(mPlayState, newLoudness);
            }

            /**
             * @see com.pv.twonky.localrenderer.LocalRendererListener#onBufferingChanged(com.pv.twonky.localrenderer.LocalRenderer,
             *      int, int)
             ***********************************************************************/
            @Override
            public void onBufferingChanged(LocalRenderer localRenderer,
                    int oldBufferingPercent, int newBufferingPercent)
            {
                // not forwarded to the native renderer
            }
        }
    }

    /**
     * The mutable state of a generic renderer, updated by renderer subclasses
     * and published with {@link LocalRenderer#stateChanged()}.
     *
     ***********************************************************************/

    public static class MutableState extends LocalRendererState
    {
        private static final long serialVersionUID = 1L;

        private transient int mActionsHashcode;

        /**
         * Only created by {@link LocalRenderer}.
         ************************************************************************/

        private MutableState()
        {
        }

        /***********************************************************************
         * Sets the high level state of the renderer. No validity checking is
         * performed.
         *
         * @param status
         *            The new state.
         ***********************************************************************/

        public void setStatus(RendererStatus status)
        {
            this.status = status;
        }

        /***********************************************************************
         * Sets the error state. Clearing the error resets the error status to
         * {@code OK}.
         *
         * @param error
         *            The current error state.
         ***********************************************************************/

        public void setError(boolean error)
        {
            this.error = error;
            // Clearing the error also resets the status to OK. Setting it leaves the status to
            // setErrorStatus.
            if (!error) mErrorStatus = RendererErrorStatus.OK;
        }

        /***********************************************************************
         * Sets the error status.
         *
         * @param errorStatus
         *            The current error status.
         ***********************************************************************/

        public void setErrorStatus(RendererErrorStatus errorStatus)
        {
            mErrorStatus = errorStatus;
        }

        /***********************************************************************
         * Sets the duration of the queued resource.
         *
         * @param duration
         *            The duration.
         ***********************************************************************/

        public void setDuration(long duration)
        {
            this.duration = duration;
        }

        /**
         * Sets the content length.
         *
         * @param contentLength
         *            The content length.
         ***********************************************************************/

        public void setContentLength(long contentLength)
        {
            this.contentLength = contentLength;
        }

        /***********************************************************************
         * Sets the parental rating.
         *
         * @param rating
         *            The rating.
         ***********************************************************************/

        public void setParentalRating(int rating)
        {
            parentalRating = rating;
        }

        /***********************************************************************
         * Sets the volume (specified as a percentage).
         *
         * @param volumePercent
         *            The volume percent.
         ***********************************************************************/

        public void setVolume(int volumePercent)
        {
            this.volume = volumePercent;
        }

        /**
         * Sets the mute state.
         *
         * @param mute
         *            If true then muted, otherwise false.
         ***********************************************************************/

        public void setMuted(boolean mute)
        {
            this.muted = mute;
        }

        /***********************************************************************
         * Sets the contrast (%).
         *
         * @param contrast
         *            The contrast percent.
         ***********************************************************************/

        public void setContrast(int contrast)
        {
            this.contrast = contrast;
        }

        /***********************************************************************
         * Sets the brightness (%).
         *
         * @param brightness
         *            The brightness percent.
         ***********************************************************************/

        public void setBrightness(int brightness)
        {
            this.brightness = brightness;
        }

        /***********************************************************************
         * Sets the bufferPercent.
         *
         * @param bufferPercent
         *            The buffered percent.
         ***********************************************************************/

        public void setBufferPercent(int bufferPercent)
        {
            this.bufferpercent = bufferPercent;
        }

        /***********************************************************************
         * Sets the loudness (true/false).
         *
         * @param loudness
         ***********************************************************************/

        public void setLoudness(boolean loudness)
        {
            this.loudness = loudness;
        }

        /**
         * Returns the currently enabled actions. This is the modifiable set
         * backing this state.
         *
         * @return The set of the current actions.
         ***********************************************************************/

        @Override
        public Set<RendererAction> getAvailableActions()
        {
            return availableActionsEnumSet;
        }

        /***********************************************************************
         * Sets the currently enabled actions - this replaces any existing
         * actions.
         *
         * @param actions
         *            The new actions.
         ***********************************************************************/

        public void setAvailableActions(RendererAction... actions)
        {
            availableActionsEnumSet.clear();
            // A null array is treated as empty and clears all actions.
            final int len = actions == null ? 0 : actions.length;
            for (int i = 0; i < len; i++) availableActionsEnumSet.add(actions[i]);
        }

        /***********************************************************************
         * Adds one or more actions to the currently enabled actions. This has
         * no effect if an action is already indicated to be available.
         *
         * @param actions
         *            The actions to add.
         ***********************************************************************/

        public void addAvailableActions(RendererAction... actions)
        {
            final int len = actions == null ? 0 : actions.length;
            for (int i = 0; i < len; i++) availableActionsEnumSet.add(actions[i]);
        }

        /***********************************************************************
         * Removes one or more actions from the currently enabled actions. This
         * has no effect if an action is not indicated to be available.
         *
         * @param actions
         *            The actions to remove.
         ***********************************************************************/

        public void removeAvailableActions(RendererAction... actions)
        {
            final int len = actions == null ? 0 : actions.length;
            for (int i = 0; i < len; i++) availableActionsEnumSet.remove(actions[i]);
        }

        /***********************************************************************
         * Sets the current media item.
         *
         * @param mediaItem
         *            The media item (may be null).
         ***********************************************************************/

        public void setCurrentItem(MediaResource mediaItem)
        {
            this.mCurrentItem = mediaItem;
        }

        /***********************************************************************
         * Sets the next queued media item.
         *
         * @param mediaItem
         *            The media item (may be null).
         ***********************************************************************/

        public void setNextItem(MediaResource mediaItem)
        {
            this.mNextItem = mediaItem;
        }

        /**
         * see Object.hashCode; the cached hash is reset when the available
         * actions change.
         *******************/

        @Override
        public int hashCode()
        {
            // The actions set is mutable after a hash may have been cached. When its hash differs,
            // mHashCode is reset to 0 before the superclass computes the result.
            final int hash = availableActionsEnumSet.hashCode();
            if (mActionsHashcode != hash)
            {
                mActionsHashcode = hash;
                mHashCode = 0;
            }

            return super.hashCode();
        }

        /**
         * Updates the available actions based on the current status and the
         * next item.
         *
         * @param canSeekMillis
         *            True if the resource can seek based on time.
         * @param canSeekBytes
         *            True if the resource can seek based on bytes.
         ***********************************************************************/

        public void updateAvailableActions(boolean canSeekMillis, boolean canSeekBytes)
        {
            final Set<RendererAction> actions = availableActionsEnumSet;

            // The actions are rebuilt from scratch. NEXT depends only on a queued next item. Seek
            // actions are added only in TRANSITIONING, PLAYING, PAUSED_PLAYBACK or STOPPED, and
            // only when the matching seek flag is set. For example, STOPPED with canSeekMillis
            // gives PLAY and SEEK_MILLIS.
            actions.clear();

            if (mNextItem != null) actions.add(RendererAction.NEXT);

            boolean addSeek = false;

            switch (status)
            {
            case TRANSITIONING:
            case PLAYING:
                actions.add(RendererAction.PAUSE);
                actions.add(RendererAction.STOP);
                addSeek = true;
                break;

            case PAUSED_PLAYBACK:
                actions.add(RendererAction.PLAY);
                actions.add(RendererAction.STOP);
                addSeek = true;
                break;

            case STOPPED:
                actions.add(RendererAction.PLAY);
                addSeek = true;
                break;
            default:
                break;
            }

            if (addSeek && canSeekMillis) actions.add(RendererAction.SEEK_MILLIS);
            if (addSeek && canSeekBytes) actions.add(RendererAction.SEEK_BYTES);
        }
    }

    /**
     * A concrete factory that gets or creates an instance of a
     * {@see LocalRenderer}.
     *
     ***********************************************************************/

    public static abstract class Factory
    {
        private static LocalRenderer mRenderer = null;

        /**
         * The device name of the local renderer.
         *************/

        protected static String deviceName = null;

        protected static String udn = null;

        private static Factory singleton = null;

        private static Factory getInstance()
        {
            // The concrete factory is created lazily on first use.
            if (singleton == null) singleton = new LocalRendererFactory();
            return singleton;
        }

        /**
         * Creates a new local renderer or returns an existing local renderer
         * if the renderer has already been created (i.e. there is only ever a
         * single local renderer).
         *
         * @param context
         *            The <code>Context</code> of the host service.
         * @param supportVideo
         *            If true, create the renderer to support video.
         * @param supportImage
         *            If true, create the renderer to support image.
         * @param publicDMR
         *            If true, the renderer is visible to external UPnP devices.
         * @param DMRName
         *            The name in the DMR device description field
         *
         * @return The local renderer.
         ***********************************************************************/

        public static LocalRenderer createLocalRenderer(Object context,
                boolean supportVideo,
                boolean supportImage,
                boolean publicDMR,
                String DMRName)
        {
            // Only the first call creates the renderer. Later calls return it and ignore their
            // arguments.
            if (mRenderer == null)
            {
                mRenderer = getInstance()
                        .createLocalRendererImpl(context, supportVideo, supportImage, publicDMR, DMRName);
            }

            return mRenderer;
        }

        /**
         * Destroys the current {@see LocalRenderer}, if any exists.
         ***********************************************************************/

        public static void destroyLocalRenderer()
        {
            // The reference is cleared even when no renderer exists, so the next
            // createLocalRenderer builds a new one.
            if (mRenderer != null) getInstance().destroyLocalRendererImpl(mRenderer);
            mRenderer = null;
        }

        /**
         * Determines if a device name is that of the local renderer.
         *
         * @param name
         *            The name of the renderer device.
         * @return True if the name equals the UDN of the local renderer.
         ***********************************************************************/

        public static boolean isLocalRenderer(String name)
        {
            return TextUtils.areEqual(udn, name);
        }

        /**
         * Returns the local renderer. This may be null.
         *
         * @return The local renderer or null if none exists.
         ***********************************************************************/

        public static LocalRenderer getLocalRenderer()
        {
            return mRenderer;
        }

        /**
         * Creates a local renderer of the type supported by the factory.
         *
         * @param context
         *            The application <code>Context</code>.
         * @param supportVideo
         *            If true then the renderer will render video.
         * @param supportImage
         *            If true then the renderer will render image.
         * @param publicDMR
         *            If true the renderer will be visible to external UPnP
         *            devices.
         * @param DMRName
         *            The name in the DMR device description field
         *
         * @return A local renderer, if it could be created, otherwise null.
         ***********************************************************************/

        protected abstract LocalRenderer createLocalRendererImpl(Object context,
                boolean supportVideo,
                boolean supportImage,
                boolean publicDMR,
                String DMRName);

        /**
         * Destroys the local renderer.
         ***********************************************************************/

        protected abstract void destroyLocalRendererImpl(LocalRenderer renderer);
    }

    /**
     * A state manager for a LocalRenderer.
     *
     ***************************************************************************/

    static class LocalRendererStateManager
            extends
            AbstractStateManager<LocalRendererState, LocalRendererListener>
    {
        private LocalRenderer mRenderer;

        public LocalRendererStateManager(LocalRenderer renderer,
                AbstractStateManager.NotificationScheme scheme,
                LocalRendererState initialState)
        {
            super(scheme, initialState);
            mRenderer = renderer;
        }

        /*
         * @see com.pv.util.AbstractStateManager#notifyStateChanged(java.lang.Object,
         * java.lang.Object, java.lang.Object)
         */

        @Override
        protected void notifyStateChanged(LocalRendererListener listener,
                LocalRendererState oldState,
                LocalRendererState newState)
        {
            // A null new state and the identical object are ignored. A null old state is treated
            // as NullState, so every non-default field is reported.
            if (oldState == newState || newState == null) return;

            if (oldState == null) oldState = LocalRendererState.NullState;
            if (oldState.equals(newState)) return;

            Log.v(TAG, "notifyStateChanged: " + oldState.getStatus() +
                    " -> " + newState.getStatus());

            // onStateChanged comes first so listeners can cache the new state before the per-field
            // callbacks.
            listener.onStateChanged(mRenderer, oldState, newState);

            if (oldState.status != newState.status)
            {
                listener.onStatusChanged(mRenderer, oldState.status, newState.status);
            }

            // The error status is reported only when the error flag flips. A changed error status
            // with an unchanged flag produces no event.
            if (oldState.error != newState.error)
            {
                listener.onErrorStateChanged(mRenderer, newState.getErrorStatus());
            }

            if (!ObjectUtils.equal(oldState.mCurrentItem, newState.mCurrentItem))
            {
                listener.onCurrentItemChanged(mRenderer, oldState.mCurrentItem,
                        newState.mCurrentItem);
            }

            if (!ObjectUtils.equal(oldState.mNextItem, newState.mNextItem))
            {
                listener.onNextItemChanged(mRenderer, oldState.mNextItem, newState.mNextItem);
            }

            if (!ObjectUtils.equal(oldState.availableActionsEnumSet,
                    newState.availableActionsEnumSet))
            {
                // Listeners receive the read-only views, not the backing sets.
                listener.onAvailableActionsChanged(mRenderer, oldState.readOnlyAvailableActions,
                        newState.readOnlyAvailableActions);
            }

            if (oldState.duration != newState.duration)
            {
                listener.onDurationChanged(mRenderer, oldState.duration, newState.duration);
            }

            if (oldState.contentLength != newState.contentLength)
            {
                listener.onContentLengthChanged(mRenderer,
                        oldState.contentLength, newState.contentLength);
            }

            if (oldState.parentalRating != newState.parentalRating)
            {
                listener.onParentalRatingChanged(mRenderer,
                        oldState.parentalRating, newState.parentalRating);
            }

            if (oldState.volume != newState.volume)
            {
                listener.onVolumeChanged(mRenderer, oldState.volume, newState.volume);
            }

            if (oldState.muted != newState.muted)
            {
                listener.onMuteChanged(mRenderer, oldState.muted, newState.muted);
            }

            if (oldState.contrast != newState.contrast)
            {
                listener.onContrastChanged(mRenderer,
                        oldState.contrast, newState.contrast);
            }

            if (oldState.brightness != newState.brightness)
            {
                listener.onBrightnessChanged(mRenderer,
                        oldState.brightness, newState.brightness);
            }

            if (oldState.loudness != newState.loudness)
            {
                listener.onLoudnessChanged(mRenderer,
                        oldState.loudness, newState.loudness);
            }

            if (oldState.bufferpercent != newState.bufferpercent)
            {
                listener.onBufferingChanged(mRenderer,
                        oldState.bufferpercent, newState.bufferpercent);
            }
        }

        /*
         * @see
         * com.pv.util.AbstractStateManager#onListenerAdded(java.lang.Object
         * java.lang.Object)
         */

        @Override
        protected void onListenerAdded(LocalRendererListener listener,
                LocalRendererState state)
        {
            // A newly added listener immediately receives every field of the current state that
            // differs from NullState.
            notifyStateChanged(listener, LocalRendererState.NullState, state);
        }
    }
}
