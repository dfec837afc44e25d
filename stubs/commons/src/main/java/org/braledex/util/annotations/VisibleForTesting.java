// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a member whose visibility is wider than its callers need, so that tests can reach it.
 */
@Documented
public @interface VisibleForTesting {
}
