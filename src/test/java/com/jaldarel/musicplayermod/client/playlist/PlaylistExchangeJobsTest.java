/*
 * Runs the playlist import and export jobs against a real SQLite store, the yt-dlp integration's
 * discovery service and a music folder inside a temporary game folder. Exports are written and
 * parsed back to check entry order and file names. Imports from the import folder are checked for
 * playlist names, entry order and resolved sources. Rejected files are checked for their message
 * and for creating no playlist.
 */
package com.jaldarel.musicplayermod.client.playlist;

import com.jaldarel.musicplayermod.client.library.LocalMusicFolderService;
import com.jaldarel.musicplayermod.client.presentation.PlaybackFailureMessage;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.application.MediaDiscoveryService;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.ytdlp.application.YtDlpMediaIntegration;
import com.jaldarel.musicplayermod.media.ytdlp.application.YtDlpMediaIntegrationFactory;
import com.jaldarel.musicplayermod.playlist.application.PlaylistService;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.exchange.PlaylistExchangeFormat;
import com.jaldarel.musicplayermod.playlist.exchange.PlaylistExchangeParsers;
import com.jaldarel.musicplayermod.playlist.exchange.ImportedPlaylistEntry;
import com.jaldarel.musicplayermod.storage.sqlite.SqliteStorage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The playlist import/export jobs, wired as MusicPlayerViewModel and MusicPlayerClientServices wire them. */
class PlaylistExchangeJobsTest {
    // DirectHttpMediaProvider resolves a direct URL without fetching it, so nothing serves this.
    private static final String STREAM = "http://127.0.0.1/radio/stream.mp3";

    @TempDir
    Path gameDir;
    private Path music;
    private Path importDir;
    private SqliteStorage storage;
    private YtDlpMediaIntegration media;
    private PlaylistService playlists;
    private MediaDiscoveryService discovery;
    private PlaylistExchangeClientService exchange;

    @BeforeEach
    void wire() throws IOException {
        // The music folder, import folder and database all sit under config/jaldarel, so an import
        // entry such as ../../music/a.mp3 resolves from playlists/import to the music folder.
        Path config = gameDir.resolve("config/jaldarel");
        music = Files.createDirectories(config.resolve("music"));
        importDir = config.resolve("playlists/import");
        storage = SqliteStorage.open(config.resolve("music-player.db"));
        media = YtDlpMediaIntegrationFactory.create();
        discovery = media.discoveryService();
        playlists = new PlaylistService(storage.playlists());
        exchange = new PlaylistExchangeClientService(playlists, discovery, new LocalMusicFolderService(music));
        // One-byte files are enough to exist and be readable; gone.mp3, which the import test
        // names, is never written.
        Files.write(Files.createDirectories(music.resolve("sub")).resolve("b.ogg"), new byte[] {1});
        Files.write(music.resolve("a.mp3"), new byte[] {1});
    }

    @AfterEach
    void close() {
        exchange.close();
        media.close();
        storage.shutdown().toCompletableFuture().join();
    }

    private static <T> T join(CompletionStage<T> stage) {
        return stage.toCompletableFuture().join();
    }

    private static List<String> sources(Playlist playlist) {
        return playlist.entries().stream().map(entry -> entry.track().source().uri().toString()).toList();
    }

    private Path importFile(String name, String text) throws IOException {
        return Files.writeString(Files.createDirectories(importDir).resolve(name), text);
    }

    @Test
    void exportsAPlaylistAsM3uAndPlsIntoTheExportFolderNewestFirst() throws IOException {
        // The discovery service turns each input into a track, whether it is a local path or the
        // direct stream URL.
        List<MediaTrack> tracks = List.of(music.resolve("sub/b.ogg").toString(), STREAM, music.resolve("a.mp3").toString())
                .stream().map(input -> join(discovery.describe(input))).map(MediaResolution::track).toList();
        // The slash in "Road/Trip" becomes an underscore in the export file names, Road_Trip.m3u
        // and Road_Trip.pls.
        Playlist playlist = join(playlists.createWithTracks("Road/Trip", tracks));

        Path m3u = join(exchange.exportPlaylist(playlist, PlaylistExchangeFormat.M3U));
        // Backdating the M3U by 60 seconds makes the PLS the newer file, so a newest-first scan
        // lists Road_Trip.pls before Road_Trip.m3u.
        Files.setLastModifiedTime(m3u, FileTime.from(Instant.now().minusSeconds(60)));
        Path pls = join(exchange.exportPlaylist(playlist, PlaylistExchangeFormat.PLS));

        List<String> expected = List.of(music.resolve("sub/b.ogg").toString(), STREAM, music.resolve("a.mp3").toString());
        for (Path file : List.of(m3u, pls)) {
            assertEquals(exchange.exportDirectory(), file.getParent());
            // Parsing each export back gives the local entries as plain paths and the stream as
            // its URL, in the playlist's order.
            assertEquals(expected, PlaylistExchangeParsers.parse(file).entries().stream()
                    .map(ImportedPlaylistEntry::location).toList());
        }
        assertEquals(List.of("Road_Trip.pls", "Road_Trip.m3u"),
                join(exchange.scanExportFiles()).stream().map(PlaylistExchangeFileCandidate::fileName).toList());
    }

