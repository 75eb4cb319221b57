// Stand-in for Floodgate's API (Geyser's Bedrock bridge, not served here). See README.
package org.geysermc.floodgate.api;

import java.util.UUID;

/**
 * Stand-in for Floodgate's API, which the plugin finds by reflection.
 * Floodgate gives each Bedrock player a UUID whose most significant 64 bits are zero.
 */
public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        // This decides by the UUID alone; Floodgate looks the UUID up among the players connected
        // through it.
        return uuid.getMostSignificantBits() == 0L;
    }
}
