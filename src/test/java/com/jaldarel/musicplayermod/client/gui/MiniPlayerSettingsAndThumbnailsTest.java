/*
 * Checks the mini player, the Audio and HUD settings screens, and thumbnail images in one running
 * game client driven by ScreenDriver. Before the game starts, a red image is put in the local
 * thumbnail folder, and a local HTTP server serves a blue cover and the Beta tone. Alpha is a
 * local file and beta is a link whose metadata points at the cover, so each track's art comes from
 * a different place. startQueue loads both tracks into the queue and plays Alpha; await polls
 * rendered frames, and colour reads back texture pixels to tell red from blue. After each test the
 * world is left and the overlay reset, and teardown waits until nothing plays.
 */
package com.jaldarel.musicplayermod.client.gui;

import static com.jaldarel.musicplayermod.client.gui.ScreenDriver.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.client.adaptiveaudio.AdaptiveAudioSettings;
import com.jaldarel.musicplayermod.client.adaptiveaudio.AdaptiveAudioSettingsStore;
import com.jaldarel.musicplayermod.client.audio.AudioSettings;
import com.jaldarel.musicplayermod.client.audio.AudioSettingsStore;
import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerAnchor;
import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerConfigStore;
import com.jaldarel.musicplayermod.client.overlay.OverlayAnchor;
import com.jaldarel.musicplayermod.client.overlay.OverlayConfig;
import com.jaldarel.musicplayermod.client.overlay.OverlayConfigStore;
import com.jaldarel.musicplayermod.client.overlay.OverlayVinylStyle;
import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;
import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.playlist.application.QueuePlaybackService;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 8 jobs 7-9 from the launcher: the mini player, the Audio and HUD Settings screens, and thumbnails. */
class MiniPlayerSettingsAndThumbnailsTest {
    /**
     * Both colours are opaque ARGB, the format colour returns, so thumbnails are compared with
     * them directly.
     */
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    @TempDir
    static Path dir;

    private static ScreenDriver driver;
    private static HttpServer server;
    private static Path config;
    private static MediaTrack alpha;
    private static MediaTrack beta;

    @BeforeAll
    static void startGame() throws Exception {
        config = dir.resolve("game/config/jaldarel");
        // The player's own image is in the thumbnail folder before the first start.
        Files.createDirectories(config.resolve("thumbnails/local"));
        // The image is written before ScreenDriver.start, so the folder already holds a file when
        // the game first looks at it.
        ImageIO.write(image(RED), "png", config.resolve("thumbnails/local/mine.png").toFile());
        Path alphaFile = ScreenDriver.tone(dir.resolve("Alpha.wav"), 60);
        Path betaFile = ScreenDriver.tone(dir.resolve("Beta.wav"), 60);
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        ImageIO.write(image(BLUE), "png", cover);
        // Port 0 lets the system choose a free port; the server's address then gives the port that
        // was bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // /cover.png returns the blue image, and any other path returns the Beta tone's bytes.
            byte[] body = exchange.getRequestURI().getPath().equals("/cover.png") ? cover.toByteArray() : Files.readAllBytes(betaFile);
            // The exact body length is sent, and the exchange is closed after the write so that
            // the response ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        alpha = MediaTrack.builder(MediaSource.localFile(alphaFile)).title("Alpha").duration(Duration.ofSeconds(60)).build();
        // A link whose art comes with it, as yt-dlp and oEmbed give it, not from the local folder.
        beta = MediaTrack.builder(MediaSource.http(URI.create(base + "/Beta.wav"))).title("Beta")
                .duration(Duration.ofSeconds(60)).metadata("thumbnail_uri", base + "/cover.png").build();
        driver = ScreenDriver.start(dir.resolve("game"));
    }

    @AfterAll
    static void stopGame() throws Exception {
        driver.close();
        server.stop(0);
    }

