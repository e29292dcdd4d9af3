/*
 * Robolectric tests of UniversalMediaPlayer on the ExoPlayer backend, driven through the export
 * methods the game calls. until plays the part of the game's frames. It advances the main looper,
 * reads the frame counter and drains the queued state events into states and values. The tests
 * then check those events for order and numbers. Clips are silent WAV files and a small HLS
 * playlist set, all written to temp files. Reflection reads MediaPlayerExo's private track
 * selector and media source.
 */
package qualetec.universalmediaplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qualetec.universalmediaplayer.core.MediaPlayerBase.PlayerStates.*;

import android.net.Uri;
import android.os.Looper;

import com.fenvoro.unitylib.SplashActivity;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import qualetec.universalmediaplayer.exoplayer.MediaPlayerExo;

@RunWith(RobolectricTestRunner.class)
public class UniversalMediaPlayerTest {
    /**
     * Kept as a controller rather than just the activity, so a test can pause and resume the game.
     */
    private final ActivityController<SplashActivity> game = Robolectric.buildActivity(SplashActivity.class).setup();
    /**
     * states and values grow in step: values at index i is the number that came with event i.
     */
    private final List<MediaPlayerBase.PlayerStates> states = new ArrayList<>();
    private final List<Number> values = new ArrayList<>();

    /** A mono 16-bit 8 kHz WAV of silence, the length given. */
    static String wav(int millis) throws Exception {
        // 8000 Hz gives 8 samples per millisecond at 2 bytes each. So 2000 ms makes 16000 samples
        // and 32000 data bytes.
        int samples = 8 * millis;
        // 44 header bytes come before the samples, and WAV fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8, that is 36 plus the data. The format chunk
        // gives PCM (1), one channel, 8000 Hz, 16000 bytes per second (8000 × 2 bytes), block
        // align 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        File file = File.createTempFile("clip", ".wav");
        Files.write(file.toPath(), b.array());
        // A file: URI string, the form passed to exportSetDataSource.
        return file.toURI().toString();
    }

    static Object field(MediaPlayerExo exo, String name) throws Exception {
        Field field = MediaPlayerExo.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(exo);
    }

    /** Runs the game's frames (poll the frame counter, then drain the events) until done holds. */
    void until(UniversalMediaPlayer player, BooleanSupplier done) throws Exception {
        // At most 400 frames, each sleeping 5 ms and advancing the looper by 20 ms. A wait that
        // never ends fails at the assert below instead of hanging.
        for (int frame = 0; frame < 400 && !done.getAsBoolean(); frame++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            player.exportVideoFramesCounter();
            // Reads events until Empty's ordinal comes back, and reads each event's value right
            // after it.
            for (int s; (s = player.exportGetState()) != Empty.ordinal(); ) {
                states.add(MediaPlayerBase.PlayerStates.values()[s]);
                // TimeChanged carries a long time; every other event is read as a float.
                values.add(s == TimeChanged.ordinal() ? player.exportGetStateLongValue() : player.exportGetStateFloatValue());
            }
        }
        assertTrue("timed out; events " + states, done.getAsBoolean());
    }

