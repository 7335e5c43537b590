/*
 * Fetches a light's scene map tables over the mesh and reports the combined list of scene ids.
 * When the command queue runs it, it registers a listener on the shared mesh command object and
 * starts a timer whose ticks request each wanted table not yet answered. Replies with table codes
 * 0x59 and 0x5d fill one shared id list. Once every wanted table has arrived, or the retries run
 * out, an atomic end flag lets only one of the success or failure paths report, and then the
 * listener is removed and the timer stopped.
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

public class GetSceneMapRunnable extends MeshCmdRunnable {

    private String TAG = this.getClass().getSimpleName();
    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();
    private GetSceneMapCallback mGetSceneMapCallback;
    private int mMeshAddr;
    private int retryCnt = 0;
    /**
     * Per-table reply flags, indexed like mIsGetMap. A table's ids are added to mSceneIdList only
     * the first time that table arrives, so repeated replies do not duplicate ids; the third slot
     * is never set.
     */
    private boolean isMapReceived[] = {false, false, false};
    private ArrayList<Integer> mSceneIdList = new ArrayList<>();
    private Timer mTimer = new Timer();

    /**
     * Which tables to request. The constructor replaces this default with the caller's array,
     * which is kept by reference, and only the first two entries are read.
     */
    private boolean mIsGetMap[] = {true, true, false};
    /**
     * Set once the run has reported, so later replies and timer ticks return early; compareAndSet
     * keeps success and failure from both firing.
     */
    private final AtomicBoolean mIsEnd = new AtomicBoolean(false);

    public GetSceneMapRunnable(int meshAddr, boolean isGetMap[], GetSceneMapCallback callback) {
        this.mMeshAddr = meshAddr;
        this.mIsGetMap = isGetMap;
        this.mGetSceneMapCallback = callback;
    }

    private BltcMeshCommand.ReceiveSceneMapListener mListener = new BltcMeshCommand.ReceiveSceneMapListener() {
        @Override
        public void receiveSceneIdList(byte TABLE_CODE, List<Integer> idList) {
            if (mIsEnd.get()) {
                return;
            }
            if (TABLE_CODE == (byte) 0x59 && mIsGetMap[0]) {
                if (!isMapReceived[0]) {
                    isMapReceived[0] = true;
                    mSceneIdList.addAll(idList);
                    BltcDebug.DbgLog(TAG, "receiveSceneIdList, table0," +
                            " idList=" + Arrays.toString(idList.toArray(new Integer[idList.size()])) +
                            ",mSceneIdList.size()=" + mSceneIdList.size());
                }
            }
            if (TABLE_CODE == (byte) 0x5d && mIsGetMap[1]) {
                if (!isMapReceived[1]) {
                    isMapReceived[1] = true;
                    mSceneIdList.addAll(idList);
                    BltcDebug.DbgLog(TAG, "receiveSceneIdList, table1," +
                            " idList=" + Arrays.toString(idList.toArray(new Integer[idList.size()])) +
                            ",mSceneIdList.size()=" + mSceneIdList.size());
                }
            }
            // The run is done when each received flag equals its requested flag, so an unrequested
            // table counts as finished; for example, requesting only table 0 ends on the first
            // 0x59 reply.
            if (isMapReceived[0] == mIsGetMap[0] && isMapReceived[1] == mIsGetMap[1] && mIsEnd.compareAndSet(false, true)) {  // all scene table done

                BltcDebug.DbgLog(TAG, "get all scene table, all scene id list=" +
                        Arrays.toString(mSceneIdList.toArray(new Integer[mSceneIdList.size()])));

                mGetSceneMapCallback.getSceneMapTableSuccess(mMeshAddr, mSceneIdList);

                if (mRunCmdCallback != null) {
                    mRunCmdCallback.onSuccess();
                }
                endGetSceneMapTable();
            }
        }
    };

    @Override
    public void run() {
        super.run();
        // The listener is registered here rather than in the constructor, so replies that arrive
        // while this runnable is still queued are not collected.
        meshCommand.addReceiveSceneMapListener(mListener);
        getSceneMapTable();
    }

    private void getSceneMapTable() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // The first tick fires after 100 ms and the rest every TIME_OUT_MS; the request itself is
        // sent from the tick, not from here.
        mTimer.schedule(new TimeoutTask(), 100, TIME_OUT_MS);
    }

    private void removeListener(){
        // Removal is posted to a background executor instead of being done inline, so the listener
        // can still be called briefly; the mIsEnd check covers those calls.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                meshCommand.removeReceiveSceneMapListener(mListener);
            }
        });
    }

    private void endGetSceneMapTable(){
        mIsEnd.set(true);
        removeListener();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }


    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {

            // Each of the first RETRY_CNT_LIMIT ticks resends the request for every wanted table
            // still missing, and the tick after that reports failure; with a limit of 3, requests
            // go out at ticks 1 to 3 and failure comes at tick 4.
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                if (!isMapReceived[0] && mIsGetMap[0])
                    meshCommand.scene_GetMapTable(mMeshAddr);
                if (!isMapReceived[1] && mIsGetMap[1])
                    meshCommand.scene_GetMapTable1(mMeshAddr);
                return;
            }

            if (!mIsEnd.compareAndSet(false, true)) {
                return;
            }
            Log.d(TAG, "Get MAC fail, deviceAddr=" + mMeshAddr);

            if (mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }
            mGetSceneMapCallback.getSceneMapTableFail(mMeshAddr);

            endGetSceneMapTable();
        }
    };

    public interface GetSceneMapCallback {
        public void getSceneMapTableSuccess(int meshAddr, List<Integer> scenesId);

        public void getSceneMapTableFail(int meshAddr);
    }
}
