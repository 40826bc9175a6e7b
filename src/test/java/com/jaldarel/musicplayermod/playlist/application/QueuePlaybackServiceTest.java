/*
 * Exercises QueuePlaybackService over a real ffmpeg-backed player, a SQLite queue store and track
 * resolution through the yt-dlp discovery service. Tests enqueue generated sine-tone WAV files,
 * issue commands, and then check the current entry in the snapshot, the player state, the queue
 * events and the playback history. Restart tests close a service and its storage, open the same
 * database file again and build a new service on a fresh PlaybackQueue, so everything restored
 * comes from persistence. Every service, storage and player created is recorded and shut down
 * after each test. ffmpeg must be on the PATH.
 */
package com.jaldarel.musicplayermod.playlist.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegExecutableResolver;
import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegJavaSoundAudioBackendFactory;
import com.jaldarel.musicplayermod.client.service.MediaDiscoveryQueueTrackResolver;
import com.jaldarel.musicplayermod.core.application.AudioBackendRegistry;
import com.jaldarel.musicplayermod.core.application.DefaultAudioEngine;
import com.jaldarel.musicplayermod.core.application.PlayerService;
import com.jaldarel.musicplayermod.core.application.RoutingAudioBackend;
import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.media.ytdlp.application.YtDlpMediaIntegration;
import com.jaldarel.musicplayermod.media.ytdlp.application.YtDlpMediaIntegrationFactory;
import com.jaldarel.musicplayermod.playlist.domain.PlaybackHistoryEntry;
import com.jaldarel.musicplayermod.playlist.domain.PlaybackQueue;
import com.jaldarel.musicplayermod.playlist.domain.QueueEntry;
import com.jaldarel.musicplayermod.playlist.domain.QueueSnapshot;
import com.jaldarel.musicplayermod.playlist.domain.RepeatMode;
import com.jaldarel.musicplayermod.playlist.event.QueueEvent;
import com.jaldarel.musicplayermod.playlist.event.QueueEventType;
import com.jaldarel.musicplayermod.playlist.exception.QueueClosedException;
import com.jaldarel.musicplayermod.storage.sqlite.SqliteStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The queue as MusicPlayerClientServices joins it: SqliteStorage, the ffmpeg playback engine and a
 * QueuePlaybackService on both, resolving tracks through MediaDiscoveryQueueTrackResolver.
 */
class QueuePlaybackServiceTest {

    @TempDir
    Path dir;

    /**
     * These lists track what each test creates, so closeAll can shut everything down even after a
     * failed assertion.
     */
    private final List<QueuePlaybackService> queues = new ArrayList<>();
    private final List<SqliteStorage> storages = new ArrayList<>();
    private final List<PlayerService> players = new ArrayList<>();
    private final YtDlpMediaIntegration mediaIntegration = YtDlpMediaIntegrationFactory.create();
    /**
     * A thread-safe list, because queue events may arrive on other threads while the test reads or
     * clears the list.
     */
    private final List<QueueEvent> events = new CopyOnWriteArrayList<>();

    @AfterEach
    void closeAll() {
        // Queues are shut down first, while the storages and players they use are still open.
        queues.forEach(queue -> await(queue.shutdown()));
        storages.forEach(storage -> await(storage.shutdown()));
        players.forEach(player -> await(player.shutdown()));
        await(mediaIntegration.shutdown());
    }

