/*
 * Keeps an ordered list of queued tracks and a cursor on the one playing, and decides which entry
 * comes next or before under the repeat and shuffle settings. Entries are addressed by id. A
 * history stack of ids backs "previous". While shuffle is on, a pool of not-yet-played ids
 * supplies random next picks, and one pick is reserved so that a preview and the following
 * selectNext agree. Changes to the list, cursor or modes increment a revision counter, except
 * restore, which copies the snapshot's value, and snapshot packs the whole state into a
 * QueueSnapshot that restore can load back. Ids in the history and the pool can go stale after
 * removals, so the code that reads them skips or purges ids no longer in the list.
 */
package com.jaldarel.musicplayermod.playlist.domain;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;
import java.util.stream.Collectors;

public final class PlaybackQueue {

    /**
     * Source of every shuffle draw; passing a seeded generator to the second constructor makes the
     * draws repeatable.
     */
    private final RandomGenerator random;
    /**
     * Sequential play order, in enqueue order; the same track enqueued twice gives two distinct
     * entries with separate ids.
     */
    private final List<QueueEntry> entries = new ArrayList<>();
    /**
     * History stack: select pushes the outgoing current id onto the end and selectPrevious pops
     * from the end, so the newest id is last.
     */
    private final Deque<UUID> previousEntryIds = new ArrayDeque<>();
    /**
     * In shuffle, ids not yet played since the last rebuild, excluding the current one. Next picks
     * are drawn at random from anywhere in it, so its order only affects what snapshot lists as
     * upcoming.
     */
    private final Deque<UUID> shuffledUpcomingIds = new ArrayDeque<>();
    /**
     * The pick made by previewNextShuffled, kept until a selection or a pool change so that
     * repeated previews and the next selectNext land on the same entry.
     */
    private UUID reservedShuffledNextId;
    /**
     * Null means nothing is selected; selectNext then starts over through selectInitial.
     */
    private UUID currentEntryId;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private boolean shuffleEnabled;
    private long revision;

    public PlaybackQueue() {
        this(RandomGenerator.getDefault());
    }

    public PlaybackQueue(RandomGenerator random) {
        this.random = Objects.requireNonNull(random, "random");
    }

    /**
     * Appends at the end of the sequential order; with shuffle on, the new id also joins the pool
     * at a random slot, so it can come up before entries already waiting.
     */
    public QueueEntry enqueue(MediaTrack track) {
        QueueEntry entry = QueueEntry.create(Objects.requireNonNull(track, "track"));
        entries.add(entry);
        if (shuffleEnabled && !entry.id().equals(currentEntryId)) {
            insertAtRandomPosition(shuffledUpcomingIds, entry.id());
        }
        revision++;
        return entry;
    }

    /**
     * Each track goes through enqueue, so revision rises once per track, and a null element throws
     * after the earlier tracks are already queued.
     */
    public List<QueueEntry> enqueueAll(Collection<MediaTrack> tracks) {
        Objects.requireNonNull(tracks, "tracks");
        List<QueueEntry> created = new ArrayList<>();
        for (MediaTrack track : tracks) {
            created.add(enqueue(Objects.requireNonNull(track, "tracks must not contain null")));
        }
        return List.copyOf(created);
    }

    /**
     * Drops all entries, history, pool and cursor but keeps the repeat and shuffle settings; with
     * shuffle on, the pool is rebuilt from every new entry, since none is current.
     */
    public QueueSnapshot replaceAll(Collection<MediaTrack> tracks) {
        Objects.requireNonNull(tracks, "tracks");
        entries.clear();
        previousEntryIds.clear();
        shuffledUpcomingIds.clear();
        reservedShuffledNextId = null;
        currentEntryId = null;
        for (MediaTrack track : tracks) {
            entries.add(QueueEntry.create(Objects.requireNonNull(track, "tracks must not contain null")));
        }
        if (shuffleEnabled) {
            rebuildShuffleOrder();
        }
        revision++;
        return snapshot();
    }

    public QueueSnapshot clear() {
        entries.clear();
        previousEntryIds.clear();
        shuffledUpcomingIds.clear();
        reservedShuffledNextId = null;
        currentEntryId = null;
        revision++;
        return snapshot();
    }

