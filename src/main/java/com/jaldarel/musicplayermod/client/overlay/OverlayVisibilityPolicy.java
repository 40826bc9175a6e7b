package com.jaldarel.musicplayermod.client.overlay;

import java.util.Objects;

/** Decides whether the overlay renders on a given surface. */
final class OverlayVisibilityPolicy {
    private OverlayVisibilityPolicy() {
    }

    /**
     * In-world rendering needs the HUD toggle on and the vanilla HUD shown. Config is null-checked
     * even on the pause-menu branch, which ignores it.
     */
    static boolean shouldRender(OverlayRenderSurface surface, OverlayConfig config,
            boolean vanillaHudHidden) {
        Objects.requireNonNull(surface, "surface");
        Objects.requireNonNull(config, "config");

        return switch (surface) {
            // The pause menu renders regardless of the HUD toggle.
            case IN_WORLD -> config.enabled() && !vanillaHudHidden;
            case PAUSE_MENU -> true;
        };
    }
}
