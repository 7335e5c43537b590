/*
 * Sets the working mode of one mesh device and waits for the device to report its mode back. The
 * MeshCmdRunnableV2 base is given SetTriacCmd to send the request and OnFailHandler for failure. A
 * TriacModeListener registered in the constructor treats any mode report from the target address
 * as success. Both the success and the failure paths end through endTriacSetMode, which ends the
 * base and removes the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class SetFirebeeWorkingModeRunnable extends MeshCmdRunnableV2 {
    private final String TAG = getClass().getSimpleName();
    private int mDeviceAddr;
    public static final byte USER_ALL_RESPONSE_TRIAC_MODE = (byte)0x7D;
    private byte mMode = (byte)0x00;
    private SetModeCallback mSetModeCallback;
    private int typeCode;

    public interface SetModeCallback {
        void onSuccess(int meshAddr, byte triacMode);
        void onFail(int meshAddr);
    }


    /**
     * The listener is registered here, so it is active from construction until endTriacSetMode
     * runs.
     */
    public SetFirebeeWorkingModeRunnable(int meshAddr, byte triacMode, int typeCode, SetModeCallback setModeCallback) {
        this.typeCode =  typeCode;
        mDeviceAddr = meshAddr;
        mMode = triacMode;
        mSetModeCallback = setModeCallback;

        setRunnable(new SetTriacCmd(), new OnFailHandler());
        BltcMeshCommand.getInstance().addTriacModeListener(mListener);

    }

    /**
     * Calls super.end() directly, so the base class ends first and the listener is removed
     * afterwards.
     */
    private void endTriacSetMode(){
        super.end();
        BltcMeshCommand.getInstance().removeTriacModeListener(mListener);
    }


    private class SetTriacCmd implements Runnable{
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "SetTriacCmd.run()");
            BltcMeshCommand.getInstance().sendFireBeeWorkingMode(mDeviceAddr, mMode, typeCode, true);
        }
    }



    private class OnFailHandler implements Runnable{
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler.run()");
            if(mSetModeCallback != null){
                mSetModeCallback.onFail(mDeviceAddr);
            }
            if(mRunCmdCallback != null){
                mRunCmdCallback.onFail();
            }
            endTriacSetMode();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    }


    private BltcMeshCommand.TriacModeListener mListener = new BltcMeshCommand.TriacModeListener() {
        @Override
        public void responseTriacMode(int meshAddress, byte triacMode) {
            // Reports from other devices are ignored, so the wait continues until the target
            // answers or the base class fails it.
            if(meshAddress!=mDeviceAddr) {
                return;
            }
            // The reported mode replaces the requested one, so onSuccess passes on the device's
            // value even when it differs from the request.
            mMode = triacMode;
            BltcDebug.DbgLog(TAG, "meshAddress="+meshAddress+",triacMode:"+triacMode+",Get response working mode=" + BltcMeshCommand.geTriacModeName(mMode));
            if(mSetModeCallback != null){
                mSetModeCallback.onSuccess(mDeviceAddr, mMode);
            }
            if(mRunCmdCallback != null){
                mRunCmdCallback.onSuccess();
            }
            endTriacSetMode();
        }
    };


}