    @AfterEach
    void stopMusic() {
        // Leaving the world, one tick and the overlay reset undo the overlay changes the tests
        // make. The wait accepts a stopped or completed session as well as no session at all.
        driver.run("leave", "tick 1", "/musicplayer overlay reset");
        waitUntil(() -> MusicPlayerClientServices.playerService().currentSession()
                .map(s -> s.state() != PlaybackState.PLAYING && s.state() != PlaybackState.PAUSED).orElse(true));
    }

    @Test
    void miniPlayerButtonsActOnTheQueueAndItSitsAtTheSavedCorner() throws Exception {
        // The corner is set by command before joining; F6 then opens the mini player.
        driver.run("/musicplayer miniplayer position bottom_left", "join");
        startQueue();
        assertTrue(driver.run("key F6", "tick 1").contains("[screen] MiniPlayerScreen"));

        // Bottom left: the 190x58 panel sits at 2,154, above the hotbar; the title starts 6 in and 5 down.
        List<Drawn> frame = driver.render();
        assertTrue(frame.contains(new Drawn("text", 8, 159, 30, 9, "Alpha")), frame::toString);
        List<Drawn> buttons = frame.stream().filter(d -> d.kind().equals("VanillaIconButton")).toList();
        // Six buttons sit 16 px apart, starting at the title's x of 8.
        assertEquals(List.of(8, 24, 40, 56, 72, 88), buttons.stream().map(Drawn::x).toList());
        // As the states waited for show, button 1 toggles pause and resume, 2 skips to Beta, 0
        // goes back to Alpha and 3 stops.
        driver.click(buttons.get(1));
        waitFor("Alpha", PlaybackState.PAUSED);
        driver.click(buttons.get(1));
        waitFor("Alpha", PlaybackState.PLAYING);
        driver.click(buttons.get(2));
        waitFor("Beta", PlaybackState.PLAYING);
        driver.click(buttons.get(0));
        waitFor("Alpha", PlaybackState.PLAYING);
        driver.click(buttons.get(3));
        waitFor("Alpha", PlaybackState.STOPPED);

        // After a tick the stopped state reaches the buttons. The four transport buttons then read
        // inactive, while the last two, which open the music player and close the mini player,
        // stay active.
        driver.run("tick 1");
        assertEquals(List.of(" (inactive)", " (inactive)", " (inactive)", " (inactive)", "", ""),
                driver.render().stream().filter(d -> d.kind().equals("VanillaIconButton")).map(Drawn::text).toList());
        // Button 4 opens the full player and ESC from there returns to the mini player; button 5
        // closes it.
        assertTrue(driver.click(buttons.get(4)).contains("[screen] MusicPlayerScreen"));
        assertTrue(driver.run("key ESCAPE").contains("[screen] MiniPlayerScreen"));
        assertTrue(driver.click(buttons.get(5)).contains("[screen] none"));
    }

