/*
 * Keeps the dtAdk and dtCookie values in static fields and writes them as "name=value" cookies
 * into the WebView CookieManager, once for each domain in the shared domains set.
 * setHybridCookiesForJsAgent builds both values from the device and visitor IDs. restoreCookies
 * writes the stored values again, deleteCookies writes empty-valued cookies and forgets the
 * values, and resetCookiesAndDomains drops both values and all domains. Domains must be added
 * through addDomainForCookies before a cookie is set, since setCookie writes only to the collected
 * domains; with an empty set only the flush happens.
 */
package com.dynatrace.android.agent;

import android.content.Context;
import android.webkit.CookieManager;

import com.dynatrace.android.agent.conf.AgentMode;
import com.dynatrace.android.agent.util.Utility;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("all")
public final class CookieCreator {
    private static final String LOGTAG = Global.LOG_PREFIX
            + CookieCreator.class.getSimpleName();

    private static String dtAdk;
    private static String dtCookie;

    // clients can accumulate domains during session - should be cleared on start new session
    public static Set domains = new HashSet();

    public static void allowFileCookies() {
        CookieManager.setAcceptFileSchemeCookies(true);
    }

    private CookieCreator() {
    }

    /**
     * Sets the dtAdk and dtCookie for the JavaScript agent.
     * <p>
     * It is expected that the WebView has been allowed to accept cookies.
     *
     * @param deviceId      Device ID
     * @param visitorId     Visitor ID
     * @param applicationId Application ID
     */
    static void setHybridCookiesForJsAgent(final Context context, final long deviceId, final long visitorId,
                                           final String applicationId) {
        setADKCookieForJsAgent(context, deviceId, visitorId, applicationId);
        setDTCookieForJsAgent(context, deviceId, visitorId);
    }

    private static String setADKCookieForJsAgent(final Context context, final String adk) {
        dtAdk = adk;
        final String cookie = makeCookie("dtAdk", adk);
        setCookie(context, cookie);
        return cookie;
    }

    static String setADKCookieForJsAgent(
            final Context context,
            final long deviceId,
            final long visitorId,
            final String applicationId) {

        if (AdkSettings
                .getInstance()
                .getPrivacyConfiguration()
                .shouldCollectEvent(EventType.WEB_REQUEST)) {
            // Example: deviceId 12, visitorId 34 and applicationId "abc" give "12_34_abc_m", which
            // is stored in dtAdk and written as "dtAdk=12_34_abc_m".
            String adkValue = String.format("%d_%d_%s_m", deviceId, visitorId, applicationId);
            return setADKCookieForJsAgent(context, adkValue);
        } else {
            // When privacy settings forbid web request events, nothing is stored or written; the
            // caller only gets the empty cookie "dtAdk=".
            return makeCookie("dtAdk", "");
        }
    }

    private static void setDTCookieForJsAgent(final Context context, final long deviceId, final long visitorId) {
        // dtCookie is only produced in APP_MON mode; in other modes dtCookie keeps its previous
        // value and nothing is written.
        if (AdkSettings.getInstance().getConfiguration().mode == AgentMode.APP_MON) {
            dtCookie = String.format("%d_%d", deviceId, visitorId);
            final String cookie = makeCookie("dtCookie", dtCookie);
            setCookie(context, cookie);
        }
    }

    private static CookieManager getCookieMgr(final Context context) {
        // Turns on cookie acceptance before handing out the manager. Any exception makes this
        // return null, and setCookie then writes nothing.
        try {
            if (!CookieManager.getInstance().acceptCookie()) {
                CookieManager.getInstance().setAcceptCookie(true);
            }
            return CookieManager.getInstance();
        } catch (final Exception e) {
            if (Global.DEBUG)
                Utility.zlogE(LOGTAG, e.toString());
            return null;
        }
    }

    private static void setCookie(final Context context, final String cookie) {
        setCookie(context, cookie, domains);
    }

    private static void setCookie(final Context context, final String cookie, final Collection domains) {
        final CookieManager cookieManager = getCookieMgr(context);

        if (cookieManager != null && cookie != null) {

            // The raw collection is cast to String elements, so every entry must be a String;
            // addDomainForCookies only adds Strings.
            for (final String domain : (Collection<String>) domains) {
                if (Global.DEBUG)
                    Utility.zlogI(LOGTAG, String.format("acceptCookie:%s cookie:%s domain: %s", cookieManager.acceptCookie(), cookie, domain));
                cookieManager.setCookie(domain, cookie);
            }

            // Flushes even when the loop wrote nothing, so cookies written so far are persisted.
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Restores the dtAdk and dtCookie cookies.
     */
    public static void restoreCookies(final Context context) {
        // Restoring is skipped entirely when privacy settings forbid web request events, including
        // the dtCookie part.
        if (AdkSettings.getInstance().getPrivacyConfiguration().shouldCollectEvent(EventType.WEB_REQUEST)) {
            restoreDtAdk(context);
            restoreDtCookie(context);
        }
    }

    private static void restoreDtAdk(final Context context) {
        // If dtAdk is null (never set or already reset), makeCookie yields "dtAdk=", so an
        // empty-valued cookie is written.
        setCookie(context, makeCookie("dtAdk", dtAdk));
        if (Global.DEBUG) Utility.zlogI(LOGTAG, "Restoring dtADK cookie: " + dtAdk);
    }

    private static void restoreDtCookie(final Context context) {
        if (AdkSettings.getInstance().getConfiguration().mode == AgentMode.APP_MON) {
            setCookie(context, makeCookie("dtCookie", dtCookie));
            if (Global.DEBUG) Utility.zlogI(LOGTAG, "Restoring dtCookie cookie: " + dtCookie);
        }
    }

    public static String getDtCookie() {
        return dtCookie;
    }

    /**
     * @param name  Cookie name
     * @param value Cookie value
     * @return The name and value of the cookie formatted as 'name=value' or just 'name=' if the value is null
     */
    private static String makeCookie(final String name, final String value) {
        // For example, ("dtCookie", null) gives "dtCookie=" and ("dtCookie", "12_34") gives
        // "dtCookie=12_34".
        String s = name + "=";
        if (value != null) {
            s += value;
        }
        return s;
    }

    /*
    * param: domain - host from WebRequest
    * */
    protected static boolean addDomainForCookies(final String domain) {
        // Returns false when the domain is already present, because the set keeps each domain
        // once.
        return domains.add(domain);
    }

    public static void resetCookiesAndDomains() {
        dtAdk = null;
        dtCookie = null;
        // The field is replaced with a new set instead of cleared, so a reference to the old set
        // keeps its old domains.
        domains = new HashSet(); // clear domains from current session
    }

    public static void deleteCookies(final Context context) {
        // A cookie is overwritten with an empty value only when a value was stored, so a second
        // call writes nothing.
        if (dtAdk != null) {
            dtAdk = null;
            setCookie(context, makeCookie("dtAdk", null));
        }

        if (dtCookie != null) {
            dtCookie = null;
            setCookie(context, makeCookie("dtCookie", null));
        }
    }

}
