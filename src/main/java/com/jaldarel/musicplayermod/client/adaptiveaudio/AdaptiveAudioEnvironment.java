/*
 * Game environments the controller tracks and hands to the DSP resolver and the mixer; NEUTRAL is
 * the reset value.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

public enum AdaptiveAudioEnvironment {
  NEUTRAL,
  OPEN_WORLD,
  CAVE,
  UNDERWATER,
  NETHER,
  END
}
