/*
 * Reads a device's relay configuration (mode, threshold and threshold range) through
 * MeshCmdRunnableV2. The constructor registers a listener on BltcMeshCommand and hands the base
 * class a send action and a fail handler. A matching reply reports success, the fail handler
 * reports failure, and both paths end through endGetRelayConfig, which ends the base class and
 * unregisters the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class GetRelayConfigRunnable extends MeshCmdRunnableV2 {
    private final String TAG = getClass().getSimpleName();
    private int mDeviceAddr;
    private GetRelayConfigCallback mGetRelayConfigCallback;

    public GetRelayConfigRunnable(int meshAddr, GetRelayConfigCallback getConfigCallback) {
        super();
        mDeviceAddr = meshAddr;
        mGetRelayConfigCallback = getConfigCallback;
        // Registration happens at construction, not when the command runs, so matching replies are
        // accepted from this point on.
        BltcMeshCommand.getInstance().addRelayConfigListener(mListener);
        // Field initializers have run by this point, so runnableSendCmd and runnableOnFailHandler
        // are non-null when handed over.
        setRunnable(runnableSendCmd, runnableOnFailHandler);
        BltcDebug.DbgLog(TAG, "mDeviceAddr=" + mDeviceAddr);
    }

    private void endGetRelayConfig() {
        // The base class is ended before the listener is removed, on both the success and the
        // failure path.
        super.end();
        BltcMeshCommand.getInstance().removeRelayConfigListener(mListener);
    }

    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "send cmd, get relay config");
            BltcMeshCommand.getInstance().getRelayConfig(mDeviceAddr);
        }
    };

    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler");
            if (mGetRelayConfigCallback != null){
                mGetRelayConfigCallback.onFail(mDeviceAddr);
            }
            if (mRunCmdCallback != null){
                mRunCmdCallback.onFail();
            }
            endGetRelayConfig();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };

    private BltcMeshCommand.RelayConfigListener mListener = new BltcMeshCommand.RelayConfigListener() {
        @Override
        public void receiveConfig(int meshAddress, int mode, int threshold, int thresholdRange) {
            // The listener receives replies for every device, so any other address is ignored.
            if (meshAddress != mDeviceAddr) {
                return;
            }
            BltcDebug.DbgLog(TAG, "receiveRelayConfig, meshAddress=" + meshAddress + ",mMode=" + mode + ",threshold=" + threshold + ",thresholdRange=" + thresholdRange);
            if(mGetRelayConfigCallback != null){
                // The caller's callback is invoked before mRunCmdCallback, in the same order as on
                // the failure path.
                mGetRelayConfigCallback.onSuccess(meshAddress, mode, threshold, thresholdRange);
            }
            if (mRunCmdCallback != null){
                mRunCmdCallback.onSuccess();
            }
            endGetRelayConfig();
        }

        @Override
        public void receiveSetConfigResponse(int meshAddress, int status) {

        }
    };

    public interface GetRelayConfigCallback {
        void onSuccess(int srcAddr, int mMode, int threshold, int thresholdRange);
        void onFail(int srcAddr);
    }
}
