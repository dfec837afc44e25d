// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.services.context;

/**
 * The context in which a request is handled.
 */
public interface Context {
}
