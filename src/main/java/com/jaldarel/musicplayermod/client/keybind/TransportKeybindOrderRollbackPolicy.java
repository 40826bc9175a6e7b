package com.jaldarel.musicplayermod.client.keybind;

final class TransportKeybindOrderRollbackPolicy {
    private static final int GLFW_KEY_F7 = 296;
    private static final int GLFW_KEY_F8 = 297;

    private TransportKeybindOrderRollbackPolicy() {
    }

    /**
     * True only for the exact swapped pair: play/pause on F8 and previous-track on F7.
     */
    static boolean usesUntouchedSwappedDefaults(int playPauseKey, int previousTrackKey) {
        return playPauseKey == GLFW_KEY_F8
            && previousTrackKey == GLFW_KEY_F7;
    }
}
