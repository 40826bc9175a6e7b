// Stand-in for the UI library mod (com.daqem.uilib.client.gui.AbstractScreen): a screen with
// startScreen/onTickScreen hooks, a settable pause flag and an optional background.
package com.daqem.uilib.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractScreen extends Screen {
    private boolean started;
    private boolean pauseScreen = true;
    private Renderable background;

    protected AbstractScreen(Component title) {
        super(title);
    }

    /** Runs once, on the first init. */
    public abstract void startScreen();

    /** Runs every frame before the screen is drawn. */
    public abstract void onTickScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    @Override
    protected void init() {
        if (!started) {
            started = true;
            startScreen();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        onTickScreen(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (background != null) {
            background.render(graphics, mouseX, mouseY, partialTick);
        } else {
            super.renderBackground(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void setPauseScreen(boolean pauseScreen) {
        this.pauseScreen = pauseScreen;
    }

    @Override
    public boolean isPauseScreen() {
        return pauseScreen;
    }

    public void setBackground(Renderable background) {
        this.background = background;
    }
}
