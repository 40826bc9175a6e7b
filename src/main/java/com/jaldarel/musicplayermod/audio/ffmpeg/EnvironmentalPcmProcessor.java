/*
 * Applies a one-pole low-pass filter and a feedback delay echo in place to 16-bit interleaved
 * stereo PCM, driven by the profile passed on each call. Each ProcessingState holds the filter
 * memory and delay line for one profile. When the requested profile changes, the old state keeps
 * running as fadingState while a new state, seeded from it, ramps in linearly over a fixed number
 * of frames. A profile requested during a fade is stored in desiredProfile and starts a further
 * fade once the current one ends. A neutral profile with no fade in progress leaves the bytes
 * untouched.
 */
package com.jaldarel.musicplayermod.audio.ffmpeg;

import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;

import java.util.Objects;

/**
 * A stateful signal chain applied in place to decoded PCM.
 *
 * <p>The processor owns smoothing and delay state. Callers only request a high-level immutable profile; profile
 * changes are cross-faded between the old and the new processing state.</p>
 */
final class EnvironmentalPcmProcessor {
    private static final float SAMPLE_RATE = FfmpegPcmFormat.SAMPLE_RATE;

    private static final int PROFILE_TRANSITION_MILLIS = 48;

    /**
     * Converts 48 ms into frames; for example at 44100 Hz this is 44100 × 48 / 1000 = 2116.8,
     * which rounds to 2117. The floor of 1 keeps the fade divisor non-zero.
     */
    private static final int PROFILE_TRANSITION_FRAMES =
        Math.max(1, Math.round(SAMPLE_RATE * PROFILE_TRANSITION_MILLIS / 1000.0F));

    /**
     * Ceiling on the filter cutoff; a profile cutoff of zero or below also falls back to this
     * value.
     */
    private static final float MAX_CUTOFF_HZ = 23_520.0F;
    private static final float MAX_TAIL_GAIN = 0.38F;
    /**
     * The direct path is reduced by tailGain × 0.18; at the maximum tail gain of 0.38 the direct
     * gain is 1 − 0.0684 = 0.9316.
     */
    private static final float TAIL_COMPENSATION = 0.18F;

    /**
     * Starting neutral means a neutral first request neither fades nor changes any sample.
     */
    private ProcessingState activeState = new ProcessingState(AudioDspProfile.NEUTRAL, null);
    private ProcessingState fadingState;
    private AudioDspProfile desiredProfile = AudioDspProfile.NEUTRAL;
    private int transitionFrame;

    /** Processes the complete 16-bit little-endian interleaved stereo PCM chunk in place. */
    void process(byte[] pcm, int length, AudioDspProfile profile) {
        Objects.requireNonNull(pcm, "pcm");
        AudioDspProfile nextProfile = Objects.requireNonNull(profile, "profile");
        // Drops a trailing partial frame; with four-byte frames, a length of 10 becomes 8 and the
        // last two bytes are left as they are. Zero or negative lengths end in 0 and return early.
        int alignedLength = Math.max(0, length - (length % FfmpegPcmFormat.BYTES_PER_FRAME));
        if (alignedLength == 0) {
            return;
        }

        requestProfile(nextProfile);
        // requestProfile has already run, so a change away from neutral is detected even when this
        // early return is taken afterwards.
        if (fadingState == null && activeState.isNeutral()) {
            return;
        }

        for (int byteIndex = 0; byteIndex < alignedLength; byteIndex += FfmpegPcmFormat.BYTES_PER_FRAME) {
            // Dividing by 32767 maps -32768 slightly below -1.0; encodeSample clamps it back.
            float dryLeft = decodeSample(pcm, byteIndex) / 32767.0F;
            float dryRight = decodeSample(pcm, byteIndex + FfmpegPcmFormat.BYTES_PER_SAMPLE) / 32767.0F;
            float outputLeft;
            float outputRight;
            if (fadingState == null) {
                activeState.process(dryLeft, dryRight);
                outputLeft = activeState.outputLeft();
                outputRight = activeState.outputRight();
            } else {
                fadingState.process(dryLeft, dryRight);
                activeState.process(dryLeft, dryRight);
                // Using transitionFrame + 1 makes the last fade frame reach weight exactly 1.0;
                // with 2117 frames the first frame's weight is 1/2117.
                float progress = Math.min(1.0F, (transitionFrame + 1.0F) / PROFILE_TRANSITION_FRAMES);
                outputLeft = lerp(fadingState.outputLeft(), activeState.outputLeft(), progress);
                outputRight = lerp(fadingState.outputRight(), activeState.outputRight(), progress);
                // A fade can finish in the middle of a chunk; the remaining frames then take the
                // single-state branch.
                advanceTransition();
            }
            encodeSample(pcm, byteIndex, outputLeft);
            encodeSample(pcm, byteIndex + FfmpegPcmFormat.BYTES_PER_SAMPLE, outputRight);
        }
    }

    /**
     * Returns to the initial neutral state and discards all filter memory and delay-line contents,
     * so the next chunk starts from silence history.
     */
    void reset() {
        activeState = new ProcessingState(AudioDspProfile.NEUTRAL, null);
        fadingState = null;
        desiredProfile = AudioDspProfile.NEUTRAL;
        transitionFrame = 0;
    }

    private void requestProfile(AudioDspProfile profile) {
        desiredProfile = profile;
        // During a fade only desiredProfile is updated; advanceTransition picks it up when the
        // current fade ends.
        if (fadingState == null && !profile.equals(activeState.profile())) {
            beginTransition(profile);
        }
    }

