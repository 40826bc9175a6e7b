/*
 * Immutable snapshot of everything the player presentation draws. The compact constructor rejects
 * null components, freezes both lists, replaces a blank status with "Ready" and refuses a negative
 * structure revision. initial() supplies the empty baseline shown before any refresh.
 * withStructureRevision copies every other component unchanged and passes back through the same
 * validation. selectedPlaylist resolves the stored identifier against the current playlist list
 * instead of holding a separate reference.
 */
package com.jaldarel.musicplayermod.client.presentation;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.domain.QueueSnapshot;
import com.jaldarel.musicplayermod.playlist.domain.RepeatMode;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Immutable snapshot of queue, playback, playlist, search, and
 * in-flight-operation status for the player presentation.
 */
public record PlayerUiState(
        String statusMessage,
        boolean operationInProgress,
        PlaybackState playbackState,
        Optional<MediaTrack> activeTrack,
        QueueSnapshot queue,
        List<Playlist> playlists,
        Optional<UUID> selectedPlaylistId,
        List<MediaResolution> searchResults,
        Optional<MediaTrack> lastResolvedTrack,
        long structureRevision
) {
    public PlayerUiState {
        statusMessage = requireText(statusMessage, "statusMessage");
        playbackState = Objects.requireNonNull(playbackState, "playbackState");
        activeTrack = Objects.requireNonNull(activeTrack, "activeTrack");
        queue = Objects.requireNonNull(queue, "queue");
        // List.copyOf detaches the record from the caller's list, so later edits to that list
        // cannot change this snapshot. It also throws on null elements.
        playlists = List.copyOf(Objects.requireNonNull(playlists, "playlists"));
        selectedPlaylistId = Objects.requireNonNull(selectedPlaylistId, "selectedPlaylistId");
        searchResults = List.copyOf(Objects.requireNonNull(searchResults, "searchResults"));
        lastResolvedTrack = Objects.requireNonNull(lastResolvedTrack, "lastResolvedTrack");
        // Zero is allowed; initial() starts both this revision and the queue snapshot's revision
        // at 0.
        if (structureRevision < 0L) {
            throw new IllegalArgumentException("structureRevision must not be negative");
        }
    }

    /**
     * Returns the state displayed before the first application refresh.
     */
    public static PlayerUiState initial() {
        return new PlayerUiState(
                "Ready",
                false,
                PlaybackState.NEW,
                Optional.empty(),
                new QueueSnapshot(
                        List.of(),
                        Optional.empty(),
                        List.of(),
                        List.of(),
                        RepeatMode.OFF,
                        false,
                        0L
                ),
                List.of(),
                Optional.empty(),
                List.of(),
                Optional.empty(),
                0L
        );
    }

    /**
     * Returns the playlist currently selected by the management UI.
     */
    public Optional<Playlist> selectedPlaylist() {
        // Yields empty when no identifier is selected, or when the selected playlist is no longer
        // in the list. If several playlists share the identifier, the first one in list order
        // wins.
        return selectedPlaylistId.flatMap(identifier -> playlists.stream()
                .filter(playlist -> playlist.id().equals(identifier))
                .findFirst());
    }

    /**
     * Returns a copy with the given structural revision.
     */
    public PlayerUiState withStructureRevision(long nextRevision) {
        // Going through the canonical constructor means a negative nextRevision throws
        // IllegalArgumentException.
        return new PlayerUiState(
                statusMessage,
                operationInProgress,
                playbackState,
                activeTrack,
                queue,
                playlists,
                selectedPlaylistId,
                searchResults,
                lastResolvedTrack,
                nextRevision
        );
    }

    private static String requireText(String value, String fieldName) {
        String normalized = Objects.requireNonNull(value, fieldName).trim();
        // For example, "  Loading  " becomes "Loading", while "   " becomes "Ready". A null value
        // throws NullPointerException naming the field.
        return normalized.isEmpty() ? "Ready" : normalized;
    }
}
