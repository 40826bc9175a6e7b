/*
 * Brings a SQLite database's schema up to date by running an ordered list of versioned migrations,
 * each at most once. migrate first makes sure the schema_migrations bookkeeping table exists. It
 * then walks MIGRATIONS in list order, asks isApplied whether each version already has a row, and
 * hands each missing one to apply. apply runs a migration's statements and records its version
 * inside one transaction, so a failed migration leaves neither its changes nor its version row and
 * is tried again on the next migrate call. The connection's auto-commit setting is put back
 * afterwards.
 */
package com.jaldarel.musicplayermod.storage.sqlite.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;

/** Linear SQLite schema migrations. */
final class SqliteMigrations {

    /**
     * Entries are applied in list order, so versions must ascend and be unique. With a duplicate
     * version, the second entry is skipped because isApplied already finds the first one's row.
     * Version 1 creates every table, and version 2 adds indexes on the track_id and queue_entry_id
     * reference columns. Each statement uses IF NOT EXISTS, so rerunning one against existing
     * objects does not fail. New schema changes belong in a new entry with a higher version,
     * because databases that already recorded an existing version skip it and never see edits to
     * its statements.
     */
    private static final List<Migration> MIGRATIONS = List.of(
            new Migration(
                    1,
                    List.of(
                            """
                            CREATE TABLE IF NOT EXISTS playlists (
                                id TEXT PRIMARY KEY,
                                name TEXT NOT NULL,
                                created_at_epoch_ms INTEGER NOT NULL,
                                updated_at_epoch_ms INTEGER NOT NULL
                            )
                            """,
                            "CREATE INDEX IF NOT EXISTS idx_playlists_created_at ON playlists(created_at_epoch_ms ASC, id ASC)",
                            "CREATE INDEX IF NOT EXISTS idx_playlists_name ON playlists(name COLLATE NOCASE)",
                            """
                            CREATE TABLE IF NOT EXISTS media_tracks (
                                id TEXT PRIMARY KEY,
                                title TEXT NOT NULL,
                                artist TEXT NOT NULL,
                                source_uri TEXT NOT NULL,
                                source_type TEXT NOT NULL,
                                duration_ms INTEGER
                            )
                            """,
                            """
                            CREATE TABLE IF NOT EXISTS media_track_request_headers (
                                track_id TEXT NOT NULL REFERENCES media_tracks(id) ON DELETE CASCADE,
                                header_name TEXT NOT NULL,
                                header_value TEXT NOT NULL,
                                PRIMARY KEY(track_id, header_name)
                            )
                            """,
                            """
                            CREATE TABLE IF NOT EXISTS media_track_metadata (
                                track_id TEXT NOT NULL REFERENCES media_tracks(id) ON DELETE CASCADE,
                                metadata_key TEXT NOT NULL,
                                metadata_value TEXT NOT NULL,
                                PRIMARY KEY(track_id, metadata_key)
                            )
                            """,
                            """
                            CREATE TABLE IF NOT EXISTS playlist_entries (
                                id TEXT PRIMARY KEY,
                                playlist_id TEXT NOT NULL REFERENCES playlists(id) ON DELETE CASCADE,
                                track_id TEXT NOT NULL REFERENCES media_tracks(id),
                                position INTEGER NOT NULL,
                                added_at_epoch_ms INTEGER NOT NULL,
                                UNIQUE(playlist_id, position)
                            )
                            """,
                            "CREATE INDEX IF NOT EXISTS idx_playlist_entries_playlist_position ON playlist_entries(playlist_id, position ASC)",
                            """
                            CREATE TABLE IF NOT EXISTS queue_state (
                                singleton INTEGER PRIMARY KEY CHECK(singleton = 1),
                                current_entry_id TEXT,
                                repeat_mode TEXT NOT NULL,
                                shuffle_enabled INTEGER NOT NULL CHECK(shuffle_enabled IN (0, 1)),
                                revision INTEGER NOT NULL,
                                updated_at_epoch_ms INTEGER NOT NULL
                            )
                            """,
                            """
                            CREATE TABLE IF NOT EXISTS queue_entries (
                                id TEXT PRIMARY KEY,
                                track_id TEXT NOT NULL REFERENCES media_tracks(id),
                                position INTEGER NOT NULL UNIQUE,
                                enqueued_at_epoch_ms INTEGER NOT NULL
                            )
                            """,
                            "CREATE INDEX IF NOT EXISTS idx_queue_entries_position ON queue_entries(position ASC)",
                            """
                            CREATE TABLE IF NOT EXISTS queue_traversal (
                                traversal_kind TEXT NOT NULL,
                                position INTEGER NOT NULL,
                                queue_entry_id TEXT NOT NULL REFERENCES queue_entries(id) ON DELETE CASCADE,
                                PRIMARY KEY(traversal_kind, position)
                            )
                            """,
                            "CREATE INDEX IF NOT EXISTS idx_queue_traversal_kind_position ON queue_traversal(traversal_kind, position ASC)",
                            """
                            CREATE TABLE IF NOT EXISTS playback_history_state (
                                singleton INTEGER PRIMARY KEY CHECK(singleton = 1),
                                revision INTEGER NOT NULL
                            )
                            """,
                            """
                            CREATE TABLE IF NOT EXISTS playback_history (
                                position INTEGER PRIMARY KEY,
                                playback_session_id TEXT NOT NULL,
                                queue_entry_id TEXT NOT NULL,
                                track_id TEXT NOT NULL REFERENCES media_tracks(id),
                                started_at_epoch_ms INTEGER NOT NULL
                            )
                            """,
                            "CREATE INDEX IF NOT EXISTS idx_playback_history_started_at ON playback_history(started_at_epoch_ms DESC)"
                    )
            ),
            new Migration(
                    2,
                    List.of(
                            "CREATE INDEX IF NOT EXISTS idx_playlist_entries_track ON playlist_entries(track_id)",
                            "CREATE INDEX IF NOT EXISTS idx_queue_entries_track ON queue_entries(track_id)",
                            "CREATE INDEX IF NOT EXISTS idx_queue_traversal_entry ON queue_traversal(queue_entry_id)",
                            "CREATE INDEX IF NOT EXISTS idx_playback_history_track ON playback_history(track_id)"
                    )
            )
    );