    @Test
    void audioSettingsTogglesCyclesAndSliderChangeTheSavedSettings() {
        driver.run("join", "key M", "tick 1");
        assertTrue(driver.click("Music Player Options").contains("[screen] AudioSettingsScreen"));
        List<String> before = List.of("Follow Minecraft Music: ON", "Pause When Unfocused: ON", "Pause When Game Pauses: OFF",
                "Suppress Vanilla Music: ON", "Gameplay Ducking: ON", "Ducking Minimum: 65%", "Ducking Attack: 60 ms",
                "Ducking Release: 350 ms", "Environmental DSP: ON");
        // Each label is clicked once. The toggles flip, and minimum, attack and release each
        // advance one step: 65% to 20%, 60 to 120 ms and 350 to 700 ms.
        for (String label : before) {
            driver.click(label);
        }
        List<String> after = List.of("Follow Minecraft Music: OFF", "Pause When Unfocused: OFF", "Pause When Game Pauses: ON",
                "Suppress Vanilla Music: OFF", "Gameplay Ducking: OFF", "Ducking Minimum: 20%", "Ducking Attack: 120 ms",
                "Ducking Release: 700 ms", "Environmental DSP: OFF");
        // Each label is looked up as it should read after its click.
        after.forEach(driver::widget);
        Drawn slider = driver.widget("Music Player Volume: 50%");
        // The click lands a quarter of the way along the slider, with 4 px taken off each end, and
        // 5 px down, so the volume should come out near 0.25. For a 200 px slider that is x + 4 +
        // 48.
        driver.run("click " + (slider.x() + 4 + (slider.width() - 8) / 4) + " " + (slider.y() + 5));

        AudioSettings audio = MusicPlayerClientServices.audioSettingsService().settings();
        // A pixel position only approximates a quarter, so 0.02 is allowed either way.
        assertEquals(0.25F, audio.modVolume(), 0.02F);
        // The rest of AudioSettings must equal the defaults with exactly the four toggles changed,
        // using the volume that was actually set.
        assertEquals(AudioSettings.defaults().withModVolume(audio.modVolume()).withFollowMinecraftMusicVolume(false)
                .withPauseWhenUnfocused(false).withPauseWhenGamePaused(true).withSuppressVanillaMusicWhilePlaying(false), audio);
        assertEquals(AdaptiveAudioSettings.defaults().withEnabled(false).withDuckingFloor(0.20F).withDuckingAttackMillis(120)
                .withDuckingReleaseMillis(700).withEnvironmentEffectsEnabled(false), MusicPlayerClientServices.adaptiveAudioController().settings());
        // With Follow Minecraft Music off, the summary shows the player volume alone as a rounded
        // percentage: 0.25 gives 25%.
        String summary = "Effective output: " + Math.round(audio.modVolume() * 100) + "% (Player volume only)";
        assertTrue(driver.render().stream().anyMatch(d -> d.text().equals(summary)), summary);

        // Fresh stores read the files the game writes under its config folder.
        AudioSettingsStore audioStore = new AudioSettingsStore(config.resolve("audio-settings.properties"));
        AdaptiveAudioSettingsStore adaptiveStore = new AdaptiveAudioSettingsStore(config.resolve("adaptive-audio-settings.properties"));
        // Saves may land after the screen updates, so both files are polled until they match the
        // live settings.
        waitUntil(() -> audioStore.load().equals(audio) && adaptiveStore.load().equals(MusicPlayerClientServices.adaptiveAudioController().settings()));
        assertEquals(audio, audioStore.load());
        assertEquals(MusicPlayerClientServices.adaptiveAudioController().settings(), adaptiveStore.load());
        assertTrue(driver.click("Done").contains("[screen] MusicPlayerScreen"));
    }

