/*
 * Immutable named playlist in which each edit returns a new Playlist with the same id and
 * createdAt and an updatedAt read from the current clock. Every instance, including each edited
 * copy, passes through the canonical constructor. It trims and bounds the name, copies the entries
 * into an unmodifiable list without nulls or repeated ids, truncates both instants to milliseconds
 * and requires that updatedAt not precede createdAt. Edits that would change nothing, such as
 * moveEntry to the same index or reorderEntries with the present order, return this, so updatedAt
 * stays as it was.
 */
package com.jaldarel.musicplayermod.playlist.domain;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public record Playlist(
        UUID id,
        String name,
        List<PlaylistEntry> entries,
        Instant createdAt,
        Instant updatedAt
) {

    public Playlist {
        id = Objects.requireNonNull(id, "id");
        name = requireName(name);
        // Reject null entries and duplicate entry ids so every entry stays addressable.
        entries = immutableEntries(entries);
        // Truncation happens before the order check, so two instants within the same millisecond
        // compare equal and pass.
        createdAt = truncateToMilliseconds(createdAt, "createdAt");
        updatedAt = truncateToMilliseconds(updatedAt, "updatedAt");
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt must not be earlier than createdAt");
        }
    }

    public static Playlist create(String name) {
        // One clock reading serves both instants, so the order check holds.
        Instant now = now();
        return new Playlist(UUID.randomUUID(), name, List.of(), now, now);
    }

    public static Playlist createWithTracks(String name, Collection<MediaTrack> tracks) {
        Objects.requireNonNull(tracks, "tracks");
        Instant now = now();
        List<PlaylistEntry> entries = new ArrayList<>();
        for (MediaTrack track : tracks) {
            entries.add(PlaylistEntry.create(Objects.requireNonNull(track, "tracks must not contain null")));
        }
        return new Playlist(UUID.randomUUID(), name, entries, now, now);
    }

    /**
     * The new name goes through requireName, so it is trimmed and can throw.
     */
    public Playlist rename(String nextName) {
        return new Playlist(id, nextName, entries, createdAt, now());
    }

    public Playlist addTrack(MediaTrack track) {
        return addEntry(PlaylistEntry.create(track));
    }

    public Playlist addTracks(Collection<MediaTrack> tracks) {
        Objects.requireNonNull(tracks, "tracks");
        List<PlaylistEntry> nextEntries = new ArrayList<>(entries);
        for (MediaTrack track : tracks) {
            nextEntries.add(PlaylistEntry.create(Objects.requireNonNull(track, "tracks must not contain null")));
        }
        return new Playlist(id, name, nextEntries, createdAt, now());
    }

    /**
     * An entry whose id is already present makes the constructor throw IllegalArgumentException.
     */
    public Playlist addEntry(PlaylistEntry entry) {
        Objects.requireNonNull(entry, "entry");
        List<PlaylistEntry> nextEntries = new ArrayList<>(entries);
        nextEntries.add(entry);
        return new Playlist(id, name, nextEntries, createdAt, now());
    }

    public Playlist removeEntry(UUID entryId) {
        Objects.requireNonNull(entryId, "entryId");
        List<PlaylistEntry> nextEntries = new ArrayList<>(entries);
        boolean removed = nextEntries.removeIf(entry -> entry.id().equals(entryId));
        if (!removed) {
            throw new IllegalArgumentException("Playlist entry does not exist: " + entryId);
        }
        return new Playlist(id, name, nextEntries, createdAt, now());
    }

    /**
     * All or nothing: duplicate ids collapse, an empty set throws, and if any id is unknown
     * nothing is removed.
     */
    public Playlist removeEntries(Collection<UUID> entryIds) {
        Set<UUID> normalizedIds = Set.copyOf(Objects.requireNonNull(entryIds, "entryIds"));
        if (normalizedIds.isEmpty()) {
            throw new IllegalArgumentException("entryIds must not be empty");
        }

        Set<UUID> existingIds = entries.stream()
                .map(PlaylistEntry::id)
                .collect(Collectors.toUnmodifiableSet());
        if (!existingIds.containsAll(normalizedIds)) {
            throw new IllegalArgumentException("One or more playlist entries no longer exist");
        }

        List<PlaylistEntry> nextEntries = entries.stream()
                .filter(entry -> !normalizedIds.contains(entry.id()))
                .toList();
        return new Playlist(id, name, nextEntries, createdAt, now());
    }

    /**
     * Removes the entry and reinserts it at targetIndex, counted in the list after removal; for
     * example, moving A to 2 in [A, B, C, D] gives [B, C, A, D].
     */
    public Playlist moveEntry(UUID entryId, int targetIndex) {
        Objects.requireNonNull(entryId, "entryId");
        if (targetIndex < 0 || targetIndex >= entries.size()) {
            throw new IllegalArgumentException("targetIndex is outside the playlist entries");
        }

        List<PlaylistEntry> nextEntries = new ArrayList<>(entries);
        int sourceIndex = -1;
        for (int index = 0; index < nextEntries.size(); index++) {
            if (nextEntries.get(index).id().equals(entryId)) {
                sourceIndex = index;
                break;
            }
        }
        if (sourceIndex < 0) {
            throw new IllegalArgumentException("Playlist entry does not exist: " + entryId);
        }
        if (sourceIndex == targetIndex) {
            return this;
        }

        PlaylistEntry moved = nextEntries.remove(sourceIndex);
        nextEntries.add(targetIndex, moved);
        return new Playlist(id, name, nextEntries, createdAt, now());
    }

    /**
     * Apply an explicit entry order.
     *
     * <p>The caller must pass every current entry id exactly once.</p>
     */
    public Playlist reorderEntries(Collection<UUID> orderedEntryIds) {
        // Checks run in order: size, then duplicates, then an exact id match. For entries [A, B],
        // the input [A, A] fails as duplicates and [A, C] fails the match; List.copyOf throws on a
        // null id.
        List<UUID> normalizedIds = List.copyOf(Objects.requireNonNull(orderedEntryIds, "orderedEntryIds"));
        if (normalizedIds.size() != entries.size()) {
            throw new IllegalArgumentException("orderedEntryIds must contain every playlist entry exactly once");
        }

        Set<UUID> uniqueIds = new HashSet<>(normalizedIds);
        if (uniqueIds.size() != normalizedIds.size()) {
            throw new IllegalArgumentException("orderedEntryIds must not contain duplicates");
        }

        Map<UUID, PlaylistEntry> byId = entries.stream()
                .collect(Collectors.toUnmodifiableMap(PlaylistEntry::id, Function.identity()));
        if (!byId.keySet().equals(uniqueIds)) {
            throw new IllegalArgumentException("orderedEntryIds must match the playlist entries exactly");
        }

        List<PlaylistEntry> nextEntries = normalizedIds.stream()
                .map(byId::get)
                .toList();
        if (nextEntries.equals(entries)) {
            return this;
        }
        return new Playlist(id, name, nextEntries, createdAt, now());
    }

    /**
     * Entries are taken as given, and the constructor rejects null elements and repeated ids.
     */
    public Playlist replaceEntries(Collection<PlaylistEntry> nextEntries) {
        return new Playlist(id, name, List.copyOf(Objects.requireNonNull(nextEntries, "nextEntries")), createdAt, now());
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private static Instant truncateToMilliseconds(Instant value, String fieldName) {
        return Objects.requireNonNull(value, fieldName).truncatedTo(ChronoUnit.MILLIS);
    }

    /**
     * Length counts UTF-16 chars after trimming, so "  Mix  " becomes "Mix" and a name of only
     * spaces throws.
     */
    private static String requireName(String value) {
        String normalized = Objects.requireNonNull(value, "name").trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        if (normalized.length() > 120) {
            throw new IllegalArgumentException("name must be at most 120 characters");
        }
        return normalized;
    }

    private static List<PlaylistEntry> immutableEntries(List<PlaylistEntry> source) {
        Objects.requireNonNull(source, "entries");
        List<PlaylistEntry> copy = List.copyOf(source);
        Set<UUID> identifiers = new HashSet<>();
        for (PlaylistEntry entry : copy) {
            Objects.requireNonNull(entry, "entries must not contain null");
            if (!identifiers.add(entry.id())) {
                throw new IllegalArgumentException("playlist entry ids must be unique");
            }
        }
        return copy;
    }
}
