/*
 * Sends a remote key config commit with a CRC and waits for the device's commit reply, using the
 * MeshCmdRunnableV2 base. The listener is registered in the constructor, and the send step and
 * failure step are handed to the base through setRunnable. A commit reply from the same address
 * goes first to the CommitCallback with the device's CRC result, then to the base run callback.
 * The failure step reports the same two callbacks in that order with onFail. Both paths end
 * through endConfigCommit.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

/**
 * 呼叫 BltcMeshCommand 中的 remoteKeyConfigCommit() 指令後,
 * 收到 onReceiveConfigCommit 回應, 結束
 *
 * meshAddr - Mesh Address
 * crc - CRC
 * getConfigCallback - CommitCallback
 * 如果成功, 呼叫 getConfigCallback.onSuccess(meshAddr, crcPass)
 * 如果逾時或失敗, 呼叫 getConfigCallback.onFail(meshAddr)
 */
public class RemoteKeyConfigCommitRunnable extends MeshCmdRunnableV2 {

    private final String TAG = getClass().getSimpleName();
    private int mRemoteAddr;
    private CommitCallback mCommitCallback;
    private int mCrc;

    public interface CommitCallback {
        void onSuccess(int meshAddr, boolean crcPass);
        void onFail(int meshAddr);
    }

    public RemoteKeyConfigCommitRunnable(int meshAddr, int crc, CommitCallback getConfigCallback) {
        this.mRemoteAddr = meshAddr;
        this.mCrc = crc;
        this.mCommitCallback = getConfigCallback;

        // Registration happens at construction, before any command is sent, so a reply that
        // follows the send closely is still caught.
        BltcMeshCommand.getInstance().addRemoteKeyListener(mListener);

        this.setRunnable(runnableSendCmd, runnableOnFailHandler);

        BltcDebug.DbgLog(TAG, String.format("remoteAddr=%d=0x%02X,crc=%d=0x%04X",
                mRemoteAddr, mRemoteAddr, mCrc, mCrc));
    }

    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "send cmd");
            BltcMeshCommand.getInstance().remoteKeyConfigCommit(mRemoteAddr, mCrc, false);
        }
    };

    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler");

            // The commit callback is told before the base run callback, on both the failure path
            // and the reply path.
            if (mCommitCallback != null) {
                mCommitCallback.onFail(mRemoteAddr);
            }
            if (mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }

            endConfigCommit();

            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };

    private BltcMeshCommand.RemoteKeyListener mListener = new BltcMeshCommand.RemoteKeyListener() {

        @Override
        public void onReceiveFunction(int meshAddr, int[] functions) {

        }

        @Override
        public void onReceivGroupId(int meshAddr, int[] groupIds) {

        }

        @Override
        public void onReceiveSceneId(int meshAddr, int[] sceneIds) {

        }

        @Override
        public void onReceiveConfigCommit(int meshAddr, boolean crcPass) {
            // Only the commit reply for this remote's address is handled. Function, group and
            // scene replies are ignored.
            if (meshAddr != mRemoteAddr) {
                return;
            }

            BltcDebug.DbgLog(TAG, "receiveConfigCommit,crcPass=" + crcPass);

            if (mCommitCallback != null) {
                // Any reply from the right address counts as success here, even when crcPass is
                // false; callers must check crcPass themselves.
                mCommitCallback.onSuccess(meshAddr, crcPass);
            }
            if (mRunCmdCallback != null) {
                mRunCmdCallback.onSuccess();
            }

            endConfigCommit();
        }
    };

    private void endConfigCommit() {
        // The base is ended first, then the listener is removed, so no later reply for this
        // address reaches the callbacks.
        super.end();
        BltcMeshCommand.getInstance().removeRemoteKeyListener(mListener);
    }
}