    @Test
    void hudSettingsChangeTheHudAndTheMiniPlayerCornerAndAreSaved() throws Exception {
        // The offset is moved before joining, and the mini player is reset to its default corner,
        // which the HUD screen shows as Bottom Right.
        driver.run("/musicplayer overlay move -5 3", "/musicplayer miniplayer reset", "join");
        // Alpha is played directly, not through the queue, so the HUD has a title and art to draw.
        MusicPlayerClientServices.playerService().play(alpha);
        waitFor("Alpha", PlaybackState.PLAYING);
        driver.run("key M", "tick 1");
        driver.click("Music Player Options");
        // Both Options and HUD Settings must keep the title's brightest blue at full 0xFF.
        assertEquals(0xFF, titleBrightness());
        assertTrue(driver.click("HUD Settings").contains("[screen] HudSettingsScreen"));
        assertEquals(0xFF, titleBrightness());
        // One click each moves Vanilla Records to the thumbnail style, Top Middle to Top Right and
        // animations to off, and moves the mini player from Bottom Right to Top Left, as the saved
        // values later show.
        for (String label : List.of("Record Style: Vanilla Records", "HUD Position: Top Middle", "HUD Animations: ON", "Mini Player: Bottom Right")) {
            driver.click(label);
        }

        // The HUD under the screen: top right keeps the -5,3 offset, so the panel is at 296,3 with the thumbnail inside.
        List<Drawn> frame = await(() -> Optional.of(driver.render()).filter(f -> f.stream().anyMatch(d -> d.kind().equals("texture"))));
        // With the artwork shown, the title sits 35 px to the right of the thumbnail at 300,7.
        assertTrue(frame.contains(new Drawn("text", 335, 7, 30, 9, "Alpha")), frame::toString);
        assertTrue(frame.stream().anyMatch(d -> d.kind().equals("texture") && d.x() == 300 && d.y() == 7
                && d.text().startsWith("jaldarel:dynamic_thumbnail/")), frame::toString);
        driver.click("Show Record / Artwork: ON");
        // Hiding the artwork moves the title 34 px left, from 335 to 301.
        assertTrue(driver.render().contains(new Drawn("text", 301, 7, 30, 9, "Alpha")));
        driver.click("Show In-Game HUD: ON");
        // Turning the HUD off removes the title from the frame.
        assertTrue(driver.render().stream().noneMatch(d -> d.text().equals("Alpha")));

        // Every HUD change, including turning the HUD off, ends up in the overlay config together
        // with the earlier -5,3 offset.
        OverlayConfig expected = OverlayConfig.defaults().withVinylStyle(OverlayVinylStyle.THUMBNAIL).withAnchor(OverlayAnchor.TOP_RIGHT)
                .withOffsets(-5, 3).withAnimationsEnabled(false).withVinylVisible(false).withEnabled(false);
        assertEquals(expected, MusicPlayerClientServices.overlayConfigService().config());
        OverlayConfigStore overlayStore = new OverlayConfigStore(config.resolve("overlay-settings.properties"));
        MiniPlayerConfigStore miniPlayerStore = new MiniPlayerConfigStore(config.resolve("mini-player-settings.properties"));
        // Both files are polled until they hold the new values, since they are written after the
        // config changes.
        waitUntil(() -> overlayStore.load().equals(expected) && miniPlayerStore.load().anchor() == MiniPlayerAnchor.TOP_LEFT);
        assertEquals(expected, overlayStore.load());
        assertEquals(MiniPlayerAnchor.TOP_LEFT, miniPlayerStore.load().anchor());

        assertTrue(driver.click("Audio Settings").contains("[screen] AudioSettingsScreen"));
        // The ESCs close the settings screens so that F6 can open the mini player.
        driver.run("key ESCAPE", "key ESCAPE", "key F6", "tick 1");
        // At the top left the panel is at 2,2, so the title, 6 in and 5 down, lands at 8,7.
        assertTrue(driver.render().contains(new Drawn("text", 8, 7, 30, 9, "Alpha")), "mini player at the top left");
    }

    @Test
    void aLocalTrackShowsThePlayersImageAndALinkItsOwnArtInTheQueueAndTheHud() throws Exception {
        // The thumbnail style is set by command so that the HUD draws the track's art.
        driver.run("/musicplayer overlay style thumbnail", "join");
        startQueue();
        driver.run("key M", "tick 1");
        driver.click("Queue");

        // Rows: checkbox, then the 40x40 thumbnail inside its frame; Alpha's row above Beta's.
        List<Drawn> rows = await(() -> Optional.of(thumbnails(driver.render(), 40)).filter(list -> list.size() == 2));
        // Alpha's art must be the red image from the local folder, and Beta's the blue cover
        // fetched over HTTP.
        assertEquals(List.of(RED, BLUE), rows.stream().map(MiniPlayerSettingsAndThumbnailsTest::colour).toList());
        assertTrue(rows.get(0).y() < rows.get(1).y());
        driver.run("key ESCAPE");
        // Back in the game, the HUD draws a 28 px thumbnail, red while Alpha plays.
        assertEquals(RED, colour(await(() -> thumbnails(driver.render(), 28).stream().findFirst())));
        // Skipping through the service rather than the screen switches the HUD to Beta's blue
        // cover.
        MusicPlayerClientServices.queuePlaybackService().skipNext().toCompletableFuture().get(10, TimeUnit.SECONDS);
        waitFor("Beta", PlaybackState.PLAYING);
        assertEquals(BLUE, colour(await(() -> thumbnails(driver.render(), 28).stream().findFirst())));
        // The folder held an image, so the bundled defaults were not copied in.
        assertEquals(List.of("mine.png"), List.of(MusicPlayerClientServices.thumbnailService().localThumbnailDirectory().toFile().list()));
    }

