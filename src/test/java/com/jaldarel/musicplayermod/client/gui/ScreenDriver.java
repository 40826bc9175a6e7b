package com.jaldarel.musicplayermod.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.client.main.Main;

/** One game as the launcher starts it, on a test's folder, driven by launcher commands and clicks at widgets found by label. */
public final class ScreenDriver implements AutoCloseable {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final Main game;
    final Path gameDir;

    private ScreenDriver(Path gameDir) {
        this.gameDir = gameDir;
        // The ALSA null device takes audio as fast as it comes; ffmpeg -re paces it as a sound card would.
        System.setProperty("jaldarel.ffmpeg.path", Path.of("stubs/ffmpeg-realtime").toAbsolutePath().toString());
        game = Main.start(gameDir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        run("tick 1");
    }

    public static ScreenDriver start(Path gameDir) {
        return new ScreenDriver(gameDir);
    }

    /** Runs launcher commands; returns what they printed. */
    public String run(String... lines) {
        output.reset();
        for (String line : lines) {
            game.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    public List<Drawn> render() {
        return game.render();
    }

    /** The first widget of the frame whose label is this text. */
    Drawn widget(String label) {
        List<Drawn> frame = render();
        return frame.stream().filter(drawn -> !drawn.kind().equals("text") && drawn.text().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + label + " in " + frame));
    }

    String click(String label) {
        return click(widget(label));
    }

    String click(Drawn widget) {
        return run("click " + (widget.x() + widget.width() / 2) + " " + (widget.y() + widget.height() / 2));
    }

    /** The music player's footer status line. */
    String status() {
        return render().stream().filter(drawn -> drawn.kind().equals("text") && drawn.y() >= 220)
                .map(Drawn::text).reduce((first, last) -> last).orElse("");
    }

    void awaitStatus(String expected) {
        waitUntil(() -> status().equals(expected));
        assertEquals(expected, status());
    }

    /** The titles of the track rows shown, in order; "> " marks the row scoped playback is on. */
    List<String> rows() {
        return render().stream().filter(ScreenDriver::isTrackRow).map(ScreenDriver::rowTitle).toList();
    }

    /** The title button of the row shown for this track. */
    Drawn row(String title) {
        List<Drawn> frame = render();
        return frame.stream().filter(drawn -> isTrackRow(drawn) && rowTitle(drawn).replaceFirst("^> ", "").equals(title))
                .findFirst().orElseThrow(() -> new AssertionError("no row " + title + " in " + frame));
    }

    /** The widget with this label on the same row as the given one. */
    Drawn beside(Drawn row, String label) {
        List<Drawn> frame = render();
        return frame.stream().filter(drawn -> !drawn.kind().equals("text") && drawn.y() == row.y() && drawn.text().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no " + label + " beside " + row + " in " + frame));
    }

    private static boolean isTrackRow(Drawn drawn) {
        return drawn.kind().equals("LeftAlignedMarqueeButton") && drawn.text().startsWith("Play ");
    }

    private static String rowTitle(Drawn drawn) {
        return drawn.text().replaceFirst("^Play (>?) *\\d+\\. ", "$1 ").replaceFirst(" \\(inactive\\)$", "").strip();
    }

    /** Polls for up to 10 seconds, running the game's main-thread tasks (no ticks) meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Minecraft.getInstance().runAllTasks();
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** A sine tone made with ffmpeg. */
    public static Path tone(Path file, int seconds) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=" + seconds + ":sample_rate=8000", file.toString()).inheritIO().start();
        assertEquals(0, process.waitFor());
        return file;
    }

    /** Stops the game's services, as quitting does, so the next class can start its own game. */
    @Override
    public void close() throws Exception {
        run("leave", "tick 1");
        MusicPlayerClientServices.shutdown().toCompletableFuture().get(10, TimeUnit.SECONDS);
        System.clearProperty("jaldarel.ffmpeg.path");
    }
}