    @Test
    public void playsFileAndReportsEventsToTheGame() throws Exception {
        UniversalMediaPlayer player = new UniversalMediaPlayer(0, new MediaPlayerExo(), "");
        assertEquals(0, player.exportGetTime());
        // Play with no data source must return false.
        assertFalse(player.exportPlay());
        player.exportSetDataSource(wav(2000));
        assertTrue(player.exportPlay());
        // A second play while already playing still returns true.
        assertTrue(player.exportPlay());
        shadowOf(Looper.getMainLooper()).idle();
        // Playing added one fragment to the game activity, and the second play must not add
        // another.
        assertEquals(1, game.get().getFragmentManager().getFragments().size());

        until(player, player::exportIsReady);
        assertEquals(List.of(Opening, Buffering), states.subList(0, 2));
        // Duration is in milliseconds and matches the 2000 ms clip.
        assertEquals(2000, player.exportDuration());
        player.exportSetVolume(29);
        assertEquals(29, player.exportGetVolume());
        player.exportSetPlaybackRate(2f);
        assertEquals(2f, player.exportGetPlaybackRate(), 0f);
        // Seeks to the middle. At double rate the 1000 ms that remain play in about 500 ms.
        player.exportSetTime(1000);
        until(player, () -> states.contains(EndReached));
        int time = states.lastIndexOf(TimeChanged);
        // The last TimeChanged must be at or past the 1000 ms seek point and follow a
        // PositionChanged. That position must be at least 0.5, which is 1000 of 2000 ms.
        assertTrue(values.get(time).longValue() >= 1000 && states.get(time - 1) == PositionChanged);
        assertTrue(values.get(time - 1).floatValue() >= 0.5f);

        player.exportPause();
        player.exportStop();
        until(player, () -> states.contains(Stopped));
        // Pause and then stop must be the last two events, and time reads 0 after stop.
        assertEquals(List.of(Paused, Stopped), states.subList(states.size() - 2, states.size()));
        assertEquals(0, player.exportGetTime());
        player.exportRelease();
        // After release, the player no longer reports ready.
        assertFalse(player.exportIsReady());
    }

