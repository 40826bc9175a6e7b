// Stand-in for NeoForge (net.neoforged.fml.event.lifecycle.FMLClientSetupEvent): client setup on the mod bus.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    private final Executor mainThread;
    private final List<CompletableFuture<Void>> work = new ArrayList<>();

    public FMLClientSetupEvent(Executor mainThread) {
        this.mainThread = mainThread;
    }

    /** Runs the work on the main thread, as the loader does after the parallel setup phase. */
    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = CompletableFuture.runAsync(runnable, mainThread);
        work.add(future);
        return future;
    }

    /** Waits for the enqueued work; a failure in it fails the start, as a mod loading error does. */
    public void joinWork() {
        work.forEach(CompletableFuture::join);
    }
}
