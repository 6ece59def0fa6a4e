/*
 * Collects clock offset samples from pairs of time sync responses and, once five are gathered,
 * reduces them to one filtered mean offset returned as a TimeSyncInfo. handleTimesyncStart and
 * initBeaconCompleted set the force flag when the current session has no server time offset and,
 * once the init beacon is done, start a timer that wakes the event sender thread every 200 ms.
 * resetTimeSyncProcess clears the samples and the init flag and stops the timer, and it runs after
 * every completed round. The sample list and the timer are guarded by this object's monitor.
 */
package com.dynatrace.android.agent;

import com.dynatrace.android.agent.comm.TimeSyncResponse;
import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.data.TimeSyncInfo;
import com.dynatrace.android.agent.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimeSyncManager {

    private static final String TAG = Global.LOG_PREFIX + "TimeSyncManager";

    // The thread that sends events/beacons
    Thread eventSender;

    private AtomicBoolean mForceTimeSync = new AtomicBoolean(false);

    private AtomicBoolean mInitBeaconDone = new AtomicBoolean(false);

    /**
     * TimeSync function guarded by synchronized 'this'
     */
    private List<Long> timeSyncOffsets = new ArrayList<Long>();

    private Timer mTimeSyncTimer;

    TimeSyncManager(Thread evtSender) {
        this.eventSender = evtSender;
    }

    TimeSyncInfo updateTimeSyncProcess(TimeSyncResponse curTimeSync, TimeSyncResponse lastTimeSync) {
        // A response with both t1 and t2 set to -1 ends the process: all state, including the
        // force flag, is reset and TimeSyncInfo(0, true) is returned.
        if (curTimeSync.t1 == -1 && curTimeSync.t2 == -1) {
            resetTimeSyncProcess(true);
            return new TimeSyncInfo(0, true);
        } else {
            // Each sample is the mean of both timestamp differences, truncated toward zero; last
            // (1000, 1100) and current (1300, 1420) give (300 + 320) / 2 = 310.
            long timeDiff_1 = curTimeSync.t1 - lastTimeSync.t1;
            long timeDiff_2 = curTimeSync.t2 - lastTimeSync.t2;
            long timeDiff = (long) ((timeDiff_1 + timeDiff_2) / 2.0);

            synchronized (this) {
                timeSyncOffsets.add(timeDiff);

                // The list is cleared each time it reaches five, so it holds exactly five samples
                // here; with fewer, the method falls through and returns null.
                if (timeSyncOffsets.size() >= 5) {
                    Collections.sort(timeSyncOffsets);

                    long sum = 0;
                    long deviation = 0;
                    // After sorting, index 2 is the median of the five samples.
                    long medianOffset = timeSyncOffsets.get(2);
                    int validOffsets = 0;

                    // Calculate variance
                    for (int i = 0; i < 5; i++) {
                        deviation = timeSyncOffsets.get(i) - medianOffset;
                        sum += (deviation * deviation);
                    }
                    // The threshold is the mean squared deviation from the median. For samples 10,
                    // 20, 30, 40, 200 with median 30 the squares are 400, 100, 0, 100 and 28900,
                    // giving 29500 / 5 = 5900.
                    long diffThreshold = sum / 5;
                    // Reset values
                    sum = 0;
                    for (int i = 0; i < 5; i++) {
                        deviation = timeSyncOffsets.get(i) - medianOffset;
                        deviation = deviation * deviation;
                        // Samples whose squared deviation exceeds the threshold are dropped; in
                        // the example only 200 (28900 > 5900) is excluded, leaving a sum of 100
                        // over 4 samples.
                        if (deviation <= diffThreshold) {
                            sum = sum + timeSyncOffsets.get(i);
                            validOffsets++;
                        }
                    }
                    // The result is the sum of all values divided by the value counter:
                    // Arithmetic mean = (sum of terms) / (counting of terms)
                    sum = Math.round((double) sum / validOffsets);

                    TimeSyncInfo timeSync = new TimeSyncInfo(sum, false);

                    resetTimeSyncProcess(true);
                    return timeSync;
                }
            }
        }

        return null;
    }

    synchronized void startTimeSyncTimer() {
        // Only one timer runs at a time; repeated calls while it exists do nothing.
        if (mTimeSyncTimer == null) {
            mTimeSyncTimer = new Timer();
            mTimeSyncTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // notify requires holding eventSender's monitor, and it wakes a thread waiting
                    // on that monitor. The first run is immediate and later runs follow every 200
                    // ms.
                    synchronized (eventSender) {
                        eventSender.notify();
                    }
                }
            }, 0, 200);
        }
    }

    // Clears the collected offsets and stops the timer
    synchronized void resetTimeSyncProcess(boolean resetAll) {
        timeSyncOffsets.clear();

        mInitBeaconDone.set(false);

        if (mTimeSyncTimer != null) {
            mTimeSyncTimer.cancel();
            mTimeSyncTimer.purge();
            mTimeSyncTimer = null;
        }

        // With resetAll false, the force flag survives, so needTimeSync still reports true after
        // the samples and timer are cleared.
        if (resetAll) {
            mForceTimeSync.set(false);
        }
    }

    void handleTimesyncStart(boolean initBeaconDone) {
        // The force flag is set again on every call from the current session, and it is cleared
        // when that session already has a server time offset.
        mForceTimeSync.set(!Session.currentSession().hasServerTimeOffset);
        if (mForceTimeSync.get()) {
            mInitBeaconDone.set(initBeaconDone);
            if (mInitBeaconDone.get()) {
                startTimeSyncTimer();
            }
            if (Global.DEBUG)
                Utility.zlogD(TAG, String.format("TimeSync started: mForceTimeSync=%b, mInitBeaconDone=%b", mForceTimeSync.get(), mInitBeaconDone.get()));
        }
    }

    boolean needTimeSync() {
        return mForceTimeSync.get();
    }

    boolean isTimeSyncRunning() {
        // Sampling counts as running only while a sync is forced and the init beacon is marked
        // done.
        return mInitBeaconDone.get() && mForceTimeSync.get();
    }

    void initBeaconCompleted(boolean initBeaconDone) {
        if (mForceTimeSync.get()) {
            // Has an effect only while a sync is forced, so a completed init beacon does not start
            // the timer otherwise.
            mInitBeaconDone.set(initBeaconDone);

            if (mInitBeaconDone.get()) {
                startTimeSyncTimer();
            }
        }
    }
}
