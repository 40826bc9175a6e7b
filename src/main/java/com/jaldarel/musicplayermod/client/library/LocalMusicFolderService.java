/*
 * Manages a local music folder and does its file-system work asynchronously. The constructor fixes
 * an absolute, normalized folder path. ensureFolder creates the folder, and openFolder and scan
 * chain their own task after it, so both create the folder first. submit() runs each task on the
 * I/O executor and wraps any IOException. After shutdown, submit() returns a failed stage without
 * using the executor.
 */
package com.jaldarel.musicplayermod.client.library;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * Owns the local music folder and runs all file-system work on a background
 * executor, one virtual thread per task by default.
 */
public final class LocalMusicFolderService implements AutoCloseable {
    /**
     * The folder itself is depth 0, so folder/a/b/c/song.mp3 (depth 4) is scanned, but
     * folder/a/b/c/d/song.mp3 is not.
     */
    private static final int MAX_SCAN_DEPTH = 4;
    /**
     * Extensions are stored in lowercase because isSupportedMediaFile lowercases the name before
     * checking.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(
        "mp3",
        "flac",
        "wav",
        "aac",
        "ogg",
        "opus",
        "vorbis",
        "webm",
        "mkv",
        "mp4",
        "m4a"
    );

    private final Path musicFolder;
    private final ExecutorService ioExecutor;
    /**
     * Set once by shutdown(), and checked by submit() before any new work is queued.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public LocalMusicFolderService(Path musicFolder) {
        this(musicFolder, Executors.newVirtualThreadPerTaskExecutor());
    }

    LocalMusicFolderService(Path musicFolder, ExecutorService ioExecutor) {
        this.musicFolder = Objects.requireNonNull(musicFolder, "musicFolder").toAbsolutePath().normalize();
        this.ioExecutor = Objects.requireNonNull(ioExecutor, "ioExecutor");
    }

    public Path musicFolder() {
        return musicFolder;
    }

    /**
     * createDirectories also succeeds when the folder already exists.
     */
    public CompletionStage<Path> ensureFolder() {
        return submit(() -> {
            Files.createDirectories(musicFolder);
            return musicFolder;
        });
    }

    public CompletionStage<Path> openFolder() {
        // Launching the file manager is its own executor task, queued only after the folder
        // exists.
        return ensureFolder().thenCompose(folder -> submit(() -> {
            openWithSystemFileManager(folder);
            return folder;
        }));
    }

    /**
     * Results are sorted case-insensitively by path relative to the folder, so "Album/b.mp3" comes
     * before "album/C.flac". The walk stream is closed by try-with-resources.
     */
    public CompletionStage<List<Path>> scan() {
        return ensureFolder().thenCompose(folder -> submit(() -> {
            try (Stream<Path> paths = Files.walk(folder, MAX_SCAN_DEPTH)) {
                return paths
                    .filter(Files::isRegularFile)
                    .filter(LocalMusicFolderService::isSupportedMediaFile)
                    .map(path -> path.toAbsolutePath().normalize())
                    .sorted(Comparator.comparing(
                        path -> folder.relativize(path).toString(),
                        String.CASE_INSENSITIVE_ORDER
                    ))
                    .toList();
            }
        }));
    }

    /**
     * Uses the text after the last dot. "Song.MP3" and "x.tar.mp3" pass, while ".mp3" (dot at
     * index 0), "song." and "song" fail.
     */
    public static boolean isSupportedMediaFile(Path path) {
        Path fileName = Objects.requireNonNull(path, "path").getFileName();
        if (fileName == null) {
            return false;
        }
        String name = fileName.toString();
        int separator = name.lastIndexOf('.');
        if (separator <= 0 || separator >= name.length() - 1) {
            return false;
        }
        return SUPPORTED_EXTENSIONS.contains(name.substring(separator + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * compareAndSet makes sure shutdownNow runs only once. The returned stage is already complete
     * and does not wait for running tasks to finish.
     */
    public CompletionStage<Void> shutdown() {
        if (closed.compareAndSet(false, true)) {
            ioExecutor.shutdownNow();
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() {
        // Joins an already completed future, so close() returns at once.
        shutdown().toCompletableFuture().join();
    }

    private static void openWithSystemFileManager(Path folder) throws IOException {
        // Matches on the lowercased os.name, so "Windows 11" hits "win" and "Mac OS X" hits "mac".
        // The started launcher process is not waited on.
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (operatingSystem.contains("win")) {
            new ProcessBuilder("explorer.exe", folder.toString()).start();
            return;
        }
        if (operatingSystem.contains("mac")) {
            new ProcessBuilder("open", folder.toString()).start();
            return;
        }
        if (operatingSystem.contains("nix") || operatingSystem.contains("nux") || operatingSystem.contains("aix")) {
            new ProcessBuilder("xdg-open", folder.toString()).start();
            return;
        }

        // Used only when os.name matched none of the checks above.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(folder.toFile());
            return;
        }
        throw new IOException("No supported file-manager launcher is available for this operating system");
    }

    /**
     * An IOException becomes a CompletionException wrapping an IllegalStateException that names
     * the folder. Dependent stages therefore see IllegalStateException as the cause. Other runtime
     * exceptions pass through unwrapped.
     */
    private <T> CompletionStage<T> submit(IoOperation<T> operation) {
        Objects.requireNonNull(operation, "operation");
        if (closed.get()) {
            return CompletableFuture.failedFuture(
                new IllegalStateException("Local music folder service is closed")
            );
        }
        return CompletableFuture.supplyAsync(
            () -> {
                try {
                    return operation.run();
                } catch (IOException failure) {
                    throw new CompletionException(
                        new IllegalStateException("Unable to access local music folder: " + musicFolder, failure)
                    );
                }
            },
            ioExecutor
        );
    }

    /**
     * Lets the task lambdas throw IOException, which submit() then wraps.
     */
    @FunctionalInterface
    private interface IoOperation<T> {
        T run() throws IOException;
    }
}
