/*
 * Reports true only for the exact swap: play/pause on F8 and previous-track on F7. Any other pair,
 * including F7 and F8 in their normal order, gives false.
 */
package com.jaldarel.musicplayermod.client.keybind;

import org.lwjgl.glfw.GLFW;

final class TransportKeybindOrderRollbackPolicy {
    private TransportKeybindOrderRollbackPolicy() {
    }

    static boolean usesUntouchedSwappedDefaults(int playPauseKey, int previousTrackKey) {
        return playPauseKey == GLFW.GLFW_KEY_F8
            && previousTrackKey == GLFW.GLFW_KEY_F7;
    }
}
