/*
 * Reads a device's mesh name through MeshCmdRunnableV2. The base class is given a send action and
 * a fail handler. Each send passes mGetMeshCallback, whose respondMesh reports the name to both
 * callbacks. The fail handler reports failure. Either path then clears both callbacks so the
 * result is delivered only once.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class GetMeshInfoRunnable extends MeshCmdRunnableV2 {
    private final String TAG = this.getClass().getSimpleName();
    private int mDeviceAddr;
    private GetMeshInfoResultCallback mResultCallback = null;

    public GetMeshInfoRunnable(int meshAddr, GetMeshInfoResultCallback callback){
        super();
        mDeviceAddr = meshAddr;
        mResultCallback = callback;
        // Field initializers run after super() and before this body, so both runnables passed here
        // are already non-null.
        setRunnable(runnableSendCmd, runnableOnFailHandler);
    }

    private void endGetMeshInfo(){
        // After this, a later send passes a null callback and the fail handler skips its
        // result callback.
        mResultCallback = null;
        mGetMeshCallback = null;
    }
    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "send cmd, getMeshInfo");
            // The reply comes through the callback handed over with each send, not through a
            // registered listener, so there is nothing to unregister afterwards.
            BltcMeshCommand.getInstance().getMeshInfo(mDeviceAddr, mGetMeshCallback);
        }
    };

    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler");
            if(mResultCallback != null){
                mResultCallback.onFail(mDeviceAddr);
            }
            if (mRunCmdCallback != null){
                mRunCmdCallback.onFail();
            }
            endGetMeshInfo();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };

    private BltcMeshCommand.GetMeshCallback mGetMeshCallback = new BltcMeshCommand.GetMeshCallback(){
        @Override
        public void respondMesh(String meshName) {
            // No address check is made here; any respondMesh on this callback is taken as this
            // device's answer.
            if (mRunCmdCallback != null){
                mRunCmdCallback.onSuccess();
            }
            if (mResultCallback != null){
                mResultCallback.onSuccess(mDeviceAddr, meshName);
            }
            endGetMeshInfo();
        }
    };

    public interface GetMeshInfoResultCallback{
        void onSuccess(int meshAddr, String meshName);
        void onFail(int meshAddr);
    }

}
