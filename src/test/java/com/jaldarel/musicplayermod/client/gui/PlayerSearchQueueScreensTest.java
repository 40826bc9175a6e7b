/*
 * Checks the music player screen and its Player, Search and Queue tabs, plus the short failure
 * messages, in one running game client driven by ScreenDriver. Before the game starts, seven tones
 * are written to a folder served by a local HTTP server. A shell wrapper around stubs/yt-dlp,
 * named by YtDlpExecutableResolver's system property, answers searches from that folder. Tests
 * click and type through the driver and then poll rendered frames with helpers: settle and
 * clickWhenReady wait for the Working footer to clear, enter retypes an edit box, drop queues
 * files, and waitFor matches the player's title and state. After each test the world is left,
 * playback is allowed to stop and the queue is cleared.
 */
package com.jaldarel.musicplayermod.client.gui;

import static com.jaldarel.musicplayermod.client.gui.ScreenDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.client.presentation.PlaybackFailureMessage;
import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.media.exception.UnsupportedMediaInputException;
import com.jaldarel.musicplayermod.media.ytdlp.process.YtDlpExecutableResolver;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.domain.QueueEntry;
import com.jaldarel.musicplayermod.playlist.domain.QueueSnapshot;
import com.jaldarel.musicplayermod.playlist.domain.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics.Drawn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 8 jobs 1-4 from the launcher: opening the music player, and its Player, Search and Queue tabs. */
class PlayerSearchQueueScreensTest {
    @TempDir
    static Path dir;

    private static ScreenDriver driver;
    private static HttpServer server;
    private static Path tones;
    private static String base;

