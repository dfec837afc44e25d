// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http.handler;

import java.util.List;

import org.braledex.http.Filter;
import org.braledex.http.Handler;

/**
 * Handler utilities.
 */
public final class Handlers {
    private Handlers() {
    }

    /**
     * Chains filters in front of a handler: the first filter sees the request first.
     *
     * @param handler the handler
     * @param filters the filters
     * @return the chain
     */
    public static Handler chainOf(Handler handler, List<Filter> filters) {
        Handler chain = handler;
        for (int i = filters.size() - 1; i >= 0; i--) {
            final Filter filter = filters.get(i);
            final Handler next = chain;
            chain = (context, request) -> filter.filter(context, request, next);
        }
        return chain;
    }
}
