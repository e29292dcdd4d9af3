/*
 * Connects a Unity-hosted caller to a MediaPlayerBase backend by rendering decoded video into a
 * SurfaceTexture on a natively generated texture id, and exposes control and query methods
 * prefixed export. exportPlay attaches a LifecycleFragment so activity pause and resume reach the
 * player, and creates the texture, Surface and data source on the first play after construction or
 * after a stop. New frames raise a counter, and native code drives texture updates through
 * nativeCallHandler, which pushes the transform matrix back. Backend events are queued and drained
 * one per exportGetState call, and the exportGetState*Value methods read the payload of the entry
 * that call took.
 */
package qualetec.universalmediaplayer.core;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.Queue;

public class UniversalMediaPlayer implements CustomLifecycleCallbacks, SurfaceTexture.OnFrameAvailableListener, MediaPlayerBase.OnEventListener
{
    static
    {
        // Loads the native library when the class is initialised, so the native methods below,
        // starting with nativeInit in the constructor, can be bound.
        System.loadLibrary("UniversalMediaPlayer");
    }

    /**
     * Must match an entire option line; when it is present, pausing the activity does not pause
     * playback.
     */
    private final String PLAY_IN_BACKGROUND_KEY = ":play-in-background";

    public UniversalMediaPlayer(int index, MediaPlayerBase currentMediaPlayer, String optionStr)
    {
        // Starts out stopped, so frame and update callbacks are ignored until exportPlay has
        // created the texture.
        mIsStopped = true;
        nativeInit();

        mNativeIndex = index;
        mActivity = UnityPlayer.currentActivity;
        // The 4x4 matrix buffer is reused on every texture update, so no allocation happens per
        // frame.
        mSurfaceTransformMatrix = new float[16];
        mPlayerStates = new LinkedList<>();

        mMediaPlayer = currentMediaPlayer;

        // Options are newline-separated; for example "a\n:play-in-background" gives two entries
        // and sets mPlayInBackground, and a null or empty string gives none. The key is still
        // passed to the backend with the other options.
        String[] options = (optionStr != null && !optionStr.isEmpty()) ? optionStr.split("\n") : new String[0];
        for (String option : options)
        {
            if (option.equals(PLAY_IN_BACKGROUND_KEY))
            {
                mPlayInBackground = true;
                break;
            }
        }

        mMediaPlayer.setOptions(options);
        // From here on, backend events are fed into the mPlayerStates queue.
        mMediaPlayer.setOnEventListener(this);
    }

    @Override
    public void onResumed()
    {
        // mPlayingStateCache is set only in onPaused, so playback restarts only if it was running
        // at the last pause; with play-in-background it stays false, and resuming does nothing
        // because pausing never stopped playback.
        if (mMediaPlayer != null && mPlayingStateCache)
        {
            mMediaPlayer.play();
        }
    }

    @Override
    public void onPaused()
    {
        if (mMediaPlayer != null && !mPlayInBackground)
        {
            mPlayingStateCache = mMediaPlayer.isPlaying();
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onStarted()
    {
    }

    @Override
    public void onStopped()
    {
    }

    @Override
    public void onDestroyed()
    {
        // Destroying the host fragment releases the player; the isReleased check skips this if
        // exportRelease has already run.
        if (mMediaPlayer != null && !mMediaPlayer.isReleased())
        {
            exportRelease();
        }
    }

    /**
     * Indexed by the int given to nativeCallHandler: 0 means Play and 1 means Update.
     */
    private enum NativeCallEvents
    {
        Play,
        Update,
    }

    public void nativeCallHandler(int callEvent)
    {
        // Takes the same instance lock as exportStop and exportRelease, so native calls never
        // overlap a teardown.
        synchronized (this)
        {
            // values()[callEvent] throws ArrayIndexOutOfBoundsException for any int other than 0
            // or 1.
            NativeCallEvents ev = NativeCallEvents.values()[callEvent];
            switch (ev)
            {
                case Play:
                    exportPlay();
                    break;

                case Update:
                    exportUpdateSurfaceTexture();
                    break;
            }
        }
    }

    public void exportUpdateSurfaceTexture()
    {
        synchronized (this)
        {
            // After a stop the texture is null, so this guard keeps the update from touching it.
            if (mIsStopped)
            {
                return;
            }

            // updateTexImage latches the newest frame into the GL texture and needs that texture's
            // GL context current on the calling thread; the matrix read next belongs to that
            // frame.
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mSurfaceTransformMatrix);
            setSurfaceTextureMatrix(mNativeIndex, mSurfaceTransformMatrix);
        }
    }

    public void exportSetDataSource(String movieAddress)
    {
        // Only stored here; it takes effect at the next exportPlay that creates a texture, which
        // is the first play after construction or after exportStop.
        mVideoPath = Uri.parse(movieAddress);
    }

    public boolean exportPlay()
    {
        // The fragment is attached once, inside the activity's content view, so its lifecycle
        // drives onPaused and onResumed; commit is asynchronous, but the listener is registered on
        // the fragment object at once.
        if (mLifecycleFragment == null)
        {
            ViewGroup contentView = mActivity.findViewById(android.R.id.content);
            mLifecycleFragment = new LifecycleFragment();
            FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
            fragmentTransaction.add(contentView.getId(), mLifecycleFragment);
            fragmentTransaction.commit();
            mLifecycleFragment.AddLifecycleListener(this);
        }

        // With no path, nothing is set up, false is returned and mIsStopped stays as it was.
        if (mVideoPath != null && !mVideoPath.equals(Uri.EMPTY))
        {
            // Setup runs only when no texture exists, so a play after a pause just resumes, while
            // a play after exportStop recreates the surface and sets the data source again.
            if (mSurfaceTexture == null)
            {
                // Native code generates a texture id for this player's index, and the
                // SurfaceTexture renders into that GL texture.
                mSurfaceTexturePointer = genSurfaceTexturePointer(mNativeIndex);
                mSurfaceTexture = getSurfaceTexture(mSurfaceTexturePointer);
                mSurface = new Surface(mSurfaceTexture);
                mMediaPlayer.setVideoSurface(mSurface);
                mMediaPlayer.setDataSource(mVideoPath);
            }

            // Cleared before playback starts, so frames from the new surface are counted and
            // texture updates are processed.
            mIsStopped = false;
            mMediaPlayer.play();
            return true;
        }

        return false;
    }

    public void exportPause()
    {
        mMediaPlayer.pause();
    }

    public synchronized void exportStop()
    {
        // Takes the lock that the render thread's texture update holds, so the texture is not
        // released under an update. mIsStopped is set first so frame and update callbacks
        // arriving during teardown are ignored.
        mIsStopped = true;
        mMediaPlayer.stop();
        mFramesCounter = 0;

        if (mSurfaceTexture != null)
        {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mSurface != null)
        {
            mSurface.release();
            mSurface = null;
        }
    }

    public synchronized void exportRelease()
    {
        // Stopping first sets mIsStopped and tears down the surface before the backend itself is
        // released.
        exportStop();
        mMediaPlayer.release();

        if (mSurfaceTexture != null)
        {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mSurface != null)
        {
            mSurface.release();
            mSurface = null;
        }
    }

    //<editor-fold desc="Query info">
    public boolean exportIsPlaying()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.isPlaying();
        }

