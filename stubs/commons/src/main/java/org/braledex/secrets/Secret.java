// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets;

import java.time.Instant;

/**
 * A secret with a stable id and an optional expiry.
 */
public abstract class Secret {
    private final String stableId;
    private final Instant expiry;

    /**
     * Creates the secret.
     *
     * @param stableId the stable id, or null
     * @param expiry when the secret expires, or null for never
     */
    protected Secret(String stableId, Instant expiry) {
        this.stableId = stableId;
        this.expiry = expiry;
    }

    /**
     * @return the stable id, or null
     */
    public String getStableId() {
        return stableId;
    }

    /**
     * @return when the secret expires, or null for never
     */
    public Instant getExpiry() {
        return expiry;
    }
}
