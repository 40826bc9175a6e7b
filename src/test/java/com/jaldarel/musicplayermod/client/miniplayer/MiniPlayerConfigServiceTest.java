/*
 * Checks that the mini-player's corner anchor survives a restart and that reset restores the
 * bottom-right default. It also checks that a bad anchor value falls back without losing the other
 * keys, and that the four anchors cycle and round-trip through their command names.
 */
package com.jaldarel.musicplayermod.client.miniplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiniPlayerConfigServiceTest {

    @TempDir
    Path dir;

    private Path file() {
        return dir.resolve("config/jaldarel/mini-player-settings.properties");
    }

    /** As MusicPlayerClientServices builds it. */
    private MiniPlayerConfigService service() {
        return new MiniPlayerConfigService(new MiniPlayerConfigStore(file()));
    }

    /**
     * Shutdown finishes writing the file, so a service built afterwards on the same path sees the
     * saved anchor.
     */
    private static void restart(MiniPlayerConfigService service) {
        service.shutdown().toCompletableFuture().join();
    }

    @Test
    void anchorIsBackAfterRestartAndResetRestoresBottomRight() {
        MiniPlayerConfigService first = service();
        assertEquals(MiniPlayerAnchor.BOTTOM_RIGHT, first.config().anchor());
        first.setAnchor(MiniPlayerAnchor.TOP_LEFT);
        restart(first);

        MiniPlayerConfigService second = service();
        assertEquals(MiniPlayerAnchor.TOP_LEFT, second.config().anchor());
        // The reset is saved as well: the third service, built after the second one shuts down,
        // reads bottom-right.
        second.reset();
        restart(second);
        assertEquals(MiniPlayerAnchor.BOTTOM_RIGHT, service().config().anchor());
    }

    @Test
    void unknownAnchorFallsBackAndTheRestIsKept() throws Exception {
        Files.createDirectories(file().getParent());
        // "middle" names no anchor, so the anchor falls back to BOTTOM_RIGHT, while the migration
        // flag on the same file is still read as true.
        Files.writeString(file(), "anchor=middle\nlegacyKeybindMigrationCompleted=true\n");
        MiniPlayerConfig loaded = service().config();
        assertEquals(MiniPlayerAnchor.BOTTOM_RIGHT, loaded.anchor());
        assertTrue(loaded.legacyKeybindMigrationCompleted());

        // Mixed case and a hyphen still parse, so "Top-Left" yields TOP_LEFT.
        Files.writeString(file(), "anchor=Top-Left\n");
        assertEquals(MiniPlayerAnchor.TOP_LEFT, service().config().anchor());
    }

    @Test
    void anchorsCycleThroughAllFourCornersAndRoundTripTheirCommandNames() {
        MiniPlayerAnchor anchor = MiniPlayerAnchor.BOTTOM_RIGHT;
        java.util.Set<MiniPlayerAnchor> seen = java.util.EnumSet.noneOf(MiniPlayerAnchor.class);
        // Four steps of next from BOTTOM_RIGHT must visit four distinct corners and end on
        // BOTTOM_RIGHT again. Each step also checks that fromCommand inverts commandName.
        for (int i = 0; i < 4; i++) {
            anchor = anchor.next();
            seen.add(anchor);
            assertEquals(anchor, MiniPlayerAnchor.fromCommand(anchor.commandName()));
        }
        assertEquals(MiniPlayerAnchor.BOTTOM_RIGHT, anchor);
        assertEquals(4, seen.size());
    }
}
