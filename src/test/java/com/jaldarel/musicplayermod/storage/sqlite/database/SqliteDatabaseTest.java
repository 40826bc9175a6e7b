/*
 * Tests SQLite storage against real database files in a temporary folder: repair of stored entry
 * positions, schema migrations, transaction rollback and playback history limits. Helpers open
 * SqliteStorage for a single operation and shut it down in finally, so each step reopens the file
 * and runs its open and load logic again. Between openings, plain JDBC connections from
 * DriverManager edit the file to build states the storage itself does not write. Every
 * asynchronous result goes through await, which waits at most 5 seconds.
 */
package com.jaldarel.musicplayermod.storage.sqlite.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.playlist.application.PlaylistService;
import com.jaldarel.musicplayermod.playlist.domain.PlaybackHistoryEntry;
import com.jaldarel.musicplayermod.playlist.domain.PlaybackHistorySnapshot;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.domain.PlaylistEntry;
import com.jaldarel.musicplayermod.storage.sqlite.SqliteStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteDatabaseTest {

    @TempDir
    Path dir;

    /**
     * The storage must renumber gapped or tied positions from 0 while keeping their order, but
     * must refuse negative ones.
     */
    @Test
    void playlistPositionsWithGapsAreRenumberedInOrderAndNegativeOnesAreRefused() throws Exception {
        Path database = dir.resolve("music-player.db");
        List<PlaylistEntry> saved = savePlaylist(database, "a", "b", "c").entries();
        // A file written without the UNIQUE(playlist_id, position) constraint can hold 2, 5, 5.
        sql(database,
                "CREATE TABLE copied AS SELECT * FROM playlist_entries",
                "DROP TABLE playlist_entries",
                "ALTER TABLE copied RENAME TO playlist_entries",
                "UPDATE playlist_entries SET position = 5 WHERE id = '" + saved.get(0).id() + "'",
                "UPDATE playlist_entries SET position = 2 WHERE id = '" + saved.get(1).id() + "'",
                "UPDATE playlist_entries SET position = 5 WHERE id = '" + saved.get(2).id() + "'");
        // Expected order: b at position 2 comes first, then a and c, tied at 5, ordered by the
        // text of their entry ids.
        List<PlaylistEntry> expected = new ArrayList<>(List.of(saved.get(0), saved.get(2)));
        expected.sort(Comparator.comparing(entry -> entry.id().toString()));
        expected.addFirst(saved.get(1));

        // Loading returns that order and writes it back to the file: once the storage is shut
        // down, plain JDBC reads positions 0, 1, 2.
        assertEquals(expected, findAll(database).getFirst().entries());
        assertEquals(List.of(0L, 1L, 2L), longs(database, "SELECT position FROM playlist_entries ORDER BY position"));

        // A negative position is not repaired. The ExecutionException from the future wraps a
        // SqliteStorageException, and that exception's cause carries the message.
        sql(database, "UPDATE playlist_entries SET position = -1 WHERE id = '" + saved.get(1).id() + "'");
        ExecutionException refused = assertThrows(ExecutionException.class, () -> findAll(database));
        assertInstanceOf(SqliteStorageException.class, refused.getCause());
        assertEquals("Cannot repair negative persisted positions in playlist_entries",
                refused.getCause().getCause().getMessage());
    }

    @Test
    void migrationsBuildAnEmptyDatabaseAndUpgradeAnExistingOne() throws Exception {
        // The config/jaldarel folders do not exist yet; opening still creates the database file
        // there.
        Path database = dir.resolve("config/jaldarel/music-player.db");
        SqliteDatabase fresh = new SqliteDatabase(database);
        // A fresh file records both migrations, versions 1 and 2.
        assertEquals(List.of(1L, 2L), await(fresh.submit(connection ->
                longs(connection, "SELECT version FROM schema_migrations ORDER BY version"))));
        // The storage's own connection reports foreign-key enforcement as on (1).
        assertEquals(List.of(1L), await(fresh.submit(connection -> longs(connection, "PRAGMA foreign_keys"))));
        // The database must be closed before the same file is opened again below.
        await(fresh.closeAsync());
        assertTrue(Files.isRegularFile(database));

        // An existing database at version 1 that already holds a playlist.
        savePlaylist(database, "a");
        // Turns the file back into a version-1 database that holds a playlist: the record of
        // version 2 and the index it made are removed.
        sql(database, "DELETE FROM schema_migrations WHERE version = 2", "DROP INDEX idx_playlist_entries_track");
        // Opening the file again reruns migration 2 without losing the stored entry, and the next
        // two checks find version 2 recorded and the index back.
        assertEquals(1, findAll(database).getFirst().entries().size());
        assertEquals(List.of(1L, 2L), longs(database, "SELECT version FROM schema_migrations ORDER BY version"));
        assertEquals(List.of(1L), longs(database,
                "SELECT COUNT(*) FROM sqlite_master WHERE name = 'idx_playlist_entries_track'"));
    }

    @Test
    void failedTransactionRollsBackItsWrites() throws Exception {
        SqliteDatabase database = new SqliteDatabase(dir.resolve("music-player.db"));
        try {
            // submit runs the callback on the database's connection, and inTransaction wraps it.
            // The SQLException thrown after the insert surfaces as a SqliteStorageException inside
            // an ExecutionException.
            ExecutionException failure = assertThrows(ExecutionException.class, () -> await(database.submit(
                    connection -> database.inTransaction(connection, transaction -> {
                        try (Statement statement = transaction.createStatement()) {
                            statement.executeUpdate("INSERT INTO playlists VALUES ('p', 'Mix', 0, 0)");
                        }
                        throw new SQLException("boom");
                    }))));
            assertInstanceOf(SqliteStorageException.class, failure.getCause());
            // The insert made before the failure was rolled back, so the table is empty.
            assertEquals(List.of(0L), await(database.submit(connection -> longs(connection, "SELECT COUNT(*) FROM playlists"))));
        } finally {
            // Closes the database whether or not the assertions above pass.
            await(database.closeAsync());
        }
    }

    @Test
    void historyLoadedUnderASmallLimitStillGivesALargerLoadEveryStoredEntry() throws Exception {
        Path database = dir.resolve("music-player.db");
        SqliteStorage storage = SqliteStorage.open(database);
        List<PlaybackHistoryEntry> entries = new ArrayList<>();
        for (String title : List.of("a", "b", "c")) {
            MediaTrack track = MediaTrack.builder(MediaSource.localFile(Path.of(title + ".ogg"))).title(title).artist("").build();
            entries.add(new PlaybackHistoryEntry(UUID.randomUUID(), UUID.randomUUID(), track, Instant.now()));
        }
        await(storage.queueState().savePlaybackHistory(new PlaybackHistorySnapshot(entries, 3)));
        // Shutting down and reopening makes the loads below read from the file.
        await(storage.shutdown());

        storage = SqliteStorage.open(database);
        try {
            // A load limited to 1 gives one entry, yet a later load with limit 5 still finds all
            // 3, so a small limit does not delete stored entries.
            assertEquals(1, await(storage.queueState().loadPlaybackHistory(1)).entries().size());
            assertEquals(3, await(storage.queueState().loadPlaybackHistory(5)).entries().size());
        } finally {
            await(storage.shutdown());
        }
    }

    /**
     * Creates a playlist "Mix" through PlaylistService, with one local .ogg track per title, and
     * returns the saved playlist with its entries. The storage is opened and shut down around this
     * one call.
     */
    private static Playlist savePlaylist(Path database, String... titles) throws Exception {
        SqliteStorage storage = SqliteStorage.open(database);
        try {
            List<MediaTrack> tracks = new ArrayList<>();
            for (String title : titles) {
                tracks.add(MediaTrack.builder(MediaSource.localFile(Path.of(title + ".ogg"))).title(title).artist("").build());
            }
            return await(new PlaylistService(storage.playlists()).createWithTracks("Mix", tracks));
        } finally {
            await(storage.shutdown());
        }
    }

    /**
     * Loads every playlist through a newly opened storage, so migrations and position repair run
     * before the result is returned.
     */
    private static List<Playlist> findAll(Path database) throws Exception {
        SqliteStorage storage = SqliteStorage.open(database);
        try {
            return await(new PlaylistService(storage.playlists()).findAll());
        } finally {
            await(storage.shutdown());
        }
    }

    /**
     * Runs each statement in order on a plain JDBC connection outside the storage, then closes the
     * connection before the storage opens the file again.
     */
    private static void sql(Path database, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
                Statement statement = connection.createStatement()) {
            for (String text : statements) {
                statement.execute(text);
            }
        }
    }

    /**
     * Opens a short-lived connection only for this query.
     */
    private static List<Long> longs(Path database, String query) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database)) {
            return longs(connection, query);
        }
    }

    /**
     * Collects the first column of each row as a long, in the order the query returns them; no
     * rows gives an empty list.
     */
    private static List<Long> longs(Connection connection, String query) throws SQLException {
        List<Long> values = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                values.add(resultSet.getLong(1));
            }
        }
        return values;
    }

    /**
     * Waits up to 5 seconds, throwing TimeoutException after that. A failed stage throws
     * ExecutionException, and the tests inspect its cause.
     */
    private static <T> T await(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(5, TimeUnit.SECONDS);
    }
}
