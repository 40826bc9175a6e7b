package com.jaldarel.musicplayermod.core.spi;

import com.jaldarel.musicplayermod.core.domain.AudioCapabilities;

/**
 * Creation contract for backends; identity and capabilities are available
 * before {@link #create()} is called.
 */
public interface AudioBackendFactory {

    String backendId();

    AudioCapabilities capabilities();

    /**
     * Only this call builds a backend; backendId and capabilities must answer without one.
     */
    AudioBackend create();
}
