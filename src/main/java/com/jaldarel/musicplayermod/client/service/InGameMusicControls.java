/*
 * Routes in-game transport actions either to the playback queue or to a transient route, which is
 * a track list adopted with the session that plays it. All state is one immutable TransientRoute
 * in an AtomicReference, and every change replaces it whole. Previous and next step through the
 * route only while its session is current and is playing or paused; otherwise they call the
 * queue's skip. Each route move stamps a new command id. A track starts only if that id is still
 * current once stopping and resolution finish, so a later move, stop or adopt cancels an earlier
 * one.
 */
package com.jaldarel.musicplayermod.client.service;

import com.jaldarel.musicplayermod.core.application.PlayerService;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackSession;
import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.playlist.application.QueuePlaybackService;
import com.jaldarel.musicplayermod.playlist.domain.QueueSnapshot;
import com.jaldarel.musicplayermod.playlist.spi.QueueTrackResolver;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

public final class InGameMusicControls {
    private static final UUID NONE_COMMAND = new UUID(0L, 0L);
    private final PlayerService playerService;
    private final QueuePlaybackService queuePlaybackService;
    private final QueueTrackResolver trackResolver;
    /**
     * Starts empty, so hasTransientRoute is false and previous/next go to the queue until
     * adoptTransientRoute is called.
     */
    private final AtomicReference<TransientRoute> transientRoute =
            new AtomicReference<>(TransientRoute.none());

    public InGameMusicControls(
            PlayerService playerService,
            QueuePlaybackService queuePlaybackService,
            QueueTrackResolver trackResolver
    ) {
        this.playerService = Objects.requireNonNull(playerService, "playerService");
        this.queuePlaybackService = Objects.requireNonNull(queuePlaybackService, "queuePlaybackService");
        this.trackResolver = Objects.requireNonNull(trackResolver, "trackResolver");
    }

    /**
     * Replaces any route with the given tracks and the session now playing them; an empty list
     * clears it instead. The index is clamped into range: 7 with three tracks becomes 2, and -1
     * becomes 0. A fresh command id means a move still pending from the old route will not start
     * playback.
     */
    public void adoptTransientRoute(List<MediaTrack> tracks, int currentIndex, UUID sessionId) {
        List<MediaTrack> normalized = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        if (normalized.isEmpty() || normalized.stream().anyMatch(Objects::isNull)) {
            clearTransientRoute();
            return;
        }
        int index = Math.max(0, Math.min(currentIndex, normalized.size() - 1));
        transientRoute.set(new TransientRoute(
                normalized,
                index,
                Optional.of(Objects.requireNonNull(sessionId, "sessionId")),
                UUID.randomUUID()
        ));
    }

    public void clearTransientRoute() {
        transientRoute.set(TransientRoute.none());
    }

    public boolean hasTransientRoute() {
        return transientRoute.get().matches(playerService.currentSession());
    }

    /**
     * Only a playing or paused session is toggled; with no session or any other state the returned
     * stage is already complete and nothing happens.
     */
    public CompletionStage<Void> togglePauseResume() {
        return playerService.currentSession()
                .filter(InGameMusicControls::canToggle)
                .map(ignored -> playerService.togglePause())
                .orElseGet(() -> CompletableFuture.completedFuture(null));
    }

    public CompletionStage<Void> stop() {
        // Clearing first swaps in the none() command id, so a move whose stop or resolve is still
        // running fails its isCurrentCommand check and starts no track.
        clearTransientRoute();
        return stopCurrentSession();
    }

    public CompletionStage<Void> previous() {
        return moveTransientOrQueue(-1);
    }

    public CompletionStage<Void> next() {
        return moveTransientOrQueue(1);
    }

    private CompletionStage<Void> moveTransientOrQueue(int direction) {
        TransientRoute route = transientRoute.get();
        // A route whose session ended or was replaced, or whose move is still pending (empty
        // session id), does not match, so the queue handles the skip and its result is dropped.
        if (!route.matches(playerService.currentSession())) {
            return direction < 0
                    ? queuePlaybackService.skipPrevious().thenApply(ignored -> null)
                    : queuePlaybackService.skipNext().thenApply(ignored -> null);
        }
        // The queue snapshot is read only for its shuffle flag, so route moves follow the queue's
        // shuffle setting.
        return queuePlaybackService.snapshot()
                .thenCompose(snapshot -> moveTransient(route, direction, snapshot));
    }

