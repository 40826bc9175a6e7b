/*
 * Writes media tracks to SQLite and reads them back as domain MediaTrack objects. upsert inserts
 * or updates the media_tracks row, then replaces the track's request-header and metadata rows, so
 * afterwards the child tables hold exactly the maps given. loadAll reads rows for a set of ids in
 * batches and loads both child tables with the same batching through loadStringMaps. It then
 * rebuilds each track through MediaSource and MediaTrack.Builder. Every method works on the
 * caller's connection and starts no transaction, so making an upsert's several statements atomic
 * is up to the caller.
 */
package com.jaldarel.musicplayermod.storage.sqlite.database;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Persists and loads normalised media tracks and their nested key-value data. */
public final class SqliteTrackMapper {

    /**
     * Caps the ids bound into one IN (...) query; for example, 1,200 ids run as three queries of
     * 500, 500 and 200.
     */
    private static final int SELECT_BATCH_SIZE = 500;

    private SqliteTrackMapper() {
    }

    /**
     * On a duplicate id the existing row is updated in place rather than removed, so rows
     * elsewhere that reference this track id keep pointing at it.
     */
    public static void upsert(Connection connection, MediaTrack track) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(track, "track");
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO media_tracks(id, title, artist, source_uri, source_type, duration_ms)
                VALUES (?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    title = excluded.title,
                    artist = excluded.artist,
                    source_uri = excluded.source_uri,
                    source_type = excluded.source_type,
                    duration_ms = excluded.duration_ms
                """)) {
            statement.setString(1, track.id().toString());
            statement.setString(2, track.title());
            statement.setString(3, track.artist());
            // The source is stored as its URI string and enum constant name, which loadAll parses
            // back with URI.create and MediaSourceType.valueOf. Renaming an enum constant
            // therefore makes rows stored under the old name fail to load.
            statement.setString(4, track.source().uri().toString());
            statement.setString(5, track.source().type().name());
            // An absent duration becomes SQL NULL, which loadAll detects with wasNull; a 3.5
            // second duration is stored as 3500.
            if (track.duration().isPresent()) {
                statement.setLong(6, track.duration().orElseThrow().toMillis());
            } else {
                statement.setNull(6, Types.BIGINT);
            }
            statement.executeUpdate();
        }
        // Child rows are written after the parent row so that their reference to media_tracks(id)
        // resolves.
        replaceStringMap(connection, "media_track_request_headers", "header_name", "header_value",
                track.id(), track.source().requestHeaders());
        replaceStringMap(connection, "media_track_metadata", "metadata_key", "metadata_value",
                track.id(), track.metadata());
    }

    /**
     * Duplicate ids are collapsed, and ids with no stored row are skipped without error. Empty
     * input returns an empty map without querying. The result is built by Map.copyOf, so its
     * iteration order is not the input order despite the LinkedHashMap used here.
     */
    public static Map<UUID, MediaTrack> loadAll(Connection connection, Collection<UUID> trackIds) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(trackIds, "trackIds");
        LinkedHashSet<UUID> uniqueIds = new LinkedHashSet<>(trackIds);
        if (uniqueIds.isEmpty()) {
            return Map.of();
        }
        Map<UUID, TrackRow> rows = new LinkedHashMap<>();
        // Copied to a List so batches can be cut by offset with subList.
        List<UUID> ids = List.copyOf(uniqueIds);
        for (int offset = 0; offset < ids.size(); offset += SELECT_BATCH_SIZE) {
            List<UUID> batch = ids.subList(offset, Math.min(offset + SELECT_BATCH_SIZE, ids.size()));
            // One placeholder per id in the batch; a batch of 3 gives "?, ?, ?". Only the
            // placeholders are concatenated, and the ids are bound as parameters below.
            String placeholders = String.join(", ", Collections.nCopies(batch.size(), "?"));
            String query = "SELECT id, title, artist, source_uri, source_type, duration_ms FROM media_tracks WHERE id IN ("
                    + placeholders + ")";
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                for (int index = 0; index < batch.size(); index++) {
                    statement.setString(index + 1, batch.get(index).toString());
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        UUID id = UUID.fromString(resultSet.getString("id"));
                        // getLong returns 0 for NULL, so wasNull must be read right after it to
                        // tell a missing duration from a zero one.
                        long durationValue = resultSet.getLong("duration_ms");
                        Optional<Duration> duration = resultSet.wasNull()
                                ? Optional.empty()
                                : Optional.of(Duration.ofMillis(durationValue));
                        rows.put(id, new TrackRow(id,
                                resultSet.getString("title"),
                                resultSet.getString("artist"),
                                resultSet.getString("source_uri"),
                                resultSet.getString("source_type"),
                                duration));
                    }
                }
            }
        }

        // Child maps are fetched once for all ids, not per track, so the query count grows with
        // the number of batches rather than tracks.
        Map<UUID, Map<String, String>> headers = loadStringMaps(connection,
                "media_track_request_headers", "header_name", "header_value", uniqueIds);
        Map<UUID, Map<String, String>> metadata = loadStringMaps(connection,
                "media_track_metadata", "metadata_key", "metadata_value", uniqueIds);
        Map<UUID, MediaTrack> tracks = new LinkedHashMap<>();
        // Walks the deduplicated ids and skips those for which no media_tracks row was found.
        for (UUID id : ids) {
            TrackRow row = rows.get(id);
            if (row == null) {
                continue;
            }
            // Malformed stored values surface as IllegalArgumentException while parsing or
            // building. They are rethrown as SQLException naming the track id, so callers handle
            // one checked type.
            try {
                MediaSource source = new MediaSource(
                        URI.create(row.sourceUri()),
                        MediaSourceType.valueOf(row.sourceType()),
                        headers.getOrDefault(row.id(), Map.of()));
                MediaTrack.Builder builder = MediaTrack.builder(source)
                        .id(row.id())
                        .title(row.title())
                        .artist(row.artist());
                row.duration().ifPresent(builder::duration);
                metadata.getOrDefault(row.id(), Map.of()).forEach(builder::metadata);
                tracks.put(row.id(), builder.build());
            } catch (IllegalArgumentException failure) {
                throw new SQLException("Stored media track is invalid: " + row.id(), failure);
            }
        }
        return Map.copyOf(tracks);
    }

    /**
     * Replaces rather than merges: every existing row for the track is deleted first, so a key
     * dropped from the map disappears from the table. Table and column names are concatenated into
     * the SQL, and every call in this class passes literal names.
     */
    private static void replaceStringMap(Connection connection, String tableName, String keyColumn,
                                         String valueColumn, UUID trackId, Map<String, String> values
    ) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM " + tableName + " WHERE track_id = ?")) {
            delete.setString(1, trackId.toString());
            delete.executeUpdate();
        }
        // An empty map leaves the track with zero rows, and no insert is prepared.
        if (values.isEmpty()) {
            return;
        }
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + tableName + "(track_id, " + keyColumn + ", " + valueColumn
                        + ") VALUES (?, ?, ?)")) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                insert.setString(1, trackId.toString());
                insert.setString(2, entry.getKey());
                insert.setString(3, entry.getValue());
                // All pairs are sent in one executeBatch. Map keys are unique, which matches the
                // (track_id, key) primary key of both child tables.
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * Groups rows by track id into key-value maps, using the same batching as loadAll. Tracks with
     * no rows get no entry, which loadAll covers with getOrDefault.
     */
    private static Map<UUID, Map<String, String>> loadStringMaps(Connection connection, String tableName,
                                                                 String keyColumn, String valueColumn,
                                                                 Collection<UUID> trackIds) throws SQLException {
        Map<UUID, Map<String, String>> result = new LinkedHashMap<>();
        List<UUID> ids = new ArrayList<>(trackIds);
        for (int offset = 0; offset < ids.size(); offset += SELECT_BATCH_SIZE) {
            List<UUID> batch = ids.subList(offset, Math.min(offset + SELECT_BATCH_SIZE, ids.size()));
            String placeholders = String.join(", ", Collections.nCopies(batch.size(), "?"));
            String query = "SELECT track_id, " + keyColumn + ", " + valueColumn + " FROM " + tableName
                    + " WHERE track_id IN (" + placeholders + ")";
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                for (int index = 0; index < batch.size(); index++) {
                    statement.setString(index + 1, batch.get(index).toString());
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        UUID trackId = UUID.fromString(resultSet.getString("track_id"));
                        result.computeIfAbsent(trackId, ignored -> new LinkedHashMap<>())
                                .put(resultSet.getString(keyColumn), resultSet.getString(valueColumn));
                    }
                }
            }
        }
        // Every inner map and the outer map are copied into unmodifiable maps, so callers cannot
        // change the result.
        Map<UUID, Map<String, String>> immutable = new LinkedHashMap<>();
        result.forEach((id, values) -> immutable.put(id, Map.copyOf(values)));
        return Map.copyOf(immutable);
    }

    /**
     * Holds a media_tracks row with source fields still as raw strings, so parsing happens after
     * every query has finished, inside the try that turns bad data into SQLException.
     */
    private record TrackRow(UUID id, String title, String artist, String sourceUri,
                            String sourceType, Optional<Duration> duration) {
    }
}
