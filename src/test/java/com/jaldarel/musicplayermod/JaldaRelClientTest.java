/*
 * Starts the game once for the whole class through ScreenDriver in a temporary directory, then
 * drives it with text lines such as join, leave, key, tick, click, focus and chat commands. Each
 * test checks the driver's output, rendered frames, playback state, saved settings or the game's
 * music manager. Two 60-second tone tracks, alpha and beta, are shared by the tests. After each
 * test the world is left and the test waits until playback has settled, so the next test starts
 * without a running track. One test instead launches a separate game process to check setup and
 * shutdown.
 */
package com.jaldarel.musicplayermod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.client.audio.ClientMusicTracks;
import com.jaldarel.musicplayermod.client.gui.ScreenDriver;
import com.jaldarel.musicplayermod.client.keybind.KeybindManager;
import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerAnchor;
import com.jaldarel.musicplayermod.client.overlay.OverlayAnchor;
import com.jaldarel.musicplayermod.client.overlay.OverlayConfig;
import com.jaldarel.musicplayermod.client.overlay.OverlayVinylStyle;
import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;
import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The mod as the launcher starts and drives it: one game for the class, on a temporary folder. */
class JaldaRelClientTest {
    /**
     * Static so the one game started in startGame, the tone files and the launched process
     * directory all live under the same folder.
     */
    @TempDir
    static Path dir;

    private static ScreenDriver driver;
    private static MediaTrack alpha;
    private static MediaTrack beta;

