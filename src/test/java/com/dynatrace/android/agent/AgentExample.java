/*
 * Drives the cookie, URL filter and time sync code once, in order, and prints what each step gives
 * instead of asserting it. Cookies are set on two domains, wiped from the WebView store, restored
 * and deleted. Request descriptions then pass through four indexed filter rules. Last, a separate
 * thread handles a time sync response each time the sync manager wakes it.
 */
package com.dynatrace.android.agent;

import android.content.Context;
import android.webkit.CookieManager;

import com.dynatrace.android.agent.comm.TimeSyncResponse;
import com.dynatrace.android.agent.conf.AgentMode;
import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.conf.PrivacyConfiguration;
import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.data.TimeSyncInfo;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the agent that calls this library, under Robolectric as the Android host:
 * mvn -q test -Dtest=AgentExample
 */
@RunWith(RobolectricTestRunner.class)
public class AgentExample {

    private static final String[] DOMAINS = {"shop.example.com", "cdn.example.org"};

    private TimeSyncManager timeSync;

    @Test
    public void run() throws Exception {
        cookies();
        urlFilters();
        timeSync();
    }

    /**
     * getCookie returns null for a domain with no cookies, so a null in the output means the store
     * holds nothing there.
     */
    private static void printCookies(String step) {
        for (String domain : DOMAINS) {
            System.out.println(step + " " + domain + ": " + CookieManager.getInstance().getCookie(domain));
        }
    }

    private static void cookies() {
        Context context = RuntimeEnvironment.getApplication();
        // Settings must be in place before any cookie is written: APP_MON lets dtCookie be
        // written, and allowing WEB_REQUEST lets any cookie be written at all.
        AdkSettings.getInstance().setConfiguration(new Configuration(AgentMode.APP_MON));
        AdkSettings.getInstance().setPrivacyConfiguration(new PrivacyConfiguration(EventType.WEB_REQUEST));
        for (String domain : DOMAINS) {
            CookieCreator.addDomainForCookies(domain);
        }

        // With 12, 34 and abc, the tests expect dtAdk=12_34_abc_m; dtCookie=12_34 on each domain.
        CookieCreator.setHybridCookiesForJsAgent(context, 12, 34, "abc");
        printCookies("set");
        // Clears only the WebView store; CookieCreator still remembers the values, and
        // restoreCookies writes them back.
        CookieManager.getInstance().removeAllCookies(null);
        CookieCreator.restoreCookies(context);
        printCookies("restored");
        // The tests expect deletion to leave each cookie with an empty value rather than remove
        // it.
        CookieCreator.deleteCookies(context);
        printCookies("deleted");
    }

    private static void urlFilters() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        // Rules are read by index from DTXUrlFilter.N.UrlName and DTXUrlFilter.N.Filter pairs, and
        // the first rule whose pattern is found in the request decides.
        props.put("DTXUrlFilter.0.UrlName", "/api/");
        props.put("DTXUrlFilter.0.Filter", "server");
        props.put("DTXUrlFilter.1.UrlName", "\\.png$");
        props.put("DTXUrlFilter.1.Filter", "file");
        props.put("DTXUrlFilter.2.UrlName", "/shop/");
        props.put("DTXUrlFilter.2.Filter", "server+file");
        props.put("DTXUrlFilter.3.UrlName", "/health");
        props.put("DTXUrlFilter.3.Filter", "none");
        WebReqUrlFilterManager manager = new WebReqUrlFilterManager(props);

        // By the rules the filter test expects, these give shop.example.com, logo.png,
        // shop.example.com/item.html and null for /health, and the last comes back unchanged
        // because no pattern matches it.
        String[] requests = {
                "https://shop.example.com/api/cart?id=7",
                "https://cdn.example.org/img/logo.png",
                "https://shop.example.com/shop/item.html",
                "https://shop.example.com/health",
                "https://shop.example.com/index.html"};
        for (String request : requests) {
            System.out.println(request + " -> " + manager.getFilteredReqDesc(request, new URL(request)));
        }
    }

    private void timeSync() throws Exception {
        // Subclassing Thread lets run lock and wait on the same Thread object that TimeSyncManager
        // is given, and the sync wakes the thread through that object.
        Thread eventSender = new Thread("event-sender") {
            @Override
            public void run() {
                TimeSyncResponse last = new TimeSyncResponse(1000, 5000);
                long[] deltas = {10, 11, 12, 13, 30};
                // wait releases this lock while it blocks, so a wake-up reaches the thread only
                // while it waits and not while it handles a response.
                synchronized (this) {
                    for (long delta : deltas) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Each response shifts both values of the previous one by delta, and the
                        // previous one is passed as last; a call prints null until it returns a
                        // result.
                        TimeSyncResponse current = new TimeSyncResponse(last.t1 + delta, last.t2 + delta);
                        TimeSyncInfo info = timeSync.updateTimeSyncProcess(current, last);
                        last = current;
                        System.out.println("time sync response t1=" + current.t1 + " t2=" + current.t2 + " -> "
                                + (info == null ? "null" : "offset " + info.getTimeSyncOffset() + " ms"));
                    }
                }
            }
        };
        // Assigned before start, so the sender thread, which reads timeSync, sees it set.
        timeSync = new TimeSyncManager(eventSender);
        eventSender.start();

        // Cleared first, because a session that already has the server offset makes
        // handleTimesyncStart start no sync.
        Session.currentSession().hasServerTimeOffset = false;
        timeSync.handleTimesyncStart(true);
        // Waits at most five seconds, then resets with true, which also drops the forced sync
        // request.
        eventSender.join(5000);
        timeSync.resetTimeSyncProcess(true);
    }
}