    @Test
    void queueCommandsPlayAdvanceByThemselvesAndRecordHistory() throws Exception {
        PlayerService player = player();
        QueuePlaybackService queue = queueService(player, open(), QueuePlaybackService.DEFAULT_PLAYBACK_HISTORY_LIMIT);
        // Twenty-second tones do not end while the commands run, so only explicit commands move
        // the queue.
        List<QueueEntry> entries = await(queue.enqueueAll(List.of(tone("a", 20), tone("b", 20), tone("c", 20)))).entries();
        QueueEntry a = entries.get(0);
        QueueEntry b = entries.get(1);
        QueueEntry c = entries.get(2);

        assertEquals("a", await(queue.start()).orElseThrow().track().title());
        assertEquals(PlaybackState.PLAYING, player.currentSession().orElseThrow().state());
        // skipNext moves from a to b, and skipPrevious returns to a.
        assertEquals(b, playedEntry(queue.skipNext(), queue));
        assertEquals(a, playedEntry(queue.skipPrevious(), queue));

        await(queue.setRepeatMode(RepeatMode.ONE));
        // Under RepeatMode.ONE, skipNext stays on a.
        assertEquals(a, playedEntry(queue.skipNext(), queue));
        await(queue.playEntry(c.id()));
        await(queue.setRepeatMode(RepeatMode.ALL));
        // From the last entry c, RepeatMode.ALL wraps around to a.
        assertEquals(a, playedEntry(queue.skipNext(), queue));
        await(queue.playEntry(c.id()));
        await(queue.setRepeatMode(RepeatMode.OFF));
        // With repeat off, skipping past the last entry returns empty and raises QUEUE_FINISHED.
        assertTrue(await(queue.skipNext()).isEmpty());
        assertTrue(events.stream().anyMatch(event -> event.type() == QueueEventType.QUEUE_FINISHED));

        // Shuffle from a: the other two entries come once each, in some order, then the round ends.
        await(queue.playEntry(a.id()));
        await(queue.setShuffleEnabled(true));
        QueueEntry first = playedEntry(queue.skipNext(), queue);
        QueueEntry second = playedEntry(queue.skipNext(), queue);
        assertEquals(Set.of(b, c), Set.of(first, second));
        // Once both other entries have played, the shuffled round is over and skipNext returns
        // empty because repeat is off.
        assertTrue(await(queue.skipNext()).isEmpty());
        await(queue.setShuffleEnabled(false));

        await(queue.stop());
        // After stop, the session remains but its state is STOPPED.
        assertEquals(PlaybackState.STOPPED, player.currentSession().orElseThrow().state());
        // Removing b leaves a and c, in their original order.
        assertEquals(List.of(a, c), await(queue.remove(b.id())).entries());
        // The queue now holds a, c, d, e, so entries 2 and 3 are the new d and e.
        List<QueueEntry> added = await(queue.enqueueAll(List.of(tone("d", 1), tone("e", 1)))).entries().subList(2, 4);
        // Removing a, c and d in one call leaves only e.
        assertEquals(List.of(added.get(1)), await(queue.removeAll(List.of(a.id(), c.id(), added.get(0).id()))).entries());
        assertTrue(await(queue.clearQueue()).entries().isEmpty());

        // Two short tones: the queue moves to the second by itself and finishes after it.
        events.clear();
        List<QueueEntry> shortEntries = await(queue.enqueueAll(List.of(tone("s1", 0.3), tone("s2", 0.3)))).entries();
        await(queue.start());
        waitFor(() -> events.stream().anyMatch(event -> event.type() == QueueEventType.QUEUE_FINISHED));
        // After the queue finishes, the last entry stays current.
        assertEquals(shortEntries.get(1), await(queue.snapshot()).currentEntry().orElseThrow());
        List<PlaybackHistoryEntry> history = await(queue.playbackHistory()).entries();
        // History lists the newest play first: s2, then s1.
        assertEquals(List.of(shortEntries.get(1).id(), shortEntries.get(0).id()),
                history.subList(0, 2).stream().map(PlaybackHistoryEntry::queueEntryId).toList());
    }

    @Test
    void queueAndHistoryAreRestoredFromTheDatabaseAfterRestart() throws Exception {
        PlayerService player = player();
        SqliteStorage storage = open();
        QueuePlaybackService queue = queueService(player, storage, QueuePlaybackService.DEFAULT_PLAYBACK_HISTORY_LIMIT);
        await(queue.enqueueAll(List.of(tone("a", 20), tone("b", 20), tone("c", 20), tone("d", 20))));
        await(queue.start());
        await(queue.skipNext());
        // Repeat and shuffle are set before the snapshot, so the restored state must carry them
        // too.
        await(queue.setRepeatMode(RepeatMode.ALL));
        await(queue.setShuffleEnabled(true));
        QueueSnapshot before = await(queue.snapshot());
        List<PlaybackHistoryEntry> historyBefore = await(queue.playbackHistory()).entries();
        // The queue and its storage are closed as they would be on exit; close also removes the
        // storage from the cleanup list.
        await(queue.shutdown());
        close(storage);

        // A command after shutdown is refused.
        CompletionException closed = assertThrows(CompletionException.class, () -> await(queue.enqueue(before.entries().getFirst().track())));
        // await rethrows the future's failure as CompletionException, and its cause is the
        // refusal.
        assertInstanceOf(QueueClosedException.class, closed.getCause());

        events.clear();
        // Same player, reopened database, fresh PlaybackQueue: only what was persisted can carry
        // over.
        QueuePlaybackService restarted = queueService(player, open(), QueuePlaybackService.DEFAULT_PLAYBACK_HISTORY_LIMIT);
        await(restarted.restoreFromPersistence());
        // The whole restored snapshot must equal the one taken before shutdown.
        assertEquals(before, await(restarted.snapshot()));
        // Two entries: a from start and b from the skip.
        assertEquals(2, historyBefore.size());
        assertEquals(historyBefore, await(restarted.playbackHistory()).entries());
        // The last event is the restore notice, and it names the restored current entry.
        QueueEvent restored = events.getLast();
        assertEquals(QueueEventType.PERSISTENCE_RESTORED, restored.type());
        assertEquals(before.currentEntry(), restored.affectedEntry());
    }

