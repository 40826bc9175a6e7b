/*
 * Persists the playback queue and playback history to SQLite and reads them back as domain
 * snapshots, with every database call run through database.submit and returned as a
 * CompletionStage. Each save hands a full rewrite to database.inTransaction: it upserts referenced
 * tracks through SqliteTrackMapper, deletes the old rows, inserts the snapshot's lists with
 * zero-based positions, then upserts a singleton state row. Loads read the state row, then the
 * ordered rows, and resolve all track ids with one SqliteTrackMapper.loadAll call. A row that
 * points at a missing track or entry raises SQLException. The two AtomicReference caches are
 * checked before any database access.
 */
package com.jaldarel.musicplayermod.storage.sqlite.queue;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.playlist.domain.PlaybackHistoryEntry;
import com.jaldarel.musicplayermod.playlist.domain.PlaybackHistorySnapshot;
import com.jaldarel.musicplayermod.playlist.domain.QueueEntry;
import com.jaldarel.musicplayermod.playlist.domain.QueueSnapshot;
import com.jaldarel.musicplayermod.playlist.domain.RepeatMode;
import com.jaldarel.musicplayermod.playlist.spi.QueueStateRepository;
import com.jaldarel.musicplayermod.storage.sqlite.database.SqliteDatabase;
import com.jaldarel.musicplayermod.storage.sqlite.database.SqliteTrackMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SQLite-backed implementation of {@link QueueStateRepository}.
 *
 * <p>The repository caches the last loaded or saved queue and history snapshots in memory and
 * rewrites the SQLite rows whenever a new snapshot is saved.
 */
public final class SqliteQueueStateRepository implements QueueStateRepository {

    /**
     * Values of the traversal_kind column that keep two ordered lists apart in queue_traversal.
     * The unshuffled upcoming list is never stored; it is rebuilt from entry order on load.
     */
    private static final String PREVIOUS_TRAVERSAL = "PREVIOUS";
    private static final String SHUFFLED_UPCOMING_TRAVERSAL = "SHUFFLED_UPCOMING";

    private final SqliteDatabase database;
    /**
     * Null until a load returns data or a save completes. Once set, loadQueueState answers from
     * memory and no longer reads SQLite.
     */
    private final AtomicReference<QueueSnapshot> queueCache = new AtomicReference<>();
    private final AtomicReference<PlaybackHistorySnapshot> historyCache = new AtomicReference<>();

    /**
     * A null database fails here with NullPointerException rather than on first use.
     */
    public SqliteQueueStateRepository(SqliteDatabase database) {
        this.database = Objects.requireNonNull(database, "database");
    }

    @Override
    public CompletionStage<Optional<QueueSnapshot>> loadQueueState() {
        QueueSnapshot cached = queueCache.get();
        if (cached != null) {
            return CompletableFuture.completedFuture(Optional.of(cached));
        }
        return database.submit(this::loadQueueStateSync)
                .thenApply(snapshot -> {
                    // An empty result is not cached, so each later call queries SQLite again until
                    // a queue state row exists.
                    snapshot.ifPresent(queueCache::set);
                    return snapshot;
                });
    }

    @Override
    public CompletionStage<Void> saveQueueState(QueueSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        // thenRun runs only when the transaction stage completes normally, so a failed write
        // leaves the previously cached snapshot in place.
        return database.submit(connection -> database.inTransaction(connection, transaction -> {
                    saveQueueStateSync(transaction, snapshot);
                    return null;
                }))
                .thenRun(() -> queueCache.set(snapshot));
    }

