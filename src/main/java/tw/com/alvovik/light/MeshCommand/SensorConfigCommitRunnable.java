/*
 * Sends a sensor config commit carrying a CRC plus lux, enable and action values, then waits for
 * the device's confirmation through a motion listener. The constructor registers the listener and
 * gives the send and failure runnables to MeshCmdRunnableV2 with setRunnable. That base class
 * decides how often the send runs and when the failure runnable fires. A matching
 * receiveConfigCommit passes the CRC result to the commit callback and calls
 * mRunCmdCallback.onSuccess, while the failure runnable calls onFail on both. Each path ends with
 * endConfigCommit, which ends the base runnable and removes the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class SensorConfigCommitRunnable extends MeshCmdRunnableV2 {
    private final String TAG = this.getClass().getSimpleName();


    public interface CommitCallback {
        void onSuccess(int meshAddr, boolean result);
        void onFail(int meshAddr);
    }

    private int mDeviceAddr;
    private int mCrc;
    private CommitCallback mCommitCallback;
    private int pirEventLux;
    private boolean sensorEnable;
    private int actionId;

    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "send cmd");
            // Passes the values fixed in the constructor, so every resend repeats the same commit.
            BltcMeshCommand.getInstance().sensorConfigCommit(mDeviceAddr, mCrc, pirEventLux, sensorEnable, actionId, true, false);
        }
    };

    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler");
            if (mCommitCallback != null) {
                mCommitCallback.onFail(mDeviceAddr);
            }

            // mRunCmdCallback is inherited from MeshCmdRunnableV2 and may be unset, hence the null
            // check.
            if (mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }

            endConfigCommit();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };

    public SensorConfigCommitRunnable(int meshAddr, int crc, int lux, boolean enable, int id, CommitCallback getConfigCallback) {
        mDeviceAddr = meshAddr;
        mCrc = crc;
        mCommitCallback = getConfigCallback;

        pirEventLux = lux;
        sensorEnable = enable;
        actionId = id;

        // The listener stays attached from construction until one of the two paths calls
        // endConfigCommit.
        BltcMeshCommand.getInstance().motionListenerAdd(mListener);

        setRunnable(runnableSendCmd, runnableOnFailHandler);

        BltcDebug.DbgLog(TAG, "mDeviceAddr=" + mDeviceAddr + ", crc=" + mCrc);
    }

    /**
     * Ends the base runnable first so no further send runs, then removes the listener so later
     * replies are not handled.
     */
    private void endConfigCommit() {
        super.end();
        BltcMeshCommand.getInstance().motionListenerRemove(mListener);
    }

    private BltcMeshCommand.MotionListener mListener = new BltcMeshCommand.MotionListener() {

        @Override
        public void receiveAlarmTime(int meshAddr, boolean alarmOnEnable, int alarmOnHour, int alarmOnMin, int alarmOnSec, boolean alarmOffEnable, int alarmOffHour, int alarmOffMin, int alarmOffSec) {
            // no need
        }

        @Override
        public void receiveLux(int deviceAddress, int lux1, int lux2) {
            // no need
        }

        @Override
        public void receiveParams1(int meshAddr, byte mode, int luxlimit_h, int trigTimeMin, int trigTimeMax) {
            // no need
        }

        @Override
        public void receiveParams2(int meshAddr, int luxlimit_l, int adjStep, int digital_4, int digital_5) {
            // no need
        }

        @Override
        public void receiveConfigCommit(int deviceAddress, boolean result) {
            // Commit replies for other devices are ignored and leave the wait running.
            if (deviceAddress != mDeviceAddr) {
                return;
            }
            BltcDebug.DbgLog(TAG, "receiveConfigCommit,crcPass=" + result);
            if (mCommitCallback != null) {
                // The reply counts as success even when result reports a CRC mismatch; the
                // callback receives that flag and mRunCmdCallback gets onSuccess in both cases.
                mCommitCallback.onSuccess(deviceAddress, result);
            }

            if (mRunCmdCallback != null) {
                mRunCmdCallback.onSuccess();
            }
            endConfigCommit();
        }

        @Override
        public void receiveAdvance(int deviceAddr, int lux, int En_PIR, int timeout, int dlyOffset) {
        }
    };
}
