/*
 * Tests the playlist exchange layer. Writers turn a Playlist into M3U or PLS text, and parsers
 * read a file back into an ImportedPlaylistDocument that holds raw entry locations and a suggested
 * name. The format is picked from the file extension, and PlaylistFileNamePolicy makes imported
 * names unique and export file stems usable. Each test writes its input under the JUnit temporary
 * folder with the file helper and compares only entry locations and names.
 */
package com.jaldarel.musicplayermod.playlist.exchange;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PlaylistExchangeRulesTest {
    /**
     * JUnit makes a new temporary directory for each test, so files written by one test are never
     * seen by another.
     */
    @TempDir
    Path folder;

    /**
     * Writes the text as UTF-8, creating or overwriting the file, and returns the resolved path so
     * it can go straight to the parser.
     */
    private Path file(String name, String text) throws IOException {
        return Files.writeString(folder.resolve(name), text, StandardCharsets.UTF_8);
    }

    /**
     * Reduces a document to its location strings in file order, the only entry field these tests
     * check.
     */
    private static List<String> locations(ImportedPlaylistDocument document) {
        return document.entries().stream().map(ImportedPlaylistEntry::location).toList();
    }

    @Test
    void writtenM3uAndPlsReadBackInOrder() throws IOException {
        // A non-ASCII folder name and a space in the file name check that the path text survives a
        // round trip; the file itself is never created.
        Path song = folder.resolve("música/a song.mp3");
        // A colon in the name and an HTTP query with '&' check that neither is altered by writing
        // and reading back.
        Playlist playlist = Playlist.createWithTracks("Road: Trip", List.of(
                MediaTrack.builder(MediaSource.localFile(song)).title("Song").artist("Band")
                        .duration(Duration.ofSeconds(61)).build(),
                MediaTrack.builder(MediaSource.http(URI.create("http://127.0.0.1:8080/s.ogg?x=1&y=2")))
                        .title("Stream").build()));
        for (PlaylistExchangeFormat format : List.of(PlaylistExchangeFormat.M3U, PlaylistExchangeFormat.PLS)) {
            Path written = file("out." + format.extension(), PlaylistExchangeWriters.write(playlist, format));
            ImportedPlaylistDocument document = PlaylistExchangeParsers.parse(written);
            assertEquals(List.of(song.toString(), "http://127.0.0.1:8080/s.ogg?x=1&y=2"), locations(document));
            // Reading an M3U gives back the playlist's own name, while reading a PLS gives the
            // file stem, "out" from "out.pls".
            assertEquals(format == PlaylistExchangeFormat.M3U ? "Road: Trip" : "out", document.suggestedName());
        }
    }

    @Test
    void m3uSkipsCommentsAndBlankLinesAcceptsWindowsLineEndsAndKeepsLocationsRaw() throws IOException {
        // Covers a byte-order mark, CRLF line ends, a blank line, a plain comment, #EXTINF and
        // #EXTVLCOPT directives and a path padded with spaces. Only the three locations remain,
        // the padding trimmed, and the name comes from the stem of "Mix.M3U8" despite the
        // upper-case extension.
        ImportedPlaylistDocument extended = PlaylistExchangeParsers.parse(file("Mix.M3U8",
                "\uFEFF#EXTM3U\r\n\r\n# a comment\r\n#EXTINF:12,First\r\nsongs/a.mp3\r\n"
                        + "#EXTVLCOPT:start-time=3\r\n  /abs/b.flac  \r\n#EXTINF:-1,Radio\r\nhttp://127.0.0.1/r\r\n"));
        assertEquals(List.of("songs/a.mp3", "/abs/b.flac", "http://127.0.0.1/r"), locations(extended));
        assertEquals("Mix", extended.suggestedName());

        // A file with no #EXTM3U header and no final newline still parses, and Windows backslash
        // paths, relative ones included, are kept as written.
        ImportedPlaylistDocument plain = PlaylistExchangeParsers.parse(file("plain.m3u", "C:\\Music\\x.mp3\n..\\y.mp3"));
        assertEquals(List.of("C:\\Music\\x.mp3", "..\\y.mp3"), locations(plain));
        // A header with no entries gives an empty list, not an error.
        assertEquals(0, PlaylistExchangeParsers.parse(file("empty.m3u", "#EXTM3U\n")).entries().size());
    }

    @Test
    void plsOrdersEntriesByNumber() throws IOException {
        // Keys match in any case ("file10", "File2", "LENGTH1"), spaces around '=' are trimmed,
        // and entries sort by number as integers, so 10 comes after 2. Title5 and Length2 have no
        // File line of their own number, so they add no entry.
        ImportedPlaylistDocument document = PlaylistExchangeParsers.parse(file("list.pls",
                "[playlist]\r\nNumberOfEntries=3\r\nfile10=c.mp3\r\nFile2=b.mp3\r\nTitle2=Bee\r\nLength2=-1\r\n"
                        + "Title5=no file\r\nFile1 = a.mp3\r\nLENGTH1=30\r\nVersion=2\r\n"));
        assertEquals(List.of("a.mp3", "b.mp3", "c.mp3"), locations(document));
    }

    @Test
    void formatComesFromTheExtensionAndUnreadableFilesFailAsExchangeExceptions() {
        // Only the last extension counts, in any case: "a.b.M3u8" is M3U8.
        assertEquals(PlaylistExchangeFormat.M3U8, PlaylistExchangeFormat.fromPath(Path.of("a.b.M3u8")));
        assertEquals(PlaylistExchangeFormat.PLS, PlaylistExchangeFormat.fromPath(Path.of("x.pls")));
        assertThrows(IllegalArgumentException.class, () -> PlaylistExchangeFormat.fromPath(Path.of("list.txt")));
        // A bare "m3u" has no dot, so it is not taken as an extension and is refused.
        assertThrows(IllegalArgumentException.class, () -> PlaylistExchangeFormat.fromPath(Path.of("m3u")));
        // A missing file surfaces as PlaylistExchangeException (or a subclass), not as an
        // IOException.
        assertThrows(PlaylistExchangeException.class, () -> PlaylistExchangeParsers.parse(folder.resolve("gone.m3u")));
    }

    @Test
    void importedNamesAreUniqueAndExportStemsAreSafe() {
        assertEquals("Mix", PlaylistFileNamePolicy.importedName(" Mix ", List.of("Other")));
        // Existing names are compared ignoring case: "mix" takes "Mix" and "Mix (2)" is taken too,
        // so the first free suffix is 3.
        assertEquals("Mix (3)", PlaylistFileNamePolicy.importedName("Mix", List.of("mix", "Mix (2)")));
        // A blank name falls back to "Imported Playlist".
        assertEquals("Imported Playlist", PlaylistFileNamePolicy.importedName("  ", List.of()));
        String longName = "n".repeat(120);
        String second = PlaylistFileNamePolicy.importedName(longName, List.of(longName));
        // With the 4-character " (2)" added, the 120-character base is cut to 116 so the result
        // stays 120 long.
        assertEquals("n".repeat(116) + " (2)", second);

        // '/', ':', '<' and '>' each become '_', while spaces are kept.
        assertEquals("AC_DC_ Live _1_", PlaylistFileNamePolicy.exportStem("AC/DC: Live <1>"));
        // A backslash and a tab are replaced too.
        assertEquals("a_b_c", PlaylistFileNamePolicy.exportStem("a\\b\tc"));
        // Leading dots and a trailing dot and space are stripped.
        assertEquals("name", PlaylistFileNamePolicy.exportStem("..name. "));
        // When nothing is left after stripping, the stem falls back to "playlist".
        assertEquals("playlist", PlaylistFileNamePolicy.exportStem("..."));
    }
}
