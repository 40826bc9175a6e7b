/*
 * Shows a modal confirmation dialog over a darkened backdrop before a playlist is deleted. It
 * shows the playlist name, shortened to fit, and two buttons. Delete runs the supplied action at
 * most once and then returns to the parent screen. Cancel or Escape returns without running it.
 * `panelWidth`, `panelX` and `panelY` derive the layout from the current screen size, and both
 * `init` and `render` call them, so the widgets and the drawn text use the same position. The game
 * is not paused while the dialog is open.
 */
package com.jaldarel.musicplayermod.client.gui;

import com.jaldarel.musicplayermod.client.gui.component.VanillaPanelRenderer;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class PlaylistDeleteConfirmDialogScreen extends Screen {
    private static final int PANEL_WIDTH = 384;
    private static final int PANEL_HEIGHT = 126;
    private static final int PADDING = 12;
    private static final int BUTTON_HEIGHT = 20;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int PRIMARY_TEXT_COLOR = 0xFFE0E0E0;
    private static final int MUTED_TEXT_COLOR = 0xFFA8A8A8;
    private static final int DANGER_COLOR = 0xFFFFA0A0;

    private final Screen parentScreen;
    private final String playlistName;
    private final Runnable deleteAction;
    private boolean submitted;

    public PlaylistDeleteConfirmDialogScreen(Screen parentScreen, String playlistName, Runnable deleteAction) {
        super(Component.literal("Delete Playlist"));
        this.parentScreen = Objects.requireNonNull(parentScreen, "parentScreen");
        this.playlistName = Objects.requireNonNull(playlistName, "playlistName");
        this.deleteAction = Objects.requireNonNull(deleteAction, "deleteAction");
    }

    @Override
    protected void init() {
        int x = panelX();
        int y = panelY();
        // The buttons sit PADDING above the panel's bottom edge: y + 126 - 20 - 12 = y + 94.
        int buttonY = y + PANEL_HEIGHT - BUTTON_HEIGHT - PADDING;
        int cancelWidth = 88;
        int deleteWidth = 96;
        // The Delete button is right-aligned, so its right edge ends PADDING inside the panel's
        // right edge. Cancel is left-aligned at the same inset.
        int deleteX = x + panelWidth() - PADDING - deleteWidth;

        addRenderableWidget(new MusicPlayerButton(
                x + PADDING,
                buttonY,
                cancelWidth,
                BUTTON_HEIGHT,
                Component.literal("Cancel"),
                button -> onClose(),
                MusicPlayerButton.Tone.SECONDARY
        ));
        addRenderableWidget(new MusicPlayerButton(
                deleteX,
                buttonY,
                deleteWidth,
                BUTTON_HEIGHT,
                Component.literal("Delete"),
                button -> confirmDelete(),
                MusicPlayerButton.Tone.DANGER
        ));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with a translucent dark fill over the whole screen.
        graphics.fill(0, 0, this.width, this.height, 0x98000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: backdrop, then panel, then text, then `super.render`, which draws
        // the buttons on top.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        int x = panelX();
        int y = panelY();
        VanillaPanelRenderer.drawPanel(graphics, x, y, panelWidth(), PANEL_HEIGHT);

        graphics.drawString(this.font, "Delete Playlist", x + PADDING, y + 14, TITLE_COLOR);
        // The width budget subtracts the width of the surrounding `Delete ""?` wording, so only
        // the name is shortened and the whole line still fits inside the padding.
        graphics.drawString(
                this.font,
                "Delete \"" + shorten(this.playlistName,
                        panelWidth() - PADDING * 2 - this.font.width("Delete \"\"?")) + "\"?",
                x + PADDING,
                y + 32,
                DANGER_COLOR
        );
        graphics.drawString(
                this.font,
                "This removes the playlist and its track entries only.",
                x + PADDING,
                y + 50,
                PRIMARY_TEXT_COLOR
        );
        graphics.drawString(
                this.font,
                "If this playlist is playing, playback stops immediately.",
                x + PADDING,
                y + 64,
                MUTED_TEXT_COLOR
        );

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is routed through `onClose` so it returns to the parent screen instead of closing
        // to the game.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Returns to the parent screen when a client instance exists, and otherwise falls back to
        // the default close behaviour.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parentScreen);
            return;
        }
        super.onClose();
    }

    private void confirmDelete() {
        // The flag is set before the action runs, so repeated clicks on this dialog cannot run the
        // delete action a second time.
        if (this.submitted) {
            return;
        }
        this.submitted = true;
        this.deleteAction.run();
        this.onClose();
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it keeps as many leading characters as fit
     * in the budget minus the ellipsis width, then appends the ellipsis. The minimum of 1 keeps
     * the cut width positive when the budget is smaller than the ellipsis.
     */
    private String shorten(String value, int availableWidth) {
        if (this.font.width(value) <= availableWidth) {
            return value;
        }
        return this.font.plainSubstrByWidth(value, Math.max(1, availableWidth - this.font.width("…"))) + "…";
    }

    private int panelWidth() {
        // Uses the screen width minus a 24-pixel margin, clamped to between 280 and 384. A width
        // of 500 gives 384, 350 gives 326, and 300 gives 280.
        return Math.min(PANEL_WIDTH, Math.max(280, this.width - 24));
    }

    private int panelX() {
        return (this.width - panelWidth()) / 2;
    }

    private int panelY() {
        // Centres the panel vertically but never places its top within 24 pixels of the screen
        // edge. A height of 150 gives (150-126)/2 = 12, which becomes 24.
        return Math.max(24, (this.height - PANEL_HEIGHT) / 2);
    }
}
