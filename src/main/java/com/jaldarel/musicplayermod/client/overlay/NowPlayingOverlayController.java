/*
 * Drives an animated now-playing panel from playback events and client ticks. Events from the
 * PlayerService are folded into one immutable Payload held in an AtomicReference. Ticks apply
 * time-based steps: finishing the slide-in, turning a start's ready sequence into the playing
 * loop, and sliding out after a stop. snapshot derives the frame, estimated position and slide
 * progress for a given nanoTime without changing state. Every writer swaps a whole Payload, so
 * readers never see a half-updated one. After close, events and ticks are ignored and the panel
 * stays hidden.
 */
package com.jaldarel.musicplayermod.client.overlay;

import com.jaldarel.musicplayermod.core.application.PlayerService;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;
import com.jaldarel.musicplayermod.core.event.PlaybackEvent;
import com.jaldarel.musicplayermod.core.event.PlaybackListener;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

public final class NowPlayingOverlayController implements PlaybackListener, AutoCloseable {

    /**
     * Frame durations per animation state, in milliseconds. With the counts below, a full ready
     * sequence lasts 8 × 105 = 840 ms and a stop sequence 9 × 85 = 765 ms, while a panel slide in
     * or out takes 260 ms.
     */
    private static final long PREPARING_FRAME_MILLIS = 105L;
    private static final long PLAYING_FRAME_MILLIS = 105L;
    private static final long PAUSED_FRAME_MILLIS = 85L;
    private static final long STOPPING_FRAME_MILLIS = 85L;
    private static final long PANEL_TRANSITION_MILLIS = 260L;

    /**
     * Frame counts per animation state; frameIndex wraps looping states modulo these and clamps
     * one-shot states at count minus one.
     */
    private static final int READY_FRAME_COUNT = 8;
    private static final int STARTUP_READY_FRAME_COUNT = READY_FRAME_COUNT;
    private static final int PLAYING_FRAME_COUNT = 10;
    private static final int PAUSED_FRAME_COUNT = 10;
    private static final int STOPPING_FRAME_COUNT = 9;

    private final PlayerService playerService;
    private final BooleanSupplier transitionsEnabled;
    /**
     * The single source of panel state; readers take one reference and every writer replaces the
     * whole Payload.
     */
    private final AtomicReference<Payload> payload = new AtomicReference<>(Payload.hidden());
    /**
     * Set once by close; events and ticks return early after it.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * While set, events other than preparing, ready or started are dropped, so a panel hidden by
     * hand stays hidden until a new playback begins.
     */
    private final AtomicBoolean hiddenUntilNextPlayback = new AtomicBoolean(false);

    /**
     * Panel slide transitions are always enabled with this constructor.
     */
    public NowPlayingOverlayController(PlayerService playerService) {
        this(playerService, () -> true);
    }

    /**
     * The supplier is read again at each event and tick, so toggling it takes effect without
     * rebuilding the controller. The listener is registered before the current session is read,
     * and a session that already exists is then shown at once in its matching state.
     */
    public NowPlayingOverlayController(PlayerService playerService, BooleanSupplier transitionsEnabled) {
        this.playerService = Objects.requireNonNull(playerService, "playerService");
        this.transitionsEnabled = Objects.requireNonNull(transitionsEnabled, "transitionsEnabled");
        playerService.addPlaybackListener(this);

        playerService.currentSession()
                .ifPresent(snapshot -> acceptInitialSession(
                        snapshot,
                        System.nanoTime()
                ));
    }

    @Override
    public void onPlaybackEvent(PlaybackEvent event) {
        Objects.requireNonNull(event, "event");

        // Events after close leave the hidden payload in place.
        if (closed.get()) {
            return;
        }

        // After hideImmediatelyUntilNextPlayback, only the start of a new playback clears the flag
        // and is then applied like any other event; pauses, stops, position and volume updates
        // return here without touching the panel.
        if (hiddenUntilNextPlayback.get()) {
            switch (event.type()) {
                case SESSION_PREPARING, SESSION_READY, PLAYBACK_STARTED -> hiddenUntilNextPlayback.set(false);
                default -> {
                    return;
                }
            }
        }

        long now = System.nanoTime();
        // updateAndGet may run this function more than once under contention, so updatePayload
        // must stay free of side effects. The time is read once outside so every retry sees the
        // same instant. The flag is read again inside: a hide that lands after the check above
        // fails this update's compare-and-set, and the retry keeps the hidden payload.
        payload.updateAndGet(current -> hiddenUntilNextPlayback.get() ? current
                : updatePayload(current, event, now, transitionsEnabled.getAsBoolean()));
    }

