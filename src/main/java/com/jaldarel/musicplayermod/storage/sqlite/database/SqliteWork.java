package com.jaldarel.musicplayermod.storage.sqlite.database;

import java.sql.Connection;
import java.sql.SQLException;

/** Work executed against a SQLite connection. */
@FunctionalInterface
public interface SqliteWork<T> {
    /**
     * The work runs on the given connection; SQL failures propagate as checked exceptions.
     */
    T execute(Connection connection) throws SQLException;
}
