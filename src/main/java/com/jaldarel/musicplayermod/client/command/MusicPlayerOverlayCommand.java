/*
 * Builds the client-side command tree under "musicplayer", with an "overlay" subtree for the
 * in-world HUD and a "miniplayer" subtree for its position. Each leaf calls a static handler here.
 * The handler writes one setting through the service it gets from MusicPlayerClientServices, sends
 * a feedback line to the command source and returns 1. The anchor and position branches are
 * generated from their enum values, so adding a constant adds a subcommand. register must be given
 * the client command registration event.
 */
package com.jaldarel.musicplayermod.client.command;

import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerAnchor;
import com.jaldarel.musicplayermod.client.overlay.OverlayAnchor;
import com.jaldarel.musicplayermod.client.overlay.OverlayConfigService;
import com.jaldarel.musicplayermod.client.overlay.OverlayVinylStyle;
import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

public final class MusicPlayerOverlayCommand {
    private MusicPlayerOverlayCommand() {
    }

    public static void register(RegisterClientCommandsEvent event) {
        Objects.requireNonNull(event, "event");

        // "overlay hud on/off/toggle" and the shorter "overlay on/off/toggle" reach the same
        // handlers, so both spellings change the same enabled setting.
        event.getDispatcher().register(Commands.literal("musicplayer")
                .then(Commands.literal("overlay")
                .then(anchorBranch())
                .then(moveBranch())
                .then(Commands.literal("reset")
                        .executes(MusicPlayerOverlayCommand::reset))
                .then(Commands.literal("on")
                        .executes(context -> setEnabled(context, true)))
                .then(Commands.literal("off")
                        .executes(context -> setEnabled(context, false)))
                .then(Commands.literal("toggle")
                        .executes(MusicPlayerOverlayCommand::toggle))
                .then(Commands.literal("hud")
                        .then(Commands.literal("on")
                                .executes(context -> setEnabled(context, true)))
                        .then(Commands.literal("off")
                                .executes(context -> setEnabled(context, false)))
                        .then(Commands.literal("toggle")
                                .executes(MusicPlayerOverlayCommand::toggle)))
                .then(Commands.literal("animations")
                        .then(Commands.literal("on")
                                .executes(context -> setAnimations(context, true)))
                        .then(Commands.literal("off")
                                .executes(context -> setAnimations(context, false))))
                .then(Commands.literal("style")
                        .then(Commands.literal("custom")
                                .executes(context -> setStyle(context, OverlayVinylStyle.CUSTOM)))
                        .then(Commands.literal("vanilla")
                                .executes(context -> setStyle(context, OverlayVinylStyle.VANILLA)))
                        .then(Commands.literal("thumbnail")
                                .executes(context -> setStyle(context, OverlayVinylStyle.THUMBNAIL)))))
                .then(Commands.literal("miniplayer")
                        .then(miniPlayerPositionBranch())
                        .then(Commands.literal("reset")
                                .executes(MusicPlayerOverlayCommand::resetMiniPlayer))));
    }

    /**
     * Builds one literal per OverlayAnchor constant, named by its commandName; each lambda
     * captures its own loop constant, so every leaf passes the anchor it was built for.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> anchorBranch() {
        LiteralArgumentBuilder<CommandSourceStack> anchor = Commands.literal("anchor");
        for (OverlayAnchor value : OverlayAnchor.values()) {
            anchor.then(Commands.literal(value.commandName())
                    .executes(context -> setAnchor(context, value)));
        }
        return anchor;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> moveBranch() {
        // Brigadier rejects x or y outside -10000 to 10000 before move runs; "overlay move 20 -5"
        // passes 20 and -5 to moveTo.
        return Commands.literal("move").then(Commands.argument("x", IntegerArgumentType.integer(-10_000, 10_000))
                .then(Commands.argument("y", IntegerArgumentType.integer(-10_000, 10_000))
                        .executes(MusicPlayerOverlayCommand::move)));
    }

    /**
     * Same pattern as anchorBranch, but over MiniPlayerAnchor constants under the "position"
     * literal.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> miniPlayerPositionBranch() {
        LiteralArgumentBuilder<CommandSourceStack> position = Commands.literal("position");
        for (MiniPlayerAnchor anchor : MiniPlayerAnchor.values()) {
            position.then(Commands.literal(anchor.commandName())
                    .executes(context -> setMiniPlayerPosition(context, anchor)));
        }
        return position;
    }

    /**
     * Returns 1 as Brigadier's success count; every handler here returns 1 and reports no failure
     * itself.
     */
    private static int setMiniPlayerPosition(CommandContext<CommandSourceStack> context, MiniPlayerAnchor anchor) {
        MusicPlayerClientServices.miniPlayerConfigService().setAnchor(anchor);
        sendSuccess(context, "Music Player Mini Player position: " + anchor.commandName());
        return 1;
    }

