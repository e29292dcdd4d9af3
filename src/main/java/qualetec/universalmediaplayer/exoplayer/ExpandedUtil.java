package qualetec.universalmediaplayer.exoplayer;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * Names a track for the game from what its Format says of it.
 */
public class ExpandedUtil {

    /**
     * The track's label (or its id when it has none), its language, then the facts that tell
     * tracks of one kind apart: video size, audio channels and sample rate, and bitrate.
     */
    public static String buildTrackName(Format format) {
        List<String> parts = new ArrayList<>();
        // The id is used only when the label is null; with neither, the name starts at the
        // language.
        String title = format.label != null ? format.label : format.id;
        if (title != null) {
            parts.add(title);
        }
        if (format.language != null) {
            parts.add(format.language);
        }
        // Size is added only when both width and height are known.
        if (format.width != Format.NO_VALUE && format.height != Format.NO_VALUE) {
            parts.add(format.width + "x" + format.height);
        }
        if (format.channelCount != Format.NO_VALUE) {
            parts.add(format.channelCount + "ch");
        }
        if (format.sampleRate != Format.NO_VALUE) {
            parts.add(format.sampleRate + "Hz");
        }
        if (format.bitrate != Format.NO_VALUE) {
            // Bits per second cut to whole kbps: 128000 gives "128kbps", 999 gives "0kbps".
            parts.add(format.bitrate / 1000 + "kbps");
        }
        // An empty string when the Format holds none of these.
        return String.join(", ", parts);
    }
}
