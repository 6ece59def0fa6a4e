/*
 * Names the two modes a Configuration can carry; the cookie tests expect only APP_MON to write
 * dtCookie.
 */
package com.dynatrace.android.agent.conf;

/**
 * The monitoring mode the agent runs in.
 */
public enum AgentMode {
    APP_MON,
    SAAS
}