    private static int resetMiniPlayer(CommandContext<CommandSourceStack> context) {
        MusicPlayerClientServices.miniPlayerConfigService().reset();
        // The feedback is fixed text and does not read the position back from the config after
        // reset.
        sendSuccess(context, "Music Player Mini Player reset to bottom_right.");
        return 1;
    }

    private static int setEnabled(CommandContext<CommandSourceStack> context, boolean enabled) {
        MusicPlayerClientServices.overlayConfigService().setEnabled(enabled);
        sendSuccess(context, "Music Player in-world overlay HUD: " + (enabled ? "ON" : "OFF"));
        return 1;
    }

    /**
     * Reads the current enabled value, writes its negation and reports the computed value rather
     * than reading the config again.
     */
    private static int toggle(CommandContext<CommandSourceStack> context) {
        OverlayConfigService service = MusicPlayerClientServices.overlayConfigService();
        boolean next = !service.config().enabled();
        service.setEnabled(next);
        sendSuccess(context, "Music Player in-world overlay HUD: " + (next ? "ON" : "OFF"));
        return 1;
    }

    private static int setAnimations(CommandContext<CommandSourceStack> context, boolean enabled) {
        MusicPlayerClientServices.overlayConfigService().setAnimationsEnabled(enabled);
        sendSuccess(context, "Music Player overlay transitions: " + (enabled ? "ON" : "OFF"));
        return 1;
    }

    /**
     * The feedback uses the style's displayName, while the anchor messages use commandName.
     */
    private static int setStyle(CommandContext<CommandSourceStack> context, OverlayVinylStyle style) {
        MusicPlayerClientServices.overlayConfigService().setVinylStyle(style);
        sendSuccess(context, "Music Player overlay record style: " + style.displayName());
        return 1;
    }

    private static int setAnchor(CommandContext<CommandSourceStack> context, OverlayAnchor anchor) {
        MusicPlayerClientServices.overlayConfigService().setAnchor(anchor);
        sendSuccess(context, "Music Player overlay anchor: " + anchor.commandName());
        return 1;
    }

    private static int move(CommandContext<CommandSourceStack> context) {
        // The names "x" and "y" must match those declared in moveBranch; Brigadier fails at run
        // time if an argument name is not found.
        int x = IntegerArgumentType.getInteger(context, "x");
        int y = IntegerArgumentType.getInteger(context, "y");
        MusicPlayerClientServices.overlayConfigService().moveTo(x, y);
        sendSuccess(context, "Music Player overlay offset: " + x + ", " + y);
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> context) {
        MusicPlayerClientServices.overlayConfigService().reset();
        // Like the mini player reset, the message names a fixed anchor and does not read the
        // config back.
        sendSuccess(context, "Music Player overlay reset to top_middle.");
        return 1;
    }

    private static void sendSuccess(CommandContext<CommandSourceStack> context, String message) {
        // The message is wrapped in a supplier as sendSuccess expects; the false flag asks that it
        // not be broadcast to admins.
        context.getSource().sendSuccess(() -> Component.literal(message), false);
    }
}
