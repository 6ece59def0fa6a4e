/*
 * Tests how TimeSyncManager processes responses and how its start, timer and reset flags behave.
 * Responses shift a fixed last response by a delta, and the session's server offset flag is
 * cleared before each test. One test uses a real waiting thread to see the timer wake the event
 * sender.
 */
package com.dynatrace.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dynatrace.android.agent.comm.TimeSyncResponse;
import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.data.TimeSyncInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncManagerTest {

    private static final TimeSyncResponse LAST = new TimeSyncResponse(1000, 2000);

    /**
     * This thread is never started, so nothing waits on it here.
     */
    private final TimeSyncManager manager = new TimeSyncManager(new Thread());

    @Before
    public void setUp() {
        // Session is shared across the process, so a flag set by one test would otherwise stop
        // syncs in the next.
        Session.currentSession().hasServerTimeOffset = false;
    }

    private TimeSyncInfo update(long delta) {
        // Both values move by the same delta against the fixed LAST of 1000 and 2000.
        return manager.updateTimeSyncProcess(new TimeSyncResponse(LAST.t1 + delta, LAST.t2 + delta), LAST);
    }

    @Test
    public void computesFilteredMeanOnTheFifthResponse() {
        // The first four responses give null. With deltas 30, 13, 10, 12 and 11, the fifth gives
        // offset 12 and no reset.
        assertNull(update(30));
        assertNull(update(13));
        assertNull(update(10));
        assertNull(update(12));
        TimeSyncInfo info = update(11);
        assertEquals(12, info.getTimeSyncOffset());
        assertFalse(info.isTimeSyncReset());

        // After a result the count starts over, so four more responses again give null.
        for (int i = 0; i < 4; i++) {
            assertNull(update(10));
        }
    }

    @Test
    public void serverResetGivesZeroOffsetAndClearsOffsets() {
        for (int i = 0; i < 4; i++) {
            update(10);
        }
        // A -1, -1 response signals a server reset even after four collected responses: offset 0,
        // reset true, and the next response starts a fresh count.
        TimeSyncInfo info = manager.updateTimeSyncProcess(new TimeSyncResponse(-1, -1), LAST);
        assertEquals(0, info.getTimeSyncOffset());
        assertTrue(info.isTimeSyncReset());
        assertNull(update(10));
    }

    @Test
    public void noSyncWhenSessionHasServerOffset() {
        // With the offset already known, even a forced start needs no sync and runs nothing.
        Session.currentSession().hasServerTimeOffset = true;
        manager.handleTimesyncStart(true);
        assertFalse(manager.needTimeSync());
        assertFalse(manager.isTimeSyncRunning());
    }

    @Test
    public void timerWakesEventSenderOnceInitBeaconIsDone() throws Exception {
        // Three wake-ups show the timer fires again and again, not just once.
        final CountDownLatch wakeUps = new CountDownLatch(3);
        Thread sender = new Thread() {
            @Override
            public void run() {
                synchronized (this) {
                    while (wakeUps.getCount() > 0) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                        wakeUps.countDown();
                    }
                }
            }
        };
        sender.start();
        TimeSyncManager syncManager = new TimeSyncManager(sender);

        // A started sync is needed but does not run until the init beacon completes successfully.
        syncManager.handleTimesyncStart(false);
        assertTrue(syncManager.needTimeSync());
        assertFalse(syncManager.isTimeSyncRunning());
        syncManager.initBeaconCompleted(true);
        assertTrue(syncManager.isTimeSyncRunning());
        try {
            assertTrue(wakeUps.await(3, TimeUnit.SECONDS));
        } finally {
            // Reset and interrupt run even if the wait fails, so neither the timer nor the thread
            // outlives the test.
            syncManager.resetTimeSyncProcess(true);
            sender.interrupt();
        }
    }

    @Test
    public void resetKeepsForcedSyncUnlessResetAll() {
        manager.handleTimesyncStart(true);
        // A partial reset keeps the forced request, so a completed init beacon starts the sync
        // again; reset with true clears it, and then nothing starts.
        manager.resetTimeSyncProcess(false);
        assertTrue(manager.needTimeSync());
        assertFalse(manager.isTimeSyncRunning());
        manager.initBeaconCompleted(true);
        assertTrue(manager.isTimeSyncRunning());

        manager.resetTimeSyncProcess(true);
        assertFalse(manager.needTimeSync());
        manager.initBeaconCompleted(true);
        assertFalse(manager.isTimeSyncRunning());
    }
}