    @BeforeAll
    static void startGame() throws Exception {
        tones = Files.createDirectories(dir.resolve("tones"));
        // Each name becomes a 60 s tone. Searches match these names, so rain finds rain-song and
        // rain-storm.
        for (String name : List.of("Alpha", "Beta", "Gamma", "Delta", "rain-song", "rain-storm", "calm-piano")) {
            ScreenDriver.tone(tones.resolve(name + ".wav"), 60);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is cut so the request path names a file inside the tones folder;
            // /Beta.wav reads tones/Beta.wav.
            Path file = tones.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing file gets 404 with length -1, which tells the server there is no body; the
            // empty write then adds nothing.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The yt-dlp stand-in answers from the tones folder, served by this server; a wrapper sets its environment.
        Path ytDlp = dir.resolve("yt-dlp");
        // The paths are single-quoted in the script, and exec passes on whatever arguments the
        // player gives.
        Files.writeString(ytDlp, "#!/bin/sh\nexport JALDAREL_YTDLP_STANDIN_DIR='" + tones + "'\nexport JALDAREL_YTDLP_STANDIN_URL='"
                + base + "'\nexec '" + Path.of("stubs/yt-dlp").toAbsolutePath() + "' \"$@\"\n");
        // The script must be executable for the player to run it, so the test fails early if that
        // cannot be set.
        assertTrue(ytDlp.toFile().setExecutable(true));
        System.setProperty(YtDlpExecutableResolver.SYSTEM_PROPERTY, ytDlp.toString());
        driver = ScreenDriver.start(dir.resolve("game"));
        // The queue serves requests in order, so this waits for the start's restore and keeps its message out of the tests.
        queue();
    }

    @AfterAll
    static void stopGame() throws Exception {
        driver.close();
        server.stop(0);
        // The property is cleared so that later test classes resolve yt-dlp without it.
        System.clearProperty(YtDlpExecutableResolver.SYSTEM_PROPERTY);
    }

    @AfterEach
    void leaveWithAnEmptyQueue() throws Exception {
        driver.run("leave", "tick 1");
        // No session counts as stopped.
        waitUntil(() -> session().map(state -> state != PlaybackState.PLAYING && state != PlaybackState.PAUSED).orElse(true));
        MusicPlayerClientServices.queuePlaybackService().clearQueue().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void mOpensTheMusicPlayerItsTabsSwitchAndEscOrCloseGoBack() {
        driver.run("join");
        assertTrue(driver.run("key M", "tick 1").contains("[screen] MusicPlayerScreen"));
        // Headings are listed in the same order as tabs, one per index.
        List<String> headings = List.of("Search YouTube", "Playback Queue", "Local Music", "Playlists", "Stream from URL");
        List<String> tabs = List.of("Search", "Queue", "Local", "Library", "Player");
        for (int index = 0; index < tabs.size(); index++) {
            driver.click(tabs.get(index));
            assertTrue(hasText(headings.get(index)), tabs.get(index));
        }
        assertTrue(driver.run("key ESCAPE").contains("[screen] none"));

        // From the pause menu's gear, the game stays paused and both ESC and the close button return to the menu.
        assertTrue(driver.run("key ESCAPE").contains("[screen] PauseScreen"));
        // The gear is the unlabelled icon button at y 5 on the pause screen.
        Drawn gear = widgetWhere(d -> d.kind().equals("VanillaIconButton") && d.y() == 5 && d.text().isEmpty());
        assertTrue(driver.click(gear).contains("[screen] MusicPlayerScreen"));
        // The music player opened from the pause menu still pauses the game.
        assertTrue(Minecraft.getInstance().screen.isPauseScreen());
        assertTrue(driver.run("key ESCAPE").contains("[screen] PauseScreen"));
        driver.click(gear);
        assertTrue(driver.click("Close music player").contains("[screen] PauseScreen"));
        assertTrue(driver.click("Back to Game").contains("[screen] none"));
    }

    @Test
    void playerTabPlaysAndQueuesPathsAndLinksPausesAndStops() throws Exception {
        driver.run("join", "key M", "tick 1");
        driver.click("Player");
        driver.click("Play URL");
        // Play URL with an empty box shows a hint instead of starting.
        assertTrue(hasText("Enter a public URL or a search query first"));

        // The placeholder label shows the box is empty; a local file path plays as well as a link
        // does.
        enter("[] Paste a public music or video URL", tones.resolve("Alpha.wav").toString());
        driver.click("Play URL");
        waitFor("Alpha", PlaybackState.PLAYING);
        clickWhenReady("Pause");
        waitFor("Alpha", PlaybackState.PAUSED);
        clickWhenReady("Resume");
        waitFor("Alpha", PlaybackState.PLAYING);
        // The now-playing block: the title and the time, under the Pause row.
        waitUntil(() -> hasWidget("Pause"));
        // The time may read ?:?? while the duration is not yet known.
        assertTrue(hasText("Alpha") && hasTextMatching("\\d:\\d\\d / (\\d:\\d\\d|\\?:\\?\\?)"));

        // After entering, the box's label is its text in brackets, which is how it is found again.
        enter("[" + tones.resolve("Alpha.wav") + "]", base + "Beta.wav");
        clickWhenReady("Play URL");
        waitFor("Beta", PlaybackState.PLAYING);
        clickWhenReady("Queue URL");
        expect("Queued: Beta");
        enter("[" + base + "Beta.wav]", tones.resolve("Gamma.wav").toString());
        clickWhenReady("Queue URL");
        expect("Queued: Gamma");
        // Play URL adds nothing to the queue: only the two Queue URL clicks put Beta and Gamma in
        // it.
        assertEquals(List.of("Beta", "Gamma"), queueTitles());

        // Stop leaves Beta as the stopped session, and the Pause button disappears once the screen
        // takes that in.
        clickWhenReady("Stop Playback");
        expect("Playback stopped");
        waitFor("Beta", PlaybackState.STOPPED);
        waitUntil(() -> !hasWidget("Pause"));
        assertFalse(hasWidget("Pause"));
    }

    @Test
    void playUrlOverAPlayingTrackKeepsPauseForTheNewTrack() {
        driver.run("join", "key M", "tick 1");
        driver.click("Player");
        // The edit box is found by its kind, so its current label is used whatever it holds.
        enter(widgetWhere(d -> d.kind().equals("EditBox")).text(), tones.resolve("Alpha.wav").toString());
        driver.click("Play URL");
        waitFor("Alpha", PlaybackState.PLAYING);
        enter("[" + tones.resolve("Alpha.wav") + "]", tones.resolve("Beta.wav").toString());
        clickWhenReady("Play URL");
        waitFor("Beta", PlaybackState.PLAYING);
        clickWhenReady("Pause");
        waitFor("Beta", PlaybackState.PAUSED);
        // The position shown is read while paused and must be unchanged 1.5 s later, so the new
        // track's clock is not running.
        String time = textWhere(d -> d.text().matches("\\d:\\d\\d / .*")).text();
        driver.run("wait 1.5");
        assertEquals(time, textWhere(d -> d.text().matches("\\d:\\d\\d / .*")).text());
    }

    @Test
    void searchListsYtDlpResultsToPlayQueueAndAddToAPlaylist() throws Exception {
        // The playlist is created through the service before the screen opens, so the popup lists
        // it as Mix (0).
        Playlist mix = MusicPlayerClientServices.playlistService().create("Mix").toCompletableFuture().get(10, TimeUnit.SECONDS);
        driver.run("join", "key M", "tick 1");
        driver.click("Search");
        // Two widgets read Search: the tab comes first, then the search button.
        Drawn search = widgetsWhere(d -> d.text().equals("Search")).get(1);
        driver.click(search);
        assertTrue(hasText("Enter a public URL or a search query first"));
        enter(widgetWhere(d -> d.kind().equals("EditBox")).text(), "nothing-like-it");
        driver.click(search);
        expect("No results found");

        enter("[nothing-like-it]", "rain");
        driver.click(search);
        expect("Found 2 result(s)");
        // Each result is labelled with its number and title, then an em dash; the first is
        // rain-song.
        driver.click("Play 1. rain-song — tones");
        waitFor("rain-song", PlaybackState.PLAYING);
        // settle lets the reads started by playing finish and rebuild the rows before the next
        // click.
        settle();
        // The second Add to queue belongs to rain-storm; playing rain-song has already put it
        // first in the queue.
        driver.click(widgetsWhere(d -> d.text().equals("Add to queue")).get(1));
        expect("Queued: rain-storm");
        assertEquals(List.of("rain-song", "rain-storm"), queueTitles());

        // One result through its row's playlist button, then both through the selection and the popup.
        driver.click(widgetsWhere(d -> d.text().equals("Choose playlist")).get(1));
        assertTrue(hasText("Choose Playlist"));
        driver.click("Mix (0)");
        expect("Added to Mix: rain-storm");
        // The first click selects rain-song and changes its button, so the same index then finds
        // rain-storm's.
        driver.click(widgetsWhere(d -> d.text().equals("Select track")).get(0));
        driver.click(widgetsWhere(d -> d.text().equals("Select track")).get(0));
        driver.click("Add 2 to Playlist");
        Drawn row = textWhere(d -> d.text().equals("Mix"));
        // The popup's Mix row is clicked 4 px below the top of its text.
        driver.run("click " + row.x() + " " + (row.y() + 4));
        waitUntil(() -> entryTitles(mix).size() == 3);
        // rain-storm appears twice: playlists keep repeats, and the bulk add follows row order.
        assertEquals(List.of("rain-storm", "rain-song", "rain-storm"), entryTitles(mix));
        assertFalse(hasText("Add 2 to Playlist"), "the selection is cleared");

        // The results stay with the game while the screen is closed and opened again.
        driver.run("key ESCAPE", "key M", "tick 1");
        assertTrue(hasWidget("[rain]") && hasWidget("Play 2. rain-storm — tones"));

        // A newer search served from the cache before an older one comes back leaves no action running.
        settle();
        // END moves the cursor to the end, then four backspaces clear rain or calm, each four
        // letters long.
        String clearQuery = "key BACKSPACE\n".repeat(4);
        driver.click("[rain]");
        // The commands are joined with newlines and split back into one array for run.
        driver.run(("key END\n" + clearQuery + "type calm").split("\n"));
        // The calm search is started, and rain, already cached, is searched again right after it.
        driver.click(search);
        driver.click("[calm]");
        driver.run(("key END\n" + clearQuery + "type rain").split("\n"));
        driver.click(search);
        expect("Showing cached 2 result(s)");
    }

    @Test
    void queueTabTransportModesRowsBulkRemoveAndClear() throws Exception {
        driver.run("join", "key M", "tick 1");
        driver.click("Queue");
        // Stop with nothing playing only gives a message.
        driver.click("Stop playback");
        expect("Queue is not playing");
        // drop waits until all four files are queued.
        drop(tones.resolve("Alpha.wav"), tones.resolve("Beta.wav"), tones.resolve("Gamma.wav"), tones.resolve("Delta.wav"));

        driver.click("Start queue");
        waitFor("Alpha", PlaybackState.PLAYING);
        clickWhenReady("Next track");
        waitFor("Beta", PlaybackState.PLAYING);
        clickWhenReady("Previous track");
        waitFor("Alpha", PlaybackState.PLAYING);
        // The current track's row carries > after Play.
        waitUntil(() -> hasWidget("Play > 1. Alpha"));
        assertTrue(hasWidget("Play > 1. Alpha"));
        clickWhenReady("Pause queue playback");
        waitFor("Alpha", PlaybackState.PAUSED);
        // Repeat cycles OFF, ALL, ONE and back to OFF, while shuffle toggles.
        clickWhenReady("Repeat: OFF");
        expect("Repeat: ALL");
        clickWhenReady("Repeat: ALL");
        expect("Repeat: ONE");
        clickWhenReady("Shuffle: OFF");
        expect("Shuffle enabled");
        // The service itself, not only the labels, must hold ONE and shuffle on.
        assertEquals(RepeatMode.ONE, queue().repeatMode());
        assertTrue(queue().shuffleEnabled());
        clickWhenReady("Repeat: ONE");
        expect("Repeat: OFF");
        clickWhenReady("Shuffle: ON");
        expect("Shuffle disabled");
        assertEquals(RepeatMode.OFF, queue().repeatMode());
        assertFalse(queue().shuffleEnabled());
        clickWhenReady("Stop playback");
        waitFor("Alpha", PlaybackState.STOPPED);

        // Rows that are not current have spaces in place of the > mark, so this label holds three
        // spaces.
        clickWhenReady("Play   2. Beta");
        waitFor("Beta", PlaybackState.PLAYING);
        // The first Remove from queue belongs to Alpha's row, so Alpha is removed and Beta plays
        // on.
        clickWhenReady("Remove from queue");
        settle();
        assertEquals(List.of("Beta", "Gamma", "Delta"), queueTitles());

        // Two rows selected, one of them playing; a selected row removed on its own leaves the other selected.
        driver.click(widgetsWhere(d -> d.text().equals("Select track")).get(0));
        driver.click(widgetsWhere(d -> d.text().equals("Select track")).get(0));
        // The second row's remove button takes Gamma alone, and Remove 1 shows that Beta is still
        // selected.
        driver.click(widgetsWhere(d -> d.text().equals("Remove from queue")).get(1));
        settle();
        assertEquals(List.of("Beta", "Delta"), queueTitles());
        assertTrue(hasWidget("Remove 1"));
        // Selecting Delta makes two, and Remove 2 opens a confirmation dialog instead of removing
        // at once.
        driver.click(widgetsWhere(d -> d.text().equals("Select track")).get(0));
        assertTrue(driver.click("Remove 2").contains("[screen] BulkTrackRemoveConfirmDialogScreen"));
        assertTrue(hasText("Remove 2 tracks from Queue?"));
        assertTrue(hasText("The active track is selected and playback will stop immediately."));
        // ESC cancels the dialog, and both tracks stay.
        assertTrue(driver.run("key ESCAPE").contains("[screen] MusicPlayerScreen"));
        assertEquals(2, queueTitles().size());
        driver.click("Remove 2");
        // Confirming removes both tracks and stops Beta, which was playing.
        assertTrue(driver.click("Remove").contains("[screen] MusicPlayerScreen"));
        settle();
        assertTrue(queueTitles().isEmpty());
        waitFor("Beta", PlaybackState.STOPPED);

        drop(tones.resolve("Alpha.wav"), tones.resolve("Gamma.wav"));
        // Clear queue empties the queue and shows the empty-queue hint.
        clickWhenReady("Clear queue");
        expect("Queue is empty. Add music from Player, Search, Local, or a playlist.");
        assertTrue(queueTitles().isEmpty());
    }

    @Test
    void retryRestartsAFailedQueueStart() throws Exception {
        // A copy outside the tones folder is queued and then deleted, so its start is expected to
        // fail in FFmpeg with exit code 1.
        Path lost = Files.copy(tones.resolve("Alpha.wav"), dir.resolve("Lost.wav"));
        driver.run("join", "key M", "tick 1");
        driver.click("Queue");
        drop(lost, tones.resolve("Beta.wav"));
        Files.delete(lost);

        driver.click("Start queue");
        waitUntil(() -> hasWidget("Retry"));
        assertTrue(hasTextMatching(".*FFmpeg exited with code 1: .*"), driver.render()::toString);
        // Putting the file back before Retry lets the same queue entry start.
        Files.copy(tones.resolve("Alpha.wav"), lost);
        driver.click("Retry");
        waitFor("Lost", PlaybackState.PLAYING);
        waitUntil(() -> hasWidget("Play > 1. Lost"));
        assertFalse(hasWidget("Retry"));
    }

    @Test
    void retryReplaysAPlayerLinkWhoseStartFailed() {
        driver.run("join", "key M", "tick 1");
        driver.click("Player");
        String ffmpeg = System.getProperty("jaldarel.ffmpeg.path");
        // A path with no FFmpeg makes the start fail. The old path is put back before Retry so
        // that the retry can decode.
        System.setProperty("jaldarel.ffmpeg.path", dir.resolve("no-ffmpeg").toString());
        try {
            enter(widgetWhere(d -> d.kind().equals("EditBox")).text(), base + "Gamma.wav");
            driver.click("Play URL");
            waitUntil(() -> hasWidget("Retry"));
            assertTrue(hasText("Unable to play source: FFmpeg could not decode this track"), driver.render()::toString);
        } finally {
            System.setProperty("jaldarel.ffmpeg.path", ffmpeg);
        }
        clickWhenReady("Retry");
        waitFor("Gamma", PlaybackState.PLAYING);
        waitUntil(() -> hasWidget("Pause"));
        assertFalse(hasWidget("Retry"));
    }

    @Test
    void failuresBecomeShortMessagesAndCancellationsNone() {
        // The ConnectException is wrapped in a CompletionException, so describe must look at the
        // cause to give the network message.
        assertEquals("Network error while contacting the music source",
                PlaybackFailureMessage.describe(new CompletionException(new ConnectException("refused"))));
        assertEquals("This source requires sign-in or is age-restricted",
                PlaybackFailureMessage.describe(new IllegalStateException("yt-dlp: Sign in to confirm your age")));
        assertEquals("This media is unavailable or private",
                PlaybackFailureMessage.describe(new IllegalStateException("yt-dlp: ERROR: Video unavailable")));
        assertEquals("yt-dlp could not resolve this media", PlaybackFailureMessage.describe(new IllegalStateException("yt-dlp exited with 2")));
        assertEquals("FFmpeg could not decode this track", PlaybackFailureMessage.describe(new IllegalStateException("FFmpeg exited with code 1")));
        assertEquals("Unsupported music input or audio format",
                PlaybackFailureMessage.describe(new UnsupportedMediaInputException("Invalid media input: hello world")));
        // A 150-character message is cut to 119 characters plus an ellipsis, 120 in all.
        assertEquals("x".repeat(119) + "…", PlaybackFailureMessage.describe(new IllegalStateException("x".repeat(150))));
        // A cancellation counts as expected even when wrapped, while any other failure does not.
        assertTrue(PlaybackFailureMessage.isExpectedCancellation(new CompletionException(new CancellationException("superseded"))));
        assertFalse(PlaybackFailureMessage.isExpectedCancellation(new CompletionException(new IllegalStateException("x"))));
    }

    /** Types into the edit box shown as label, after deleting what it holds. */
    private static void enter(String boxLabel, String text) {
        // settle runs first, since rebuilt widgets lose focus and the keys would go nowhere.
        settle();
        Drawn box = driver.widget(boxLabel);
        driver.click(box);
        driver.run("key END");
        // The text lies between the first character and the last ], so [rain] gives 4, and a
        // placeholder such as [] Paste... gives 0.
        int length = box.text().substring(1, box.text().lastIndexOf(']')).length();
        for (int i = 0; i < length; i++) {
            driver.run("key BACKSPACE");
        }
        driver.run("type " + text);
        // The box must then show exactly the new text.
        assertTrue(hasWidget("[" + text + "]"), driver.render()::toString);
    }

    /** Drops files on the window and waits until the screen has queued them. */
    private static void drop(Path... files) {
        // The paths are passed unquoted and separated by spaces.
        driver.run("drop " + String.join(" ", List.of(files).stream().map(Path::toString).toList()));
        // The queue must be empty beforehand, since its size is compared with the number of files
        // dropped.
        waitUntil(() -> queueTitles().size() == files.length && !working());
        assertEquals(files.length, queueTitles().size());
    }

    /** Waits for the text, usually the footer's message once the action has run. */
    private static void expect(String text) {
        waitUntil(() -> hasText(text));
        assertTrue(hasText(text), driver.render()::toString);
    }

    /** Clicks a widget once it is shown and no action runs: transport controls ignore clicks while one does. */
    private static void clickWhenReady(String label) {
        waitUntil(() -> hasWidget(label) && !working());
        driver.click(label);
    }

    /**
     * Waits until the screen has finished the actions it started ("Working: ..." leaves the footer), and the reads it
     * starts when opened, which the services serve before these and which rebuild its widgets (and drop the focus).
     */
    private static void settle() {
        // Both services serve requests in order, so waiting on a queue read and a playlist read
        // waits for everything sent before them.
        queue();
        MusicPlayerClientServices.playlistService().findAll().toCompletableFuture().join();
        // Runs the client tasks those results queued, so the screen takes them in before the
        // footer is checked.
        Minecraft.getInstance().runAllTasks();
        waitUntil(() -> !working());
        assertFalse(working(), driver.render()::toString);
    }

    private static boolean working() {
        // Only items of kind text count, so a widget label starting with Working: does not.
        return driver.render().stream().anyMatch(d -> d.kind().equals("text") && d.text().startsWith("Working: "));
    }

    private static boolean hasWidget(String label) {
        // Anything drawn that is not plain text counts as a widget, matched on its whole label.
        return driver.render().stream().anyMatch(d -> !d.kind().equals("text") && d.text().equals(label));
    }

    private static boolean hasText(String text) {
        // Drawn items of any kind count, matched on their whole text.
        return driver.render().stream().anyMatch(d -> d.text().equals(text));
    }

    private static boolean hasTextMatching(String pattern) {
        // Only plain text is matched, and matches requires the pattern to cover the whole string.
        return driver.render().stream().anyMatch(d -> d.kind().equals("text") && d.text().matches(pattern));
    }

    private static Drawn widgetWhere(Predicate<Drawn> condition) {
        // Returns the first match in frame order; widgetsWhere fails when there is none.
        return widgetsWhere(condition).getFirst();
    }

    private static List<Drawn> widgetsWhere(Predicate<Drawn> condition) {
        List<Drawn> frame = driver.render();
        List<Drawn> found = frame.stream().filter(d -> !d.kind().equals("text")).filter(condition).toList();
        // An empty result fails here, with the whole frame as the message.
        assertFalse(found.isEmpty(), frame::toString);
        return found;
    }

    private static Drawn textWhere(Predicate<Drawn> condition) {
        List<Drawn> frame = driver.render();
        return frame.stream().filter(d -> d.kind().equals("text")).filter(condition).findFirst()
                .orElseThrow(() -> new AssertionError(frame.toString()));
    }

    private static QueueSnapshot queue() {
        // join waits for the queue snapshot with no timeout.
        return MusicPlayerClientServices.queuePlaybackService().snapshot().toCompletableFuture().join();
    }

    private static List<String> queueTitles() {
        return queue().entries().stream().map(QueueEntry::track).map(track -> track.title()).toList();
    }

    private static List<String> entryTitles(Playlist playlist) {
        // All playlists are read again and the one with the given id is picked, so its entries are
        // current rather than those of the object created earlier.
        return MusicPlayerClientServices.playlistService().findAll().toCompletableFuture().join().stream()
                .filter(p -> p.id().equals(playlist.id())).findFirst().orElseThrow()
                .entries().stream().map(entry -> entry.track().title()).toList();
    }

    private static Optional<PlaybackState> session() {
        return MusicPlayerClientServices.playerService().currentSession().map(s -> s.state());
    }

    private static void waitFor(String title, PlaybackState state) {
        // Title and state are compared as one string, so the assertion message shows both.
        Predicate<String> expected = (title + " " + state)::equals;
        waitUntil(() -> MusicPlayerClientServices.playerService().currentSession()
                .map(s -> s.track().title() + " " + s.state()).filter(expected).isPresent());
        assertEquals(Optional.of(title + " " + state),
                MusicPlayerClientServices.playerService().currentSession().map(s -> s.track().title() + " " + s.state()),
                driver.render()::toString);
    }
}