    /**
     * Public tick entry using the current monotonic clock.
     */
    public void onClientTick() {
        onClientTick(System.nanoTime());
    }

    /**
     * Takes the clock as a parameter so the same tick logic can run against a given time; a retry
     * of advanceState under contention sees the same nowNanos.
     */
    void onClientTick(long nowNanos) {
        if (closed.get()) {
            return;
        }

        payload.updateAndGet(current -> advanceState(
                current,
                nowNanos,
                transitionsEnabled.getAsBoolean()
        ));
    }

    /**
     * Reads the payload once, so every field and derived value comes from one state even if an
     * event lands meanwhile. Position, frame and slide progress are computed at nowNanos rather
     * than stored, so a renderer can call this every frame between ticks.
     */
    public NowPlayingOverlaySnapshot snapshot(long nowNanos) {
        Payload current = payload.get();

        if (!current.visible()) {
            return NowPlayingOverlaySnapshot.hidden();
        }

        return new NowPlayingOverlaySnapshot(
                true,
                current.sessionId,
                current.track,
                current.title,
                estimatedPosition(current, nowNanos),
                current.duration,
                current.animationState,
                frameIndex(current, nowNanos),
                current.transitionState,
                transitionProgress(current, nowNanos)
        );
    }

    /**
     * The flag is set before the payload is cleared; in the other order an event arriving between
     * the two steps could install a visible payload that the flag would no longer block. No
     * slide-out is played.
     */
    public void hideImmediatelyUntilNextPlayback() {
        hiddenUntilNextPlayback.set(true);
        payload.set(Payload.hidden());
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent: only the first call unregisters the listener and
        // clears the panel.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        playerService.removePlaybackListener(this);
        payload.set(Payload.hidden());
    }

    /**
     * Seeds the panel from a session that exists at construction. NEW, PREPARING and READY loop
     * the ready frames with no pending switch to playing; PLAYING starts the playing loop directly
     * from the session position, skipping the ready sequence; finished sessions leave the panel
     * hidden.
     */
    private void acceptInitialSession(PlaybackSessionSnapshot session, long nowNanos) {
        VinylAnimationState animationState = switch (session.state()) {

            case NEW, PREPARING, READY -> VinylAnimationState.PREPARING;
            case PLAYING -> VinylAnimationState.PLAYING;
            case PAUSED -> VinylAnimationState.PAUSED;
            case STOPPED, COMPLETED, FAILED -> VinylAnimationState.HIDDEN;

        };

        // HIDDEN leaves the initial hidden payload untouched.
        if (animationState != VinylAnimationState.HIDDEN) {
            payload.set(animationState == VinylAnimationState.PREPARING
                    ? Payload.preparing(session, nowNanos, transitionsEnabled.getAsBoolean())
                    : Payload.from(session, animationState, nowNanos, transitionsEnabled.getAsBoolean()));
        }
    }

