/*
 * Sends one triac-mode setting to a single mesh device and waits for that device to report its
 * mode back. The constructor stores the target, registers a mode listener with the shared
 * BltcMeshCommand instance, and hands a send runnable and a failure runnable to the base class. A
 * reply from the matching address reports success to the caller's callback and then to the base
 * class callback. The failure runnable reports failure in the same order. Either path finishes in
 * endTriacSetMode, which unregisters the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class TriacSetModeRunnable extends MeshCmdRunnableV2 {

    private final String TAG = this.getClass().getSimpleName();

    public static final byte USER_ALL_RESPONSE_TRIAC_MODE = 0x7D;

    private int typeCode;
    private int mDeviceAddr;
    private byte mMode = 0;

    private SetModeCallback mSetModeCallback;
    /**
     * Replies from other addresses are ignored, so several pending commands can share the listener
     * list without acting on each other's replies.
     */
    private BltcMeshCommand.TriacModeListener mListener = new BltcMeshCommand.TriacModeListener() {
        @Override
        public void responseTriacMode(int meshAddress, byte triacMode) {
            if(meshAddress != mDeviceAddr){
                return;
            }

            // The stored mode is replaced with the mode the device reports, so onSuccess passes
            // the actual mode, which may differ from the one requested.
            mMode = triacMode;
            BltcDebug.DbgLog(TAG, "meshAddress=" + meshAddress +",Get response triac mMode=" + BltcMeshCommand.geTriacModeName(mMode) );
            if(mSetModeCallback != null) {
                mSetModeCallback.onSuccess(mDeviceAddr, mMode);
            }

            if(mRunCmdCallback != null) {
                mRunCmdCallback.onSuccess();
            }
            endTriacSetMode();
        }
    };

    public TriacSetModeRunnable(int meshAddr, byte mode, int typeCode, SetModeCallback setModeCallback){
        this.typeCode = typeCode;
        mDeviceAddr = meshAddr;
        mMode = mode;
        mSetModeCallback = setModeCallback;

        setRunnable(new SetTriacCmd(),new OnFailHandler());

        // Registration happens at construction, so the listener is already in place before the
        // send runnable issues the command.
        BltcMeshCommand.getInstance().addTriacModeListener(mListener);
    }


    private void endTriacSetMode(){
        super.end();

        BltcMeshCommand.getInstance().removeTriacModeListener(mListener);
    }

    private class SetTriacCmd implements Runnable{
        @Override
        public void run(){
            BltcDebug.DbgLog(TAG, "SetTriacCmd.run()");
            BltcMeshCommand.getInstance().setTriacMode(mDeviceAddr, mMode, typeCode);
        }
    }

    private class OnFailHandler implements Runnable {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler.run()");
            if(mSetModeCallback != null) {
                mSetModeCallback.onFail(mDeviceAddr);
            }

            if(mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }

            endTriacSetMode();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    }

    public interface SetModeCallback{
        void onSuccess(int meshAddr, byte mode);
        void onFail(int meshAddr);
    }
}
