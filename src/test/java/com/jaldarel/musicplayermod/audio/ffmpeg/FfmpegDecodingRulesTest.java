/*
 * Checks the argument list FfmpegCommandFactory builds to decode a media source into raw PCM on
 * standard output, the sources and options it refuses, and that EnvironmentalPcmProcessor changes
 * samples only under a non-neutral profile. The command checks find options by their position
 * relative to "-i", so they fix ordering and neighbouring values rather than the whole list. The
 * only exception is the last nine tokens, which are compared exactly. The PCM test feeds a
 * generated stereo 16-bit square wave through one processor instance, and calls reset between
 * passes.
 */
package com.jaldarel.musicplayermod.audio.ffmpeg;

import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.exception.AudioBackendException;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FfmpegDecodingRulesTest {
    /**
     * JUnit's default per-method lifecycle builds a new test instance, and so a new factory, for
     * every test method.
     */
    private final FfmpegCommandFactory factory = new FfmpegCommandFactory();

    @Test
    void localFilesAreReadFromTheirPathWithoutNetworkOptions() {
        Path file = Path.of("/music/a song.mp3");
        List<String> command = factory.decodeToPcm(List.of("ffmpeg"), MediaSource.localFile(file), Duration.ZERO);

        assertEquals("ffmpeg", command.getFirst());
        // The path is one list element, so the space in "a song.mp3" needs no quoting and reaches
        // ffmpeg as a single argument.
        assertEquals(file.toString(), command.get(command.indexOf("-i") + 1));
        assertFalse(command.contains("-ss"));
        assertFalse(command.contains("-reconnect"));
        // The fixed output tail asks for signed 16-bit little-endian PCM, 2 channels at 48000 Hz,
        // written to pipe:1 (stdout). That is 4 bytes per frame, the layout squareWave produces.
        assertEquals(List.of("-f", "s16le", "-acodec", "pcm_s16le", "-ac", "2", "-ar", "48000", "pipe:1"),
                command.subList(command.size() - 9, command.size()));
    }

    @Test
    void httpSourcesReconnectSendHeadersAndSeekBeforeTheInput() {
        MediaSource source = new MediaSource(URI.create("http://127.0.0.1:8080/a.mp3"), MediaSourceType.DIRECT_STREAM,
                Map.of("Referer", "http://127.0.0.1/"));
        List<String> command = factory.decodeToPcm(List.of("ffmpeg"), source, Duration.ofMillis(90_500));

        int input = command.indexOf("-i");
        // ffmpeg applies options to the input that follows them, so reconnect and seek must come
        // before "-i" to affect reading the URL.
        assertTrue(command.indexOf("-reconnect") < input);
        // Each header is sent as "Name: value" ended by CRLF inside the single "-headers"
        // argument.
        assertEquals("Referer: http://127.0.0.1/\r\n", command.get(command.indexOf("-headers") + 1));
        // The start offset is written in seconds with nine fractional digits:
        // Duration.ofMillis(90_500) becomes 90.500000000.
        assertEquals("90.500000000", command.get(command.indexOf("-ss") + 1));
        assertTrue(command.indexOf("-ss") < input);
        assertEquals("http://127.0.0.1:8080/a.mp3", command.get(input + 1));
    }

    @Test
    void sourcesTheDecoderCannotReadAreRefused() {
        // A YOUTUBE source is refused even with an https URI, and an HTTP_URL source with an ftp
        // scheme is refused too.
        assertThrows(AudioBackendException.class, () -> factory.validateSource(
                new MediaSource(URI.create("https://example.invalid/v"), MediaSourceType.YOUTUBE)));
        assertThrows(AudioBackendException.class, () -> factory.validateSource(
                new MediaSource(URI.create("ftp://127.0.0.1/a.mp3"), MediaSourceType.HTTP_URL)));
        // Headers are refused on a local file, and a header value holding CRLF is refused because
        // it would add a second header line to the "-headers" text.
        assertThrows(AudioBackendException.class, () -> factory.decodeToPcm(List.of("ffmpeg"),
                new MediaSource(URI.create("file:///a.mp3"), MediaSourceType.LOCAL_FILE, Map.of("A", "b")),
                Duration.ZERO));
        assertThrows(AudioBackendException.class, () -> factory.decodeToPcm(List.of("ffmpeg"),
                new MediaSource(URI.create("http://127.0.0.1/a"), MediaSourceType.HTTP_URL, Map.of("A", "b\r\nC: d")),
                Duration.ZERO));
        // A negative start offset fails with IllegalArgumentException, not AudioBackendException.
        assertThrows(IllegalArgumentException.class, () -> factory.decodeToPcm(List.of("ffmpeg"),
                MediaSource.localFile(Path.of("/a.mp3")), Duration.ofSeconds(-1)));
    }

    @Test
    void theNeutralProfileLeavesPcmAloneAndAnEnvironmentChangesIt() {
        byte[] pcm = squareWave(4_800);
        byte[] original = pcm.clone();
        EnvironmentalPcmProcessor processor = new EnvironmentalPcmProcessor();

        // process works in place on the first length bytes, and the neutral profile must leave
        // them byte-for-byte unchanged.
        processor.process(pcm, pcm.length, AudioDspProfile.NEUTRAL);
        assertArrayEquals(original, pcm);

        processor.process(pcm, pcm.length, new AudioDspProfile(1.0F, 800.0F, 0.5F, 40, 0.4F));
        assertFalse(Arrays.equals(original, pcm));

        byte[] afterReset = original.clone();
        // reset runs before the second neutral pass so no state left by the environment pass can
        // leak into the comparison.
        processor.reset();
        processor.process(afterReset, afterReset.length, AudioDspProfile.NEUTRAL);
        assertArrayEquals(original, afterReset);
    }

    /**
     * Builds frames * 4 bytes, two channels of two bytes each, with every sample flipping between
     * +12000 and -12000 each 20 frames (a 40-frame period). For example, 4800 frames give 19200
     * bytes.
     */
    private static byte[] squareWave(int frames) {
        byte[] pcm = new byte[frames * 4];
        for (int frame = 0; frame < frames; frame++) {
            short sample = (short) ((frame / 20) % 2 == 0 ? 12_000 : -12_000);
            for (int channel = 0; channel < 2; channel++) {
                // Low byte first, then high byte, matching s16le. For example, 12000 is 0x2EE0,
                // stored as 0xE0 then 0x2E.
                pcm[frame * 4 + channel * 2] = (byte) sample;
                pcm[frame * 4 + channel * 2 + 1] = (byte) (sample >> 8);
            }
        }
        return pcm;
    }
}
