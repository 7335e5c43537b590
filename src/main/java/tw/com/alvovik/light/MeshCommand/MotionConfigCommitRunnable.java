/*
 * Sends a motion configuration commit with a CRC to one mesh device and waits for that device's
 * commit reply, relying on MeshCmdRunnableV2 for running and timeout. A MotionListener added in
 * the constructor receives replies. Only receiveConfigCommit from the same address finishes the
 * command, with the device's CRC result. Success and failure both notify CommitCallback, then the
 * run callback, and then remove the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

public class MotionConfigCommitRunnable extends MeshCmdRunnableV2 {
    private final String TAG = this.getClass().getSimpleName();

    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            DbgLog(TAG, "send cmd");
            // Sent to mDeviceAddr with the CRC from the constructor.
            BltcMeshCommand.getInstance().motionConfigCommit(mDeviceAddr, mCrc, true, false);
        }
    };

    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            DbgLog(TAG, "OnFailHandler");
            if (mCommitCallback != null) {
                mCommitCallback.onFail(mDeviceAddr);
            }
            if (mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }
            endConfigCommit();
            DbgLog(TAG, "Fail and end");
        }

    };

    /**
     * Only receiveConfigCommit is used. The other motion reports have empty handlers, so they
     * neither finish nor affect this command.
     */
    private BltcMeshCommand.MotionListener mListener = new BltcMeshCommand.MotionListener() {
        @Override
        public void receiveConfigCommit(int meshAddr, boolean crcPass) {
            // Replies from other devices are ignored, so commits to several devices can run at
            // once without completing each other.
            if (meshAddr != mDeviceAddr) {
                return;
            }
            DbgLog(TAG, "receiveConfigCommit,crcPass="+crcPass);

            if (mCommitCallback != null) {
                // crcPass is passed on as it arrives. A reply whose CRC does not match still
                // counts as a successful exchange, not as onFail.
                mCommitCallback.onSuccess(meshAddr, crcPass);
            }

            if (mRunCmdCallback != null) {
                mRunCmdCallback.onSuccess();
            }

            endConfigCommit();
        }

        @Override
        public void receiveParams1(int meshAddr, byte mode, int adcValue, int counter, int pirLastTriggerTime) {

        }

        @Override
        public void receiveParams2(int meshAddr, int gpio4, int pirEventLux, int minEventLux, int onDelayTime) {

        }

        @Override
        public void receiveAdvance(int meshAddr, int temperature, int batterVoltage, int lux, int rssi) {

        }

        @Override
        public void receiveLux(int meshAddr, int hour, int lux) {

        }

        @Override
        public void receiveAlarmTime(int meshAddr, boolean add, int hour, int min, int sec, boolean del, int hourD, int minD, int secD) {

        }
    };

    private int mDeviceAddr;


    private int mCrc;

    private CommitCallback mCommitCallback;

    public MotionConfigCommitRunnable(int deviceAddr, int crc, CommitCallback getConfigCallback) {
        mDeviceAddr = deviceAddr;
        mCrc = crc;
        mCommitCallback = getConfigCallback;
        // Added at construction and removed only in endConfigCommit, so each instance stays
        // registered until it succeeds or fails.
        BltcMeshCommand.getInstance().motionListenerAdd(mListener);
        setRunnable(runnableSendCmd, runnableOnFailHandler);
        DbgLog(TAG, "mDeviceAddr="+mDeviceAddr + ", crc=" + mCrc);
    }

    /**
     * Ends the runnable before removing the listener, the reverse of the pair start runnable's
     * order.
     */
    private void endConfigCommit() {
        super.end();
        BltcMeshCommand.getInstance().motionListenerRemove(mListener);
    }

    public static interface CommitCallback {
        void onSuccess(int deviceAddr, boolean crcPass);
        void onFail(int deviceAddr);
    }
}
