/*
 * Adds one mesh device to a group and confirms the change from the group-address reports the
 * device sends back. run starts the attempt: it registers a report listener, arms a time-out on
 * the Handler and sends the add command. A report can confirm success, show a full group table, or
 * trigger a resend. A time-out also resends, or fails at once if the device is offline. Resends
 * from both paths share one counter, and every outcome goes through endAddGroup, which stops later
 * reports and time-outs from acting.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.List;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;

public class AddGroupRunnable extends MeshCmdRunnable {
    private String TAG = this.getClass().getSimpleName();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    private BltcLight mDevice;
    private int mTargetGroupAddr = 0;
    private int retryCnt = 0;
    /**
     * Set once an outcome is reported. The listener checks it because removing the listener runs
     * later on a background task, so reports can still arrive after the end.
     */
    private volatile boolean mEnded = false;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs
     * this object, and the time-out runs on that thread.
     */
    private Handler mHandler = new Handler();
    private AddGroupResultCallback mResultCallback;

    public static final String GROUP_REGISTER_FULL = "group register full";
    public static final String ADD_GROUP_FAIL = "add group fail";

    public AddGroupRunnable(int deviceAddr, int groupAddr, AddGroupResultCallback resultCallback) {
        // Out-of-range addresses are only logged, not rejected. Device addresses are expected
        // below 0x8000 and group addresses at or above it.
        if (deviceAddr >= 0x8000) {
            BltcDebug.DbgLog(TAG, "device meshAddr=" + deviceAddr + ", no correct");
        }
        if (groupAddr < 0x8000) {
            BltcDebug.DbgLog(TAG, "groupAddr=" + groupAddr + ", no correct");
        }
        mDeviceAddr = deviceAddr;
        mDevice = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        mTargetGroupAddr = groupAddr;
        mResultCallback = resultCallback;
    }

    @Override
    public void run() {
        super.run();
        addGroup();
    }

    private String deviceName;

    private void addGroup() {
        // The listener and the time-out are set up before the command is sent, so both a quick
        // reply and a lost one are handled.
        bltcMeshCommand.addReceiveGroupAddressListener(mListener);
        mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
        bltcMeshCommand.addGroup(mDeviceAddr, mTargetGroupAddr);
        deviceName = BltcLights.getInstance().getByMeshAddress(mDeviceAddr).name + "(" + mDeviceAddr + ")";
        BltcDebug.DbgLog(TAG, "Start add " + deviceName + " to group " + mTargetGroupAddr);
    }

    private BltcMeshCommand.ReceiveGroupAddressListener mListener = new BltcMeshCommand.ReceiveGroupAddressListener() {
        @Override
        public void receiveGroupAddr(int deviceMeshAddr, List<Integer> groupAddrList) {
            if (deviceMeshAddr != mDeviceAddr) return;//忽略非此燈具資訊
            if (mEnded) return;
            // Success is tested first, so a report that holds the target counts as success even
            // with eight entries. Eight entries without the target count as a full table: a report
            // of eight other groups fails with GROUP_REGISTER_FULL.
            if (groupAddrList.contains(mTargetGroupAddr)) {
                BltcDebug.DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",success");
                if (mRunCmdCallback != null) mRunCmdCallback.onSuccess();
                if (mResultCallback != null) mResultCallback.onSuccess(mDeviceAddr);
                endAddGroup();
                return;
            } else if (groupAddrList.size() >= 8) {
                if (mRunCmdCallback != null) mRunCmdCallback.onFail();
                if (mResultCallback != null) mResultCallback.onFail(mDeviceAddr, GROUP_REGISTER_FULL);
                endAddGroup();
                return;
            }
            if (retryCnt < RETRY_CNT_LIMIT) {
                ++retryCnt;
                bltcMeshCommand.addGroup(deviceMeshAddr, mTargetGroupAddr);
                // The pending time-out is cancelled before it is re-armed, so only one time-out is
                // queued for each resend.
                mHandler.removeCallbacks(timeOutRunnable);
                mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
                BltcDebug.DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",Receive NG, retryCnt=" + retryCnt);
            } else {
                BltcDebug.DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",Retry count over");
                if (mRunCmdCallback != null) mRunCmdCallback.onFail();
                if (mResultCallback != null) mResultCallback.onFail(mDeviceAddr, ADD_GROUP_FAIL);
                endAddGroup();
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
            if (mDevice.status.equals(ConnectionStatus.OFFLINE)) {
                BltcDebug.DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",device offline fail");
                if (mRunCmdCallback != null) mRunCmdCallback.onFail();
                if (mResultCallback != null) mResultCallback.onFail(mDeviceAddr, ADD_GROUP_FAIL);
                endAddGroup();
                return;
            }
            // No removeCallbacks is needed because this runnable has just run. The counter is
            // shared with the listener, so one NG report plus two time-outs use three retries,
            // while an offline device fails above without using any.
            if (retryCnt < RETRY_CNT_LIMIT) {
                ++retryCnt;
                bltcMeshCommand.addGroup(mDeviceAddr, mTargetGroupAddr);
                mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
                BltcDebug.DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",Time-out, retryCnt=" + retryCnt);
            } else {
                BltcDebug.DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",Time-out, Retry count over");
                if (mRunCmdCallback != null) mRunCmdCallback.onFail();
                if (mResultCallback != null) mResultCallback.onFail(mDeviceAddr, ADD_GROUP_FAIL);
                endAddGroup();
            }
        }
    };

    private void endAddGroup() {
        mEnded = true;
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }

    public interface AddGroupResultCallback {
        void onSuccess(int deviceAddr);

        void onFail(int deviceAddr, String message);
    }
}
