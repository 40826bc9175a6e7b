/*
 * Drives a running game client through ScreenDriver text commands to test the music player's
 * playlist screens end to end, checking both what is drawn and what the playlist service stores.
 * One client is started for the whole class: three WAV files are written to the game's music
 * folder and a world is joined before any test runs. Each test then presses M, picks a tab and
 * clicks widgets by their labels. After each test the screen is closed, a playing or paused
 * session is stopped and every stored playlist is deleted, so each test starts with an empty
 * library. Service futures are awaited for at most ten seconds, so a hung call fails the test
 * instead of blocking it.
 */
package com.jaldarel.musicplayermod.client.gui;

import static com.jaldarel.musicplayermod.client.gui.ScreenDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;
import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.playlist.application.PlaylistService;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics.Drawn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 8 job 6 from the launcher: the Library tab, the playlist, import and choose-playlist views and their dialogs. */
class PlaylistLibraryTest {
    /**
     * Being static, one JUnit temp folder serves the whole class, and the game folder, music and
     * playlists all live under it.
     */
    @TempDir
    static Path dir;

    /**
     * Shared by every test; opened in startGame and closed in stopGame.
     */
    private static ScreenDriver driver;
    /**
     * Parent of the export and import folders read and written by the export test.
     */
    private static Path playlists;
    /**
     * Durations 21, 23 and 24 seconds are used both for the tone files and for the track metadata,
     * and the export test checks them.
     */
    private static MediaTrack alpha;
    private static MediaTrack bravo;
    private static MediaTrack charlie;

    @BeforeAll
    static void startGame() throws Exception {
        driver = ScreenDriver.start(dir.resolve("game"));
        // The files must exist before the Local tab lists them, so the folder is made first.
        Path music = Files.createDirectories(dir.resolve("game/config/jaldarel/music"));
        playlists = dir.resolve("game/config/jaldarel/playlists");
        alpha = track(music, "alpha", 21);
        bravo = track(music, "Bravo", 23);
        charlie = track(music, "Charlie", 24);
        // Joins a world before any test opens a screen.
        driver.run("join");
    }

    @AfterAll
    static void stopGame() throws Exception {
        driver.close();
    }

