/*
 * Wraps ExoPlayer behind MediaPlayerBase for a Unity activity. The constructor builds a user
 * agent, a bandwidth meter, an adaptive track selector and a data-source factory. setDataSource
 * turns a URI into a media source chosen by its inferred content type. play builds the player
 * lazily from the stored surface and source, so setVideoSurface and setDataSource must be called
 * before the first play. The Player.Listener callbacks set mIsReady; until then volume and rate
 * are only stored, and seek, position and duration calls do nothing or return 0. The host must
 * poll onUpdate to get time and position events, and track calls read the first group of the first
 * renderer of the requested type.
 */
package qualetec.universalmediaplayer.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import qualetec.universalmediaplayer.core.Constants;
import qualetec.universalmediaplayer.core.MediaPlayerBase;

public class MediaPlayerExo implements MediaPlayerBase
        , Player.Listener {

    /**
     * Video size from the last onVideoSizeChanged; both stay 0 until the player reports one.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Kept on a 0..1 scale (setVolume(75) stores 0.75) so it can be applied once the player
     * becomes ready.
     */
    private float mVolume;
    /**
     * Speed reapplied on the first ready transition; pitch is always passed as 1.
     */
    private float mPlaybackRate = 1f;
    /**
     * Player position in ms when the last time/position event was sent; onUpdate measures movement
     * against it.
     */
    private long mTmpPosition;

    private Surface mSurface;

    /**
     * Set by the first STATE_READY or the first rendered frame and cleared by stop; it guards the
     * calls that use mMediaPlayer, which is null before the first play.
     */
    private boolean mIsReady;
    private OnEventListener mOnEventListener;

    private DefaultTrackSelector mTrackSelector;
    private String[] mMediaOptions;
    /**
     * Created by play on first use and set back to null by stop, so it may be null at any time
     * outside playback.
     */
    private SimpleExoPlayer mMediaPlayer;

    private String mUserAgent;
    private DefaultBandwidthMeter mBandMeter;
    private DataSource.Factory mDataSourceFactory;
    /**
     * Built by setDataSource and given to each new player in play, so a play after stop reopens
     * the same media.
     */
    private MediaSource mMedia;

    private Activity mActivity;

    /**
     * The activity comes from UnityPlayer.currentActivity, so a Unity activity must exist at
     * construction. The meter is built before the data-source factory because that factory reports
     * HTTP transfers to it.
     */
    public MediaPlayerExo() {
        mActivity = UnityPlayer.currentActivity;
        mUserAgent = Util.getUserAgent(mActivity, getApplicationName(mActivity));
        mBandMeter = new DefaultBandwidthMeter.Builder(mActivity).build();
        ExoTrackSelection.Factory videoTrackFactory = new AdaptiveTrackSelection.Factory();
        mTrackSelector = new DefaultTrackSelector(mActivity, videoTrackFactory);
        mDataSourceFactory = buildDataSourceFactory(mUserAgent, mBandMeter);
    }

    /**
     * labelRes is 0 when the label is not a string resource, and then the literal
     * nonLocalizedLabel is used.
     */
    private String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    private DataSource.Factory buildDataSourceFactory(String userAgent, DefaultBandwidthMeter bandMeter) {
        return new DefaultDataSourceFactory(mActivity, bandMeter,
                new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(bandMeter));
    }

    /**
     * The type is inferred from the URI, e.g. a path ending in .m3u8 gives HLS and .mpd gives
     * DASH; anything unrecognised is treated as a progressive file. DASH and SmoothStreaming get a
     * chunk source over the shared factory plus a separate factory for the manifest.
     */
    private MediaSource buildMediaSource(Uri uri) {
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mDataSourceFactory),
                        buildDataSourceFactory(mUserAgent, mBandMeter))
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mDataSourceFactory),
                        buildDataSourceFactory(mUserAgent, mBandMeter))
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            default: {
                // The exception leaves through setDataSource, and mMedia keeps its previous value.
                throw new IllegalStateException(this.getClass().toString() + "Can't create media source - unsupported type: " + type);
            }
        }
    }

    /**
     * Returns the first renderer of the requested type that has at least one track group, or null
     * when none matches. It also returns null when the selector has no mapped info yet, which is
     * the case before a player has prepared media.
     */
    private TrackInfo getTrackGroups(SimpleExoPlayer player, DefaultTrackSelector trackSelector, int trackType) {

        ArrayList<Integer> rendererIndexes = new ArrayList<>();
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return null;
        }
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            if (trackGroups.length != 0) {
                // The renderer type comes from the player, so this lookup needs a live player.
                int trackRendererType = player.getRendererType(i);
                if (trackRendererType == trackType) {
                    return new TrackInfo(i, trackGroups);
                }
            }
        }
        return null;
    }

    @Override
    public void setOptions(String[] mediaOptions) {
        mMediaOptions = mediaOptions;
    }

    @Override
    public void setVideoSurface(Surface surface) {
        mSurface = surface;
    }

    @Override
    public void setDataSource(Uri uri) {
        String uriString = uri.toString();
        // Packaged asset paths are remapped to the asset:/// scheme
        if (uriString.startsWith(Constants.ROOT_PACKAGE) && uriString.contains(Constants.ROOT_ASSETS)) {
            // Everything after the first occurrence of ROOT_ASSETS becomes the asset-relative path.
            uri = Uri.parse("asset:///" + uriString.substring(uriString.indexOf(Constants.ROOT_ASSETS) + Constants.ROOT_ASSETS.length()));
        }
        // Only builds the source; nothing loads until play hands it to a new player.
        mMedia = buildMediaSource(uri);
    }

    @Override
    public boolean setSubtitleFile(String path) {
        return false;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    /**
     * The first call builds the player, attaches this listener and the surface, reports Opening
     * and prepares the stored source. Later calls only resume. Play-when-ready is set before
     * prepare so playback starts by itself once buffering allows. The result is true in every
     * case.
     */
    @Override
    public boolean play() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new SimpleExoPlayer.Builder(mActivity).setTrackSelector(mTrackSelector)
                    .setBandwidthMeter(mBandMeter).build();
            mMediaPlayer.addListener(this);
            mMediaPlayer.setVideoSurface(mSurface);
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(PlayerStates.Opening, null);
            }
            mMediaPlayer.setPlayWhenReady(true);
            // The two false arguments keep the current position and player state instead of
            // resetting them.
            mMediaPlayer.prepare(mMedia, false, false);
        } else {
            mMediaPlayer.setPlayWhenReady(true);
        }
        return true;
    }

    @Override
    public void pause() {
        // A pause before readiness is ignored, so play-when-ready stays true and playback still
        // starts.
        if (mIsReady) {
            mMediaPlayer.setPlayWhenReady(false);
            if (mOnEventListener != null) {
                mOnEventListener.onEventListener(PlayerStates.Paused, null);
            }
        }
    }

    @Override
    public void stop() {
        // The player is stopped and released whether or not it became ready, and the next play
        // builds a new one. Stopped is reported in every case.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mIsReady = false;
        if (mOnEventListener != null) {
            mOnEventListener.onEventListener(PlayerStates.Stopped, null);
        }
    }

    @Override
    public void release() {
        // Delegates to stop, so the object stays usable and a later play builds a fresh player.
        stop();
    }

    @Override
    public long duration() {
        // Duration in ms as the player reports it; 0 before readiness.
        return mIsReady ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public void setVolume(int volume) {
        // The stored value survives until readiness, when onPlayerStateChanged or
        // onRenderedFirstFrame applies it.
        mVolume = volume / 100f;
        if (mIsReady) {
            mMediaPlayer.setVolume(mVolume);
        }
    }

    @Override
    public int getVolume() {
        // The cast truncates toward zero, so getVolume returns the integer part of the stored
        // fraction times 100.
        return (int) (mVolume * 100);
    }

    @Override
    public int getAudioTrack() {
        // The index is within the first group of the first audio renderer, the same group that
        // setAudioTrack and getAudioTrackName use.
        TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_AUDIO);

        // The default track is the first format whose flags include SELECTION_FLAG_DEFAULT. Index 0
        // is returned otherwise.
        TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
        if (group != null)
            for (int i = 0; i < group.length; i++) {
                if ((group.getFormat(i).selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) {
                    return i;
                }
            }

        return 0;
    }

    @Override
    public int getAudioTrackId(int trackIndex) {
        // Ids equal indexes, so setAudioTrack(getAudioTrackId(i)) selects index i.
        return trackIndex;
    }

    @Override
    public void setAudioTrack(int trackId) {
        TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_AUDIO);
        TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
        // The override selects track trackId inside group 0, the same group GetDefaultTrackGroup
        // returns; an id at or beyond the group length leaves the selection unchanged.
        DefaultTrackSelector.SelectionOverride override = group != null && trackId < group.length ?
                new DefaultTrackSelector.SelectionOverride(0, trackId) : null;

        if (override != null) {
            // buildUponParameters starts from the current parameters, so only this renderer's
            // override changes.
            mTrackSelector.setParameters(mTrackSelector.buildUponParameters()
                    .setSelectionOverride(info.GetRendererIndex(), info.GetTrackGroups(), override));
        }
    }

    @Override
    public int getAudioTracksLength() {
        TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_AUDIO);

        TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
        return group != null ? group.length : 0;
    }

    @Override
    public String getAudioTrackName(int trackIndex) {
        TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_AUDIO);
        TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
        // Returns an empty string when no audio group is known yet.
        return group != null ? ExpandedUtil.buildTrackName(group.getFormat(trackIndex)) : "";
    }

    @Override
    public int getSpuTrack() {
        // Uses the same default-flag search as getAudioTrack, but on the first text renderer.
        TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_TEXT);
        TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
        if (group != null)
            for (int i = 0; i < group.length; i++) {
                if ((group.getFormat(i).selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) {
                    return i;
                }
            }

        return 0;

    }

    @Override
    public int getSpuTrackId(int trackIndex) {
        return trackIndex;
    }

    @Override
    public void setSpuTrack(int trackId) {
        TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_TEXT);
        TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
        // Works like setAudioTrack: track trackId of group 0 on the text renderer, with ids at or
        // beyond the length ignored.
        DefaultTrackSelector.SelectionOverride override = group != null && trackId < group.length ?
                new DefaultTrackSelector.SelectionOverride(0, trackId) : null;
        if (override != null) {
            mTrackSelector.setParameters(mTrackSelector.buildUponParameters()
                    .setSelectionOverride(info.GetRendererIndex(), info.GetTrackGroups(), override));
        }
    }

    @Override
    public int getSpuTracksLength() {
        TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_TEXT);
        TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
        return group != null ? group.length : 0;
    }

    @Override
    public String getSpuTrackName(int trackIndex) {
        TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_TEXT);
        TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
        // Returns an empty string when no text group is known yet.
        return group != null ? ExpandedUtil.buildTrackName(group.getFormat(trackIndex)) : "";
    }

    @Override
    public void setTime(long time) {
        // Time is in ms; calls made before readiness are dropped, not queued.
        if (mIsReady)
            mMediaPlayer.seekTo(time);
    }

    @Override
    public long getTime() {
        // No player exists before the first play or after a stop: the time is then 0.
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void setPosition(float position) {
        if (mIsReady) {
            // The position is a fraction of the duration, e.g. 0.25 of 200000 ms seeks to 50000
            // ms.
            float newpos = position * mMediaPlayer.getDuration();
            mMediaPlayer.seekTo((int) newpos);
        }
    }

    @Override
    public float getPosition() {
        // The inverse of setPosition, e.g. 50000 / 200000 gives 0.25.
        return mIsReady ? (float) mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        // Reflects the requested state, so a ready player that is buffering with play-when-ready
        // set still counts as playing.
        return mIsReady && mMediaPlayer.getPlayWhenReady();
    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public boolean isReleased() {
        return false;
    }

    @Override
    public void setPlaybackRate(float value) {
        mPlaybackRate = value;
        if (mIsReady) {
            mMediaPlayer.setPlaybackParameters(new PlaybackParameters(mPlaybackRate, 1));
        }
    }

    @Override
    public float getPlaybackRate() {
        return mPlaybackRate;
    }

    @Override
    public int getVideoWidth() {
        return mWidth;
    }

    @Override
    public int getVideoHeight() {
        return mHeight;
    }

    @Override
    public Object getPlayer() {
        // Returns this wrapper, not the ExoPlayer instance.
        return this;
    }

    @Override
    public void setOnEventListener(OnEventListener onEventListener) {
        mOnEventListener = onEventListener;
    }

    @Override
    public void onUpdate() {
        if (mIsReady) {
            // Math.abs makes backward seeks count too. Changes at or below TIME_CHANGE_OFFSET send
            // nothing, and the reference position is updated only after an event is sent.
            if (Math.abs(mMediaPlayer.getCurrentPosition() - mTmpPosition) > Constants.TIME_CHANGE_OFFSET) {
                if (mOnEventListener != null) {
                    mOnEventListener.onEventListener(PlayerStates.PositionChanged, getPosition());
                    mOnEventListener.onEventListener(PlayerStates.TimeChanged, getTime());
                }
                mTmpPosition = mMediaPlayer.getCurrentPosition();
            }
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onTracksChanged(Tracks tracks) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Buffering reports the buffered percentage as a float. On the first READY the stored volume
     * and rate are applied and the reference position is reset. ENDED reports EndReached but
     * leaves mIsReady set.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING: {
                if (mOnEventListener != null) {
                    mOnEventListener.onEventListener(PlayerStates.Buffering, (float) mMediaPlayer.getBufferedPercentage());
                }
                break;
            }
            case Player.STATE_READY: {
                if (!mIsReady) {
                    mMediaPlayer.setVolume(mVolume);
                    mMediaPlayer.setPlaybackParameters(new PlaybackParameters(mPlaybackRate, 1));
                    mTmpPosition = mMediaPlayer.getCurrentPosition();
                }
                mIsReady = true;
                break;
            }
            case Player.STATE_ENDED: {
                if (mOnEventListener != null) {
                    mOnEventListener.onEventListener(PlayerStates.EndReached, null);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (mOnEventListener != null) {
            // The error is passed on without details, and the player is not stopped here.
            mOnEventListener.onEventListener(PlayerStates.EncounteredError, null);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onMetadata(Metadata metadata) {

    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // The host reads these through getVideoWidth and getVideoHeight.
        mWidth = videoSize.width;
        mHeight = videoSize.height;
    }

    @Override
    public void onRenderedFirstFrame() {
        // Shares first-readiness handling with STATE_READY: whichever comes first applies volume
        // and rate, and the other sees mIsReady already set and skips them.
        if (!mIsReady) {
            mMediaPlayer.setVolume(mVolume);
            mMediaPlayer.setPlaybackParameters(new PlaybackParameters(mPlaybackRate, 1));
            mTmpPosition = mMediaPlayer.getCurrentPosition();
        }
        mIsReady = true;
    }

    @Override
    public void onInitFrame(SurfaceTexture surfaceTexture) {

    }

    /**
     * Pairs a renderer index with its track groups, since a selection override needs both.
     */
    private class TrackInfo {
        private int mRendererIndex;
        private TrackGroupArray mTrackGroups;

        public TrackInfo(int rendererIndex, TrackGroupArray trackGroups) {
            mRendererIndex = rendererIndex;
            mTrackGroups = trackGroups;
        }

        public int GetRendererIndex() {
            return mRendererIndex;
        }

        public TrackGroupArray GetTrackGroups() {
            return mTrackGroups;
        }

        public TrackGroup GetDefaultTrackGroup() {
            // Returns the first group, or null when the array is empty.
            return mTrackGroups.length > 0 ? mTrackGroups.get(0) : null;
        }
    }
}