    @Test
    public void stopAfterMissingFileLetsNextFilePlay() throws Exception {
        UniversalMediaPlayer player = new UniversalMediaPlayer(0, new MediaPlayerExo(), "");
        // A file: URI to a path that doesn't exist, so playing it must raise EncounteredError.
        player.exportSetDataSource(new File("/no/such/clip.wav").toURI().toString());
        player.exportPlay();
        until(player, () -> states.contains(EncounteredError));
        // Stopping after the error must leave the player able to open and play the next source.
        player.exportStop();
        player.exportSetDataSource(wav(500));
        player.exportPlay();
        until(player, player::exportIsReady);
        assertEquals(500, player.exportDuration());

        // The render thread updates the texture under the player's lock; a stop from the game
        // waits for that update to end instead of releasing the texture under it.
        CountDownLatch updating = new CountDownLatch(1);
        // An array, so the lambda can hand its result back to the test thread.
        boolean[] readyThroughUpdate = new boolean[1];
        Thread render = new Thread(() -> {
            synchronized (player) {
                updating.countDown();
                try {
                    // Holds the lock 300 ms, so the exportStop called meanwhile must wait. The
                    // player must still be ready at the end of the hold.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                readyThroughUpdate[0] = player.exportIsReady();
            }
        });
        render.start();
        updating.await();
        player.exportStop();
        render.join();
        // Ready inside the hold shows that stop waited; not ready after join shows that stop then
        // ran.
        assertTrue(readyThroughUpdate[0]);
        assertFalse(player.exportIsReady());
    }

    @Test
    public void playbackFollowsTheActivityUnlessPlayingInBackground() throws Exception {
        UniversalMediaPlayer player = new UniversalMediaPlayer(0, new MediaPlayerExo(), "");
        // Options are separated by newlines. :play-in-background keeps this player going while the
        // activity is paused.
        UniversalMediaPlayer background = new UniversalMediaPlayer(1, new MediaPlayerExo(), "--loop\n:play-in-background");
        player.exportSetDataSource(wav(5000));
        background.exportSetDataSource(wav(5000));
        player.exportPlay();
        background.exportPlay();
        // Both must be ready before the pause, or a clip still loading would read as not playing.
        until(player, () -> player.exportIsReady() && background.exportIsReady());

        // pause takes the activity through onPause. The first player must stop while the
        // background one plays on.
        game.pause();
        assertFalse(player.exportIsPlaying());
        assertTrue(background.exportIsPlaying());
        game.resume();
        assertTrue(player.exportIsPlaying());
    }

    /**
     * An HLS stream whose two English audio renditions form one group, the second flagged default
     * and autoselect; its one subtitle rendition is flagged default alone. Plays it through exo until
     * its tracks are mapped.
     */
    UniversalMediaPlayer playHls(MediaPlayerExo exo) throws Exception {
        // Every rendition and variant points at the same media list, a.m3u8, which has one
        // 2-second segment.
        File dir = Files.createTempDirectory("hls").toFile();
        Files.write(new File(dir, "a.m3u8").toPath(),
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\na.ts\n#EXT-X-ENDLIST\n".getBytes());
        // The two variants differ only in bandwidth and audio group: 64000 uses lo and 128000 uses
        // hi. Both use subtitle group s.
        String variant = "#EXT-X-STREAM-INF:BANDWIDTH=%d,CODECS=\"avc1.42e00a,mp4a.40.2\",AUDIO=\"%s\",SUBTITLES=\"s\"\na.m3u8\n";
        File main = new File(dir, "main.m3u8");
        Files.write(main.toPath(), ("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"lo\",NAME=\"English\",LANGUAGE=\"en\",URI=\"a.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"hi\",NAME=\"English\",LANGUAGE=\"en-GB\",DEFAULT=YES,AUTOSELECT=YES,URI=\"a.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Deutsch\",LANGUAGE=\"de\",DEFAULT=YES,URI=\"a.m3u8\"\n"
                + String.format(variant, 64000, "lo") + String.format(variant, 128000, "hi")).getBytes());
        UniversalMediaPlayer player = new UniversalMediaPlayer(0, exo, "");
        player.exportSetDataSource(main.toURI().toString());
        player.exportPlay();
        // Waits until at least one subtitle track is listed, so the tracks are mapped.
        until(player, () -> player.exportGetSpuTracksLength() > 0);
        return player;
    }

    @Test
    public void countsNamesAndSelectsTracks() throws Exception {
        MediaPlayerExo exo = new MediaPlayerExo();
        UniversalMediaPlayer player = playHls(exo);
        assertEquals(2, player.exportGetAudioTracksLength());
        // The name is the rendition's NAME and then its language, which comes back lowercased:
        // en-GB becomes en-gb.
        assertEquals("English, en-gb", player.exportGetAudioTrackName(1));
        // The id equals the index here.
        assertEquals(1, player.exportGetAudioTrackId(1));
        assertEquals(1, player.exportGetSpuTracksLength());
        assertEquals("Deutsch, de", player.exportGetSpuTrackName(0));
        assertEquals(0, player.exportGetSpuTrackId(0));
        player.exportSetAudioTrack(1);
        player.exportSetSpuTrack(0);
        // Reads the private selector to confirm that each set call left an override on its
        // renderer. Track 1 is expected for audio and track 0 for text.
        DefaultTrackSelector selector = (DefaultTrackSelector) field(exo, "mTrackSelector");
        MappingTrackSelector.MappedTrackInfo info = selector.getCurrentMappedTrackInfo();
        for (int renderer = 0; renderer < info.getRendererCount(); renderer++) {
            DefaultTrackSelector.SelectionOverride override =
                    selector.getParameters().getSelectionOverride(renderer, info.getTrackGroups(renderer));
            if (info.getRendererType(renderer) == C.TRACK_TYPE_AUDIO) {
                assertEquals(1, override.tracks[0]);
            } else if (info.getRendererType(renderer) == C.TRACK_TYPE_TEXT) {
                assertEquals(0, override.tracks[0]);
            }
        }
    }

    @Test
    public void defaultTrackIsTheIndexOfTheFormatFlaggedDefault() throws Exception {
        UniversalMediaPlayer player = playHls(new MediaPlayerExo());
        // The default is the index of the format flagged default: en-GB at 1 for audio and Deutsch
        // at 0 for subtitles.
        assertEquals(1, player.exportGetAudioTrack());
        assertEquals(0, player.exportGetSpuTrack());
    }

    @Test
    public void packagedAssetPlaysFromTheAssetsFolder() throws Exception {
        MediaPlayerExo exo = new MediaPlayerExo();
        exo.setDataSource(Uri.parse("jar:file:///data/app/com.fenvoro.knowAR/base.apk!/assets/videos/assets/intro.mp4"));
        MediaSource media = (MediaSource) field(exo, "mMedia");
        assertEquals("asset:///videos/assets/intro.mp4", media.getMediaItem().localConfiguration.uri.toString());
    }
}