    private void beginTransition(AudioDspProfile profile) {
        fadingState = activeState;
        // Seeding from the outgoing state carries over the filter memory, and the delay line when
        // it has the same length, so the new chain does not start from silence.
        activeState = new ProcessingState(profile, fadingState);
        transitionFrame = 0;
    }

    private void advanceTransition() {
        transitionFrame++;
        if (transitionFrame < PROFILE_TRANSITION_FRAMES) {
            return;
        }
        fadingState = null;
        transitionFrame = 0;
        // Starts a chained fade when a different profile was requested while the previous fade was
        // running.
        if (!desiredProfile.equals(activeState.profile())) {
            beginTransition(desiredProfile);
        }
    }

    private static short decodeSample(byte[] pcm, int offset) {
        // The low byte is masked to unsigned, the high byte keeps its sign through the shift, and
        // the short cast keeps the 16-bit result.
        return (short) ((pcm[offset] & 0xFF) | (pcm[offset + 1] << 8));
    }

    private static void encodeSample(byte[] pcm, int offset, float sample) {
        // Clamps, then scales by 32767; for example 0.5 × 32767 = 16383.5 rounds to 16384.
        int rounded = Math.round(clampUnit(sample) * Short.MAX_VALUE);
        pcm[offset]     = (byte) rounded;
        // Only bits 8 to 15 survive the byte cast, so negative values encode correctly as two's
        // complement.
        pcm[offset + 1] = (byte) (rounded >>> 8);
    }

    private static float lerp(float from, float to, float weight) {
        return from + (to - from) * weight;
    }

    private static float clampUnit(float sample) {
        return Math.max(-1.0F, Math.min(1.0F, sample));
    }

    private static final class ProcessingState {
        private final AudioDspProfile profile;
        private final float lowPassAlpha;
        private final float lowPassInputGain;
        private final float tailGain;
        private final float directGain;
        private final float feedback;
        private final int delayFrames;
        private float lowPassLeft;
        private float lowPassRight;
        private float[] delayLeft;
        private float[] delayRight;
        private int delayIndex;
        private float outputLeft;
        private float outputRight;

        private ProcessingState(AudioDspProfile profile, ProcessingState seed) {
            this.profile = Objects.requireNonNull(profile, "profile");
            float cutoff = profile.lowPassCutoffHz() <= 0.0F
                ? MAX_CUTOFF_HZ : Math.min(MAX_CUTOFF_HZ, profile.lowPassCutoffHz());
            // One-pole smoothing coefficient exp(−2π·fc/fs): a higher cutoff gives a smaller alpha
            // and less smoothing.
            lowPassAlpha = (float) Math.exp((-2.0 * Math.PI * cutoff) / SAMPLE_RATE);
            lowPassInputGain = 1.0F - lowPassAlpha;
            // The echo level is wetMix × reverbMix, capped at MAX_TAIL_GAIN.
            tailGain = Math.min(MAX_TAIL_GAIN, profile.wetMix() * profile.reverbMix());
            directGain = 1.0F - (tailGain * TAIL_COMPENSATION);
            feedback = profile.reverbFeedback();
            // A reverbMix of zero or below disables the delay line. Otherwise the delay is at
            // least one frame; for example 100 ms at 44100 Hz gives 4410 frames.
            delayFrames = profile.reverbMix() > 0.0F
                ? Math.max(1, Math.round(SAMPLE_RATE * profile.reverbDelayMillis() / 1000.0F)) : 0;
            delayLeft = delayFrames == 0 ? new float[0] : new float[delayFrames];
            delayRight = delayFrames == 0 ? new float[0] : new float[delayFrames];
            if (seed != null) {
                lowPassLeft = seed.lowPassLeft;
                lowPassRight = seed.lowPassRight;
                // Delay contents are reused only when the line length matches, and they are cloned
                // so the fading state keeps its own buffer. Any other length starts with a silent
                // line.
                if (delayFrames > 0 && delayFrames == seed.delayFrames) {
                    delayLeft = seed.delayLeft.clone();
                    delayRight = seed.delayRight.clone();
                    delayIndex = seed.delayIndex;
                }
            }
        }

        private AudioDspProfile profile() {
            return profile;
        }

        private boolean isNeutral() {
            return profile.isNeutral();
        }

        private float outputLeft() {
            return outputLeft;
        }

        private float outputRight() {
            return outputRight;
        }

        private void process(float dryLeft, float dryRight) {
            // Neutral states pass audio through dry, so fading to or from neutral blends with the
            // unprocessed signal.
            if (isNeutral()) {
                outputLeft = dryLeft;
                outputRight = dryRight;
                return;
            }
            lowPassLeft = lowPassInputGain * dryLeft + lowPassAlpha * lowPassLeft;
            lowPassRight = lowPassInputGain * dryRight + lowPassAlpha * lowPassRight;
            float directLeft = lerp(dryLeft, lowPassLeft, profile.wetMix());
            float directRight = lerp(dryRight, lowPassRight, profile.wetMix());
            float delayedLeft = 0.0F;
            float delayedRight = 0.0F;
            if (delayFrames > 0) {
                delayedLeft = delayLeft[delayIndex];
                delayedRight = delayRight[delayIndex];
                // Writes the filtered input plus the fed-back echo. Clamping bounds each stored
                // value to ±1 even when feedback is 1 or higher.
                delayLeft[delayIndex] = clampUnit(lowPassLeft + delayedLeft * feedback);
                delayRight[delayIndex] = clampUnit(lowPassRight + delayedRight * feedback);
                // Advances the ring-buffer position, wrapping to 0 after the last slot.
                delayIndex = (delayIndex + 1) % delayFrames;
            }
            outputLeft = directLeft * directGain + delayedLeft * tailGain;
            outputRight = directRight * directGain + delayedRight * tailGain;
        }
    }
}