    /**
     * Maps the current payload and one event to the next payload. Events for an older session are
     * dropped whole by isCurrentOrNewer. The switch has no default, so a new event type must be
     * handled here before the code compiles.
     */
    private static Payload updatePayload(
            Payload current,
            PlaybackEvent event,
            long nowNanos,
            boolean transitionsEnabled) {
        PlaybackSessionSnapshot session = event.session();

        if (!isCurrentOrNewer(current, session)) {
            return current;
        }

        return switch (event.type()) {

            // For the shown session these only refresh track, title and duration, keeping the
            // running frame loop and slide; a different, newer session replaces the panel with a
            // fresh looping ready sequence.
            case SESSION_PREPARING, SESSION_READY ->
                    current.matches(session.sessionId())
                            ? current.withSessionMetadata(session)
                            : Payload.preparing(session, nowNanos, transitionsEnabled);

            // Only a resume from PAUSED in the same session keeps the panel and continues from the
            // paused position. Every other start replays the ready sequence with
            // transitionToPlaying set, and advanceState turns it into PLAYING. A panel already
            // showing this session's ready sequence keeps its slide instead of entering again.
            case PLAYBACK_STARTED ->
                    current.matches(session.sessionId()) && current.animationState == VinylAnimationState.PAUSED
                            ? current.transition(
                            session,
                            VinylAnimationState.PLAYING,
                            nowNanos,
                            estimatedPosition(current, nowNanos)
                    )
                            : current.matches(session.sessionId())
                            && current.animationState == VinylAnimationState.PREPARING
                            ? Payload.starting(session, nowNanos, transitionsEnabled)
                            .withTransition(current.transitionState, current.transitionStartedNanos)
                            : Payload.starting(session, nowNanos, transitionsEnabled);

            // A same-session pause keeps the panel's slide state and restarts the animation clock
            // so the paused frames run once from the first; the position freezes at the value the
            // session reports.
            case PLAYBACK_PAUSED ->
                    current.matches(session.sessionId())
                            ? current.transition(
                            session,
                            VinylAnimationState.PAUSED,
                            nowNanos,
                            session.position()
                    )
                            : Payload.from(
                            session,
                            VinylAnimationState.PAUSED,
                            nowNanos,
                            transitionsEnabled
                    );

            // Stopped, completed and failed all play the stop sequence, after which advanceState
            // slides the panel out and hides it. A newer session that first appears already
            // stopping still gets a panel that enters, plays the stop frames and exits.
            case PLAYBACK_STOPPED, PLAYBACK_COMPLETED, PLAYBACK_FAILED ->
                    current.matches(session.sessionId())
                            ? current.transition(
                            session,
                            VinylAnimationState.STOPPING,
                            nowNanos,
                            session.position()
                    )
                            : Payload.from(
                            session,
                            VinylAnimationState.STOPPING,
                            nowNanos,
                            transitionsEnabled
                    );

            // Position reports rebase the playing estimate: the reported position becomes the base
            // and now the reference time, while the animation clock stays so the frame loop does
            // not jump. Reports for another session are ignored.
            case POSITION_UPDATED ->
                    current.matches(session.sessionId())
                            ? current.withPosition(session, nowNanos)
                            : current;

            // Volume is not kept in the payload; this only refreshes session metadata.
            case VOLUME_CHANGED ->
                    current.matches(session.sessionId())
                            ? current.withSessionMetadata(session)
                            : current;

        };
    }

    /**
     * Applies the time-based steps in order: finish the slide-in, turn a finished ready sequence
     * into the playing loop, start the slide-out once the stop frames are done, and hide after the
     * slide-out. Example with transitions on: a stop at t = 0 plays 765 ms of stop frames, EXITING
     * begins on the first tick at or after 765 ms, and the payload is hidden 260 ms after that,
     * about 1025 ms in all.
     */
    private static Payload advanceState(
            Payload current,
            long nowNanos,
            boolean transitionsEnabled) {
        if (
                current.transitionState == OverlayTransitionState.ENTERING
                && (!transitionsEnabled
                || transitionElapsedMillis(current, nowNanos) >= PANEL_TRANSITION_MILLIS)
        ) {
            // With transitions off, ENTERING is cleared on the first tick regardless of elapsed
            // time.
            current = current.withTransition(
                    OverlayTransitionState.VISIBLE,
                    nowNanos
            );
        }
        if (
                current.animationState == VinylAnimationState.PREPARING
                && current.transitionToPlaying
                && elapsedMillis(current, nowNanos)
                >= frameSequenceDuration(READY_FRAME_COUNT, PREPARING_FRAME_MILLIS)
        ) {
            // After the 840 ms ready sequence of a start, the playing loop begins from frame zero.
            current = current.enterPlaying(nowNanos);
        }

        if (
                current.animationState == VinylAnimationState.STOPPING
                && elapsedMillis(current, nowNanos)
                >= frameSequenceDuration(STOPPING_FRAME_COUNT, STOPPING_FRAME_MILLIS)
        ) {
            // Without transitions the panel is dropped as soon as the stop frames end.
            if (!transitionsEnabled) {
                return Payload.hidden();
            }
            // Returning here defers the EXITING timeout to a later tick; a payload already EXITING
            // falls through to it.
            if (current.transitionState != OverlayTransitionState.EXITING) {
                return current.withTransition(
                        OverlayTransitionState.EXITING,
                        nowNanos
                );
            }
        }

        if (
                current.transitionState == OverlayTransitionState.EXITING
                && transitionElapsedMillis(current, nowNanos)
                >= PANEL_TRANSITION_MILLIS
        ) {
            return Payload.hidden();
        }

        return current;
    }

