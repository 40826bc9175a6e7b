// Stand-in for Minecraft 1.21.1 / NeoForge (net.minecraft.client.KeyMapping): a named key binding that counts presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * The name, conflict context and category are dropped here, while the game's key binding keeps
 * them.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext keyConflictContext, InputConstants.Type inputType, int keyCode, String category) {
        this.key = inputType.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.add(this);
            MAP.computeIfAbsent(key, ignored -> new ArrayList<>()).add(this);
        }
    }

    /** A key press: every mapping bound to the key counts one click. */
    public static void click(InputConstants.Key key) {
        synchronized (ALL) {
            MAP.getOrDefault(key, List.of()).forEach(mapping -> mapping.clickCount++);
        }
    }

    /** Rebuilds the key-to-mapping lookup after keys were changed. */
    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            ALL.forEach(mapping -> MAP.computeIfAbsent(mapping.key, ignored -> new ArrayList<>()).add(mapping));
        }
    }

    public boolean consumeClick() {
        synchronized (ALL) {
            if (clickCount == 0) {
                return false;
            }
            clickCount--;
            return true;
        }
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }
}
