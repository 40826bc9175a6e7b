/*
 * Fixed PCM layout: 48 kHz, 16-bit, signed, little-endian stereo, also exposed as a javax.sound
 * AudioFormat.
 */
package com.jaldarel.musicplayermod.audio.ffmpeg;

import javax.sound.sampled.AudioFormat;

public final class FfmpegPcmFormat {

  public static final float SAMPLE_RATE = 48_000.0F;
  public static final int SAMPLE_SIZE_BITS = 16;
  public static final int CHANNELS = 2;
  /**
   * 16 / 8 gives 2 bytes per sample and 4 per frame, so 4 × 48000 = 192000 bytes per second.
   */
  public static final int BYTES_PER_SAMPLE = SAMPLE_SIZE_BITS / Byte.SIZE;
  public static final int BYTES_PER_FRAME = CHANNELS * BYTES_PER_SAMPLE;
  public static final int BYTES_PER_SECOND = BYTES_PER_FRAME * (int) SAMPLE_RATE;

  private FfmpegPcmFormat() {}

  public static AudioFormat audioFormat() {
    // true selects signed samples and false selects little-endian byte order.
    return new AudioFormat(SAMPLE_RATE, SAMPLE_SIZE_BITS, CHANNELS, true, false);
  }
}
