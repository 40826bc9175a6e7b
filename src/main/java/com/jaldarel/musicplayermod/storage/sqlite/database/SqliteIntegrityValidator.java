/*
 * Checks and repairs the SQLite tables that hold ordered rows inside one transaction: it refuses
 * negative stored positions, renumbers playlist entries per playlist, queue entries as one list,
 * traversal rows per traversal kind and playback history as one list so each run reads 0, 1, 2 and
 * onward, clears a current queue entry that no longer exists, then runs SQLite's foreign-key and
 * quick checks and confirms the renumbering. Any failure rolls back every change and rethrows.
 * Each renumbering reads rows in order, flips stored positions negative, then writes new positions
 * in one batch.
 */
package com.jaldarel.musicplayermod.storage.sqlite.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class SqliteIntegrityValidator {

    private SqliteIntegrityValidator() {
    }

    /**
     * Callers pass an open connection; its auto-commit setting is switched off for the repair and
     * put back afterwards whatever the outcome.
     */
    static void validateAndRepair(Connection connection) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            // Negatives are refused before any renumbering because the flip below maps a value p
            // to -p - 1, and a stored -1 would become 0 and clash with a renumbered row.
            rejectNegativePositions(connection, "playlist_entries", "position");
            rejectNegativePositions(connection, "queue_entries", "position");
            rejectNegativePositions(connection, "queue_traversal", "position");
            rejectNegativePositions(connection, "playback_history", "position");
            normalizePlaylistEntryPositions(connection);
            normalizeQueueEntryPositions(connection);
            normalizeTraversalPositions(connection);
            normalizePlaybackHistoryPositions(connection);
            // Clears the saved current entry when its id matches no queue entry, so a dangling
            // reference is dropped instead of kept.
            clearStaleQueueCurrentEntry(connection);
            // The checks come after all writes so they judge the repaired data, and a throw here
            // still undoes the repairs through the rollback below.
            verifyForeignKeys(connection);
            verifyQuickCheck(connection);
            verifyContiguousPositions(connection);
            // Nothing is committed until every repair and check has passed, so the database is
            // either fully repaired or, if rollback succeeds, left as it was.
            connection.commit();
        } catch (SQLException | RuntimeException failure) {
            // Checked SQL failures and unchecked runtime failures both roll back, and the original
            // exception is rethrown unchanged.
            rollbackQuietly(connection, failure);
            throw failure;
        } finally {
            // Runs on success and failure alike, handing the connection back in the mode the
            // caller had.
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    private static void normalizePlaylistEntryPositions(Connection connection) throws SQLException {
        List<PlaylistEntryRow> rows = new ArrayList<>();
        // Ordering by playlist, then position, then id keeps each playlist's rows together and
        // settles equal positions by id, so duplicates get distinct consecutive positions.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT playlist_id, id, position
                FROM playlist_entries
                ORDER BY playlist_id ASC, position ASC, id ASC
                """); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                rows.add(new PlaylistEntryRow(
                        resultSet.getString("playlist_id"),
                        resultSet.getString("id"),
                        resultSet.getLong("position")));
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            // Example of the flip: stored 0, 2, 5 become -1, -3, -6 and are then set to 0, 1, 2 by
            // the batch below, which finds rows by entry id.
            statement.executeUpdate("UPDATE playlist_entries SET position = -position - 1");
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE playlist_entries SET position = ? WHERE id = ?")) {
            String playlistId = null;
            int position = 0;
            for (PlaylistEntryRow row : rows) {
                // The counter restarts at 0 whenever the playlist id changes; for one playlist
                // with positions 3, 3, 7 on ids b, a, c the ids get a=0, b=1, c=2.
                if (!row.playlistId().equals(playlistId)) {
                    playlistId = row.playlistId();
                    position = 0;
                }
                statement.setInt(1, position++);
                statement.setString(2, row.entryId());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private static void normalizeQueueEntryPositions(Connection connection) throws SQLException {
        List<QueueEntryRow> rows = new ArrayList<>();
        // Queue entries form one list across the whole table, ordered by position with id breaking
        // ties, so the counter never restarts.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT id, position
                FROM queue_entries
                ORDER BY position ASC, id ASC
                """); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                rows.add(new QueueEntryRow(resultSet.getString("id"), resultSet.getLong("position")));
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("UPDATE queue_entries SET position = -position - 1");
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE queue_entries SET position = ? WHERE id = ?")) {
            int position = 0;
            for (QueueEntryRow row : rows) {
                statement.setInt(1, position++);
                statement.setString(2, row.entryId());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private static void normalizeTraversalPositions(Connection connection) throws SQLException {
        List<TraversalRow> rows = new ArrayList<>();
        // Kind, position and entry id are all read because the update below identifies a row by
        // all three rather than by a single id column.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT traversal_kind, position, queue_entry_id
                FROM queue_traversal
                ORDER BY traversal_kind ASC, position ASC, queue_entry_id ASC
                """); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                rows.add(new TraversalRow(
                        resultSet.getString("traversal_kind"),
                        resultSet.getLong("position"),
                        resultSet.getString("queue_entry_id")));
            }
        }
        if (rows.isEmpty()) {
            return;
        }
        // Move every position into the negative range first so the renumbering
        // below cannot collide with positions not yet rewritten. Negative values
        // were rejected before repair, so the mapping -position - 1 is unambiguous.
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("UPDATE queue_traversal SET position = -position - 1");
        }
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE queue_traversal
                SET position = ?
                WHERE traversal_kind = ? AND position = ? AND queue_entry_id = ?
                """)) {
            String traversalKind = null;
            int position = 0;
            for (TraversalRow row : rows) {
                // Each traversal kind is numbered from 0 on its own, in the order read above.
                if (!row.traversalKind().equals(traversalKind)) {
                    traversalKind = row.traversalKind();
                    position = 0;
                }
                statement.setInt(1, position++);
                statement.setString(2, row.traversalKind());
                // The row now holds the flipped value, so the match uses -originalPosition - 1; a
                // row read at position 4 is found at -5.
                statement.setLong(3, -row.originalPosition() - 1L);
                statement.setString(4, row.queueEntryId());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private static void normalizePlaybackHistoryPositions(Connection connection) throws SQLException {
        List<Long> positions = new ArrayList<>();
        // Only positions are read, since each history row is located by its position alone in the
        // update below.
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT position
                FROM playback_history
                ORDER BY position ASC
                """); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                positions.add(resultSet.getLong("position"));
            }
        }
        if (positions.isEmpty()) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("UPDATE playback_history SET position = -position - 1");
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE playback_history SET position = ? WHERE position = ?")) {
            for (int index = 0; index < positions.size(); index++) {
                statement.setInt(1, index);
                // The index in the sorted list becomes the new position: stored 2, 5, 9 are found
                // at -3, -6, -10 and set to 0, 1, 2.
                statement.setLong(2, -positions.get(index) - 1L);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private static void clearStaleQueueCurrentEntry(Connection connection) throws SQLException {
        // Only a non-null current_entry_id that matches no queue entry id is changed; a null
        // current entry is left alone.
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE queue_state
                SET current_entry_id = NULL
                WHERE current_entry_id IS NOT NULL
                  AND NOT EXISTS (
                      SELECT 1
                      FROM queue_entries
                      WHERE queue_entries.id = queue_state.current_entry_id
                  )
                """)) {
            statement.executeUpdate();
        }
    }

    private static void rejectNegativePositions(
            Connection connection,
            String table,
            String positionColumn) throws SQLException {
        // Table and column names go into the SQL text because JDBC parameters bind only values,
        // not identifiers; LIMIT 1 stops at the first negative row.
        String sql = "SELECT 1 FROM " + table + " WHERE " + positionColumn + " < 0 LIMIT 1";
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            if (resultSet.next()) {
                throw new SQLException("Cannot repair negative persisted positions in " + table);
            }
        }
    }

    private static void verifyForeignKeys(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("PRAGMA foreign_key_check")) {
            // foreign_key_check returns one row per violation, so the first row is enough to fail,
            // naming its table and rowid.
            if (resultSet.next()) {
                throw new SQLException(
                        "Foreign-key integrity violation in " + resultSet.getString("table")
                                + " row " + resultSet.getLong("rowid"));
            }
        }
    }

    private static void verifyQuickCheck(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("PRAGMA quick_check")) {
            // quick_check reports a single row reading ok when it finds no problems; no row or any
            // other text fails the validation.
            if (!resultSet.next() || !"ok".equalsIgnoreCase(resultSet.getString(1))) {
                throw new SQLException("SQLite quick_check failed");
            }
        }
    }

    private static void verifyContiguousPositions(Connection connection) throws SQLException {
        // Playlist entries and traversal rows are checked per group, queue entries and playback
        // history across the whole table, matching how each was renumbered.
        verifyGroupedContiguousPositions(connection, "playlist_entries", "playlist_id");
        verifyGlobalContiguousPositions(connection, "queue_entries");
        verifyGroupedContiguousPositions(connection, "queue_traversal", "traversal_kind");
        verifyGlobalContiguousPositions(connection, "playback_history");
    }

    private static void verifyGroupedContiguousPositions(
            Connection connection,
            String table,
            String groupColumn) throws SQLException {
        String sql = """
                SELECT %s AS group_key, COUNT(*) AS row_count, MIN(position) AS min_position, MAX(position) AS max_position
                FROM %s
                GROUP BY %s
                """.formatted(groupColumn, table, groupColumn);
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                long count = resultSet.getLong("row_count");
                long minimum = resultSet.getLong("min_position");
                long maximum = resultSet.getLong("max_position");
                // A group of 3 rows passes only with minimum 0 and maximum 2; GROUP BY yields no
                // empty groups, so the count is at least 1 here.
                if (minimum != 0L || maximum != count - 1L) {
                    throw new SQLException(
                            "Non-contiguous positions remain in " + table + " group "
                                    + resultSet.getString("group_key"));
                }
            }
        }
    }

    private static void verifyGlobalContiguousPositions(Connection connection, String table) throws SQLException {
        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("""
                        SELECT COUNT(*) AS row_count, MIN(position) AS min_position, MAX(position) AS max_position
                        FROM %s
                        """.formatted(table))) {
            if (!resultSet.next()) {
                return;
            }
            long count = resultSet.getLong("row_count");
            // An empty table yields one row with count 0 and NULL minimum and maximum, which
            // getLong reads as 0; without this return the comparison against a maximum of -1 would
            // throw.
            if (count == 0L) {
                return;
            }
            long minimum = resultSet.getLong("min_position");
            long maximum = resultSet.getLong("max_position");
            if (minimum != 0L || maximum != count - 1L) {
                throw new SQLException("Non-contiguous positions remain in " + table);
            }
        }
    }

    /**
     * A rollback failure is attached to the original exception as suppressed, so the caller still
     * receives the first cause.
     */
    private static void rollbackQuietly(Connection connection, Throwable originalFailure) {
        try {
            connection.rollback();
        } catch (SQLException rollbackFailure) {
            originalFailure.addSuppressed(rollbackFailure);
        }
    }

    private record PlaylistEntryRow(String playlistId, String entryId, long originalPosition) {
    }

    private record QueueEntryRow(String entryId, long originalPosition) {
    }

    private record TraversalRow(String traversalKind, long originalPosition, String queueEntryId) {
    }
}
