package com.jaldarel.musicplayermod.client.playlist;

import com.jaldarel.musicplayermod.playlist.exchange.PlaylistExchangeFormat;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * Owns the client-side playlist exchange directory contract.
 *
 * <p>The service performs all filesystem access and external launcher
 * operations on its executor instead of the calling thread.
 */
public final class PlaylistExchangeFolderService implements AutoCloseable {
    private final Path exchangeRoot;
    private final Path importDirectory;
    private final Path exportDirectory;
    private final ExecutorService ioExecutor;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Creates a service with an unbounded virtual-thread executor.
     *
     * @param exchangeRoot directory containing the import and export buckets
     */
    public PlaylistExchangeFolderService(Path exchangeRoot) {
        this(exchangeRoot, Executors.newVirtualThreadPerTaskExecutor());
    }

    /**
     * Root and both buckets are stored absolute and normalized, so the startsWith check in
     * requireManagedImportFile compares like with like.
     */
    PlaylistExchangeFolderService(Path exchangeRoot, ExecutorService ioExecutor) {
        this.exchangeRoot = Objects.requireNonNull(exchangeRoot, "exchangeRoot")
                .toAbsolutePath()
                .normalize();
        this.importDirectory = this.exchangeRoot.resolve("import")
                .toAbsolutePath()
                .normalize();
        this.exportDirectory = this.exchangeRoot.resolve("export")
                .toAbsolutePath()
                .normalize();
        this.ioExecutor = Objects.requireNonNull(ioExecutor, "ioExecutor");
    }

    /**
     * Returns the absolute exchange root directory.
     */
    public Path exchangeRoot() {
        return exchangeRoot;
    }

    /**
     * Returns the absolute import directory.
     */
    public Path importDirectory() {
        return importDirectory;
    }

    /**
     * Returns the absolute export directory.
     */
    public Path exportDirectory() {
        return exportDirectory;
    }

    /**
     * Creates all exchange directories asynchronously.
     *
     * @return a stage completed with the exchange root once the directories exist
     */
    public CompletionStage<Path> ensureDirectories() {
        return submit(() -> {
            Files.createDirectories(importDirectory);
            Files.createDirectories(exportDirectory);
            return exchangeRoot;
        });
    }

    /**
     * Ensures and opens the import directory in the operating system file manager.
     */
    public CompletionStage<Path> openImportFolder() {
        // The directories are created first so the launcher is never handed a path that does not
        // exist yet.
        return ensureDirectories().thenCompose(ignored -> openDirectory(importDirectory));
    }

    /**
     * Ensures and opens the export directory in the operating system file manager.
     */
    public CompletionStage<Path> openExportFolder() {
        return ensureDirectories().thenCompose(ignored -> openDirectory(exportDirectory));
    }

    /**
     * Returns readable playlist files found directly inside the import directory.
     * Files whose format is not recognized are ignored.
     *
     * @return newest-first list of supported import candidates
     */
    public CompletionStage<List<PlaylistExchangeFileCandidate>> scanImportCandidates() {
        return scanDirectory(importDirectory);
    }

    /**
     * Returns readable playlist files found directly inside the export directory.
     *
     * @return newest-first list of supported export candidates
     */
    public CompletionStage<List<PlaylistExchangeFileCandidate>> scanExportFiles() {
        return scanDirectory(exportDirectory);
    }

    /**
     * Resolves a selected file and verifies that it belongs to the import bucket.
     *
     * @param sourceFile local file selected for import
     * @return normalized absolute import file path
     */
    public CompletionStage<Path> requireManagedImportFile(Path sourceFile) {
        // Normalizing removes "." and ".." segments, so "import/../other.json" cannot pass the
        // bucket check.
        Path normalized = Objects.requireNonNull(sourceFile, "sourceFile")
                .toAbsolutePath()
                .normalize();
        return ensureDirectories().thenApply(ignored -> {
            // Path.startsWith compares whole name elements, so a sibling such as "import-old" does
            // not count as inside the import bucket.
            if (!normalized.startsWith(importDirectory)) {
                throw new IllegalArgumentException(
                        "Playlist import file must be placed in " + importDirectory);
            }
            if (!Files.isRegularFile(normalized)) {
                throw new IllegalArgumentException(
                        "Playlist import file does not exist: " + normalized.getFileName());
            }
            // Called only for its exception: an unrecognized format fails the stage, and the
            // returned format is discarded.
            PlaylistExchangeFormat.fromPath(normalized);
            return normalized;
        });
    }