    @Test
    void importsM3uM3u8AndPlsAsNewPlaylistsWithUniqueNames() throws IOException {
        Path m3u = importFile("Road.m3u", "#EXTM3U\n#EXTINF:3,Alpha\n../../music/a.mp3\n#EXTINF:4,Beta\n../../music/sub/b.ogg\n");
        Path m3u8 = importFile("Web.m3u8", STREAM + "\n" + music.resolve("a.mp3") + "\n");
        // The PLS lists File2 before File1, yet the playlist holds b.ogg and then the stream, so
        // entries follow their numbers, not their line order.
        Path pls = importFile("Mixed.pls", "[playlist]\nFile2=" + STREAM + "\nFile1=../../music/sub/b.ogg\n"
                + "Title1=Beta\nLength1=4\nNumberOfEntries=2\n");
        // Sources are compared as file URIs, so relative and absolute entries both end up as the
        // same a.mp3 URI.
        String a = music.resolve("a.mp3").toUri().toString();
        String b = music.resolve("sub/b.ogg").toUri().toString();

        Playlist road = join(exchange.importPlaylist(m3u));
        Playlist web = join(exchange.importPlaylist(m3u8));
        Playlist mixed = join(exchange.importPlaylist(pls));
        // Importing Road.m3u again gives the same sources under "Road (2)", since "Road" is
        // already taken.
        Playlist roadAgain = join(exchange.importPlaylist(m3u));

        assertEquals(List.of("Road", "Web", "Mixed", "Road (2)"),
                List.of(road.name(), web.name(), mixed.name(), roadAgain.name()));
        assertEquals(List.of(a, b), sources(road));
        assertEquals(List.of(STREAM, a), sources(web));
        assertEquals(List.of(b, STREAM), sources(mixed));
        assertEquals(sources(road), sources(roadAgain));
        assertEquals(4, join(playlists.findAll()).size());
    }

    @Test
    void harmlessMistakesFailWithAMessageAndCreateNoPlaylist() throws IOException {
        // This file is written straight into the game folder rather than the import folder, so it
        // is refused with the import-folder message.
        Path outside = Files.writeString(gameDir.resolve("Loose.m3u"), music.resolve("a.mp3").toString());
        Path text = importFile("notes.txt", music.resolve("a.mp3").toString());
        // A header line and a blank line yield no tracks, so the import fails on the "tracks must
        // not be empty" check.
        Path empty = importFile("Empty.m3u", "#EXTM3U\n\n");
        // The first entry is valid, yet the failure names entry 2, counting from one, and no
        // playlist is made, as the final check shows.
        Path missing = importFile("Gap.m3u", "../../music/a.mp3\n../../music/gone.mp3\n");

        assertEquals("Playlist import file must be placed in " + exchange.importDirectory(), failure(outside));
        assertEquals("Unsupported playlist file type: notes.txt", failure(text));
        assertEquals("tracks must not be empty", failure(empty));
        assertEquals("Import entry 2 is invalid: Local file does not exist or is not readable: "
                + music.resolve("gone.mp3"), failure(missing));
        assertTrue(join(playlists.findAll()).isEmpty());
    }

    private String failure(Path file) {
        // The job fails through its CompletionStage, so join throws a CompletionException;
        // rootCause unwraps it to the innermost exception, whose message is compared.
        CompletionException failure = assertThrows(CompletionException.class, () -> join(exchange.importPlaylist(file)));
        return PlaybackFailureMessage.rootCause(failure).getMessage();
    }
}
