/*
 * Settings screen for the in-game HUD overlay and the mini-player position. It builds its buttons
 * from the current overlay and mini-player config. Every toggle or cycle writes the new value
 * through the matching config service and then calls buildWidgets, so labels and click handlers
 * are rebuilt from the updated config. All geometry comes from the screen width and height through
 * small helper methods, and usesTwoColumnLayout picks both the control arrangement and the card
 * height. The background draws the frame, a static "HUD Settings" tab and the card, while a real
 * tab button switches to the audio settings screen.
 */
package com.jaldarel.musicplayermod.client.gui;

import com.jaldarel.musicplayermod.client.gui.component.VanillaPanelRenderer;
import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerAnchor;
import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerConfig;
import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerConfigService;
import com.jaldarel.musicplayermod.client.overlay.OverlayAnchor;
import com.jaldarel.musicplayermod.client.overlay.OverlayConfig;
import com.jaldarel.musicplayermod.client.overlay.OverlayConfigService;
import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class HudSettingsScreen extends Screen {
    private static final int HORIZONTAL_MARGIN = 1;
    private static final int FRAME_TOP = 1;
    private static final int FRAME_BOTTOM_MARGIN = 1;
    private static final int HEADER_HEIGHT = 20;
    private static final int TAB_HEIGHT = 16;
    private static final int BODY_PADDING = 4;
    private static final int SETTINGS_MAX_WIDTH = 520;
    private static final int SETTINGS_MIN_WIDTH = 310;
    /**
     * Card heights for the two layouts: the single column stacks six rows instead of three, so it
     * needs the taller card.
     */
    private static final int TWO_COLUMN_SETTINGS_PANEL_HEIGHT = 140;
    private static final int ONE_COLUMN_SETTINGS_PANEL_HEIGHT = 192;
    /**
     * Each column must be at least this wide before two columns are used; with the clamps below
     * this means a screen width of about 398 or more.
     */
    private static final int MIN_TWO_COLUMN_BUTTON_WIDTH = 180;
    private static final int BUTTON_HEIGHT = 14;
    private static final int ROW_GAP = 4;
    private static final int COLUMN_GAP = 4;
    private static final int SETTINGS_TAB_GAP = 2;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int PRIMARY_TEXT_COLOR = 0xFFE0E0E0;
    private static final int MUTED_TEXT_COLOR = 0xFFA8A8A8;
    private static final int SECTION_COLOR = 0xFFFFD070;
    private static final int HEADER_BAND_COLOR = 0x70000000;

    /**
     * May be null; onClose then falls back to the default close behaviour.
     */
    private final Screen parentScreen;
    private final OverlayConfigService overlayConfigService;

    public HudSettingsScreen(final Screen parentScreen) {
        super(Component.literal("Music Player HUD Settings"));
        this.parentScreen = parentScreen;
        this.overlayConfigService = MusicPlayerClientServices.overlayConfigService();
    }

    @Override
    protected void init() {
        buildWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        // Pauses only when opened from a MusicPlayerScreen that asks to keep the pause state; any
        // other parent, or null, leaves the game running.
        return parentScreen instanceof final MusicPlayerScreen musicPlayerScreen
                && musicPlayerScreen.preservesParentPauseState();
    }

    /**
     * The base render draws this once before the widgets, so the frame and card are drawn here,
     * under the widgets and not dimmed by a second fill.
     */
    @Override
    public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY, final float delta) {
        graphics.fill(0, 0, width, height, 0x8A000000);
        renderFrame(graphics);
        renderSettingsCard(graphics);
    }

    @Override
    public void onClose() {
        // Going back to the parent keeps the settings as a sub-screen; without a parent or client
        // the base close is used.
        if (parentScreen != null && minecraft != null) {
            minecraft.setScreen(parentScreen);
            return;
        }
        super.onClose();
    }

    private void buildWidgets() {
        // buildWidgets runs again after every setting change, so old widgets must be removed first
        // or duplicate buttons would stack up.
        clearWidgets();
        addSettingsTabs();

        // The config is read once per build, and the click handlers close over these values;
        // rebuilding after each change keeps what they captured current.
        final OverlayConfig config = overlayConfigService.config();
        final MiniPlayerConfigService miniPlayerConfigService = MusicPlayerClientServices.miniPlayerConfigService();
        final MiniPlayerConfig miniPlayerConfig = miniPlayerConfigService.config();
        // The offset of padding plus 8 matches the card's heading text, and subtracting 24 leaves
        // 12 pixels on each side of the card.
        final int x = settingsPanelX() + BODY_PADDING + 8;
        final int buttonWidth = settingsPanelWidth() - 24;
        // Controls start 50 below the card top, under the heading at +12 and the hint line at +26.
        int y = settingsPanelY() + 50;

        if (usesTwoColumnLayout()) {
            y = addTwoColumnControls(x, y, buttonWidth, config, miniPlayerConfig, miniPlayerConfigService);
        } else {
            y = addSingleColumnControls(x, y, buttonWidth, config, miniPlayerConfig, miniPlayerConfigService);
        }

        y += 8;
        addRenderableWidget(new MusicPlayerButton(
                x,
                y,
                buttonWidth,
                BUTTON_HEIGHT,
                Component.literal("Done"),
                ignored -> onClose(),
                MusicPlayerButton.Tone.PRIMARY
        ));
    }

    private int addTwoColumnControls(
            final int x,
            int y,
            final int buttonWidth,
            final OverlayConfig config,
            final MiniPlayerConfig miniPlayerConfig,
            final MiniPlayerConfigService miniPlayerConfigService
    ) {
        // Splits the width into two columns around COLUMN_GAP, for example buttonWidth 496 gives
        // columns of 246 with the right one at x + 250.
        final int columnWidth = (buttonWidth - COLUMN_GAP) / 2;
        final int rightColumnX = x + columnWidth + COLUMN_GAP;
        addToggle(x, y, columnWidth, "Show In-Game HUD", config.enabled(), overlayConfigService::setEnabled);
        addToggle(rightColumnX, y, columnWidth, "Show Record / Artwork", config.vinylVisible(), overlayConfigService::setVinylVisible);
        // A row step of 18 is BUTTON_HEIGHT 14 plus ROW_GAP 4.
        y += 18;
        addToggle(x, y, columnWidth, "HUD Animations", config.animationsEnabled(), overlayConfigService::setAnimationsEnabled);
        addCycle(rightColumnX, y, columnWidth, "Record Style: " + config.vinylStyle().displayName(), () -> {
            overlayConfigService.cycleVinylStyle();
            buildWidgets();
        });
        y += 18;
        addCycle(x, y, columnWidth, "HUD Position: " + displayAnchor(config.anchor()), () -> {
            // Uses the anchor captured at build time, which is still correct because buildWidgets
            // replaces this handler after every change.
            overlayConfigService.setAnchor(nextAnchor(config.anchor()));
            buildWidgets();
        });
        addCycle(rightColumnX, y, columnWidth, "Mini Player: " + displayMiniPlayerAnchor(miniPlayerConfig.anchor()), () -> {
            miniPlayerConfigService.setAnchor(miniPlayerConfig.anchor().next());
            buildWidgets();
        });
        // Returns the bottom edge of the last row so the caller can place the Done button below
        // it.
        y += BUTTON_HEIGHT;
        return y;
    }

    private int addSingleColumnControls(
            final int x,
            int y,
            final int buttonWidth,
            final OverlayConfig config,
            final MiniPlayerConfig miniPlayerConfig,
            final MiniPlayerConfigService miniPlayerConfigService
    ) {
        // The single column has room for longer labels because each button spans the full width.
        addToggle(x, y, buttonWidth, "Show In-Game Now Playing HUD", config.enabled(), overlayConfigService::setEnabled);
        y += 18;
        addToggle(x, y, buttonWidth, "Show In-Game Record / Thumbnail Artwork", config.vinylVisible(), overlayConfigService::setVinylVisible);
        y += 18;
        addToggle(x, y, buttonWidth, "HUD Entrance / Exit Animations", config.animationsEnabled(), overlayConfigService::setAnimationsEnabled);
        y += 18;
        addCycle(x, y, buttonWidth, "Record Style: " + config.vinylStyle().displayName(), () -> {
            overlayConfigService.cycleVinylStyle();
            buildWidgets();
        });
        y += 18;
        addCycle(x, y, buttonWidth, "HUD Position: " + displayAnchor(config.anchor()), () -> {
            overlayConfigService.setAnchor(nextAnchor(config.anchor()));
            buildWidgets();
        });
        y += 18;
        addCycle(x, y, buttonWidth, "Mini Player Position: " + displayMiniPlayerAnchor(miniPlayerConfig.anchor()), () -> {
            miniPlayerConfigService.setAnchor(miniPlayerConfig.anchor().next());
            buildWidgets();
        });
        y += BUTTON_HEIGHT;
        return y;
    }

    private boolean usesTwoColumnLayout() {
        final int usableWidth = settingsPanelWidth() - 24;
        // Example: card width 520 gives (496 - 4) / 2 = 246, so two columns; the minimum width 310
        // gives (286 - 4) / 2 = 141, so one column.
        return (usableWidth - COLUMN_GAP) / 2 >= MIN_TWO_COLUMN_BUTTON_WIDTH;
    }

    /**
     * Only the audio tab is a clickable button; the HUD tab is drawn as a plain panel in
     * renderFrame, in the next slot.
     */
    private void addSettingsTabs() {
        final int audioTabX = tabX();
        final int tabWidth = tabWidth();
        addRenderableWidget(new MusicPlayerButton(
                audioTabX,
                tabTop(),
                tabWidth,
                TAB_HEIGHT,
                Component.literal("Audio Settings"),
                ignored -> openAudioSettings(),
                MusicPlayerButton.Tone.TAB
        ));
    }

    private void openAudioSettings() {
        if (minecraft != null) {
            // Passes this screen's own parent on, so closing the audio screen returns to where the
            // settings were first opened from.
            minecraft.setScreen(new AudioSettingsScreen(parentScreen));
        }
    }

    /**
     * The handler writes the inverse of the captured value and rebuilds, so the label and the next
     * click show the new state.
     */
    private void addToggle(final int x, final int y, final int width, final String label, final boolean enabled, final ToggleSetter setter) {
        addRenderableWidget(new MusicPlayerButton(
                x,
                y,
                width,
                BUTTON_HEIGHT,
                Component.literal(label + ": " + (enabled ? "ON" : "OFF")),
                ignored -> {
                    setter.set(!enabled);
                    buildWidgets();
                },
                MusicPlayerButton.Tone.SECONDARY
        ));
    }

    private void addCycle(final int x, final int y, final int width, final String label, final Runnable onClick) {
        addRenderableWidget(new MusicPlayerButton(
                x,
                y,
                width,
                BUTTON_HEIGHT,
                Component.literal(label),
                ignored -> onClick.run(),
                MusicPlayerButton.Tone.SECONDARY
        ));
    }

    private void renderFrame(final GuiGraphics graphics) {
        final int left = frameLeft();
        final int right = frameRight();
        VanillaPanelRenderer.drawPanel(graphics, left, FRAME_TOP, frameWidth(), frameHeight());
        // The header band covers the tab row with 2 pixels to spare above and below.
        graphics.fill(left + 1, tabTop() - 2, right - 1, tabTop() + TAB_HEIGHT + 2, HEADER_BAND_COLOR);
        graphics.hLine(left + 1, right - 2, frameBottom(), 0xFF707070);

        final int headerTextY = 9;
        graphics.drawString(font, "Music Player", left + BODY_PADDING, headerTextY, TITLE_COLOR);
        graphics.drawString(font, "HUD Settings", left + 142, headerTextY, PRIMARY_TEXT_COLOR);

        // The HUD tab slot sits right of the audio tab button, with SETTINGS_TAB_GAP between them,
        // matching the position used in addSettingsTabs.
        final int hudTabX = tabX() + tabWidth() + SETTINGS_TAB_GAP;
        VanillaPanelRenderer.drawPanel(graphics, hudTabX, tabTop(), tabWidth(), TAB_HEIGHT);
        // Centres the label, for example a tab of 112 and text width 60 gives an offset of 26, and
        // a line height of 9 in a 16-pixel tab gives 3 down, never negative.
        final int labelX = hudTabX + (tabWidth() - font.width("HUD Settings")) / 2;
        final int labelY = tabTop() + Math.max(0, (TAB_HEIGHT - font.lineHeight) / 2);
        graphics.drawString(font, "HUD Settings", labelX, labelY, SECTION_COLOR);
    }

    private void renderSettingsCard(final GuiGraphics graphics) {
        final int x = settingsPanelX();
        final int y = settingsPanelY();
        final int cardWidth = settingsPanelWidth();
        VanillaPanelRenderer.drawPanel(graphics, x, y, cardWidth, settingsPanelHeight());
        graphics.drawString(font, "HUD Settings", x + BODY_PADDING + 8, y + 12, SECTION_COLOR);
        graphics.drawString(font, "Changes apply immediately and save automatically.", x + BODY_PADDING + 8, y + 26, MUTED_TEXT_COLOR);
    }

    private static OverlayAnchor nextAnchor(final OverlayAnchor anchor) {
        final OverlayAnchor[] values = OverlayAnchor.values();
        // Wraps from the last constant back to ordinal 0, so repeated clicks cycle through every
        // anchor.
        return values[(anchor.ordinal() + 1) % values.length];
    }

    private static String displayAnchor(final OverlayAnchor anchor) {
        // There is no default branch, so this switch expression compiles only while every
        // OverlayAnchor constant is listed.
        return switch (anchor) {
            case TOP_LEFT -> "Top Left";
            case TOP_MIDDLE -> "Top Middle";
            case TOP_RIGHT -> "Top Right";
            case BOTTOM_LEFT -> "Bottom Left";
            case BOTTOM_MIDDLE -> "Bottom Middle";
            case BOTTOM_RIGHT -> "Bottom Right";
        };
    }

    private static String displayMiniPlayerAnchor(final MiniPlayerAnchor anchor) {
        return switch (anchor) {
            case TOP_LEFT -> "Top Left";
            case TOP_RIGHT -> "Top Right";
            case BOTTOM_LEFT -> "Bottom Left";
            case BOTTOM_RIGHT -> "Bottom Right";
        };
    }

    private int frameLeft() {
        return HORIZONTAL_MARGIN;
    }

    private int frameRight() {
        // The right edge is at least 310 past the left edge, so on narrow windows the frame
        // extends past the screen instead of shrinking.
        return Math.max(frameLeft() + SETTINGS_MIN_WIDTH, width - HORIZONTAL_MARGIN);
    }

    private int frameWidth() {
        return Math.max(SETTINGS_MIN_WIDTH, frameRight() - frameLeft());
    }

    private int frameBottom() {
        // The frame is at least tall enough for the header, the tab row, the card and one more tab
        // height; on taller windows it reaches 1 pixel above the bottom.
        return Math.max(FRAME_TOP + HEADER_HEIGHT + TAB_HEIGHT + settingsPanelHeight() + TAB_HEIGHT, height - FRAME_BOTTOM_MARGIN);
    }

    private int frameHeight() {
        return frameBottom() - FRAME_TOP;
    }

    private int tabTop() {
        return FRAME_TOP + HEADER_HEIGHT + 4;
    }

    private int tabX() {
        return frameLeft() + BODY_PADDING;
    }

    private int tabWidth() {
        // A fifth of the frame width, clamped to 112–132; for example a frame width of 600 gives
        // 120.
        return Math.min(132, Math.max(112, frameWidth() / 5));
    }

    private int bodyTop() {
        // With the current constants the body starts at 1 + 20 + 4 + 16 + 5 = 46.
        return tabTop() + TAB_HEIGHT + 5;
    }

    private int settingsPanelHeight() {
        return usesTwoColumnLayout() ? TWO_COLUMN_SETTINGS_PANEL_HEIGHT : ONE_COLUMN_SETTINGS_PANEL_HEIGHT;
    }

    private int settingsPanelWidth() {
        // The card fills the frame minus padding, kept within 310–520, and settingsPanelX centres
        // it.
        final int maximumAvailable = Math.max(SETTINGS_MIN_WIDTH, frameWidth() - (BODY_PADDING * 2));
        return Math.min(SETTINGS_MAX_WIDTH, maximumAvailable);
    }

    private int settingsPanelX() {
        return frameLeft() + (frameWidth() - settingsPanelWidth()) / 2;
    }

    private int settingsPanelY() {
        final int panelHeight = settingsPanelHeight();
        final int availableBodyHeight = Math.max(panelHeight, frameBottom() - bodyTop() - BODY_PADDING);
        // Places the card a third of the way down the spare body height, at least BODY_PADDING;
        // for example height 300 in two-column mode gives available 249, (249 - 140) / 3 = 36, so
        // y = 82.
        return bodyTop() + Math.max(BODY_PADDING, (availableBodyHeight - panelHeight) / 3);
    }

    @FunctionalInterface
    private interface ToggleSetter {
        void set(boolean value);
    }
}
