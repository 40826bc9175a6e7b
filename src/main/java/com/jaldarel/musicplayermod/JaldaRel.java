package com.jaldarel.musicplayermod;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Registers the mod identity present in common code. Client systems are initialized from {@code JaldaRelClient}.
 */
@Mod(JaldaRel.MODID)
public final class JaldaRel {
    /** Mod identifier shared by all internal resources and registries. */
    public static final String MODID = "jaldarel";

    /** SLF4J logger delegated to the loader's configured logging stack. */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Creates the common mod container without initializing optional client-only systems.
     *
     * @param modEventBus event bus supplied by the loader for this mod instance
     */
    public JaldaRel(IEventBus modEventBus) {
        // Only logs. Nothing is registered on the mod bus here, so this constructor touches no
        // client classes and also runs on a dedicated server.
        LOGGER.info("Minecraft Music Player common module initialized");
    }
}
