/*
 * Shows a modal confirmation before removing several selected tracks. It states the count and the
 * target label, says what removal leaves untouched, and warns whether active playback will stop.
 * The caller supplies the removal as a Runnable. Remove runs it at most once and then returns to
 * the parent screen; Cancel and Escape return without running it. The panel has a fixed height and
 * is centered in the window.
 */
package com.jaldarel.musicplayermod.client.gui;

import com.jaldarel.musicplayermod.client.gui.component.VanillaPanelRenderer;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class BulkTrackRemoveConfirmDialogScreen extends Screen {

private static final int PANEL_WIDTH = 408;
private static final int PANEL_HEIGHT = 138;
private static final int PADDING = 12;
private static final int BUTTON_HEIGHT = 20;

private static final int TITLE_COLOR = 0xFFFFFFFF;
private static final int PRIMARY_TEXT_COLOR = 0xFFE0E0E0;
private static final int MUTED_TEXT_COLOR = 0xFFA8A8A8;
private static final int DANGER_COLOR = 0xFFFFA0A0;

private final Screen parentScreen;
private final String surfaceLabel;
private final int selectedCount;
private final boolean stopsActivePlayback;
private final Runnable removeAction;

/**
 * Set before removeAction runs, so a second Remove click before the screen switch does not remove
 * twice.
 */
private boolean submitted;

public BulkTrackRemoveConfirmDialogScreen(
        final Screen parentScreen,
        final String surfaceLabel,
        final int selectedCount,
        final boolean stopsActivePlayback,
        final Runnable removeAction
) {
super(Component.literal("Remove Selected Tracks"));
this.parentScreen = Objects.requireNonNull(parentScreen, "parentScreen");
this.surfaceLabel = Objects.requireNonNull(surfaceLabel, "surfaceLabel");

// Zero or negative counts are rejected, so the message always names at least one track.
if (selectedCount <= 0) {
    throw new IllegalArgumentException("selectedCount must be positive");
}

this.selectedCount = selectedCount;
this.stopsActivePlayback = stopsActivePlayback;
this.removeAction = Objects.requireNonNull(removeAction, "removeAction");
}

@Override
protected void init() {
final int x = panelX();
final int y = panelY();
// Both buttons sit along the panel's bottom edge inside the padding: Cancel on the left, Remove
// right-aligned.
final int buttonY = y + PANEL_HEIGHT - BUTTON_HEIGHT - PADDING;
final int cancelWidth = 88;
final int removeWidth = 102;
final int removeX = x + panelWidth() - PADDING - removeWidth;

this.addRenderableWidget(new MusicPlayerButton(
        x + PADDING,
        buttonY,
        cancelWidth,
        BUTTON_HEIGHT,
        Component.literal("Cancel"),
        ignored -> onClose(),
        MusicPlayerButton.Tone.SECONDARY
));

this.addRenderableWidget(new MusicPlayerButton(
        removeX,
        buttonY,
        removeWidth,
        BUTTON_HEIGHT,
        Component.literal("Remove"),
        ignored -> confirmRemove(),
        MusicPlayerButton.Tone.DANGER
));
}

@Override
public boolean isPauseScreen() {
// The game keeps running while this dialog is open.
return false;
}

@Override
public void renderBackground(
        final GuiGraphics graphics,
        final int mouseX,
        final int mouseY,
        final float partialTick
) {
graphics.fill(0, 0, this.width, this.height, 0x98000000);
}

@Override
public void render(
        final GuiGraphics graphics,
        final int mouseX,
        final int mouseY,
        final float partialTick
) {
renderBackground(graphics, mouseX, mouseY, partialTick);

final int x = panelX();
final int y = panelY();

// The panel and text are drawn before super.render so the buttons are painted over the panel.
VanillaPanelRenderer.drawPanel(graphics, x, y, panelWidth(), PANEL_HEIGHT);
graphics.drawString(this.font, "Remove Selected Tracks", x + PADDING, y + PADDING + 2, TITLE_COLOR);
// Example: 1 gives "Remove 1 track from …", 3 gives "Remove 3 tracks from …".
graphics.drawString(
        this.font,
        "Remove " + selectedCount
                + " track"
                + (selectedCount == 1 ? "" : "s")
                + " from "
                + surfaceLabel
                + "?",
        x + PADDING,
        y + PADDING + 22,
        DANGER_COLOR
);
graphics.drawString(
        this.font,
        "This does not delete local files, search results, or metadata.",
        x + PADDING,
        y + PADDING + 42,
        PRIMARY_TEXT_COLOR
);

final String playbackMessage = stopsActivePlayback
        ? "The active track is selected and playback will stop immediately."
        : "Playback continues unless the active track is selected.";

graphics.drawString(
        this.font,
        playbackMessage,
        x + PADDING,
        y + PADDING + 57,
        MUTED_TEXT_COLOR
);

super.render(graphics, mouseX, mouseY, partialTick);
}

@Override
public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
// Escape is consumed here and goes to the same close path as Cancel.
if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
    onClose();
    return true;
}

return super.keyPressed(keyCode, scanCode, modifiers);
}

@Override
public void onClose() {
// parentScreen can never be null here, because the constructor rejects null.
if (this.minecraft != null) {
    this.minecraft.setScreen(this.parentScreen);
    return;
}

super.onClose();
}

private void confirmRemove() {
if (this.submitted) {
    return;
}

this.submitted = true;
this.removeAction.run();
onClose();
}

private int panelWidth() {
// At most 408 px and at least 300 px, even when the window is narrower. Example: a 320 px window
// gives 300, centered at x = 10.
return Math.min(PANEL_WIDTH, Math.max(300, this.width - 24));
}

private int panelX() {
return (this.width - panelWidth()) / 2;
}

private int panelY() {
// Centered vertically, but never starting less than 24 px from the top.
return Math.max(24, (this.height - PANEL_HEIGHT) / 2);
}

}
