/*
 * Pauses the current playback session while the window is unfocused or a singleplayer game is
 * paused, if the settings allow it, and resumes it once both reasons have cleared. Each client
 * tick reads the settings, drops tracking of a session that has changed, then adds or removes the
 * FOCUS_LOSS and GAME_PAUSE reasons. AutoPauseState records the paused session, its active reasons
 * and whether a pause or resume is in flight. Pause and resume completions arrive asynchronously,
 * update that state, and may trigger the resume. Tracking starts only for a session that was
 * PLAYING when a reason arose.
 */
package com.jaldarel.musicplayermod.client.audio;

import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Coordinates automatic pauses for window focus and singleplayer game-pause screens.
 *
 * <p>All state access is synchronized because reconciliation callbacks may be invoked
 * from Minecraft client-thread ticks or audio-command completion stages.</p>
 */
public final class PlaybackLifecycleCoordinator implements AutoCloseable {
    private static final System.Logger LOGGER = System.getLogger(PlaybackLifecycleCoordinator.class.getName());

    private final LifecyclePlaybackController playbackController;
    private final Supplier<AudioSettings> settingsSupplier;

    private AutoPauseState autoPauseState = AutoPauseState.none();
    /**
     * Once close sets this, ticks and completions are ignored, and nothing clears it again.
     */
    private boolean closed;

    public PlaybackLifecycleCoordinator(
            LifecyclePlaybackController playbackController,
            Supplier<AudioSettings> settingsSupplier) {
        this.playbackController = Objects.requireNonNull(playbackController, "playbackController");
        this.settingsSupplier = Objects.requireNonNull(settingsSupplier, "settingsSupplier");
    }

    public synchronized void onClientTick(boolean windowActive, boolean singleplayerGamePaused) {
        if (closed) {
            return;
        }
        // The settings are read once per tick so both reasons are judged on the same values.
        AudioSettings settings = Objects.requireNonNull(settingsSupplier.get(), "settingsSupplier result");
        // Runs first so reasons are never added to a state that belongs to a previous session.
        reconcileCurrentSession();
        reconcileReason(
                AutoPauseReason.FOCUS_LOSS,
                settings.pauseWhenUnfocused() && !windowActive);
        reconcileReason(
                AutoPauseReason.GAME_PAUSE,
                settings.pauseWhenGamePaused() && singleplayerGamePaused);
    }

    public synchronized boolean isAutoPauseActive() {
        return autoPauseState.isPresent();
    }

    /**
     * Forgets the tracking without resuming; a pause completion for the old session then finds no
     * match and is ignored.
     */
    public synchronized void onWorldExit() {
        autoPauseState = AutoPauseState.none();
    }

    @Override
    public synchronized void close() {
        closed = true;
        autoPauseState = AutoPauseState.none();
    }

    private void reconcileCurrentSession() {
        if (!autoPauseState.isPresent()) {
            return;
        }
        Optional<PlaybackSessionSnapshot> current = playbackController.currentSession();
        // No session, or a session with a different id, makes the tracked pause stale, so it is
        // dropped without any resume.
        if (current.isEmpty() || !autoPauseState.matches(current.get())) {
            autoPauseState = AutoPauseState.none();
        }
    }

    private void reconcileReason(AutoPauseReason reason, boolean shouldPause) {
        if (shouldPause) {
            requestAutoPause(reason);
        } else {
            releaseAutoPause(reason);
        }
    }

    private void requestAutoPause(AutoPauseReason reason) {
        Optional<PlaybackSessionSnapshot> snapshotOptional = playbackController.currentSession();
        if (snapshotOptional.isEmpty()) {
            return;
        }
        PlaybackSessionSnapshot snapshot = snapshotOptional.get();
        // The session is already tracked, so the reason is added. A new pause is sent only if
        // playback is PLAYING again with nothing in flight, for example when the user resumed
        // while the window was still unfocused.
        if (autoPauseState.matches(snapshot)) {
            autoPauseState = autoPauseState.withReason(reason);
            if (snapshot.state() == PlaybackState.PLAYING
                    && !autoPauseState.pausePending()
                    && !autoPauseState.resumePending()) {
                autoPauseState = autoPauseState.pauseRequested();
                // onPauseCompleted is synchronized because the stage may complete on another
                // thread, such as the audio worker.
                playbackController.pause()
                        .whenComplete((ignored, failure) -> onPauseCompleted(snapshot.sessionId(), failure));
            }
            return;
        }
        // A session that is not tracked and is paused or stopped is left alone, so it is never
        // resumed automatically later.
        if (snapshot.state() != PlaybackState.PLAYING) {
            return;
        }
        // start marks the pause as pending, so resumeWhenEligible waits until the pause completes.
        autoPauseState = AutoPauseState.start(snapshot.sessionId(), reason);
        playbackController.pause()
                .whenComplete((ignored, failure) -> onPauseCompleted(snapshot.sessionId(), failure));
    }

    private void releaseAutoPause(AutoPauseReason reason) {
        // Removing a reason that was never recorded does nothing, so quiet ticks cost only this
        // check.
        if (!autoPauseState.hasReason(reason)) {
            return;
        }
        autoPauseState = autoPauseState.withoutReason(reason);
        resumeWhenEligible();
    }

