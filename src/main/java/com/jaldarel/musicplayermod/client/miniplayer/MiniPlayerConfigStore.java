/*
 * Maps MiniPlayerConfig to and from a properties file holding the anchor and three migration
 * flags, using the shared SettingsPropertiesFile helpers. load returns the defaults for a missing
 * or unreadable file, and each bad key falls back to its own default. save writes the anchor by
 * its command name, which load parses back through MiniPlayerAnchor.fromCommand. The file is
 * replaced in one step on each save.
 */
package com.jaldarel.musicplayermod.client.miniplayer;

import com.jaldarel.musicplayermod.client.settings.SettingsPropertiesFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

import static com.jaldarel.musicplayermod.client.settings.SettingsPropertiesFile.readBoolean;

/** Minecraft-config file access for the Mini Player settings, with atomic replacement on save. */
public final class MiniPlayerConfigStore {
    /**
     * On-disk key names; renaming one makes load treat an existing file as lacking that value.
     */
    private static final String ANCHOR_KEY = "anchor";
    private static final String LEGACY_KEYBIND_MIGRATION_KEY = "legacyKeybindMigrationCompleted";
    private static final String TRANSPORT_KEYBIND_ORDER_MIGRATION_KEY = "transportKeybindOrderMigrationCompleted";
    private static final String TRANSPORT_KEYBIND_ORDER_ROLLBACK_KEY = "transportKeybindOrderRollbackCompleted";

    private final Path path;

    public MiniPlayerConfigStore(Path path) {
        // An absolute, normalized path guarantees the parent directory that write resolves the
        // temporary file against.
        this.path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
    }

    public MiniPlayerConfig load() {
        MiniPlayerConfig defaults = MiniPlayerConfig.defaults();
        Properties properties = SettingsPropertiesFile.read(path, "Mini Player settings").orElse(null);
        if (properties == null) {
            return defaults;
        }

        // The argument order follows the MiniPlayerConfig record components.
        return new MiniPlayerConfig(
                readAnchor(properties, ANCHOR_KEY, defaults.anchor()),
                readBoolean(properties, LEGACY_KEYBIND_MIGRATION_KEY, defaults.legacyKeybindMigrationCompleted()),
                readBoolean(properties, TRANSPORT_KEYBIND_ORDER_MIGRATION_KEY,
                        defaults.transportKeybindOrderMigrationCompleted()),
                readBoolean(properties, TRANSPORT_KEYBIND_ORDER_ROLLBACK_KEY,
                        defaults.transportKeybindOrderRollbackCompleted()));
    }

    public void save(MiniPlayerConfig config) throws IOException {
        Objects.requireNonNull(config, "config");

        Properties properties = new Properties();
        // Lower-case command names such as "bottom_right" are what readAnchor accepts back, so
        // save and load stay symmetric.
        properties.setProperty(ANCHOR_KEY, config.anchor().commandName());
        properties.setProperty(LEGACY_KEYBIND_MIGRATION_KEY, Boolean.toString(config.legacyKeybindMigrationCompleted()));
        // This flag is written back exactly as it was loaded, so saving keeps whatever an earlier
        // file recorded.
        properties.setProperty(TRANSPORT_KEYBIND_ORDER_MIGRATION_KEY,
                Boolean.toString(config.transportKeybindOrderMigrationCompleted()));
        properties.setProperty(TRANSPORT_KEYBIND_ORDER_ROLLBACK_KEY,
                Boolean.toString(config.transportKeybindOrderRollbackCompleted()));

        SettingsPropertiesFile.write(path, properties, "Mini Player settings");
    }

    /**
     * Unknown text such as "center" falls back to the default anchor instead of failing the whole
     * load; case and hyphens are tolerated through fromCommand.
     */
    private static MiniPlayerAnchor readAnchor(Properties properties, String key, MiniPlayerAnchor fallback) {
        String raw = properties.getProperty(key);
        if (raw == null) {
            return fallback;
        }
        try {
            return MiniPlayerAnchor.fromCommand(raw);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
