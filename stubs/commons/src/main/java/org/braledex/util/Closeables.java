// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing without failing.
 */
public final class Closeables {
    private Closeables() {
    }

    /**
     * A task that closes each resource, ignoring failures.
     *
     * @param resources the resources
     * @return the task
     */
    public static Runnable closeSilentlyAsync(Closeable... resources) {
        return () -> {
            for (Closeable resource : resources) {
                try {
                    resource.close();
                } catch (IOException ignored) {
                    // closing silently
                }
            }
        };
    }
}
