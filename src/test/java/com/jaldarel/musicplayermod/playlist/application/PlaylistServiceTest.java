/*
 * Drives PlaylistService over SqliteStorage through create, rename, add, remove, move and delete,
 * then reopens the same database file. A new service must read back the identical playlist. Tracks
 * carry headers, a duration and metadata, so equality after reopening covers all of those fields.
 * Renaming an unknown playlist must fail with PlaylistNotFoundException and leave stored data
 * unchanged.
 */
package com.jaldarel.musicplayermod.playlist.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.domain.PlaylistEntry;
import com.jaldarel.musicplayermod.playlist.exception.PlaylistNotFoundException;
import com.jaldarel.musicplayermod.storage.sqlite.SqliteStorage;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Playlists as MusicPlayerClientServices joins them: a PlaylistService on SqliteStorage.playlists(). */
class PlaylistServiceTest {

    @TempDir
    Path dir;

    @Test
    void playlistEditsAreReadBackAfterTheStorageIsReopened() throws Exception {
        // The same file is used for both opens, so the second storage reads what the first one
        // wrote.
        Path database = dir.resolve("config/jaldarel/music-player.db");
        SqliteStorage storage = SqliteStorage.open(database);
        PlaylistService service = new PlaylistService(storage.playlists());

        Playlist mix = await(service.create("Mix"));
        Playlist doomed = await(service.create("Doomed"));
        mix = await(service.rename(mix.id(), "Road Mix"));
        mix = await(service.addTracks(mix.id(), List.of(track("a"), track("b"), track("c"), track("d"))));
        mix = await(service.addTrack(mix.id(), track("e")));
        // Index 1 is b, so removing it leaves a c d e.
        mix = await(service.removeEntry(mix.id(), mix.entries().get(1).id()));
        // a c d e: move d up, then a down.
        mix = await(service.moveEntry(mix.id(), mix.entries().get(2).id(), 1));
        // After the first move the order is a d c e; moving a to index 1 gives d a c e.
        mix = await(service.moveEntry(mix.id(), mix.entries().get(0).id(), 1));
        assertEquals(List.of("d", "a", "c", "e"), titles(mix));
        // delete answers true for a playlist that existed; only Road Mix remains.
        assertTrue(await(service.delete(doomed.id())));
        // The service and the storage are both shut down and awaited before the same file is
        // opened again.
        await(service.shutdown());
        await(storage.shutdown());

        SqliteStorage reopened = SqliteStorage.open(database);
        try {
            PlaylistService again = new PlaylistService(reopened.playlists());
            // Record equality compares the whole playlist, so the name, entry ids, entry order and
            // every track field must survive the round trip.
            assertEquals(List.of(mix), await(again.findAll()));

            // Updating a playlist that does not exist fails and stores nothing.
            ExecutionException missing = assertThrows(ExecutionException.class,
                    () -> again.rename(UUID.randomUUID(), "Ghost").toCompletableFuture().get(5, TimeUnit.SECONDS));
            assertInstanceOf(PlaylistNotFoundException.class, missing.getCause());
            // A fresh service on the same storage still sees only the unchanged playlist, which
            // shows the failed rename stored nothing.
            assertEquals(List.of(mix), await(new PlaylistService(reopened.playlists()).findAll()));
        } finally {
            await(reopened.shutdown());
        }
    }

    private static MediaTrack track(String title) {
        // The header map, duration and metadata give the round trip non-default values to compare.
        return MediaTrack.builder(new MediaSource(URI.create("https://example.invalid/" + title + ".mp3"),
                        MediaSourceType.HTTP_URL, Map.of("Referer", "https://example.invalid/")))
                .title(title)
                .artist("Artist " + title)
                .duration(Duration.ofMillis(61_234))
                .metadata("provider", "http")
                .build();
    }

    private static List<String> titles(Playlist playlist) {
        return playlist.entries().stream().map(PlaylistEntry::track).map(MediaTrack::title).toList();
    }

    private static <T> T await(CompletionStage<T> stage) throws Exception {
        // The five-second bound makes a hung storage call fail the test instead of blocking it.
        return stage.toCompletableFuture().get(5, TimeUnit.SECONDS);
    }
}
