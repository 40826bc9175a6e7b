/*
 * Builds ffmpeg argument lists that decode a MediaSource into raw signed 16-bit little-endian PCM
 * on standard output. decodeToPcm validates the executable prefix, the position and the source,
 * then appends global flags, HTTP-only reconnect and header options, an optional seek, the input,
 * and finally the output format options. Options placed before -i apply to the input, so this
 * order matters. Each argument is its own list element, so no shell quoting is involved, and the
 * result is an immutable copy.
 */
package com.jaldarel.musicplayermod.audio.ffmpeg;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.exception.AudioBackendException;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Creates deterministic, argument-safe command lines that decode any media into canonical stereo PCM.
 *
 * <p>The output contract is intentionally narrow: no audio effects are applied and the stream is written to
 * standard output.</p>
 */
public final class FfmpegCommandFactory {
    /**
     * Restricts ffmpeg's stderr output to errors.
     */
    private static final String LOG_LEVEL = "error";

    /**
     * Builds the full command, validating every variable argument before it can reach the process builder.
     *
     * @param executable explicit or executable-name invocation prefix
     * @param source immutable source and HTTP metadata prepared for backend use
     * @param position non-negative decoder start position
     * @return immutable command ordered input options, input location, then canonical PCM output options
     */
    public List<String> decodeToPcm(List<String> executable, MediaSource source, Duration position) {
        // Copies the validated prefix into a mutable list so the remaining arguments can be
        // appended.
        List<String> command = new ArrayList<>(FfmpegExecutableResolver.validateCommand(executable));
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(position, "position");
        if (position.isNegative()) {
            throw new IllegalArgumentException("position must not be negative");
        }
        validateSource(source);

        // -nostdin stops ffmpeg from reading the console, and -hide_banner removes the version
        // banner from stderr.
        command.add("-nostdin");
        command.add("-hide_banner");
        command.add("-loglevel");
        command.add(LOG_LEVEL);

        addHttpReconnectOptions(command, source);
        addHttpHeaders(command, source);

        // A zero position omits -ss entirely. Because -ss comes before -i, the seek is applied to
        // the input.
        if (!position.isZero()) {
            command.add("-ss");
            command.add(formatTimestamp(position));
        }

        command.add("-i");
        command.add(inputLocation(source));

        // Drops video, subtitle and data streams, then forces raw s16le output with the channel
        // count and rate from FfmpegPcmFormat. pipe:1 is standard output.
        command.add("-vn");
        command.add("-sn");
        command.add("-dn");
        command.add("-f");
        command.add("s16le");
        command.add("-acodec");
        command.add("pcm_s16le");
        command.add("-ac");
        command.add(Integer.toString(FfmpegPcmFormat.CHANNELS));
        command.add("-ar");
        command.add(Integer.toString((int) FfmpegPcmFormat.SAMPLE_RATE));
        command.add("pipe:1");

        return List.copyOf(command);
    }

    /** Validates the scheme/type combination accepted by this decoder backend. */
    public void validateSource(MediaSource source) {
        Objects.requireNonNull(source, "source");
        MediaSourceType type = source.type();
        // Only these three types are accepted. DIRECT_STREAM accepts any scheme, as long as one is
        // present.
        if (type != MediaSourceType.LOCAL_FILE
            && type != MediaSourceType.HTTP_URL
            && type != MediaSourceType.DIRECT_STREAM) {
            throw new AudioBackendException("FFmpeg backend does not support source type " + type);
        }
        URI uri = source.uri();
        String scheme = uri.getScheme();
        if (scheme == null || scheme.isBlank()) {
            throw new AudioBackendException("Media source URI must include a scheme: " + uri);
        }
        if (type == MediaSourceType.LOCAL_FILE && !"file".equalsIgnoreCase(scheme)) {
            throw new AudioBackendException("LOCAL_FILE source must use a file URI: " + uri);
        }
        if (type == MediaSourceType.HTTP_URL
            && !"http".equalsIgnoreCase(scheme)
            && !"https".equalsIgnoreCase(scheme)) {
            throw new AudioBackendException("HTTP_URL source must use http or https: " + uri);
        }
    }

    private static void addHttpReconnectOptions(List<String> command, MediaSource source) {
        String scheme = source.uri().getScheme();
        // Keyed on the URI scheme rather than the type, so a DIRECT_STREAM over http or https also
        // gets reconnect options.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return;
        }
        command.add("-reconnect");
        command.add("1");
        command.add("-reconnect_streamed");
        command.add("1");
        command.add("-reconnect_delay_max");
        command.add("4");
        command.add("-rw_timeout");
        // FFmpeg uses microseconds for this network timeout: fifteen seconds.
        command.add("15000000");
    }

    private static void addHttpHeaders(List<String> command, MediaSource source) {
        // An empty header map is accepted for any scheme; only non-empty headers require http or
        // https.
        if (source.requestHeaders().isEmpty()) {
            return;
        }
        String scheme = source.uri().getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new AudioBackendException("Custom request headers are only valid for HTTP media sources");
        }
        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, String> entry : source.requestHeaders().entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // Rejecting CR and LF stops one entry from adding extra header lines. Each header is
            // terminated with CRLF in the single -headers value.
            if (containsLineBreak(name) || containsLineBreak(value)) {
                throw new AudioBackendException("HTTP request headers must not contain line breaks");
            }
            headers.append(name).append(": ").append(value).append("\r\n");
        }
        command.add("-headers");
        command.add(headers.toString());
    }

    private static boolean containsLineBreak(String value) {
        return value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0;
    }

    private static String inputLocation(MediaSource source) {
        if (source.type() == MediaSourceType.LOCAL_FILE) {
            try {
                // Path.of(URI) needs a file URI and throws IllegalArgumentException otherwise,
                // which is rewrapped as a backend error. The path is made absolute and normalized
                // before it is passed to ffmpeg.
                return Path.of(source.uri()).toAbsolutePath().normalize().toString();
            } catch (IllegalArgumentException failure) {
                throw new AudioBackendException(
                    "Unable to convert local media URI to a file path: " + source.uri(), failure);
            }
        }
        return source.uri().toString();
    }

    private static String formatTimestamp(Duration position) {
        // Formats whole seconds plus nine-digit nanoseconds; for example 1 min 30.5 s gives 90 and
        // 500000000, which produce "90.500000000".
        long seconds = position.toSeconds();
        int nanos = position.minusSeconds(seconds).getNano();
        return seconds + "." + String.format(Locale.ROOT, "%09d", nanos);
    }
}
