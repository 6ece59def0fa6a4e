/*
 * Pairs a compiled URL pattern with a FilterType that tells how a matching request description is
 * rewritten. parseFilterType maps the strings "all", "server", "file", "server+file" and "none",
 * ignoring case, to their constants and returns null for unknown or null input.
 */
package com.dynatrace.android.agent;

import java.util.regex.Pattern;

public class WebReqUrlFilter {

    private FilterType filterType;

    private Pattern pattern;

    public WebReqUrlFilter(FilterType filterType, Pattern pattern) {
        this.filterType = filterType;
        this.pattern = pattern;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public enum FilterType {
        ALL("all"),
        SERVER("server"),
        FILE("file"),
        SERVER_PLUS_FILE("server+file"),
        NONE("none");

        private String userValue;

        FilterType(String theUserValue) {
            this.userValue = theUserValue;
        }

        public static FilterType parseFilterType(String value) {
            for (FilterType ft : values()) {
                if (ft.userValue.equalsIgnoreCase(value)) {
                    return ft;
                }
            }

            return null;
        }
    }

}
