/*
 * Turns user commands from the music player screens into asynchronous calls on the player, queue,
 * playlist, discovery and local-folder services, and folds their results and the services'
 * playback and queue events into one immutable PlayerUiState that registered listeners receive.
 * Every completion goes back through dispatch, which queues the work on uiDispatcher and drops it
 * once the model is closed; update then swaps the state and notifies listeners. Commands that take
 * time call beginOperation first and one of finishSuccess, finishFailure or finishCancellation
 * later, so the pendingOperations count drives the in-progress flag. Two ownership contexts decide
 * which screen controls the current audio session: a Player-tab direct URL context and a scoped
 * Local or Playlist context, with the Queue owning any session that neither claims.
 */
package com.jaldarel.musicplayermod.client.presentation;

import com.jaldarel.musicplayermod.client.library.FfmpegLocalDurationProbe;
import com.jaldarel.musicplayermod.client.library.LocalMusicFolderService;
import com.jaldarel.musicplayermod.client.library.LocalTrackIdentity;
import com.jaldarel.musicplayermod.client.playlist.PlaylistExchangeClientService;
import com.jaldarel.musicplayermod.client.playlist.PlaylistExchangeFileCandidate;
import com.jaldarel.musicplayermod.client.service.MediaDiscoveryQueueTrackResolver;
import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;
import com.jaldarel.musicplayermod.client.service.QueueTrackNormalizer;
import com.jaldarel.musicplayermod.core.application.PlayerService;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackSession;
import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.core.event.PlaybackEvent;
import com.jaldarel.musicplayermod.core.event.PlaybackListener;
import com.jaldarel.musicplayermod.media.application.MediaDiscoveryService;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.domain.MediaSearchQuery;
import com.jaldarel.musicplayermod.playlist.application.PlaylistService;
import com.jaldarel.musicplayermod.playlist.application.QueuePlaybackService;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.domain.PlaylistEntry;
import com.jaldarel.musicplayermod.playlist.domain.QueueEntry;
import com.jaldarel.musicplayermod.playlist.domain.RepeatMode;
import com.jaldarel.musicplayermod.playlist.event.QueueEvent;
import com.jaldarel.musicplayermod.playlist.event.QueueEventType;
import com.jaldarel.musicplayermod.playlist.event.QueueListener;
import com.jaldarel.musicplayermod.playlist.exchange.PlaylistExchangeFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

/**
 * Must be closed through close or dispose to detach its listeners from the player and queue
 * services. After that, dispatch discards every pending result instead of publishing it. The
 * static search and ownership fields are not reset by closing, so a later instance picks them up.
 */
public final class MusicPlayerViewModel implements AutoCloseable {
    private static final System.Logger LOGGER = System.getLogger(MusicPlayerViewModel.class.getName());
    /**
     * Key under which withLocalAddedTimestamp stores a local file's last-modified time, written as
     * a decimal count of epoch milliseconds.
     */
    private static final String LOCAL_TRACK_ADDED_AT_METADATA_KEY = "jaldarel.local.added_at";

    private final PlayerService playerService;
    private final QueuePlaybackService queueService;
    private final PlaylistService playlistService;
    private final MediaDiscoveryService mediaDiscoveryService;
    /**
     * Turns a stored Local or Playlist track into a playable one before startScopedPlayback passes
     * it to the player; it is built over the same discovery service the other commands use.
     */
    private final MediaDiscoveryQueueTrackResolver scopedTrackResolver;
    private final LocalMusicFolderService localMusicFolderService;
    private final PlaylistExchangeClientService playlistExchangeService;
    /**
     * Owned by this instance and closed in dispose; enrichLocalDuration runs one probe per local
     * track.
     */
    private final FfmpegLocalDurationProbe localDurationProbe = new FfmpegLocalDurationProbe();
    private final ClientUiDispatcher uiDispatcher;
    /**
     * Copy-on-write so that update can iterate over a stable snapshot even if a listener adds or
     * removes listeners while it is being notified.
     */
    private final CopyOnWriteArrayList<PlayerUiStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Held as fields so that dispose removes the very same listener instances that the constructor
     * registered; a fresh method reference would not match them.
     */
    private final PlaybackListener playbackListener = this::onPlaybackEvent;
    private final QueueListener queueListener = this::onQueueEvent;
    /**
     * Set once by dispose and checked by dispatch both when a task is queued and again when it
     * runs, so work queued just before closing is dropped too.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Counts commands started by beginOperation that have not finished yet. The in-progress flag
     * is recomputed as count > 0. For example, with two commands in flight the count is 2; when
     * the first finishes it drops to 1 and the flag stays true until the second one finishes.
     */
    private final AtomicInteger pendingOperations = new AtomicInteger();
    // Deliberately client-wide so the Search session outlives one view model instance.
    private static final AtomicLong searchGeneration = new AtomicLong();
    /**
     * Replaced as a whole by rememberSearchQuery and rememberSearchResults and read when the next
     * instance builds its initial state, so a reopened screen shows the last query, results and
     * status.
     */
    private static volatile SearchSessionSnapshot searchSessionSnapshot = SearchSessionSnapshot.empty();
    // Generation of the Player tab's direct URL playback commands; a newer
    // command supersedes any older pending start.
    private static final AtomicLong playerTabCommandGeneration = new AtomicLong();
    /**
     * Retry slots consulted by retryLastFailedPlayback, which gives the queue entry precedence
     * over the typed input. A queue event of type CURRENT_ENTRY_CHANGED and a successful
     * Player-tab start clear both slots.
     */
    private volatile Optional<UUID> retryQueueEntryId = Optional.empty();
    private volatile Optional<String> retryPlayerInput = Optional.empty();
    /**
     * Replaced only in update; volatile so that getters such as state() called off the UI thread
     * see the latest published snapshot.
     */
    private volatile PlayerUiState state;
    /**
     * Replaced by refreshLocalMusic and by the duration enrichment. enrichLocalDurationsAsync
     * compares it by identity to detect that a newer scan has replaced the list.
     */
    private volatile List<MediaTrack> localTracks = List.of();
    /**
     * Static like the search session, so Local/Playlist ownership and Player-tab ownership outlive
     * a single view model; none() means no owner.
     */
    private static volatile ScopedPlaybackContext scopedPlaybackContext = ScopedPlaybackContext.none();
    private static volatile PlayerTabPlaybackContext playerTabPlaybackContext = PlayerTabPlaybackContext.none();

    /**
     * Listeners are registered only after state is assigned, so any event reaching onPlaybackEvent
     * or onQueueEvent finds an initialized state to update.
     */
    public MusicPlayerViewModel(
            PlayerService playerService,
            QueuePlaybackService queueService,
            PlaylistService playlistService,
            MediaDiscoveryService mediaDiscoveryService,
            LocalMusicFolderService localMusicFolderService,
            ClientUiDispatcher uiDispatcher) {
        this.playerService = Objects.requireNonNull(playerService, "playerService");
        this.queueService = Objects.requireNonNull(queueService, "queueService");
        this.playlistService = Objects.requireNonNull(playlistService, "playlistService");
        this.mediaDiscoveryService = Objects.requireNonNull(mediaDiscoveryService, "mediaDiscoveryService");
        // Shares the injected discovery service, so scoped playback resolves tracks through the
        // same provider logic as typed input.
        this.scopedTrackResolver = new MediaDiscoveryQueueTrackResolver(this.mediaDiscoveryService);
        this.localMusicFolderService = Objects.requireNonNull(localMusicFolderService, "localMusicFolderService");
        // Created here from the same services and closed in dispose.
        this.playlistExchangeService = new PlaylistExchangeClientService(
                this.playlistService,
                this.mediaDiscoveryService,
                this.localMusicFolderService);
        this.uiDispatcher = Objects.requireNonNull(uiDispatcher, "uiDispatcher");
        // Built before the listeners are added, so the first event is applied on top of this
        // restored snapshot.
        this.state = initialStateFromActiveSession();
        this.playerService.addPlaybackListener(playbackListener);
        this.queueService.addQueueListener(queueListener);
    }

    /**
     * Restores user-facing status from the current playback session, or from
     * the remembered Search session when no playback session exists. These
     * messages are only a fallback until the first playback event arrives.
     */
    private PlayerUiState initialStateFromActiveSession() {
        PlayerUiState initial = PlayerUiState.initial();
        SearchSessionSnapshot restoredSearch = searchSessionSnapshot;
        // Binds a pending Player-tab context to the live session before the state is built, so a
        // model created while a direct URL is playing still reports it as Player-tab playback.
        hydratePlayerTabOwnershipFromActiveSession();
        // With a session, the status text and active track follow its state; for example, a
        // STOPPED session gives "Playback stopped" and no active track. Queue and playlists keep
        // their initial values until refresh loads them.
        return playerService.currentSession()
                .map(session -> new PlayerUiState(
                        playbackStatus(session.state()),
                        false,
                        session.state(),
                        activeTrackFor(session.state(), session.track()),
                        initial.queue(),
                        initial.playlists(),
                        initial.selectedPlaylistId(),
                        restoredSearch.results(),
                        initial.lastResolvedTrack(),
                        initial.structureRevision()))
                .orElseGet(() -> new PlayerUiState(
                        restoredSearch.statusMessage(),
                        false,
                        initial.playbackState(),
                        initial.activeTrack(),
                        initial.queue(),
                        initial.playlists(),
                        initial.selectedPlaylistId(),
                        restoredSearch.results(),
                        initial.lastResolvedTrack(),
                        initial.structureRevision()));
    }

    /** Client-wide Search query that outlives one view model instance. */
    public String rememberedSearchQuery() {
        return searchSessionSnapshot.query();
    }

    /** Stores text in the client-wide Search session. */
    public void rememberSearchQuery(String rawQuery) {
        // A null query is stored as the empty string, matching what SearchSessionSnapshot itself
        // does with a null query.
        String query = rawQuery == null ? "" : rawQuery;
        SearchSessionSnapshot current = searchSessionSnapshot;
        // The snapshot is replaced only when the text changes, so results and status are kept and
        // an unchanged query causes no write.
        if (!current.query().equals(query)) {
            searchSessionSnapshot = current.withQuery(query);
        }
    }

    public PlayerUiState state() {
        return state;
    }

    public List<MediaTrack> localTracks() {
        return localTracks;
    }

    /**
     * A listener added twice is held twice and notified twice per update; removeListener drops one
     * occurrence at a time.
     */
    public void addListener(PlayerUiStateListener listener) {
        Objects.requireNonNull(listener, "listener");
        listeners.add(listener);
        // The initial snapshot is delivered through the same UI dispatcher as
        // every later state change.
        dispatch(() -> listener.onStateChanged(state));
    }

    public void removeListener(PlayerUiStateListener listener) {
        listeners.remove(Objects.requireNonNull(listener, "listener"));
    }

    /**
     * Does nothing after close. The queue and playlist results arrive independently and in any
     * order, and each one is applied as a structural update on its own.
     */
    public void refresh() {
        if (closed.get()) return;
        // Both service reads run independently, so a failure of one does not
        // prevent the other from updating the UI.
        queueService.snapshot().whenComplete((queueSnapshot, queueFailure) -> dispatch(() -> {
            if (queueFailure != null) {
                publishFailure("Unable to load queue", queueFailure);
                return;
            }
            update(current -> new PlayerUiState(
                    current.statusMessage(),
                    current.operationInProgress(),
                    current.playbackState(),
                    current.activeTrack(),
                    queueSnapshot,
                    current.playlists(),
                    current.selectedPlaylistId(),
                    current.searchResults(),
                    current.lastResolvedTrack(),
                    current.structureRevision()), true);
        }));
        playlistService.findAll().whenComplete((playlists, playlistFailure) -> dispatch(() -> {
            if (playlistFailure != null) {
                publishFailure("Unable to load library", playlistFailure);
                return;
            }
            // Reads the selection from state when the result arrives rather than when refresh was
            // called, so a playlist selected in between is kept as long as it still exists.
            applyPlaylists(playlists, state.selectedPlaylistId(), true);
        }));
    }

    public void playInput(String rawInput) {
        playInput(rawInput, false);
    }

    private void playInputAfterFailure(String rawInput) {
        playInput(rawInput, true);
    }

