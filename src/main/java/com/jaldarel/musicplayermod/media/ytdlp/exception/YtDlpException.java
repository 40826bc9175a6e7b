package com.jaldarel.musicplayermod.media.ytdlp.exception;

/**
 * Base of the yt-dlp failures: unavailable executable, failed process, unreadable JSON.
 */
public abstract class YtDlpException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    protected YtDlpException(String message) {
        super(message);
    }

    protected YtDlpException(String message, Throwable cause) {
        super(message, cause);
    }
}
