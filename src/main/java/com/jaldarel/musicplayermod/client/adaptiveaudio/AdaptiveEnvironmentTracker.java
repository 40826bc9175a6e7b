/*
 * Samples the client player and level each tick, classifies the result, and pushes the environment
 * to the adaptive audio controller. Underwater and dimension flags are read every tick, but the
 * sky check and reclassification run only every ten ticks, or at once when the level, underwater
 * state or dimension changes. On skipped ticks the cached environment is sent again. With no level
 * or player it publishes NEUTRAL and clears the cached sample, so the first tick back in a world
 * samples immediately.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;

public final class AdaptiveEnvironmentTracker {
    private static final int SKY_SAMPLE_INTERVAL_TICKS = 10;

    private final AdaptiveEnvironmentClassifier classifier;
    /**
     * Compared by reference against the current level, so loading a new level object forces a
     * resample even if the dimension is the same.
     */
    private ClientLevel sampledLevel;
    private boolean sampledUnderwater;
    private boolean sampledNether;
    private boolean sampledEnd;
    /**
     * Counts down skipped ticks; zero or below means a sky sample is due on this tick.
     */
    private int ticksUntilSkySample;
    private AdaptiveAudioEnvironment environment = AdaptiveAudioEnvironment.NEUTRAL;

    public AdaptiveEnvironmentTracker() {
        this(new AdaptiveEnvironmentClassifier());
    }

    AdaptiveEnvironmentTracker(AdaptiveEnvironmentClassifier classifier) {
        this.classifier = Objects.requireNonNull(classifier, "classifier");
    }

    public void onClientTick(Minecraft minecraft, AdaptiveAudioController controller) {
        Minecraft client = Objects.requireNonNull(minecraft, "minecraft");
        AdaptiveAudioController adaptiveAudio = Objects.requireNonNull(controller, "controller");
        ClientLevel level = client.level;
        if (level == null || client.player == null) {
            publish(AdaptiveAudioEnvironment.NEUTRAL, adaptiveAudio);
            // Clearing sets sampledLevel to null and the countdown to zero, so the next tick with
            // a world always resamples.
            clearSampleState();
            return;
        }
        boolean underwater = client.player.isEyeInFluid(FluidTags.WATER);
        boolean nether = level.dimension().equals(Level.NETHER);
        boolean end = level.dimension().equals(Level.END);
        boolean levelChanged = sampledLevel != level;
        // Any change in the cheap per-tick flags bypasses the countdown, so entering water or
        // changing dimension is reflected on the same tick rather than up to ten ticks later.
        boolean immediateResample = levelChanged
                || underwater != sampledUnderwater
                || nether != sampledNether
                || end != sampledEnd;
        boolean dueForSkySample = ticksUntilSkySample <= 0;
        if (!immediateResample && !dueForSkySample) {
            ticksUntilSkySample--;
            // The controller receives the environment every tick, even when it is unchanged and no
            // new sample was taken.
            adaptiveAudio.setEnvironment(environment);
            return;
        }
        BlockPos blockPosition = client.player.blockPosition();
        // This is the only per-sample check not repeated each tick; it uses the block the player
        // stands in.
        boolean skyVisible = level.canSeeSky(blockPosition);
        sampledLevel = level;
        sampledUnderwater = underwater;
        sampledNether = nether;
        sampledEnd = end;
        // Set to 9 because this tick already sampled: the next nine ticks count it down from 9 to
        // 0, and the tenth tick after this one finds it at 0 and samples again.
        ticksUntilSkySample = SKY_SAMPLE_INTERVAL_TICKS - 1;
        publish(classifier.classify(new AdaptiveEnvironmentObservation(
                true,
                underwater,
                nether,
                end,
                skyVisible
        )), adaptiveAudio);
    }

    public AdaptiveAudioEnvironment environment() {
        return environment;
    }

    /**
     * Only local state is reset; the controller is not told, so it keeps the last environment
     * until the next onClientTick publishes.
     */
    public void reset() {
        environment = AdaptiveAudioEnvironment.NEUTRAL;
        clearSampleState();
    }

    private void publish(AdaptiveAudioEnvironment next, AdaptiveAudioController controller) {
        environment = Objects.requireNonNull(next, "next");
        controller.setEnvironment(environment);
    }

    private void clearSampleState() {
        sampledLevel = null;
        sampledUnderwater = false;
        sampledNether = false;
        sampledEnd = false;
        ticksUntilSkySample = 0;
    }
}