    /**
     * Resolves typed input and plays it directly as Player-tab playback, outside the queue. Both
     * ownership contexts are cleared before the input is validated, so even rejected input revokes
     * a pending direct URL start.
     */
    private void playInput(String rawInput, boolean afterPlaybackFailure) {
        clearScopedPlaybackContext();
        // Clearing the Player-tab context advances the command generation,
        // which revokes any older pending direct URL start.
        clearPlayerTabPlaybackContext();
        String input = requireInput(rawInput);
        if (input == null) {
            return;
        }
        beginOperation("Resolving source…");
        // Identifies this command in the context so that completions and failures can tell whether
        // they still belong to the current Player-tab command.
        var commandId = UUID.randomUUID();
        // Taken after the clear above has already advanced the counter. For example, the clear
        // moves it to 7 and this call to 8; any later command's clear moves it to 9, so the check
        // inside thenCompose fails for this older command.
        long commandGeneration = playerTabCommandGeneration.incrementAndGet();
        // The playback-failure variant of resolve is used only when retryLastFailedPlayback
        // replays stored input.
        var resolutionStage = afterPlaybackFailure
                ? mediaDiscoveryService.resolveAfterPlaybackFailure(input)
                : mediaDiscoveryService.resolve(input);
        resolutionStage
                .thenCompose(resolution -> {
                    if (commandGeneration != playerTabCommandGeneration.get()) {
                        return CompletableFuture.failedFuture(
                                new CancellationException(
                                        "Player URL playback superseded"));
                    }
                    // Store the pending context before play() so that events
                    // for the new track can already be matched to this command.
                    var context = PlayerTabPlaybackContext.pending(
                            resolution.track().id(), commandId);
                    playerTabPlaybackContext = context;
                    return playerService.play(resolution.track())
                            .thenApply(session -> new PlayerTabStartResult(
                                    resolution.track(), context, session));
                })
                .whenComplete((result, failure) -> dispatch(() -> {
                    if (failure != null) {
                        // The CancellationException raised inside thenCompose reaches whenComplete
                        // wrapped in a CompletionException, so it has to be unwrapped before the
                        // type check.
                        if (unwrap(failure) instanceof CancellationException) {
                            // The start has been superseded by a newer command;
                            // a stale failure must not clear the replacement
                            // context or remember the old URL for retry.
                            finishCancellation();
                            return;
                        }
                        // Only the current command may clear the context and
                        // remember its input for retry.
                        if (isCurrentPlayerTabCommand(commandId)) {
                            clearPlayerTabPlaybackContext();
                            retryPlayerInput = Optional.of(input);
                        }
                        finishFailure("Unable to play source", failure);
                        return;
                    }
                    // The session id is bound only while this command still owns the context; a
                    // superseded command still reports success but leaves the newer context alone.
                    if (isCurrentPlayerTabCommand(result.context().commandId())) {
                        playerTabPlaybackContext = playerTabPlaybackContext
                                .withSessionId(result.session().snapshot().sessionId());
                    }
                    // Both retry slots are cleared because a successful start replaces any earlier
                    // failure, whichever screen it came from.
                    retryPlayerInput = Optional.empty();
                    retryQueueEntryId = Optional.empty();
                    finishSuccess("Playing: " + result.track().title(),
                            current -> withLastResolved(current, result.track()));
                }));
    }

    /**
     * Appends to the queue without starting playback and without touching either ownership
     * context. describe is used here instead of resolve, and durableResolution normalizes the
     * track before the queue stores it.
     */
    public void enqueueInput(String rawInput) {
        String input = requireInput(rawInput);
        if (input == null) {
            return;
        }
        beginOperation("Adding source to queue…");
        mediaDiscoveryService.describe(input)
                .thenApply(this::durableResolution)
                .thenCompose(resolution -> queueService.enqueue(resolution.track())
                        .thenApply(ignored -> resolution))
                .whenComplete((resolution, failure) -> dispatch(() -> {
                    if (failure != null) {
                        finishFailure("Unable to add source", failure);
                        return;
                    }
                    finishSuccess("Queued: " + resolution.track().title(),
                            current -> withLastResolved(current, resolution.track()));
                }));
    }

