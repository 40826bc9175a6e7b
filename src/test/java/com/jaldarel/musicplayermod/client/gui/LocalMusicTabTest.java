/*
 * Drives one running game client through ScreenDriver to check the music player's Local tab. It
 * covers scanning and refreshing the local music folder, filtering and sorting, playing and
 * stepping in the shown order, queueing by row button or by dropped files, and moving on after
 * each finished track. The game, the driver and the music folder are static and shared by every
 * test. The three tones copied in at start differ in length and file time, so sort orders and
 * probed durations can be told apart. After each test the screen is closed, playback stopped,
 * repeat set to off and the queue cleared, so the tests do not depend on their order.
 */
package com.jaldarel.musicplayermod.client.gui;

import static com.jaldarel.musicplayermod.client.gui.ScreenDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;
import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.core.event.PlaybackEventType;
import com.jaldarel.musicplayermod.core.event.PlaybackListener;
import com.jaldarel.musicplayermod.playlist.domain.QueueEntry;
import com.jaldarel.musicplayermod.playlist.domain.RepeatMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics.Drawn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 8 job 5 from the launcher: the Local tab over config/jaldarel/music, and files dropped on the window. */
class LocalMusicTabTest {
    @TempDir
    static Path dir;

    private static ScreenDriver driver;
    private static Path music;

    @BeforeAll
    static void startGame() throws Exception {
        // The game runs in its own folder under the temporary directory, so its
        // config/jaldarel/music path lies inside it.
        driver = ScreenDriver.start(dir.resolve("game"));
        music = Files.createDirectories(dir.resolve("game/config/jaldarel/music"));
        // Lengths and file times differ: alpha is the newest file and Bravo the oldest.
        copyIn("alpha", 21, 2022);
        copyIn("Bravo", 23, 2020);
        copyIn("Charlie", 24, 2021);
        // One world is joined here and kept for every test.
        driver.run("join");
    }

    @AfterAll
    static void stopGame() throws Exception {
        driver.close();
    }

