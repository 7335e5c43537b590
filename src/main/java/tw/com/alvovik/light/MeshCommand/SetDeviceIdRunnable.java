/*
 * Changes the mesh id of the device with a given MAC from an old id to a new one, using the
 * MeshCmdRunnableV2 base to run runnableSendCmd and to hold runnableOnFailHandler as its failure
 * handler. A SetDeviceIdListener is registered in the constructor and removed in end(). A reply
 * from either id is matched: a failed reply is answered by sending again until retryCnt reaches
 * RETRY_CNT_LIMIT, and any other reply is reported to both Callback and mRunCmdCallback before
 * end(). The failure handler reports onFail with the old id through the same two callbacks.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class SetDeviceIdRunnable extends MeshCmdRunnableV2 {

    private String TAG = "SetDeviceIdRunnable";

    private int mOldId;
    private int mNewId;
    private String mMacAddr;

    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();
    private Callback mCallback;


    public SetDeviceIdRunnable(int oldId, int newId, String macAddr, Callback callback){
        this.mOldId = oldId;
        this.mNewId = newId;
        this.mMacAddr = macAddr;
        this.mCallback = callback;

        //register the set device id listener
        meshCommand.addSetDeviceIdListener(setDeviceIdListener);

        setRunnable(runnableSendCmd, runnableOnFailHandler);

        BltcDebug.DbgLog(TAG, "mac="+macAddr+",oldId="+oldId+",newId="+newId);
    }

    /**
     * The listener is removed before the base class ends, so later replies no longer reach this
     * instance.
     */
    @Override
    protected void end() {
        meshCommand.removeSetDeviceIdListener(setDeviceIdListener);
        super.end();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////// Interface Class ////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public interface Callback{
        void onSuccess(int meshAddr);
        void onFail(int meshAddr);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// mesh command callback /////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private BltcMeshCommand.SetDeviceIdListener setDeviceIdListener = new BltcMeshCommand.SetDeviceIdListener() {
        @Override
        public void setIdResponse(int addr, boolean success) {
            BltcDebug.DbgLog(TAG, "SetDeviceIdListener, srcAddr="+addr+",success="+success
                    +",retryCnt="+retryCnt);
            // The reply may come from the device under its old or its new id, so both addresses
            // are accepted.
            if(addr == mOldId
                    || addr == mNewId){
                //if fail, retry
                if(!success && (retryCnt < RETRY_CNT_LIMIT)){
                    retryCnt++;
                    // Resends directly on the listener's calling thread rather than through the
                    // base class's scheduling.
                    runnableSendCmd.run();
                } else {
                    if(mCallback != null){
                        if(success){
                            // Reports the address that replied, which can be the new id; the
                            // failure handler reports the old id instead.
                            mCallback.onSuccess(addr);
                        } else {
                            mCallback.onFail(addr);
                        }
                    }
                    if(mRunCmdCallback != null) {
                        if (success) {
                            mRunCmdCallback.onSuccess();
                        } else {
                            mRunCmdCallback.onFail();
                        }
                    }
                    end();
                }

            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////// Runnable ////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "sendCmd");

            // Argument order is old id, MAC, new id.
            meshCommand.setDeviceId(mOldId, mMacAddr, mNewId);
        }
    };


    /**
     * Reports failure under the old id, because no reply carrying either id was taken as final.
     */
    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler");

            if(mCallback != null){
                mCallback.onFail(mOldId);
            }
            if(mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }
            end();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };



}
