/*
 * Compact player panel that keeps the game running, placed at the corner given by the mini-player
 * config anchor, which is read again on every position call. init creates six icon buttons and
 * keeps them only in foregroundButtons, not as screen widgets, so this class renders them and
 * forwards clicks to them itself. render draws only the background. The public renderForeground
 * draws the panel, a scrolling title, a progress bar and the buttons at a raised depth. tick
 * enables the transport buttons only while a session is playing or paused, and swaps the
 * pause/play icon.
 */
package com.jaldarel.musicplayermod.client.gui;

import com.jaldarel.musicplayermod.client.gui.component.MarqueeTextRenderer;
import com.jaldarel.musicplayermod.client.gui.component.VanillaIconButton;
import com.jaldarel.musicplayermod.client.gui.component.VanillaPanelRenderer;
import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerConfig;
import com.jaldarel.musicplayermod.client.overlay.NowPlayingOverlaySnapshot;
import com.jaldarel.musicplayermod.client.overlay.VinylAnimationState;
import com.jaldarel.musicplayermod.client.service.InGameMusicControls;
import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.mojang.blaze3d.systems.RenderSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Pause-free foreground mini-player with persisted HUD placement.
 *
 * <p>Content is drawn by {@link #renderForeground} at a raised depth.</p>
 */
public final class MiniPlayerScreen extends Screen {
    private static final int PANEL_WIDTH = 190;
    private static final int PANEL_HEIGHT = 58;
    private static final int PANEL_EDGE_MARGIN = 2;
    /**
     * Bottom anchors sit this far above the screen bottom instead of PANEL_EDGE_MARGIN.
     */
    private static final int BOTTOM_HOTBAR_SAFE_INSET = 28;
    private static final int BUTTON_SIZE = 14;
    private static final int BUTTON_GAP = 2;
    /**
     * Depth added in renderForeground so the panel and buttons draw in front of content at lower
     * depth.
     */
    private static final float FOREGROUND_Z = 1000.0F;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int MUTED_COLOR = 0xFFA8A8A8;
    private static final int PROGRESS_RAIL = 0xFF536270;
    private static final int PROGRESS_RAIL_HIGHLIGHT = 0xFF8DA0B3;
    private static final int PROGRESS_FILL = 0xFF8CEB8C;

    private final Screen parentScreen;
    /**
     * These buttons are never registered as widgets, so rendering and clicks must go through this
     * list.
     */
    private final List<VanillaIconButton> foregroundButtons = new ArrayList<>(6);
    private VanillaIconButton previousButton;
    private VanillaIconButton pauseButton;
    private VanillaIconButton nextButton;
    private VanillaIconButton stopButton;

    public MiniPlayerScreen() {
        this(null);
    }

    public MiniPlayerScreen(final Screen parentScreen) {
        super(Component.translatable("screen.jaldarel.mini_player"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is re-initialised, for example on resize, so the
        // list is emptied to avoid keeping stale buttons.
        foregroundButtons.clear();
        final int panelX = panelX();
        final int controlsY = panelY() + 38;
        final InGameMusicControls controls = MusicPlayerClientServices.inGameMusicControls();
        // The six buttons start at x offsets 6, 22, 38, 54, 70 and 86, and the last ends at 100,
        // well inside the 190-wide panel; the row at +38 ends at 52, inside the 58-pixel height.
        int x = panelX + 6;

        previousButton = addForegroundButton(
                x,
                controlsY,
                VanillaIconButton.Icon.PREVIOUS,
                Component.literal("Previous track"),
                ignored -> controls.previous().exceptionally(failure -> null)
        );
        x += BUTTON_SIZE + BUTTON_GAP;

        pauseButton = addForegroundButton(
                x,
                controlsY,
                playbackIcon(),
                Component.literal("Pause / Resume"),
                ignored -> controls.togglePauseResume().exceptionally(failure -> null)
        );
        x += BUTTON_SIZE + BUTTON_GAP;

        nextButton = addForegroundButton(
                x,
                controlsY,
                VanillaIconButton.Icon.NEXT,
                Component.literal("Next track"),
                ignored -> controls.next().exceptionally(failure -> null)
        );
        x += BUTTON_SIZE + BUTTON_GAP;

        stopButton = addForegroundButton(
                x,
                controlsY,
                VanillaIconButton.Icon.STOP,
                Component.literal("Stop playback"),
                ignored -> controls.stop().exceptionally(failure -> null)
        );
        x += BUTTON_SIZE + BUTTON_GAP;

        addForegroundButton(
                x,
                controlsY,
                VanillaIconButton.Icon.SETTINGS,
                Component.literal("Open Music Player"),
                ignored -> minecraft.setScreen(new MusicPlayerScreen(this))
        );
        x += BUTTON_SIZE + BUTTON_GAP;

        addForegroundButton(x, controlsY, VanillaIconButton.Icon.CLOSE, Component.literal("Close Mini Player"), ignored -> onClose());
    }

    @Override
    public void tick() {
        super.tick();
        // The session snapshot counts as active only in PLAYING or PAUSED; no session at all
        // counts as inactive.
        final boolean active = MusicPlayerClientServices.playerService().currentSession()
                .map(snapshot -> snapshot.state() == PlaybackState.PLAYING || snapshot.state() == PlaybackState.PAUSED)
                .orElse(false);
        // The button fields stay null until init has run, so each one is checked.
        if (previousButton != null) {
            previousButton.active = active;
        }
        if (pauseButton != null) {
            pauseButton.active = active;
            // The icon is refreshed every tick so it follows playback changes made outside this
            // screen.
            pauseButton.setIcon(playbackIcon());
        }
        if (nextButton != null) {
            nextButton.active = active;
        }
        if (stopButton != null) {
            stopButton.active = active;
        }
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Widgets are drawn by renderForeground, not here.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // super.render is not called, so nothing else is drawn here; the buttons are not
        // registered widgets in any case.
        graphics.flush();
    }

    public void renderForeground(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        Objects.requireNonNull(graphics, "graphics");
        // Blending is enabled and the shader colour reset, so the panel and buttons draw with
        // normal alpha whatever state was left before.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, FOREGROUND_Z);
        try {
            renderMiniPlayerContent(graphics, mouseX, mouseY, partialTick);
            graphics.flush();
        } finally {
            graphics.pose().popPose();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
        }
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // The first foreground button that handles the click consumes it; only unhandled clicks
        // reach the base screen.
        for (final VanillaIconButton foregroundButton : foregroundButtons) {
            if (foregroundButton.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private VanillaIconButton addForegroundButton(
            final int x,
            final int y,
            final VanillaIconButton.Icon icon,
            final Component label,
            final Button.OnPress onPress
    ) {
        final VanillaIconButton result = VanillaIconButton.iconOnly(x, y, BUTTON_SIZE, icon, label, onPress);
        result.clearTooltip();
        // Registering here is what makes the button rendered and clickable, since it never becomes
        // a screen widget.
        foregroundButtons.add(result);
        return result;
    }

    private void renderMiniPlayerContent(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        final int x = panelX();
        final int y = panelY();
        VanillaPanelRenderer.drawOpaquePanel(graphics, x, y, PANEL_WIDTH, PANEL_HEIGHT);

        final NowPlayingOverlaySnapshot snapshot =
                MusicPlayerClientServices.nowPlayingOverlayController().snapshot(System.nanoTime());
        // A snapshot in its STOPPING animation counts as inactive, so the idle text and muted
        // colours show while it winds down.
        final boolean active = snapshot.visible() && snapshot.animationState() != VinylAnimationState.STOPPING;
        final int contentX = x + 6;
        final int contentRight = x + PANEL_WIDTH - 6;
        final String title = active ? snapshot.title() : "No music playing";
        MarqueeTextRenderer.draw(graphics, font, title, contentX, y + 5, contentRight - contentX,
                active ? TEXT_COLOR : MUTED_COLOR, System.currentTimeMillis(), true);

        final String elapsed = active ? formatTime(snapshot.position()) : "0:00";
        final String total = active && snapshot.duration().isPresent()
                ? formatTime(snapshot.duration().get())
                : "--:--";
        final int elapsedWidth = font.width(elapsed);
        final int totalWidth = font.width(total);
        final int timingGap = 4;
        // The elapsed text sits left of the bar and the total text right of it, each with a
        // 4-pixel gap.
        final int barX = contentX + elapsedWidth + timingGap;
        final int barRight = contentRight - totalWidth - timingGap;
        int barWidth = Math.max(24, barRight - barX);
        // Together these two lines give barRight - barX, and never less than 1; for example a
        // 178-wide content area with both labels 20 wide gives 178 - 48 = 130.
        barWidth = Math.min(barWidth, Math.max(1, contentRight - totalWidth - timingGap - barX));
        final int barY = y + 25;
        // The total label follows the bar, so it ends at contentRight whenever the bar width is
        // not forced up to 1.
        final int totalX = barX + barWidth + timingGap;
        final int timingColor = active ? TEXT_COLOR : MUTED_COLOR;
        graphics.drawString(font, elapsed, contentX, barY - 3, timingColor, true);
        graphics.fill(barX, barY, barX + barWidth, barY + 4, PROGRESS_RAIL);
        graphics.hLine(barX, barX + barWidth - 1, barY, PROGRESS_RAIL_HIGHLIGHT);
        if (active && snapshot.duration().isPresent()) {
            // The duration is floored at 1 ms to avoid dividing by zero, and the fraction is
            // clamped to 0–1; for example 90 s of 180 s on a 130-wide bar fills 65 pixels.
            final double durationMillis = Math.max(1.0D, snapshot.duration().get().toMillis());
            final double fraction = Math.max(0.0D, Math.min(1.0D, snapshot.position().toMillis() / durationMillis));
            final int filled = (int) Math.round(barWidth * fraction);
            // A zero-width fill is skipped because the fill would have no width.
            if (filled > 0) {
                graphics.fill(barX, barY + 1, barX + filled, barY + 4, PROGRESS_FILL);
            }
        }
        graphics.drawString(font, total, totalX, barY - 3, timingColor, true);

        // The buttons are drawn inside the same pushed pose, so they share the raised depth with
        // the panel.
        for (final VanillaIconButton foregroundButton : foregroundButtons) {
            foregroundButton.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void onClose() {
        // With the no-argument constructor the parent is null, and setScreen(null) closes the
        // screen and returns to the game.
        Objects.requireNonNull(this.minecraft, "minecraft").setScreen(parentScreen);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int panelX() {
        return switch (miniPlayerConfig().anchor()) {
            case TOP_LEFT, BOTTOM_LEFT -> PANEL_EDGE_MARGIN;
            // Right anchors sit against the right edge, but never left of PANEL_EDGE_MARGIN on
            // windows narrower than the panel.
            case TOP_RIGHT, BOTTOM_RIGHT -> Math.max(PANEL_EDGE_MARGIN, width - PANEL_WIDTH - PANEL_EDGE_MARGIN);
        };
    }

    private int panelY() {
        return switch (miniPlayerConfig().anchor()) {
            case TOP_LEFT, TOP_RIGHT -> PANEL_EDGE_MARGIN;
            // Bottom anchors leave BOTTOM_HOTBAR_SAFE_INSET below the panel, but never go above
            // PANEL_EDGE_MARGIN on short windows.
            case BOTTOM_LEFT, BOTTOM_RIGHT -> Math.max(
                    PANEL_EDGE_MARGIN,
                    height - PANEL_HEIGHT - BOTTOM_HOTBAR_SAFE_INSET
            );
        };
    }

    private static MiniPlayerConfig miniPlayerConfig() {
        // Read fresh on every call, so an anchor change takes effect on the next frame without
        // re-initialising the screen.
        return MusicPlayerClientServices.miniPlayerConfigService().config();
    }

    private static VanillaIconButton.Icon playbackIcon() {
        // PAUSE is shown only while PLAYING; paused, stopped or no session show PLAY.
        return MusicPlayerClientServices.playerService().currentSession()
                .map(snapshot -> snapshot.state() == PlaybackState.PLAYING
                        ? VanillaIconButton.Icon.PAUSE
                        : VanillaIconButton.Icon.PLAY)
                .orElse(VanillaIconButton.Icon.PLAY);
    }

    private static String formatTime(final Duration duration) {
        // Negative durations show as 0:00, and minutes are not split into hours, for example 125 s
        // gives "2:05" and 3725 s gives "62:05".
        final long seconds = Math.max(0L, duration.toSeconds());
        return (seconds / 60L) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L);
    }
}