    @BeforeAll
    static void startGame() throws Exception {
        alpha = track("Alpha");
        beta = track("Beta");
        // An options file from before the key change still binds the mini player to P.
        KeybindManager.OPEN_MINI_PLAYER.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_P));
        // Rebuilds the key lookup after setKey, so the game starts with the legacy P binding in
        // place; firstTickMovesLegacyKeyDefaults checks that it was moved.
        KeyMapping.resetMapping();
        // The tracks are created first because their tone files are written into the same
        // temporary folder.
        driver = ScreenDriver.start(dir.resolve("game"));
    }

    @AfterAll
    static void stopGame() throws Exception {
        driver.close();
    }

    @AfterEach
    void leaveWorld() {
        // The tick after leave is the one that notices the world has gone and stops playback.
        run("leave", "tick 1");
        // No session at all also counts as settled, which is why the default is true.
        ScreenDriver.waitUntil(() -> session().map(s -> s.state() == PlaybackState.STOPPED || s.state() == PlaybackState.COMPLETED).orElse(true));
    }

    @Test
    void startRunsSetupAndQuitRunsTheShutdownHook() throws Exception {
        Path gameDir = dir.resolve("launched");
        // A child JVM is started with the current java command and classpath, running the game's
        // Main on its own game directory.
        Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "--gameDir", gameDir.toString())
                .redirectErrorStream(true).start();
        // The chat command and quit are fed through stdin, and closing stdin ends the input.
        process.getOutputStream().write("/musicplayer overlay anchor bottom_left\nquit\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // readAllBytes blocks until the child closes its output, so the 30-second wait below
        // mostly guards against a hang after that.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertTrue(output.contains("[chat] Music Player overlay anchor: bottom_left"), output);
        Path config = gameDir.resolve("config/jaldarel");
        // Startup must have created the SQLite database under config/jaldarel.
        assertTrue(Files.exists(config.resolve("music-player.db")));
        // The change is saved by the shutdown hook, within the settings' save delay.
        assertTrue(Files.readString(config.resolve("overlay-settings.properties")).contains("anchor=bottom_left"));
    }

    @Test
    void musicplayerCommandsChangeTheSavedSettings() {
        // Resetting first keeps settings left by earlier tests out of the comparison below.
        run("/musicplayer overlay reset");
        assertTrue(run("/musicplayer overlay anchor top_right").contains("[chat] Music Player overlay anchor: top_right"));
        run("/musicplayer overlay move 12 -7", "/musicplayer overlay style vanilla", "/musicplayer overlay animations off");
        assertTrue(run("/musicplayer overlay hud toggle").contains("in-world overlay HUD: OFF"));
        // The expected value applies every change made above to the defaults; turning the HUD
        // toggle off shows up as withEnabled(false).
        assertEquals(OverlayConfig.defaults().withEnabled(false).withAnimationsEnabled(false).withVinylStyle(OverlayVinylStyle.VANILLA)
                .withAnchor(OverlayAnchor.TOP_RIGHT).withOffsets(12, -7), MusicPlayerClientServices.overlayConfigService().config());
        // Overlay reset restores only overlay defaults; the mini-player anchor set in the same run
        // is kept separately.
        run("/musicplayer overlay reset", "/musicplayer miniplayer position top_left");
        assertEquals(OverlayConfig.defaults(), MusicPlayerClientServices.overlayConfigService().config());
        assertEquals(MiniPlayerAnchor.TOP_LEFT, MusicPlayerClientServices.miniPlayerConfigService().config().anchor());

        // Each rejected command, including an offset of 10001 above the 10000 limit, must leave
        // the overlay config at its defaults.
        assertTrue(run("/musicplayer overlay move 12 x").contains("[chat] Invalid integer 'x'"));
        assertTrue(run("/musicplayer overlay move 10001 0").contains("Integer must not be more than 10000"));
        assertTrue(run("/musicplayer overlay sideways").contains("[chat] Incorrect argument for command"));
        assertEquals(OverlayConfig.defaults(), MusicPlayerClientServices.overlayConfigService().config());
    }

    @Test
    void keysDriveTheQueueAndOpenTheScreens() throws Exception {
        // The game must hold exactly seven key mappings in total.
        assertEquals(7, Minecraft.getInstance().options.keyMappings.size());
        run("join");
        // The queue is replaced with alpha then beta and started, each step waiting at most 10
        // seconds.
        MusicPlayerClientServices.queuePlaybackService().replaceQueue(List.of(alpha, beta)).toCompletableFuture().get(10, TimeUnit.SECONDS);
        MusicPlayerClientServices.queuePlaybackService().start().toCompletableFuture().get(10, TimeUnit.SECONDS);
        waitFor("Alpha", PlaybackState.PLAYING);

        // F7 toggles pause and resume, F9 moves to Beta, F8 goes back to Alpha, H flips the vinyl
        // artwork, M and F6 open the two screens, and F10 stops.
        run("key F7", "tick 1");
        waitFor("Alpha", PlaybackState.PAUSED);
        run("key F7", "tick 1");
        waitFor("Alpha", PlaybackState.PLAYING);
        run("key F9", "tick 1");
        waitFor("Beta", PlaybackState.PLAYING);
        run("key F8", "tick 1");
        waitFor("Alpha", PlaybackState.PLAYING);
        boolean artwork = MusicPlayerClientServices.overlayConfigService().config().vinylVisible();
        run("key H", "tick 1");
        assertEquals(!artwork, MusicPlayerClientServices.overlayConfigService().config().vinylVisible());
        assertTrue(run("key M", "tick 1").contains("[screen] MusicPlayerScreen"));
        run("key ESCAPE");
        assertTrue(run("key F6", "tick 1").contains("[screen] MiniPlayerScreen"));
        run("key ESCAPE");
        run("key F10", "tick 1");
        waitFor("Alpha", PlaybackState.STOPPED);
        // H changed the overlay config, so it is reset for the other tests.
        run("/musicplayer overlay reset");
    }

    @Test
    void hudShowsTheTrackAtItsAnchorUntilLeave() {
        run("/musicplayer overlay anchor bottom_right", "/musicplayer overlay style custom", "join");
        MusicPlayerClientServices.playerService().play(alpha);
        waitFor("Alpha", PlaybackState.PLAYING);
        run("wait 1");

        // Bottom right of 427x240: the 124x34 panel sits at 301,204; text starts 39 right of it.
        List<Drawn> frame = driver.render();
        // The panel's top-left is 301,204 on the 427x240 screen. The title sits at x 340 (301 +
        // 39) and y 208 (204 + 4), with a 30x9 text box.
        assertTrue(frame.contains(new Drawn("text", 340, 208, 30, 9, "Alpha")), frame::toString);
        // The pattern accepts any elapsed time from 0:00 to 0:09 against the 60-second length
        // shown as 1:00, drawn 20 pixels below the title.
        assertTrue(frame.stream().anyMatch(d -> d.kind().equals("text") && d.x() == 340 && d.y() == 228 && d.text().matches("0:0\\d/1:00")),
                frame::toString);
        // The playing-vinyl texture sits at 304,210, 3 right of and 6 below the panel corner.
        assertTrue(frame.stream().anyMatch(d -> d.kind().equals("texture") && d.text().startsWith("jaldarel:textures/gui/overlay/vinyl_playing")
                && d.x() == 304 && d.y() == 210), frame::toString);

        run("leave", "tick 1");
        waitFor("Alpha", PlaybackState.STOPPED);
        // Once playback has stopped after leaving, no drawn element may still carry the title.
        assertTrue(driver.render().stream().noneMatch(d -> d.text().equals("Alpha")));
        run("/musicplayer overlay reset");
    }

    @Test
    void pauseMenuControlsActOnPlayback() {
        run("join");
        MusicPlayerClientServices.playerService().play(alpha);
        waitFor("Alpha", PlaybackState.PLAYING);
        // ESCAPE inside a world must open the pause menu, where the mod's controls are drawn.
        assertTrue(run("key ESCAPE", "tick 1").contains("[screen] PauseScreen"));

        List<Drawn> frame = driver.render();
        // The five icon buttons in the row at y 21 are the transport controls, and none may be
        // drawn inactive while a track plays.
        List<Drawn> transport = frame.stream().filter(d -> d.kind().equals("VanillaIconButton") && d.y() == 21).toList();
        assertEquals(5, transport.size(), frame::toString);
        assertTrue(transport.stream().noneMatch(d -> d.text().endsWith("(inactive)")), frame::toString);
        assertTrue(frame.stream().anyMatch(d -> d.text().equals("Alpha")), "now-playing bar");
        // The middle of the five buttons is clicked at its centre, 8 pixels in on each axis, and
        // must pause playback.
        Drawn pauseButton = transport.get(2);
        run("click " + (pauseButton.x() + 8) + " " + (pauseButton.y() + 8));
        waitFor("Alpha", PlaybackState.PAUSED);
        Drawn slider = frame.stream().filter(d -> d.kind().equals("MusicPlayerVolumeSlider")).findFirst().orElseThrow();
        // The click lands a quarter of the way along the slider's inner track, leaving 4 pixels at
        // each end: for a width of 108, that is x + 4 + 25. The expected volume is therefore 0.25
        // within 0.02.
        run("click " + (slider.x() + 4 + (slider.width() - 8) / 4) + " " + (slider.y() + 5));
        assertEquals(0.25F, MusicPlayerClientServices.audioSettingsService().settings().modVolume(), 0.02F);
        // The volume goes back to 0.5 so later tests play at that level.
        MusicPlayerClientServices.audioSettingsService().setModVolume(0.5F);
    }

    @Test
    void gameMusicStartsNoMoreWhileATrackPlaysAndAgainAfterIt() throws Exception {
        run("join");
        MusicPlayerClientServices.playerService().play(alpha);
        waitFor("Alpha", PlaybackState.PLAYING);
        // The game's own music must stop once a track plays.
        ScreenDriver.waitUntil(() -> Minecraft.getInstance().getMusicManager().currentMusic() == null);
        // A dimension change while the track plays must not restart it.
        run("join nether", "tick 1");
        assertNull(Minecraft.getInstance().getMusicManager().currentMusic());

        MusicPlayerClientServices.playerService().stop().toCompletableFuture().get(10, TimeUnit.SECONDS);
        // After stopping, rejoining the overworld must start the game music again.
        run("join overworld");
        assertEquals("minecraft:music.game", Minecraft.getInstance().getMusicManager().currentMusic());
    }

    @Test
    void gameSoundsWorldAndFocusShapeTheMusic() {
        run("join");
        assertEquals("minecraft:music.game", Minecraft.getInstance().getMusicManager().currentMusic());
        MusicPlayerClientServices.playerService().play(alpha);
        waitFor("Alpha", PlaybackState.PLAYING);
        ScreenDriver.waitUntil(() -> Minecraft.getInstance().getMusicManager().currentMusic() == null);

        // An explosion sound lowers the output multiplier at once, before any tick runs.
        run("sound entity.generic.explode");
        assertTrue(MusicPlayerClientServices.adaptiveAudioController().outputMultiplier() < 1.0F);
        run("tick 1");
        AudioDspProfile overworld = MusicPlayerClientServices.adaptiveAudioController().dspProfile();
        run("join nether", "tick 1");
        AudioDspProfile nether = MusicPlayerClientServices.adaptiveAudioController().dspProfile();
        run("join overworld underwater", "tick 1");
        AudioDspProfile underwater = MusicPlayerClientServices.adaptiveAudioController().dspProfile();
        // Overworld, nether and underwater must each yield a different DSP profile.
        assertEquals(3, List.of(overworld, nether, underwater).stream().distinct().count());

        // Losing window focus pauses the track, and regaining it resumes.
        run("focus off", "tick 1");
        waitFor("Alpha", PlaybackState.PAUSED);
        run("focus on", "tick 1");
        waitFor("Alpha", PlaybackState.PLAYING);
    }

    @Test
    void configScreenAndBundledTestTrack() {
        assertTrue(run("config").contains("[screen] ConfigurationScreen"));
        assertTrue(driver.render().stream().anyMatch(d -> d.text().equals("Music Player Configuration")));
        assertTrue(run("key ESCAPE").contains("[screen] none"));

        MusicPlayerClientServices.playerService().play(ClientMusicTracks.bundledTestTrack());
        // The bundled track is played through to its end, and the session keeps its title in the
        // COMPLETED state.
        waitFor("Phase 1 Test Audio", PlaybackState.COMPLETED);
    }

    @Test
    void leavingTheWorldStopsEvenPausedMusicAndHidesTheHudAtOnce() {
        run("join", "tick 1");
        MusicPlayerClientServices.playerService().play(alpha);
        waitFor("Alpha", PlaybackState.PLAYING);
        MusicPlayerClientServices.playerService().pause();
        waitFor("Alpha", PlaybackState.PAUSED);

        run("leave", "tick 1");
        // The overlay is hidden on the leave tick itself, before playback reaches STOPPED.
        assertFalse(MusicPlayerClientServices.nowPlayingOverlayController().snapshot(System.nanoTime()).visible());
        waitFor("Alpha", PlaybackState.STOPPED);
        // Only the tick that sees the world go away stops playback.
        MusicPlayerClientServices.playerService().play(beta);
        waitFor("Beta", PlaybackState.PLAYING);
        run("tick 2");
        assertEquals(PlaybackState.PLAYING, session().orElseThrow().state());
        MusicPlayerClientServices.playerService().stop();
    }

    @Test
    void outOfGameScreenKeysAreDroppedWhileTransportKeysWait() {
        // Outside a world both key presses produce no output on the tick.
        assertTrue(run("key M", "key F7", "tick 1").isEmpty());
        run("join");
        MusicPlayerClientServices.playerService().play(alpha);
        ScreenDriver.waitUntil(() -> session().map(s -> s.state() == PlaybackState.PLAYING).orElse(false));

        // After joining, the dropped M press opens no screen, but the waiting F7 press is applied
        // and pauses the track.
        assertFalse(run("tick 1").contains("[screen]"), "the M press was dropped");
        waitFor("Alpha", PlaybackState.PAUSED);
    }

    @Test
    void firstTickMovesLegacyKeyDefaults() {
        // The P binding set before start must have been moved to F6, with the migration recorded
        // in the mini-player config.
        assertEquals(GLFW.GLFW_KEY_F6, KeybindManager.OPEN_MINI_PLAYER.getKey().getValue());
        assertTrue(MusicPlayerClientServices.miniPlayerConfigService().config().legacyKeybindMigrationCompleted());
    }

    private static MediaTrack track(String title) throws Exception {
        // A 60-second tone file is written per title, and the track states the same 60-second
        // duration with the artist Tone.
        Path file = ScreenDriver.tone(dir.resolve(title + ".wav"), 60);
        return MediaTrack.builder(MediaSource.localFile(file)).title(title).artist("Tone").duration(Duration.ofSeconds(60)).build();
    }

    /**
     * Returns the text the driver printed while running the lines, which assertions search for
     * markers such as "[chat]" and "[screen]".
     */
    private static String run(String... lines) {
        return driver.run(lines);
    }

    private static Optional<PlaybackSessionSnapshot> session() {
        return MusicPlayerClientServices.playerService().currentSession();
    }

    private static void waitFor(String title, PlaybackState state) {
        // After the wait, the assertion compares title and state as one string, so a failure shows
        // both.
        ScreenDriver.waitUntil(() -> session().map(s -> s.track().title().equals(title) && s.state() == state).orElse(false));
        assertEquals(Optional.of(title + " " + state), session().map(s -> s.track().title() + " " + s.state()));
    }
}
