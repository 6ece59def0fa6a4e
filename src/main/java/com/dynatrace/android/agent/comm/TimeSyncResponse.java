/*
 * Carries the two long values of one server time sync answer as immutable public fields.
 */
package com.dynatrace.android.agent.comm;

/**
 * The server's answer to one time sync request. t1 and t2 both -1 means the server resets the
 * sync.
 */
public class TimeSyncResponse {

    public final long t1;

    public final long t2;

    public TimeSyncResponse(long t1, long t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
}
