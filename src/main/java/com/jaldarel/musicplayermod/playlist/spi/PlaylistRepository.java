/*
 * Asynchronous contract for storing playlists, with a name search built on findAll so
 * implementations get it without extra code.
 */
package com.jaldarel.musicplayermod.playlist.spi;

import com.jaldarel.musicplayermod.playlist.domain.Playlist;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface PlaylistRepository {

    CompletionStage<List<Playlist>> findAll();

    CompletionStage<Optional<Playlist>> findById(UUID playlistId);

    default CompletionStage<List<Playlist>> searchByName(String query) {
        // A null query throws right away rather than giving a failed stage; trimming makes a blank
        // query return every playlist in findAll's order.
        String normalized = Objects.requireNonNull(query, "query").trim();
        return findAll().thenApply(playlists -> {
            if (normalized.isEmpty()) {
                return playlists;
            }
            // Both sides are lowercased with the root locale for a case-insensitive substring
            // match: the query " Rock " matches a playlist named "Classic ROCK".
            String lowerCaseQuery = normalized.toLowerCase(Locale.ROOT);
            return playlists.stream()
                    .filter(playlist -> playlist.name().toLowerCase(Locale.ROOT).contains(lowerCaseQuery))
                    .toList();
        });
    }

    CompletionStage<Playlist> save(Playlist playlist);

    CompletionStage<Boolean> delete(UUID playlistId);

    /**
     * Releases the resources held by this repository.
     */
    CompletionStage<Void> shutdown();
}
