/*
 * Defines the contract for a video player backend: data source and surface setup, playback
 * control, timing, volume, audio and subtitle track selection, and event reporting. A backend
 * reports state changes through OnEventListener with an optional payload, which the consumer wraps
 * in PlayerState. A PlayerState carries one state and at most one float, long or String value, and
 * the slots that are not used hold -1 or an empty string.
 */
package qualetec.universalmediaplayer.core;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

public interface MediaPlayerBase
{
    //<editor-fold desc="Data definition">
    enum PlayerStates
    {
        /**
         * UniversalMediaPlayer.exportGetState returns these constants' ordinals as ints, with
         * Empty (0) meaning no queued event, so inserting or reordering constants changes the
         * numbers callers receive.
         */
        Empty,
        Opening,
        Buffering,
        ImageReady,
        Prepared,
        Playing,
        Paused,
        Stopped,
        EndReached,
        EncounteredError,
        TimeChanged,
        PositionChanged,
        SnapshotTaken
    }

    /**
     * Immutable pairing of a state with one payload; the getter for a slot that was not set
     * returns its sentinel rather than failing.
     */
    class PlayerState
    {
        private PlayerStates mState;
        private float mValueFloat;
        private long mValueLong;
        private String mValueString;

        public PlayerState(PlayerStates state)
        {
            mState = state;
            mValueFloat = -1.0f;
            mValueLong = -1;
            mValueString = "";
        }

        public PlayerState(PlayerStates state, float value)
        {
            mState = state;
            mValueFloat = value;
            mValueLong = -1;
            mValueString = "";
        }

        /**
         * For example, new PlayerState(TimeChanged, 5000L) gives long 5000, float -1.0 and an
         * empty string.
         */
        public PlayerState(PlayerStates state, long value)
        {
            mState = state;
            mValueFloat = -1.0f;
            mValueLong = value;
            mValueString = "";
        }

        public PlayerState(PlayerStates state, String value)
        {
            mState = state;
            mValueFloat = -1.0f;
            mValueLong = -1;
            mValueString = value;
        }

        public PlayerStates GetState()
        {
            return mState;
        }

        public float GetFloatValue()
        {
            return mValueFloat;
        }

        public long GetLongValue()
        {
            return mValueLong;
        }

        public String GetStringValue()
        {
            return mValueString;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Events listener">
    interface OnEventListener
    {
        /**
         * stateData is null when the state has no payload; UniversalMediaPlayer unboxes it as a
         * Float for Buffering and PositionChanged and as a Long for TimeChanged.
         */
        void onEventListener(PlayerStates playerState, Object stateData);
    }
    //</editor-fold>

    //<editor-fold desc="Common methods">
    void setDataSource(Uri path);

    /**
     * Called by UniversalMediaPlayer on every new frame while isReady is still false.
     */
    void onInitFrame(SurfaceTexture surfaceTexture);

    /**
     * Called each time UniversalMediaPlayer's frame counter is queried.
     */
    void onUpdate();

    Object getPlayer();

    void setVideoSurface(Surface surface);

    /**
     * Receives the newline-split option lines given to UniversalMediaPlayer's constructor.
     */
    void setOptions(String[] optionStr);

    void setOnEventListener(OnEventListener eventListener);

    boolean play();

    void pause();

    void stop();

    void release();

    boolean isPlaying();

    boolean isReady();

    boolean isSeekable();

    boolean isReleased();

    long duration();

    long getTime();

    void setTime(long time);

    float getPosition();

    void setPosition(float position);

    float getPlaybackRate();

    void setPlaybackRate(float playbackRate);

    int getVolume();

    void setVolume(int volume);

    int getVideoWidth();

    int getVideoHeight();

    int getAudioTracksLength();

    int getAudioTrackId(int index);

    String getAudioTrackName(int index);

    int getAudioTrack();

    void setAudioTrack(int index);

    int getSpuTracksLength();

    int getSpuTrackId(int index);

    String getSpuTrackName(int index);

    int getSpuTrack();

    void setSpuTrack(int index);

    boolean setSubtitleFile(String subPath);
    //</editor-fold>
}
