/*
 * Imports playlist documents from a managed import folder as new mod playlists and writes
 * playlists out as new files in an export folder. An import checks that the file belongs to the
 * import folder and parses it on the exchange executor. It then resolves all entries concurrently
 * through media discovery, derives a name from the suggestion and the existing playlist names, and
 * creates the playlist with the resolved tracks. Exports are written on the same executor to a
 * file that does not replace an existing one. Import, export, open and scan operations start by
 * passing requireOpen.
 */
package com.jaldarel.musicplayermod.client.playlist;

import com.jaldarel.musicplayermod.client.library.LocalMusicFolderService;
import com.jaldarel.musicplayermod.client.service.QueueTrackNormalizer;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.application.MediaDiscoveryService;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.playlist.application.PlaylistService;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.exchange.ImportedPlaylistDocument;
import com.jaldarel.musicplayermod.playlist.exchange.ImportedPlaylistEntry;
import com.jaldarel.musicplayermod.playlist.exchange.PlaylistExchangeException;
import com.jaldarel.musicplayermod.playlist.exchange.PlaylistExchangeFormat;
import com.jaldarel.musicplayermod.playlist.exchange.PlaylistExchangeParsers;
import com.jaldarel.musicplayermod.playlist.exchange.PlaylistExchangeWriters;
import com.jaldarel.musicplayermod.playlist.exchange.PlaylistFileNamePolicy;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Converts portable M3U/PLS documents into ordinary mod playlists and writes new exports. */
public final class PlaylistExchangeClientService implements AutoCloseable {
    private final PlaylistService playlistService;
    private final MediaDiscoveryService mediaDiscoveryService;
    private final PlaylistExchangeFolderService exchangeFolderService;
    private final ExecutorService exchangeExecutor;
    /**
     * Set once by shutdown; it is checked only when an operation starts, not while one runs.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Derives the exchange root from the music folder and uses a virtual-thread-per-task executor,
     * so each parse or write runs on its own virtual thread.
     */
    public PlaylistExchangeClientService(PlaylistService playlistService,
            MediaDiscoveryService mediaDiscoveryService,
            LocalMusicFolderService localMusicFolderService) {
        this(playlistService, mediaDiscoveryService, localMusicFolderService,
                new PlaylistExchangeFolderService(exchangeRootFor(localMusicFolderService)),
                Executors.newVirtualThreadPerTaskExecutor());
    }

    /** Package-visible constructor that takes a caller-supplied executor for file work. */
    PlaylistExchangeClientService(PlaylistService playlistService,
            MediaDiscoveryService mediaDiscoveryService,
            LocalMusicFolderService localMusicFolderService,
            ExecutorService exchangeExecutor) {
        this(playlistService, mediaDiscoveryService, localMusicFolderService,
                new PlaylistExchangeFolderService(exchangeRootFor(localMusicFolderService)), exchangeExecutor);
    }

    /**
     * The local music folder service is only null-checked here; the other constructors use it to
     * derive the exchange root, and no field keeps it.
     */
    PlaylistExchangeClientService(PlaylistService playlistService,
            MediaDiscoveryService mediaDiscoveryService,
            LocalMusicFolderService localMusicFolderService,
            PlaylistExchangeFolderService exchangeFolderService,
            ExecutorService exchangeExecutor) {
        this.playlistService = Objects.requireNonNull(playlistService, "playlistService");
        this.mediaDiscoveryService = Objects.requireNonNull(mediaDiscoveryService, "mediaDiscoveryService");
        Objects.requireNonNull(localMusicFolderService, "localMusicFolderService");
        this.exchangeFolderService = Objects.requireNonNull(exchangeFolderService, "exchangeFolderService");
        this.exchangeExecutor = Objects.requireNonNull(exchangeExecutor, "exchangeExecutor");
    }

    public CompletionStage<Playlist> importPlaylist(Path sourceFile) {
        // The path is made absolute and normalized before the managed-folder check, so the check
        // sees no relative form or dot segments.
        Path normalizedFile = Objects.requireNonNull(sourceFile, "sourceFile").toAbsolutePath().normalize();
        return requireOpen()
                .thenCompose(ignored -> exchangeFolderService.requireManagedImportFile(normalizedFile))
                .thenCompose(managedFile -> CompletableFuture.supplyAsync(
                        () -> PlaylistExchangeParsers.parse(managedFile), exchangeExecutor))
                .thenCompose(document -> resolveEveryEntry(document)
                        .thenCompose(tracks -> allocateImportedName(document.suggestedName())
                                .thenCompose(name -> playlistService.createWithTracks(name, tracks))));
    }

