/*
 * Turns a failure from an asynchronous playback stage into a short message. rootCause peels
 * CompletionException and ExecutionException wrappers down to the terminal cause. describe then
 * matches lowercase keywords against that cause's class name and message in a fixed order:
 * network, yt-dlp, FFmpeg, unsupported input, audio output. If nothing matches, it falls back to
 * the message itself, cut to 120 characters. isExpectedCancellation uses the same unwrapping, so
 * callers can skip cancellations before asking for a description.
 */
package com.jaldarel.musicplayermod.client.presentation;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Converts asynchronous playback failures into a short human-readable
 * diagnostic.
 */
public final class PlaybackFailureMessage {
    private PlaybackFailureMessage() {
    }

    /**
     * Returns whether the completion exception represents cancellation rather than
     * an actionable playback failure.
     */
    public static boolean isExpectedCancellation(Throwable failure) {
        // A CancellationException nested inside any depth of completion or execution wrappers
        // still counts, because unwrapping happens before the type check.
        return rootCause(failure) instanceof CancellationException;
    }

    /**
     * Builds a concise deterministic diagnostic from the terminal cause.
     */
    public static String describe(Throwable failure) {
        Throwable root = rootCause(failure);
        String className = root.getClass().getName().toLowerCase(Locale.ROOT);
        String detail = safeDetail(root).toLowerCase(Locale.ROOT);
        // Network checks run first, so a cause whose text mentions both an unknown host and yt-dlp
        // is reported as a network error.
        if (root instanceof UnknownHostException
                || root instanceof ConnectException
                || containsAny(className, detail,
                "sockettimeout", "connectexception", "unknownhost")) {
            return "Network error while contacting the music source";
        }
        if (containsAny(className, detail, "ytdlp", "yt-dlp")) {
            // Among yt-dlp failures, sign-in keywords are tested before availability keywords, so
            // text containing both "login" and "private" yields the sign-in message.
            if (containsAny(className, detail,
                    "sign in", "login", "age", "confirm you", "bot")) {
                return "This source requires sign-in or is age-restricted";
            }
            if (containsAny(className, detail,
                    "unavailable", "private", "removed", "not found")) {
                return "This media is unavailable or private";
            }
            return "yt-dlp could not resolve this media";
        }
        if (containsAny(className, detail, "ffmpeg", "decoder", "pcm")) {
            return "FFmpeg could not decode this track";
        }
        if (containsAny(className, detail,
                "unsupportedmediainput", "unsupported audio", "unsupported media")) {
            return "Unsupported music input or audio format";
        }
        if (containsAny(className, detail, "audiobackend", "source dataline", "audio output")) {
            return "Audio output failed; check your selected sound device";
        }
        // Unmatched causes show their own trimmed message, or the simple class name when the
        // message is blank.
        return truncate(safeDetail(root), 120);
    }

    public static Throwable rootCause(Throwable failure) {
        Throwable current = Objects.requireNonNull(failure, "failure");
        // Unwrapping stops at a wrapper whose cause is null, which is then returned itself. Other
        // wrapper types, such as a RuntimeException around an IOException, are left as the root.
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static boolean containsAny(String className, String detail, String... values) {
        for (String value : values) {
            if (className.contains(value) || detail.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static String safeDetail(Throwable failure) {
        String message = failure.getMessage();
        // Because a blank message falls back to the class name, describe never returns empty text.
        return message == null || message.isBlank()
                ? failure.getClass().getSimpleName()
                : message.trim();
    }

    private static String truncate(String value, int maximumLength) {
        if (value.length() <= maximumLength) {
            return value;
        }
        // With a 130-character message and a limit of 120, this keeps the first 119 characters and
        // appends an ellipsis, giving exactly 120 characters.
        return value.substring(0, Math.max(0, maximumLength - 1)) + "\u2026";
    }
}
