/*
 * Declares the mod's seven in-game key mappings and runs two one-shot corrections of the keys
 * stored for them. Every mapping is built by mapping() with the shared category, the in-game
 * conflict context and a keyboard keysym. migrateLegacyDefaultsOnce moves bindings still on old
 * letter defaults to F6 to F10. rollbackTransportKeyOrderOnce swaps play/pause and previous-track
 * back when they sit on F8 and F7. Each correction runs only when the config service's claim call
 * returns true, and each ends with KeyMapping.resetMapping() so key lookups use the new keys.
 */
package com.jaldarel.musicplayermod.client.keybind;

import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerConfigService;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public final class KeybindManager {
    private static final String CATEGORY = "key.categories.jaldarel";

    public static final KeyMapping OPEN_PLAYER_GUI = mapping("key.jaldarel.open_gui", GLFW.GLFW_KEY_M);
    public static final KeyMapping OPEN_MINI_PLAYER = mapping("key.jaldarel.open_mini_player", GLFW.GLFW_KEY_F6);
    public static final KeyMapping TOGGLE_PLAY_PAUSE = mapping("key.jaldarel.toggle_play_pause", GLFW.GLFW_KEY_F7);
    public static final KeyMapping PREVIOUS_TRACK = mapping("key.jaldarel.previous_track", GLFW.GLFW_KEY_F8);
    public static final KeyMapping NEXT_TRACK = mapping("key.jaldarel.next_track", GLFW.GLFW_KEY_F9);
    public static final KeyMapping STOP_PLAYBACK = mapping("key.jaldarel.stop_playback", GLFW.GLFW_KEY_F10);
    public static final KeyMapping TOGGLE_HUD = mapping("key.jaldarel.toggle_hud", GLFW.GLFW_KEY_H);

    private KeybindManager() {
    }

    /**
     * Changes a mapping only while it still holds its legacy key. For example, NEXT_TRACK on L
     * becomes F9, but NEXT_TRACK on G stays on G. OPEN_PLAYER_GUI and TOGGLE_HUD are never touched
     * here.
     */
    public static void migrateLegacyDefaultsOnce(MiniPlayerConfigService configService) {
        if (!configService.claimLegacyKeybindMigration()) {
            return;
        }
        migrateIfLegacy(OPEN_MINI_PLAYER, GLFW.GLFW_KEY_P, GLFW.GLFW_KEY_F6);
        migrateIfLegacy(TOGGLE_PLAY_PAUSE, GLFW.GLFW_KEY_K, GLFW.GLFW_KEY_F7);
        migrateIfLegacy(PREVIOUS_TRACK, GLFW.GLFW_KEY_J, GLFW.GLFW_KEY_F8);
        migrateIfLegacy(NEXT_TRACK, GLFW.GLFW_KEY_L, GLFW.GLFW_KEY_F9);
        migrateIfLegacy(STOP_PLAYBACK, GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_F10);
        KeyMapping.resetMapping();
    }

    /**
     * The completed-migration check comes first, so on a config where the order migration never
     * ran, the rollback claim is not taken.
     */
    public static void rollbackTransportKeyOrderOnce(MiniPlayerConfigService configService) {
        if (!configService.config().transportKeybindOrderMigrationCompleted()) {
            return;
        }
        if (!configService.claimTransportKeyOrderRollback()) {
            return;
        }
        // A pair the user rebound to anything other than exactly F8 and F7 is left alone.
        boolean swappedDefaultPair = TransportKeybindOrderRollbackPolicy.usesUntouchedSwappedDefaults(
            TOGGLE_PLAY_PAUSE.getKey().getValue(),
            PREVIOUS_TRACK.getKey().getValue()
        );
        if (!swappedDefaultPair) {
            return;
        }
        TOGGLE_PLAY_PAUSE.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F7));
        PREVIOUS_TRACK.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F8));
        KeyMapping.resetMapping();
    }

    /**
     * Compares the mapping's current key code, not its default, so any custom binding is kept.
     */
    private static void migrateIfLegacy(KeyMapping mapping, int legacyKey, int replacementKey) {
        if (mapping.getKey().getValue() == legacyKey) {
            mapping.setKey(InputConstants.Type.KEYSYM.getOrCreate(replacementKey));
        }
    }

    private static KeyMapping mapping(String translationKey, int defaultKey) {
        return new KeyMapping(
                translationKey,
                KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM,
                defaultKey,
                CATEGORY
        );
    }

}
