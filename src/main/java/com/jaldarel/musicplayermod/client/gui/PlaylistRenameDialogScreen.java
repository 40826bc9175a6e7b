/*
 * Shows a modal rename dialog: a text field prefilled with the current playlist name, above Cancel
 * and Rename buttons. Rename, or either Enter key, trims and validates the input. A valid name is
 * passed to the consumer once and the dialog returns to the parent screen. An invalid name sets an
 * error message that is drawn under the field, and the dialog stays open. Escape or Cancel returns
 * to the parent without calling the consumer. The layout comes from the same size helpers in
 * `init` and `render`, so the field, buttons and text stay aligned.
 */
package com.jaldarel.musicplayermod.client.gui;

import com.jaldarel.musicplayermod.client.gui.component.VanillaPanelRenderer;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class PlaylistRenameDialogScreen extends Screen {
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 116;
    private static final int PADDING = 12;
    private static final int BUTTON_HEIGHT = 20;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int MUTED_TEXT_COLOR = 0xFFA8A8A8;
    private static final int ERROR_COLOR = 0xFFFF7777;

    private final Screen parentScreen;
    private final String playlistName;
    private final Consumer<String> renameAction;
    private EditBox nameInput;
    private String validationMessage = "";
    private boolean submitted;

    public PlaylistRenameDialogScreen(Screen parentScreen, String playlistName, Consumer<String> renameAction) {
        super(Component.literal("Rename Playlist"));
        this.parentScreen = Objects.requireNonNull(parentScreen, "parentScreen");
        this.playlistName = Objects.requireNonNull(playlistName, "playlistName");
        this.renameAction = Objects.requireNonNull(renameAction, "renameAction");
    }

    @Override
    protected void init() {
        int x = panelX();
        int y = panelY();
        int fieldY = y + 43;
        this.nameInput = addRenderableWidget(new EditBox(
                this.font,
                x + PADDING,
                fieldY,
                panelWidth() - PADDING * 2,
                BUTTON_HEIGHT,
                Component.literal("Playlist name")
        ));
        // The field's 120-character limit matches the length check in `submitRename`.
        this.nameInput.setMaxLength(120);
        // The value is set after the limit, so the prefilled name is subject to it.
        this.nameInput.setValue(this.playlistName);
        this.nameInput.setFocused(true);
        // Focusing the field at startup lets the user edit the name immediately, without clicking
        // it first.
        this.setInitialFocus(this.nameInput);

        // The buttons sit PADDING above the panel's bottom edge: y + 116 - 20 - 12 = y + 84, below
        // the field at y + 43.
        int buttonY = y + PANEL_HEIGHT - BUTTON_HEIGHT - PADDING;
        int cancelWidth = 88;
        int renameWidth = 96;
        int renameX = x + panelWidth() - PADDING - renameWidth;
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
                renameX,
                buttonY,
                renameWidth,
                BUTTON_HEIGHT,
                Component.literal("Rename"),
                button -> submitRename(),
                MusicPlayerButton.Tone.PRIMARY
        ));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0x98000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        int x = panelX();
        int y = panelY();
        VanillaPanelRenderer.drawPanel(graphics, x, y, panelWidth(), PANEL_HEIGHT);

        graphics.drawString(this.font, "Rename Playlist", x + PADDING, y + 14, TITLE_COLOR);
        graphics.drawString(
                this.font,
                "Enter a new playlist name. Duplicate names are allowed.",
                x + PADDING,
                y + 28,
                MUTED_TEXT_COLOR
        );

        // The message stays empty until a submit fails. It remains visible while the user edits,
        // until a later submit replaces it or the dialog closes.
        if (!this.validationMessage.isBlank()) {
            graphics.drawString(this.font, this.validationMessage, x + PADDING, y + 69, ERROR_COLOR);
        }

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Both Enter keys are handled before `super.keyPressed`, so they submit the dialog instead
        // of reaching the focused text field.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            submitRename();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parentScreen);
            return;
        }
        super.onClose();
    }

    private void submitRename() {
        // `nameInput` is only assigned in `init`, so submitting before then does nothing. An
        // earlier successful submit also blocks a second one.
        if (this.submitted || this.nameInput == null) {
            return;
        }

        // Leading and trailing spaces are dropped, so "  Road Trip  " becomes "Road Trip". An
        // all-space entry becomes empty and is rejected.
        String normalized = this.nameInput.getValue().trim();
        if (normalized.isEmpty()) {
            this.validationMessage = "Playlist name cannot be empty.";
            return;
        }
        // The length is measured on the trimmed name in Java `char` units.
        if (normalized.length() > 120) {
            this.validationMessage = "Playlist name must be at most 120 characters.";
            return;
        }

        // The flag is set before the consumer runs, so a second Enter press cannot pass the name
        // on twice.
        this.submitted = true;
        this.renameAction.accept(normalized);
        this.onClose();
    }

    private int panelWidth() {
        // Uses the screen width minus a 24-pixel margin, clamped to between 260 and 360. A width
        // of 300 gives 276, and 600 gives 360.
        return Math.min(PANEL_WIDTH, Math.max(260, this.width - 24));
    }

    private int panelX() {
        return (this.width - panelWidth()) / 2;
    }

    private int panelY() {
        // Centres the panel vertically but keeps its top at least 24 pixels from the screen edge.
        // A height of 140 gives (140-116)/2 = 12, which becomes 24.
        return Math.max(24, (this.height - PANEL_HEIGHT) / 2);
    }
}