    private CompletionStage<Void> moveTransient(TransientRoute current, int direction, QueueSnapshot queueSnapshot) {
        // Without shuffle the index is clamped, not wrapped: with 5 tracks, next at index 4
        // targets 4 and previous at 0 targets 0, and both return below with no change.
        int targetIndex = queueSnapshot.shuffleEnabled()
                ? shuffledIndex(current.tracks().size(), current.index())
                : Math.max(0, Math.min(current.index() + direction, current.tracks().size() - 1));
        if (targetIndex == current.index()) {
            return CompletableFuture.completedFuture(null);
        }
        UUID commandId = UUID.randomUUID();
        // Publishing the pending route before any async work makes this the current command; its
        // session id stays empty until playback starts.
        TransientRoute pending = current.withTarget(targetIndex, commandId);
        transientRoute.set(pending);
        MediaTrack requested = pending.tracks().get(targetIndex);
        // Stopping the old session and resolving the new track run at the same time; thenCombine
        // waits for both before play is considered.
        CompletionStage<Void> stopStage = stopCurrentSession();
        CompletionStage<MediaTrack> resolveStage = trackResolver.resolveForPlayback(requested);
        return stopStage
                .thenCombine(resolveStage, (ignored, playable) -> playable)
                .thenCompose(playable -> isCurrentCommand(commandId)
                        ? playerService.play(playable)
                        : CompletableFuture.failedFuture(new CancellationException("In-game transport superseded")))
                .thenAccept(session -> retainStartedRoute(pending, session));
    }

    private void retainStartedRoute(TransientRoute pending, PlaybackSession session) {
        // Only the route of the command that started this session gets its session id, which lets
        // matches succeed again for later moves.
        if (isCurrentCommand(pending.commandId())) {
            transientRoute.set(pending.withSessionId(session.snapshot().sessionId()));
        }
    }

    private boolean isCurrentCommand(UUID commandId) {
        return transientRoute.get().commandId().equals(Objects.requireNonNull(commandId, "commandId"));
    }

    private CompletionStage<Void> stopCurrentSession() {
        return playerService.currentSession()
                .filter(InGameMusicControls::canStop)
                .map(ignored -> playerService.stop())
                .orElseGet(() -> CompletableFuture.completedFuture(null));
    }

    private static boolean canToggle(PlaybackSessionSnapshot snapshot) {
        return snapshot.state() == PlaybackState.PLAYING
                || snapshot.state() == PlaybackState.PAUSED;
    }

    private static boolean canStop(PlaybackSessionSnapshot snapshot) {
        // NEW, STOPPED, COMPLETED and FAILED have nothing to stop; any other state leads to
        // playerService.stop().
        return switch (snapshot.state()) {
            case NEW, STOPPED, COMPLETED, FAILED -> false;
            default -> true;
        };
    }

    // Picks a random index other than the current one.
    private static int shuffledIndex(int trackCount, int currentIndex) {
        // A single track yields 0, which equals the only possible current index, so moveTransient
        // treats it as no move.
        if (trackCount <= 1) {
            return 0;
        }
        // nextInt draws from 0 to trackCount-2, and values at or above the current index shift up
        // by one: with 4 tracks at index 1, 0 stays 0, 1 becomes 2 and 2 becomes 3.
        int candidate = ThreadLocalRandom.current().nextInt(trackCount - 1);
        return candidate >= currentIndex ? candidate + 1 : candidate;
    }

    private record TransientRoute(
            List<MediaTrack> tracks,
            int index,
            Optional<UUID> sessionId,
            UUID commandId
    ) {
        private TransientRoute {
            tracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
            sessionId = Objects.requireNonNull(sessionId, "sessionId");
            commandId = Objects.requireNonNull(commandId, "commandId");
        }

        static TransientRoute none() {
            return new TransientRoute(List.of(), 0, Optional.empty(), NONE_COMMAND);
        }

        /**
         * True only when the route has tracks and a session id, and the current session has that
         * id and is playing or paused.
         */
        boolean matches(Optional<PlaybackSessionSnapshot> snapshot) {
            return !tracks.isEmpty()
                    && sessionId.isPresent()
                    && snapshot
                    .filter(value -> sessionId.get().equals(value.sessionId()))
                    .filter(InGameMusicControls::canToggle)
                    .isPresent();
        }

        TransientRoute withTarget(int nextIndex, UUID nextCommandId) {
            // The session id is dropped until the new track starts, so the route does not match
            // while the move is pending.
            return new TransientRoute(tracks, nextIndex, Optional.empty(), nextCommandId);
        }

        TransientRoute withSessionId(UUID nextSessionId) {
            return new TransientRoute(
                    tracks,
                    index,
                    Optional.of(Objects.requireNonNull(nextSessionId, "nextSessionId")),
                    commandId
            );
        }
    }
}
