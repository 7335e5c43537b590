/*
 * Sends the page-3 commit command with a CRC to one mesh device through the shared command queue
 * and waits for that device's page-3 reply. The constructor registers the listener at once and
 * gives the send and failure runnables to the V2 base, whose timer resends until a matching reply
 * arrives or attempts run out. Either outcome goes to the caller's CommitCallback first, then to
 * the queue's callback, and then the timer is ended and the listener unregistered.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

/**
 * 將事件循環雙執行緒還有定時器轉換成執行緒列隊for mesh cmd
 */
public class MMWavePH13Page3Runnable extends MeshCmdRunnableV2 {
    private final String TAG = getClass().getSimpleName();

    private CommitCallback mCommitCallback;

    private int mDeviceAddr;
    private int mCrc;

    public MMWavePH13Page3Runnable(int meshAddr, int crc, CommitCallback getConfigCallback) {
        mDeviceAddr = meshAddr;
        mCrc = crc;
        mCommitCallback = getConfigCallback;

        // Field initializers run before this body, so mListener and both runnables already exist
        // here. The listener is registered before the command is queued.
        BltcMeshCommand.getInstance().mmWavePH13ListenerAdd(mListener);
        setRunnable(runnableSendCmd, runnableOnFailHandler);
        BltcDebug.DbgLog(TAG, "mDeviceAddr=" + mDeviceAddr + ", crc=" + mCrc);
    }

    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "send cmd");
            BltcMeshCommand.getInstance().setMMWavePH13Page3(mDeviceAddr, mCrc);
        }
    };

    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler");

            if (mCommitCallback != null) {
                mCommitCallback.onFail(mDeviceAddr);
            }
            if (mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }

            // The base timeout task calls end() again after this runnable returns, and that second
            // call finds the timer already null.
            endConfigCommit();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };

    private void endConfigCommit() {
        super.end();
        BltcMeshCommand.getInstance().mmWavePH13ListenerRemove(mListener);
    }

    private BltcMeshCommand.MMWavePH13Listener mListener = new BltcMeshCommand.MMWavePH13Listener() {

        @Override
        public void receiveParamsPage1(int meshAddr, int option, int targetAddr, int triggerSensitivity, int presenceSensitivity, int detectTime, int latency, int actionParams) {
            //不理會
        }

        @Override
        public void receiveParamsPage2(int meshAddr, int eventLux, int keepTime, int minRange, int maxRange, int rfGain, int hpf) {
            //不理會
        }

        @Override
        public void receiveParamsPage3(int meshAddr, boolean crcPass) {
            // Replies from other devices are ignored, which leaves the timer to keep resending.
            if (meshAddr != mDeviceAddr) return;
            BltcDebug.DbgLog(TAG, "receiveConfigCommit,crcPass=" + crcPass);

            if (mCommitCallback != null) {
                mCommitCallback.onSuccess(meshAddr, crcPass);
            }
            if (mRunCmdCallback != null) {
                mRunCmdCallback.onSuccess();
            }
            endConfigCommit();
        }
    };

    public interface CommitCallback {
        void onSuccess(int meshAddr, boolean crcPass);
        void onFail(int meshAddr);
    }
}
