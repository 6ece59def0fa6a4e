/*
 * Holds agent-wide constants and a mutable debug switch, with a private constructor so no instance
 * is ever made.
 */
package com.dynatrace.android.agent;

/**
 * Values shared by the whole agent.
 */
public final class Global {

    // Every log tag of the agent starts with this prefix.
    public static final String LOG_PREFIX = "agent.";

    // Debug logging stays off unless the agent turns it on.
    public static boolean DEBUG = false;

    private Global() {
    }
}
