/*
 * Keeps an in-memory, name-sorted list of the PNG and JPEG files in one directory and maps any
 * string key to one of them. initialize and refreshNow scan at once and hand back the new list.
 * refreshIfDue starts a scan in the background and skips calls made within two seconds of the last
 * finished scan. Both paths share the scanInFlight flag, so only one scan runs at a time. Each
 * finished scan swaps in a whole new snapshot, which currentImages and selectFor read without
 * locking.
 */
package com.jaldarel.musicplayermod.client.thumbnail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/** Scans one thumbnail directory and assigns every track a stable pool image. */
public final class LocalThumbnailPoolService implements AutoCloseable {
    /**
     * Once this file exists the bundled defaults are not copied again, even if the directory is
     * later emptied.
     */
    public static final String SEEDED_MARKER = ".defaults-seeded-v1";
    private static final Duration REFRESH_DEBOUNCE = Duration.ofSeconds(2);
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of("png", "jpg", "jpeg");
    private static final List<String> DEFAULT_RESOURCE_NAMES = List.of(
            "template 1.jpg", "template 2.jpg", "template 3.jpg", "template 4.jpg");

    private final Path directory;
    private final ExecutorService ioExecutor;
    /**
     * The list is replaced whole after each scan. It is empty before the first scan finishes,
     * after a filesystem error and after close.
     */
    private final AtomicReference<List<Path>> snapshot = new AtomicReference<>(List.of());
    private final AtomicBoolean scanInFlight = new AtomicBoolean(false);
    /**
     * This starts at the epoch, so the first refreshIfDue call is due.
     */
    private volatile Instant nextRefreshAt = Instant.EPOCH;

    public LocalThumbnailPoolService(Path directory) {
        this(directory, Executors.newVirtualThreadPerTaskExecutor());
    }

    LocalThumbnailPoolService(Path directory, ExecutorService ioExecutor) {
        this.directory = Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
        this.ioExecutor = Objects.requireNonNull(ioExecutor, "ioExecutor");
    }

    public CompletionStage<List<Path>> initialize() {
        return refreshNow();
    }

    public Path directory() {
        return directory;
    }

    public List<Path> currentImages() {
        return snapshot.get();
    }

    /** Runs at most one directory scan and ignores repeated calls inside the debounce window. */
    public void refreshIfDue() {
        var now = Instant.now();
        // Both conditions must hold: the debounce window has ended and this caller set the flag.
        // Otherwise the call returns at once.
        if (now.isBefore(nextRefreshAt) || !scanInFlight.compareAndSet(false, true)) {
            return;
        }
        CompletableFuture.runAsync(this::seedAndScan, ioExecutor).whenComplete((ignored, failure) -> {
            scanInFlight.set(false);
            // The window is measured from when the scan ends, and it is set even if the scan
            // failed.
            nextRefreshAt = Instant.now().plus(REFRESH_DEBOUNCE);
        });
    }

    public CompletionStage<List<Path>> refreshNow() {
        if (!scanInFlight.compareAndSet(false, true)) {
            // A scan is already running, so the caller gets the current, possibly stale, list
            // instead of waiting.
            return CompletableFuture.completedFuture(snapshot.get());
        }
        return CompletableFuture.supplyAsync(() -> {
            seedAndScan();
            return snapshot.get();
        }, ioExecutor).whenComplete((ignored, failure) -> {
            scanInFlight.set(false);
            nextRefreshAt = Instant.now().plus(REFRESH_DEBOUNCE);
        });
    }

    public Optional<Path> selectFor(String stableTrackKey) {
        var images = snapshot.get();
        if (images.isEmpty()) {
            return Optional.empty();
        }
        // floorMod keeps the index non-negative for negative hash codes: a hash of -7 with 4
        // images gives index 1. The same key keeps its image only while the list keeps its size
        // and order.
        int index = Math.floorMod(Objects.requireNonNull(stableTrackKey, "stableTrackKey").hashCode(), images.size());
        return Optional.of(images.get(index));
    }

    private void seedAndScan() {
        try {
            Files.createDirectories(directory);
            var marker = directory.resolve(SEEDED_MARKER);
            // Seeding happens only when the marker is missing and no supported image is present.
            // The marker is written after every default has been copied, so a failed copy leaves
            // it absent and a later scan tries again.
            if (!Files.exists(marker) && scanImages().isEmpty()) {
                seedDefaults();
                Files.createFile(marker);
            }
            snapshot.set(scanImages());
        } catch (IOException exception) {
            // On filesystem failure the pool is emptied.
            snapshot.set(List.of());
        }
    }

    private void seedDefaults() throws IOException {
        for (var fileName : DEFAULT_RESOURCE_NAMES) {
            var target = directory.resolve(fileName);
            try (var input = LocalThumbnailPoolService.class.getClassLoader()
                    .getResourceAsStream("assets/jaldarel/default_thumbnails/" + fileName)) {
                if (input == null) {
                    throw new IOException("Missing bundled default thumbnail: " + fileName);
                }
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private List<Path> scanImages() throws IOException {
        try (var paths = Files.list(directory)) {
            return paths.filter(entry -> Files.isRegularFile(entry))
                    .map(path -> path.toAbsolutePath().normalize())
                    .filter(LocalThumbnailPoolService::supportedImage)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .toList();
        }
    }

    private static boolean supportedImage(Path path) {
        var name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return false;
        }
        return SUPPORTED_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    @Override
    public void close() {
        ioExecutor.shutdown();
        snapshot.set(List.of());
    }
}
