/*
 * Sends a key-configuration commit carrying a CRC to one remote and waits for that remote's commit
 * reply. The constructor registers a remote-key listener on the shared BltcMeshCommand instance
 * and gives the base class a send runnable and a failure runnable. Only the commit reply from the
 * matching address counts, and the key-parameter reports are ignored. Success and failure both
 * notify the caller's CommitCallback first and then the base class callback. Both paths finish in
 * endConfigCommit, which unregisters the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class WsKeyCommitRunnable extends MeshCmdRunnableV2 {
    private final String TAG = this.getClass().getSimpleName();

    private int mRemoteAddr;
    private int mCrc;
    private CommitCallback mCommitCallback;

    public WsKeyCommitRunnable(int meshAddr, int crc, CommitCallback getConfigCallback) {
        mRemoteAddr = meshAddr;
        mCrc = crc;
        mCommitCallback = getConfigCallback;

        // mListener is declared further down, but field initializers run before this constructor
        // body, so the listener registered here is already set.
        BltcMeshCommand.getInstance().firebeeRemoteKeyListenerListenerAdd(mListener);

        // runnableSendCmd and runnableOnFailHandler are field initializers too, so both are
        // non-null by the time they are handed over.
        setRunnable(runnableSendCmd, runnableOnFailHandler);

        // Logs each value in decimal and hex; for example, remote 5 with crc 4660 prints
        // remoteAddr=5=0x05,crc=4660=0x1234.
        BltcDebug.DbgLog(TAG, String.format("remoteAddr=%d=0x%02X,crc=%d=0x%04X",
                mRemoteAddr, mRemoteAddr,
                mCrc,        mCrc));
    }

    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "send cmd");
            BltcMeshCommand.getInstance().sendFirebeeWsSetKeyCommit(mRemoteAddr, mCrc);
        }
    };

    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler");
            if(mCommitCallback != null) {
                mCommitCallback.onFail(mRemoteAddr);
            }

            if(mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }

            endConfigCommit();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };

    private void endConfigCommit() {
        super.end();

        BltcMeshCommand.getInstance().firebeeRemoteKeyListenerRemove(mListener);
    }

    private final BltcMeshCommand.FirebeeRemoteKeyListener mListener = new BltcMeshCommand.FirebeeRemoteKeyListener() {
        @Override
        public void receiveParamsCommit(int meshAddr, boolean crcPass) {
            if(meshAddr != mRemoteAddr) {
                return;
            }
            BltcDebug.DbgLog(TAG, "receiveConfigCommit,crcPass=" + crcPass);

            if (mCommitCallback != null) {
                // A reply whose CRC check failed still completes the command. crcPass is passed on
                // so the caller can decide, as WsKeyUpdateSettingHelper does when it turns false
                // into onFail.
                mCommitCallback.onSuccess(meshAddr, crcPass);
            }

            if (mRunCmdCallback != null) {
                mRunCmdCallback.onSuccess();
            }
            endConfigCommit();
        }

        @Override
        public void receiveParamsKey12(int meshAddr, int key1Function, int key1Target, int key1Params, int key2Function, int key2Target, int key2Params) {
            // ignore
        }

        @Override
        public void receiveParamsKey34(int meshAddr, int key1Function, int key1Target, int key1Params, int key2Function, int key2Target, int key2Params) {
            // ignore
        }

        @Override
        public void receiveParamsKey56(int meshAddr, int key1Function, int key1Target, int key1Params, int key2Function, int key2Target, int key2Params) {
            // ignore
        }

        @Override
        public void receiveParamsKey78(int meshAddr, int key1Function, int key1Target, int key1Params, int key2Function, int key2Target, int key2Params) {
            // ignore
        }

        @Override
        public void receiveParamsKeyMM(int meshAddr, int modeKeyFunction, int modeKeyTarget, int modeKeyParams, int mainKeyFunction, int mainKeyTarget, int mainKeyParams) {
            // ignore
        }
    };

    public interface CommitCallback{
        void onSuccess(int meshAddr, boolean crcPass);
        void onFail(int meshAddr);
    }
}
