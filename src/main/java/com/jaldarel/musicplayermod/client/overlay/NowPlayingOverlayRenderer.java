/*
 * Draws the now-playing panel on two surfaces: a docked in-world panel placed from the overlay
 * config, and a compact title-and-progress bar at the top of the pause menu. Each frame samples a
 * snapshot from the controller with System.nanoTime and checks the visibility policy for that
 * surface. It then turns the snapshot's transition state into a vertical slide offset and an alpha
 * that every colour and shader tint is scaled by. The in-world panel draws its background,
 * optional vinyl art in one of three styles, a marquee title, a progress rail and a time label.
 * Textured draws set the shader colour for fading and reset it to opaque white afterward so later
 * GUI rendering is not tinted.
 */
package com.jaldarel.musicplayermod.client.overlay;

import com.jaldarel.musicplayermod.client.gui.MiniPlayerScreen;
import com.jaldarel.musicplayermod.client.gui.component.MarqueeTextRenderer;
import com.jaldarel.musicplayermod.client.thumbnail.ThumbnailAspectFit;
import com.jaldarel.musicplayermod.client.thumbnail.ThumbnailService;
import com.jaldarel.musicplayermod.client.thumbnail.ThumbnailTexture;
import com.mojang.blaze3d.systems.RenderSystem;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Holds no mutable state of its own; everything drawn comes from the controller snapshot, the
 * config service and the thumbnail service, read again on each call.
 */
public final class NowPlayingOverlayRenderer {
    /**
     * Size of the in-world panel; resolvePosition uses it to keep the whole panel inside the
     * screen margins.
     */
    public static final int PANEL_WIDTH = 124;
    public static final int PANEL_HEIGHT = 34;
    /**
     * Width of the pause-menu bar, which is centred horizontally and also bounds the title marquee
     * and the time row.
     */
    public static final int PAUSE_PANEL_WIDTH = 190;
    public static final int PAUSE_PANEL_TOP = 0;
    public static final int PAUSE_TRANSPORT_TOP = 21;

    private static final int HORIZONTAL_MARGIN = 2;
    private static final int TOP_MARGIN = 0;
    private static final int BOTTOM_MARGIN = 2;
    /**
     * A custom vinyl sprite sheet stacks frames of 96x64 source pixels vertically; each frame is
     * drawn scaled to 32x22, and the anchor point (42,33) in a source frame is placed on the
     * target anchor.
     */
    private static final int VINYL_DRAW_WIDTH = 32;
    private static final int VINYL_DRAW_HEIGHT = 22;
    private static final int VINYL_ANCHOR_X = 42;
    private static final int VINYL_ANCHOR_Y = 33;
    private static final int TEXTURE_FRAME_WIDTH = 96;
    private static final int TEXTURE_FRAME_HEIGHT = 64;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int TIME_COLOR = 0xFFF2F7FC;
    private static final int PROGRESS_RAIL = 0xB34E6579;          // ~70% alpha
    private static final int PROGRESS_RAIL_HIGHLIGHT = 0xA5D6E6F5;
    private static final int PROGRESS_FILL = 0xFF91D574;
    private static final int PANEL_FILL = 0x6B8EAECA;
    private static final int PANEL_INNER = 0x2B41647E;
    private static final int PANEL_HIGHLIGHT = 0xCFE5F4FF;
    private static final int PANEL_BORDER = 0xA64B647B;
    private static final int DIVIDER_COLOR = 0x75536D85;
    /**
     * Pixels the panel is offset along its vertical slide direction at the start of an entry or
     * the end of an exit.
     */
    private static final int TRANSITION_DISTANCE = 10;