    /**
     * Shuts down the executor. Pending unstarted filesystem work is not retried.
     */
    public CompletionStage<Void> shutdown() {
        // compareAndSet makes shutdownNow run once even under concurrent close calls; later calls
        // just return a completed stage.
        if (closed.compareAndSet(false, true)) {
            // shutdownNow interrupts running tasks and discards queued ones without running them.
            ioExecutor.shutdownNow();
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() {
        shutdown().toCompletableFuture().join();
    }

    private CompletionStage<Path> openDirectory(Path directory) {
        return submit(() -> {
            openWithSystemFileManager(directory);
            return directory;
        });
    }

    private CompletionStage<List<PlaylistExchangeFileCandidate>> scanDirectory(Path directory) {
        return ensureDirectories().thenCompose(ignored -> submit(() -> {
            // Files.list is not recursive, so only direct children are scanned. The
            // try-with-resources closes the open directory handle.
            try (Stream<Path> paths = Files.list(directory)) {
                return paths
                        .filter(Files::isRegularFile)
                        .map(Path::toAbsolutePath)
                        .map(Path::normalize)
                        .flatMap(path -> candidateOrEmpty(path).stream())
                        .sorted(Comparator
                                .comparing(PlaylistExchangeFileCandidate::lastModified)
                                .reversed()
                                .thenComparing(
                                        PlaylistExchangeFileCandidate::fileName,
                                        String.CASE_INSENSITIVE_ORDER))
                        .toList();
            }
        }));
    }

    private static Optional<PlaylistExchangeFileCandidate> candidateOrEmpty(Path file) {
        try {
            return Optional.of(new PlaylistExchangeFileCandidate(
                    file,
                    PlaylistExchangeFormat.fromPath(file),
                    Files.getLastModifiedTime(file),
                    Files.size(file)));
        } catch (RuntimeException | IOException ignored) {
            return Optional.empty();
        }
    }

    private static void openWithSystemFileManager(Path directory) throws IOException {
        // The empty default keeps the contains checks working when the property is absent; that
        // case falls through to Desktop.
        String operatingSystem = System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT);
        if (operatingSystem.contains("win")) {
            // start() does not wait for the process, so the stage completes once the launcher is
            // spawned, not when a window appears.
            new ProcessBuilder("explorer.exe", directory.toString()).start();
            return;
        }
        if (operatingSystem.contains("mac")) {
            new ProcessBuilder("open", directory.toString()).start();
            return;
        }
        // Matches the usual Unix, Linux and AIX os.name values.
        if (operatingSystem.contains("nix")
                || operatingSystem.contains("nux")
                || operatingSystem.contains("aix")) {
            new ProcessBuilder("xdg-open", directory.toString()).start();
            return;
        }
        // Fallback for operating system names matched by none of the checks above.
        if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(directory.toFile());
            return;
        }
        throw new IOException(
                "No supported file-manager launcher is available for this operating system");
    }

    private <T> CompletionStage<T> submit(IoOperation<T> operation) {
        Objects.requireNonNull(operation, "operation");
        // Returns a failed stage instead of submitting to an executor that has already been shut
        // down.
        if (closed.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Playlist exchange folder service is closed"));
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                return operation.run();
            } catch (IOException failure) {
                // The IOException is wrapped so the stage fails with an IllegalStateException
                // naming the exchange root. PlaybackFailureMessage.rootCause unwraps the
                // CompletionException layer.
                throw new CompletionException(new IllegalStateException(
                        "Unable to access playlist exchange folder: " + exchangeRoot,
                        failure));
            }
        }, ioExecutor);
    }

    @FunctionalInterface
    private interface IoOperation<T> {
        T run() throws IOException;
    }
}
