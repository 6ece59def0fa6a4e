/*
 * Checks how URL filters, built from indexed property pairs, rewrite request descriptions, and
 * that with no filters descriptions stay unchanged.
 */
package com.dynatrace.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebReqUrlFilterManagerTest {

    private static void filter(Map<String, String> props, int index, String urlName, String type) {
        props.put("DTXUrlFilter." + index + ".UrlName", urlName);
        props.put("DTXUrlFilter." + index + ".Filter", type);
    }

    @Test
    public void filtersDescriptionsByTheFirstMatchingFilter() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        // Type names match regardless of case. An invalid pattern such as [ and an unknown type
        // are both tolerated, and index 8 comes after a gap at 7.
        filter(props, 0, "srv", "SERVER");
        filter(props, 1, "[", "file");
        filter(props, 2, "odd", "unknown");
        filter(props, 3, "\\.png", "file");
        filter(props, 4, "both", "Server+File");
        filter(props, 5, "drop", "none");
        filter(props, 6, "keep", "all");
        filter(props, 8, "hidden", "none");
        WebReqUrlFilterManager manager = new WebReqUrlFilterManager(props);
        URL url = new URL("http://host.example.com/a/b/page.html");

        // srv both matches filter 0 first, so only the URL's host is kept even though filter 4
        // also matches.
        assertEquals("host.example.com", manager.getFilteredReqDesc("srv both", url));
        // The file name comes from the URL's path, not from the description.
        assertEquals("page.html", manager.getFilteredReqDesc("image.png", url));
        assertEquals("host.example.com/page.html", manager.getFilteredReqDesc("both", url));
        // none drops the request, and the all and unknown types keep the description; filter 8,
        // after the gap, is never applied.
        assertNull(manager.getFilteredReqDesc("drop", url));
        assertEquals("keep", manager.getFilteredReqDesc("keep", url));
        assertEquals("odd", manager.getFilteredReqDesc("odd", url));
        assertEquals("hidden", manager.getFilteredReqDesc("hidden", url));
        // Without a URL, the description comes back unchanged.
        assertEquals("srv", manager.getFilteredReqDesc("srv", null));
    }

    @Test
    public void keepsDescriptionsWithoutFilters() throws Exception {
        WebReqUrlFilterManager manager = new WebReqUrlFilterManager(new HashMap<String, String>());
        assertFalse(manager.isFilteringUrls());
        assertEquals("srv", manager.getFilteredReqDesc("srv", new URL("http://host.example.com/")));
    }
}
