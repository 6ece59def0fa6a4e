/*
 * Reads numbered URL filter pairs from a property map into an ordered list and uses them to
 * rewrite request descriptions. The constructor scans DTXUrlFilter.N.UrlName and
 * DTXUrlFilter.N.Filter for N = 0, 1, 2 and so on, stopping at the first index where either value
 * is missing or empty. getFilteredReqDesc applies only the first filter whose pattern is found in
 * the description, replacing it with the URL's host, file part, both, or null. When no filters
 * were loaded, descriptions pass through unchanged.
 */
package com.dynatrace.android.agent;

import com.dynatrace.android.agent.util.Utility;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class WebReqUrlFilterManager {

    private static final String LOGTAG = Global.LOG_PREFIX + WebReqUrlFilterManager.class.getSimpleName();

    private List<WebReqUrlFilter> filterList = new ArrayList<WebReqUrlFilter>();

    public WebReqUrlFilterManager(Map dtxProps) {
        boolean bottomReached = false;
        int filterIndex = 0;

        do {
            String patternKey = "DTXUrlFilter." + filterIndex + ".UrlName";
            String filterKey = "DTXUrlFilter." + filterIndex + ".Filter";
            ++filterIndex;
            String urlFilterExpr = (String) dtxProps.get(patternKey);
            String filterTypeString = (String) dtxProps.get(filterKey);
            // A gap ends the scan: with entries at 0 and 2 but none at 1, only filter 0 is read.
            if (urlFilterExpr != null && urlFilterExpr.length() != 0 && filterTypeString != null && filterTypeString.length() != 0) {
                WebReqUrlFilter.FilterType filterType = WebReqUrlFilter.FilterType.parseFilterType(filterTypeString);
                if (Global.DEBUG) {
                    Utility.zlogD(LOGTAG, String.format("Filter expression %d is '%s'", filterIndex, urlFilterExpr));
                    Utility.zlogD(LOGTAG, "Filter type is " + filterType);
                }

                // An unknown type string or a pattern that fails to compile skips only that entry,
                // and the scan goes on to the next index.
                if (filterType != null) {
                    try {
                        Pattern pattern = Pattern.compile(urlFilterExpr);
                        filterList.add(new WebReqUrlFilter(filterType, pattern));
                    } catch (RuntimeException e) {
                        if (Global.DEBUG) {
                            Utility.zlogE(LOGTAG, String.format("Can't compile regex pattern from '%s'", urlFilterExpr));
                        }
                    }
                }
            } else {
                bottomReached = true;
            }
        } while (!bottomReached);

        if (Global.DEBUG) {
            Utility.zlogD(LOGTAG, "filter count = " + filterList.size());
        }

    }

    public boolean isFilteringUrls() {
        return filterList.size() > 0;
    }

    /**
     * Returns the text after the last "/" of the trimmed file part, for example "/shop/cart.jsp"
     * gives "cart.jsp"; a path ending in "/" gives "", and a null result from trimming also gives
     * "".
     */
    protected String getFilePart(URL url) {
        String filePath = Utility.trimWebRequest(url.getFile());
        if (filePath == null) {
            return "";
        } else if (filePath.contains("/")) {
            int idx = filePath.lastIndexOf("/");
            return filePath.substring(idx + 1);
        } else {
            return filePath;
        }
    }

    public String getFilteredReqDesc(String inReqDesc, URL url) {
        if (filterList.size() <= 0) {
            return inReqDesc;
        } else {
            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, String.format("Looking for matching filter using '%s'", inReqDesc));
            }

            for (int i = 0; i < filterList.size(); ++i) {
                WebReqUrlFilter currentFilter = filterList.get(i);
                // find() matches anywhere in the description, not the whole string, and list order
                // decides which filter applies when several match.
                if (currentFilter.getPattern().matcher(inReqDesc).find()) {
                    if (Global.DEBUG) {
                        Utility.zlogD(LOGTAG, String.format("Matched reqDesc '%s' against filter expression '%s'", inReqDesc, currentFilter.getPattern().pattern()));
                    }

                    switch (currentFilter.getFilterType()) {
                        // ALL and any unlisted type keep the description unchanged.
                        case ALL:
                        default:
                            break;
                        case SERVER_PLUS_FILE:
                            // Without a URL, SERVER, FILE and SERVER_PLUS_FILE leave the
                            // description unchanged.
                            if (url != null) {
                                inReqDesc = Utility.trimWebRequest(url.getHost() + "/" + this.getFilePart(url));
                            }
                            break;
                        case SERVER:
                            if (url != null) {
                                inReqDesc = Utility.trimWebRequest(url.getHost());
                            }
                            break;
                        case FILE:
                            if (url != null) {
                                inReqDesc = Utility.trimWebRequest(this.getFilePart(url));
                            }
                            break;
                        case NONE:
                            // NONE returns null, so callers must handle a null description.
                            inReqDesc = null;
                    }

                    if (Global.DEBUG) {
                        Utility.zlogD(LOGTAG, String.format("Returning '%s' based on filter type %s", inReqDesc, currentFilter.getFilterType()));
                    }

                    return inReqDesc;
                }
            }

            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, "No matching filter found. Filter count is " + filterList.size());
            }

            // With no matching filter, the original description is returned.
            return inReqDesc;
        }
    }
}