    /**
     * Sixteen discs; a session's disc is picked by index floorMod(sessionId hash, 16), so
     * reordering this list changes which disc a given session shows.
     */
    private static final List<Item> VANILLA_RECORDS = List.of(
            Items.MUSIC_DISC_13, Items.MUSIC_DISC_CAT, Items.MUSIC_DISC_BLOCKS,
            Items.MUSIC_DISC_CHIRP, Items.MUSIC_DISC_FAR, Items.MUSIC_DISC_MALL,
            Items.MUSIC_DISC_MELLOHI, Items.MUSIC_DISC_STAL, Items.MUSIC_DISC_STRAD,
            Items.MUSIC_DISC_WARD, Items.MUSIC_DISC_11, Items.MUSIC_DISC_WAIT,
            Items.MUSIC_DISC_PIGSTEP, Items.MUSIC_DISC_OTHERSIDE, Items.MUSIC_DISC_5,
            Items.MUSIC_DISC_RELIC);
    /**
     * Sprite sheets for each vinyl animation state; their frame counts are set in textureFor.
     */
    private static final ResourceLocation READY_TEXTURE = texture("vinyl_ready");
    private static final ResourceLocation PLAYING_TEXTURE = texture("vinyl_playing");
    private static final ResourceLocation PAUSED_TEXTURE = texture("vinyl_paused");
    private static final ResourceLocation STOPPING_TEXTURE = texture("vinyl_stopping");

    private final NowPlayingOverlayController controller;
    private final OverlayConfigService configService;
    private final ThumbnailService thumbnailService;

    public NowPlayingOverlayRenderer(NowPlayingOverlayController controller,
                                     OverlayConfigService configService,
                                     ThumbnailService thumbnailService) {
        // Collaborators are checked once here, so the render paths never test them for null.
        this.controller = Objects.requireNonNull(controller, "controller");
        this.configService = Objects.requireNonNull(configService, "configService");
        this.thumbnailService = Objects.requireNonNull(thumbnailService, "thumbnailService");
    }

    /**
     * In-world overlay. Skipped while the pause menu or the mini-player screen
     * is open, and whenever the visibility policy (including vanilla HUD-hide)
     * says so.
     */
    public void render(GuiGraphics graphics) {
        Objects.requireNonNull(graphics, "graphics");
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof PauseScreen || minecraft.screen instanceof MiniPlayerScreen) {
            return;
        }
        OverlayConfig config = configService.config();
        boolean vanillaHudHidden = minecraft.options.hideGui;
        if (!OverlayVisibilityPolicy.shouldRender(
                OverlayRenderSurface.IN_WORLD, config, vanillaHudHidden)) {
            return;
        }

