/*
 * Playlist operations over a PlaylistRepository. Reads and deletes pass straight through, and
 * creation saves a newly built playlist. Every change to an existing playlist goes through update,
 * which loads it by id, applies a transformation and saves the result. A missing playlist makes
 * the change fail with PlaylistNotFoundException instead of creating one. Collection arguments are
 * copied into immutable lists before the deferred work starts, so later edits by the caller do not
 * reach it, and null elements are rejected at once.
 */
package com.jaldarel.musicplayermod.playlist.application;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.exception.PlaylistNotFoundException;
import com.jaldarel.musicplayermod.playlist.spi.PlaylistRepository;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.UnaryOperator;

public final class PlaylistService {

  private final PlaylistRepository repository;

  public PlaylistService(final PlaylistRepository repository) {
    this.repository = Objects.requireNonNull(repository, "repository");
  }

  public CompletionStage<List<Playlist>> findAll() {
    return repository.findAll();
  }

  public CompletionStage<Optional<Playlist>> findById(final UUID playlistId) {
    return repository.findById(Objects.requireNonNull(playlistId, "playlistId"));
  }

  public CompletionStage<List<Playlist>> searchByName(final String query) {
    return repository.searchByName(Objects.requireNonNull(query, "query"));
  }

  public CompletionStage<Playlist> create(final String name) {
    // The name is passed on unchecked here; the playlist is persisted only once the repository
    // save completes.
    return repository.save(Playlist.create(name));
  }

  /** Creates and saves a playlist holding the given tracks; fails if no tracks are given. */
  public CompletionStage<Playlist> createWithTracks(final String name,
      final Collection<MediaTrack> tracks) {
    final List<MediaTrack> normalizedTracks =
        List.copyOf(Objects.requireNonNull(tracks, "tracks"));
    // An empty collection fails through the returned stage, whereas a null collection throws
    // immediately.
    if (normalizedTracks.isEmpty()) {
      return CompletableFuture.failedFuture(
          new IllegalArgumentException("tracks must not be empty"));
    }
    return repository.save(Playlist.createWithTracks(name, normalizedTracks));
  }

  public CompletionStage<Playlist> rename(final UUID playlistId, final String name) {
    return update(playlistId, playlist -> playlist.rename(name));
  }

  public CompletionStage<Playlist> addTrack(final UUID playlistId, final MediaTrack track) {
    return update(playlistId, playlist -> playlist.addTrack(track));
  }

  public CompletionStage<Playlist> addTracks(final UUID playlistId,
      final Collection<MediaTrack> tracks) {
    final List<MediaTrack> normalizedTracks =
        List.copyOf(Objects.requireNonNull(tracks, "tracks"));
    // Unlike createWithTracks, an empty list is not rejected here; Playlist.addTracks decides what
    // it means.
    return update(playlistId, playlist -> playlist.addTracks(normalizedTracks));
  }

  public CompletionStage<Playlist> removeEntry(final UUID playlistId, final UUID entryId) {
    return update(playlistId,
        playlist -> playlist.removeEntry(Objects.requireNonNull(entryId, "entryId")));
  }

  public CompletionStage<Playlist> removeEntries(final UUID playlistId,
      final Collection<UUID> entryIds) {
    final List<UUID> normalizedEntryIds =
        List.copyOf(Objects.requireNonNull(entryIds, "entryIds"));
    return update(playlistId, playlist -> playlist.removeEntries(normalizedEntryIds));
  }

  public CompletionStage<Playlist> moveEntry(final UUID playlistId, final UUID entryId,
      final int targetIndex) {
    // Checked eagerly, so a null entryId throws before any lookup, unlike removeEntry.
    Objects.requireNonNull(entryId, "entryId");
    return update(playlistId, playlist -> playlist.moveEntry(entryId, targetIndex));
  }

  public CompletionStage<Playlist> reorderEntries(final UUID playlistId,
      final Collection<UUID> orderedEntryIds) {
    final List<UUID> normalizedEntryIds =
        List.copyOf(Objects.requireNonNull(orderedEntryIds, "orderedEntryIds"));
    return update(playlistId, playlist -> playlist.reorderEntries(normalizedEntryIds));
  }

  public CompletionStage<Boolean> delete(final UUID playlistId) {
    return repository.delete(Objects.requireNonNull(playlistId, "playlistId"));
  }

  public CompletionStage<Void> shutdown() {
    return repository.shutdown();
  }

  /**
   * The operation runs only on a playlist that was found, and the playlist it returns is what gets
   * saved.
   */
  private CompletionStage<Playlist> update(final UUID playlistId,
      final UnaryOperator<Playlist> operation) {
    Objects.requireNonNull(playlistId, "playlistId");
    Objects.requireNonNull(operation, "operation");
    // Both branches yield a stage, so thenCompose flattens either the save or the not-found
    // failure into the returned result.
    return repository.findById(playlistId).thenCompose(existing -> existing
        .map(playlist -> repository.save(operation.apply(playlist)))
        .orElseGet(() -> CompletableFuture.failedFuture(new PlaylistNotFoundException(playlistId))));
  }
}