    @Override
    public CompletionStage<PlaybackHistorySnapshot> loadPlaybackHistory(int limit) {
        // The limit is checked before the cache, so a non-positive value fails even when a
        // snapshot is already cached.
        if (limit <= 0) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("limit must be positive"));
        }
        PlaybackHistorySnapshot cached = historyCache.get();
        if (cached != null) {
            // The cached snapshot is trimmed per call. With five cached entries, a limit of 3
            // returns the first three and a limit of 10 returns all five.
            return CompletableFuture.completedFuture(limit(cached, limit));
        }
        return database.submit(connection -> loadPlaybackHistorySync(connection, limit))
                .thenApply(snapshot -> {
                    // Only a load that came back under its limit holds every stored entry, so only
                    // that one is cached; a later load with a larger limit reads SQLite again.
                    if (snapshot.entries().size() < limit) {
                        historyCache.set(snapshot);
                    }
                    return snapshot;
                });
    }

    @Override
    public CompletionStage<Void> savePlaybackHistory(PlaybackHistorySnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        // The cache takes the whole saved snapshot, so later history loads of any positive limit
        // are answered by trimming it instead of reading SQLite.
        return database.submit(connection -> database.inTransaction(connection, transaction -> {
                    savePlaybackHistorySync(transaction, snapshot);
                    return null;
                }))
                .thenRun(() -> historyCache.set(snapshot));
    }

    @Override
    public CompletionStage<Void> shutdown() {
        // No resources are held by this class, so shutdown completes at once without touching the
        // database or clearing either cache.
        return CompletableFuture.completedFuture(null);
    }

    private Optional<QueueSnapshot> loadQueueStateSync(Connection connection) throws SQLException {
        QueueStateRow state = loadQueueStateRow(connection);
        // A missing singleton row means no queue was ever saved. That case is reported as an empty
        // Optional rather than as an empty snapshot.
        if (state == null) {
            return Optional.empty();
        }

        List<QueueEntryRow> entryRows = loadQueueEntryRows(connection);
        // Track ids are resolved in one call, and each row then looks up its track in the returned
        // map. The same track id may appear in several rows.
        Map<UUID, MediaTrack> tracks = SqliteTrackMapper.loadAll(
                connection,
                entryRows.stream().map(QueueEntryRow::trackId).toList());

        // Current-entry and traversal rows store only entry ids. This map resolves those ids to
        // the same QueueEntry instances held in entries.
        Map<UUID, QueueEntry> entriesById = new LinkedHashMap<>();
        List<QueueEntry> entries = new ArrayList<>(entryRows.size());
        for (QueueEntryRow row : entryRows) {
            MediaTrack track = tracks.get(row.trackId());
            if (track == null) {
                throw new SQLException("Queue entry references a missing media track: " + row.trackId());
            }
            QueueEntry entry = new QueueEntry(row.id(), track, row.enqueuedAt());
            entriesById.put(entry.id(), entry);
            entries.add(entry);
        }

        Optional<QueueEntry> currentEntry = state.currentEntryId() == null
                ? Optional.empty()
                : Optional.ofNullable(entriesById.get(state.currentEntryId()));
        // A stored current id that matches no loaded entry is treated as corrupt state and fails
        // the load instead of being dropped.
        if (state.currentEntryId() != null && currentEntry.isEmpty()) {
            throw new SQLException("Persisted queue current entry is missing: " + state.currentEntryId());
        }

        List<QueueEntry> previousEntries = loadTraversalEntries(connection, PREVIOUS_TRAVERSAL, entriesById);
        // With shuffle on, the saved upcoming order is used. With it off, the order is derived
        // from entry order, matching saveQueueStateSync, which writes SHUFFLED_UPCOMING rows only
        // when shuffle is enabled.
        List<QueueEntry> upcomingEntries = state.shuffleEnabled()
                ? loadTraversalEntries(connection, SHUFFLED_UPCOMING_TRAVERSAL, entriesById)
                : sequentialUpcoming(entries, currentEntry);

        return Optional.of(new QueueSnapshot(
                entries,
                currentEntry,
                upcomingEntries,
                previousEntries,
                state.repeatMode(),
                state.shuffleEnabled(),
                state.revision()));
    }

    private void saveQueueStateSync(Connection connection, QueueSnapshot snapshot) throws SQLException {
        // Tracks are upserted first, once per distinct id, because loading rejects entries whose
        // track cannot be found. For a repeated id, the LinkedHashMap keeps the first-seen
        // position and the last entry's track object.
        Map<UUID, MediaTrack> distinctTracks = new LinkedHashMap<>();
        for (QueueEntry entry : snapshot.entries()) {
            distinctTracks.put(entry.track().id(), entry.track());
        }
        for (MediaTrack track : distinctTracks.values()) {
            SqliteTrackMapper.upsert(connection, track);
        }

        // All old traversal and entry rows are deleted and rebuilt from the snapshot, so positions
        // restart at zero and no row from an earlier snapshot survives.
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM queue_traversal")) {
            statement.executeUpdate();
        }
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM queue_entries")) {
            statement.executeUpdate();
        }

        // An empty queue skips the batch, since the delete above already leaves the table empty.
        if (!snapshot.entries().isEmpty()) {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO queue_entries(id, track_id, position, enqueued_at_epoch_ms)
                    VALUES (?, ?, ?, ?)
                    """)) {
                int position = 0;
                for (QueueEntry entry : snapshot.entries()) {
                    statement.setString(1, entry.id().toString());
                    statement.setString(2, entry.track().id().toString());
                    // Positions follow the iteration order of snapshot.entries().
                    // loadQueueEntryRows reads rows back ORDER BY position to restore that order.
                    statement.setInt(3, position++);
                    statement.setLong(4, entry.enqueuedAt().toEpochMilli());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        }

        // Traversal rows hold only entry ids, and loadTraversalEntries fails on any id that is not
        // among the entries written just above.
        insertTraversalEntries(connection, PREVIOUS_TRAVERSAL, snapshot.previousEntries());
        if (snapshot.shuffleEnabled()) {
            insertTraversalEntries(connection, SHUFFLED_UPCOMING_TRAVERSAL, snapshot.upcomingEntries());
        }

        // The fixed singleton value 1 keeps at most one state row. ON CONFLICT turns every later
        // save into an update of that row.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO queue_state(singleton, current_entry_id, repeat_mode, shuffle_enabled, revision, updated_at_epoch_ms)
                VALUES (1, ?, ?, ?, ?, ?)
                ON CONFLICT(singleton) DO UPDATE SET
                    current_entry_id = excluded.current_entry_id,
                    repeat_mode = excluded.repeat_mode,
                    shuffle_enabled = excluded.shuffle_enabled,
                    revision = excluded.revision,
                    updated_at_epoch_ms = excluded.updated_at_epoch_ms
                """)) {
            if (snapshot.currentEntry().isPresent()) {
                statement.setString(1, snapshot.currentEntry().orElseThrow().id().toString());
            } else {
                // No current entry is stored as SQL NULL, which loadQueueStateRow maps back to a
                // null id and then to an empty Optional.
                statement.setNull(1, Types.VARCHAR);
            }
            statement.setString(2, snapshot.repeatMode().name());
            // Shuffle is stored as 1 or 0. On load, any nonzero value reads back as true.
            statement.setInt(3, snapshot.shuffleEnabled() ? 1 : 0);
            statement.setLong(4, snapshot.revision());
            // The update time comes from the clock at save time, not from the snapshot, and no
            // load here reads it back.
            statement.setLong(5, Instant.now().toEpochMilli());
            statement.executeUpdate();
        }
    }

    private PlaybackHistorySnapshot loadPlaybackHistorySync(Connection connection, int limit) throws SQLException {
        // The revision stays 0 when no history state row exists, so a store that was never saved
        // loads as an empty snapshot with revision 0.
        long revision = 0L;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT revision FROM playback_history_state WHERE singleton = 1");
                ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                revision = resultSet.getLong("revision");
            }
        }

        List<HistoryRow> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT playback_session_id, queue_entry_id, track_id, started_at_epoch_ms
                FROM playback_history
                ORDER BY position ASC
                LIMIT ?
                """)) {
            // LIMIT keeps the lowest positions, so a limit of 3 returns the first three entries in
            // the order they were saved.
            statement.setInt(1, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    rows.add(new HistoryRow(
                            UUID.fromString(resultSet.getString("playback_session_id")),
                            UUID.fromString(resultSet.getString("queue_entry_id")),
                            UUID.fromString(resultSet.getString("track_id")),
                            Instant.ofEpochMilli(resultSet.getLong("started_at_epoch_ms"))));
                }
            }
        }

        Map<UUID, MediaTrack> tracks = SqliteTrackMapper.loadAll(
                connection,
                rows.stream().map(HistoryRow::trackId).toList());
        List<PlaybackHistoryEntry> entries = new ArrayList<>(rows.size());
        for (HistoryRow row : rows) {
            MediaTrack track = tracks.get(row.trackId());
            if (track == null) {
                // One unresolved track fails the whole history load rather than skipping that
                // entry.
                throw new SQLException("Playback history references a missing media track: " + row.trackId());
            }
            entries.add(new PlaybackHistoryEntry(
                    row.playbackSessionId(),
                    row.queueEntryId(),
                    track,
                    row.startedAt()));
        }
        return new PlaybackHistorySnapshot(entries, revision);
    }

    private void savePlaybackHistorySync(Connection connection, PlaybackHistorySnapshot snapshot) throws SQLException {
        // This follows the same sequence as saveQueueStateSync: tracks are upserted first so that
        // loadPlaybackHistorySync can resolve every track_id it reads.
        Map<UUID, MediaTrack> distinctTracks = new LinkedHashMap<>();
        for (PlaybackHistoryEntry entry : snapshot.entries()) {
            distinctTracks.put(entry.track().id(), entry.track());
        }
        for (MediaTrack track : distinctTracks.values()) {
            SqliteTrackMapper.upsert(connection, track);
        }

        // The whole history table is replaced, so entries left out of the new snapshot are
        // removed.
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM playback_history")) {
            statement.executeUpdate();
        }
        if (!snapshot.entries().isEmpty()) {
            try (PreparedStatement statement = connection.prepareStatement("""
                    INSERT INTO playback_history(position, playback_session_id, queue_entry_id, track_id, started_at_epoch_ms)
                    VALUES (?, ?, ?, ?, ?)
                    """)) {
                int position = 0;
                for (PlaybackHistoryEntry entry : snapshot.entries()) {
                    statement.setInt(1, position++);
                    statement.setString(2, entry.playbackSessionId().toString());
                    statement.setString(3, entry.queueEntryId().toString());
                    statement.setString(4, entry.track().id().toString());
                    statement.setLong(5, entry.startedAt().toEpochMilli());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        }

        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO playback_history_state(singleton, revision)
                VALUES (1, ?)
                ON CONFLICT(singleton) DO UPDATE SET revision = excluded.revision
                """)) {
            // The revision is upserted into the single state row, so loads return the revision of
            // the most recent save.
            statement.setLong(1, snapshot.revision());
            statement.executeUpdate();
        }
    }

    private QueueStateRow loadQueueStateRow(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT current_entry_id, repeat_mode, shuffle_enabled, revision
                FROM queue_state
                WHERE singleton = 1
                """);
                ResultSet resultSet = statement.executeQuery()) {
            if (!resultSet.next()) {
                // Null here tells loadQueueStateSync that no queue has been saved.
                return null;
            }
            String currentEntryIdText = resultSet.getString("current_entry_id");
            return new QueueStateRow(
                    currentEntryIdText == null ? null : UUID.fromString(currentEntryIdText),
                    RepeatMode.valueOf(resultSet.getString("repeat_mode")),
                    resultSet.getInt("shuffle_enabled") != 0,
                    resultSet.getLong("revision"));
        } catch (IllegalArgumentException failure) {
            // An IllegalArgumentException from UUID.fromString on a malformed id, or from
            // RepeatMode.valueOf on an unknown name, is rethrown as SQLException with the original
            // as its cause.
            throw new SQLException("Persisted queue state is invalid", failure);
        }
    }

    private List<QueueEntryRow> loadQueueEntryRows(Connection connection) throws SQLException {
        List<QueueEntryRow> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, track_id, enqueued_at_epoch_ms
                FROM queue_entries
                ORDER BY position ASC
                """);
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                rows.add(new QueueEntryRow(
                        UUID.fromString(resultSet.getString("id")),
                        UUID.fromString(resultSet.getString("track_id")),
                        Instant.ofEpochMilli(resultSet.getLong("enqueued_at_epoch_ms"))));
            }
        }
        return rows;
    }

    private List<QueueEntry> loadTraversalEntries(
            Connection connection,
            String traversalKind,
            Map<UUID, QueueEntry> entriesById) throws SQLException {
        List<QueueEntry> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT queue_entry_id
                FROM queue_traversal
                WHERE traversal_kind = ?
                ORDER BY position ASC
                """)) {
            statement.setString(1, traversalKind);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    UUID entryId = UUID.fromString(resultSet.getString("queue_entry_id"));
                    QueueEntry entry = entriesById.get(entryId);
                    if (entry == null) {
                        throw new SQLException("Persisted queue traversal references missing entry: " + entryId);
                    }
                    result.add(entry);
                }
            }
        }
        // The result is an unmodifiable copy. An unknown entry id aborts the load instead of being
        // skipped.
        return List.copyOf(result);
    }

    private void insertTraversalEntries(
            Connection connection,
            String traversalKind,
            Collection<QueueEntry> entries) throws SQLException {
        // An empty list writes nothing and prepares no statement, and a later load of that kind
        // then yields an empty list.
        if (entries.isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO queue_traversal(traversal_kind, position, queue_entry_id)
                VALUES (?, ?, ?)
                """)) {
            int position = 0;
            for (QueueEntry entry : entries) {
                statement.setString(1, traversalKind);
                statement.setInt(2, position++);
                statement.setString(3, entry.id().toString());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Example: for entries [A, B, C], current B gives [C]; current C gives []; no current entry
     * gives [A, B, C].
     */
    private static List<QueueEntry> sequentialUpcoming(List<QueueEntry> entries, Optional<QueueEntry> currentEntry) {
        if (currentEntry.isEmpty()) {
            return List.copyOf(entries);
        }
        int index = entries.indexOf(currentEntry.orElseThrow());
        // An index of -1 means indexOf found no equal entry, and that case also yields an empty
        // list.
        if (index < 0 || index + 1 >= entries.size()) {
            return List.of();
        }
        return List.copyOf(entries.subList(index + 1, entries.size()));
    }

    private static PlaybackHistorySnapshot limit(PlaybackHistorySnapshot snapshot, int limit) {
        // Clamping to the list size keeps subList in range when fewer entries are cached than
        // requested.
        int upperBound = Math.min(limit, snapshot.entries().size());
        return new PlaybackHistorySnapshot(snapshot.entries().subList(0, upperBound), snapshot.revision());
    }

    /**
     * Parsed queue_state columns; currentEntryId is null when the column is NULL.
     */
    private record QueueStateRow(
            UUID currentEntryId,
            RepeatMode repeatMode,
            boolean shuffleEnabled,
            long revision) {
    }

    /**
     * One parsed queue_entries row, holding the raw track id until loadAll resolves it.
     */
    private record QueueEntryRow(
            UUID id,
            UUID trackId,
            Instant enqueuedAt) {
    }

    /**
     * One parsed playback_history row, holding the raw track id until the tracks are loaded in a
     * single batch.
     */
    private record HistoryRow(
            UUID playbackSessionId,
            UUID queueEntryId,
            UUID trackId,
            Instant startedAt) {
    }
}
