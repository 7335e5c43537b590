/*
 * Removes one mesh device from a group and confirms the change from the group-address reports the
 * device sends back. A report that still lists the group triggers a resend, and a report without
 * it means success. run registers the listener, arms a time-out on the Handler and sends the
 * delete command; time-outs also resend. Report and time-out resends share one counter, and both
 * outcomes end through endDelGroup, which stops later reports and time-outs from acting. Results
 * go only to the inherited command callback.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class DelGroupRunnable extends MeshCmdRunnable {
    private String TAG = this.getClass().getSimpleName();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    private int mTargetGroupAddr = 0;
    private int retryCnt = 0;
    /**
     * Guards the listener after an outcome, because removing the listener runs later on a
     * background task.
     */
    private volatile boolean mEnded = false;
    private Handler mHandler = new Handler();

    public DelGroupRunnable(int deviceAddr, int groupAddr) {
        // Bad addresses are only logged. Devices are expected below 0x8000 and groups at or above
        // it.
        if (deviceAddr >= 0x8000) {
            Log.d(TAG, "device meshAddr=" + deviceAddr + ", no correct");
        }
        if (groupAddr < 0x8000) {
            Log.d(TAG, "groupAddr=" + groupAddr + ", no correct");
        }
        mDeviceAddr = deviceAddr;
        mTargetGroupAddr = groupAddr;
    }

    @Override
    public void run() {
        super.run();
        delGroup();
    }

    private void delGroup() {
        bltcMeshCommand.addReceiveGroupAddressListener(mListener);
        mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
        bltcMeshCommand.delGroup(mDeviceAddr, mTargetGroupAddr);
        Log.d(TAG, "Start del " + mDeviceAddr + " from group " + mTargetGroupAddr);
    }

    private BltcMeshCommand.ReceiveGroupAddressListener mListener = new BltcMeshCommand.ReceiveGroupAddressListener() {
        @Override
        public void receiveGroupAddr(int deviceMeshAddr, List<Integer> groupAddrList) {
            if (deviceMeshAddr != mDeviceAddr) return;//忽略非此燈具資訊
            if (mEnded) return;
            // This is the reverse of adding: any report for this device that lacks the target,
            // even an empty list, counts as success.
            if (groupAddrList.contains(mTargetGroupAddr)) {
                if (retryCnt < RETRY_CNT_LIMIT) {
                    ++retryCnt;
                    // The pending time-out is cancelled first, so only one time-out stays queued
                    // for this resend.
                    mHandler.removeCallbacks(timeOutRunnable);
                    bltcMeshCommand.delGroup(deviceMeshAddr, mTargetGroupAddr);
                    mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
                    Log.d(TAG, "Del " + deviceMeshAddr + " from group " + mTargetGroupAddr + ",Receive NG, retryCnt=" + retryCnt);
                } else {
                    Log.d(TAG, "Del " + deviceMeshAddr + " from group " + mTargetGroupAddr + ",Retry count over");
                    if (mRunCmdCallback != null) mRunCmdCallback.onFail();
                    endDelGroup();
                }
            } else {
                Log.d(TAG, "Del " + deviceMeshAddr + " from group " + mTargetGroupAddr + ",success");
                if (mRunCmdCallback != null) mRunCmdCallback.onSuccess();
                endDelGroup();
            }
        }
    };

    private void removeListener() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeReceiveGroupAddressListener(mListener);
            }
        });
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Shares retryCnt with the listener, so with a limit of N, NG reports and time-outs
            // together allow at most N resends before onFail.
            if (retryCnt < RETRY_CNT_LIMIT) {
                ++retryCnt;
                bltcMeshCommand.delGroup(mDeviceAddr, mTargetGroupAddr);
                mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
                Log.d(TAG, "Del " + mDeviceAddr + " from group " + mTargetGroupAddr + ",Time-out, retryCnt=" + retryCnt);
            } else {
                Log.d(TAG, "Del " + mDeviceAddr + " from group " + mTargetGroupAddr + ",Time-out, Retry count over");
                if (mRunCmdCallback != null) mRunCmdCallback.onFail();
                endDelGroup();
            }
        }
    };

    private void endDelGroup() {
        mEnded = true;
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }
}