    /**
     * Example: focus is lost and then regained before the pause finishes. releaseAutoPause drops
     * the reason, but the resume waits on pausePending; here that flag clears and
     * resumeWhenEligible resumes.
     */
    private synchronized void onPauseCompleted(UUID sessionId, Throwable failure) {
        if (closed || !autoPauseState.matches(sessionId)) {
            return;
        }
        if (failure != null) {
            // Tracking is dropped on failure so no resume is attempted for a pause that did not
            // happen.
            LOGGER.log(System.Logger.Level.WARNING, "Unable to auto-pause Music Player", failure);
            autoPauseState = AutoPauseState.none();
            return;
        }
        autoPauseState = autoPauseState.pauseCompleted();
        resumeWhenEligible();
    }

    private void resumeWhenEligible() {
        // A resume requires a tracked session, no command in flight and no reasons left.
        if (!autoPauseState.isPresent()
                || autoPauseState.pausePending()
                || autoPauseState.resumePending()
                || !autoPauseState.reasons().isEmpty()) {
            return;
        }
        Optional<PlaybackSessionSnapshot> snapshotOptional = playbackController.currentSession();
        if (snapshotOptional.isEmpty() || !autoPauseState.matches(snapshotOptional.get())) {
            autoPauseState = AutoPauseState.none();
            return;
        }
        PlaybackState state = snapshotOptional.get().state();
        // Playback is already running, for example because the user resumed, so there is nothing
        // to undo.
        if (state == PlaybackState.PLAYING) {
            autoPauseState = AutoPauseState.none();
            return;
        }
        // A stopped or otherwise changed session is not resumed; only PAUSED goes on to resume.
        if (state != PlaybackState.PAUSED) {
            autoPauseState = AutoPauseState.none();
            return;
        }
        UUID sessionId = snapshotOptional.get().sessionId();
        // While resumePending is set, new reasons are recorded but send no pause. Once this resume
        // completes, tracking clears and the next tick starts over if a reason is still active.
        autoPauseState = autoPauseState.resumeRequested();
        playbackController.resume()
                .whenComplete((ignored, failure) -> onResumeCompleted(sessionId, failure));
    }

    private synchronized void onResumeCompleted(UUID sessionId, Throwable failure) {
        if (closed || !autoPauseState.matches(sessionId)) {
            return;
        }
        if (failure != null) {
            LOGGER.log(System.Logger.Level.WARNING, "Unable to auto-resume Music Player", failure);
        }
        // Cleared whether or not the resume succeeded, so the next tick judges the session afresh.
        autoPauseState = AutoPauseState.none();
    }

    private record AutoPauseState(
            Optional<UUID> sessionId,
            EnumSet<AutoPauseReason> reasons,
            boolean pausePending,
            boolean resumePending) {
        private AutoPauseState {
            sessionId = Objects.requireNonNull(sessionId, "sessionId");
            // Copies the reasons so each state holds its own set; a null set fails here.
            reasons = reasons.isEmpty()
                    ? EnumSet.noneOf(AutoPauseReason.class)
                    : EnumSet.copyOf(reasons);
        }

        static AutoPauseState none() {
            return new AutoPauseState(Optional.empty(), EnumSet.noneOf(AutoPauseReason.class), false, false);
        }

        static AutoPauseState start(UUID sessionId, AutoPauseReason reason) {
            return new AutoPauseState(
                    Optional.of(Objects.requireNonNull(sessionId, "sessionId")),
                    EnumSet.of(Objects.requireNonNull(reason, "reason")),
                    true,
                    false);
        }

        boolean isPresent() {
            return sessionId.isPresent();
        }

        boolean matches(PlaybackSessionSnapshot snapshot) {
            return matches(Objects.requireNonNull(snapshot, "snapshot").sessionId());
        }

        boolean matches(UUID candidateSessionId) {
            // A state with no session matches no id.
            return sessionId.filter(candidateSessionId::equals).isPresent();
        }

        boolean hasReason(AutoPauseReason reason) {
            return reasons.contains(Objects.requireNonNull(reason, "reason"));
        }

        AutoPauseState withReason(AutoPauseReason reason) {
            EnumSet<AutoPauseReason> next = EnumSet.copyOf(reasons);
            next.add(Objects.requireNonNull(reason, "reason"));
            return new AutoPauseState(sessionId, next, pausePending, resumePending);
        }

        AutoPauseState withoutReason(AutoPauseReason reason) {
            EnumSet<AutoPauseReason> next = EnumSet.copyOf(reasons);
            next.remove(Objects.requireNonNull(reason, "reason"));
            return new AutoPauseState(sessionId, next, pausePending, resumePending);
        }

        AutoPauseState pauseCompleted() {
            return new AutoPauseState(sessionId, reasons, false, resumePending);
        }

        AutoPauseState pauseRequested() {
            // Callers use this only when neither a pause nor a resume is pending, so clearing
            // resumePending loses nothing.
            return new AutoPauseState(sessionId, reasons, true, false);
        }

        AutoPauseState resumeRequested() {
            return new AutoPauseState(sessionId, reasons, false, true);
        }
    }
}