    private SqliteMigrations() {
    }

    /**
     * Can be called on every open. Already-recorded versions cost one lookup each. An SQLException
     * from any migration ends the loop, so later versions are not attempted in that call.
     */
    static void migrate(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Must exist before isApplied queries it. It is created outside any migration
            // transaction, under the connection's current auto-commit mode, and IF NOT EXISTS
            // makes it a no-op after the first run.
            statement.execute("CREATE TABLE IF NOT EXISTS schema_migrations (version INTEGER PRIMARY KEY, applied_at_epoch_ms INTEGER NOT NULL)");
        }
        for (Migration migration : MIGRATIONS) {
            // A version counts as applied whenever a row with that version exists; the stored
            // timestamp is never checked.
            if (isApplied(connection, migration.version())) {
                continue;
            }
            apply(connection, migration);
        }
    }

    /**
     * Returns true when the query yields a row. Because version is the primary key, at most one
     * row can match.
     */
    private static boolean isApplied(Connection connection, int version) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM schema_migrations WHERE version = ?")) {
            statement.setInt(1, version);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    private static void apply(Connection connection, Migration migration) throws SQLException {
        // The caller's mode is saved so the finally block can restore it, whether the migration
        // commits or fails.
        boolean previousAutoCommit = connection.getAutoCommit();
        // Disabling auto-commit makes all of the migration's statements plus the version insert
        // one transaction. Otherwise each statement would commit alone, and a failure partway
        // through would leave a partial schema with no version row.
        connection.setAutoCommit(false);
        try {
            for (String statementText : migration.statements()) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute(statementText);
                }
            }
            // The version row is inserted in the same transaction as the schema changes, so it is
            // committed only together with them.
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO schema_migrations(version, applied_at_epoch_ms) VALUES(?, ?)")) {
                statement.setInt(1, migration.version());
                // Wall-clock milliseconds since the epoch, kept for record only; nothing in this
                // class reads it back.
                statement.setLong(2, Instant.now().toEpochMilli());
                statement.executeUpdate();
            }
            connection.commit();
        } catch (SQLException failure) {
            rollbackQuietly(connection, failure);
            throw failure;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * A rollback failure is attached to the original exception as suppressed instead of being
     * thrown. The caller therefore still receives the migration's own error, with the rollback
     * problem available through getSuppressed.
     */
    private static void rollbackQuietly(Connection connection, SQLException originalFailure) {
        try {
            connection.rollback();
        } catch (SQLException rollbackFailure) {
            originalFailure.addSuppressed(rollbackFailure);
        }
    }

    /**
     * version is the key stored in schema_migrations; statements run in list order, each on its
     * own Statement.
     */
    private record Migration(int version, List<String> statements) {
    }
}
