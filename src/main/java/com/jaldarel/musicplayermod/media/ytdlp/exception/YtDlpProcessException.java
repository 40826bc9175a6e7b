/*
 * Exception extending YtDlpException that the process executor raises for timeouts, non-zero
 * exits, empty output, oversized streams and interruptions.
 */
package com.jaldarel.musicplayermod.media.ytdlp.exception;

public final class YtDlpProcessException extends YtDlpException {
    private static final long serialVersionUID = 1L;

    public YtDlpProcessException(String message) {
        super(message);
    }

    public YtDlpProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
