/*
 * Carries one time sync result as an immutable pair read through getters; the time sync tests
 * expect a server reset to give offset 0 with isTimeSyncReset true.
 */
package com.dynatrace.android.agent.data;

/**
 * The result of a time sync: the offset to the server's clock in milliseconds, and whether the
 * server reset the sync.
 */
public class TimeSyncInfo {

    private final long timeSyncOffset;

    private final boolean timeSyncReset;

    public TimeSyncInfo(long timeSyncOffset, boolean timeSyncReset) {
        this.timeSyncOffset = timeSyncOffset;
        this.timeSyncReset = timeSyncReset;
    }

    public long getTimeSyncOffset() {
        return timeSyncOffset;
    }

    public boolean isTimeSyncReset() {
        return timeSyncReset;
    }
}