    /**
     * An unknown id returns empty and leaves revision unchanged. Removing the current entry leaves
     * no cursor, so the next selectNext starts again from selectInitial.
     */
    public Optional<QueueEntry> remove(UUID entryId) {
        Objects.requireNonNull(entryId, "entryId");
        Optional<QueueEntry> found = find(entryId);
        if (found.isEmpty()) {
            return Optional.empty();
        }
        entries.remove(found.get());
        previousEntryIds.removeIf(entryId::equals);
        shuffledUpcomingIds.removeIf(entryId::equals);
        if (entryId.equals(reservedShuffledNextId)) {
            reservedShuffledNextId = null;
        }
        if (entryId.equals(currentEntryId)) {
            currentEntryId = null;
        }
        revision++;
        return found;
    }

    public List<QueueEntry> removeAll(Collection<UUID> entryIds) {
        // Set.copyOf collapses duplicate ids and throws on a null id; if no id matches, nothing
        // changes and revision stays.
        Set<UUID> normalizedIds = Set.copyOf(Objects.requireNonNull(entryIds, "entryIds"));
        if (normalizedIds.isEmpty()) {
            return List.of();
        }

        List<QueueEntry> removed = entries.stream()
                .filter(entry -> normalizedIds.contains(entry.id()))
                .toList();
        if (removed.isEmpty()) {
            return List.of();
        }

        entries.removeIf(entry -> normalizedIds.contains(entry.id()));
        previousEntryIds.removeIf(normalizedIds::contains);
        shuffledUpcomingIds.removeIf(normalizedIds::contains);
        if (reservedShuffledNextId != null && normalizedIds.contains(reservedShuffledNextId)) {
            reservedShuffledNextId = null;
        }
        if (currentEntryId != null && normalizedIds.contains(currentEntryId)) {
            currentEntryId = null;
        }
        revision++;
        return List.copyOf(removed);
    }

    /**
     * Jumps to an entry and records the one being left in history; an unknown id throws
     * IllegalArgumentException.
     */
    public QueueEntry select(UUID entryId) {
        return select(entryId, true);
    }

    /**
     * Returns the current entry unchanged if one is set. Otherwise it picks the first entry, or
     * with shuffle a random id from the pool; ensureShuffleOrder refills an empty pool when
     * nothing is current, so that draw cannot fail here.
     */
    public Optional<QueueEntry> selectInitial() {
        if (entries.isEmpty()) {
            return Optional.empty();
        }
        if (currentEntryId != null) {
            return find(currentEntryId);
        }
        UUID selectedId;
        if (shuffleEnabled) {
            ensureShuffleOrder();
            selectedId = takeRandomShuffledUpcomingId();
        } else {
            selectedId = entries.getFirst().id();
        }
        return Optional.of(select(selectedId, false));
    }

    /**
     * Resets history and pool but keeps entries and modes, then starts as if nothing were current:
     * the first entry, or a random draw from a freshly rebuilt pool that covers every entry.
     */
    public Optional<QueueEntry> restartFromBeginning() {
        if (entries.isEmpty()) {
            return Optional.empty();
        }
        previousEntryIds.clear();
        shuffledUpcomingIds.clear();
        reservedShuffledNextId = null;
        currentEntryId = null;
        if (shuffleEnabled) {
            rebuildShuffleOrder();
            return Optional.of(select(takeRandomShuffledUpcomingId(), false));
        }
        return Optional.of(select(entries.getFirst().id(), false));
    }

    public Optional<QueueEntry> selectNext() {
        if (entries.isEmpty()) {
            return Optional.empty();
        }
        if (currentEntryId == null) {
            return selectInitial();
        }
        // Repeat ONE returns the same entry without bumping revision or touching history.
        if (repeatMode == RepeatMode.ONE) {
            return find(currentEntryId);
        }
        return shuffleEnabled ? selectNextShuffled() : selectNextSequential();
    }

    public Optional<QueueEntry> selectPrevious() {
        UUID previousId = pollExistingPreviousId();
        if (previousId != null) {
            // rememberPrevious is false so stepping back does not push the entry we came from.
            // Repeated presses walk further back, with shuffle on or off.
            return Optional.of(select(previousId, false));
        }
        // With shuffle on and no history left, "previous" is another random forward pick.
        if (shuffleEnabled) {
            return selectNextShuffled();
        }
        return selectPreviousSequentialFallback();
    }