    public CompletionStage<Path> exportPlaylist(Playlist playlist, PlaylistExchangeFormat format) {
        Objects.requireNonNull(playlist, "playlist");
        Objects.requireNonNull(format, "format");
        // M3U8 is rejected by a synchronous throw, before any stage is returned.
        if (format == PlaylistExchangeFormat.M3U8) {
            throw new IllegalArgumentException("M3U8 is accepted for import but export currently uses M3U or PLS");
        }
        // Directories are ensured first, and writeNewExport also creates the export folder itself
        // before writing.
        return requireOpen()
                .thenCompose(ignored -> exchangeFolderService.ensureDirectories())
                .thenCompose(ignored -> CompletableFuture.supplyAsync(
                        () -> writeNewExport(playlist, format,
                                exchangeFolderService.exportDirectory()),
                        exchangeExecutor));
    }

    public CompletionStage<Path> openImportFolder() {
        return requireOpen().thenCompose(ignored -> exchangeFolderService.openImportFolder());
    }

    public CompletionStage<Path> openExportFolder() {
        return requireOpen().thenCompose(ignored -> exchangeFolderService.openExportFolder());
    }

    public CompletionStage<List<PlaylistExchangeFileCandidate>> scanImportCandidates() {
        return requireOpen().thenCompose(ignored -> exchangeFolderService.scanImportCandidates());
    }

    public CompletionStage<List<PlaylistExchangeFileCandidate>> scanExportFiles() {
        return requireOpen().thenCompose(ignored -> exchangeFolderService.scanExportFiles());
    }

    public Path exchangeRoot() { return exchangeFolderService.exchangeRoot(); }
    public Path importDirectory() { return exchangeFolderService.importDirectory(); }
    public Path exportDirectory() { return exchangeFolderService.exportDirectory(); }

    public CompletionStage<Void> shutdown() {
        // compareAndSet shuts the executor down only on the first call, using shutdownNow to
        // attempt to interrupt running file work. The folder service shutdown is delegated on
        // every call.
        if (closed.compareAndSet(false, true)) exchangeExecutor.shutdownNow();
        return exchangeFolderService.shutdown();
    }

    @Override
    public void close() { shutdown().toCompletableFuture().join(); }

    /**
     * Starts one resolution per entry at once. allOf completes after all of them finish and fails
     * if any failed, and the join stream keeps the document's entry order. A failure in the third
     * entry reads "Import entry 3 is invalid: ..." with the unwrapped cause attached.
     */
    private CompletionStage<List<MediaTrack>> resolveEveryEntry(ImportedPlaylistDocument document) {
        List<ImportedPlaylistEntry> entries = document.entries();
        List<CompletableFuture<MediaTrack>> resolutions = new ArrayList<>(entries.size());
        for (int index = 0; index < entries.size(); index++) {
            int entryNumber = index + 1;
            // A blank location throws here synchronously, which fails the import stage that called
            // this method.
            String mediaInput = resolveInput(document.sourceFile(), entries.get(index).location());
            CompletionStage<MediaTrack> stage = validateAndDescribe(mediaInput)
                    .thenApply(QueueTrackNormalizer::forPersistence)
                    .exceptionallyCompose(failure -> CompletableFuture.failedFuture(
                            new PlaylistExchangeException("Import entry " + entryNumber + " is invalid: "
                                    + userMessage(failure), unwrap(failure))));
            resolutions.add(stage.toCompletableFuture());
        }
        return CompletableFuture.allOf(resolutions.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> resolutions.stream().map(CompletableFuture::join).toList());
    }

