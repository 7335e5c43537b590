/*
 * Asks one mesh device for its light status and reports the first matching reply or a timeout.
 * run() rejects addresses outside 0..255. Otherwise it registers a status listener and starts a
 * timer that fires after 100 ms and then every TIME_OUT_MS. Each tick resends the query until
 * RETRY_CNT_LIMIT sends have been made. The next tick reports failure. Reply and timeout compete
 * through mDone, so exactly one outcome is delivered to both the base run callback and the
 * QueryStatusCallback. end() then removes the listener and cancels the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.com.alvovik.light.util.BltcDebug;

public class QueryStatusRunnable extends MeshCmdRunnable {

    public interface QueryStatusCallback {
        void getStatusSuccess(final int src, final int color, final int ct, final int cycleTime, final byte mode, final int level, final byte workingMode);
        void getStatusFail(final int meshAddr);
    }

    private String TAG = this.getClass().getSimpleName();

    private Timer mTimer;
    private int mDeviceAddr;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mSceneId;
    private int retryCnt = 0;
    private QueryStatusCallback mQueryStatusCallback;
    /**
     * Shared by the reply listener and the timer thread. Whichever calls compareAndSet first
     * delivers its result, and the other returns without reporting.
     */
    private final AtomicBoolean mDone = new AtomicBoolean(false);

    public QueryStatusRunnable(int deviceAddr, QueryStatusCallback callback) {
        this.mDeviceAddr = deviceAddr;
        this.mQueryStatusCallback = callback;
        this.mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();

        // Addresses outside 0..255 fail at once, with no listener registered and no timer scheduled.
        if(this.mDeviceAddr < 0 || this.mDeviceAddr > 255) {
            mTimer.cancel();
            if (mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }
            if (mQueryStatusCallback != null) {
                mQueryStatusCallback.getStatusFail(mDeviceAddr);
            }
            return;
        }

        queryStatus();
    }

    private void queryStatus() {
        this.bltcMeshCommand.addQueryStatusListener(mListener);
        // Example: with a limit of 3, queries go out on ticks one to three, at 100,
        // 100+TIME_OUT_MS and 100+2×TIME_OUT_MS ms. Failure comes on the fourth tick, unless a
        // status arrives first.
        this.mTimer.schedule(new TimeoutTask(), 100, TIME_OUT_MS);
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    // Resends the query on each timer tick until the retry limit is reached, then reports failure
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                bltcMeshCommand.queryStatus(mDeviceAddr);
            } else {
                if (!mDone.compareAndSet(false, true)) {
                    return;
                }
                if (mRunCmdCallback != null) {
                    mRunCmdCallback.onFail();
                }
                if (mQueryStatusCallback != null) {
                    mQueryStatusCallback.getStatusFail(mDeviceAddr);
                }
                end();
            }
        }
    };

    private BltcMeshCommand.QueryStatusListener mListener = new BltcMeshCommand.QueryStatusListener() {
        @Override
        public void onReceivedStatus(int meshAddr, int color, int ct, int cycleTime, byte mode, int lum, byte workingMode) {
            // Status replies from every device reach this listener, so only the queried address
            // counts.
            if (meshAddr != mDeviceAddr) {
                return;
            }
            if (!mDone.compareAndSet(false, true)) {
                return;
            }

            if (mRunCmdCallback != null) {
                mRunCmdCallback.onSuccess();
            }
            if (mQueryStatusCallback != null) {
                mQueryStatusCallback.getStatusSuccess(meshAddr, color, ct, cycleTime, mode, lum, workingMode);
            }
            end();
        }
    };

    private void removeListener() {
        // Removal is handed to AsyncTask's shared executor, so end() returns without waiting for
        // the listener to be removed.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeQueryStatusListener(mListener);
            }
        });
    }

    private void end() {
        removeListener();

        // The null check and reset make a second end() call skip cancelling.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            BltcDebug.DbgLog(TAG, "Stop timer");
        }
    }
}