    public void setRepeatMode(RepeatMode nextRepeatMode) {
        Objects.requireNonNull(nextRepeatMode, "nextRepeatMode");
        // Revision changes only on an actual mode change.
        if (repeatMode != nextRepeatMode) {
            repeatMode = nextRepeatMode;
            revision++;
        }
    }

    /**
     * Toggling either way discards the pool and the reservation; turning shuffle on builds a new
     * pool of every entry except the current one, while history is kept.
     */
    public void setShuffleEnabled(boolean enabled) {
        if (shuffleEnabled == enabled) {
            return;
        }
        shuffleEnabled = enabled;
        shuffledUpcomingIds.clear();
        reservedShuffledNextId = null;
        if (enabled) {
            rebuildShuffleOrder();
        }
        revision++;
    }

    public boolean isCurrent(UUID entryId) {
        return Objects.requireNonNull(entryId, "entryId").equals(currentEntryId);
    }

    public QueueSnapshot restore(QueueSnapshot restored) {
        // Duplicate ids are rejected before anything is cleared. Previous entries must belong to
        // the restored list and keep their order, oldest first.
        Objects.requireNonNull(restored, "restored");
        Map<UUID, QueueEntry> restoredById = new HashMap<>();
        for (QueueEntry entry : restored.entries()) {
            if (restoredById.put(entry.id(), entry) != null) {
                throw new IllegalArgumentException("queue entry ids must be unique");
            }
        }

        entries.clear();
        entries.addAll(restored.entries());
        previousEntryIds.clear();
        shuffledUpcomingIds.clear();
        reservedShuffledNextId = null;
        currentEntryId = restored.currentEntry().map(QueueEntry::id).orElse(null);
        repeatMode = restored.repeatMode();
        shuffleEnabled = restored.shuffleEnabled();
        for (QueueEntry entry : restored.previousEntries()) {
            if (!restoredById.containsKey(entry.id())) {
                throw new IllegalArgumentException("previous entry must belong to queue: " + entry.id());
            }
            previousEntryIds.addLast(entry.id());
        }
        // Outside shuffle the stored upcoming list is not read, because sequential upcoming is
        // derived from the cursor's position in entries.
        if (shuffleEnabled) {
            // The stored upcoming list represents the active shuffled playback order.
            // Preserve it instead of rebuilding the order.
            Set<UUID> seen = new HashSet<>();
            for (QueueEntry entry : restored.upcomingEntries()) {
                if (!restoredById.containsKey(entry.id())) {
                    throw new IllegalArgumentException("upcoming entry must belong to queue: " + entry.id());
                }
                // Skipping duplicates and the current id keeps the pool's invariant of unique,
                // non-current ids.
                if (!entry.id().equals(currentEntryId) && seen.add(entry.id())) {
                    shuffledUpcomingIds.addLast(entry.id());
                }
            }
        }
        revision = restored.revision();
        return snapshot();
    }

    /**
     * A current id that no longer matches any entry yields an empty current.
     */
    public QueueSnapshot snapshot() {
        Optional<QueueEntry> current = currentEntryId == null ? Optional.empty() : find(currentEntryId);
        return new QueueSnapshot(
                List.copyOf(entries),
                current,
                upcomingEntries(current),
                previousEntries(),
                repeatMode,
                shuffleEnabled,
                revision
        );
    }

    /**
     * Central cursor move used by every selection. History gets the outgoing id only when asked,
     * and only when a current entry exists, still exists in the list and differs from the target,
     * so reselecting the current entry never duplicates history. The target also leaves the
     * shuffle pool, and any reservation is dropped.
     */
    private QueueEntry select(UUID entryId, boolean rememberPrevious) {
        QueueEntry selected = find(entryId)
                .orElseThrow(() -> new IllegalArgumentException("Queue entry does not exist: " + entryId));
        if (rememberPrevious && currentEntryId != null
                && !currentEntryId.equals(entryId) && find(currentEntryId).isPresent()) {
            previousEntryIds.addLast(currentEntryId);
        }
        currentEntryId = entryId;
        shuffledUpcomingIds.removeIf(entryId::equals);
        reservedShuffledNextId = null;
        revision++;
        return selected;
    }

