package com.jaldarel.musicplayermod.client.presentation;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Dispatches UI work onto the client-thread boundary.
 */
@FunctionalInterface
public interface ClientUiDispatcher {
    /**
     * Executes a short client-thread UI task.
     *
     * @param task short UI-only task
     */
    void dispatch(Runnable task);

    /**
     * Adapts an executor into a dispatcher.
     */
    static ClientUiDispatcher from(Executor executor) {
        // Null is rejected when adapting, not at the first dispatch. Each dispatch becomes exactly
        // one execute call.
        Objects.requireNonNull(executor, "executor");
        return executor::execute;
    }
}
