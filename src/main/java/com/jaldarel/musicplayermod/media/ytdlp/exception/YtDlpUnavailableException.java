/*
 * Exception extending YtDlpException, raised when a configured executable is missing, not
 * executable or an invalid path, or when yt-dlp fails to start.
 */
package com.jaldarel.musicplayermod.media.ytdlp.exception;

public final class YtDlpUnavailableException extends YtDlpException {
    private static final long serialVersionUID = 1L;

    public YtDlpUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public YtDlpUnavailableException(String message) {
        super(message);
    }
}