    /**
     * Without history, steps to the entry just before current in list order; returns empty when
     * nothing is current, or when current is first (index 0) or missing (-1).
     */
    private Optional<QueueEntry> selectPreviousSequentialFallback() {
        if (currentEntryId == null) {
            return Optional.empty();
        }
        int currentIndex = indexOf(currentEntryId);
        if (currentIndex <= 0) {
            return Optional.empty();
        }
        return Optional.of(select(entries.get(currentIndex - 1).id(), false));
    }

    private Optional<QueueEntry> selectNextSequential() {
        int currentIndex = indexOf(currentEntryId);
        if (currentIndex < 0) {
            // The current entry disappeared. Fall back to deterministic first-playable
            // selection so the music continues instead of stopping on queue mutation.
            currentEntryId = null;
            return selectInitial();
        }
        if (currentIndex + 1 < entries.size()) {
            return Optional.of(select(entries.get(currentIndex + 1).id(), true));
        }
        // Example: with entries [A, B, C] and C current, repeat ALL wraps to A, while repeat OFF
        // returns empty and leaves C current.
        if (repeatMode == RepeatMode.ALL) {
            return Optional.of(select(entries.getFirst().id(), true));
        }
        return Optional.empty();
    }

    /**
     * Takes the previewed pick, so that selectNext plays exactly what previewNextShuffled last
     * showed, then moves to it with history recorded.
     */
    private Optional<QueueEntry> selectNextShuffled() {
        Optional<QueueEntry> candidate = previewNextShuffled();
        if (candidate.isEmpty()) {
            return Optional.empty();
        }
        UUID nextId = candidate.orElseThrow().id();
        shuffledUpcomingIds.remove(nextId);
        reservedShuffledNextId = null;
        return Optional.of(select(nextId, true));
    }

    /**
     * Returns the entry the next shuffled step will play and reserves it; calling again returns
     * the same entry while it stays in the pool. It can purge or rebuild the pool but does not
     * bump revision.
     */
    public Optional<QueueEntry> previewNextShuffled() {
        if (!shuffleEnabled || entries.isEmpty()) {
            return Optional.empty();
        }
        ensureShuffleOrder();
        if (shuffledUpcomingIds.isEmpty()) {
            // Pool exhausted: repeat OFF ends playback, while repeat ALL reshuffles every entry
            // except the current one.
            if (repeatMode != RepeatMode.ALL) {
                return Optional.empty();
            }
            rebuildShuffleOrder();
            // An empty rebuilt pool means the current entry is the only one, so it plays again;
            // for example, a single entry with repeat ALL.
            if (shuffledUpcomingIds.isEmpty()) {
                return find(currentEntryId);
            }
        }
        if (reservedShuffledNextId == null
                || !shuffledUpcomingIds.contains(reservedShuffledNextId)) {
            List<UUID> candidates = new ArrayList<>(shuffledUpcomingIds);
            // The random index works on a list copy because a Deque has no positional access.
            reservedShuffledNextId = candidates.get(random.nextInt(candidates.size()));
        }
        return find(reservedShuffledNextId);
    }

    /**
     * Purges stale ids, then rebuilds only when nothing is current and nothing is pending, as on a
     * fresh start; an empty pool mid-play is left for previewNextShuffled to handle by repeat
     * mode.
     */
    private void ensureShuffleOrder() {
        removeUnknownOrCurrentShuffleIds();
        if (currentEntryId == null && shuffledUpcomingIds.isEmpty() && !entries.isEmpty()) {
            rebuildShuffleOrder();
        }
    }

    /**
     * Draws ids one at a time at a random index and appends them, giving a random permutation of
     * every entry except the current one; three candidates take three draws with bounds 3, 2 and
     * 1.
     */
    private void rebuildShuffleOrder() {
        List<UUID> candidates = entries.stream()
                .map(QueueEntry::id)
                .filter(identifier -> !identifier.equals(currentEntryId))
                .collect(Collectors.toCollection(ArrayList::new));
        shuffledUpcomingIds.clear();
        reservedShuffledNextId = null;
        while (!candidates.isEmpty()) {
            shuffledUpcomingIds.addLast(candidates.remove(random.nextInt(candidates.size())));
        }
    }

