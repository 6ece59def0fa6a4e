/*
 * Checks CookieCreator's hybrid cookies against Robolectric's WebView cookie store on two domains:
 * writing in each mode, blocking by privacy, restoring, deleting and resetting. Each test starts
 * from a reset CookieCreator, with APP_MON, web requests allowed and both domains registered.
 */
package com.dynatrace.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.webkit.CookieManager;

import com.dynatrace.android.agent.conf.AgentMode;
import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.conf.PrivacyConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CookieCreatorTest {

    private static final String[] DOMAINS = {"a.example.com", "b.example.org"};

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // CookieCreator keeps values and domains in static state, so without this reset the
        // domains and cookies of one test would carry into the next.
        CookieCreator.resetCookiesAndDomains();
        settings(AgentMode.APP_MON, new PrivacyConfiguration(EventType.WEB_REQUEST));
        for (String domain : DOMAINS) {
            CookieCreator.addDomainForCookies(domain);
        }
    }

    private static void settings(AgentMode mode, PrivacyConfiguration privacy) {
        AdkSettings.getInstance().setConfiguration(new Configuration(mode));
        AdkSettings.getInstance().setPrivacyConfiguration(privacy);
    }

    /**
     * Compares the whole cookie string of every domain; null means the domain has no cookie at
     * all.
     */
    private static void assertCookies(String expected) {
        for (String domain : DOMAINS) {
            assertEquals(domain, expected, CookieManager.getInstance().getCookie(domain));
        }
    }

    @Test
    public void setsHybridCookiesOnEveryDomain() {
        CookieCreator.setHybridCookiesForJsAgent(context, 12, 34, "abc");
        // dtAdk joins 12, 34, abc and m with underscores, and dtCookie joins 12 and 34.
        assertCookies("dtAdk=12_34_abc_m; dtCookie=12_34");
    }

    @Test
    public void writesDtCookieOnlyInAppMonMode() {
        settings(AgentMode.SAAS, new PrivacyConfiguration(EventType.WEB_REQUEST));
        CookieCreator.setHybridCookiesForJsAgent(context, 12, 34, "abc");
        // In SAAS mode only dtAdk is written, and the dtCookie value stays null.
        assertCookies("dtAdk=12_34_abc_m");
        assertNull(CookieCreator.getDtCookie());
    }

    @Test
    public void writesAndRestoresNothingWhileWebRequestsAreExcluded() {
        CookieCreator.setHybridCookiesForJsAgent(context, 12, 34, "abc");
        CookieManager.getInstance().removeAllCookies(null);
        // An empty PrivacyConfiguration allows no event type, so web requests are excluded from
        // here on.
        settings(AgentMode.APP_MON, new PrivacyConfiguration());

        // The returned cookie string carries an empty value, and restore writes nothing, so the
        // store stays empty.
        assertEquals("dtAdk=", CookieCreator.setADKCookieForJsAgent(context, 56, 78, "xyz"));
        CookieCreator.restoreCookies(context);
        assertCookies(null);
    }

    @Test
    public void restoresCookiesAfterTheWebViewLostThem() {
        CookieCreator.setHybridCookiesForJsAgent(context, 12, 34, "abc");
        CookieManager.getInstance().removeAllCookies(null);

        CookieCreator.restoreCookies(context);
        assertCookies("dtAdk=12_34_abc_m; dtCookie=12_34");
    }

    @Test
    public void deletesOnlyCookiesThatHaveAValue() {
        CookieCreator.setHybridCookiesForJsAgent(context, 12, 34, "abc");

        CookieCreator.deleteCookies(context);
        // Deletion rewrites both cookies with empty values. After the store is cleared, a second
        // deletion writes nothing back, since only cookies that have a value are deleted.
        assertCookies("dtAdk=; dtCookie=");
        CookieManager.getInstance().removeAllCookies(null);
        CookieCreator.deleteCookies(context);
        assertCookies(null);
    }

    @Test
    public void resetForgetsValuesAndDomains() {
        CookieCreator.setHybridCookiesForJsAgent(context, 12, 34, "abc");
        CookieManager.getInstance().removeAllCookies(null);

        CookieCreator.resetCookiesAndDomains();
        assertNull(CookieCreator.getDtCookie());
        CookieCreator.setHybridCookiesForJsAgent(context, 12, 34, "abc");
        // With no registered domains, a new set has nowhere to write, so every domain reads null.
        assertCookies(null);
    }
}