    @AfterEach
    void closeScreenAndForgetPlaylists() throws Exception {
        if (Minecraft.getInstance().screen != null) {
            // A single ESCAPE closes the open screen.
            driver.run("key ESCAPE");
        }
        // Only a playing or paused session is stopped; an absent or already stopped session is
        // left alone.
        if (MusicPlayerClientServices.playerService().currentSession()
                .map(s -> s.state() == PlaybackState.PLAYING || s.state() == PlaybackState.PAUSED).orElse(false)) {
            MusicPlayerClientServices.playerService().stop().toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
        // Deleting every playlist keeps later Library row counts equal to the stored count that
        // openTab waits for.
        for (Playlist playlist : all()) {
            service().delete(playlist.id()).toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void playlistsAreCreatedFilteredSortedAndOpened() throws Exception {
        openTab("Library");
        driver.click("Create");
        // Create with an empty name field gives only this status.
        driver.awaitStatus("Enter a playlist name first");
        for (String name : List.of("Road Trip", "chill", "Zed")) {
            // The field is clicked on each pass to focus it, and the loop expects it to be empty
            // again after each Create.
            driver.click(driver.widget("[] New playlist name"));
            driver.run("type " + name);
            driver.click("Create");
            driver.awaitStatus("Created playlist: " + name);
        }
        // The default order ignores case, so "chill" comes before "Road Trip".
        assertEquals(List.of("chill", "Road Trip", "Zed"), libraryRows());

        driver.click(driver.widget("[] Type to filter playlist name"));
        // "RO" matches "Road Trip" only, so the filter ignores case.
        driver.run("type RO");
        assertEquals(List.of("Road Trip"), libraryRows());
        // Two backspaces remove the two typed letters and clear the filter.
        driver.run("key BACKSPACE", "key BACKSPACE");
        sortBy("Name Z-A");
        assertEquals(List.of("Zed", "Road Trip", "chill"), libraryRows());
        // Oldest first gives back the creation order.
        sortBy("Added oldest");
        assertEquals(List.of("Road Trip", "chill", "Zed"), libraryRows());

        driver.click("Open playlist chill");
        assertTrue(texts().containsAll(List.of("Playlist: chill", "This playlist is empty. Add tracks from Search, Queue, or Local.")));
        // findAll order isn't checked, so the names are sorted here first.
        assertEquals(List.of("chill", "Road Trip", "Zed"), all().stream().map(Playlist::name).sorted(String.CASE_INSENSITIVE_ORDER).toList());
    }

    @Test
    void tracksAreAddedOneSeveralAndCurrent() throws Exception {
        create("Mix");
        openTab("Local");
        // Only two rows fit in the list, so Charlie is hidden until scrolled to.
        waitUntil(() -> driver.rows().size() == 2);
        driver.click(driver.beside(driver.row("Bravo"), "Choose playlist"));
        assertTrue(texts().contains("Choose Playlist"));
        // The option label carries the playlist's track count, here 0.
        driver.click("Mix (0)");
        driver.awaitStatus("Added to Mix: Bravo");

        driver.click(driver.beside(driver.row("alpha"), "Select track"));
        scrollList(-5);
        driver.click(driver.beside(driver.row("Charlie"), "Select track"));
        // The button label counts the selected tracks.
        driver.click("Add 2 to Playlist");
        assertTrue(texts().contains("Add 2 tracks to Playlist"));
        clickText("Mix");
        driver.awaitStatus("2 tracks added to Mix");

        driver.click("Library");
        driver.click("Open playlist Mix");
        // Current adds Charlie a second time, so duplicates are kept.
        driver.click("Current");
        driver.awaitStatus("Added to Mix: Charlie");
        // Stored order follows the order of adding: Bravo, then the pair, then Current.
        assertEquals(List.of("Bravo", "alpha", "Charlie", "Charlie"), titles("Mix"));
    }

    @Test
    void tracksAreReorderedByDragAndMenuAndRemoved() throws Exception {
        create("Order", alpha, bravo, charlie);
        openPlaylist("Order");
        // Three tracks are stored, but only two rows fit.
        assertEquals(List.of("alpha", "Bravo"), driver.rows());

        // The open sort menu lies over alpha's grip: a click there picks the option under it, Name A-Z.
        driver.click("Sort");
        Drawn grip = grip("alpha");
        driver.run("click " + grip.x() + " " + grip.y());
        // Used as an assertion: it fails unless alpha's row shows the lock label while sorted by
        // name.
        driver.beside(driver.row("alpha"), "Reordering requires Playlist order with no filter");
        sortBy("Playlist order");

        // The grip of alpha dropped on the lower half of Bravo.
        grip = grip("alpha");
        Drawn target = driver.row("Bravo");
        // The grip's y is row top plus 21, and the drop at Bravo's top plus 32 puts alpha after
        // Bravo.
        driver.run("drag " + grip.x() + " " + grip.y() + " " + grip.x() + " " + (target.y() + 32));
        driver.awaitStatus("Playlist order updated");
        assertEquals(List.of("Bravo", "alpha", "Charlie"), titles("Order"));
        driver.click(driver.beside(driver.row("Bravo"), "Track reorder actions"));
        clickText("Move Down");
        // Waits for the list to redraw before the stored order is read.
        waitUntil(() -> driver.rows().equals(List.of("alpha", "Bravo")));
        assertEquals(List.of("alpha", "Bravo", "Charlie"), titles("Order"));

        // Sorted by name, the order can't be changed.
        sortBy("Name Z-A");
        // Under name sort the actions button gives way to this label, and clicking it only sets a
        // status.
        driver.click(driver.beside(driver.row("Charlie"), "Reordering requires Playlist order with no filter"));
        driver.awaitStatus("Use Playlist order and clear the filter before reordering tracks");
        grip = grip("Charlie");
        // A drag while sorted by name changes nothing, as the next check shows.
        driver.run("drag " + grip.x() + " " + grip.y() + " " + grip.x() + " " + (driver.row("Bravo").y() + 32));
        assertEquals(List.of("alpha", "Bravo", "Charlie"), titles("Order"));

        driver.click(driver.beside(driver.row("Bravo"), "Remove from playlist"));
        driver.awaitStatus("Removed from playlist");
        driver.click(driver.beside(driver.row("Charlie"), "Select track"));
        driver.click(driver.beside(driver.row("alpha"), "Select track"));
        // click returns the driver's output, and its "[screen]" line shows that the confirm dialog
        // opened.
        assertTrue(driver.click("Remove 2").contains("[screen] BulkTrackRemoveConfirmDialogScreen"));
        driver.click("Remove");
        driver.awaitStatus("2 tracks removed from playlist");
        assertEquals(List.of(), titles("Order"));
    }

    @Test
    void playlistsAreRenamedAndDeletedThroughTheirDialogs() throws Exception {
        create("Old Name");
        create("Keep");
        openTab("Library");
        playlistAction("Old Name", "Rename");
        assertTrue(texts().contains("Rename Playlist"));
        // One backspace per letter of "Old Name", eight in all, empties the prefilled field.
        for (int i = 0; i < "Old Name".length(); i++) {
            driver.run("key BACKSPACE");
        }
        // ENTER with an empty name keeps the dialog open and shows the error.
        driver.run("key ENTER");
        assertTrue(texts().contains("Playlist name cannot be empty."));
        // The typed name has a leading and a trailing space; the status shows it trimmed.
        driver.run("type  New Name ");
        assertTrue(driver.click("Rename").contains("[screen] MusicPlayerScreen"));
        driver.awaitStatus("Renamed playlist: New Name");

        playlistAction("New Name", "Delete");
        assertTrue(texts().contains("Delete \"New Name\"?"));
        driver.click("Cancel");
        // Cancel keeps both playlists, listed A to Z.
        assertEquals(List.of("Keep", "New Name"), libraryRows());
        playlistAction("New Name", "Delete");
        driver.click("Delete");
        driver.awaitStatus("Playlist deleted");
        assertEquals(List.of("Keep"), libraryRows());
        assertEquals(List.of("Keep"), all().stream().map(Playlist::name).toList());
    }

    @Test
    void exportedPlaylistsComeBackThroughTheImportFolder() throws Exception {
        create("Trip", alpha, bravo);
        openTab("Library");
        playlistAction("Trip", "Export M3U");
        driver.awaitStatus("Exported: Trip.m3u");
        playlistAction("Trip", "Export PLS");
        driver.awaitStatus("Exported: Trip.pls");
        playlistAction("Trip", "Export M3U");
        // A second M3U export of the same playlist gets an "(Export 2)" suffix.
        driver.awaitStatus("Exported: Trip (Export 2).m3u");
        String m3u = Files.readString(playlists.resolve("export/Trip.m3u"));
        // Each M3U entry is an EXTINF line of seconds and title, then the local file's path.
        assertTrue(m3u.contains("#EXTINF:21,alpha\n" + alpha.source().uri().getPath()), m3u);
        String pls = Files.readString(playlists.resolve("export/Trip.pls"));
        // PLS keys count from 1, so Bravo, the second entry, is Title2 and Length2.
        assertTrue(pls.contains("Title2=Bravo") && pls.contains("Length2=23"), pls);

        Path imports = Files.createDirectories(playlists.resolve("import"));
        Files.copy(playlists.resolve("export/Trip.m3u"), imports.resolve("Trip.m3u"));
        // The entry points at a file that is never created.
        Files.writeString(imports.resolve("broken.pls"), "[playlist]\nFile1=" + dir.resolve("gone.wav") + "\nNumberOfEntries=1\n");
        driver.click("Import");
        waitUntil(() -> texts().contains("Trip.m3u [M3U]"));
        assertTrue(texts().containsAll(List.of("Import Playlist Files", "broken.pls [PLS]")));
        driver.click("broken.pls [PLS]");
        waitUntil(() -> driver.status().startsWith("Import failed: "));
        // The failing entry stops the import, so no playlist is added, as the later row check
        // confirms.
        assertTrue(driver.status().startsWith("Import failed: Import entry 1 is invalid: Local file does not exist"), driver.status());

        driver.click("Import");
        waitUntil(() -> texts().contains("Trip.m3u [M3U]"));
        driver.click("Trip.m3u [M3U]");
        // The name Trip is taken, so the import becomes "Trip (2)".
        driver.awaitStatus("Imported playlist: Trip (2)");
        assertEquals(List.of("Trip", "Trip (2)"), libraryRows());
        assertEquals(List.of("alpha", "Bravo"), titles("Trip (2)"));
    }

    @Test
    void playlistPlaysItsRowsFollowsReorderAndStopsWhenDeleted() throws Exception {
        create("Set", alpha, bravo, charlie);
        openPlaylist("Set");
        driver.click("Next playlist track");
        // Next is refused until the playlist has been started.
        driver.awaitStatus("Start this playlist before using Previous or Next");
        driver.click("Play all tracks in this playlist");
        waitFor("alpha");
        // The playing row is drawn with a "> " prefix.
        assertEquals(List.of("> alpha", "Bravo"), driver.rows());
        driver.click("Next playlist track");
        waitFor("Bravo");
        driver.click("Previous playlist track");
        waitFor("alpha");
        // Clicking a row plays that track.
        driver.click(driver.row("Bravo"));
        waitFor("Bravo");

        // Bravo moved to the top: Next goes on from its new place.
        Drawn grip = grip("Bravo");
        // Dropping 4 pixels below alpha's top places Bravo above it.
        driver.run("drag " + grip.x() + " " + grip.y() + " " + grip.x() + " " + (driver.row("alpha").y() + 4));
        driver.awaitStatus("Playlist order updated");
        assertEquals(List.of("> Bravo", "alpha"), driver.rows());
        driver.click("Next playlist track");
        // Next follows the new order, so alpha comes after Bravo.
        waitFor("alpha");

        driver.click("Library");
        playlistAction("Set", "Delete");
        driver.click("Delete");
        driver.awaitStatus("Playlist deleted");
        // Deleting the playlist that is playing stops the session; orElseThrow needs the session
        // to still exist.
        assertEquals(PlaybackState.STOPPED, MusicPlayerClientServices.playerService().currentSession().orElseThrow().state());
    }

    private static MediaTrack track(Path folder, String title, int seconds) throws Exception {
        // The title also names the file, so each track has its own file.
        Path file = ScreenDriver.tone(folder.resolve(title + ".wav"), seconds);
        return MediaTrack.builder(MediaSource.localFile(file)).title(title).duration(Duration.ofSeconds(seconds)).build();
    }

    private static PlaylistService service() {
        return MusicPlayerClientServices.playlistService();
    }

    /**
     * Tracks, when given, go in through createWithTracks; the call waits for the future.
     */
    private static void create(String name, MediaTrack... tracks) throws Exception {
        (tracks.length == 0 ? service().create(name) : service().createWithTracks(name, List.of(tracks)))
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    private static List<Playlist> all() throws Exception {
        return service().findAll().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    /**
     * Checked failures are wrapped so callers need not declare them; a missing playlist throws
     * from orElseThrow.
     */
    private static List<String> titles(String playlist) {
        try {
            return all().stream().filter(p -> p.name().equals(playlist)).findFirst().orElseThrow()
                    .entries().stream().map(entry -> entry.track().title()).toList();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static void openTab(String tab) {
        // One tick after M lets the screen draw before the tab is clicked.
        driver.run("key M", "tick 1");
        driver.click(tab);
        if (tab.equals("Library")) {
            // Library waits until every stored playlist has a row; a filter left on would stop
            // this from matching.
            waitUntil(() -> libraryRows().size() == playlistCount());
        }
    }

    private static int playlistCount() {
        try {
            return all().size();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static void openPlaylist(String name) {
        openTab("Library");
        driver.click("Open playlist " + name);
        assertTrue(texts().contains("Playlist: " + name));
    }

    /** The names of the Library rows shown, in order. */
    private static List<String> libraryRows() {
        // Row labels are "Open playlist " plus the name, so the prefix is cut off.
        return driver.render().stream().filter(drawn -> drawn.text().startsWith("Open playlist "))
                .map(drawn -> drawn.text().substring("Open playlist ".length())).toList();
    }

    /** The row's "Playlist actions" menu, then one of its options. */
    private static void playlistAction(String name, String option) {
        // The menu button is the one drawn beside the row's Open widget.
        driver.click(driver.beside(driver.widget("Open playlist " + name), "Playlist actions"));
        driver.click(option);
    }

    /** The centre of a playlist track's drag grip, drawn between its title and its actions button. */
    private static Drawn grip(String title) {
        Drawn row = driver.row(title);
        // The x is the row's right edge, plus a 2-pixel gap, plus 21; for a row at x 10 and width
        // 200 that is 233. Only the point is used, so the size is 0.
        return new Drawn("grip", row.x() + row.width() + 2 + 21, row.y() + 21, 0, 0, title);
    }

    private static void sortBy(String order) {
        driver.click("Sort");
        driver.click(order);
    }

    private static void scrollList(int amount) {
        // Scrolls at a point 10 pixels inside the first visible row; -5 brings Charlie into view.
        Drawn first = driver.row(driver.rows().getFirst());
        driver.run("scroll " + (first.x() + 10) + " " + (first.y() + 10) + " " + amount);
    }

    private static List<String> texts() {
        return driver.render().stream().filter(drawn -> drawn.kind().equals("text")).map(Drawn::text).toList();
    }

    private static void clickText(String text) {
        // The last match is taken, which is the one drawn on top when a dialog covers the screen.
        Drawn drawn = driver.render().stream().filter(d -> d.kind().equals("text") && d.text().equals(text))
                .reduce((first, last) -> last).orElseThrow(() -> new AssertionError("no text " + text));
        // Clicks the text's horizontal centre, 4 pixels below its top.
        driver.run("click " + (drawn.x() + drawn.width() / 2) + " " + (drawn.y() + 4));
    }

    private static void waitFor(String title) {
        // Also waits until no "Working: " status shows, so the next click isn't sent while a
        // change is still in progress.
        waitUntil(() -> MusicPlayerClientServices.playerService().currentSession()
                .map(s -> s.track().title().equals(title) && s.state() == PlaybackState.PLAYING).orElse(false)
                && !driver.status().startsWith("Working: "));
        // Checked again to give a readable failure naming the actual track and state.
        assertEquals(title + " " + PlaybackState.PLAYING, MusicPlayerClientServices.playerService().currentSession()
                .map(s -> s.track().title() + " " + s.state()).orElseThrow());
    }
}