    /**
     * Plays through queueService.playNow, so the session belongs to the Queue; both contexts are
     * cleared first so no other screen claims it.
     */
    public void playTrack(MediaTrack track) {
        clearScopedPlaybackContext();
        clearPlayerTabPlaybackContext();
        Objects.requireNonNull(track, "track");
        beginOperation("Starting track…");
        queueService.playNow(track).whenComplete((session, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to start track", failure);
                return;
            }
            finishSuccess("Playing: " + track.title(),
                    current -> withLastResolved(current, track));
        }));
    }

    /**
     * Searches YouTube asynchronously. A monotonically increasing search
     * generation prevents an older, slower response from overwriting newer
     * results.
     */
    public void searchYouTube(String rawQuery) {
        // Blank input publishes a prompt and stops here, leaving the remembered query unchanged;
        // otherwise the query is remembered before the search starts, so it is restored even if
        // the search fails.
        String query = requireInput(rawQuery);
        if (query == null) return;
        rememberSearchQuery(query);

        // Each search takes a new client-wide generation; a callback whose captured generation no
        // longer equals the counter belongs to an older search.
        var generation = searchGeneration.incrementAndGet();
        beginOperation("Searching YouTube…");
        // The local variable named dispatch holds the search result pair. The dispatch(...) calls
        // below still reach the method, because Java keeps variable and method names apart.
        var dispatch = mediaDiscoveryService.searchWithBackgroundRefresh(
                MediaSearchQuery.provider(query, MediaProviderId.YOUTUBE));
        dispatch.immediate().whenComplete((response, failure) -> dispatch(() -> {
            // A stale response still releases the operation counted by beginOperation and
            // publishes the in-progress flag, but leaves the newer results alone.
            if (generation != searchGeneration.get()) {
                finishCancellation();
                return;
            }
            if (failure != null) {
                finishFailure("Search failed", failure);
                return;
            }
            // For example, zero results give "No results found", five results served from the
            // session cache give "Showing cached 5 result(s)", and five fresh results give "Found
            // 5 result(s)".
            String status = response.results().isEmpty() ? "No results found"
                    : dispatch.servedFromSessionCache()
                    ? "Showing cached " + response.results().size() + " result(s)"
                    : "Found " + response.results().size() + " result(s)";
            rememberSearchResults(query, response.results(), status);
            finishSuccess(status, current -> withSearchResults(current, response.results(), status));
        }));
        // The background refresh was never counted by beginOperation, so it publishes through
        // update directly and leaves pendingOperations alone. A stale or failed refresh is dropped
        // without any message.
        dispatch.backgroundRefresh().ifPresent(refresh -> refresh.whenComplete((response, failure) -> dispatch(() -> {
            if (generation != searchGeneration.get() || failure != null) {
                return;
            }
            String status = response.results().isEmpty() ? "Search refreshed: no results found"
                    : "Search refreshed: " + response.results().size() + " result(s)";
            rememberSearchResults(query, response.results(), status);
            update(current -> withSearchResults(current, response.results(), status), true);
        })));
    }

    /**
     * Looks up the id among the results in the current state and normalizes the track for
     * persistence before handing it to playTrack, so the queue stores the same form that enqueue
     * would.
     */
    public void playSearchResult(UUID trackId) {
        findSearchResult(trackId).ifPresentOrElse(
                result -> playTrack(QueueTrackNormalizer.forPersistence(result)),
                () -> publishMessage("That search result is no longer available"));
    }

    /**
     * Adds one search result to the queue without changing the current query or result set.
     */
    public void enqueueSearchResult(UUID trackId) {
        // The result is normalized before it is queued, matching playSearchResult, so both paths
        // store the same form of the track.
        findSearchResult(trackId).ifPresentOrElse(result -> {
            var track = QueueTrackNormalizer.forPersistence(result);
            beginOperation("Adding search result to queue…");
            queueService.enqueue(track).whenComplete((snapshot, failure) -> dispatch(() -> {
                if (failure != null) {
                    finishFailure("Unable to queue result", failure);
                    return;
                }
                finishSuccess("Queued: " + track.title(),
                        current -> withLastResolved(current, track));
            }));
        }, () -> publishMessage("That search result is no longer available"));
    }

    /**
     * Retries the most recent failed playback. The queue retry references an
     * immutable entry id so later reordering cannot make it replay a different
     * track.
     */
    public boolean canRetryLastFailedPlayback() {
        return retryQueueEntryId.isPresent() || retryPlayerInput.isPresent();
    }

    /**
     * Each slot is emptied before its retry starts, so a second press does not replay the same
     * item twice. A failed Player-tab retry fills retryPlayerInput again through the failure path
     * of playInput.
     */
    public void retryLastFailedPlayback() {
        var queueEntry = retryQueueEntryId;
        if (queueEntry.isPresent()) {
            retryQueueEntryId = Optional.empty();
            playQueueEntry(queueEntry.get());
            return;
        }
        var input = retryPlayerInput;
        if (input.isPresent()) {
            retryPlayerInput = Optional.empty();
            playInputAfterFailure(input.get());
            return;
        }
        publishMessage("There is no failed playback to retry");
    }

    /** Queues one or more supported audio files supplied by the client drag and drop gesture. */
    public void enqueueFiles(Collection<Path> paths) {
        // Null entries are dropped, each path is made absolute and normalized, and only existing
        // regular files are kept, so folders and missing paths are skipped. The audio format is
        // not checked here; an unsupported file fails later during resolution.
        List<Path> supportedPaths = Objects.requireNonNull(paths, "paths").stream()
                .filter(Objects::nonNull)
                .map(path -> path.toAbsolutePath().normalize())
                .filter(candidate -> Files.isRegularFile(candidate))
                .toList();
        if (supportedPaths.isEmpty()) {
            publishMessage("Drop one or more supported audio files, not folders");
            return;
        }
        beginOperation("Adding local files to queue…");
        resolveAndEnqueuePaths(supportedPaths).whenComplete((tracks, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to queue local files", failure);
                return;
            }
            // getLast cannot fail here, because supportedPaths is non-empty and resolvePaths
            // returns one track per path.
            finishSuccess("Queued " + tracks.size() + " local track(s)",
                    current -> withLastResolved(current, tracks.getLast()));
        }));
    }

    /** Opens the local music folder in the operating system file manager. */
    public void openMusicFolder() {
        beginOperation("Opening local music folder…");
        // On success the message shows only the folder's last path element, not the full path.
        localMusicFolderService.openFolder().whenComplete((folder, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to open local music folder", failure);
                return;
            }
            finishSuccess("Opened local music folder: " + folder.getFileName(), UnaryOperator.identity());
        }));
    }

    /**
     * Scans the configured folder, resolves every supported file through the same
     * media-resolution path as other sources, and records the overall operation
     * so the UI can disable its controls consistently.
     */
    public void refreshLocalMusic() {
        beginOperation("Refreshing local music library…");
        localMusicFolderService.scan()
                .thenCompose(this::resolvePaths)
                .whenComplete((tracks, failure) -> dispatch(() -> {
                    if (failure != null) {
                        finishFailure("Unable to refresh local music library", failure);
                        return;
                    }
                    // Assigned before enrichment starts, so enrichLocalDurationsAsync can compare
                    // its baseline against this exact list instance.
                    localTracks = tracks;
                    finishSuccess(tracks.isEmpty()
                            ? "No supported music files in the local folder"
                            : "Loaded " + tracks.size() + " local track(s)", UnaryOperator.identity());
                    // Local tracks are published as soon as they are resolved;
                    // duration probes only improve the metadata afterwards.
                    enrichLocalDurationsAsync(tracks);
                }));
    }

    /** Starts a local track using the order of the visible list. */
    public void playLocalTrack(UUID trackId, List<MediaTrack> visibleTracks) {
        Objects.requireNonNull(trackId, "trackId");
        List<MediaTrack> tracks = normalizedScopedTracks(visibleTracks, "local music");
        int index = indexOfTrack(tracks, trackId);
        if (index < 0) {
            publishMessage("That local track is no longer available in the current local list");
            return;
        }
        // Local playback has no owner id, unlike a playlist.
        startScopedPlayback(
                ScopedPlaybackSource.LOCAL_LIBRARY,
                Optional.empty(),
                tracks,
                tracks.stream().map(MediaTrack::id).toList(),
                index,
                "Starting local track…");
    }

    /** Overload for callers that do not supply the visible rows. */
    public void playLocalTrack(UUID trackId) {
        playLocalTrack(trackId, localTracks);
    }

    public void enqueueLocalTrack(UUID trackId) {
        findLocalTrack(trackId).ifPresentOrElse(this::enqueueTrack,
                () -> publishMessage("That local track is no longer available"));
    }

    public void addLocalTrackToSelectedPlaylist(UUID trackId) {
        findLocalTrack(trackId).ifPresentOrElse(this::addTrackToSelectedPlaylist,
                () -> publishMessage("That local track is no longer available"));
    }

    public void addSearchResultToSelectedPlaylist(UUID trackId) {
        findSearchResult(trackId).ifPresentOrElse(
                result -> addTrackToSelectedPlaylist(QueueTrackNormalizer.forPersistence(result)),
                () -> publishMessage("That search result is no longer available"));
    }

    /**
     * Looks the entry up in the last published queue snapshot by its entry id, not by track id.
     */
    public void addQueueEntryToSelectedPlaylist(UUID entryId) {
        Objects.requireNonNull(entryId, "entryId");
        state.queue().entries().stream()
                .filter(entry -> entry.id().equals(entryId))
                .findFirst()
                .ifPresentOrElse(entry -> addTrackToSelectedPlaylist(entry.track()),
                        () -> publishMessage("That queue entry is no longer available"));
    }

    /**
     * queuePlaybackState ignores sessions owned by Local, Playlist or the Player tab. While one of
     * those plays, this therefore restarts the queue from the beginning instead of pausing the
     * other screen's audio.
     */
    public void togglePauseOrStartQueue() {
        var queueState = queuePlaybackState();
        if (queueState != PlaybackState.PLAYING && queueState != PlaybackState.PAUSED) {
            startQueue();
            return;
        }
        togglePause();
    }

    /** Alias of {@link #togglePauseOrStartQueue()}; the queue is the default scope. */
    public void togglePauseOrStart() {
        togglePauseOrStartQueue();
    }

    /** Starts or transport-controls Local playback using the currently visible list. */
    public void togglePauseOrPlayLocalLibrary(List<MediaTrack> visibleTracks) {
        if (isScopedPlaybackActive(ScopedPlaybackSource.LOCAL_LIBRARY)) {
            togglePause();
            return;
        }
        List<MediaTrack> tracks = normalizedScopedTracks(visibleTracks, "local music");
        if (tracks.isEmpty()) {
            publishMessage("No supported music files in the local folder");
            return;
        }
        startScopedPlayback(
                ScopedPlaybackSource.LOCAL_LIBRARY,
                Optional.empty(),
                tracks,
                tracks.stream().map(MediaTrack::id).toList(),
                initialScopedIndex(tracks.size()),
                "Starting local music…");
    }

    public void togglePauseOrPlayLocalLibrary() {
        togglePauseOrPlayLocalLibrary(localTracks);
    }

    public void previousLocalTrack() {
        moveScopedPlayback(ScopedPlaybackSource.LOCAL_LIBRARY, -1, "No previous local track");
    }

    public void nextLocalTrack() {
        moveScopedPlayback(ScopedPlaybackSource.LOCAL_LIBRARY, 1, "No next local track");
    }

    /** Starts or transport-controls the selected Playlist using the currently visible row order. */
    public void togglePauseOrPlaySelectedPlaylist(List<PlaylistEntry> visibleEntries) {
        Optional<Playlist> selected = state.selectedPlaylist();
        if (selected.isEmpty()) {
            publishMessage("Select a playlist first");
            return;
        }
        Playlist playlist = selected.get();
        if (isScopedPlaybackActive(ScopedPlaybackSource.PLAYLIST)
                && scopedPlaybackContext.ownerId().filter(playlist.id()::equals).isPresent()) {
            togglePause();
            return;
        }
        startSelectedPlaylistScoped(playlist, visibleEntries, initialScopedIndex(visibleEntries.size()));
    }

    public void togglePauseOrPlaySelectedPlaylist() {
        Optional<Playlist> selected = state.selectedPlaylist();
        if (selected.isEmpty()) {
            publishMessage("Select a playlist first");
            return;
        }
        togglePauseOrPlaySelectedPlaylist(selected.get().entries());
    }

    public void previousPlaylistTrack() {
        moveScopedPlayback(ScopedPlaybackSource.PLAYLIST, -1, "No previous playlist track");
    }

    public void nextPlaylistTrack() {
        moveScopedPlayback(ScopedPlaybackSource.PLAYLIST, 1, "No next playlist track");
    }

    /**
     * These predicates read ownership on demand from the contexts and the player's current session
     * rather than from state, so they follow the service between events. Each returns false when
     * no session exists or another owner holds it.
     */
    public boolean isPlayerTabPlaybackPlaying() {
        return playerTabPlaybackState() == PlaybackState.PLAYING;
    }

    public boolean isPlayerTabPlaybackPaused() {
        return playerTabPlaybackState() == PlaybackState.PAUSED;
    }

    public boolean isPlayerTabPlaybackActive() {
        PlaybackState playbackState = playerTabPlaybackState();
        return playbackState == PlaybackState.PLAYING || playbackState == PlaybackState.PAUSED;
    }

    public void togglePlayerTabPause() {
        if (!isPlayerTabPlaybackActive()) {
            publishMessage("Player tab is not playing a direct URL");
            return;
        }
        togglePause();
    }

    public boolean isQueuePlaybackPlaying() {
        return queuePlaybackState() == PlaybackState.PLAYING;
    }

    public boolean isQueuePlaybackPaused() {
        return queuePlaybackState() == PlaybackState.PAUSED;
    }

    public boolean isLocalPlaybackPlaying() {
        return scopedPlaybackState(ScopedPlaybackSource.LOCAL_LIBRARY) == PlaybackState.PLAYING;
    }

    public boolean isLocalPlaybackPaused() {
        return scopedPlaybackState(ScopedPlaybackSource.LOCAL_LIBRARY) == PlaybackState.PAUSED;
    }

    public boolean isPlaylistPlaybackPlaying() {
        return scopedPlaybackState(ScopedPlaybackSource.PLAYLIST) == PlaybackState.PLAYING;
    }

    public boolean isPlaylistPlaybackPaused() {
        return scopedPlaybackState(ScopedPlaybackSource.PLAYLIST) == PlaybackState.PAUSED;
    }

    /** Stable row identity for local views that can contain duplicate file references. */
    public Optional<UUID> scopedLocalTrackSelectionId() {
        ScopedPlaybackContext context = scopedPlaybackContext;
        // For Local the selection id equals the track id, so views that list one file more than
        // once mark every row that carries it.
        return context.source() == ScopedPlaybackSource.LOCAL_LIBRARY && ownsScopedMarker(context)
                ? Optional.of(context.currentSelectionId())
                : Optional.empty();
    }

    public Optional<UUID> scopedPlaylistEntrySelectionId() {
        ScopedPlaybackContext context = scopedPlaybackContext;
        return context.source() == ScopedPlaybackSource.PLAYLIST && ownsScopedMarker(context)
                ? Optional.of(context.currentSelectionId())
                : Optional.empty();
    }

    public boolean isScopedLocalTrackSelected(UUID trackId) {
        Objects.requireNonNull(trackId, "trackId");
        return scopedLocalTrackSelectionId().filter(trackId::equals).isPresent();
    }

    public boolean isScopedPlaylistEntrySelected(UUID entryId) {
        Objects.requireNonNull(entryId, "entryId");
        return scopedPlaylistEntrySelectionId().filter(entryId::equals).isPresent();
    }

    /**
     * A context with a bound session shows its marker only while that exact session is current and
     * playing or paused; after a stop or completion, or once another owner's session starts, the
     * marker disappears even before the context is cleared.
     */
    private boolean ownsScopedMarker(ScopedPlaybackContext context) {
        if (!context.isPresent()) {
            return false;
        }
        if (context.sessionId().isEmpty()) {
            // A pending Local/Playlist command has no audio session yet; its
            // selection marker is shown immediately.
            return true;
        }
        return playerService.currentSession()
                .filter(session -> context.matchesCurrentSession(Optional.of(session)))
                .map(session -> session.state() == PlaybackState.PLAYING
                        || session.state() == PlaybackState.PAUSED)
                .orElse(false);
    }

    /** Track id of the active scoped selection. */
    public Optional<UUID> scopedTrackSelectionId() {
        // Returns the stored source track's id, not the playable track id recorded when playback
        // started.
        ScopedPlaybackContext context = scopedPlaybackContext;
        return ownsScopedMarker(context)
                ? Optional.of(context.currentTrack().id())
                : Optional.empty();
    }

    public boolean isScopedTrackSelected(UUID trackId) {
        // Checks the Local selection only, so for a Playlist context this returns false for every
        // id.
        return isScopedLocalTrackSelected(trackId);
    }

    /**
     * Toggles whatever session the player currently holds, whichever screen owns it; callers check
     * ownership before calling when it matters.
     */
    public void togglePause() {
        beginOperation("Updating playback…");
        playerService.togglePause().whenComplete((snapshot, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to pause or resume", failure);
                return;
            }
            finishSuccess("Playback updated", UnaryOperator.identity());
        }));
    }

    /**
     * Refuses while the Player tab owns the active session, and also while the queue view of the
     * state is neither playing nor paused, which includes any session owned by Local or Playlist.
     */
    public void stopQueuePlayback() {
        if (isPlayerTabPlaybackActive()) {
            publishMessage("Player tab owns the active direct URL playback");
            return;
        }
        var queueState = queuePlaybackState();
        if (queueState != PlaybackState.PLAYING && queueState != PlaybackState.PAUSED) {
            publishMessage("Queue is not playing");
            return;
        }
        beginOperation("Stopping queue playback…");
        queueService.stop().whenComplete((ignored, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to stop queue playback", failure);
                return;
            }
            finishSuccess("Queue playback stopped", UnaryOperator.identity());
        }));
    }

    /**
     * Whether the scoped context owns the current session has to be decided before that context is
     * cleared; afterwards the match would always fail. A scoped session is stopped on the player
     * directly, every other case goes through the queue service.
     */
    public void stop() {
        clearPlayerTabPlaybackContext();
        ScopedPlaybackContext context = scopedPlaybackContext;
        boolean stopScopedSession = context.isPresent()
                && context.matchesCurrentSession(playerService.currentSession());
        clearScopedPlaybackContext();
        beginOperation("Stopping playback…");
        CompletionStage<Void> stopStage = stopScopedSession
                ? playerService.stop()
                : queueService.stop();
        stopStage.whenComplete((snapshot, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to stop playback", failure);
                return;
            }
            finishSuccess("Playback stopped", UnaryOperator.identity());
        }));
    }

    /**
     * Restarts from the first entry. An empty queue completes with no session, which is reported
     * as "Queue is empty" rather than as a failure.
     */
    public void startQueue() {
        clearScopedPlaybackContext();
        clearPlayerTabPlaybackContext();
        beginOperation("Starting queue…");
        queueService.restartFromBeginning().whenComplete((session, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to start queue", failure);
                return;
            }
            finishSuccess(session.isPresent() ? "Queue started" : "Queue is empty", UnaryOperator.identity());
        }));
    }

    /**
     * Only Player-tab ownership is cleared here. A scoped context is dropped later by
     * observeScopedPlayback, once an event shows that the current session belongs to someone else.
     */
    public void skipNext() {
        clearPlayerTabPlaybackContext();
        beginOperation("Skipping to next track…");
        queueService.skipNext().whenComplete((session, failure) -> dispatch(() -> {
            if (failure != null) { if (PlaybackFailureMessage.isExpectedCancellation(failure)) { finishCancellation(); return; } finishFailure("Unable to skip forward", failure); return; }
            finishSuccess(session.isPresent() ? "Skipped to next track" : "No next track", UnaryOperator.identity());
        }));
    }

    public void skipPrevious() {
        clearPlayerTabPlaybackContext();
        beginOperation("Skipping to previous track…");
        queueService.skipPrevious().whenComplete((session, failure) -> dispatch(() -> {
            if (failure != null) { if (PlaybackFailureMessage.isExpectedCancellation(failure)) { finishCancellation(); return; } finishFailure("Unable to skip backward", failure); return; }
            finishSuccess(session.isPresent() ? "Skipped to previous track" : "No previous track", UnaryOperator.identity());
        }));
    }

    /**
     * The retry slot for queue entries refers to this same entry id, so a retry starts the same
     * entry even if the queue was reordered in the meantime.
     */
    public void playQueueEntry(UUID entryId) {
        clearScopedPlaybackContext();
        clearPlayerTabPlaybackContext();
        Objects.requireNonNull(entryId, "entryId");
        beginOperation("Starting queue entry…");
        queueService.playEntry(entryId).whenComplete((session, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to play queue entry", failure);
                return;
            }
            finishSuccess("Playing: " + session.snapshot().track().title(), UnaryOperator.identity());
        }));
    }

    public void removeQueueEntry(UUID entryId) {
        Objects.requireNonNull(entryId, "entryId");
        beginOperation("Removing queue entry…");
        queueService.remove(entryId).whenComplete((snapshot, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to remove queue entry", failure);
                return;
            }
            finishSuccess("Queue entry removed", UnaryOperator.identity());
        }));
    }

    /** Removes only the queue rows selected by the operator in one domain operation. */
    public void removeQueueEntries(Collection<UUID> entryIds) {
        // List.copyOf rejects a collection that contains a null id. The success message counts the
        // requested ids, not the entries that were actually removed.
        var normalizedIds = List.copyOf(Objects.requireNonNull(entryIds, "entryIds"));
        if (normalizedIds.isEmpty()) {
            publishMessage("Select one or more queue tracks first");
            return;
        }
        beginOperation("Removing selected queue tracks…");
        queueService.removeAll(normalizedIds).whenComplete((snapshot, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to remove selected queue tracks", failure);
                return;
            }
            // When the queue ends up empty, the UI drops the active track and shows STOPPED
            // without waiting for a playback event.
            finishSuccess(normalizedIds.size() + " queue tracks removed",
                    snapshot.entries().isEmpty() ? this::withoutActiveTrack : UnaryOperator.identity());
        }));
    }

    public void clearQueue() {
        beginOperation("Clearing queue…");
        queueService.clearQueue().whenComplete((snapshot, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to clear queue", failure);
                return;
            }
            finishSuccess("Queue cleared", this::withoutActiveTrack);
        }));
    }

    /**
     * Cycles OFF, ALL, ONE and back to OFF, starting from the last published queue snapshot. The
     * same repeat mode also controls how scoped Local and Playlist playback continues after a
     * track completes.
     */
    public void cycleRepeatMode() {
        var next = switch (state.queue().repeatMode()) {
            case OFF -> RepeatMode.ALL;
            case ALL -> RepeatMode.ONE;
            case ONE -> RepeatMode.OFF;
        };
        beginOperation("Updating repeat mode…");
        queueService.setRepeatMode(next).whenComplete((snapshot, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to update repeat mode", failure);
                return;
            }
            finishSuccess("Repeat: " + next.name(), UnaryOperator.identity());
        }));
    }

    public void toggleShuffle() {
        // The queue's shuffle flag also drives the index choice in scoped Local and Playlist
        // playback, so toggling it changes those screens as well.
        boolean next = !state.queue().shuffleEnabled();
        beginOperation("Updating shuffle…");
        queueService.setShuffleEnabled(next).whenComplete((snapshot, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to update shuffle", failure);
                return;
            }
            finishSuccess(next ? "Shuffle enabled" : "Shuffle disabled", UnaryOperator.identity());
        }));
    }

    public void createPlaylist(String playlistName) {
        String name = requirePlaylistName(playlistName);
        if (name == null) {
            return;
        }
        beginOperation("Creating playlist…");
        // The new playlist is added to the list and selected at once, without waiting for a
        // refresh.
        playlistService.create(name).whenComplete((playlist, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to create playlist", failure);
                return;
            }
            finishSuccess("Created playlist: " + playlist.name(),
                    current -> withPlaylist(current, playlist, Optional.of(playlist.id())));
        }));
    }

    public void renamePlaylist(UUID playlistId, String playlistName) {
        Objects.requireNonNull(playlistId, "playlistId");
        String normalizedName = requirePlaylistName(playlistName);
        if (normalizedName == null) return;
        beginOperation("Renaming playlist…");
        // The current selection is kept; withPlaylist replaces the renamed playlist in place, so
        // its position in the list stays the same.
        playlistService.rename(playlistId, normalizedName).whenComplete((playlist, failure) -> dispatch(() -> {
            if (failure != null) { finishFailure("Unable to rename playlist", failure); return; }
            finishSuccess("Renamed playlist: " + playlist.name(),
                    current -> withPlaylist(current, playlist, current.selectedPlaylistId()));
        }));
    }

    /** Imports a supported playlist file and selects the resulting Playlist. */
    public void importPlaylist(Path sourceFile) {
        // The path is made absolute and normalized before the exchange service reads it; the
        // imported playlist is appended and selected.
        Path normalizedFile = Objects.requireNonNull(sourceFile, "sourceFile")
                .toAbsolutePath().normalize();
        beginOperation("Importing playlist…");
        playlistExchangeService.importPlaylist(normalizedFile).whenComplete((playlist, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Import failed", failure);
                return;
            }
            finishSuccess("Imported playlist: " + playlist.name(),
                    current -> withPlaylist(current, playlist, Optional.of(playlist.id())));
        }));
    }

    /** Opens the playlist import folder in the OS file manager. */
    public void openPlaylistImportFolder() {
        // Not counted as an operation, so the in-progress flag does not change; the failure is
        // reported with a fixed message and is not logged.
        playlistExchangeService.openImportFolder().whenComplete((folder, failure) -> dispatch(() -> {
            if (failure != null) { publishMessage("Unable to open playlist import folder"); return; }
            publishMessage("Opened import folder");
        }));
    }

    /** Opens the playlist export folder in the OS file manager and reports its file count. */
    public void openPlaylistExportFolder() {
        // The export files are scanned only after the folder opened; either failure gives the same
        // message.
        playlistExchangeService.openExportFolder()
                .thenCompose(ignored -> playlistExchangeService.scanExportFiles())
                .whenComplete((files, failure) -> dispatch(() -> {
            if (failure != null) { publishMessage("Unable to open playlist export folder"); return; }
            publishMessage("Opened export folder (" + files.size() + " file(s))");
        }));
    }

    /** Lists the playlist files available for import. */
    public CompletionStage<List<PlaylistExchangeFileCandidate>> scanPlaylistImportCandidates() {
        // Returns the exchange service's stage directly, so its result is not routed through
        // dispatch.
        return playlistExchangeService.scanImportCandidates();
    }

    public Path playlistImportDirectory() {
        return playlistExchangeService.importDirectory();
    }

    public Path playlistExportDirectory() {
        return playlistExchangeService.exportDirectory();
    }

    /** Exports the current content of a playlist in the given format. */
    public void exportPlaylist(UUID playlistId, PlaylistExchangeFormat format) {
        Objects.requireNonNull(playlistId, "playlistId");
        Objects.requireNonNull(format, "format");
        beginOperation("Exporting playlist…");
        // A playlist that no longer exists becomes an IllegalArgumentException, so the user sees
        // "Export failed" followed by the description of that error.
        playlistService.findById(playlistId)
                .thenCompose(playlist -> playlist
                        .map(value -> playlistExchangeService.exportPlaylist(value, format))
                        .orElseGet(() -> CompletableFuture.failedFuture(
                                new IllegalArgumentException("Playlist no longer exists"))))
                .whenComplete((outputFile, failure) -> dispatch(() -> {
                    if (failure != null) { finishFailure("Export failed", failure); return; }
                    finishSuccess("Exported: " + outputFile.getFileName(), UnaryOperator.identity());
                }));
    }

    public void selectPlaylist(UUID playlistId) {
        Objects.requireNonNull(playlistId, "playlistId");
        // The id is not checked against the playlist list. selectedPlaylist() in the state
        // resolves it, and a later applyPlaylists replaces an unknown id with the first playlist.
        dispatch(() -> update(current -> new PlayerUiState(
                current.statusMessage(),
                current.operationInProgress(),
                current.playbackState(),
                current.activeTrack(),
                current.queue(),
                current.playlists(),
                Optional.of(playlistId),
                current.searchResults(),
                current.lastResolvedTrack(),
                current.structureRevision()), true));
    }

    /**
     * Adds the most recently chosen or resolved track to the selected playlist.
     */
    public void addLastResolvedToSelectedPlaylist() {
        state.lastResolvedTrack().ifPresentOrElse(this::addTrackToSelectedPlaylist,
                () -> publishMessage("Choose a track in Search, Local, or Queue first"));
    }

    /**
     * Requires a selected playlist; the status message asks the user to choose one otherwise.
     */
    public void addTrackToSelectedPlaylist(MediaTrack track) {
        Objects.requireNonNull(track, "track");
        Optional<Playlist> playlist = state.selectedPlaylist();
        if (playlist.isEmpty()) {
            publishMessage("Choose a playlist before adding tracks");
            return;
        }
        addTrackToPlaylist(playlist.get().id(), track);
    }

    public void addTrackToPlaylist(UUID playlistId, MediaTrack track) {
        Objects.requireNonNull(playlistId, "playlistId");
        Objects.requireNonNull(track, "track");
        beginOperation("Adding track to playlist…");
        // On success the track becomes the last resolved track and the updated playlist replaces
        // its old copy and is selected.
        playlistService.addTrack(playlistId, track).whenComplete((updated, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to add track to playlist", failure);
                return;
            }
            finishSuccess("Added to " + updated.name() + ": " + track.title(),
                    currentState -> withPlaylist(withLastResolved(currentState, track), updated, Optional.of(updated.id())));
        }));
    }

    public void addTracksToPlaylist(UUID playlistId, Collection<MediaTrack> tracks) {
        Objects.requireNonNull(playlistId, "playlistId");
        // List.copyOf rejects a null element. The last track of the given order becomes the last
        // resolved track.
        List<MediaTrack> normalizedTracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        if (normalizedTracks.isEmpty()) {
            publishMessage("Select one or more tracks first");
            return;
        }
        beginOperation("Adding selected tracks to playlist…");
        playlistService.addTracks(playlistId, normalizedTracks)
                .whenComplete((updated, failure) -> dispatch(() -> {
                    if (failure != null) {
                        finishFailure("Unable to add selected tracks to playlist", failure);
                        return;
                    }
                    MediaTrack lastTrack = normalizedTracks.getLast();
                    finishSuccess(normalizedTracks.size() + " tracks added to " + updated.name(),
                            currentState -> withPlaylist(withLastResolved(currentState, lastTrack),
                                    updated, Optional.of(updated.id())));
                }));
    }

    /**
     * Always starts at the first entry, even with shuffle on; togglePauseOrPlaySelectedPlaylist
     * picks a random start index instead.
     */
    public void playSelectedPlaylist() {
        Optional<Playlist> selected = state.selectedPlaylist();
        if (selected.isEmpty()) {
            publishMessage("Select a playlist first");
            return;
        }
        startSelectedPlaylistScoped(selected.get(), selected.get().entries(), 0);
    }

    /**
     * Starts playback at the given entry, using the supplied visible row order
     * of the selected playlist.
     */
    public void playPlaylistEntry(PlaylistEntry entry, List<PlaylistEntry> visibleEntries) {
        Objects.requireNonNull(entry, "entry");
        Optional<Playlist> selected = state.selectedPlaylist();
        if (selected.isEmpty()) {
            publishMessage("Select a playlist first");
            return;
        }
        Playlist playlist = selected.get();
        // Rejects visible entries that are not part of the selected playlist, then finds the
        // clicked entry by entry id, so duplicate tracks in one playlist stay distinct rows.
        List<PlaylistEntry> entries = normalizedPlaylistEntries(visibleEntries, playlist);
        int index = indexOfPlaylistEntry(entries, entry.id());
        if (index < 0) {
            publishMessage("That playlist entry is no longer available in the current playlist list");
            return;
        }
        startSelectedPlaylistScoped(playlist, entries, index);
    }

    public void playPlaylistEntry(PlaylistEntry entry) {
        Optional<Playlist> selected = state.selectedPlaylist();
        if (selected.isEmpty()) {
            publishMessage("Select a playlist first");
            return;
        }
        playPlaylistEntry(entry, selected.get().entries());
    }

    public void removePlaylistEntry(UUID playlistId, UUID entryId) {
        Objects.requireNonNull(playlistId, "playlistId");
        Objects.requireNonNull(entryId, "entryId");
        beginOperation("Removing playlist track…");
        // Unlike removePlaylistEntries, this path leaves scoped playback and its context as they
        // are.
        playlistService.removeEntry(playlistId, entryId)
                .whenComplete((playlist, failure) -> dispatch(() -> {
                    if (failure != null) {
                        finishFailure("Unable to remove playlist track", failure);
                        return;
                    }
                    finishSuccess("Removed from playlist",
                            current -> withPlaylist(current, playlist, Optional.of(playlist.id())));
                }));
    }

    /** Removes every selected playlist entry in one service call. */
    public void removePlaylistEntries(UUID playlistId, Collection<UUID> entryIds) {
        Objects.requireNonNull(playlistId, "playlistId");
        List<UUID> normalizedEntryIds = List.copyOf(Objects.requireNonNull(entryIds, "entryIds"));
        if (normalizedEntryIds.isEmpty()) {
            publishMessage("Select one or more playlist tracks first");
            return;
        }
        beginOperation("Removing selected playlist tracks…");
        // If the currently playing row is part of the batch, stop only that exact
        // scoped session before the entries are removed.
        stopPlaybackForRemovedPlaylistEntries(playlistId, normalizedEntryIds)
                .thenCompose(ignored -> playlistService.removeEntries(playlistId, normalizedEntryIds))
                .whenComplete((playlist, failure) -> dispatch(() -> {
                    if (failure != null) {
                        finishFailure("Unable to remove selected playlist tracks", failure);
                        return;
                    }
                    finishSuccess(normalizedEntryIds.size() + " tracks removed from playlist",
                            current -> withPlaylist(current, playlist, Optional.of(playlist.id())));
                }));
    }

    public void movePlaylistEntry(UUID playlistId, UUID entryId, int targetIndex) {
        Objects.requireNonNull(playlistId, "playlistId");
        Objects.requireNonNull(entryId, "entryId");
        beginOperation("Reordering playlist…");
        // targetIndex is passed to the service unchanged; the range check happens there.
        playlistService.moveEntry(playlistId, entryId, targetIndex)
                .whenComplete((playlist, failure) -> dispatch(() -> {
                    if (failure != null) {
                        finishFailure("Unable to reorder playlist", failure);
                        return;
                    }
                    // Keep an active playlist route in step with the new order.
                    refreshActivePlaylistRouteAfterReorder(playlist);
                    finishSuccess("Playlist order updated",
                            current -> withPlaylist(current, playlist, Optional.of(playlist.id())));
                }));
    }

    public void deletePlaylist(UUID playlistId) {
        Objects.requireNonNull(playlistId, "playlistId");
        beginOperation("Deleting playlist…");
        // Playback is stopped, when needed, before the delete runs, so a completion event of the
        // deleted playlist cannot start another of its tracks.
        stopPlaybackForDeletedPlaylist(playlistId)
                .thenCompose(ignored -> playlistService.delete(playlistId))
                .whenComplete((deleted, failure) -> dispatch(() -> {
                    if (failure != null) {
                        finishFailure("Unable to delete playlist", failure);
                        return;
                    }
                    if (!deleted) {
                        finishSuccess("Playlist was already removed", UnaryOperator.identity());
                        return;
                    }
                    // The selection is dropped when it pointed at the deleted playlist, leaving no
                    // selection rather than falling back to the first one.
                    finishSuccess("Playlist deleted", current -> {
                        List<Playlist> remaining = current.playlists().stream()
                                .filter(playlist -> !playlist.id().equals(playlistId))
                                .toList();
                        Optional<UUID> selection = current.selectedPlaylistId()
                                .filter(identifier -> !identifier.equals(playlistId));
                        return new PlayerUiState(current.statusMessage(), false, current.playbackState(),
                                current.activeTrack(), current.queue(), remaining, selection, current.searchResults(),
                                current.lastResolvedTrack(), current.structureRevision());
                    });
                }));
    }

    /**
     * Publishes a status message from another part of the UI. Callers must
     * provide user-facing text only, never a stack trace or technical
     * exception message.
     */
    public void publishMessage(String message) {
        // Trims the text and ignores it when nothing remains. The update is non-structural and
        // leaves the operation count unchanged.
        String normalized = Objects.requireNonNull(message, "message").trim();
        if (normalized.isEmpty()) return;
        dispatch(() -> update(current -> new PlayerUiState(normalized, current.operationInProgress(),
                current.playbackState(), current.activeTrack(), current.queue(), current.playlists(),
                current.selectedPlaylistId(), current.searchResults(), current.lastResolvedTrack(),
                current.structureRevision()), false));
    }

    public void dispose() {
        // compareAndSet lets only the first call run the cleanup; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        playerService.removePlaybackListener(playbackListener);
        queueService.removeQueueListener(queueListener);
        localDurationProbe.close();
        playlistExchangeService.close();
        listeners.clear();
    }

    @Override
    public void close() {
        // Enables try-with-resources; calling close and dispose in any order is harmless.
        dispose();
    }

    private void onPlaybackEvent(PlaybackEvent event) {
        dispatch(() -> {
            // Player-tab ownership is decided before scoped playback observes
            // the event, so a direct URL event is never taken for a scoped
            // completion.
            observePlayerTabPlayback(event);
            observeScopedPlayback(event);
            // Every event, including position and volume updates, replaces the status text with
            // the event's wording; the update is non-structural because only playback fields
            // change.
            update(current -> new PlayerUiState(
                    playbackStatus(event),
                    current.operationInProgress(),
                    event.session().state(),
                    activeTrackFor(event),
                    current.queue(),
                    current.playlists(),
                    current.selectedPlaylistId(),
                    current.searchResults(),
                    current.lastResolvedTrack(),
                    current.structureRevision()), false);
        });
    }

    private Optional<MediaTrack> activeTrackFor(PlaybackEvent event) {
        // Once the session reaches a terminal state the track is no longer part
        // of an active lifecycle, so keeping it visible would contradict Stopped.
        return activeTrackFor(event.session().state(), event.session().track());
    }

    private static Optional<MediaTrack> activeTrackFor(PlaybackState playbackState, MediaTrack track) {
        return switch (playbackState) {
            // STOPPED, COMPLETED and FAILED hide the track; every other state, including NEW and
            // PREPARING, keeps it visible.
            case STOPPED, COMPLETED, FAILED -> Optional.empty();
            default -> Optional.of(track);
        };
    }

    /**
     * Stores the query together with its results, so a reopened screen shows results that match
     * the remembered text.
     */
    private static void rememberSearchResults(String query, List<MediaResolution> results, String status) {
        searchSessionSnapshot = new SearchSessionSnapshot(query, results, status);
    }

    private static PlayerUiState withSearchResults(PlayerUiState current, List<MediaResolution> results, String status) {
        return new PlayerUiState(status, current.operationInProgress(), current.playbackState(), current.activeTrack(),
                current.queue(), current.playlists(), current.selectedPlaylistId(), results,
                current.lastResolvedTrack(), current.structureRevision());
    }

    private PlayerUiState withoutActiveTrack(PlayerUiState current) {
        // Forces the UI to STOPPED with no active track without asking the player; used after the
        // queue has been emptied.
        return new PlayerUiState(current.statusMessage(), current.operationInProgress(), PlaybackState.STOPPED, Optional.empty(),
                current.queue(), current.playlists(), current.selectedPlaylistId(), current.searchResults(),
                current.lastResolvedTrack(), current.structureRevision());
    }

    private void onQueueEvent(QueueEvent event) {
        dispatch(() -> {
            // A failed queue start remembers the entry that failed, or nothing when the event
            // names no entry; a change of the current entry makes both retry slots obsolete.
            if (event.type() == QueueEventType.PLAYBACK_START_FAILED) {
                retryQueueEntryId = event.affectedEntry().map(QueueEntry::id);
            } else if (event.type() == QueueEventType.CURRENT_ENTRY_CHANGED) {
                retryQueueEntryId = Optional.empty();
                retryPlayerInput = Optional.empty();
            }
            // An explicit detail on the event wins over the generic queue wording computed by
            // queueStatus.
            update(current -> new PlayerUiState(
                    queueStatus(event, current.statusMessage()),
                    current.operationInProgress(),
                    current.playbackState(),
                    current.activeTrack(),
                    event.queue(),
                    current.playlists(),
                    current.selectedPlaylistId(),
                    current.searchResults(),
                    current.lastResolvedTrack(),
                    current.structureRevision()), true);
        });
    }

    private void beginOperation(String message) {
        // The count rises immediately on the caller's thread, while the message and flag reach the
        // state later through dispatch, so a finish that runs first still finds the count above
        // zero.
        pendingOperations.incrementAndGet();
        dispatch(() -> update(current -> new PlayerUiState(
                message,
                true,
                current.playbackState(),
                current.activeTrack(),
                current.queue(),
                current.playlists(),
                current.selectedPlaylistId(),
                current.searchResults(),
                current.lastResolvedTrack(),
                current.structureRevision()), false));
    }

    /**
     * The count is decremented before the flag is computed, and the flag always replaces the one
     * returned by successUpdate. For example, withPlaylist returns false, but with a second
     * command still running the published flag stays true.
     */
    private void finishSuccess(String message, UnaryOperator<PlayerUiState> successUpdate) {
        completeOperation();
        update(current -> {
            final PlayerUiState updated = Objects.requireNonNull(successUpdate.apply(current), "successUpdate result");
            return new PlayerUiState(message, pendingOperations.get() > 0, updated.playbackState(),
                    updated.activeTrack(), updated.queue(), updated.playlists(), updated.selectedPlaylistId(),
                    updated.searchResults(), updated.lastResolvedTrack(), updated.structureRevision());
        }, true);
    }

    private void finishFailure(String message, Throwable failure) {
        // Cancelled work still releases its count, but the current status text is kept.
        if (PlaybackFailureMessage.isExpectedCancellation(failure)) {
            // A cancellation normally means that a newer, explicit user intent
            // superseded this step. Do not overwrite that newer state.
            finishCancellation();
            return;
        }
        completeOperation();
        publishFailure(message, failure);
    }

    /**
     * Logs the root cause and shows the caller's message followed by a description of that root
     * cause. refresh calls this directly because it never counted an operation.
     */
    private void publishFailure(String message, Throwable failure) {
        Throwable root = PlaybackFailureMessage.rootCause(failure);
        LOGGER.log(System.Logger.Level.WARNING, message, root);
        update(current -> new PlayerUiState(message + ": " + PlaybackFailureMessage.describe(root),
                pendingOperations.get() > 0, current.playbackState(), current.activeTrack(),
                current.queue(), current.playlists(), current.selectedPlaylistId(), current.searchResults(),
                current.lastResolvedTrack(), current.structureRevision()), true);
    }

    /**
     * Releases the count without a structural revision and without changing the status text, so
     * only the in-progress flag can change.
     */
    private void finishCancellation() {
        completeOperation();
        update(current -> new PlayerUiState(current.statusMessage(), pendingOperations.get() > 0,
                current.playbackState(), current.activeTrack(), current.queue(), current.playlists(),
                current.selectedPlaylistId(), current.searchResults(), current.lastResolvedTrack(),
                current.structureRevision()), false);
    }

    private void completeOperation() {
        // Clamped at zero, so a finish without a matching begin cannot push the count negative and
        // leave the flag stuck at true.
        pendingOperations.updateAndGet(current -> Math.max(0, current - 1));
    }

    private void applyPlaylists(
            List<Playlist> playlists, Optional<UUID> preferredSelection, boolean structural) {
        List<Playlist> normalized = List.copyOf(Objects.requireNonNull(playlists, "playlists"));
        Optional<UUID> selected = Objects.requireNonNull(preferredSelection, "preferredSelection")
                .filter(identifier -> normalized.stream().anyMatch(playlist -> playlist.id().equals(identifier)));
        if (selected.isEmpty() && !normalized.isEmpty()) {
            selected = Optional.of(normalized.getFirst().id());
        }
        Optional<UUID> finalSelected = selected;
        update(current -> new PlayerUiState(current.statusMessage(), current.operationInProgress(),
                current.playbackState(), current.activeTrack(), current.queue(), normalized, finalSelected,
                current.searchResults(), current.lastResolvedTrack(), current.structureRevision()), structural);
    }

    private PlayerUiState withPlaylist(
            PlayerUiState current, Playlist playlist, Optional<UUID> selection) {
        // An existing playlist with the same id is replaced at its position so the list order
        // stays stable; an unknown one is appended at the end.
        List<Playlist> updated = new ArrayList<>(current.playlists());
        boolean replaced = false;
        for (int index = 0; index < updated.size(); index++) {
            if (updated.get(index).id().equals(playlist.id())) {
                updated.set(index, playlist);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            updated.add(playlist);
        }
        return new PlayerUiState(current.statusMessage(), false, current.playbackState(), current.activeTrack(),
                current.queue(), List.copyOf(updated), selection, current.searchResults(), current.lastResolvedTrack(), current.structureRevision());
    }

    private PlayerUiState withLastResolved(PlayerUiState current, MediaTrack track) {
        return new PlayerUiState(current.statusMessage(), false, current.playbackState(), current.activeTrack(),
                current.queue(), current.playlists(), current.selectedPlaylistId(), current.searchResults(),
                Optional.of(track), current.structureRevision());
    }

    private MediaResolution durableResolution(MediaResolution resolution) {
        // Resolutions are ephemeral; convert the track through the same
        // normalizer used for queue operations before it is persisted.
        Objects.requireNonNull(resolution, "resolution");
        // Only the track is replaced; provider, canonical URI, thumbnail and resolution time are
        // kept.
        return new MediaResolution(QueueTrackNormalizer.forPersistence(resolution),
                resolution.provider(), resolution.canonicalUri(), resolution.thumbnailUri(), resolution.resolvedAt());
    }

    private Optional<MediaResolution> findSearchResult(UUID trackId) {
        Objects.requireNonNull(trackId, "trackId");
        return state.searchResults().stream()
                .filter(result -> result.track().id().equals(trackId))
                .findFirst();
    }

    private CompletionStage<List<MediaTrack>> resolveAndEnqueuePaths(Collection<Path> paths) {
        // Resolve all files of the same drop first. If any file cannot be
        // resolved, nothing is appended to the queue.
        return resolvePaths(paths).thenCompose(tracks -> queueService.enqueueAll(tracks)
                .thenApply(ignored -> tracks));
    }

    private CompletionStage<List<MediaTrack>> resolvePaths(Collection<Path> paths) {
        // An empty input completes at once with an empty list, so refreshLocalMusic on an empty
        // folder needs no discovery calls.
        List<Path> normalizedPaths = List.copyOf(Objects.requireNonNull(paths, "paths"));
        if (normalizedPaths.isEmpty()) return CompletableFuture.completedFuture(List.of());
        // All paths resolve in parallel; duration probes are not part of this step.
        List<CompletableFuture<MediaTrack>> resolutions = normalizedPaths.stream()
                .map(this::resolveLocalPath)
                .map(CompletionStage::toCompletableFuture)
                .toList();
        // allOf fails as soon as any path fails, so one bad file fails the whole batch. The join
        // calls run only after all futures are done, so they do not block, and the result keeps
        // the order of the input paths.
        CompletableFuture<Void> allComplete = CompletableFuture.allOf(resolutions
                .toArray(CompletableFuture[]::new));
        return allComplete.thenApply(ignored -> resolutions.stream()
                .map(CompletableFuture::join)
                .toList());
    }

    private CompletionStage<MediaTrack> resolveLocalPath(Path path) {
        Objects.requireNonNull(path, "path");
        // The track id is replaced by the path-derived identity and the file timestamp is added;
        // the duration is left as resolved, because enrichLocalDurationsAsync probes it later.
        return mediaDiscoveryService.resolve(path.toString())
                .thenApply(resolved -> withLocalAddedTimestamp(
                        QueueTrackNormalizer.forPersistence(resolved),
                        path,
                        Optional.empty()));
    }

    private void enrichLocalDurationsAsync(List<MediaTrack> baselineTracks) {
        List<MediaTrack> baseline = Objects.requireNonNull(baselineTracks, "baselineTracks");
        if (baseline.isEmpty()) return;
        // Each probe runs independently; the results are applied together once
        // all of them have finished.
        List<CompletableFuture<MediaTrack>> enrichments = baseline.stream()
                .map(track -> enrichLocalDuration(track).toCompletableFuture())
                .toList();
        // A single failed probe fails the whole batch, which is then only logged at debug level
        // and changes nothing.
        CompletableFuture.allOf(enrichments.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> enrichments.stream()
                        .map(CompletableFuture::join)
                        .toList())
                .whenComplete((enriched, failure) -> dispatch(() -> {
            if (failure != null) {
                LOGGER.log(System.Logger.Level.DEBUG,
                        "Unable to enrich local track durations", failure);
                return;
            }
            // Ignore stale results when the local list was replaced while the
            // old batch was still being probed.
            if (localTracks != baseline) return;
            // Skips the update when probing changed nothing, comparing the tracks by equals.
            if (baseline.equals(enriched)) return;
            localTracks = List.copyOf(enriched);
            // Structural with an unchanged state, so only the revision moves; that tells listeners
            // to read localTracks again.
            update(UnaryOperator.identity(), true);
        }));
    }

    private CompletionStage<MediaTrack> enrichLocalDuration(MediaTrack track) {
        Objects.requireNonNull(track, "track");
        // Assumes the track's source URI refers to a local file path, which holds for tracks
        // produced by resolveLocalPath.
        Path path = Path.of(track.source().uri());
        return localDurationProbe.probe(path)
                .thenApply(duration -> withLocalDuration(track, duration));
    }

    private static MediaTrack withLocalAddedTimestamp(
            MediaTrack track,
            Path sourcePath,
            Optional<Duration> probedDuration) {
        Objects.requireNonNull(track, "track");
        Objects.requireNonNull(sourcePath, "sourcePath");
        long lastModifiedMillis;
        try {
            // The last-modified time is read when the track is built, not when the file was added
            // to the folder.
            lastModifiedMillis = Files.getLastModifiedTime(sourcePath).toMillis();
        } catch (IOException ignored) {
            // The timestamp is optional display metadata; playback must not fail
            // because an already-discovered file disappeared or became inaccessible.
            lastModifiedMillis = 0L;
        }

        // The track is rebuilt from its source with only title, artist, duration and metadata
        // copied over; any other field is not carried across.
        MediaTrack.Builder builder = MediaTrack.builder(track.source())
                // The id is derived from the file path so that it stays stable
                // across folder re-scans.
                .id(LocalTrackIdentity.forPath(sourcePath))
                .title(track.title())
                .artist(track.artist());
        // A probed duration takes precedence; otherwise the track's existing
        // duration is kept.
        Objects.requireNonNull(probedDuration, "probedDuration").or(track::duration)
                .ifPresent(builder::duration);
        track.metadata().forEach(builder::metadata);
        // Zero, which also stands for a failed read, is not written, so the key is missing rather
        // than set to the epoch. It is added after the copied metadata.
        if (lastModifiedMillis > 0L) {
            builder.metadata(LOCAL_TRACK_ADDED_AT_METADATA_KEY, Long.toString(lastModifiedMillis));
        }
        return builder.build();
    }

    private static MediaTrack withLocalDuration(MediaTrack track, Optional<Duration> probedDuration) {
        Objects.requireNonNull(track, "track");
        // Same rebuild as withLocalAddedTimestamp but the existing id is kept, and any added-at
        // value comes over through the copied metadata.
        MediaTrack.Builder builder = MediaTrack.builder(track.source())
                .id(track.id())
                .title(track.title())
                .artist(track.artist());
        Objects.requireNonNull(probedDuration, "probedDuration").or(track::duration)
                .ifPresent(builder::duration);
        track.metadata().forEach(builder::metadata);
        return builder.build();
    }

    /**
     * Local tracks already carry their path-derived id and timestamp, so they are queued without
     * being normalized again.
     */
    private void enqueueTrack(MediaTrack track) {
        Objects.requireNonNull(track, "track");
        beginOperation("Adding local track to queue…");
        queueService.enqueue(track).whenComplete((snapshot, failure) -> dispatch(() -> {
            if (failure != null) {
                finishFailure("Unable to queue local track", failure);
                return;
            }
            finishSuccess("Queued: " + track.title(),
                    current -> withLastResolved(current, track));
        }));
    }

    private void refreshActivePlaylistRouteAfterReorder(Playlist playlist) {
        Objects.requireNonNull(playlist, "playlist");
        ScopedPlaybackContext context = scopedPlaybackContext;
        // Only a Playlist context owned by this playlist is affected; Local playback and other
        // playlists ignore a reorder.
        boolean ownsPlaylistRoute = context.source() == ScopedPlaybackSource.PLAYLIST
                && context.ownerId().filter(playlist.id()::equals).isPresent()
                && context.isPresent();
        if (!ownsPlaylistRoute) {
            return;
        }
        // The active row is tracked by entry id. For example, if the playing entry moves from
        // index 2 to index 0, the context index becomes 0 and Next then plays the entry now at
        // index 1.
        UUID activeEntryId = context.currentSelectionId();
        List<PlaylistEntry> entries = playlist.entries();
        int activeIndex = indexOfPlaylistEntry(entries, activeEntryId);
        // The active entry no longer being in the reordered playlist means this route has lost its
        // row, so ownership ends.
        if (activeIndex < 0) {
            clearScopedPlaybackContext();
            return;
        }
        scopedPlaybackContext = context.withPlaylistEntries(entries, activeIndex);
        // Re-adopt the transient route only once a session exists; a pending
        // start adopts the route itself when play() completes.
        context.sessionId().ifPresent(sessionId -> adoptTransientRouteIfAvailable(
                entries.stream().map(PlaylistEntry::track).toList(), activeIndex, sessionId));
    }

    private CompletionStage<Void> stopPlaybackForRemovedPlaylistEntries(
            UUID playlistId,
            Collection<UUID> entryIds) {
        Objects.requireNonNull(playlistId, "playlistId");
        // The context is cleared whenever its selected entry is in the batch, even if nothing is
        // playing; the player is stopped only when this context owns a current session that is
        // playing or paused.
        Set<UUID> normalizedEntryIds = Set.copyOf(Objects.requireNonNull(entryIds, "entryIds"));
        ScopedPlaybackContext context = scopedPlaybackContext;
        boolean playlistOwnerMatches = context.source() == ScopedPlaybackSource.PLAYLIST
                && context.ownerId().filter(playlistId::equals).isPresent();
        boolean selectedEntryIsRemoved = playlistOwnerMatches
                && context.isPresent()
                && normalizedEntryIds.contains(context.currentSelectionId());
        boolean ownsCurrentSession = selectedEntryIsRemoved
                && context.matchesCurrentSession(playerService.currentSession())
                && playerService.currentSession()
                .map(session -> session.state() == PlaybackState.PLAYING
                        || session.state() == PlaybackState.PAUSED)
                .orElse(false);
        if (selectedEntryIsRemoved) {
            clearScopedPlaybackContext();
        }
        // Completes at once when no stop is needed, so removeEntries runs without waiting.
        return ownsCurrentSession ? playerService.stop() : CompletableFuture.completedFuture(null);
    }

    private CompletionStage<Void> stopPlaybackForDeletedPlaylist(UUID playlistId) {
        Objects.requireNonNull(playlistId, "playlistId");
        ScopedPlaybackContext context = scopedPlaybackContext;
        boolean playlistOwnerMatches = context.source() == ScopedPlaybackSource.PLAYLIST
                && context.ownerId().filter(playlistId::equals).isPresent();
        boolean ownsCurrentSession = playlistOwnerMatches
                && context.matchesCurrentSession(playerService.currentSession())
                && playerService.currentSession()
                .map(session -> session.state() == PlaybackState.PLAYING
                        || session.state() == PlaybackState.PAUSED)
                .orElse(false);
        // The final decision comes from PlaylistDeletionPlaybackPolicy, which receives the deleted
        // id, the context's owner id only when it matches, and whether that context owns a live
        // session.
        boolean stopRequired = PlaylistDeletionPlaybackPolicy.shouldStopPlayback(
                playlistId,
                playlistOwnerMatches ? context.ownerId() : Optional.empty(),
                ownsCurrentSession);
        if (playlistOwnerMatches) {
            // Invalidate before asynchronously deleting the aggregate. A
            // near-final audio event or an in-flight play() result may arrive
            // after deletion but must be unable to advance or mutate playback.
            clearScopedPlaybackContext();
        }
        return stopRequired ? playerService.stop() : CompletableFuture.completedFuture(null);
    }

    /**
     * Starts or switches Local/Playlist playback at one index. Tracks and selection ids must pair
     * up one to one, selection ids being row identities such as entry ids. Stopping the old audio
     * and resolving the new track run at the same time, and play() starts only after both are done
     * and the command is still current.
     */
    private void startScopedPlayback(
            ScopedPlaybackSource source,
            Optional<UUID> ownerId,
            List<MediaTrack> tracks,
            List<UUID> selectionIds,
            int index,
            String operationMessage) {
        // A new scoped command replaces any transient route and Player-tab
        // ownership. The context's command id carries ownership across the
        // asynchronous resolution.
        clearTransientRouteIfAvailable();
        clearPlayerTabPlaybackContext();
        List<MediaTrack> normalizedTracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        List<UUID> normalizedSelectionIds = List.copyOf(Objects.requireNonNull(selectionIds, "selectionIds"));
        // An empty list only publishes a message, even though the route and Player-tab context
        // have already been cleared.
        if (normalizedTracks.isEmpty()) {
            publishMessage("There are no tracks available for this player");
            return;
        }
        if (normalizedSelectionIds.size() != normalizedTracks.size()
                || normalizedSelectionIds.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Scoped playback selections must map one-to-one to tracks");
        }
        // Clamps the index into range; for example, 7 with 5 tracks becomes 4 and -1 becomes 0.
        int normalizedIndex = Math.max(0, Math.min(index, normalizedTracks.size() - 1));
        MediaTrack requestedTrack = normalizedTracks.get(normalizedIndex);
        // The pending context gets a fresh command id, which every later step compares against the
        // current context.
        var context = ScopedPlaybackContext.pending(Objects.requireNonNull(source, "source"), ownerId,
                normalizedTracks, normalizedSelectionIds, normalizedIndex);
        scopedPlaybackContext = context;
        // The active-row indicator belongs to this context before the provider
        // resolves a URL, so updating only ScopedPlaybackContext would leave the
        // previous source row looking active until the playable track returns.
        publishScopedSelection();
        beginOperation(operationMessage);
        CompletionStage<Void> stopStage = stopAudiblePlaybackForScopedTransition();
        CompletionStage<MediaTrack> resolveStage = scopedTrackResolver.resolveForPlayback(requestedTrack);
        // thenCombine waits for both the stop and the resolution; a failure of either skips play()
        // and reaches the failure branch below.
        stopStage
                .thenCombine(resolveStage, (ignored, playableTrack) -> playableTrack)
                .thenCompose(playableTrack -> {
                    // A newer scoped command or any clear of the context has replaced this one, so
                    // play() is never called for it.
                    if (!isCurrentScopedCommand(context.commandId())) {
                        return CompletableFuture.failedFuture(new CancellationException(
                                "Scoped playback superseded"));
                    }
                    // Records the id of the playable track, which may differ from the stored track
                    // id shown in the list.
                    scopedPlaybackContext = scopedPlaybackContext.withPlayableTrack(playableTrack.id());
                    return playerService.play(playableTrack);
                })
                .whenComplete((session, failure) -> dispatch(() -> {
                    if (failure != null) {
                        if (unwrap(failure) instanceof CancellationException) {
                            finishCancellation();
                            return;
                        }
                        if (isCurrentScopedCommand(context.commandId())) {
                            clearScopedPlaybackContext();
                        }
                        finishFailure("Unable to start scoped playback", failure);
                        return;
                    }
                    // Binding the session id lets observeScopedPlayback start following this
                    // session's events. A superseded start still reports success but does not
                    // touch the newer context.
                    if (isCurrentScopedCommand(context.commandId())) {
                        scopedPlaybackContext = scopedPlaybackContext.withSessionId(session.snapshot().sessionId());
                        adoptTransientRouteIfAvailable(
                                normalizedTracks, normalizedIndex, session.snapshot().sessionId());
                    }
                    // The status and last resolved track use the stored track from the list, not
                    // the playable one.
                    finishSuccess("Playing: " + requestedTrack.title(),
                            current -> withLastResolved(current, requestedTrack));
                }));
    }

    /**
     * Stops the current session only while it is playing or paused; any other
     * session is left untouched when scoped playback starts.
     */
    private CompletionStage<Void> stopAudiblePlaybackForScopedTransition() {
        return playerService.currentSession()
                .filter(session -> session.state() == PlaybackState.PLAYING
                        || session.state() == PlaybackState.PAUSED)
                .map(session -> playerService.stop())
                .orElseGet(() -> CompletableFuture.completedFuture(null));
    }

    private void publishScopedSelection() {
        // The selected row is styled by identity/source rather than by replacing
        // the track itself. Mark the UI aggregate dirty so lists refresh the
        // marker even when no queue, playlist or playback-session object changed.
        dispatch(() -> update(UnaryOperator.identity(), true));
    }

    /**
     * Copies the list so later changes by the caller cannot alter a running context.
     */
    private static List<MediaTrack> normalizedScopedTracks(List<MediaTrack> tracks, String sourceName) {
        List<MediaTrack> normalized = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        if (normalized.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("The " + sourceName + " list contains an invalid track");
        }
        return normalized;
    }

    private static List<PlaylistEntry> normalizedPlaylistEntries(
            List<PlaylistEntry> entries, Playlist playlist) {
        List<PlaylistEntry> normalized = List.copyOf(Objects.requireNonNull(entries, "entries"));
        UUID playlistId = Objects.requireNonNull(playlist, "playlist").id();
        // Each visible entry must exist in the selected playlist by entry id. A filtered or
        // reordered subset passes; an entry from another playlist throws.
        boolean containsOnlySelectedPlaylistEntries = normalized.stream()
                .allMatch(entry -> playlist.entries().stream()
                        .anyMatch(existing -> existing.id().equals(entry.id())));
        if (!containsOnlySelectedPlaylistEntries) {
            throw new IllegalArgumentException(
                    "Playlist transport entries must belong to the selected playlist " + playlistId);
        }
        return normalized;
    }

    private void startSelectedPlaylistScoped(
            Playlist playlist, List<PlaylistEntry> visibleEntries, int index) {
        Objects.requireNonNull(playlist, "playlist");
        List<PlaylistEntry> entries = normalizedPlaylistEntries(visibleEntries, playlist);
        // Entry ids become the selection ids, so the same track listed twice still gives two
        // distinct rows.
        List<MediaTrack> tracks = entries.stream().map(PlaylistEntry::track).toList();
        if (tracks.isEmpty()) {
            publishMessage("The selected playlist is empty");
            return;
        }
        startScopedPlayback(
                ScopedPlaybackSource.PLAYLIST,
                Optional.of(playlist.id()),
                tracks,
                entries.stream().map(PlaylistEntry::id).toList(),
                index,
                "Starting playlist…");
    }

    /**
     * Moves Previous or Next inside a Local or Playlist context. It works for the session the
     * context owns and also for a pending start with no session yet, so quick repeated presses
     * step from the pending index.
     */
    private void moveScopedPlayback(ScopedPlaybackSource source, int direction, String boundaryMessage) {
        ScopedPlaybackContext context = scopedPlaybackContext;
        boolean ownsCurrentSession = context.source() == source
                && context.isPresent()
                && context.matchesCurrentSession(playerService.currentSession())
                && isScopedPlaybackActive(source);
        boolean ownsPendingTransition = context.source() == source
                && context.isPresent()
                && context.sessionId().isEmpty();
        if (!ownsCurrentSession && !ownsPendingTransition) {
            publishMessage(source == ScopedPlaybackSource.LOCAL_LIBRARY
                    ? "Start local music before using Previous or Next"
                    : "Start this playlist before using Previous or Next");
            return;
        }
        // Without shuffle the index is clamped with no wrap; for example, Next at the last of 4
        // tracks gives 3 again, which equals the current index and produces the boundary message
        // even with repeat ALL. With shuffle a random other index is chosen.
        int targetIndex = state.queue().shuffleEnabled()
                ? shuffledScopedIndex(context.tracks().size(), context.index())
                : Math.max(0, Math.min(context.index() + direction, context.tracks().size() - 1));
        if (targetIndex == context.index()) {
            publishMessage(boundaryMessage);
            return;
        }
        startScopedPlayback(
                source,
                context.ownerId(),
                context.tracks(),
                context.selectionIds(),
                targetIndex,
                direction < 0 ? "Playing previous track…" : "Playing next track…");
    }

    private int initialScopedIndex(int trackCount) {
        // Passes -1 so the shift in shuffledScopedIndex has no current index to skip.
        return state.queue().shuffleEnabled() ? shuffledScopedIndex(trackCount, -1) : 0;
    }

    /**
     * Draws from trackCount - 1 values and shifts the draw past the current index so the current
     * track is not picked. For example, with 5 tracks and current index 2, a draw of 0 or 1 is
     * kept and a draw of 2 or 3 becomes 3 or 4.
     */
    private static int shuffledScopedIndex(int trackCount, int currentIndex) {
        if (trackCount <= 1) {
            return 0;
        }
        int candidate = ThreadLocalRandom.current().nextInt(trackCount - 1);
        return candidate >= currentIndex && currentIndex >= 0 ? candidate + 1 : candidate;
    }

    /**
     * Repeat ONE wins over shuffle, shuffle over sequential order. For example, with 3 tracks at
     * index 2, repeat OFF gives -1 so playback stops, and repeat ALL gives 0.
     */
    private int nextScopedCompletionIndex(ScopedPlaybackContext context) {
        RepeatMode repeatMode = state.queue().repeatMode();
        if (repeatMode == RepeatMode.ONE) {
            return context.index();
        }
        if (state.queue().shuffleEnabled()) {
            return shuffledScopedIndex(context.tracks().size(), context.index());
        }
        if (context.index() + 1 < context.tracks().size()) {
            return context.index() + 1;
        }
        return repeatMode == RepeatMode.ALL ? 0 : -1;
    }

    private void observeScopedPlayback(PlaybackEvent event) {
        ScopedPlaybackContext context = scopedPlaybackContext;
        if (!context.isPresent()) {
            return;
        }
        if (context.sessionId().isEmpty()) {
            // A scoped switch has accepted ownership but play() has not
            // completed yet. Wait for the matching session id before observing
            // its lifecycle.
            return;
        }
        // An event of another session while this session is still current is ignored; the context
        // is dropped only once the player's current session is a different one.
        if (!context.matches(event)) {
            if (!context.matchesCurrentSession(playerService.currentSession())) {
                // The current session belongs to another owner, so this
                // context is stale.
                clearScopedPlaybackContext();
            }
            return;
        }
        switch (event.type()) {
            case PLAYBACK_COMPLETED -> {
                int nextIndex = nextScopedCompletionIndex(context);
                if (nextIndex >= 0) {
                    // Continuing starts a new scoped command with its own command id, so the
                    // finished session's context is replaced rather than changed in place.
                    startScopedPlayback(
                            context.source(), context.ownerId(), context.tracks(),
                            context.selectionIds(), nextIndex, "Continuing scoped playback…");
                } else {
                    clearScopedPlaybackContext();
                }
            }
            case PLAYBACK_STOPPED, PLAYBACK_FAILED -> clearScopedPlaybackContext();
            default -> {
                // Transport state is queried from the authoritative services.
            }
        }
    }

    private void observePlayerTabPlayback(PlaybackEvent event) {
        PlayerTabPlaybackContext context = playerTabPlaybackContext;
        if (!context.isPresent()) {
            return;
        }
        // While no session id is bound, an event matches by track id; once bound, it matches by
        // session id. A non-matching event leaves a pending context alone, as the replaced
        // session's stop arrives before the new session's events; a bound context loses ownership
        // unless the player's current session is the one bound to it.
        if (!context.matches(event)) {
            if (context.sessionId().isPresent()
                    && !context.matchesCurrentSession(playerService.currentSession())) {
                clearPlayerTabPlaybackContext();
            }
            return;
        }
        // The first matching event binds the session id, which happens when events arrive before
        // play() has completed in playInput.
        if (context.sessionId().isEmpty()) {
            playerTabPlaybackContext = context.withSessionId(event.session().sessionId());
            context = playerTabPlaybackContext;
        }
        switch (event.type()) {
            case PLAYBACK_COMPLETED, PLAYBACK_STOPPED -> {
                // Terminal events release ownership only while this session is still the current
                // one. A failure is left to the next command; a failed start releases it in
                // playInput, which keeps its input for Retry.
                if (context.matchesCurrentSession(playerService.currentSession())) {
                    clearPlayerTabPlaybackContext();
                }
            }
            default -> {
                // Other events do not change Player-tab ownership.
            }
        }
    }

    /**
     * Binds a pending context only to a current session whose track matches the pending track and
     * which is playing or paused; an already bound or empty context is left as is.
     */
    private void hydratePlayerTabOwnershipFromActiveSession() {
        PlayerTabPlaybackContext context = playerTabPlaybackContext;
        if (!context.isPresent() || context.sessionId().isPresent()) {
            return;
        }
        playerService.currentSession()
                .filter(context::matchesPendingTrack)
                .ifPresent(session -> playerTabPlaybackContext =
                        context.withSessionId(session.sessionId()));
    }

    private boolean isCurrentPlayerTabCommand(UUID commandId) {
        return playerTabPlaybackContext.commandId()
                .equals(Objects.requireNonNull(commandId, "commandId"));
    }

    /**
     * Advancing the generation along with the reset means that every caller that clears this
     * context also revokes any direct URL start still waiting in playInput.
     */
    private void clearPlayerTabPlaybackContext() {
        playerTabPlaybackContext = PlayerTabPlaybackContext.none();
        playerTabCommandGeneration.incrementAndGet();
    }

    private boolean isScopedPlaybackActive(ScopedPlaybackSource source) {
        PlaybackState scopedState = scopedPlaybackState(source);
        return scopedState == PlaybackState.PLAYING || scopedState == PlaybackState.PAUSED;
    }

    private PlaybackState queuePlaybackState() {
        // Sessions owned by scoped playback or by the Player tab's direct URL
        // are not Queue playback.
        return playerService.currentSession()
                .filter(session -> !scopedPlaybackContext.matchesCurrentSession(Optional.of(session)))
                .filter(session -> !playerTabPlaybackContext.matchesCurrentSession(Optional.of(session)))
                .map(PlaybackSessionSnapshot::state)
                .orElse(PlaybackState.NEW);
    }

    private PlaybackState playerTabPlaybackState() {
        // Reading the state can bind a pending context as a side effect, so the answer follows a
        // session that started without an event having been seen yet.
        hydratePlayerTabOwnershipFromActiveSession();
        PlayerTabPlaybackContext context = playerTabPlaybackContext;
        if (!context.isPresent()) {
            return PlaybackState.NEW;
        }
        return playerService.currentSession()
                .filter(session -> context.matchesCurrentSession(Optional.of(session)))
                .map(PlaybackSessionSnapshot::state)
                .orElse(PlaybackState.NEW);
    }

    private PlaybackState scopedPlaybackState(ScopedPlaybackSource source) {
        ScopedPlaybackContext context = scopedPlaybackContext;
        if (context.source() != source || !context.isPresent()) {
            return PlaybackState.NEW;
        }
        return playerService.currentSession()
                .filter(session -> context.matchesCurrentSession(Optional.of(session)))
                .map(PlaybackSessionSnapshot::state)
                .orElse(PlaybackState.NEW);
    }

    private boolean isCurrentScopedCommand(UUID commandId) {
        return scopedPlaybackContext.commandId().equals(Objects.requireNonNull(commandId, "commandId"));
    }

    /**
     * Clearing ownership also drops the in-game transient route, so the in-game controls stop
     * following the old scoped list.
     */
    private void clearScopedPlaybackContext() {
        scopedPlaybackContext = ScopedPlaybackContext.none();
        clearTransientRouteIfAvailable();
    }

    private static void clearTransientRouteIfAvailable() {
        // Does nothing until the client services are initialized, so the view model can run before
        // the in-game controls exist.
        if (MusicPlayerClientServices.isInitialized()) {
            MusicPlayerClientServices.inGameMusicControls().clearTransientRoute();
        }
    }

    private static void adoptTransientRouteIfAvailable(
            List<MediaTrack> tracks,
            int index,
            UUID sessionId) {
        if (MusicPlayerClientServices.isInitialized()) {
            MusicPlayerClientServices.inGameMusicControls().adoptTransientRoute(tracks, index, sessionId);
        }
    }

    /**
     * Returns the first index with this id, or -1 when there is none; callers treat -1 as a row
     * that is no longer available.
     */
    private static int indexOfTrack(List<MediaTrack> tracks, UUID trackId) {
        for (int index = 0; index < tracks.size(); index++) {
            if (tracks.get(index).id().equals(trackId)) {
                return index;
            }
        }
        return -1;
    }

    private static int indexOfPlaylistEntry(List<PlaylistEntry> entries, UUID entryId) {
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).id().equals(entryId)) {
                return index;
            }
        }
        return -1;
    }

    private Optional<MediaTrack> findLocalTrack(UUID trackId) {
        Objects.requireNonNull(trackId, "trackId");
        // Searches the latest local list, including enriched copies, by id.
        return localTracks.stream().filter(track -> track.id().equals(trackId)).findFirst();
    }

    /**
     * NONE occurs only in the context returned by ScopedPlaybackContext.none().
     */
    private enum ScopedPlaybackSource {
        NONE,
        LOCAL_LIBRARY,
        PLAYLIST
    }

    /**
     * Carries the context captured before play(), so the completion can check that command's id
     * against the current context.
     */
    private record PlayerTabStartResult(
            MediaTrack track,
            PlayerTabPlaybackContext context,
            PlaybackSession session) {
        private PlayerTabStartResult {
            track = Objects.requireNonNull(track, "track");
            context = Objects.requireNonNull(context, "context");
            session = Objects.requireNonNull(session, "session");
        }
    }

    /**
     * Player-tab ownership of one direct URL start. It is present while trackId is set; sessionId
     * is bound by the first matching event or by the play() completion, whichever comes first.
     */
    private record PlayerTabPlaybackContext(
            Optional<UUID> trackId,
            Optional<UUID> sessionId,
            UUID commandId) {
        private PlayerTabPlaybackContext {
            trackId = Objects.requireNonNull(trackId, "trackId");
            sessionId = Objects.requireNonNull(sessionId, "sessionId");
            commandId = Objects.requireNonNull(commandId, "commandId");
        }

        static PlayerTabPlaybackContext none() {
            return new PlayerTabPlaybackContext(Optional.empty(), Optional.empty(), new UUID(0L, 0L));
        }

        static PlayerTabPlaybackContext pending(UUID trackId) {
            return pending(trackId, UUID.randomUUID());
        }

        static PlayerTabPlaybackContext pending(UUID trackId, UUID commandId) {
            return new PlayerTabPlaybackContext(Optional.of(Objects.requireNonNull(trackId, "trackId")),
                    Optional.empty(), Objects.requireNonNull(commandId, "commandId"));
        }

        boolean isPresent() {
            return trackId.isPresent();
        }

        PlayerTabPlaybackContext withSessionId(UUID nextSessionId) {
            return new PlayerTabPlaybackContext(trackId,
                    Optional.of(Objects.requireNonNull(nextSessionId, "nextSessionId")), commandId);
        }

        boolean matches(PlaybackEvent event) {
            Objects.requireNonNull(event, "event");
            // Once bound, only the session id counts, so a later session of the same track does
            // not match.
            if (sessionId.isPresent()) {
                return sessionId.get().equals(event.session().sessionId());
            }
            return trackId.map(id -> id.equals(event.session().track().id())).orElse(false);
        }

        boolean matchesCurrentSession(Optional<PlaybackSessionSnapshot> snapshot) {
            // Always false until a session id is bound.
            return snapshot.filter(session -> sessionId.map(session.sessionId()::equals).orElse(false)).isPresent();
        }

        boolean matchesPendingTrack(PlaybackSessionSnapshot snapshot) {
            Objects.requireNonNull(snapshot, "snapshot");
            return sessionId.isEmpty()
                    && trackId.map(snapshot.track().id()::equals).orElse(false)
                    && (snapshot.state() == PlaybackState.PLAYING
                    || snapshot.state() == PlaybackState.PAUSED);
        }
    }

    /**
     * Ownership of Local or Playlist playback: the list, its row ids, the current index, the
     * resolved playable track, the bound session and the command that created it. The compact
     * constructor copies both lists and checks that they pair up with an index in range.
     */
    private record ScopedPlaybackContext(
            ScopedPlaybackSource source,
            Optional<UUID> ownerId,
            List<MediaTrack> tracks,
            List<UUID> selectionIds,
            int index,
            Optional<UUID> playableTrackId,
            Optional<UUID> sessionId,
            UUID commandId) {
        private ScopedPlaybackContext {
            source = Objects.requireNonNull(source, "source");
            ownerId = Objects.requireNonNull(ownerId, "ownerId");
            tracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
            selectionIds = List.copyOf(Objects.requireNonNull(selectionIds, "selectionIds"));
            playableTrackId = Objects.requireNonNull(playableTrackId, "playableTrackId");
            sessionId = Objects.requireNonNull(sessionId, "sessionId");
            commandId = Objects.requireNonNull(commandId, "commandId");
            if (source == ScopedPlaybackSource.NONE) {
                if (!tracks.isEmpty() || !selectionIds.isEmpty()) {
                    throw new IllegalArgumentException("NONE playback context cannot contain tracks or selections");
                }
                // The index of an empty context is forced to 0 whatever was passed in.
                index = 0;
            } else {
                if (tracks.isEmpty()) {
                    throw new IllegalArgumentException("Scoped playback context requires tracks");
                }
                if (selectionIds.size() != tracks.size()
                        || selectionIds.stream().anyMatch(Objects::isNull)) {
                    throw new IllegalArgumentException("Scoped playback selections must map one-to-one to tracks");
                }
                if (index < 0 || index >= tracks.size()) {
                    throw new IllegalArgumentException("Scoped playback index is outside the track list");
                }
            }
        }

        static ScopedPlaybackContext none() {
            return new ScopedPlaybackContext(ScopedPlaybackSource.NONE, Optional.empty(), List.of(), List.of(),
                    0, Optional.empty(), Optional.empty(), new UUID(0L, 0L));
        }

        static ScopedPlaybackContext pending(
                ScopedPlaybackSource source, Optional<UUID> ownerId,
                List<MediaTrack> tracks, List<UUID> selectionIds, int index) {
            // Each pending context gets a random command id, so two starts over the same list
            // still count as different commands.
            return new ScopedPlaybackContext(source, ownerId, tracks, selectionIds, index,
                    Optional.empty(), Optional.empty(), UUID.randomUUID());
        }

        boolean isPresent() {
            return source != ScopedPlaybackSource.NONE;
        }

        /**
         * Throws when no context is present; callers check isPresent or ownsScopedMarker first.
         */
        MediaTrack currentTrack() {
            if (!isPresent()) {
                throw new IllegalStateException("No scoped track is selected");
            }
            return tracks.get(index);
        }

        UUID currentSelectionId() {
            if (!isPresent()) {
                throw new IllegalStateException("No scoped selection is available");
            }
            return selectionIds.get(index);
        }

        ScopedPlaybackContext withPlayableTrack(UUID trackId) {
            return new ScopedPlaybackContext(source, ownerId, tracks, selectionIds, index,
                    Optional.of(Objects.requireNonNull(trackId, "trackId")), sessionId, commandId);
        }

        ScopedPlaybackContext withSessionId(UUID nextSessionId) {
            return new ScopedPlaybackContext(source, ownerId, tracks, selectionIds, index,
                    playableTrackId, Optional.of(Objects.requireNonNull(nextSessionId, "nextSessionId")), commandId);
        }

        ScopedPlaybackContext withPlaylistEntries(List<PlaylistEntry> entries, int activeIndex) {
            if (source != ScopedPlaybackSource.PLAYLIST) {
                throw new IllegalStateException("Only a Playlist playback context can be reordered");
            }
            // The new active index is checked by the constructor, so the caller must pass an index
            // valid in the new entry order.
            List<PlaylistEntry> normalizedEntries = List.copyOf(Objects.requireNonNull(entries, "entries"));
            return new ScopedPlaybackContext(source, ownerId,
                    normalizedEntries.stream().map(PlaylistEntry::track).toList(),
                    normalizedEntries.stream().map(PlaylistEntry::id).toList(),
                    activeIndex, playableTrackId, sessionId, commandId);
        }

        boolean matches(PlaybackEvent event) {
            Objects.requireNonNull(event, "event");
            // Matches by session id only, with no fallback on the track, which is why
            // observeScopedPlayback waits while no session is bound.
            return sessionId.map(id -> id.equals(event.session().sessionId())).orElse(false);
        }

        boolean matchesCurrentSession(Optional<PlaybackSessionSnapshot> snapshot) {
            return snapshot.filter(session -> sessionId.map(session.sessionId()::equals).orElse(false)).isPresent();
        }
    }

    /** Immutable Search lifecycle allowed to outlive one view model instance. */
    private record SearchSessionSnapshot(
            String query, List<MediaResolution> results, String statusMessage) {
        private SearchSessionSnapshot {
            // A null query is stored as the empty string and a blank status as "Ready", so readers
            // never get null or a blank status.
            query = query == null ? "" : query;
            results = List.copyOf(Objects.requireNonNull(results, "results"));
            statusMessage = Objects.requireNonNull(statusMessage, "statusMessage").trim();
            if (statusMessage.isEmpty()) statusMessage = "Ready";
        }

        private static SearchSessionSnapshot empty() {
            return new SearchSessionSnapshot("", List.of(), "Ready");
        }

        private SearchSessionSnapshot withQuery(String nextQuery) {
            return new SearchSessionSnapshot(nextQuery, results, statusMessage);
        }
    }

    private String requirePlaylistName(String rawValue) {
        if (rawValue == null || rawValue.trim().isEmpty()) {
            publishMessage("Enter a playlist name first");
            return null;
        }
        String normalized = rawValue.trim();
        // Length is checked after trimming; for example, a 121-character name is rejected, while a
        // 120-character name wrapped in spaces passes.
        if (normalized.length() > 120) {
            publishMessage("Playlist name must be at most 120 characters");
            return null;
        }
        return normalized;
    }

    /**
     * Returns null after publishing a prompt; callers treat null as "stop here".
     */
    private String requireInput(String rawValue) {
        if (rawValue == null || rawValue.trim().isEmpty()) {
            publishMessage("Enter a public URL or a search query first");
            return null;
        }
        return rawValue.trim();
    }

    private void dispatch(Runnable task) {
        if (closed.get()) {
            return;
        }
        // Checks closed again when the task runs, because it may have been queued just before
        // dispose.
        uiDispatcher.dispatch(() -> {
            if (!closed.get()) {
                task.run();
            }
        });
    }

    private void update(UnaryOperator<PlayerUiState> operation, boolean structural) {
        // All updates are dispatched to the UI thread, which makes this ordinary
        // read/modify/write safe and preserves event ordering.
        PlayerUiState next = Objects.requireNonNull(operation.apply(state), "state operation result");
        if (structural) {
            // A structural update raises the revision by one, for example from 4 to 5, counting
            // from the previous state and not from the operation's result.
            next = next.withStructureRevision(state.structureRevision() + 1L);
        }
        state = next;
        for (PlayerUiStateListener listener : listeners) {
            // A listener's runtime exception is logged and the remaining listeners are still
            // notified with the same state.
            try {
                listener.onStateChanged(next);
            } catch (RuntimeException listenerFailure) {
                LOGGER.log(System.Logger.Level.WARNING, "Music player UI listener failed", listenerFailure);
            }
        }
    }

    private static String playbackStatus(PlaybackState state) {
        return switch (state) {
            case NEW -> "Ready";
            case PREPARING -> "Preparing track";
            case READY -> "Track ready";
            case PLAYING -> "Playing";
            case PAUSED -> "Playback paused";
            case STOPPED -> "Playback stopped";
            case COMPLETED -> "Playback completed";
            case FAILED -> "Playback failed";
        };
    }

    private static String playbackStatus(PlaybackEvent event) {
        return switch (event.type()) {
            case SESSION_PREPARING -> "Preparing: " + event.session().track().title();
            case SESSION_READY -> "Ready: " + event.session().track().title();
            case PLAYBACK_STARTED -> "Playing: " + event.session().track().title();
            case PLAYBACK_PAUSED -> "Paused: " + event.session().track().title();
            case PLAYBACK_STOPPED -> "Playback stopped";
            case PLAYBACK_COMPLETED -> "Completed: " + event.session().track().title();
            case PLAYBACK_FAILED -> "Playback failed: " + event.detail().orElse("Unknown audio error");
            case POSITION_UPDATED, VOLUME_CHANGED -> event.session().track().title();
        };
    }

    private static String queueStatus(QueueEvent event, String fallback) {
        // The event's detail, when present, replaces the generic text for its type.
        return event.detail().orElseGet(() -> switch (event.type()) {
            case QUEUE_CHANGED -> "Queue updated";
            case CURRENT_ENTRY_CHANGED -> "Current track changed";
            case REPEAT_MODE_CHANGED -> "Repeat mode updated";
            case SHUFFLE_MODE_CHANGED -> "Shuffle mode updated";
            case HISTORY_CHANGED -> "Playback history updated";
            case QUEUE_FINISHED -> "Queue finished";
            case PLAYBACK_START_FAILED -> "Queue playback failed";
            case PERSISTENCE_RESTORED -> "Queue restored";
        });
    }

    /**
     * Unwraps one CompletionException layer only, and only when it has a cause.
     */
    private static Throwable unwrap(Throwable failure) {
        return failure instanceof CompletionException completion && completion.getCause() != null
                ? completion.getCause()
                : failure;
    }

    private static String truncate(String value, int maxLength) {
        // Cuts the value so the result including the ellipsis is maxLength characters long; for
        // example, "abcdefghij" with 5 becomes "abcd…".
        return value.length() <= maxLength ? value : value.substring(0, Math.max(1, maxLength - 1)) + "…";
    }

}