        // A hidden snapshot comes back as null, which ends the frame before anything is drawn.
        NowPlayingOverlaySnapshot snapshot = visibleSnapshot();
        if (snapshot == null) {
            return;
        }
        // The resolved position is the docked location before any transition offset; the
        // configured anchor is also passed on to set the slide direction.
        int[] position = resolvePosition(graphics.guiWidth(), graphics.guiHeight(), config);
        drawOverlay(graphics, snapshot, config, position[0], position[1], config.anchor());
    }

    /**
     * Pause-menu surface: a compact now-playing bar at the top of the screen
     * that obeys the overlay visibility policy.
     */
    public void renderPauseMenu(GuiGraphics graphics) {
        Objects.requireNonNull(graphics, "graphics");
        OverlayConfig config = configService.config();
        // The HUD-hidden flag is passed as false, so this surface is evaluated as if the vanilla
        // HUD were shown.
        if (!OverlayVisibilityPolicy.shouldRender(OverlayRenderSurface.PAUSE_MENU, config, false)) {
            return;
        }
        // Unlike the in-world path, an invisible snapshot is kept so the bar can still show a "No
        // music playing" placeholder.
        NowPlayingOverlaySnapshot snapshot = controller.snapshot(System.nanoTime());
        // A STOPPING snapshot may still be visible during the exit animation;
        // treat it as no playback.
        boolean hasPlayback = snapshot.visible()
                && snapshot.animationState() != VinylAnimationState.STOPPING;
        // With no playback the bar gets no transition and stays fixed and opaque; otherwise
        // TOP_MIDDLE makes it slide vertically as it enters and leaves.
        TransitionVisual transition = hasPlayback
                ? transitionVisual(snapshot, config.animationsEnabled(), OverlayAnchor.TOP_MIDDLE)
                : TransitionVisual.visible();
        // Centres the bar, e.g. a GUI width of 427 gives (427 - 190) / 2 = 118 before the
        // transition offset.
        int x = (graphics.guiWidth() - PAUSE_PANEL_WIDTH) / 2 + transition.offsetX();
        int y = PAUSE_PANEL_TOP + transition.offsetY();
        float alpha = transition.alpha();
        Font font = Minecraft.getInstance().font;
        MarqueeTextRenderer.draw(graphics, font,
                hasPlayback ? snapshot.title() : "No music playing",
                x, y + 2, PAUSE_PANEL_WIDTH, withTextAlpha(TITLE_COLOR, alpha),
                System.currentTimeMillis());
        // Without playback both labels read 0:00; with playback an unknown duration shows --:-- in
        // place of the total.
        String elapsed = hasPlayback ? formatTime(snapshot.position()) : "0:00";
        String total = hasPlayback
                ? snapshot.duration().map(NowPlayingOverlayRenderer::formatTime).orElse("--:--")
                : "0:00";
        int elapsedWidth = font.width(elapsed);
        int totalWidth = font.width(total);
        int rowSpacing = 4;
        int progressX = x + elapsedWidth + rowSpacing;
        // The rail takes whatever width the two labels and two 4 px gaps leave, e.g. labels of 20
        // px each give 190 - 20 - 20 - 8 = 142, but never less than 32 px.
        int progressWidth = Math.max(32, PAUSE_PANEL_WIDTH - elapsedWidth - totalWidth - rowSpacing * 2);
        int progressY = y + 14;
        int totalX = progressX + progressWidth + rowSpacing;
        // Labels start 2 px above the rail's top edge so the text sits beside the 5 px rail.
        graphics.drawString(font, elapsed, x, progressY - 2, withTextAlpha(TIME_COLOR, alpha), true);
        if (hasPlayback) {
            drawProgress(graphics, progressX, progressY, progressWidth,
                    snapshot.position(), snapshot.duration(), alpha);
        } else {
            // A rail with no fill and no pulse, so the placeholder bar does not look like an
            // unknown-length track.
            drawEmptyProgress(graphics, progressX, progressY, progressWidth, alpha);
        }
        graphics.drawString(font, total, totalX, progressY - 2, withTextAlpha(TIME_COLOR, alpha), true);
    }

    /**
     * True when a visible session is playing or paused. STOPPING reports false
     * because it is the exit animation of a session being torn down.
     */
    public boolean hasVisiblePlayback() {
        NowPlayingOverlaySnapshot snapshot = controller.snapshot(System.nanoTime());
        return snapshot.visible() && snapshot.animationState() != VinylAnimationState.STOPPING;
    }

    /**
     * Converts a snapshot that is not visible into null so render can return early.
     */
    private NowPlayingOverlaySnapshot visibleSnapshot() {
        NowPlayingOverlaySnapshot snapshot = controller.snapshot(System.nanoTime());
        return snapshot.visible() ? snapshot : null;
    }

    private void drawOverlay(GuiGraphics graphics,
                             NowPlayingOverlaySnapshot snapshot,
                             OverlayConfig config,
                             int dockedX,
                             int dockedY,
                             OverlayAnchor motionAnchor) {
        // The offset is added after docking and clamping, so a sliding panel can leave the
        // margins, e.g. a top-anchored panel entering at progress 0 starts at y = 0 - 10 = -10.
        TransitionVisual transition = transitionVisual(
                snapshot, config.animationsEnabled(), motionAnchor);
        int x = dockedX + transition.offsetX();
        int y = dockedY + transition.offsetY();
        float alpha = transition.alpha();
        boolean vinylVisible = config.vinylVisible();
        drawPanel(graphics, x, y, alpha, vinylVisible);

        if (vinylVisible) {
            // Each style is placed left of the divider at x + 36: the 16 px vanilla item at
            // (10,9), the custom vinyl anchored at (17,17), and a 30 px thumbnail at (3,3).
            switch (config.vinylStyle()) {
                case VANILLA -> drawVanillaRecord(graphics, snapshot, x + 10, y + 9, alpha);
                case CUSTOM -> drawCustomVinyl(graphics, snapshot, x + 17, y + 17, alpha);
                case THUMBNAIL -> drawTrackThumbnail(graphics, snapshot, x + 3, y + 3, 30, alpha);
            }
        }

        Font font = Minecraft.getInstance().font;
        // With vinyl shown, the text column starts right of the divider and is 124 - 43 = 81 px
        // wide; without it, the column is 114 px wide.
        int textX = vinylVisible ? x + 39 : x + 5;
        int textWidth = vinylVisible ? PANEL_WIDTH - 43 : PANEL_WIDTH - 10;
        MarqueeTextRenderer.draw(graphics, font, snapshot.title(),
                textX, y + 4, textWidth, withTextAlpha(TITLE_COLOR, alpha), System.currentTimeMillis());
        int progressY = y + 16;
        drawProgress(graphics, textX, progressY, textWidth, snapshot.position(), snapshot.duration(), alpha);
        // Reads as elapsed/total, e.g. 65 seconds of a track with no known length gives
        // "1:05/--:--".
        graphics.drawString(font, formatTime(snapshot.position()) + "/"
                        + snapshot.duration().map(NowPlayingOverlayRenderer::formatTime).orElse("--:--"),
                textX, y + 24, withTextAlpha(TIME_COLOR, alpha), false);
    }

    /**
     * ENTERING slides from TRANSITION_DISTANCE out toward the docked spot while fading in; any
     * other non-VISIBLE state reverses that, sliding out while fading. E.g. a top anchor while
     * entering at raw progress 0.5 gives smoothStep 0.5, an offsetY of round(-1 * 10 * 0.5) = -5,
     * and an alpha of 0.5.
     */
    private static TransitionVisual transitionVisual(NowPlayingOverlaySnapshot snapshot,
                                                     boolean transitionsEnabled,
                                                     OverlayAnchor anchor) {
        // With animations off the panel never slides or fades, so a leaving panel stays opaque
        // until the snapshot stops being visible.
        if (!transitionsEnabled || snapshot.transitionState() == OverlayTransitionState.VISIBLE) {
            return TransitionVisual.visible();
        }
        float progress = smoothStep(snapshot.transitionProgress());
        // Horizontal motion is fixed at zero; only top or bottom anchors produce a vertical slide,
        // and other anchors just fade in place.
        int directionX = 0;
        int directionY = anchor.isTop() ? -1 : anchor.isBottom() ? 1 : 0;
        float slideFactor;
        float alpha;
        if (snapshot.transitionState() == OverlayTransitionState.ENTERING) {
            slideFactor = 1.0F - progress;
            alpha = progress;
        } else {
            slideFactor = progress;
            alpha = 1.0F - progress;
        }
        return new TransitionVisual(
                Math.round(directionX * TRANSITION_DISTANCE * slideFactor),
                Math.round(directionY * TRANSITION_DISTANCE * slideFactor),
                alpha);
    }

    /**
     * Eases progress as 3t² - 2t³ after clamping t to [0,1], e.g. 0.25 becomes 0.0625 * 2.5 =
     * 0.15625, so motion starts and ends slowly.
     */
    private static float smoothStep(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * The outer fill is overlaid by the inner fill 1 px in; the highlight lines go on the top and
     * left edges. The border lines on the bottom and right edges are drawn after them, so the
     * bottom-left and top-right corner pixels take the border colour.
     */
    private static void drawPanel(GuiGraphics graphics, int x, int y, float alpha, boolean vinylVisible) {
        graphics.fill(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, withAlpha(PANEL_FILL, alpha));
        graphics.fill(x + 1, y + 1, x + PANEL_WIDTH - 1, y + PANEL_HEIGHT - 1,
                withAlpha(PANEL_INNER, alpha));
        graphics.hLine(x, x + PANEL_WIDTH - 1, y, withAlpha(PANEL_HIGHLIGHT, alpha));
        graphics.vLine(x, y, y + PANEL_HEIGHT - 1, withAlpha(PANEL_HIGHLIGHT, alpha));
        graphics.hLine(x, x + PANEL_WIDTH - 1, y + PANEL_HEIGHT - 1, withAlpha(PANEL_BORDER, alpha));
        graphics.vLine(x + PANEL_WIDTH - 1, y, y + PANEL_HEIGHT - 1, withAlpha(PANEL_BORDER, alpha));
        if (vinylVisible) {
            // A 1 px divider separating the vinyl area from the text column, inset 3 px from the
            // top and bottom.
            graphics.fill(x + 36, y + 3, x + 37, y + PANEL_HEIGHT - 3, withAlpha(DIVIDER_COLOR, alpha));
        }
    }

    /**
     * Same 5 px rail and top highlight as drawProgress, with no fill.
     */
    private static void drawEmptyProgress(GuiGraphics graphics, int x, int y, int width, float alpha) {
        graphics.fill(x, y, x + width, y + 5, withAlpha(PROGRESS_RAIL, alpha));
        graphics.hLine(x, x + width - 1, y, withAlpha(PROGRESS_RAIL_HIGHLIGHT, alpha));
    }

    private static void drawProgress(GuiGraphics graphics, int x, int y, int width,
                                     Duration position, Optional<Duration> duration, float alpha) {
        graphics.fill(x, y, x + width, y + 5, withAlpha(PROGRESS_RAIL, alpha));
        graphics.hLine(x, x + width - 1, y, withAlpha(PROGRESS_RAIL_HIGHLIGHT, alpha));
        // An empty, zero or negative duration counts as unknown length.
        if (duration.isEmpty() || duration.get().isZero() || duration.get().isNegative()) {
            // Unknown length: sweep a pulse across the rail instead of a fill.
            int pulseWidth = Math.max(8, width / 5);
            // The pulse moves 1 px per 8 ms and wraps over width + pulseWidth, starting at
            // -pulseWidth so it slides in from the left. E.g. an 81 px rail gives a 16 px pulse
            // and a 97 px period; the fill is clipped to the rail by the max/min below.
            int pulseStart = (int) ((System.currentTimeMillis() / 8L) % (width + pulseWidth)) - pulseWidth;
            graphics.fill(x + Math.max(0, pulseStart), y + 1,
                    x + Math.min(width, pulseStart + pulseWidth), y + 4, withAlpha(PROGRESS_FILL, alpha));
            return;
        }
        // A duration under one millisecond truncates to 0 ms, so it is floored at 1 to avoid
        // dividing by zero.
        long durationMillis = Math.max(1L, duration.get().toMillis());
        // A position past the end clamps to a full bar, e.g. 30 s of 120 s on an 81 px rail fills
        // round(20.25) = 20 px.
        float ratio = Math.max(0.0F, Math.min(1.0F, position.toMillis() / (float) durationMillis));
        int filled = Math.round(width * ratio);
        if (filled > 0) {
            graphics.fill(x, y + 1, x + filled, y + 4, withAlpha(PROGRESS_FILL, alpha));
        }
    }

    /**
     * Skipped entirely at zero alpha. It draws a dark 30 px tile with a light top-left bevel and a
     * dark bottom-right bevel, then the track's texture inset by 1 px. If the track or texture is
     * absent, only the empty tile is drawn.
     */
    private void drawTrackThumbnail(GuiGraphics graphics,
                                    NowPlayingOverlaySnapshot snapshot,
                                    int x,
                                    int y,
                                    int size,
                                    float alpha) {
        if (alpha <= 0.0F) {
            return;
        }
        graphics.fill(x, y, x + size, y + size, withAlpha(0xFF141414, alpha));
        graphics.hLine(x, x + size - 1, y, withAlpha(0xFFB9C6D3, alpha));
        graphics.vLine(x, y, y + size - 1, withAlpha(0xFFB9C6D3, alpha));
        graphics.hLine(x, x + size - 1, y + size - 1, withAlpha(0xFF364A5B, alpha));
        graphics.vLine(x + size - 1, y, y + size - 1, withAlpha(0xFF364A5B, alpha));
        // The texture is requested from the thumbnail service on every frame this style is drawn.
        snapshot.track()
                .flatMap(thumbnailService::requestTexture)
                .ifPresent(texture -> blitThumbnail(
                        graphics, texture, x + 1, y + 1, Math.max(1, size - 2), alpha));
    }

    /**
     * Blending is enabled so the shader alpha fades the image. The contain fit scales the full
     * texture to lie inside the square frame, offset to centre it. The texture is blitted at
     * native size and shrunk by the pose scale; the finally block restores the pose and the opaque
     * shader colour even if the blit throws.
     */
    private static void blitThumbnail(GuiGraphics graphics,
                                      ThumbnailTexture texture,
                                      int x,
                                      int y,
                                      int frameSize,
                                      float alpha) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, clampAlpha(alpha));
        ThumbnailAspectFit fit = ThumbnailAspectFit.contain(
                frameSize, texture.width(), texture.height());
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(x + fit.offsetX(), y + fit.offsetY(), 0.0F);
            graphics.pose().scale(fit.scale(), fit.scale(), 1.0F);
            graphics.blit(texture.location(), 0, 0, 0.0F, 0.0F,
                    texture.width(), texture.height(), texture.width(), texture.height());
        } finally {
            graphics.pose().popPose();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Picks the sheet for the animation state and selects a frame by its row offset. It then
     * places the scaled frame so the source anchor lands on the target. E.g. the anchor scales to
     * round(42 / 3) = 14 and round(33 * 22 / 64) = 11, so a target of (x+17, y+17) draws from
     * (x+3, y+6).
     */
    private static void drawCustomVinyl(GuiGraphics graphics, NowPlayingOverlaySnapshot snapshot, int targetAnchorX, int targetAnchorY, float alpha) {
        TextureInfo texture = textureFor(snapshot.animationState());
        int sourceY = snapshot.animationFrame() * TEXTURE_FRAME_HEIGHT;
        int drawX = targetAnchorX - scaledAnchor(VINYL_ANCHOR_X, VINYL_DRAW_WIDTH, TEXTURE_FRAME_WIDTH);
        int drawY = targetAnchorY - scaledAnchor(VINYL_ANCHOR_Y, VINYL_DRAW_HEIGHT, TEXTURE_FRAME_HEIGHT);
        graphics.pose().pushPose();
        graphics.pose().translate(drawX, drawY, 0.0F);
        graphics.pose().scale(VINYL_DRAW_WIDTH / (float) TEXTURE_FRAME_WIDTH,
                VINYL_DRAW_HEIGHT / (float) TEXTURE_FRAME_HEIGHT, 1.0F);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, clampAlpha(alpha));
        // The texture height passed is the frame height times the frame count, so UVs address one
        // 96x64 frame within the whole stacked sheet.
        graphics.blit(texture.location(), 0, 0, 0.0F, sourceY,
                TEXTURE_FRAME_WIDTH, TEXTURE_FRAME_HEIGHT,
                TEXTURE_FRAME_WIDTH, TEXTURE_FRAME_HEIGHT * texture.frameCount());
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().popPose();
    }

    private static void drawVanillaRecord(GuiGraphics graphics,
                                          NowPlayingOverlaySnapshot snapshot,
                                          int x,
                                          int y,
                                          float alpha) {
        if (alpha <= 0.0F) {
            return;
        }
        // Record assignment is engine-session identity, never a rotating timer.
        Item record = VANILLA_RECORDS.get(Math.floorMod(
                snapshot.sessionId().hashCode(), VANILLA_RECORDS.size()));
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, clampAlpha(alpha));
        graphics.renderItem(new ItemStack(record), x, y);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Presentation-only decal: it never moves, rotates, or alters the disc.
        if (snapshot.animationState() == VinylAnimationState.PLAYING) {
            drawMusicNoteEffect(graphics, snapshot.sessionId(), x, y, alpha);
        }
    }

    /**
     * Draws four colored notes around the stationary playing disc, cycling
     * their colors and offsets through a six-step phase.
     */
    private static void drawMusicNoteEffect(GuiGraphics graphics,
                                            UUID sessionId,
                                            int recordX,
                                            int recordY,
                                            float alpha) {
        // The phase advances every 120 ms and repeats every 720 ms; adding the session hash starts
        // different sessions on different phases.
        int phase = Math.floorMod((int) (System.currentTimeMillis() / 120L)
                + sessionId.hashCode(), 6);
        // Each note takes the palette entry shifted by 0, 2, 3 or 4 from the phase, so the four
        // notes never share a colour. Parity and mod-3 terms make each note jitter by up to 2 px;
        // e.g. phase 3 puts the first note at (recordX - 9, recordY) in palette[3].
        int[] palette = {0xFFFF7AC8, 0xFFB07AFF, 0xFF6FAEFF, 0xFF62E2D7,
                0xFF8DE56F, 0xFFFFC95C};
        drawMusicNote(graphics, recordX - 10 + (phase & 1),
                recordY + 1 - (phase % 2), withAlpha(palette[phase], alpha));
        drawMusicNote(graphics, recordX - 9 + ((phase + 1) & 1),
                recordY + 9 - (phase % 3), withAlpha(palette[(phase + 2) % palette.length], alpha));
        drawMusicNote(graphics, recordX + 16 - (phase & 1),
                recordY + 1 + (phase % 3), withAlpha(palette[(phase + 3) % palette.length], alpha));
        drawMusicNote(graphics, recordX + 20 + ((phase + 1) & 1),
                recordY + 8 - (phase % 2), withAlpha(palette[(phase + 4) % palette.length], alpha));
    }

    /**
     * A 6x7 px glyph: a 3x3 head at the bottom left, a 1 px stem up the third column, and a 3 px
     * flag along the top row to the right.
     */
    private static void drawMusicNote(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x, y + 4, x + 3, y + 7, color);
        graphics.fill(x + 2, y, x + 3, y + 5, color);
        graphics.fill(x + 3, y, x + 6, y + 1, color);
    }

    /**
     * Multiplies the colour's own alpha byte rather than replacing it, so faint constants stay
     * proportionally faint, e.g. PANEL_FILL's 0x6B (107) at alpha 0.5 becomes round(53.5) = 54.
     */
    private static int withAlpha(int color, float alpha) {
        int baseAlpha = color >>> 24 & 0xFF;
        int scaledAlpha = Math.max(0, Math.min(
                255, Math.round(baseAlpha * clampAlpha(alpha))));
        return (color & 0x00FFFFFF) | (scaledAlpha << 24);
    }

    /**
     * The font draws a colour whose alpha byte is below 4 fully opaque, so a fading label keeps at
     * least that much alpha instead of flashing.
     */
    private static int withTextAlpha(int color, float alpha) {
        int faded = withAlpha(color, alpha);
        // E.g. white at alpha 0.01 scales to round(2.55) = 3, which is raised to 4 so the label
        // stays almost invisible.
        return (faded >>> 24) < 4 ? (faded & 0x00FFFFFF) | 0x04000000 : faded;
    }

    /**
     * Shared by the colour scaling and the shader tints, so out-of-range transition alphas cannot
     * over-brighten or go negative.
     */
    private static float clampAlpha(float alpha) {
        return Math.max(0.0F, Math.min(1.0F, alpha));
    }
    /**
     * Maps a point in source-frame pixels to draw pixels by the draw/source size ratio, rounded to
     * the nearest pixel.
     */
    private static int scaledAnchor(int sourceAnchor, int drawSize, int sourceSize) {
        return Math.round(sourceAnchor * (drawSize / (float) sourceSize));
    }

    /**
     * HIDDEN and PREPARING share the ready sheet. Each count must match the frames stacked in that
     * sheet, because it sets the texture height given to blit.
     */
    private static TextureInfo textureFor(VinylAnimationState state) {
        return switch (state) {
            case HIDDEN, PREPARING -> new TextureInfo(READY_TEXTURE, 8);
            case PLAYING -> new TextureInfo(PLAYING_TEXTURE, 10);
            case PAUSED -> new TextureInfo(PAUSED_TEXTURE, 10);
            case STOPPING -> new TextureInfo(STOPPING_TEXTURE, 9);
        };
    }

    /**
     * Builds jaldarel:textures/gui/overlay/<name>.png.
     */
    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath(
                "jaldarel", "textures/gui/overlay/" + name + ".png");
    }

    /**
     * Takes a base point from the anchor, adds the user offset, and clamps so the panel stays
     * inside the margins. E.g. width 427 with TOP_RIGHT gives 427 - 124 - 2 = 301, and an offsetX
     * of +50 clamps back to 301. On a screen narrower than the panel plus margins, maxX falls to 2
     * and the panel is pinned left.
     */
    private static int[] resolvePosition(int width, int height, OverlayConfig config) {
        int baseX = switch (config.anchor()) {
            case TOP_LEFT, BOTTOM_LEFT -> HORIZONTAL_MARGIN;
            case TOP_MIDDLE, BOTTOM_MIDDLE -> (width - PANEL_WIDTH) / 2;
            case TOP_RIGHT, BOTTOM_RIGHT -> width - PANEL_WIDTH - HORIZONTAL_MARGIN;
        };
        int baseY = switch (config.anchor()) {
            case TOP_LEFT, TOP_MIDDLE, TOP_RIGHT -> TOP_MARGIN;
            case BOTTOM_LEFT, BOTTOM_MIDDLE, BOTTOM_RIGHT -> height - PANEL_HEIGHT - BOTTOM_MARGIN;
        };
        int maxX = Math.max(HORIZONTAL_MARGIN, width - PANEL_WIDTH - HORIZONTAL_MARGIN);
        int maxY = Math.max(TOP_MARGIN, height - PANEL_HEIGHT - BOTTOM_MARGIN);
        int x = clamp(baseX + config.offsetX(), HORIZONTAL_MARGIN, maxX);
        int y = clamp(baseY + config.offsetY(), TOP_MARGIN, maxY);
        return new int[]{x, y};
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Truncates to whole seconds with negatives shown as zero; the hours field appears only from
     * 3600 s on, e.g. 65 s gives "1:05" and 3725 s gives "1:02:05".
     */
    private static String formatTime(Duration duration) {
        long seconds = Math.max(0L, duration.toSeconds());
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long remainingSeconds = seconds % 60L;
        return hours > 0L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainingSeconds)
                : String.format(Locale.ROOT, "%d:%02d", minutes, remainingSeconds);
    }

    /**
     * A sheet plus how many frames it stacks vertically.
     */
    private record TextureInfo(ResourceLocation location, int frameCount) {
    }

    /**
     * Per-frame offset and alpha from a transition; visible() means no offset and full opacity.
     */
    private record TransitionVisual(int offsetX, int offsetY, float alpha) {
        private static TransitionVisual visible() {
            return new TransitionVisual(0, 0, 1.0F);
        }
    }
}
