// Stand-in for the host platform's datasource suggester: which connector types fit an input.
package com.ixsadex.connectors.suggester;

import java.util.Locale;
import java.util.function.Predicate;

public class Suggester {
    public static class DataSourceSuggestionChecker {
        /** The name of a JavaScript file, or a "javascript:" URL. */
        public static final Predicate<String> JAVASCRIPT = input -> null != input
                && (input.trim().toLowerCase(Locale.ROOT).endsWith(".js")
                        || input.trim().toLowerCase(Locale.ROOT).startsWith("javascript:"));
    }
}