    @Test
    void historyKeepsOnlyTheNewestEntriesUpToItsLimit() throws Exception {
        PlayerService player = player();
        SqliteStorage storage = open();
        // The service keeps at most two history entries.
        QueuePlaybackService queue = queueService(player, storage, 2);
        List<QueueEntry> entries = await(queue.enqueueAll(List.of(tone("a", 20), tone("b", 20), tone("c", 20)))).entries();
        await(queue.start());
        await(queue.skipNext());
        await(queue.skipNext());
        List<PlaybackHistoryEntry> history = await(queue.playbackHistory()).entries();
        // Three plays with a limit of two keep c and b, newest first; a is dropped.
        assertEquals(List.of(entries.get(2).id(), entries.get(1).id()),
                history.stream().map(PlaybackHistoryEntry::queueEntryId).toList());
        await(queue.shutdown());
        close(storage);

        // A longer stored history is cut to the limit of the service that restores it.
        QueuePlaybackService small = queueService(player, open(), 1);
        // Restoring under a limit of 1 cuts the two stored entries down to the newest one, c.
        await(small.restoreFromPersistence());
        assertEquals(List.of(entries.get(2).id()),
                await(small.playbackHistory()).entries().stream().map(PlaybackHistoryEntry::queueEntryId).toList());
    }

    private PlayerService player() {
        // A single ffmpeg backend, located through the system default, is registered and is the
        // only one the routing backend can choose.
        AudioBackendRegistry registry = new AudioBackendRegistry();
        registry.register(new FfmpegJavaSoundAudioBackendFactory(FfmpegExecutableResolver.systemDefault()));
        DefaultAudioEngine engine = new DefaultAudioEngine(
                new RoutingAudioBackend(List.of(registry.create(FfmpegJavaSoundAudioBackendFactory.BACKEND_ID))));
        PlayerService player = new PlayerService(engine);
        players.add(player);
        return player;
    }

    private SqliteStorage open() {
        // Every open uses the same file, so a later open reads what an earlier storage wrote.
        SqliteStorage storage = SqliteStorage.open(dir.resolve("config/jaldarel/music-player.db"));
        storages.add(storage);
        return storage;
    }

    private void close(SqliteStorage storage) {
        // Removed from the list first so that closeAll does not shut it down a second time.
        storages.remove(storage);
        await(storage.shutdown());
    }

    private QueuePlaybackService queueService(PlayerService player, SqliteStorage storage, int historyLimit) {
        // Each service gets a new PlaybackQueue, so queue state reaches a restarted service only
        // through storage.queueState().
        QueuePlaybackService queue = new QueuePlaybackService(
                player, new PlaybackQueue(), storage.queueState(),
                new MediaDiscoveryQueueTrackResolver(mediaIntegration.discoveryService()), historyLimit);
        // Every service reports into the shared events list.
        queue.addQueueListener(events::add);
        queues.add(queue);
        return queue;
    }

    private MediaTrack tone(String name, double seconds) throws Exception {
        Path file = dir.resolve(name + ".wav");
        // Generates a 440 Hz sine tone of the given length. -y overwrites any existing file, and
        // stderr is merged into stdout so a failure shows ffmpeg's message.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=" + seconds, file.toString())
                .redirectErrorStream(true).start();
        // ffmpeg must exit with 0; otherwise its captured output becomes the failure message.
        assertEquals(0, process.waitFor(), new String(process.getInputStream().readAllBytes()));
        return MediaTrack.builder(MediaSource.localFile(file)).title(name).artist("").build();
    }

    private static QueueEntry playedEntry(CompletionStage<?> command, QueuePlaybackService queue) throws Exception {
        Object result = await(command);
        // An empty Optional result means the command selected nothing, which fails the test.
        assertNotEquals(Optional.empty(), result);
        // The played entry is read back from the queue snapshot rather than from the command's own
        // result.
        return await(queue.snapshot()).currentEntry().orElseThrow();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Waits up to 15 seconds. A failed stage is rethrown as CompletionException carrying the
     * original cause, so tests can check its type; timeouts and interrupts become
     * IllegalStateException. Because it throws only unchecked exceptions, it can run inside the
     * forEach lambdas in closeAll.
     */
    private static <T> T await(CompletionStage<T> stage) {
        try {
            return stage.toCompletableFuture().get(15, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            throw new CompletionException(failure.getCause());
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }
}
