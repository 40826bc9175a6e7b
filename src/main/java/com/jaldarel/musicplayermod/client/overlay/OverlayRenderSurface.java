package com.jaldarel.musicplayermod.client.overlay;

/** Rendering surfaces whose client-owned visibility is controlled independently. */
enum OverlayRenderSurface {
    /**
     * Each surface has its own rule in OverlayVisibilityPolicy.shouldRender.
     */
    IN_WORLD,
    PAUSE_MENU
}
