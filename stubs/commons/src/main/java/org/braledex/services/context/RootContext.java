// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.services.context;

/**
 * The context at the root of a chain of contexts.
 */
public final class RootContext implements Context {
}
