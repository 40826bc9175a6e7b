// Stand-in for Minecraft 1.21.1 (com.mojang.blaze3d.platform.Window): the game window, 854x480 at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    /** Never 0: GLFW calls on a 0 handle throw, while a handle with no window behind it reads as released. */
    private static final long HANDLE = 1L;

    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public long getWindow() {
        return HANDLE;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