    /** Checks local files up front; every input is then handed to media discovery. */
    private CompletionStage<MediaResolution> validateAndDescribe(String input) {
        // A missing, unreadable or unsupported local file fails with a path-specific message
        // before discovery is tried; remote URIs skip these checks.
        if (isLocalPathInput(input)) {
            Path path = toLocalPath(input);
            if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
                return CompletableFuture.failedFuture(new PlaylistExchangeException(
                        "Local file does not exist or is not readable: " + path));
            }
            if (!LocalMusicFolderService.isSupportedMediaFile(path)) {
                return CompletableFuture.failedFuture(new PlaylistExchangeException(
                        "Unsupported local media type: " + path.getFileName()));
            }
        }
        return mediaDiscoveryService.describe(input);
    }

    /**
     * The name is derived from the document's suggestion and the names of all playlists that exist
     * at import time.
     */
    private CompletionStage<String> allocateImportedName(String suggestedName) {
        return playlistService.findAll().thenApply(playlists -> PlaylistFileNamePolicy.importedName(
                suggestedName, playlists.stream().map(Playlist::name).toList()));
    }

    /**
     * The document is rendered once and reused for every attempt. CREATE_NEW makes a write fail
     * rather than overwrite, so for stem "Mix" the loop tries "Mix.<ext>", then "Mix (Export
     * 2).<ext>", "Mix (Export 3).<ext>" and so on up to suffix 9999.
     */
    private Path writeNewExport(Playlist playlist, PlaylistExchangeFormat format, Path folder) {
        try {
            Files.createDirectories(folder);
            String document = PlaylistExchangeWriters.write(playlist, format);
            String stem = PlaylistFileNamePolicy.exportStem(playlist.name());
            for (int suffix = 1; suffix < 10_000; suffix++) {
                String fileName = suffix == 1
                        ? stem + "." + format.extension()
                        : stem + " (Export " + suffix + ")." + format.extension();
                Path target = folder.resolve(fileName).toAbsolutePath().normalize();
                try {
                    Files.writeString(target, document, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW,
                            StandardOpenOption.WRITE);
                    return target;
                } catch (FileAlreadyExistsException ignored) { /* try the next suffix */ }
            }
            // Reached only when all 9999 candidate names already exist.
            throw new PlaylistExchangeException("Unable to allocate an export file name");
        } catch (IOException failure) {
            // Any other I/O failure, including one from createDirectories, is rethrown unchecked,
            // so supplyAsync fails the export stage.
            throw new PlaylistExchangeException("Unable to export playlist", failure);
        }
    }

    /**
     * Places the exchange root beside the music folder: a music folder of /game/music gives
     * /game/playlists. A path without a parent gets "playlists" as its sibling instead.
     */
    private static Path exchangeRootFor(LocalMusicFolderService localMusicFolderService) {
        Path musicFolder = Objects.requireNonNull(localMusicFolderService, "localMusicFolderService").musicFolder();
        Path parent = musicFolder.getParent();
        return (parent == null ? musicFolder.resolveSibling("playlists") : parent.resolve("playlists"))
                .toAbsolutePath().normalize();
    }

    /**
     * Windows absolute paths and URIs are kept as written. Anything else is treated as relative to
     * the playlist file's folder, so "songs/a.mp3" in /lists/mix.m3u becomes /lists/songs/a.mp3
     * and "../a.mp3" becomes /a.mp3.
     */
    private static String resolveInput(Path playlistFile, String rawLocation) {
        String normalized = Objects.requireNonNull(rawLocation, "rawLocation").trim();
        if (normalized.isEmpty()) throw new PlaylistExchangeException("Playlist entry location must not be blank");
        // The Windows check runs first because "C:/music/a.mp3" parses as a URI whose scheme is
        // the drive letter.
        if (isWindowsAbsolutePath(normalized) || hasUriScheme(normalized)) return normalized;
        Path sourceParent = playlistFile.toAbsolutePath().normalize().getParent();
        if (sourceParent == null) return normalized;
        return sourceParent.resolve(normalized).normalize().toString();
    }

    private static Path toLocalPath(String input) {
        try {
            URI uri = new URI(input);
            // File URIs go through the URI-to-path conversion; inputs without a scheme fall
            // through to a plain path.
            if ("file".equalsIgnoreCase(uri.getScheme())) return Path.of(uri).toAbsolutePath().normalize();
        } catch (URISyntaxException ignored) {
            // Raw filesystem paths commonly contain reserved URI characters.
        }
        return Path.of(input).toAbsolutePath().normalize();
    }

    /**
     * Local means a Windows absolute path, no scheme, a file scheme, or a string that does not
     * parse as a URI. Inputs with any other scheme, such as http, skip the local checks.
     */
    private static boolean isLocalPathInput(String input) {
        if (isWindowsAbsolutePath(input)) return true;
        try {
            URI uri = new URI(input);
            return uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme());
        } catch (URISyntaxException ignored) {
            return true;
        }
    }

    /**
     * Accepts "C:\music" and "C:/music" but not the drive-relative "C:music" or a bare "C:".
     */
    private static boolean isWindowsAbsolutePath(String value) {
        return value.length() >= 3
                && Character.isLetter(value.charAt(0)) && value.charAt(1) == ':'
                && (value.charAt(2) == '\\' || value.charAt(2) == '/');
    }

    private static boolean hasUriScheme(String value) {
        if (isWindowsAbsolutePath(value)) return false;
        try { return new URI(value).getScheme() != null; }
        catch (URISyntaxException ignored) { return false; }
    }

    /**
     * Returns a stage instead of throwing, so a closed service appears as a failed stage on each
     * public operation.
     */
    private CompletionStage<Void> requireOpen() {
        return closed.get()
                ? CompletableFuture.failedFuture(new IllegalStateException("Playlist exchange service is closed"))
                : CompletableFuture.completedFuture(null);
    }

    /**
     * Strips nested CompletionException layers until it reaches a non-wrapper, or a wrapper
     * without a cause.
     */
    private static Throwable unwrap(Throwable failure) {
        Throwable current = failure;
        while (current instanceof CompletionException && current.getCause() != null) current = current.getCause();
        return current;
    }

    /**
     * Falls back to a generic phrase when the unwrapped cause has a null or blank message.
     */
    private static String userMessage(Throwable failure) {
        String message = unwrap(failure).getMessage();
        return message == null || message.isBlank() ? "unsupported or unavailable media" : message;
    }
}