    /**
     * Anything is accepted while hidden and the shown session is always accepted; another session
     * only when its createdAt is strictly later, so a late event from an older session cannot
     * replace a newer panel. Equal timestamps are rejected.
     */
    private static boolean isCurrentOrNewer(Payload current, PlaybackSessionSnapshot candidate) {
        if (!current.visible()) {
            return true;
        }

        if (current.matches(candidate.sessionId())) {
            return true;
        }

        return candidate.createdAt().isAfter(current.createdAt);
    }

    /**
     * Only the playing state extrapolates; other states return the stored position. Elapsed time
     * is truncated to whole milliseconds and the sum is capped at the track duration when known.
     * Example: base 30 s with the reference 1.5 s ago gives 31.5 s, or 31 s for a 31 s track.
     */
    private static Duration estimatedPosition(Payload value, long nowNanos) {
        Duration position = value.position;

        if (value.animationState != VinylAnimationState.PLAYING) {
            return position;
        }

        // The floor at zero keeps a nowNanos earlier than the reference from moving the position
        // backwards.
        long elapsedMillis = Math.max(0L, (nowNanos - value.positionReferenceNanos) / 1_000_000L);

        position = position.plusMillis(elapsedMillis);

        if (value.duration.isPresent() && position.compareTo(value.duration.get()) > 0) {
            return value.duration.get();
        }

        return position;
    }

    /**
     * Time since the current animation state began, in whole milliseconds and never negative;
     * drives frame selection and the ready and stop timeouts.
     */
    private static long elapsedMillis(Payload value, long nowNanos) {
        return Math.max(
                0L,
                (nowNanos - value.animationStartedNanos) / 1_000_000L
        );
    }

    /**
     * Same measure for the panel slide, counted from transitionStartedNanos.
     */
    private static long transitionElapsedMillis(Payload value, long nowNanos) {
        return Math.max(
                0L,
                (nowNanos - value.transitionStartedNanos) / 1_000_000L
        );
    }

    /**
     * ENTERING and EXITING both count up from 0 to 1, leaving the direction to the state. Example:
     * 130 ms into a slide gives 130 / 260 = 0.5, and anything past 260 ms stays at 1.
     */
    private static float transitionProgress(Payload value, long nowNanos) {
        return switch (value.transitionState) {
            case VISIBLE -> 1.0F;
            case ENTERING, EXITING -> {
                float progress = transitionElapsedMillis(
                        value,
                        nowNanos
                ) / (float) PANEL_TRANSITION_MILLIS;
                yield Math.max(0.0F, Math.min(1.0F, progress));
            }
        };
    }

