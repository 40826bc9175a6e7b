/*
 * Tests PlaybackQueue on its own, without a player or storage. It covers selection order under
 * each repeat mode, walking back with selectPrevious, removing the current entry, and shuffle
 * rounds that include entries added mid-round. Shuffle runs repeat over twenty fixed Random seeds,
 * so each order is reproducible while several different orders are covered.
 */
package com.jaldarel.musicplayermod.playlist.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PlaybackQueueTest {

    @Test
    void sequentialOrderFollowsTheRepeatModeAndPreviousWalksBackThroughHistory() {
        PlaybackQueue queue = new PlaybackQueue();
        List<QueueEntry> entries = queue.enqueueAll(List.of(track("a"), track("b"), track("c")));
        QueueEntry a = entries.get(0);
        QueueEntry b = entries.get(1);
        QueueEntry c = entries.get(2);

        // With repeat off, the queue stops after c and keeps c as the current entry.
        assertEquals(List.of(a, b, c), List.of(next(queue), next(queue), next(queue)));
        assertEquals(Optional.empty(), queue.selectNext());
        assertEquals(Optional.of(c), queue.snapshot().currentEntry());

        queue.setRepeatMode(RepeatMode.ALL);
        // Repeat ALL wraps from c to a, and the three earlier selections remain in the previous
        // list.
        assertEquals(a, next(queue));
        assertEquals(List.of(a, b, c), queue.snapshot().previousEntries());

        queue.setRepeatMode(RepeatMode.ONE);
        long revision = queue.snapshot().revision();
        assertEquals(a, next(queue));
        // Selecting the same entry again under ONE leaves the revision unchanged.
        assertEquals(revision, queue.snapshot().revision());

        queue.setRepeatMode(RepeatMode.OFF);
        // selectPrevious walks the history back through c, b and a, then runs out.
        assertEquals(c, queue.selectPrevious().orElseThrow());
        assertEquals(b, queue.selectPrevious().orElseThrow());
        assertEquals(a, queue.selectPrevious().orElseThrow());
        assertEquals(Optional.empty(), queue.selectPrevious());

        // Removing the current entry makes the next step start again from the first entry.
        queue.select(b.id());
        // b is current when it is removed, so the queue has no current entry afterwards.
        queue.remove(b.id());
        assertEquals(Optional.empty(), queue.snapshot().currentEntry());
        assertEquals(a, next(queue));
    }

    @Test
    void shufflePlaysEveryEntryOnceARoundAndRepeatAllStartsANewRound() {
        for (int seed = 0; seed < 20; seed++) {
            // A seeded Random makes each shuffle order reproducible.
            PlaybackQueue queue = new PlaybackQueue(new Random(seed));
            List<QueueEntry> entries = queue.enqueueAll(List.of(track("a"), track("b"), track("c"), track("d")));
            queue.setShuffleEnabled(true);
            QueueEntry first = next(queue);
            // An entry added mid-round still comes in this round.
            QueueEntry late = queue.enqueue(track("e"));

            Set<QueueEntry> played = new HashSet<>(Set.of(first));
            for (int step = 0; step < 4; step++) {
                // The preview must name exactly the entry that the next selection returns.
                Optional<QueueEntry> preview = queue.previewNextShuffled();
                QueueEntry picked = next(queue);
                assertEquals(preview.orElseThrow(), picked);
                // Set.add returns false when an entry repeats within the round.
                assertTrue(played.add(picked), "entry played twice in one round");
            }
            assertTrue(played.contains(late));
            // Five plays: the four original entries plus e, which was added after the first pick.
            assertEquals(5, played.size());
            assertTrue(played.containsAll(entries));
            // With repeat off, the round is over and nothing more is selected.
            assertEquals(Optional.empty(), queue.selectNext());

            queue.setRepeatMode(RepeatMode.ALL);
            QueueEntry last = queue.snapshot().currentEntry().orElseThrow();
            QueueEntry newRound = next(queue);
            // The new round does not begin with the entry that ended the previous one.
            assertNotEquals(last, newRound);
            // Previous under shuffle walks back through what played.
            assertEquals(last, queue.selectPrevious().orElseThrow());
            // The entry stepped back to must not also be listed as upcoming.
            assertFalse(queue.snapshot().upcomingEntries().contains(queue.snapshot().currentEntry().orElseThrow()));
        }
    }

    private static QueueEntry next(PlaybackQueue queue) {
        return queue.selectNext().orElseThrow();
    }

    private static MediaTrack track(String title) {
        // Tracks differ only by title and path, and no file is created for them.
        return MediaTrack.builder(MediaSource.localFile(Path.of(title + ".ogg"))).title(title).artist("").build();
    }
}
