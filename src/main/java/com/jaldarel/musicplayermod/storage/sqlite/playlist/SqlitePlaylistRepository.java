/*
 * Stores playlists and their ordered entries in SQLite and keeps a map of loaded playlists in
 * memory. Each public call hands a connection callback to database.submit, which runs one of the
 * private sync helpers, and then updates the cache with what was read or written. Reads first
 * collect plain row records and then call loadPlaylist, which adds entries and resolves their
 * tracks through SqliteTrackMapper. Saves replace a playlist's whole entry list. Once findAll has
 * completed, findById answers from the cache alone.
 */
package com.jaldarel.musicplayermod.storage.sqlite.playlist;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.domain.PlaylistEntry;
import com.jaldarel.musicplayermod.playlist.spi.PlaylistRepository;
import com.jaldarel.musicplayermod.storage.sqlite.database.SqliteDatabase;
import com.jaldarel.musicplayermod.storage.sqlite.database.SqliteTrackMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SQLite-backed playlist repository with an in-memory read cache.
 *
 * <p>All writes go through SQLite and update the cache. Lookups by id are served
 * from memory once the cache has been warmed by {@link #findAll()}. Search is
 * performed in memory using case-insensitive substring matching.
 */
public final class SqlitePlaylistRepository implements PlaylistRepository {

    private final SqliteDatabase database;
    /**
     * Holds every playlist read or saved through this instance, keyed by id; findAll replaces its
     * contents, and the other calls add or remove single entries.
     */
    private final ConcurrentMap<UUID, Playlist> cache = new ConcurrentHashMap<>();
    /**
     * Starts false and is set to true only by replaceCache; no code here sets it back, so after
     * the first findAll, findById never queries the database again.
     */
    private final AtomicBoolean cacheWarm = new AtomicBoolean(false);

    public SqlitePlaylistRepository(SqliteDatabase database) {
        this.database = Objects.requireNonNull(database, "database");
    }

    @Override
    public CompletionStage<List<Playlist>> findAll() {
        return database.submit(this::findAllSync).thenApply(playlists -> {
            replaceCache(playlists);
            return playlists;
        });
    }

    @Override
    public CompletionStage<Optional<Playlist>> findById(UUID playlistId) {
        Objects.requireNonNull(playlistId, "playlistId");
        // When the cache is warm, an id absent from the cache yields an empty Optional without any
        // query.
        if (cacheWarm.get()) {
            return CompletableFuture.completedFuture(Optional.ofNullable(cache.get(playlistId)));
        }
        // Cold path: the result of a single query is cached, but cacheWarm is left unchanged.
        return database.submit(connection -> findByIdSync(connection, playlistId)).thenApply(playlist -> {
            playlist.ifPresent(value -> cache.put(value.id(), value));
            return playlist;
        });
    }

    @Override
    public CompletionStage<List<Playlist>> searchByName(String query) {
        // The query is trimmed here and lowercased in searchByNameSync. For example, "  Rock "
        // becomes "rock", which matches a playlist named "Classic ROCK".
        String normalizedQuery = Objects.requireNonNull(query, "query").trim();
        if (normalizedQuery.isEmpty()) {
            // A blank or whitespace-only query returns every playlist and, through findAll, also
            // refills the whole cache.
            return findAll();
        }
        return database.submit(connection -> searchByNameSync(connection, normalizedQuery)).thenApply(playlists -> {
            playlists.forEach(playlist -> cache.put(playlist.id(), playlist));
            return playlists;
        });
    }

    @Override
    public CompletionStage<Playlist> save(Playlist playlist) {
        Objects.requireNonNull(playlist, "playlist");
        // Writing the row, clearing the old entries, upserting the tracks and inserting the new
        // entries all run inside one database.inTransaction call on the same connection.
        return database.submit(connection -> database.inTransaction(connection, tx -> {
            saveSync(tx, playlist);
            return playlist;
        })).thenApply(saved -> {
            // The cache receives the same Playlist object that was passed in, and only after the
            // submitted work has completed normally.
            cache.put(saved.id(), saved);
            return saved;
        });
    }

    @Override
    public CompletionStage<Boolean> delete(UUID playlistId) {
        Objects.requireNonNull(playlistId, "playlistId");
        return database.submit(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM playlists WHERE id = ?")) {
                statement.setString(1, playlistId.toString());
                // executeUpdate returns the number of rows removed, so an unknown id yields false
                // and leaves the cache untouched.
                boolean deleted = statement.executeUpdate() > 0;
                if (deleted) {
                    cache.remove(playlistId);
                }
                return deleted;
            }
        });
    }

    @Override
    public CompletionStage<Void> shutdown() {
        // Nothing is held open by this class, so the stage completes at once.
        return CompletableFuture.completedFuture(null);
    }

    // ── Sync helpers ────────────────────────────────────────────────────────

    private List<Playlist> findAllSync(Connection connection) throws SQLException {
        // All rows are read into PlaylistRow records before loadPlaylist runs, so this ResultSet
        // is closed before further statements are issued on the same connection.
        List<PlaylistRow> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, name, created_at_epoch_ms, updated_at_epoch_ms
                FROM playlists
                ORDER BY created_at_epoch_ms ASC, id ASC
                """);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                rows.add(new PlaylistRow(
                        UUID.fromString(resultSet.getString("id")),
                        resultSet.getString("name"),
                        Instant.ofEpochMilli(resultSet.getLong("created_at_epoch_ms")),
                        Instant.ofEpochMilli(resultSet.getLong("updated_at_epoch_ms"))));
            }
        }
        List<Playlist> playlists = new ArrayList<>(rows.size());
        for (PlaylistRow row : rows) {
            playlists.add(loadPlaylist(connection, row));
        }
        // Returns an unmodifiable list.
        return List.copyOf(playlists);
    }

    private Optional<Playlist> findByIdSync(Connection connection, UUID playlistId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, name, created_at_epoch_ms, updated_at_epoch_ms
                FROM playlists
                WHERE id = ?
                """)) {
            statement.setString(1, playlistId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                PlaylistRow row = new PlaylistRow(
                        UUID.fromString(resultSet.getString("id")),
                        resultSet.getString("name"),
                        Instant.ofEpochMilli(resultSet.getLong("created_at_epoch_ms")),
                        Instant.ofEpochMilli(resultSet.getLong("updated_at_epoch_ms")));
                return Optional.of(loadPlaylist(connection, row));
            }
        }
    }

    private List<Playlist> searchByNameSync(Connection connection, String query) throws SQLException {
        String normalizedQuery = query.toLowerCase(Locale.ROOT);
        List<PlaylistRow> rows = new ArrayList<>();
        // Fetch all playlists and filter by name in memory.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, name, created_at_epoch_ms, updated_at_epoch_ms
                FROM playlists
                ORDER BY created_at_epoch_ms ASC, id ASC
                """);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                String name = resultSet.getString("name");
                // The name test runs in Java, so every row is read and rows whose lowercased name
                // lacks the lowercased query are skipped before any entry lookup.
                if (!name.toLowerCase(Locale.ROOT).contains(normalizedQuery)) {
                    continue;
                }
                rows.add(new PlaylistRow(
                        UUID.fromString(resultSet.getString("id")),
                        name,
                        Instant.ofEpochMilli(resultSet.getLong("created_at_epoch_ms")),
                        Instant.ofEpochMilli(resultSet.getLong("updated_at_epoch_ms"))));
            }
        }
        List<Playlist> playlists = new ArrayList<>(rows.size());
        for (PlaylistRow row : rows) {
            playlists.add(loadPlaylist(connection, row));
        }
        return List.copyOf(playlists);
    }

    private Playlist loadPlaylist(Connection connection, PlaylistRow row) throws SQLException {
        List<EntryRow> entryRows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, track_id, added_at_epoch_ms
                FROM playlist_entries
                WHERE playlist_id = ?
                ORDER BY position ASC
                """)) {
            statement.setString(1, row.id().toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    entryRows.add(new EntryRow(
                            UUID.fromString(resultSet.getString("id")),
                            UUID.fromString(resultSet.getString("track_id")),
                            Instant.ofEpochMilli(resultSet.getLong("added_at_epoch_ms"))));
                }
            }
        }

        // Track ids are passed in entry order; one id can appear more than once when a track is in
        // the playlist twice.
        Map<UUID, MediaTrack> tracks = SqliteTrackMapper.loadAll(connection,
                entryRows.stream().map(EntryRow::trackId).toList());

        List<PlaylistEntry> entries = new ArrayList<>(entryRows.size());
        for (EntryRow entryRow : entryRows) {
            MediaTrack track = tracks.get(entryRow.trackId());
            if (track == null) {
                // An entry whose track cannot be resolved fails the whole load, and with it the
                // returned stage, instead of being dropped.
                throw new SQLException("Playlist entry references a missing media track: " + entryRow.trackId());
            }
            entries.add(new PlaylistEntry(entryRow.id(), track, entryRow.addedAt()));
        }
        return new Playlist(row.id(), row.name(), entries, row.createdAt(), row.updatedAt());
    }

    private void saveSync(Connection connection, Playlist playlist) throws SQLException {
        // This upsert overwrites every column of an existing row, created_at_epoch_ms included,
        // with the values from the given playlist.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO playlists(id, name, created_at_epoch_ms, updated_at_epoch_ms)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    name = excluded.name,
                    created_at_epoch_ms = excluded.created_at_epoch_ms,
                    updated_at_epoch_ms = excluded.updated_at_epoch_ms
                """)) {
            statement.setString(1, playlist.id().toString());
            statement.setString(2, playlist.name());
            statement.setLong(3, playlist.createdAt().toEpochMilli());
            statement.setLong(4, playlist.updatedAt().toEpochMilli());
            statement.executeUpdate();
        }

        // Existing entries are deleted unconditionally and rewritten below, so the stored order
        // always matches playlist.entries().
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM playlist_entries WHERE playlist_id = ?")) {
            statement.setString(1, playlist.id().toString());
            statement.executeUpdate();
        }

        // Deduplicates tracks by id while keeping first-seen order. If a track appears three
        // times, it is upserted once, using the MediaTrack from its last occurrence.
        Map<UUID, MediaTrack> distinctTracks = new LinkedHashMap<>();
        for (PlaylistEntry entry : playlist.entries()) {
            distinctTracks.put(entry.track().id(), entry.track());
        }
        // Tracks are written before the entry rows that reference their ids.
        for (MediaTrack track : distinctTracks.values()) {
            SqliteTrackMapper.upsert(connection, track);
        }

        // An empty playlist stops here, after its old entries have already been deleted, so saving
        // it clears its stored entries.
        if (playlist.entries().isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO playlist_entries(id, playlist_id, track_id, position, added_at_epoch_ms)
                VALUES (?, ?, ?, ?, ?)
                """)) {
            // Positions are zero-based list indexes. For a three-entry playlist, entries are
            // stored at positions 0, 1 and 2.
            int position = 0;
            for (PlaylistEntry entry : playlist.entries()) {
                statement.setString(1, entry.id().toString());
                statement.setString(2, playlist.id().toString());
                statement.setString(3, entry.track().id().toString());
                statement.setInt(4, position++);
                statement.setLong(5, entry.addedAt().toEpochMilli());
                statement.addBatch();
            }
            // All entry inserts are sent together in a single batch.
            statement.executeBatch();
        }
    }

    /**
     * Called only from findAll with the full stored list, which makes the cache match the database
     * at that moment.
     */
    private void replaceCache(Collection<Playlist> playlists) {
        // cacheWarm is set only after the cache is fully repopulated. Entries are overwritten
        // before the ones no longer stored are dropped, so a reader during the refill never misses
        // an existing playlist.
        Set<UUID> storedIds = new HashSet<>();
        for (Playlist playlist : playlists) {
            cache.put(playlist.id(), playlist);
            storedIds.add(playlist.id());
        }
        // Removes ids that are no longer in the database, such as playlists deleted through
        // another path since the last load.
        cache.keySet().retainAll(storedIds);
        cacheWarm.set(true);
    }

    /**
     * Holds one playlists row while the ResultSet is open, so that entries can be loaded after it
     * closes.
     */
    private record PlaylistRow(UUID id, String name, Instant createdAt, Instant updatedAt) {
    }

    /**
     * Holds one playlist_entries row before its track id is resolved to a MediaTrack.
     */
    private record EntryRow(UUID id, UUID trackId, Instant addedAt) {
    }
}