    @AfterEach
    void closeScreenAndStop() throws Exception {
        // Escape closes whatever screen a test left open.
        if (Minecraft.getInstance().screen != null) {
            driver.run("key ESCAPE");
        }
        // A stop is sent only while a track is playing or paused; a completed or stopped session,
        // or no session, needs none.
        if (MusicPlayerClientServices.playerService().currentSession()
                .map(s -> s.state() == PlaybackState.PLAYING || s.state() == PlaybackState.PAUSED).orElse(false)) {
            MusicPlayerClientServices.playerService().stop().toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
        // Repeat and the queue are reset as well, since the last test turns repeat on and the
        // row-plus test fills the queue.
        MusicPlayerClientServices.queuePlaybackService().setRepeatMode(RepeatMode.OFF).toCompletableFuture().get(10, TimeUnit.SECONDS);
        MusicPlayerClientServices.queuePlaybackService().clearQueue().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void copiedFilesAreListedAfterRefreshThenFilteredAndSorted() throws Exception {
        openLocalTab();
        // Delta goes into a subfolder, so the later count of 4 shows the scan reaches files below
        // the top folder.
        Path delta = Files.createDirectories(music.resolve("extra")).resolve("Delta.wav");
        try {
            Files.copy(ScreenDriver.tone(dir.resolve("Delta.wav"), 1), delta);
            // Two rows fit, so the view shows alpha and Bravo, in a name order that ignores case.
            assertEquals(List.of("alpha", "Bravo"), driver.rows());
            driver.click("Refresh List");
            driver.awaitStatus("Loaded 4 local track(s)");
            // Two rows fit; the wheel scrolls the list to its end.
            scrollList(-5);
            assertEquals(List.of("Charlie", "Delta"), driver.rows());
        } finally {
            // The copy is removed even when an assertion fails, so the other tests still see three
            // tracks.
            Files.deleteIfExists(delta);
        }
        // Refreshing after the delete brings the count back to 3.
        driver.click("Refresh List");
        driver.awaitStatus("Loaded 3 local track(s)");

        driver.click(filterBox());
        // AR matches only Charlie, so the filter ignores case: neither alpha nor Bravo holds an a
        // followed by an r.
        driver.run("type AR");
        assertEquals(List.of("Charlie"), driver.rows());
        // Two backspaces empty the filter again before sorting.
        driver.run("key BACKSPACE", "key BACKSPACE");
        sortBy("Name Z-A");
        assertEquals(List.of("Charlie", "Bravo"), driver.rows());
        sortBy("Added newest");
        List<String> newest = driver.rows();
        // Only the first digit of the day is checked. The file times are midnight UTC on 2 June,
        // so the shown day may be the 1st or the 2nd depending on the zone used to format it.
        assertTrue(newest.get(0).startsWith("alpha • Added 2022-06-0") && newest.get(1).startsWith("Charlie • Added 2021-06-0"), newest::toString);
    }

    @Test
    void playAllRowsNextAndPreviousFollowTheShownOrder() {
        openLocalTab();
        // Next, pressed before any local track has started, gives a hint instead of playing.
        driver.click("Next local track");
        driver.awaitStatus("Start local music before using Previous or Next");
        // The durations are probed with ffmpeg once the list is loaded.
        driver.run("wait 1");
        sortBy("Name Z-A");

        // Play all starts with Charlie, the first row in Z-A order, and its duration is the 24 s
        // probed from the file.
        driver.click("Play all local tracks");
        waitFor("Charlie", PlaybackState.PLAYING);
        assertEquals(Optional.of(Duration.ofSeconds(24)), session().track().duration());
        assertEquals(List.of("> Charlie", "Bravo"), driver.rows());
        driver.click("Next local track");
        waitFor("Bravo", PlaybackState.PLAYING);
        driver.click("Previous local track");
        waitFor("Charlie", PlaybackState.PLAYING);
        driver.click("Pause local playback");
        waitFor("Charlie", PlaybackState.PAUSED);

        // With Charlie and Bravo shown, one wheel step down brings alpha into view as the second
        // row.
        scrollList(-1);
        driver.click(driver.row("alpha"));
        waitFor("alpha", PlaybackState.PLAYING);
        assertEquals(List.of("Bravo", "> alpha"), driver.rows());
        driver.run("wait 1");
        // alpha is 21 s long, so in its first seconds the HUD reads 0:0x/0:21.
        assertTrue(driver.render().stream().anyMatch(drawn -> drawn.text().matches("0:0\\d/0:21")), "the HUD shows the probed length");
        // alpha is last in Z-A order and repeat is off, so Next finds nothing after it.
        driver.click("Next local track");
        driver.awaitStatus("No next local track");
    }

    @Test
    void rowPlusAndDroppedFilesGoToTheQueue() throws Exception {
        openLocalTab();
        driver.click(driver.beside(driver.row("Bravo"), "Add to queue"));
        driver.awaitStatus("Queued: Bravo");

        // A folder among the dropped files is left out.
        driver.run("drop \"" + dir.resolve("alpha.wav") + "\" \"" + dir.resolve("Charlie.wav") + "\" \"" + music + "\"");
        driver.awaitStatus("Queued 2 local track(s)");
        assertEquals(List.of("Bravo", "alpha", "Charlie"), queueTitles());
        // A drop of only a folder, or of a path that does not exist, queues nothing and shows the
        // same message.
        driver.run("drop \"" + music + "\"");
        driver.awaitStatus("Drop one or more supported audio files, not folders");
        driver.run("drop \"" + dir.resolve("missing.wav") + "\"");
        driver.awaitStatus("Drop one or more supported audio files, not folders");
        assertEquals(3, queueTitles().size());
    }

    @Test
    void finishedTracksContinueThroughTheFilteredListAndWrapOnlyWithRepeatAll() throws Exception {
        // The listener may be called off the test thread, so the list is a CopyOnWriteArrayList
        // that both sides can use without locking.
        List<String> started = new CopyOnWriteArrayList<>();
        PlaybackListener listener = event -> {
            if (event.type() == PlaybackEventType.PLAYBACK_STARTED) {
                started.add(event.session().track().title());
            }
        };
        // Plain ffmpeg: on the null sound device each track ends at once.
        System.setProperty("jaldarel.ffmpeg.path", "ffmpeg");
        MusicPlayerClientServices.playerService().addPlaybackListener(listener);
        try {
            openLocalTab();
            // The probed durations rebuild the list, which drops the filter box's focus; they come first.
            driver.run("wait 1");
            driver.click(filterBox());
            // l matches alpha and Charlie but not Bravo.
            driver.run("type l");
            assertEquals(List.of("alpha", "Charlie"), driver.rows());
            driver.click("Play all local tracks");
            // With repeat off, playback ends as COMPLETED on Charlie, the last filtered row, and
            // Bravo is skipped.
            waitUntil(() -> session().state() == PlaybackState.COMPLETED && session().track().title().equals("Charlie"));
            // The half second lets any further start show up before the list is checked.
            driver.run("wait 0.5");
            assertEquals(List.of("alpha", "Charlie"), started);
            assertEquals(PlaybackState.COMPLETED, session().state());

            started.clear();
            driver.click("Repeat: OFF");
            driver.awaitStatus("Repeat: ALL");
            driver.click("Play all local tracks");
            // Repeat all wraps from Charlie back to alpha, so a third start shows the loop.
            waitUntil(() -> started.size() >= 3);
            // Closing the screen ends the loop: only an open screen moves on to the next track.
            driver.run("key ESCAPE");
            // Only the first three starts are checked, since more may be recorded before the
            // screen closes.
            assertEquals(List.of("alpha", "Charlie", "alpha"), started.subList(0, 3));
        } finally {
            MusicPlayerClientServices.playerService().removePlaybackListener(listener);
            // Puts back the stubs/ffmpeg-realtime path even if an assertion failed, for the tests
            // that run after this one.
            System.setProperty("jaldarel.ffmpeg.path", Path.of("stubs/ffmpeg-realtime").toAbsolutePath().toString());
        }
    }

    /**
     * Writes a tone of the given length under the temporary folder, copies it into the music
     * folder, and sets the copy's modified time to midnight UTC on 2 June of the given year.
     */
    private static void copyIn(String title, int seconds, int year) throws Exception {
        Path file = Files.copy(ScreenDriver.tone(dir.resolve(title + ".wav"), seconds), music.resolve(title + ".wav"));
        Files.setLastModifiedTime(file, FileTime.from(Instant.parse(year + "-06-02T00:00:00Z")));
    }

    /** M opens the music player; the Local tab scans the folder each time it is entered. */
    private static void openLocalTab() {
        driver.run("key M", "tick 1");
        // The screen may reopen on the tab used last, so Local is clicked only when its Local
        // Music heading is not drawn.
        if (driver.render().stream().noneMatch(drawn -> drawn.text().equals("Local Music"))) {
            driver.click("Local");
        }
        // Waits for the scan to finish, then fails if it found anything other than the three
        // tones.
        waitUntil(() -> driver.status().startsWith("Loaded "));
        assertEquals("Loaded 3 local track(s)", driver.status());
    }

    private static Drawn filterBox() {
        return driver.widget("[] Type to filter title or artist");
    }

    private static void sortBy(String order) {
        driver.click("Sort");
        driver.click(order);
    }

    private static void scrollList(int amount) {
        // The > mark of the playing row is stripped before the row is looked up by its title.
        Drawn first = driver.row(driver.rows().getFirst().replaceFirst("^> ", ""));
        // The wheel is turned 10 px inside the first row so that it lands on the list; a negative
        // amount scrolls down.
        driver.run("scroll " + (first.x() + 10) + " " + (first.y() + 10) + " " + amount);
    }

    private static List<String> queueTitles() throws Exception {
        // Reads the queue from the service rather than the screen, waiting up to 10 seconds for
        // it.
        return MusicPlayerClientServices.queuePlaybackService().snapshot().toCompletableFuture().get(10, TimeUnit.SECONDS)
                .entries().stream().map(QueueEntry::track).map(track -> track.title()).toList();
    }

    private static PlaybackSessionSnapshot session() {
        return MusicPlayerClientServices.playerService().currentSession().orElseThrow();
    }

    private static void waitFor(String title, PlaybackState state) {
        waitUntil(() -> MusicPlayerClientServices.playerService().currentSession()
                .map(s -> s.track().title().equals(title) && s.state() == state).orElse(false));
        // The title and state are asserted once more after the poll, so a mismatch shows what was
        // playing.
        assertEquals(title + " " + state, session().track().title() + " " + session().state());
        // The screen has taken the result in.
        waitUntil(() -> !driver.status().startsWith("Working: "));
    }
}
