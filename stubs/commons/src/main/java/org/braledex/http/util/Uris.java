// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URI utilities.
 */
public final class Uris {
    private Uris() {
    }

    /**
     * Percent-encodes one path element, '/' included.
     *
     * @param element the element
     * @return the encoded element
     */
    public static String urlEncodePathElement(String element) {
        return URLEncoder.encode(element, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
