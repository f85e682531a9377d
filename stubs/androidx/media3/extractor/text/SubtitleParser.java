// Stand-in for androidx.media3.extractor.text.SubtitleParser (media3-extractor). Java, as in media3: the project
// overrides getCueReplacementBehavior() and reads it as the Kotlin property cueReplacementBehavior.
package androidx.media3.extractor.text;

import androidx.media3.common.Format;
import androidx.media3.common.util.Consumer;

public interface SubtitleParser {

    interface Factory {
        boolean supportsFormat(Format format);

        int getCueReplacementBehavior(Format format);

        SubtitleParser create(Format format);
    }

    /** Which cues to hand out (type only). */
    final class OutputOptions {
        private OutputOptions() {}
    }

    void parse(byte[] data, int offset, int length, OutputOptions outputOptions, Consumer<CuesWithTiming> output);

    int getCueReplacementBehavior();

    default void reset() {}
}
