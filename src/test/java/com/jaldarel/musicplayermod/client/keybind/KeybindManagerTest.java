/*
 * Checks the two one-time keybind fixes in KeybindManager against a mini-player settings file in a
 * temporary folder. Each test binds the shared static key mappings and runs a fix through a config
 * service. It then shuts the service down so its flags reach the file, and builds a new service on
 * the same file, as a restart would, to check that the fix does not run twice.
 */
package com.jaldarel.musicplayermod.client.keybind;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerConfigService;
import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerConfigStore;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class KeybindManagerTest {

    @TempDir
    Path dir;

    private MiniPlayerConfigService service() {
        return new MiniPlayerConfigService(new MiniPlayerConfigStore(dir.resolve("config/jaldarel/mini-player-settings.properties")));
    }

    /**
     * Rebinds a mapping to a keyboard key code; the mappings are static fields, so the binding
     * outlives the test unless it is put back.
     */
    private static void bind(KeyMapping mapping, int key) {
        mapping.setKey(InputConstants.Type.KEYSYM.getOrCreate(key));
    }

    /**
     * Shutting the service down completes its write of the file, so the next service built on the
     * same path reads what this one recorded.
     */
    private static void restart(MiniPlayerConfigService service) {
        service.shutdown().toCompletableFuture().join();
    }

    /**
     * Every test in the JVM shares these mappings, so each test puts back F7 for play/pause and F8
     * for previous, and resetMapping rebuilds the key lookup from those bindings.
     */
    @AfterEach
    void restoreDefaults() {
        bind(KeybindManager.TOGGLE_PLAY_PAUSE, GLFW.GLFW_KEY_F7);
        bind(KeybindManager.PREVIOUS_TRACK, GLFW.GLFW_KEY_F8);
        KeyMapping.resetMapping();
    }

    @Test
    void legacyMigrationRunsOnceAndNotAgainAfterRestart() {
        // K on play/pause is replaced by F7, while Z on previous, a key the user picked, stays.
        bind(KeybindManager.TOGGLE_PLAY_PAUSE, GLFW.GLFW_KEY_K);
        bind(KeybindManager.PREVIOUS_TRACK, GLFW.GLFW_KEY_Z);
        MiniPlayerConfigService first = service();
        KeybindManager.migrateLegacyDefaultsOnce(first);
        assertEquals(GLFW.GLFW_KEY_F7, KeybindManager.TOGGLE_PLAY_PAUSE.getKey().getValue());
        assertEquals(GLFW.GLFW_KEY_Z, KeybindManager.PREVIOUS_TRACK.getKey().getValue(), "the user's own key is kept");
        // A reset of the panel position keeps the claim.
        first.reset();
        restart(first);

        // Binding K again after the restart shows that the file, not the key state, decides: the
        // second service reads the recorded migration, so K survives.
        bind(KeybindManager.TOGGLE_PLAY_PAUSE, GLFW.GLFW_KEY_K);
        MiniPlayerConfigService second = service();
        KeybindManager.migrateLegacyDefaultsOnce(second);
        assertEquals(GLFW.GLFW_KEY_K, KeybindManager.TOGGLE_PLAY_PAUSE.getKey().getValue());
        restart(second);
    }

    @Test
    void transportOrderRollbackRunsOnlyWhereTheFileRecordsTheEarlierMigration() throws Exception {
        // The swapped pair, play/pause on F8 and previous on F7, on a fresh file whose flag is
        // false, is not rolled back.
        bind(KeybindManager.TOGGLE_PLAY_PAUSE, GLFW.GLFW_KEY_F8);
        bind(KeybindManager.PREVIOUS_TRACK, GLFW.GLFW_KEY_F7);
        MiniPlayerConfigService fresh = service();
        KeybindManager.rollbackTransportKeyOrderOnce(fresh);
        assertEquals(GLFW.GLFW_KEY_F8, KeybindManager.TOGGLE_PLAY_PAUSE.getKey().getValue());
        restart(fresh);

        // The fresh service wrote transportKeybindOrderMigrationCompleted=false. Flipping it to
        // true makes the file record the earlier order migration, which the rollback needs before
        // it acts.
        Path file = dir.resolve("config/jaldarel/mini-player-settings.properties");
        Files.writeString(file, Files.readString(file).replace(
                "transportKeybindOrderMigrationCompleted=false", "transportKeybindOrderMigrationCompleted=true"));
        MiniPlayerConfigService older = service();
        KeybindManager.rollbackTransportKeyOrderOnce(older);
        assertEquals(GLFW.GLFW_KEY_F7, KeybindManager.TOGGLE_PLAY_PAUSE.getKey().getValue());
        assertEquals(GLFW.GLFW_KEY_F8, KeybindManager.PREVIOUS_TRACK.getKey().getValue());
        restart(older);

        bind(KeybindManager.TOGGLE_PLAY_PAUSE, GLFW.GLFW_KEY_F8);
        bind(KeybindManager.PREVIOUS_TRACK, GLFW.GLFW_KEY_F7);
        // The third service reads the flag that the rollback recorded, so the same swapped pair is
        // left alone.
        KeybindManager.rollbackTransportKeyOrderOnce(service());
        assertEquals(GLFW.GLFW_KEY_F8, KeybindManager.TOGGLE_PLAY_PAUSE.getKey().getValue(), "only once");
    }
}
