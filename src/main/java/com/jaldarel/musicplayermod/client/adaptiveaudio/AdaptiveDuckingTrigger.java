/*
 * Named ducking presets, each pairing a target gain with a hold time. Stronger levels duck deeper
 * and hold longer, from CRITICAL at 0.20 for 1300 ms to COMBAT at 0.62 for 280 ms. The constructor
 * checks the same target and hold ranges as the controller.
 */
package com.jaldarel.musicplayermod.client.adaptiveaudio;

import java.util.Objects;

public record AdaptiveDuckingTrigger(String id, float targetMultiplier, int holdMillis) {

  public static final AdaptiveDuckingTrigger CRITICAL =
      new AdaptiveDuckingTrigger("critical", 0.20F, 1_300);
  public static final AdaptiveDuckingTrigger MAJOR =
      new AdaptiveDuckingTrigger("major", 0.34F, 900);
  public static final AdaptiveDuckingTrigger DANGER =
      new AdaptiveDuckingTrigger("danger", 0.46F, 650);
  public static final AdaptiveDuckingTrigger COMBAT =
      new AdaptiveDuckingTrigger("combat", 0.62F, 280);

  public AdaptiveDuckingTrigger {
    Objects.requireNonNull(id, "id");
    // Whitespace-only ids are rejected as well as null.
    if (id.isBlank()) {
      throw new IllegalArgumentException("id must not be blank");
    }
    if (!Float.isFinite(targetMultiplier) || targetMultiplier < 0.0F || targetMultiplier > 1.0F) {
      throw new IllegalArgumentException("targetMultiplier must be within [0.0, 1.0]");
    }
    if (holdMillis < 1 || holdMillis > 10_000) {
      throw new IllegalArgumentException("holdMillis must be within [1, 10000]");
    }
  }
}