    private static void startQueue() throws Exception {
        QueuePlaybackService queue = MusicPlayerClientServices.queuePlaybackService();
        // Each future is awaited in turn, so start runs on the replaced queue.
        queue.replaceQueue(List.of(alpha, beta)).toCompletableFuture().get(10, TimeUnit.SECONDS);
        queue.start().toCompletableFuture().get(10, TimeUnit.SECONDS);
        waitFor("Alpha", PlaybackState.PLAYING);
    }

    private static List<Drawn> thumbnails(List<Drawn> frame, int size) {
        // Thumbnails are told apart from other textures by their jaldarel:dynamic_thumbnail/ name
        // and by size: 40 in queue rows and 28 in the HUD.
        return frame.stream().filter(d -> d.kind().equals("texture") && d.width() == size
                && d.text().startsWith("jaldarel:dynamic_thumbnail/")).toList();
    }

    /** The texture's top-left pixel as ARGB. */
    private static int colour(Drawn texture) {
        // The pixel comes back as ABGR; the next line swaps its red and blue bytes and keeps alpha
        // and green in place.
        int abgr = Minecraft.getInstance().getTextureManager().getPixels(ResourceLocation.parse(texture.text())).getPixelRGBA(0, 0);
        // For example, 0xFF0000FF becomes 0xFF000000 | 0xFF << 16 | 0, which is RED.
        return (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF;
    }

    /** The brightest blue level in the settings screens' white "Music Player" title: a second dimming fill lowers it. */
    private static int titleBrightness() throws Exception {
        Path shot = dir.resolve("settings.png");
        driver.run("screenshot " + shot);
        BufferedImage frame = ImageIO.read(shot.toFile());
        int brightest = 0;
        // The scan covers a 72 by 9 pixel box where the title is drawn and keeps the highest blue
        // byte.
        for (int x = 5; x < 77; x++) {
            for (int y = 9; y < 18; y++) {
                brightest = Math.max(brightest, frame.getRGB(x, y) & 0xFF);
            }
        }
        return brightest;
    }

    private static BufferedImage image(int argb) {
        // The image is a single colour, so any pixel, including the 0,0 that colour reads, gives
        // that colour.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    private static void waitFor(String title, PlaybackState state) {
        waitUntil(() -> MusicPlayerClientServices.playerService().currentSession()
                .map(s -> s.track().title().equals(title) && s.state() == state).orElse(false));
        // The check is repeated as an assertion so that a mismatch names the title and state
        // found.
        assertEquals(Optional.of(title + " " + state), MusicPlayerClientServices.playerService().currentSession()
                .map(s -> s.track().title() + " " + s.state()));
    }

    /** Renders (and so requests thumbnails) until the frame holds what is asked for, for up to 10 seconds. */
    private static <T> T await(Supplier<Optional<T>> frame) {
        // The AtomicReference lets the lambda keep the last result that the wait saw.
        AtomicReference<Optional<T>> found = new AtomicReference<>(Optional.empty());
        waitUntil(() -> {
            found.set(frame.get());
            return found.get().isPresent();
        });
        // If the wait ends without a match, the empty result becomes an AssertionError.
        return found.get().orElseThrow(() -> new AssertionError("not drawn in 10 seconds"));
    }
}
