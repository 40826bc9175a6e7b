package com.jaldarel.musicplayermod.client.miniplayer;

import java.util.Objects;

/**
 * Immutable Mini Player settings, plus the bookkeeping of the one-time key-binding migrations.
 * transportKeybindOrderMigrationCompleted is only ever read from a file an earlier release wrote.
 */
public record MiniPlayerConfig(
        MiniPlayerAnchor anchor,
        boolean legacyKeybindMigrationCompleted,
        boolean transportKeybindOrderMigrationCompleted,
        boolean transportKeybindOrderRollbackCompleted
) {
    public MiniPlayerConfig {
        anchor = Objects.requireNonNull(anchor, "anchor");
    }

    /**
     * Bottom-right, with no migration done yet.
     */
    public static MiniPlayerConfig defaults() {
        return new MiniPlayerConfig(MiniPlayerAnchor.BOTTOM_RIGHT, false, false, false);
    }

    public MiniPlayerConfig withAnchor(MiniPlayerAnchor value) {
        return new MiniPlayerConfig(value, legacyKeybindMigrationCompleted,
                transportKeybindOrderMigrationCompleted, transportKeybindOrderRollbackCompleted);
    }

    public MiniPlayerConfig withLegacyKeybindMigrationCompleted(boolean value) {
        return new MiniPlayerConfig(anchor, value,
                transportKeybindOrderMigrationCompleted, transportKeybindOrderRollbackCompleted);
    }

    public MiniPlayerConfig withTransportKeybindOrderRollbackCompleted(boolean value) {
        return new MiniPlayerConfig(anchor, legacyKeybindMigrationCompleted,
                transportKeybindOrderMigrationCompleted, value);
    }
}
