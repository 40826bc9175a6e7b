/*
 * Wraps a SQL failure as an unchecked exception carrying a message and its original cause.
 */
package com.jaldarel.musicplayermod.storage.sqlite.database;

/** Unchecked SQLite storage failure. */
public final class SqliteStorageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SqliteStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
