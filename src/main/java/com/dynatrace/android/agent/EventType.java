/*
 * Lists the event kinds a PrivacyConfiguration can allow; web requests are the only one.
 */
package com.dynatrace.android.agent;

/**
 * Kinds of events that the privacy settings can let through.
 */
public enum EventType {
    WEB_REQUEST
}