    /**
     * Callers must ensure the pool is not empty. Both callers run it right after a purge or a
     * rebuild, so the id occurs once and remove(Object) takes it out.
     */
    private UUID takeRandomShuffledUpcomingId() {
        if (shuffledUpcomingIds.isEmpty()) {
            throw new IllegalStateException("shuffle order must not be empty");
        }
        List<UUID> candidates = new ArrayList<>(shuffledUpcomingIds);
        UUID selected = candidates.get(random.nextInt(candidates.size()));
        shuffledUpcomingIds.remove(selected);
        reservedShuffledNextId = null;
        return selected;
    }

    private void insertAtRandomPosition(Deque<UUID> values, UUID entryId) {
        List<UUID> reordered = new ArrayList<>(values);
        // The bound is size + 1 so the id can also land after the last element; with 3 ids in the
        // pool the slot is one of 0 to 3.
        reordered.add(random.nextInt(reordered.size() + 1), entryId);
        values.clear();
        values.addAll(reordered);
    }

    /**
     * Keeps the pool to ids still in entries and not current, each once, keeping the first
     * occurrence; a reservation that got purged is cleared so the next preview draws again.
     */
    private void removeUnknownOrCurrentShuffleIds() {
        Set<UUID> validIds = new HashSet<>();
        for (QueueEntry entry : entries) {
            if (!entry.id().equals(currentEntryId)) {
                validIds.add(entry.id());
            }
        }
        shuffledUpcomingIds.removeIf(identifier -> !validIds.contains(identifier));
        Set<UUID> seen = new HashSet<>();
        shuffledUpcomingIds.removeIf(identifier -> !seen.add(identifier));
        if (reservedShuffledNextId != null && !shuffledUpcomingIds.contains(reservedShuffledNextId)) {
            reservedShuffledNextId = null;
        }
    }

    /**
     * With shuffle, the pool is listed in stored order, although the next pick is drawn at random
     * from it. Sequentially, upcoming is everything after current, the whole list when nothing is
     * current, and empty when current is last or missing.
     */
    private List<QueueEntry> upcomingEntries(Optional<QueueEntry> current) {
        if (shuffleEnabled) {
            return idsToEntries(shuffledUpcomingIds);
        }
        if (current.isEmpty()) {
            return List.copyOf(entries);
        }
        int index = indexOf(current.get().id());
        if (index < 0 || index + 1 >= entries.size()) {
            return List.of();
        }
        return List.copyOf(entries.subList(index + 1, entries.size()));
    }

    /**
     * Oldest first, skipping ids whose entries were removed after they were recorded.
     */
    private List<QueueEntry> previousEntries() {
        List<QueueEntry> previous = new ArrayList<>();
        for (UUID entryId : previousEntryIds) {
            find(entryId).ifPresent(previous::add);
        }
        return List.copyOf(previous);
    }

    /**
     * Builds the id map once, so resolving the ids costs one pass each rather than a scan per id;
     * unknown ids are dropped.
     */
    private List<QueueEntry> idsToEntries(Collection<UUID> identifiers) {
        Map<UUID, QueueEntry> byId = new HashMap<>();
        for (QueueEntry entry : entries) {
            byId.put(entry.id(), entry);
        }
        List<QueueEntry> resolved = new ArrayList<>();
        for (UUID identifier : identifiers) {
            QueueEntry entry = byId.get(identifier);
            if (entry != null) {
                resolved.add(entry);
            }
        }
        return List.copyOf(resolved);
    }

    /**
     * Pops from the newest end, discarding ids whose entries were removed, until one still exists;
     * the returned id has left the history.
     */
    private UUID pollExistingPreviousId() {
        while (!previousEntryIds.isEmpty()) {
            UUID candidate = previousEntryIds.removeLast();
            if (find(candidate).isPresent()) {
                return candidate;
            }
        }
        return null;
    }

    private int indexOf(UUID entryId) {
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).id().equals(entryId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Linear scan; a null id counts as absent, which lets callers pass an unset current id.
     */
    private Optional<QueueEntry> find(UUID entryId) {
        if (entryId == null) {
            return Optional.empty();
        }
        return entries.stream().filter(entry -> entry.id().equals(entryId)).findFirst();
    }
}
