/*
 * Opens one SQLite database and builds a playlist repository and a queue-state repository on it,
 * exposing both through accessors. The private constructor means instances come only from open.
 * shutdown closes the database through closeAsync and does not call shutdown on either repository.
 */
package com.jaldarel.musicplayermod.storage.sqlite;

import com.jaldarel.musicplayermod.playlist.spi.PlaylistRepository;
import com.jaldarel.musicplayermod.playlist.spi.QueueStateRepository;
import com.jaldarel.musicplayermod.storage.sqlite.database.SqliteDatabase;
import com.jaldarel.musicplayermod.storage.sqlite.playlist.SqlitePlaylistRepository;
import com.jaldarel.musicplayermod.storage.sqlite.queue.SqliteQueueStateRepository;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletionStage;

public final class SqliteStorage {

    private final SqliteDatabase database;
    private final PlaylistRepository playlistRepository;
    private final QueueStateRepository queueStateRepository;

    private SqliteStorage(SqliteDatabase database) {
        // The null check runs before either repository is built from the database, so a null never
        // reaches them.
        this.database = Objects.requireNonNull(database, "database");
        this.playlistRepository = new SqlitePlaylistRepository(database);
        this.queueStateRepository = new SqliteQueueStateRepository(database);
    }

    public static SqliteStorage open(Path databasePath) {
        return new SqliteStorage(new SqliteDatabase(databasePath));
    }

    public PlaylistRepository playlists() {
        return playlistRepository;
    }

    public QueueStateRepository queueState() {
        return queueStateRepository;
    }

    public Path databasePath() {
        return database.databasePath();
    }

    public CompletionStage<Void> shutdown() {
        return database.closeAsync();
    }
}
