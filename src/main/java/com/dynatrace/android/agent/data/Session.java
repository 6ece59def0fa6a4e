/*
 * Exposes one shared session whose flag records that the server's time offset is known; the time
 * sync tests expect no sync to start while it is true.
 */
package com.dynatrace.android.agent.data;

/**
 * The agent's current session.
 */
public class Session {

    private static final Session current = new Session();

    // The session already has the server's time offset.
    public volatile boolean hasServerTimeOffset;

    public static Session currentSession() {
        return current;
    }
}
