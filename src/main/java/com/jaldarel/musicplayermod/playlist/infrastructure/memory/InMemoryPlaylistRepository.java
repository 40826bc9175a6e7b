/*
 * Keeps playlists in a concurrent map keyed by playlist id and answers every call with an already
 * completed future, so the work runs on the caller's thread. save inserts or replaces by id, and
 * shutdown empties the map so later reads find nothing.
 */
package com.jaldarel.musicplayermod.playlist.infrastructure.memory;

import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.spi.PlaylistRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class InMemoryPlaylistRepository implements PlaylistRepository {

    private final ConcurrentMap<UUID, Playlist> playlists = new ConcurrentHashMap<>();

    @Override
    public CompletionStage<List<Playlist>> findAll() {
        // The map has no order, so results are sorted by creation time, then by id to settle ties,
        // giving callers a repeatable list.
        return CompletableFuture.completedFuture(playlists.values().stream()
                .sorted(Comparator.comparing(Playlist::createdAt).thenComparing(Playlist::id))
                .toList());
    }

    @Override
    public CompletionStage<Optional<Playlist>> findById(UUID playlistId) {
        return CompletableFuture.completedFuture(Optional.ofNullable(playlists.get(Objects.requireNonNull(playlistId, "playlistId"))));
    }

    @Override
    public CompletionStage<Playlist> save(Playlist playlist) {
        Objects.requireNonNull(playlist, "playlist");
        playlists.put(playlist.id(), playlist);
        return CompletableFuture.completedFuture(playlist);
    }

    @Override
    public CompletionStage<Boolean> delete(UUID playlistId) {
        // remove returns the previous value, so the result is true only when a playlist with that
        // id was present.
        return CompletableFuture.completedFuture(playlists.remove(Objects.requireNonNull(playlistId, "playlistId")) != null);
    }

    @Override
    public CompletionStage<Void> shutdown() {
        playlists.clear();
        return CompletableFuture.completedFuture(null);
    }
}
