/*
 * Wraps the platform media player in a single-use state machine. It has five states (idle,
 * initializing, playing, paused, destroyed) plus independent bit flags, and it reports each change
 * to weakly held listeners. An init overload sets the data source and starts asynchronous
 * preparation. The prepared callback then applies any start position and play or pause request
 * that arrived while initializing, going through a delayed seek-complete step when a seek is
 * needed. Commands check the current state, call the platform player, and then either commit a new
 * state or report an illegal-state error. Every transition goes through setState(int, int), which
 * fills in position, duration and video size and notifies listeners only when something differs.
 * Destruction releases the platform player and reports to the MediaPlayers registry. Registered
 * interceptors are asked before every start and can veto it.
 */
package com.telvovia.commonlib.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.Uuid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaPlayer {

    private static final Log.Logger LOGGER = new Log.Logger(MediaPlayer.class);
    /**
     * Quiet period after the platform's seek-complete callback before the seek counts as finished.
     * Each new completion restarts it, and a new seek or destroy cancels it.
     */
    private static final int SEEK_COMPLETE_EVENT_DELAY = 500/*millis*/;

    public static final long INVALID_UUID = 0;

    public static final String METADATA_DATA = "_DATA_";

    /**
     * DEFAULT passes the URI text to setDataSource(String). CONTENT resolves the URI through the
     * Context via setDataSource(Context, Uri).
     */
    private static final int URI_TYPE_DEFAULT = 0;
    private static final int URI_TYPE_CONTENT = 1;

    private final long mUuid;
    private final Handler mHandler;
    /**
     * Created once and released by destroy. Nothing here creates a replacement, so an instance can
     * play only one source.
     */
    private final android.media.MediaPlayer mMediaPlayer;
    /**
     * Current state. getState hands out this same object, so it changes in place with each
     * transition.
     */
    private final StateImpl mState;
    /**
     * State before the last committed change, passed to onStateChanged alongside mState.
     */
    private final StateImpl mPreviousState;
    /**
     * Scratch buffer for building a candidate state. Its contents mean something only during a
     * setState or updateStateExtras call.
     */
    private final StateImpl mIntermediateState;
    /**
     * Holds listeners through weak references, so the player does not keep them alive. The caller
     * must keep its own strong reference or callbacks may stop.
     */
    private final Listeners<WeakReference<Listener>> mListeners;
    private Uri mUri;
    /**
     * Filled in place by init through assign. The getter returns a copy, so callers cannot change
     * the live parameters.
     */
    private PlaybackParams mPlaybackParams;
    private final ArrayList<PlaybackInterceptor> mPlaybackInterceptors;
    private final HashMap<String, Object> mMetadata;
    /**
     * Play or pause request recorded while initializing and applied once preparation finishes. It
     * defaults to paused.
     */
    private int mInitialState;
    /**
     * Start position recorded while initializing. A value of 0 or below means no initial seek.
     */
    private int mInitialPosition;
    /**
     * Only stored and returned by this class.
     */
    private boolean mIsActivateSpeaker;

    /**
     * The state starts as IDLE from StateImpl's constructor. The callback fields further down are
     * already set here, because all field initializers run before the constructor body.
     */
    public MediaPlayer() {
        mUuid = Uuid.genLongUuid();
        // The no-argument Handler binds to the constructing thread's Looper, so the player must be
        // created on a thread that has one. Seek-complete runnables run on that thread.
        mHandler = new Handler();
        mMediaPlayer = new android.media.MediaPlayer();
        mState = new StateImpl();
        mPreviousState = new StateImpl();
        mIntermediateState = new StateImpl();
        mListeners = new Listeners<>();
        mUri = null;
        mPlaybackParams = new PlaybackParams.Builder().build();
        mPlaybackInterceptors = new ArrayList<>();
        mMetadata = new HashMap<>();
        mInitialState = State.STATE_PAUSED;
        mInitialPosition = 0;
        mIsActivateSpeaker = true;
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnInfoListener(mOnInfoListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
        mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        // Registers with the registry only after every field and platform callback is in place.
        MediaPlayers.getInstance().handleMediaPlayerCreation(this);
    }

    /*************************************************************************************
     *
     * Listener related
     *
     ************************************************************************************/

    public void addListener(Listener listener) {
        // Only a weak reference is kept, as mListeners' element type shows.
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /*************************************************************************************
     *
     * Initialization
     *
     ************************************************************************************/

    public void init(String uri) {
        // Passing null params means default PlaybackParams.
        init(uri, null);
    }

    public void init(String uri, PlaybackParams params) {
        // Uses the application context and parses the string, so any URI text the platform accepts
        // works. For example, a local file path or an http URL goes to setDataSource(String).
        init(Application.getInstance(), Uri.parse(uri), params, URI_TYPE_DEFAULT);
    }

    public void init(int resId) {
        init(resId, null);
    }

    /**
     * Plays embedded resource
     *
     * @param resId     Embedded resource id
     * @param params Playback parameters
     */
    public void init(int resId, PlaybackParams params) {

        final Context context = Application.getInstance();
        final Resources res = context.getResources();

        final Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(resId))
                .appendPath(res.getResourceTypeName(resId))
                .appendPath(res.getResourceEntryName(resId))
                .build();

        // Such a URI has to be opened through a ContentResolver, which is why the CONTENT type is
        // used.
        init(context, uri, params, URI_TYPE_CONTENT);
    }

    /**
     * Allowed only from IDLE. No code path returns the player to IDLE, so a second init, or an
     * init after destroy, only reports an illegal state.
     */
    public void init(Context context, Uri uri, PlaybackParams params, int uriType) {
        if (mState.getState() != State.STATE_IDLE) {
            // With no forced values, the state stays as it is and listeners get
            // onIllegalStateError.
            handleIllegalStateError(null, null);
            return;
        }

        mUri = uri;
        // Copies into the existing params object. Null resets every field to the builder defaults.
        mPlaybackParams.assign((params != null) ? params : new PlaybackParams.Builder().build());
        // The switch to INITIALIZING happens before validation, so even a failing init is seen as
        // IDLE, then INITIALIZING, then DESTROYED with the ERROR flag. SEEKABLE comes only from
        // the params here; MEDIA_INFO_NOT_SEEKABLE can clear it later, and nothing sets it again.
        setState(State.STATE_INITIALIZING, mPlaybackParams.isSeekAllowed() ? State.STATE_FLAG_SEEKABLE : 0);

        try {
            // Null checks throw inside the try, so bad arguments follow the same error path as
            // platform failures.
            if (context == null) {
                throw new IllegalArgumentException("Context is null");
            }

            if (uri == null) {
                throw new IllegalArgumentException("URI is null");
            }

            switch (uriType) {
                case URI_TYPE_DEFAULT: {
                    mMediaPlayer.setDataSource(uri.toString());
                    break;
                }

                case URI_TYPE_CONTENT: {
                    mMediaPlayer.setDataSource(context, uri);
                    break;
                }

                default: {
                    throw new IllegalArgumentException("Invalid type of URI: " + uriType);
                }
            }

            mMediaPlayer.setLooping(mPlaybackParams.isLooped());
            mMediaPlayer.setSurface(mPlaybackParams.getSurface());

            // From API 26 the stream type is wrapped in AudioAttributes. Older releases take the
            // stream type directly. Either call must come before prepareAsync.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setLegacyStreamType(mPlaybackParams.getAudioStreamType())
                        .build());
            } else {
                mMediaPlayer.setAudioStreamType(mPlaybackParams.getAudioStreamType());
            }

            // Returns at once. The outcome arrives later through onPrepared or onError.
            mMediaPlayer.prepareAsync();

        } catch (Exception e) {
            LOGGER.e("Failed to play uri: " + mUri, e);
            // Destroys the player with the ERROR flag and releases the platform player.
            handlePlaybackError();
        }
    }

    /*************************************************************************************
     *
     * Commands
     *
     ************************************************************************************/

    public void pause() {
        // While initializing, this only records the request. The state does not change and no
        // listener is notified.
        if (mState.getState() == State.STATE_INITIALIZING) {
            mInitialState = State.STATE_PAUSED;
        } else if (mState.getState() == State.STATE_PLAYING) {
            // PLAYING becomes PAUSED and all flags are kept.
            if (doPause()) {
                setState(State.STATE_PAUSED, mState.getStateFlags());
            } else {
                // If pausing fails, the player's real state is re-read through isPlaying before
                // listeners are told of the illegal state.
                handleIllegalStateError(null, null);
            }
        } else if (mState.getState() == State.STATE_PAUSED) {
            // DO NOTHING
        } else {
            // Reached in IDLE and DESTROYED.
            handleIllegalStateError(null, null);
        }
    }

    public void resume() {
        if (mState.getState() == State.STATE_INITIALIZING) {
            // Clearing INTERRUPTED lets completeInitialization start playback. Listeners hear
            // about it only if the flag was actually set.
            mInitialState = State.STATE_PLAYING;
            int flags = (mState.getStateFlags() & ~State.STATE_FLAG_INTERRUPTED);
            setState(mState.getState(), flags);
        } else if (mState.getState() == State.STATE_PAUSED) {
            int flags = (mState.getStateFlags() & ~State.STATE_FLAG_INTERRUPTED);
            // Interceptors are asked first, and any veto short-circuits, so start is never called
            // after a veto.
            if (inquirePlaybackInterceptors() && doResume()) {
                setState(State.STATE_PLAYING, flags);
            } else {
                // On a veto or start failure, INTERRUPTED stays cleared and the state is re-read
                // from the platform player.
                handleIllegalStateError(null, flags);
            }
        } else if (mState.getState() == State.STATE_PLAYING) {
            // DO NOTHING
        } else {
            handleIllegalStateError(null, null);
        }
    }

    public void seekTo(int position) {
        if (mState.getState() == State.STATE_INITIALIZING) {
            // Stored and applied in onPrepared. The value is not clamped until then.
            mInitialPosition = position;
        } else {
            // Seeking needs PLAYING or PAUSED and the SEEKABLE flag. Anything else is reported as
            // an illegal state and nothing is seeked.
            if (((mState.getState() != State.STATE_PLAYING) && (mState.getState() != State.STATE_PAUSED)) ||
                    ((mState.getStateFlags() & State.STATE_FLAG_SEEKABLE) == 0)) {
                handleIllegalStateError(null, null);
                return;
            }

            if (doSeekTo(position)) {
                // SEEKING stays set until the delayed seek-complete runnable clears it.
                setState(mState.getState(), mState.getStateFlags() | State.STATE_FLAG_SEEKING);
            } else {
                handleIllegalStateError(null, null);
            }
        }
    }

    /**
     * Reacts to an outside interruption. If the params ask for it, the player is destroyed with
     * INTERRUPTED; otherwise it pauses and keeps INTERRUPTED set. The flag stops a pending play
     * request from starting after initialization, and a later resume clears it.
     */
    public void interrupt() {
        switch (mState.getState()) {
            case State.STATE_IDLE: {
                // An idle player is always destroyed, whatever the params say.
                destroy(State.STATE_FLAG_INTERRUPTED);
                break;
            }

            case State.STATE_INITIALIZING: {
                if (mPlaybackParams.destroyOnInterruption()) {
                    destroy(State.STATE_FLAG_INTERRUPTED);
                } else {
                    // No platform call is possible yet. Only the flag is raised, and
                    // completeInitialization will then settle in PAUSED.
                    setState(State.STATE_INITIALIZING, mState.getStateFlags() | State.STATE_FLAG_INTERRUPTED);
                }
                break;
            }

            case State.STATE_PLAYING: {
                if (mPlaybackParams.destroyOnInterruption()) {
                    destroy(State.STATE_FLAG_INTERRUPTED);
                } else if (doPause()) {
                    setState(State.STATE_PAUSED, mState.getStateFlags() | State.STATE_FLAG_INTERRUPTED);
                } else {
                    // If pausing fails, the player is destroyed with ERROR, not INTERRUPTED.
                    destroy(State.STATE_FLAG_ERROR);
                }
                break;
            }

            case State.STATE_PAUSED: {
                if (mPlaybackParams.destroyOnInterruption()) {
                    destroy(State.STATE_FLAG_INTERRUPTED);
                } else {
                    setState(State.STATE_PAUSED, mState.getStateFlags() | State.STATE_FLAG_INTERRUPTED);
                }
                break;
            }

            case State.STATE_DESTROYED: {
                // A destroyed player cannot be interrupted again. Listeners get the illegal-state
                // callback.
                handleIllegalStateError(null, null);
                break;
            }

            default: {
                // Reached only for a state value outside the five constants.
                Assert.ASSERT();
                destroy(State.STATE_FLAG_ERROR);
                break;
            }
        }
    }

    /**
     * Rejects NaN and infinite values silently. Below API 23 nothing is applied. Success changes
     * no state, and a platform exception is logged and reported as an illegal state without
     * destroying.
     */
    public void setSpeed(float speed) {
        if (mState.getState() == State.STATE_DESTROYED) {
            handleIllegalStateError(null, null);
            return;
        }

        try {
            if (Float.isNaN(speed) || Float.isInfinite(speed)) {
                return;
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // The new platform PlaybackParams object carries only the speed.
                mMediaPlayer.setPlaybackParams(new android.media.PlaybackParams().setSpeed(speed));

                // Set speed may cause playing so pause if not intended
                if (mState.getState() == State.STATE_PAUSED) {
                    mMediaPlayer.pause();
                }
            }
        } catch (Exception e) {
            LOGGER.e("Failed to set speed", e);
            handleIllegalStateError(null, null);
        }
    }

    public void setVolume(float volume) {
        if (mState.getState() == State.STATE_DESTROYED) {
            handleIllegalStateError(null, null);
            return;
        }

        try {
            // Accepts 0 to 1 inclusive. Values outside are ignored, not clamped; for example, 1.5
            // leaves the volume unchanged.
            if (Float.isNaN(volume) || Float.isInfinite(volume) || (volume < 0) || (volume > 1)) {
                return;
            }
            // The same gain goes to the left and right channels.
            mMediaPlayer.setVolume(volume, volume);
        } catch (Exception e) {
            LOGGER.e("Failed to set volume", e);
            handleIllegalStateError(null, null);
        }
    }

    public void setActivateSpeaker(boolean value) {
        mIsActivateSpeaker = value;
    }

    public boolean isActivateSpeaker() {
        return mIsActivateSpeaker;
    }

    /*************************************************************************************
     *
     * Destroying
     *
     ************************************************************************************/

    public void destroy() {
        // A plain destroy leaves flags at 0, which sets it apart from destruction by COMPLETE,
        // ERROR or INTERRUPTED.
        destroy(0);
    }

    private void destroy(int stateFlags) {
        // Repeat calls do nothing, so the platform release and the registry notice each happen
        // once.
        if (mState.getState() == State.STATE_DESTROYED) {
            return;
        }

        // Releases before the state change. DESTROYED zeroes the extras without calling any
        // platform getter, so the released player is never queried.
        doDestroy();
        setState(State.STATE_DESTROYED, stateFlags);

        // The registry is told only after listeners have seen DESTROYED.
        MediaPlayers.getInstance().handleMediaPlayerDestruction(this);
    }

    /*************************************************************************************
     *
     * Properties
     *
     ************************************************************************************/

    public long getUuid() {
        return mUuid;
    }

    public Uri getUri() {
        return mUri;
    }

    public State getState() {
        // Returns the live object, which later transitions overwrite. Use duplicate() to keep a
        // snapshot.
        return mState;
    }

    public void updateState() {
        // Refreshes position, duration and video size. Listeners hear only if a value changed; for
        // example, polling once a second while playing sends onStateChanged as the position moves
        // on.
        updateStateExtras();
    }

    public boolean isInActiveState() {
        // True only in INITIALIZING, PLAYING and PAUSED.
        return (mState.getState() != State.STATE_IDLE) && (mState.getState() != State.STATE_DESTROYED);
    }

    public PlaybackParams getPlaybackParams() {
        return mPlaybackParams.duplicate();
    }

    /*************************************************************************************
     *
     * Playback interceptors
     *
     ************************************************************************************/

    public void addPlaybackInterceptor(PlaybackInterceptor playbackInterceptor) {
        // Duplicates by equals are ignored. Interceptors are asked in the order they were added.
        if (!mPlaybackInterceptors.contains(playbackInterceptor)) {
            mPlaybackInterceptors.add(playbackInterceptor);
        }
    }

    public void removePlaybackInterceptor(PlaybackInterceptor playbackInterceptor) {
        // Removes the first entry that matches by equals.
        mPlaybackInterceptors.remove(playbackInterceptor);
    }

    /*************************************************************************************
     *
     * Metadata
     *
     ************************************************************************************/

    public void putMetadata(String key, Object value) {
        // Notifies even when the value is unchanged.
        mMetadata.put(key, value);
        notifyListenerOnMetadataChanged(key);
    }

    public HashMap<String, Object> getMetadata() {
        // Shallow copy: the map is new, but the values are the same objects.
        return new HashMap<>(mMetadata);
    }

    public <T> T getMetadata(String key) {
        // Unchecked cast. A wrong T fails with ClassCastException where the caller uses the
        // result, and a missing key gives null.
        @SuppressWarnings("unchecked")
        final T result = (T) mMetadata.get(key);
        return result;
    }

    public void removeMetadata(String key) {
        // Notifies even when the key was not present.
        mMetadata.remove(key);
        notifyListenerOnMetadataChanged(key);
    }

    public void clearMetadata() {
        // Unlike put and remove, clearing sends no onMetadataChanged callback.
        mMetadata.clear();
    }

    /*************************************************************************************
     *
     * Helpers
     *
     ************************************************************************************/

    private void setState(StateImpl state) {
        // Notifies only when at least one of the six fields differs. The previous state is saved
        // before mState is overwritten. Copying into mState keeps it independent of the scratch
        // object passed in.
        if (!StateImpl.equalsTo(mState, state)) {
            mPreviousState.assign(mState);
            mState.assign(state);
            notifyListenerOnStateChanged();
        }
    }

    /**
     * Builds the candidate in the scratch buffer, fills its extras from the platform player, and
     * then commits it.
     */
    private void setState(int playerState, int stateFlags) {
        mIntermediateState.setState(playerState);
        mIntermediateState.setStateFlags(stateFlags);
        updateStateExtras(mIntermediateState);
        setState(mIntermediateState);
    }

    /**
     * Keeps the current state and flags and refreshes only the extras.
     */
    private void updateStateExtras() {
        mIntermediateState.assign(mState);
        updateStateExtras(mIntermediateState);
        setState(mIntermediateState);
    }

    /**
     * Queries the platform player only in PLAYING or PAUSED. Each getter is guarded on its own, so
     * one failure zeroes only that field. Negative values become 0; for example, a duration of -1
     * is stored as 0.
     */
    private void updateStateExtras(StateImpl state) {
        int position, duration, videoWidth, videoHeight;
        if ((state.getState() == State.STATE_PLAYING) || (state.getState() == State.STATE_PAUSED)) {
            // Pre-zeroed, so a getter that throws leaves its field at 0.
            position = duration = videoWidth = videoHeight = 0;
            try {
                position = Math.max(0, mMediaPlayer.getCurrentPosition());
            } catch (Exception e) {
                LOGGER.e("Failed to get position", e);
            }
            try {
                duration = Math.max(0, mMediaPlayer.getDuration());
            } catch (Exception e) {
                LOGGER.e("Failed to get duration", e);
            }
            try {
                videoWidth = Math.max(0, mMediaPlayer.getVideoWidth());
            } catch (Exception e) {
                LOGGER.e("Failed to get video width", e);
            }
            try {
                videoHeight = Math.max(0, mMediaPlayer.getVideoHeight());
            } catch (Exception e) {
                LOGGER.e("Failed to get video height", e);
            }
        } else {
            position = duration = videoWidth = videoHeight = 0;
        }

        state.setPosition(position);
        state.setDuration(duration);
        state.setVideoWidth(videoWidth);
        state.setVideoHeight(videoHeight);
    }

    /**
     * Runs once preparation, and any initial seek, has finished. It settles in PAUSED unless a
     * play request was recorded and no interruption came. For example, resume and then interrupt
     * during initialization ends in PAUSED with INTERRUPTED still set.
     */
    private void completeInitialization() {
        if (Assert.ASSERT(mState.getState() == State.STATE_INITIALIZING)) {
            // SEEKING from the initial seek is dropped in every outcome.
            final int flags = mState.getStateFlags() & ~State.STATE_FLAG_SEEKING;
            if ((mInitialState != State.STATE_PLAYING) || ((mState.getStateFlags() & State.STATE_FLAG_INTERRUPTED) != 0)) {
                setState(State.STATE_PAUSED, flags);
            } else {
                if (inquirePlaybackInterceptors() && doResume()) {
                    setState(State.STATE_PLAYING, flags);
                } else {
                    // On a veto or start failure, the prepared player settles in PAUSED with the
                    // flags replaced, and listeners get an illegal-state callback.
                    handleIllegalStateError(State.STATE_PAUSED, flags);
                }
            }
        }
    }

    private boolean inquirePlaybackInterceptors() {
        // The first interceptor returning false stops the loop, and later ones are not asked. An
        // empty list always allows the start.
        for (PlaybackInterceptor interceptor : mPlaybackInterceptors) {
            if (!interceptor.onPlaybackIntercepted(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false if the platform pause throws, so callers can choose between reporting an error
     * and destroying.
     */
    private boolean doPause() {
        try {
            mMediaPlayer.pause();
            return true;
        } catch (Exception e) {
            LOGGER.e("Failed to pause", e);
            return false;
        }
    }

    /**
     * Platform start, reported the same way as doPause.
     */
    private boolean doResume() {
        try {
            mMediaPlayer.start();
            return true;
        } catch (Exception e) {
            LOGGER.e("Failed to resume", e);
            return false;
        }
    }

    /**
     * Clamps the position into the media length. For example, -5 becomes 1, 0 becomes 1, 90000
     * with a duration of 60000 becomes 60000, and any value with a duration of 0 becomes 0.
     */
    private boolean doSeekTo(int pos) {
        try {
            pos = Math.max(pos, 1);
            pos = Math.min(pos, mMediaPlayer.getDuration());
            pos = Math.max(pos, 0);
            mMediaPlayer.seekTo(pos);
            // Cancels a pending completion from an earlier seek, so SEEKING is not cleared before
            // this seek has reported.
            mHandler.removeCallbacks(mOnSeekCompleteRunnable);
            return true;
        } catch (Exception e) {
            LOGGER.e("Failed to seek to position", e);
            return false;
        }
    }

    /**
     * Calls stop only when the player has started, that is, in PLAYING or PAUSED. Reset, release
     * and callback removal follow. Each step is guarded on its own, so a failing stop or reset
     * does not skip release, and no seek-complete runnable can run afterwards.
     */
    private void doDestroy() {
        try {
            if ((mState.getState() != State.STATE_IDLE) && (mState.getState() != State.STATE_INITIALIZING)) {
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
            LOGGER.e("Failed to stop", e);
        }
        try {
            mMediaPlayer.reset();
        } catch (Exception e) {
            LOGGER.e("Failed to reset", e);
        }
        try {
            mMediaPlayer.release();
        } catch (Exception e) {
            LOGGER.e("Failed to release", e);
        }
        mHandler.removeCallbacks(mOnSeekCompleteRunnable);
    }

    private void handlePlaybackError() {
        destroy(State.STATE_FLAG_ERROR);
    }

    /**
     * Keeps the current state unless one is forced. In PLAYING or PAUSED it re-syncs from the
     * platform player's isPlaying. Forced flags replace the current ones. Any resulting state
     * change reaches listeners before onIllegalStateError; for example, a vetoed start after
     * preparation moves INITIALIZING to PAUSED and then reports the error.
     */
    private void handleIllegalStateError(Integer forcedState, Integer forcedStateFlags) {
        int state = mState.getState();
        int stateFlags = mState.getStateFlags();

        if (forcedState != null) {
            state = forcedState;
        } else if ((mState.getState() == State.STATE_PLAYING) || (mState.getState() == State.STATE_PAUSED)) {
            try {
                // If isPlaying throws, the current state is kept.
                state = mMediaPlayer.isPlaying() ? State.STATE_PLAYING : State.STATE_PAUSED;
            } catch (Exception e) {
                LOGGER.e("Failed to read player state", e);
            }
        }

        if (forcedStateFlags != null) {
            stateFlags = forcedStateFlags;
        }

        setState(state, stateFlags);
        notifyListenerOnIllegalStateError();
    }

    /*************************************************************************************
     *
     * Listeners
     *
     ************************************************************************************/

    private void notifyListenerOnStateChanged() {
        // Calls listeners in list order and skips references that were collected. Listeners get
        // the live mState and mPreviousState objects, which the next transition overwrites.
        for (WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onStateChanged(this, mState, mPreviousState);
            }
        }
    }

    private void notifyListenerOnIllegalStateError() {
        for (WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onIllegalStateError(this);
            }
        }
    }

    private void notifyListenerOnMetadataChanged(String key) {
        for (WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onMetadataChanged(this, key);
            }
        }
    }

    /*************************************************************************************
     *
     * Callbacks
     *
     ************************************************************************************/

    private final android.media.MediaPlayer.OnPreparedListener mOnPreparedListener = new android.media.MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(android.media.MediaPlayer mediaPlayer) {
            // A positive start position is seeked first and marked SEEKING. The delayed runnable
            // then calls completeInitialization. If the seek call fails, initialization completes
            // at once without seeking. For example, seekTo(5000) during init seeks to 5000 and
            // settles 500 ms after the platform reports the seek.
            if (Assert.ASSERT(mState.getState() == State.STATE_INITIALIZING)) {
                final int position = Math.max(mInitialPosition, 0);
                if ((position > 0) && doSeekTo(position)) {
                    setState(mState.getState(), mState.getStateFlags() | State.STATE_FLAG_SEEKING);
                } else {
                    completeInitialization();
                }
            }
        }
    };

    private final android.media.MediaPlayer.OnInfoListener mOnInfoListener = new android.media.MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(android.media.MediaPlayer mp, int event, int extra) {
            // Buffering flags change only in active states. A metadata update refreshes the
            // extras. NOT_SEEKABLE clears both SEEKABLE and SEEKING. Returning false tells the
            // platform the info was not handled.
            switch (event) {
                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                    if ((mState.getState() == State.STATE_INITIALIZING) ||
                            (mState.getState() == State.STATE_PLAYING) ||
                            (mState.getState() == State.STATE_PAUSED)) {
                        setState(mState.getState(), mState.getStateFlags() | State.STATE_FLAG_BUFFERING);
                    }
                    break;
                }

                case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                    if ((mState.getState() == State.STATE_INITIALIZING) ||
                            (mState.getState() == State.STATE_PLAYING) ||
                            (mState.getState() == State.STATE_PAUSED)) {
                        setState(mState.getState(), mState.getStateFlags() & ~State.STATE_FLAG_BUFFERING);
                    }
                    break;
                }

                case android.media.MediaPlayer.MEDIA_INFO_METADATA_UPDATE: {
                    updateStateExtras();
                    break;
                }

                case android.media.MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: {
                    setState(mState.getState(), mState.getStateFlags() & ~State.STATE_FLAG_SEEKABLE & ~State.STATE_FLAG_SEEKING);
                    break;
                }
            }
            return false;
        }
    };

    private final android.media.MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new android.media.MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
            // The width and height arguments are ignored. updateStateExtras reads them back from
            // the platform player.
            updateStateExtras();
        }
    };

    /**
     * Runs on the handler's thread once the seek has settled. It clears SEEKING and, in PAUSED,
     * starts playback when the params ask for resume-on-seek.
     */
    private final Runnable mOnSeekCompleteRunnable = new Runnable() {
        @Override
        public void run() {
            final int stateFlags = mState.getStateFlags() & ~State.STATE_FLAG_SEEKING;
            switch (mState.getState()) {

                // Seeks are issued only in INITIALIZING, PLAYING or PAUSED, so a completion in
                // IDLE is treated as an error.
                case State.STATE_IDLE: {
                    Assert.ASSERT();
                    destroy(State.STATE_FLAG_ERROR);
                    break;
                }

                case State.STATE_INITIALIZING: {
                    completeInitialization();
                    break;
                }

                case State.STATE_PLAYING: {
                    setState(State.STATE_PLAYING, stateFlags);
                    break;
                }

                case State.STATE_PAUSED: {
                    if (mPlaybackParams.resumeOnSeek()) {
                        if (inquirePlaybackInterceptors() && doResume()) {
                            setState(State.STATE_PLAYING, stateFlags);
                        } else {
                            // The failed start keeps SEEKING cleared, and the state is re-read
                            // from the platform player.
                            handleIllegalStateError(null, stateFlags);
                        }
                    } else {
                        setState(State.STATE_PAUSED, stateFlags);
                    }
                    break;
                }

                case State.STATE_DESTROYED: {
                    // DO NOTHING
                    break;
                }

                default:
                    Assert.ASSERT();
                    destroy(State.STATE_FLAG_ERROR);
                    break;
            }
        }
    };

    private final android.media.MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new android.media.MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(android.media.MediaPlayer mediaPlayer) {
            // Each completion restarts the delay, so a burst of completions yields a single
            // runnable 500 ms after the last one.
            mHandler.removeCallbacks(mOnSeekCompleteRunnable);
            mHandler.postDelayed(mOnSeekCompleteRunnable, SEEK_COMPLETE_EVENT_DELAY);
        }
    };

    private final android.media.MediaPlayer.OnErrorListener mOnErrorListener = new android.media.MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
            LOGGER.e("Error: " + what + ", extra: " + extra);
            // Any platform error destroys the player with ERROR. Returning true marks the error as
            // handled, so the platform does not go on to call onCompletion.
            handlePlaybackError();
            return true;
        }
    };

    private final android.media.MediaPlayer.OnCompletionListener mOnCompletionListener = new android.media.MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(android.media.MediaPlayer mediaPlayer) {
            // A looping player restarts by itself with no state change. Otherwise the end of media
            // destroys the player with COMPLETE.
            if (!mediaPlayer.isLooping()) {
                destroy(State.STATE_FLAG_COMPLETE);
            }
        }
    };

    /*************************************************************************************
     *
     * Helper classes
     *
     ************************************************************************************/

    public interface State {
        /**
         * States are exclusive values, and the flags below are bits that combine. For example,
         * 0x0001 | 0x0004 = 0x0005 means seekable and currently seeking.
         */
        int STATE_IDLE = 0;
        int STATE_INITIALIZING = 1;
        int STATE_PLAYING = 2;
        int STATE_PAUSED = 3;
        int STATE_DESTROYED = 4;

        int STATE_FLAG_SEEKABLE = 0x0001;
        int STATE_FLAG_BUFFERING = 0x0002;
        int STATE_FLAG_SEEKING = 0x0004;
        int STATE_FLAG_COMPLETE = 0x0008;
        int STATE_FLAG_INTERRUPTED = 0x0010;
        int STATE_FLAG_ERROR = 0x0020;

        /**
         * Returns an independent copy that later transitions do not change.
         */
        State duplicate();

        int getState();
        int getStateFlags();
        int getPosition();
        int getDuration();
        int getVideoWidth();
        int getVideoHeight();
    }

    /**
     * Mutable state holder. Its setters are package-private, so outside code sees it only through
     * the read-only State interface.
     */
    private static class StateImpl implements State {
        private int mState;
        private int mStateFlags;
        private int mPosition;
        private int mDuration;
        private int mVideoWidth;
        private int mVideoHeight;

        StateImpl() {
            super();
            mState = STATE_IDLE;
            mStateFlags = 0;
            mPosition = 0;
            mDuration = 0;
            mVideoWidth = 0;
            mVideoHeight = 0;
        }

        public StateImpl(StateImpl state) {
            assign(state);
        }

        /**
         * Copies all six fields, so the target shares nothing with the source.
         */
        void assign(StateImpl other) {
            mState = other.getState();
            mStateFlags = other.getStateFlags();
            mPosition = other.getPosition();
            mDuration = other.getDuration();
            mVideoWidth = other.getVideoWidth();
            mVideoHeight = other.getVideoHeight();
        }

        @Override
        public StateImpl duplicate() {
            return new StateImpl(this);
        }

        @Override
        public int getState() {
            return mState;
        }

        @Override
        public int getStateFlags() {
            return mStateFlags;
        }

        StateImpl setState(int state) {
            mState = state;
            return this;
        }

        StateImpl setStateFlags(int stateFlags) {
            mStateFlags = stateFlags;
            return this;
        }

        @Override
        public int getPosition() {
            return mPosition;
        }

        void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public int getDuration() {
            return mDuration;
        }

        void setDuration(int duration) {
            mDuration = duration;
        }

        @Override
        public int getVideoWidth() {
            return mVideoWidth;
        }

        void setVideoWidth(int videoWidth) {
            mVideoWidth = videoWidth;
        }

        @Override
        public int getVideoHeight() {
            return mVideoHeight;
        }

        void setVideoHeight(int videoHeight) {
            mVideoHeight = videoHeight;
        }

        /**
         * Compares field by field. setState uses it to suppress notifications when nothing
         * changed.
         */
        boolean equalsTo(StateImpl other) {
            if (other == this) {
                return true;
            }
            if (other == null) {
                return false;
            }
            if (mState != other.mState) {
                return false;
            }
            if (mStateFlags != other.mStateFlags) {
                return false;
            }
            if (mPosition != other.mPosition) {
                return false;
            }
            if (mDuration != other.mDuration) {
                return false;
            }
            if (mVideoWidth != other.mVideoWidth) {
                return false;
            }
            if (mVideoHeight != other.mVideoHeight) {
                return false;
            }
            return true;
        }

        /**
         * Two nulls count as equal, and null never equals a non-null state.
         */
        static boolean equalsTo(StateImpl lhs, StateImpl rhs) {
            if (lhs != null) {
                return lhs.equalsTo(rhs);
            }
            return (rhs == null);
        }

        /**
         * Flags print in binary, so 5 shows as 101. Video size is left out.
         */
        @Override
        public String toString() {
            return "MediaPlayer state: " +
                    "[state: " + mState +
                    ", flags: " + Integer.toBinaryString(mStateFlags) +
                    ", position: " + mPosition +
                    ", duration: " + mDuration + "]";
        }
    }

    public interface Listener {
        /**
         * Receives the current state and the state it replaced. Both are live objects that later
         * transitions overwrite.
         */
        void onStateChanged(MediaPlayer player, State state, State previousState);
        void onIllegalStateError(MediaPlayer player);
        void onMetadataChanged(MediaPlayer player, String key);
    }

    public interface PlaybackInterceptor {
        /**
         * Returning false vetoes playback. It is asked before every start, including the automatic
         * ones after preparation and after a seek.
         */
        boolean onPlaybackIntercepted(MediaPlayer player);
    }

    /**
     * Settings fixed at build time. A built object can change only through assign, which init uses
     * to load new values.
     */
    public static class PlaybackParams {
        private final Data mData;
        public PlaybackParams(PlaybackParams params) {
            mData = new Data(params.mData);
        }
        private PlaybackParams(Data data) {
            // Copies the builder's data, so setting more values on the builder after build does
            // not change params already built.
            mData = new Data(data);
        }
        public PlaybackParams duplicate() {
            return new PlaybackParams(this);
        }
        public void assign(PlaybackParams params) {
            // Overwrites every field in place, the surface by reference.
            mData.assign(params.mData);
        }
        public int getAudioStreamType() {
            return mData.mAudioStreamType;
        }
        public boolean isLooped() {
            return mData.mIsLooped;
        }
        public boolean isSeekAllowed() {
            return mData.mIsSeekAllowed;
        }
        public boolean resumeOnSeek() {
            return mData.mResumeOnSeek;
        }
        public boolean destroyOnInterruption() {
            return mData.mDestroyOnInterruption;
        }
        public Surface getSurface() {
            return mData.mSurface;
        }
        public boolean isInteractive() {
            return mData.mIsInteractive;
        }
        public static class Builder {
            private final Data mData;
            public Builder() {
                mData = new Data();
            }
            /**
             * A null params starts from the defaults.
             */
            public Builder(PlaybackParams params) {
                mData = new Data();
                if (params != null) {
                    mData.assign(params.mData);
                }
            }
            public PlaybackParams build() {
                return new PlaybackParams(mData);
            }
            public Builder setAudioStreamType(int audioStreamType) {
                mData.mAudioStreamType = audioStreamType;
                return this;
            }
            public Builder setIsLooped(boolean isLooped) {
                mData.mIsLooped = isLooped;
                return this;
            }
            public Builder setIsSeekAllowed(boolean isSeekAllowed) {
                mData.mIsSeekAllowed = isSeekAllowed;
                return this;
            }
            public Builder setResumeOnSeek(boolean value) {
                mData.mResumeOnSeek = value;
                return this;
            }
            public Builder setDestroyOnInterruption(boolean value) {
                mData.mDestroyOnInterruption = value;
                return this;
            }
            public Builder setSurface(Surface surface) {
                mData.mSurface = surface;
                return this;
            }
            public Builder setIsInteractive(boolean value) {
                mData.mIsInteractive = value;
                return this;
            }
        }
        /**
         * Field defaults: music stream, not looped, no seeking, no resume on seek, no destroy on
         * interruption, no surface, not interactive.
         */
        private static class Data {
            int mAudioStreamType;
            boolean mIsLooped;
            boolean mIsSeekAllowed;
            boolean mResumeOnSeek;
            boolean mDestroyOnInterruption;
            Surface mSurface;
            boolean mIsInteractive;
            private Data() {
                mAudioStreamType = AudioManager.STREAM_MUSIC;
                mIsLooped = false;
                mIsSeekAllowed = false;
                mResumeOnSeek = false;
                mDestroyOnInterruption = false;
                mSurface = null;
                mIsInteractive = false;
            }
            private Data(Data data) {
                assign(data);
            }
            public void assign(Data data) {
                // A null source leaves every field unchanged.
                if (data != null) {
                    mAudioStreamType = data.mAudioStreamType;
                    mIsLooped = data.mIsLooped;
                    mIsSeekAllowed = data.mIsSeekAllowed;
                    mResumeOnSeek = data.mResumeOnSeek;
                    mDestroyOnInterruption = data.mDestroyOnInterruption;
                    mSurface = data.mSurface;
                    mIsInteractive = data.mIsInteractive;
                }
            }
        }
    }

    @Override
    public String toString() {
        // Shows the uuid and the current state as printed by StateImpl.toString.
        return "MediaPlayer [" + mUuid + ", " + getState() + "]";
    }
}
