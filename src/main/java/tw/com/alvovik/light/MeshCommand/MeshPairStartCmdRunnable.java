/*
 * Sends one mesh pair start or stop command to mesh address 0, using MeshCmdRunnableV2's run and
 * timeout handling. The first response reported through BltcMeshCommand's pair start callback
 * counts as success; the fail runnable handles timeout. Both paths notify ResultCallback and then
 * the run callback, clear the pair start callback and end the runnable.
 */
package tw.com.alvovik.light.MeshCommand;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

public class MeshPairStartCmdRunnable  extends MeshCmdRunnableV2 {
    private String TAG = MeshPairStartCmdRunnable.class.getSimpleName();
    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            DbgLog(TAG, "send cmd");
            // Address 0 and the start/stop flag from the constructor.
            BltcMeshCommand.getInstance().meshPairStart(0,mStart);
        }
    };

    private boolean mStart;
    private ResultCallback mResultCallback;
    /**
     * The response is not filtered by address, so any pair start response while registered
     * completes this command.
     */
    private BltcMeshCommand.MeshPairStartCallback meshPairStartCallback = new BltcMeshCommand.MeshPairStartCallback() {
        @Override
        public void meshPairStartResponse( int meshAddr, boolean start) {
            DbgLog(TAG, "meshAddr=" + meshAddr+",start=" + start);
            if (mResultCallback != null) {
                mResultCallback.onSuccess(meshAddr, start);
            }
            if (mRunCmdCallback != null) {
                mRunCmdCallback.onSuccess();
            }
            endMeshPairStart();
        }
    };
    private void endMeshPairStart() {
        // Clears the single pair start callback slot so later responses no longer reach this
        // finished instance.
        BltcMeshCommand.getInstance().setMeshPairStartCallback(null);
        super.end();
    }

    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            DbgLog(TAG, "OnFailHandler");
            if (mResultCallback != null) {
                mResultCallback.onFail();
            }
            if (mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }
            endMeshPairStart();
            DbgLog(TAG, "Fail and end");
        }
    };


    public MeshPairStartCmdRunnable(boolean start, ResultCallback callback) {
        super();
        DbgLog(TAG, toString());
        // Overrides inherited limits after super() so they apply to this command: retry limit 1
        // and 1000 ms timeout.
        RETRY_CNT_LIMIT = 1;
        TIME_OUT_MS = 1000;
        // Registered at construction rather than on send, so it is live before the command is
        // first sent.
        BltcMeshCommand.getInstance().setMeshPairStartCallback(meshPairStartCallback);
        mStart = start;
        setRunnable(runnableSendCmd, runnableOnFailHandler);
        mResultCallback = callback;
    }

    public static interface ResultCallback {
        void onSuccess(int meshAddr, boolean start);
        void onFail();
    }

}
