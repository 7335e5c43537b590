/*
 * Asks one mesh device for up to two alarm map tables and merges the alarm ids they report into
 * one list, reporting success or failure at most once. run() registers a map table listener and
 * starts a Timer. Each tick resends the request for every wanted table not yet received and counts
 * one retry. The listener marks each table as it arrives, and it finishes once the received flags
 * match the wanted flags for tables 0 and 1. Both endings remove the listener and cancel the
 * timer, and mDone decides which of the two threads reports.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.com.alvovik.light.util.BltcDebug;

public class GetAlarmMapRunnable extends MeshCmdRunnable {

    private String TAG = getClass().getSimpleName();

    private int mMeshAddr;
    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();
    private int retryCnt = 0;
    private Timer mTimer;
    /**
     * Per-table flags set when a table's reply is first accepted, so later replies for the same
     * table are ignored and their ids are not added twice; only indexes 0 and 1 are read.
     */
    private boolean[] isMapReceived = {false, false, false};

    private GetAlarmMapCallback mGetAlarmMapCallback;

    private ArrayList<Integer> mAlarmIdList = new ArrayList<>();

    /**
     * Which tables to fetch: index 0 matches reply code 91 and index 1 matches reply code 95. The
     * constructor replaces this default with the caller's array, so the caller's array is what
     * gets read.
     */
    private boolean[] mIsGetMap = {false, false, false};

    /**
     * Set by whichever of the listener or the timer finishes first, so the success and failure
     * callbacks can't both fire.
     */
    private final AtomicBoolean mDone = new AtomicBoolean(false);

    public GetAlarmMapRunnable(int meshAddr, boolean[] isGetMap, GetAlarmMapCallback callback) {
        this.mMeshAddr = meshAddr;
        this.mIsGetMap = isGetMap;
        this.mGetAlarmMapCallback = callback;
        this.mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        // The listener is registered here rather than in the constructor, so replies that arrive
        // while this runnable is still queued are not collected. It is removed only through
        // endGetAlarmMapTable().
        this.meshCommand.alarmReceiveMapTableListenerAdd(mListener);
        getAlarmMapTable();
    }

    /**
     * The first tick runs after 100 ms and then every TIME_OUT_MS. No request is sent here, so the
     * first requests go out on that first tick.
     */
    private void getAlarmMapTable() {
        //  the timeout task sends the map table requests and retries them
        mTimer.schedule(new TimeoutTask(), 100, TIME_OUT_MS);
    }


    private void removeListener() {
        // Removal runs on AsyncTask's background executor instead of the calling thread, which may
        // be the listener's own delivery thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                meshCommand.alarmReceiveMapTableListenerRemove(mListener);
            }
        });
    }

    private BltcMeshCommand.AlarmReceiveMapTableListener mListener = new BltcMeshCommand.AlarmReceiveMapTableListener() {
        @Override
        public void receiveAlarmIds(byte alarmMapCode, List<Integer> ids) {
            if(alarmMapCode == 91 && mIsGetMap[0] && !isMapReceived[0]) {
                isMapReceived[0] = true;
                mAlarmIdList.addAll(ids);
                BltcDebug.DbgLog(TAG, "receiveAlarmIds, table0, ids=" + Arrays.toString(ids.toArray(new Integer[ids.size()]))
                        + ",mAlarmIdList.size()=" + mAlarmIdList.size());
            }
            if(alarmMapCode == 95 && mIsGetMap[1] && !isMapReceived[1]) {
                isMapReceived[1] = true;
                mAlarmIdList.addAll(ids);
                BltcDebug.DbgLog(TAG, "receiveAlarmIds, table1, ids=" + Arrays.toString(ids.toArray(new Integer[ids.size()]))
                        + ",mAlarmIdList.size()=" + mAlarmIdList.size());
            }

            // Example: with wanted {true, false}, a code 91 reply makes received {true, false},
            // both indexes match, and success fires. With {true, true}, only the second of the two
            // replies passes. If neither table is wanted, no request is ever sent, and this check
            // passes on any map reply.
            if(isMapReceived[0] == mIsGetMap[0] && isMapReceived[1] == mIsGetMap[1] && mDone.compareAndSet(false, true)) {
                BltcDebug.DbgLog(TAG, "get all alarm table, all alarm id list=" + Arrays.toString(mAlarmIdList.toArray(new Integer[mAlarmIdList.size()])));
                mGetAlarmMapCallback.getAlarmMapTableSuccess(mMeshAddr, mAlarmIdList);

                if(mRunCmdCallback != null)
                    mRunCmdCallback.onSuccess();

                endGetAlarmMapTable();
            }
        }
    };

    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    private void endGetAlarmMapTable() {
        removeListener();
        if(mTimer != null) {
            // Timer.cancel may be called from inside its own task; the running tick finishes, but
            // no further ticks run.
            mTimer.cancel();
            mTimer = null;
        }

    }

    private Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {
            // The request is resent on every tick, the last one included, for each wanted table
            // still missing.
            if (!isMapReceived[0] && mIsGetMap[0])
                meshCommand.alarmGetMapTable(mMeshAddr);
            if (!isMapReceived[1] && mIsGetMap[1])
                meshCommand.alarmGetMapTable1(mMeshAddr);

            // Failure comes on the tick after retryCnt reaches RETRY_CNT_LIMIT, so there are
            // RETRY_CNT_LIMIT + 1 ticks in all unless a reply ends it first.
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;

            } else if (mDone.compareAndSet(false, true)) {
                Log.d(TAG, "Get MAC fail, deviceAddr=" + mMeshAddr);
                if(mRunCmdCallback != null)
                    mRunCmdCallback.onFail();

                if(mGetAlarmMapCallback != null)
                    mGetAlarmMapCallback.getAlarmMapTableFail(mMeshAddr);

                endGetAlarmMapTable();
            }
        }

    };

    public interface GetAlarmMapCallback {
        void getAlarmMapTableSuccess(int meshAddr, List<Integer> alarmIdList);
        void getAlarmMapTableFail(int meshAddr);
    }

}