    /**
     * A start's ready sequence clamps at frame 7 until advanceState switches to playing at 840 ms,
     * while a plain preparing panel loops. At 1000 ms, 1000 / 105 = 9 gives frame 9 % 8 = 1 when
     * looping, or 7 when clamped.
     */
    private static int frameIndex(Payload value, long nowNanos) {
        long elapsedMillis = elapsedMillis(value, nowNanos);

        return switch (value.animationState) {

            case PREPARING -> value.transitionToPlaying
                    ? Math.min(
                    READY_FRAME_COUNT - 1,
                    (int) (elapsedMillis / PREPARING_FRAME_MILLIS)
            )
                    : (int) ((elapsedMillis / PREPARING_FRAME_MILLIS)
                    % READY_FRAME_COUNT);

            case PLAYING -> (int) ((elapsedMillis / PLAYING_FRAME_MILLIS)
                    % PLAYING_FRAME_COUNT);

            // Pause frames play once and hold the last one, reached at 9 × 85 = 765 ms.
            case PAUSED -> Math.min(
                    PAUSED_FRAME_COUNT - 1,
                    (int) (elapsedMillis / PAUSED_FRAME_MILLIS)
            );

            // Stop frames reach the last index at 8 × 85 = 680 ms and hold it until advanceState
            // starts the exit at 765 ms.
            case STOPPING -> Math.min(
                    STOPPING_FRAME_COUNT - 1,
                    (int) (elapsedMillis / STOPPING_FRAME_MILLIS)
            );

            case HIDDEN -> 0;

        };
    }

    /**
     * Length of a one-shot sequence, such as 8 × 105 = 840 ms for the ready frames.
     */
    private static long frameSequenceDuration(int frames, long frameMillis) {
        return frameMillis * frames;
    }

