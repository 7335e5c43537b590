/*
 * Writes one adapter's motion settings to the device as a queued mesh command and reports the
 * device's answer. The values sent are read from the BltcAdapterMicrowaves registry when the send
 * step runs, not when the object is built. The reply listener is registered in the constructor,
 * before anything is sent. Either a reply or the failure step ends the command and unregisters the
 * listener.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.model.BltcAdapterMicrowave;
import tw.com.alvovik.light.model.BltcAdapterMicrowaves;
import tw.com.alvovik.light.util.BltcDebug;

public class AdapterMotionSetRunnable extends MeshCmdRunnableV2 {
    private final String TAG = getClass().getSimpleName();
    private int mDeviceAddr;
    private CommitCallback mCommitCallback;
    public interface CommitCallback {
        void onSuccess(int deviceAddr);
        void onFail(int deviceAddr);
    }

    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "send cmd");
            BltcAdapterMicrowave mAdapterMicrowave = BltcAdapterMicrowaves.getInstance().getByMeshAddress(mDeviceAddr);
            BltcMeshCommand.getInstance().adapterMotionSetParams(mAdapterMicrowave);
        }
    };
    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG,"OnFailHandler");
            if (mCommitCallback != null) {
                mCommitCallback.onFail(mDeviceAddr);
            }
            if (mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }
            endConfigCommit();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };

    public AdapterMotionSetRunnable(int deviceAddr, CommitCallback getConfigCallback) {
        mDeviceAddr = deviceAddr;
        mCommitCallback = getConfigCallback;
        BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
        bltcMeshCommand.adapterMotionListenerAdd(mListener);
        // The base class receives the send step and the failure step and decides when to run each.
        setRunnable(runnableSendCmd, runnableOnFailHandler);
        BltcDebug.DbgLog(TAG,"mDeviceAddr=" + mDeviceAddr);
    }

    private BltcMeshCommand.AdapterMotionListener mListener = new BltcMeshCommand.AdapterMotionListener() {
        @Override
        public void receiveParams(int meshAddr, int sensorControlByte, int targetMeshAddr, int sensitivity, int eventTime, int checkTime) {

        }

        @Override
        public void receiveSetParams(int meshAddr, int errorCode) {
            if (meshAddr != mDeviceAddr)
                return;
            BltcDebug.DbgLog(TAG,"receiveConfigCommit,errorCode=" + errorCode);
            if (mCommitCallback != null) {
                // An errorCode of 0 means the device accepted the settings, and any other code
                // reaches the commit callback as a failure. The run callback gets onSuccess in
                // both cases, because a reply has arrived.
                if (errorCode == 0) {
                    mCommitCallback.onSuccess(meshAddr);
                } else {
                    mCommitCallback.onFail(meshAddr);
                }
            }
            if (mRunCmdCallback != null) {
                mRunCmdCallback.onSuccess();
            }
            endConfigCommit();
        }
    };

    /**
     * Ends the base command first, then drops the listener so that later replies for this address
     * no longer reach this instance.
     */
    private void endConfigCommit() {
        super.end();
        BltcMeshCommand.getInstance().adapterMotionListenerRemove(mListener);
    }

}
