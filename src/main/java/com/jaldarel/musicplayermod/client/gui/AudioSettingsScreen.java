/*
 * Builds and draws the music player's audio settings screen: a framed header with a static Audio
 * tab label beside a HUD tab button, then a centered card holding the mod volume slider, toggles,
 * cycling buttons and a live effective-volume summary. Each click writes straight to the audio
 * settings service or the adaptive audio controller, then rebuilds every widget from freshly read
 * settings so the labels show the new values. All geometry is recomputed from the current screen
 * width and height on each call. The one-or-two-column choice sets both where widgets go and how
 * tall the card is drawn. Closing returns to the parent screen when there is one.
 */
package com.jaldarel.musicplayermod.client.gui;

import com.jaldarel.musicplayermod.client.adaptiveaudio.AdaptiveAudioController;
import com.jaldarel.musicplayermod.client.adaptiveaudio.AdaptiveAudioSettings;
import com.jaldarel.musicplayermod.client.audio.AudioSettings;
import com.jaldarel.musicplayermod.client.audio.AudioSettingsService;
import com.jaldarel.musicplayermod.client.gui.component.MusicPlayerVolumeSlider;
import com.jaldarel.musicplayermod.client.gui.component.VanillaPanelRenderer;
import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

public final class AudioSettingsScreen extends Screen {

private static final int HORIZONTAL_MARGIN = 1;
private static final int FRAME_TOP = 1;
private static final int FRAME_BOTTOM_MARGIN = 1;
private static final int HEADER_HEIGHT = 20;
private static final int TAB_HEIGHT = 16;
private static final int BODY_PADDING = 4;
private static final int SETTINGS_MAX_WIDTH = 520;
private static final int SETTINGS_MIN_WIDTH = 310;
/**
 * Card heights match the rows buildWidgets stacks from card top + 50: two columns end the Done
 * button at +176 (8 px spare below), one column ends it at +248 (14 px spare).
 */
private static final int TWO_COLUMN_SETTINGS_PANEL_HEIGHT = 184;
private static final int ONE_COLUMN_SETTINGS_PANEL_HEIGHT = 262;
/**
 * Smallest column width at which two columns are used; below it every control takes the full
 * width.
 */
private static final int MIN_TWO_COLUMN_BUTTON_WIDTH = 180;
private static final int SETTINGS_TAB_GAP = 2;
private static final int BUTTON_HEIGHT = 14;
private static final int ROW_GAP = 4;
private static final int COLUMN_GAP = 4;

private static final int TITLE_COLOR = 0xFFFFFFFF;
private static final int PRIMARY_TEXT_COLOR = 0xFFE0E0E0;
private static final int MUTED_TEXT_COLOR = 0xFFA8A8A8;
private static final int SECTION_COLOR = 0xFFFFD070;
private static final int HEADER_BAND_COLOR = 0x70000000;

private final Screen parentScreen;
private final AudioSettingsService audioSettingsService;
private final AdaptiveAudioController adaptiveAudioController;

/**
 * Both services are fetched once here and reused for every rebuild and every frame.
 */
public AudioSettingsScreen(final Screen parentScreen) {
super(Component.literal("Music Player Audio Settings"));
this.parentScreen = parentScreen;
this.audioSettingsService = MusicPlayerClientServices.audioSettingsService();
this.adaptiveAudioController = MusicPlayerClientServices.adaptiveAudioController();
}

@Override
protected void init() {
buildWidgets();
}

@Override
public boolean isPauseScreen() {
// Pauses only when opened from a MusicPlayerScreen that asks to keep its pause state; with any
// other parent or none, the game keeps running.
return this.parentScreen instanceof final MusicPlayerScreen musicPlayerScreen
    && musicPlayerScreen.preservesParentPauseState();
}

// The base render draws this once and then the widgets, so they sit on top of the frame and the
// card, which a second fill would dim.
@Override
public void renderBackground(
    final GuiGraphics graphics,
    final int mouseX,
    final int mouseY,
    final float delta
) {
graphics.fill(0, 0, this.width, this.height, 0x8A000000);

renderFrame(graphics);
renderSettingsCard(graphics);
}

@Override
public void onClose() {
// Without a parent or client, falls back to the default close.
if (this.parentScreen != null && this.minecraft != null) {
    this.minecraft.setScreen(this.parentScreen);
    return;
}

super.onClose();
}

/**
 * Clears all widgets first, because it runs both from init and after every toggle or cycle click;
 * without the clear, each click would stack a second set of buttons.
 */
private void buildWidgets() {
this.clearWidgets();
addSettingsTabs();

final AudioSettings settings = this.audioSettingsService.settings();
final AdaptiveAudioSettings adaptiveSettings = this.adaptiveAudioController.settings();

final int x = settingsPanelX() + BODY_PADDING + 8;
// x is inset 12 px from the card's left edge, so subtracting 24 leaves matching 12 px margins on
// both sides.
final int buttonWidth = settingsPanelWidth() - BODY_PADDING * 6;
// The 50 px offset keeps clear of the heading, hint and summary lines that renderSettingsCard
// draws at +12, +26 and +36.
int y = settingsPanelY() + 50;

this.addRenderableWidget(new MusicPlayerVolumeSlider(
    x,
    y,
    buttonWidth,
    BUTTON_HEIGHT,
    settings.modVolume(),
    this.audioSettingsService::setModVolume
));

y += BUTTON_HEIGHT + ROW_GAP;

if (usesTwoColumnLayout()) {
    y = addTwoColumnControls(x, y, buttonWidth, settings, adaptiveSettings);
} else {
    y = addSingleColumnControls(x, y, buttonWidth, settings, adaptiveSettings);
}

y += ROW_GAP;

addToggle(
    x,
    y,
    buttonWidth,
    "Environmental DSP",
    adaptiveSettings.environmentEffectsEnabled(),
    this.adaptiveAudioController::setEnvironmentEffectsEnabled
);

// A double gap sets the Done button apart from the settings rows.
y += BUTTON_HEIGHT + ROW_GAP * 2;

this.addRenderableWidget(new MusicPlayerButton(
    x,
    y,
    buttonWidth,
    BUTTON_HEIGHT,
    Component.literal("Done"),
    ignored -> onClose(),
    MusicPlayerButton.Tone.PRIMARY
));
}

/**
 * Lays out four rows of paired controls and returns the y just below the last row, so the caller
 * can continue stacking.
 */
private int addTwoColumnControls(
    final int x,
    final int startY,
    final int buttonWidth,
    final AudioSettings settings,
    final AdaptiveAudioSettings adaptiveSettings
) {
int y = startY;
// Example: a 520 px card gives buttonWidth 496, so each column is (496 - 4) / 2 = 246 and the
// right column starts at x + 250.
final int columnWidth = (buttonWidth - COLUMN_GAP) / 2;
final int rightColumnX = x + columnWidth + COLUMN_GAP;

addToggle(
    x,
    y,
    columnWidth,
    "Follow Minecraft Music",
    settings.followMinecraftMusicVolume(),
    this.audioSettingsService::setFollowMinecraftMusicVolume
);

addToggle(
    rightColumnX,
    y,
    columnWidth,
    "Pause When Unfocused",
    settings.pauseWhenUnfocused(),
    this.audioSettingsService::setPauseWhenUnfocused
);

y += BUTTON_HEIGHT + ROW_GAP;

addToggle(
    x,
    y,
    columnWidth,
    "Pause When Game Pauses",
    settings.pauseWhenGamePaused(),
    this.audioSettingsService::setPauseWhenGamePaused
);

addToggle(
    rightColumnX,
    y,
    columnWidth,
    "Suppress Vanilla Music",
    settings.suppressVanillaMusicWhilePlaying(),
    this.audioSettingsService::setSuppressVanillaMusicWhilePlaying
);

y += BUTTON_HEIGHT + ROW_GAP;

addToggle(
    x,
    y,
    columnWidth,
    "Gameplay Ducking",
    adaptiveSettings.enabled(),
    this.adaptiveAudioController::setEnabled
);

// The label and the next value both use the snapshot read when this build ran; that is enough
// because every click rebuilds with fresh values.
addCycle(
    rightColumnX,
    y,
    columnWidth,
    "Ducking Minimum: " + percent(adaptiveSettings.duckingFloor()),
    () -> this.adaptiveAudioController.setDuckingFloor(
        nextFloor(adaptiveSettings.duckingFloor())
    )
);

y += BUTTON_HEIGHT + ROW_GAP;

// Attack steps through 60, 120, 220 and 360 ms, then wraps back to 60.
addCycle(
    x,
    y,
    columnWidth,
    "Ducking Attack: " + adaptiveSettings.duckingAttackMillis() + " ms",
    () -> this.adaptiveAudioController.setDuckingAttackMillis(
        nextDuration(
            adaptiveSettings.duckingAttackMillis(),
            new int[] {60, 120, 220, 360}
        )
    )
);

addCycle(
    rightColumnX,
    y,
    columnWidth,
    "Ducking Release: " + adaptiveSettings.duckingReleaseMillis() + " ms",
    () -> this.adaptiveAudioController.setDuckingReleaseMillis(
        nextDuration(
            adaptiveSettings.duckingReleaseMillis(),
            new int[] {350, 700, 1100, 1600}
        )
    )
);

return y + BUTTON_HEIGHT;
}

/**
 * Stacks the same eight controls one per row at full width, so the labels can be longer; returns
 * the y below the last row.
 */
private int addSingleColumnControls(
    final int x,
    final int startY,
    final int buttonWidth,
    final AudioSettings settings,
    final AdaptiveAudioSettings adaptiveSettings
) {
int y = startY;

addToggle(
    x,
    y,
    buttonWidth,
    "Follow Minecraft Music Volume",
    settings.followMinecraftMusicVolume(),
    this.audioSettingsService::setFollowMinecraftMusicVolume
);

y += BUTTON_HEIGHT + ROW_GAP;

addToggle(
    x,
    y,
    buttonWidth,
    "Pause When Unfocused",
    settings.pauseWhenUnfocused(),
    this.audioSettingsService::setPauseWhenUnfocused
);

y += BUTTON_HEIGHT + ROW_GAP;

addToggle(
    x,
    y,
    buttonWidth,
    "Pause When Game Pauses",
    settings.pauseWhenGamePaused(),
    this.audioSettingsService::setPauseWhenGamePaused
);

y += BUTTON_HEIGHT + ROW_GAP;

addToggle(
    x,
    y,
    buttonWidth,
    "Suppress Vanilla Music While Playing",
    settings.suppressVanillaMusicWhilePlaying(),
    this.audioSettingsService::setSuppressVanillaMusicWhilePlaying
);

y += BUTTON_HEIGHT + ROW_GAP;

addToggle(
    x,
    y,
    buttonWidth,
    "Gameplay Audio Ducking",
    adaptiveSettings.enabled(),
    this.adaptiveAudioController::setEnabled
);

y += BUTTON_HEIGHT + ROW_GAP;

addCycle(
    x,
    y,
    buttonWidth,
    "Ducking Minimum: " + percent(adaptiveSettings.duckingFloor()),
    () -> this.adaptiveAudioController.setDuckingFloor(
        nextFloor(adaptiveSettings.duckingFloor())
    )
);

y += BUTTON_HEIGHT + ROW_GAP;

addCycle(
    x,
    y,
    buttonWidth,
    "Ducking Attack: " + adaptiveSettings.duckingAttackMillis() + " ms",
    () -> this.adaptiveAudioController.setDuckingAttackMillis(
        nextDuration(
            adaptiveSettings.duckingAttackMillis(),
            new int[] {60, 120, 220, 360}
        )
    )
);

y += BUTTON_HEIGHT + ROW_GAP;

addCycle(
    x,
    y,
    buttonWidth,
    "Ducking Release: " + adaptiveSettings.duckingReleaseMillis() + " ms",
    () -> this.adaptiveAudioController.setDuckingReleaseMillis(
        nextDuration(
            adaptiveSettings.duckingReleaseMillis(),
            new int[] {350, 700, 1100, 1600}
        )
    )
);

return y + BUTTON_HEIGHT;
}

/**
 * Example: a 520 px card leaves 496 usable and (496 - 4) / 2 = 246 ≥ 180, so two columns. The card
 * must be at least 388 px wide, which needs a screen of at least 398 px; the 310 px minimum card
 * gives 141 and falls back to one column.
 */
private boolean usesTwoColumnLayout() {
final int usableWidth = settingsPanelWidth() - BODY_PADDING * 6;
return (usableWidth - COLUMN_GAP) / 2 >= MIN_TWO_COLUMN_BUTTON_WIDTH;
}

/**
 * Only the HUD tab is a button; the Audio tab is drawn as a static panel by renderFrame at tabX,
 * and this button sits just to its right with the same width.
 */
private void addSettingsTabs() {
final int audioTabWidth = tabWidth();
final int hudTabX = tabX() + audioTabWidth + SETTINGS_TAB_GAP;

this.addRenderableWidget(new MusicPlayerButton(
    hudTabX,
    tabTop(),
    audioTabWidth,
    TAB_HEIGHT,
    Component.literal("HUD Settings"),
    ignored -> openHudSettings(),
    MusicPlayerButton.Tone.TAB
));
}

private void openHudSettings() {
if (this.minecraft != null) {
    // Passes this screen's parent on, so closing the HUD screen returns there rather than here.
    this.minecraft.setScreen(new HudSettingsScreen(this.parentScreen));
}
}

/**
 * Labels the button "label: ON" or "label: OFF". A click writes the inverse of the value captured
 * at build time, then rebuilds so the label flips.
 */
private void addToggle(
    final int x,
    final int y,
    final int width,
    final String label,
    final boolean enabled,
    final ToggleSetter setter
) {
final String state = enabled ? "ON" : "OFF";

this.addRenderableWidget(new MusicPlayerButton(
    x,
    y,
    width,
    BUTTON_HEIGHT,
    Component.literal(label + ": " + state),
    ignored -> {
        setter.set(!enabled);
        buildWidgets();
    },
    MusicPlayerButton.Tone.SECONDARY
));
}

/**
 * The caller's Runnable applies the change; the rebuild afterwards refreshes the label from the
 * new settings.
 */
private void addCycle(
    final int x,
    final int y,
    final int width,
    final String label,
    final Runnable onClick
) {
this.addRenderableWidget(new MusicPlayerButton(
    x,
    y,
    width,
    BUTTON_HEIGHT,
    Component.literal(label),
    ignored -> {
        onClick.run();
        buildWidgets();
    },
    MusicPlayerButton.Tone.SECONDARY
));
}

private static String percent(final float value) {
// Example: 0.35 becomes "35%".
return Math.round(value * 100.0F) + "%";
}

/**
 * Steps 0.20 → 0.35 → 0.50 → 0.65 and wraps back to 0.20. A stored value matching none of them,
 * such as 0.40, restarts at 0.20.
 */
private static float nextFloor(final float current) {
final float[] values = {0.20F, 0.35F, 0.50F, 0.65F};

// Tolerant comparison: stored floats may not match the literals exactly.
for (int index = 0; index < values.length; index++) {
    if (Math.abs(values[index] - current) < 0.001F) {
        return values[(index + 1) % values.length];
    }
}

return values[0];
}

/**
 * Needs an exact match; the last entry wraps to the first, and any value not in the list also
 * restarts at the first entry.
 */
private static int nextDuration(final int current, final int[] values) {
for (int index = 0; index < values.length; index++) {
    if (values[index] == current) {
        return values[(index + 1) % values.length];
    }
}

return values[0];
}

private void renderFrame(final GuiGraphics graphics) {
final int left = frameLeft();
final int right = frameRight();

VanillaPanelRenderer.drawPanel(
    graphics,
    left,
    FRAME_TOP,
    frameWidth(),
    frameHeight()
);

// A dark band behind the tab row reaches 2 px above and below the tabs, inside the frame's 1 px
// border.
graphics.fill(
    left + 1,
    tabTop() - 2,
    right - 1,
    tabTop() + TAB_HEIGHT + 2,
    HEADER_BAND_COLOR
);

// Separator drawn along the frame's bottom edge.
graphics.hLine(left + 1, right - 2, frameBottom(), 0xFF707070);

final int headerTextY = 9;

graphics.drawString(
    this.font,
    "Music Player",
    left + BODY_PADDING,
    headerTextY,
    TITLE_COLOR
);

graphics.drawString(
    this.font,
    "Audio Settings",
    left + 142,
    headerTextY,
    PRIMARY_TEXT_COLOR
);

final int audioTabWidth = tabWidth();
final int audioTabX = tabX();

VanillaPanelRenderer.drawPanel(
    graphics,
    audioTabX,
    tabTop(),
    audioTabWidth,
    TAB_HEIGHT
);

// Centers the label horizontally in the tab panel; the vertical offset below is clamped so a font
// taller than the tab is never drawn above it.
final int labelX =
    audioTabX + (audioTabWidth - this.font.width("Audio Settings")) / 2;

graphics.drawString(
    this.font,
    "Audio Settings",
    labelX,
    tabTop() + Math.max(0, (TAB_HEIGHT - font.lineHeight) / 2),
    SECTION_COLOR
);
}

private void renderSettingsCard(final GuiGraphics graphics) {
final int x = settingsPanelX();
final int y = settingsPanelY();
final int width = settingsPanelWidth();

VanillaPanelRenderer.drawPanel(
    graphics,
    x,
    y,
    width,
    settingsPanelHeight()
);

graphics.drawString(
    this.font,
    "Audio & Adaptive Settings",
    x + BODY_PADDING + 8,
    y + BODY_PADDING + 8,
    SECTION_COLOR
);

graphics.drawString(
    this.font,
    "Changes apply immediately and save automatically.",
    x + BODY_PADDING + 8,
    y + BODY_PADDING + 22,
    MUTED_TEXT_COLOR
);

// The summary line at +36 sits between the hint line and the first widget at +50.
renderLiveVolumeSummary(graphics, x + BODY_PADDING + 8, y + BODY_PADDING + 32);
}

/**
 * Runs on every frame and reads the settings each time, so the text follows slider drags as they
 * happen. When no client is available, the Minecraft music volume is treated as 1.0. The effective
 * figure comes from AudioSettings.effectiveVolume; the breakdown is shown only while following
 * Minecraft music volume is on.
 */
private void renderLiveVolumeSummary(
    final GuiGraphics graphics,
    final int x,
    final int y
) {
final AudioSettings settings = this.audioSettingsService.settings();
final float minecraftMusicVolume = this.minecraft == null
    ? 1.0F
    : this.minecraft.options.getSoundSourceVolume(SoundSource.MUSIC);

final int playerPercent = Math.round(settings.modVolume() * 100.0F);
final int minecraftPercent = Math.round(minecraftMusicVolume * 100.0F);
final int effectivePercent = Math.round(
    settings.effectiveVolume(minecraftMusicVolume) * 100.0F
);

final String summary = settings.followMinecraftMusicVolume()
    ? "Effective output: "
    + effectivePercent
    + "% (Player "
    + playerPercent
    + "% x Minecraft Music "
    + minecraftPercent
    + "%)"
    : "Effective output: "
    + effectivePercent
    + "% (Player volume only)";

graphics.drawString(this.font, summary, x, y, MUTED_TEXT_COLOR);
}

private int frameLeft() {
return HORIZONTAL_MARGIN;
}

private int frameRight() {
// Keeps the frame at least 310 px wide even on very narrow windows, where it may run past the
// right edge of the screen.
return Math.max(frameLeft() + SETTINGS_MIN_WIDTH, this.width - HORIZONTAL_MARGIN);
}

private int frameWidth() {
return Math.max(SETTINGS_MIN_WIDTH, frameRight() - frameLeft());
}

private int frameBottom() {
// The frame must hold the header, tab row, card and 16 px. Example: two columns need 1 + 20 + 16 +
// 184 + 16 = 237, so on a 240 px tall screen the 239 from the screen height wins.
return Math.max(FRAME_TOP + HEADER_HEIGHT + TAB_HEIGHT + settingsPanelHeight() + 16, this.height - FRAME_BOTTOM_MARGIN);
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
// A fifth of the frame width, clamped to 112..132. Example: a 638 px frame gives 127.
return Math.min(132, Math.max(112, frameWidth() / 5));
}

private int bodyTop() {
// tabTop is 25 and bodyTop is 46 at all screen sizes.
return tabTop() + TAB_HEIGHT + 5;
}

private int settingsPanelHeight() {
return usesTwoColumnLayout()
    ? TWO_COLUMN_SETTINGS_PANEL_HEIGHT
    : ONE_COLUMN_SETTINGS_PANEL_HEIGHT;
}

private int settingsPanelWidth() {
// Example: an 854 px screen gives a 852 px frame and 844 available, capped at 520; narrow screens
// still get 310.
final int maximumAvailable = Math.max(SETTINGS_MIN_WIDTH, frameWidth() - BODY_PADDING * 2);
return Math.min(SETTINGS_MAX_WIDTH, maximumAvailable);
}

private int settingsPanelX() {
// Centers the card horizontally within the frame.
return frameLeft() + (frameWidth() - settingsPanelWidth()) / 2;
}

/**
 * Puts a third of the spare body height above the card, with at least BODY_PADDING. Example: a 480
 * px tall screen with two columns gives 479 - 46 - 4 = 429 available and 245 spare, so the card
 * starts at 46 + 81 = 127.
 */
private int settingsPanelY() {
final int panelHeight = settingsPanelHeight();
final int availableBodyHeight = Math.max(
    panelHeight,
    frameBottom() - bodyTop() - BODY_PADDING
);

return bodyTop() + Math.max(BODY_PADDING, (availableBodyHeight - panelHeight) / 3);
}

/**
 * Primitive boolean setter, so the service and controller setters can be passed as method
 * references.
 */
@FunctionalInterface
private interface ToggleSetter {

void set(boolean value);

}

}
