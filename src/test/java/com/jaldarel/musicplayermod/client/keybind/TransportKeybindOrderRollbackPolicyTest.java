/*
 * Checks that the rollback policy matches only play/pause on F8 with previous on F7. The correct
 * order, or any pair that uses another key such as F9, is left alone.
 */
package com.jaldarel.musicplayermod.client.keybind;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TransportKeybindOrderRollbackPolicyTest {
    private static final int F7 = 296;
    private static final int F8 = 297;
    private static final int F9 = 298;

    @Test
    void onlyTheExactSwappedPairIsRolledBack() {
        // Play/pause comes first and previous second, so F8, F7 is the swapped order.
        assertTrue(TransportKeybindOrderRollbackPolicy.usesUntouchedSwappedDefaults(F8, F7));
        assertFalse(TransportKeybindOrderRollbackPolicy.usesUntouchedSwappedDefaults(F7, F8));
        assertFalse(TransportKeybindOrderRollbackPolicy.usesUntouchedSwappedDefaults(F8, F9));
        assertFalse(TransportKeybindOrderRollbackPolicy.usesUntouchedSwappedDefaults(F9, F7));
    }
}