    /**
     * animationStartedNanos clocks frames, positionReferenceNanos is when position was last set,
     * and transitionStartedNanos clocks the slide; each copy method resets only the clocks its
     * change affects. createdAt is the session's creation time, used to order sessions.
     */
    private record Payload(
            boolean visible,
            UUID sessionId,
            Optional<MediaTrack> track,
            String title,
            Duration position,
            Optional<Duration> duration,
            VinylAnimationState animationState,
            boolean transitionToPlaying,
            long animationStartedNanos,
            long positionReferenceNanos,
            OverlayTransitionState transitionState,
            long transitionStartedNanos,
            Instant createdAt
    ) {
        /**
         * Reference fields are checked here, so a Payload built by any path carries no nulls.
         */
        private Payload {
            sessionId = Objects.requireNonNull(sessionId, "sessionId");
            track = Objects.requireNonNull(track, "track");
            title = Objects.requireNonNull(title, "title");
            position = Objects.requireNonNull(position, "position");
            duration = Objects.requireNonNull(duration, "duration");
            animationState = Objects.requireNonNull(animationState, "animationState");
            transitionState = Objects.requireNonNull(transitionState, "transitionState");
            createdAt = Objects.requireNonNull(createdAt, "createdAt");
        }

        /**
         * visible false marks the absence of a panel; snapshot and isCurrentOrNewer test only that
         * flag, and the other values just satisfy the null checks.
         */
        private static Payload hidden() {
            return new Payload(
                    false,
                    new UUID(0L, 0L),
                    Optional.empty(),
                    "",
                    Duration.ZERO,
                    Optional.empty(),
                    VinylAnimationState.HIDDEN,
                    false,
                    0L,
                    0L,
                    OverlayTransitionState.VISIBLE,
                    0L,
                    Instant.EPOCH
            );
        }

        /**
         * Ready frames that loop until an event changes state.
         */
        private static Payload preparing(
                PlaybackSessionSnapshot snapshot,
                long nowNanos,
                boolean transitionsEnabled) {
            return create(
                    snapshot,
                    VinylAnimationState.PREPARING,
                    false,
                    nowNanos,
                    transitionsEnabled
            );
        }

        /**
         * Ready frames that play once and then, through advanceState, become the playing loop.
         */
        private static Payload starting(
                PlaybackSessionSnapshot snapshot,
                long nowNanos,
                boolean transitionsEnabled) {
            return create(
                    snapshot,
                    VinylAnimationState.PREPARING,
                    true,
                    nowNanos,
                    transitionsEnabled
            );
        }

        /**
         * Any state with no pending switch to playing; used for a panel that first appears paused
         * or stopping, and for a running session at construction.
         */
        private static Payload from(
                PlaybackSessionSnapshot snapshot,
                VinylAnimationState animationState,
                long nowNanos,
                boolean transitionsEnabled) {
            return create(
                    snapshot,
                    animationState,
                    false,
                    nowNanos,
                    transitionsEnabled
            );
        }

        /**
         * Starts all three clocks at nowNanos and slides in only when transitions are enabled.
         * Track details come from the snapshot's track, and Optional.of requires it to be
         * non-null.
         */
        private static Payload create(
                PlaybackSessionSnapshot snapshot,
                VinylAnimationState animationState,
                boolean transitionToPlaying,
                long nowNanos,
                boolean transitionsEnabled) {
            return new Payload(
                    true,
                    snapshot.sessionId(),
                    Optional.of(snapshot.track()),
                    snapshot.track().title(),
                    snapshot.position(),
                    snapshot.track().duration(),
                    animationState,
                    transitionToPlaying,
                    nowNanos,
                    nowNanos,
                    transitionsEnabled
                            ? OverlayTransitionState.ENTERING
                            : OverlayTransitionState.VISIBLE,
                    nowNanos,
                    snapshot.createdAt()
            );
        }

        private boolean matches(UUID otherSessionId) {
            return sessionId.equals(otherSessionId);
        }

        /**
         * The slide state and its start time carry over so the panel does not re-enter, while the
         * animation clock and position reference restart at nowNanos and any pending switch to
         * playing is cleared.
         */
        private Payload transition(
                PlaybackSessionSnapshot snapshot,
                VinylAnimationState nextState,
                long nowNanos,
                Duration nextPosition) {
            return new Payload(
                    true,
                    snapshot.sessionId(),
                    Optional.of(snapshot.track()),
                    snapshot.track().title(),
                    nextPosition,
                    snapshot.track().duration(),
                    nextState,
                    false,
                    nowNanos,
                    nowNanos,
                    transitionState,
                    transitionStartedNanos,
                    snapshot.createdAt()
            );
        }

        /**
         * Keeps the animation clock and slide, replacing only the position base and its reference
         * time.
         */
        private Payload withPosition(PlaybackSessionSnapshot snapshot, long nowNanos) {
            return new Payload(
                    visible,
                    snapshot.sessionId(),
                    Optional.of(snapshot.track()),
                    snapshot.track().title(),
                    snapshot.position(),
                    snapshot.track().duration(),
                    animationState,
                    transitionToPlaying,
                    animationStartedNanos,
                    nowNanos,
                    transitionState,
                    transitionStartedNanos,
                    snapshot.createdAt()
            );
        }

        /**
         * Keeps the position and every clock, so only the displayed track details change.
         */
        private Payload withSessionMetadata(PlaybackSessionSnapshot snapshot) {
            return new Payload(
                    visible,
                    snapshot.sessionId(),
                    Optional.of(snapshot.track()),
                    snapshot.track().title(),
                    position,
                    snapshot.track().duration(),
                    animationState,
                    transitionToPlaying,
                    animationStartedNanos,
                    positionReferenceNanos,
                    transitionState,
                    transitionStartedNanos,
                    snapshot.createdAt()
            );
        }

        /**
         * The PLAYBACK_STARTED case passes an older start time here to keep a slide already in
         * progress.
         */
        private Payload withTransition(OverlayTransitionState nextState, long nowNanos) {
            return new Payload(
                    visible,
                    sessionId,
                    track,
                    title,
                    position,
                    duration,
                    animationState,
                    transitionToPlaying,
                    animationStartedNanos,
                    positionReferenceNanos,
                    nextState,
                    nowNanos,
                    createdAt
            );
        }

        /**
         * Leaves the position reference alone, so the 840 ms of ready frames count as played: a
         * start at position 0 shows 0.84 s when the playing loop begins.
         */
        private Payload enterPlaying(long nowNanos) {
            return new Payload(
                    visible,
                    sessionId,
                    track,
                    title,
                    position,
                    duration,
                    VinylAnimationState.PLAYING,
                    false,
                    nowNanos,
                    positionReferenceNanos,
                    transitionState,
                    transitionStartedNanos,
                    createdAt
            );
        }
    }
}