        return false;
    }

    public boolean exportIsReady()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.isReady();
        }

        return false;
    }

    public boolean exportIsSeekable()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.isSeekable();
        }

        return false;
    }

    /**
     * With no player this reports released (true), while the other queries report false, zero or
     * an empty string.
     */
    public boolean exportIsReleased()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.isReleased();
        }

        return true;
    }

    public long exportDuration()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.duration();
        }

        return 0;
    }

    public long exportGetTime()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getTime();
        }

        return 0;
    }

    public void exportSetTime(long time)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setTime(time);
        }
    }

    public float exportGetPosition()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getPosition();
        }

        return 0;
    }

    public void exportSetPosition(float position)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setPosition(position);
        }
    }

    public float exportGetPlaybackRate()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getPlaybackRate();
        }

        return 0;
    }

    public void exportSetPlaybackRate(float playbackRate)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setPlaybackRate(playbackRate);
        }
    }

    public int exportGetVolume()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getVolume();
        }

        return 0;
    }

    public void exportSetVolume(int volume)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setVolume(volume);
        }
    }

    public int exportVideoWidth()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getVideoWidth();
        }

        return 0;
    }

    public int exportVideoHeight()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getVideoHeight();
        }

        return 0;
    }

    /**
     * Lets the backend run its per-query update, then returns the frames counted since the last
     * stop; for example 30 frames after a play returns 30, and exportStop resets the count to 0.
     */
    public int exportVideoFramesCounter()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.onUpdate();
        }

        return mFramesCounter;
    }

    public int exportGetState()
    {
        // Locks the same queue that onEventListener adds to, so a poll and an insert never
        // interleave.
        synchronized (mPlayerStates)
        {
            if (mPlayerStates.size() > 0)
            {
                // The polled entry is kept in mPlayerState so the value getters read its payload
                // until the next poll; for example, a TimeChanged entry with 1200 gives 10 here
                // and 1200 from exportGetStateLongValue.
                mPlayerState = mPlayerStates.poll();
                return mPlayerState.GetState().ordinal();
            }

            // An empty queue returns Empty's ordinal but leaves mPlayerState holding the entry
            // polled before.
            return MediaPlayerBase.PlayerStates.Empty.ordinal();
        }
    }

    public float exportGetStateFloatValue()
    {
        synchronized (mPlayerStates)
        {
            if (mPlayerState != null)
            {
                return mPlayerState.GetFloatValue();
            }

            // -1 is returned only until the first state has been polled.
            return -1.0f;
        }
    }

    public long exportGetStateLongValue()
    {
        synchronized (mPlayerStates)
        {
            if (mPlayerState != null)
            {
                return mPlayerState.GetLongValue();
            }

            return -1;
        }
    }

    public String exportGetStateStringValue()
    {
        synchronized (mPlayerStates)
        {
            if (mPlayerState != null)
            {
                return mPlayerState.GetStringValue();
            }

            return "";
        }
    }

    public int exportGetAudioTracksLength()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getAudioTracksLength();
        }

        return 0;
    }

    public int exportGetAudioTrackId(int index)
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getAudioTrackId(index);
        }

        return 0;
    }

    public String exportGetAudioTrackName(int index)
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getAudioTrackName(index);
        }

        return "";
    }

    public int exportGetAudioTrack()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getAudioTrack();
        }

        return 0;
    }

    public void exportSetAudioTrack(int index)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setAudioTrack(index);
        }
    }

    public int exportGetSpuTracksLength()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getSpuTracksLength();
        }

        return 0;
    }

    public int exportGetSpuTrackId(int index)
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getSpuTrackId(index);
        }

        return 0;
    }

    public String exportGetSpuTrackName(int index)
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getSpuTrackName(index);
        }

        return "";
    }

    public int exportGetSpuTrack()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.getSpuTrack();
        }

        return 0;
    }

    public void exportSetSpuTrack(int index)
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setSpuTrack(index);
        }
    }

    public boolean exportSetSubtitleFile(String subPath)
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer.setSubtitleFile(subPath);
        }

        return false;
    }
    //</editor-fold>

    //<editor-fold desc="Interface implementation">
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        // Frames after a stop are ignored. Frames that arrive before the backend is ready go to
        // onInitFrame, and counting starts once isReady turns true, which can happen on that same
        // frame.
        if (!mIsStopped)
        {
            if (!mMediaPlayer.isReady())
            {
                mMediaPlayer.onInitFrame(surfaceTexture);
            }

            if (mMediaPlayer.isReady())
            {
                mFramesCounter++;
            }
        }
    }

    @Override
    public void onEventListener(MediaPlayerBase.PlayerStates playerState, Object stateData)
    {
        synchronized (mPlayerStates)
        {
            // Only the states listed here are queued; others, such as Playing, ImageReady,
            // Prepared and SnapshotTaken, are dropped.
            switch (playerState)
            {
                case Opening:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(MediaPlayerBase.PlayerStates.Opening));
                    break;

                case Buffering:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(
                            MediaPlayerBase.PlayerStates.Buffering,
                            (stateData != null) ? (float) stateData : -1.0f));
                    break;

                case Paused:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(MediaPlayerBase.PlayerStates.Paused));
                    break;

                case Stopped:
                    // Queued only while mIsStopped is set, as exportStop sets it before stopping
                    // the backend; a Stopped event that arrives during playback is dropped.
                    if (mIsStopped)
                    {
                        mPlayerStates.add(new MediaPlayerBase.PlayerState(MediaPlayerBase.PlayerStates.Stopped));
                    }
                    break;

                case EndReached:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(MediaPlayerBase.PlayerStates.EndReached));
                    break;

                case EncounteredError:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(MediaPlayerBase.PlayerStates.EncounteredError));
                    break;

                case TimeChanged:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(
                            MediaPlayerBase.PlayerStates.TimeChanged,
                            (stateData != null) ? (long) stateData : -1));
                    break;

                case PositionChanged:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(
                            MediaPlayerBase.PlayerStates.PositionChanged,
                            (stateData != null) ? (float) stateData : -1.0f));
                    break;
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Private variables">
    private Activity mActivity;

    private LifecycleFragment mLifecycleFragment;
    /**
     * Whether playback was running at the last pause; onResumed reads it.
     */
    private boolean mPlayingStateCache;

    private MediaPlayerBase mMediaPlayer;
    private Uri mVideoPath;
    private Surface mSurface;

    private SurfaceTexture mSurfaceTexture;
    private float[] mSurfaceTransformMatrix;
    /**
     * Native-generated GL texture id that backs mSurfaceTexture.
     */
    private int mSurfaceTexturePointer;
    private int mNativeIndex;
    private int mFramesCounter;
    /**
     * FIFO of backend events, drained one per exportGetState call; its monitor also guards
     * mPlayerState.
     */
    private Queue<MediaPlayerBase.PlayerState> mPlayerStates;
    private MediaPlayerBase.PlayerState mPlayerState;

    private boolean mPlayInBackground;
    /**
     * True from construction, and again after each stop, until exportPlay starts playback; it
     * gates texture updates, frame counting and queuing of Stopped events.
     */
    private boolean mIsStopped;
    //</editor-fold>

    //<editor-fold desc="Jni calls to internal module">
    private native void nativeInit();

    private native int genSurfaceTexturePointer(int nativeIndex);

    private native void setSurfaceTextureMatrix(int nativeIndex, float[] matrix);

    private native void clearMediaPlayerTexture(int texturePointer);
    //</editor-fold>

    //<editor-fold desc="Class methods">
    private SurfaceTexture getSurfaceTexture(int texturePointer)
    {
        // Built on the native texture id, with this player registered to be told of each new frame
        // through onFrameAvailable.
        SurfaceTexture surfaceTexture = new SurfaceTexture(texturePointer);
        surfaceTexture.setOnFrameAvailableListener(this);
        return surfaceTexture;
    }
    //</editor-fold>
}
