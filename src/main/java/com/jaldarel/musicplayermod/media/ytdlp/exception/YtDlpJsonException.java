/*
 * Exception type extending YtDlpException, built from a message alone or from a message with its
 * underlying cause.
 */
package com.jaldarel.musicplayermod.media.ytdlp.exception;

public final class YtDlpJsonException extends YtDlpException {
    private static final long serialVersionUID = 1L;

    public YtDlpJsonException(String message) {
        super(message);
    }

    public YtDlpJsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
