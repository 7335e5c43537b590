/*
 * Commits the motion settings held for one adapter to the device through AdapterMotionSetRunnable
 * and forwards the single result to its own callback. The constructor makes sure
 * BltcAdapterMicrowaves holds a model for the address, so the set command finds an entry when it
 * reads the values to send. Each start creates and launches a new set command, whose success or
 * failure calls the callback and then stop.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.model.BltcAdapterMicrowave;
import tw.com.alvovik.light.model.BltcAdapterMicrowaves;
import tw.com.alvovik.light.util.BltcDebug;

public class AdapterMotionUpdateSettingHelper {
    private String TAG = "AdapterMotionUpdateSettingHelper";
    private BltcAdapterMicrowave adapterMicrowave;
    private int retryCnt = 0;
    private int mDeviceAddr;
    private final int CMD_INTERVAL = 300;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Callback mCallback;

    public AdapterMotionUpdateSettingHelper(int meshAddr, Callback callback) {
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mCallback = callback;
        mDeviceAddr = meshAddr;
        // If no model was stored before, the freshly created one is registered here, and its
        // values are what the device receives.
        adapterMicrowave = BltcAdapterMicrowaves.getInstance().getByMeshAddress(mDeviceAddr);
        if(adapterMicrowave == null){
            adapterMicrowave = new BltcAdapterMicrowave();
            adapterMicrowave.meshAddress = meshAddr;
            BltcAdapterMicrowaves.getInstance().add(adapterMicrowave);
        }
        BltcDebug.DbgLog(TAG,"mDevceaddr="+mDeviceAddr);
    }

    public void start() {
        BltcDebug.DbgLog(TAG,"start,retryCnt="+retryCnt);
        sendCmd();
    }

    private void sendCmd() {
        BltcDebug.DbgLog(TAG,"sendCmd");
        new AdapterMotionSetRunnable(mDeviceAddr, new AdapterMotionSetRunnable.CommitCallback() {
            @Override
            public void onSuccess(int deviceAddr) {
                // Results for another address are not forwarded. A matching result is passed on,
                // and then the handler thread is shut down.
                if (deviceAddr == mDeviceAddr) {
                    if (mCallback != null) {
                        BltcDebug.DbgLog(TAG,"config commit success");
                        mCallback.onSuccess(mDeviceAddr);
                    }
                    stop();
                }
            }

            @Override
            public void onFail(int deviceAddr) {
                if (deviceAddr == mDeviceAddr) {
                    BltcDebug.DbgLog(TAG,"config commit fail");
                    if (mCallback != null) {
                        mCallback.onFail(mDeviceAddr);
                    }
                    stop();
                }
            }
        }).go();

    }



    /**
     * Clears any pending work, then quits the looper of the handler thread created in the
     * constructor.
     */
    private void stop() {
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        if (mHandlerThread != null)
            mHandlerThread.quit();
    }

    public interface Callback {
        void onSuccess(int deviceAddr);

        void onFail(int deviceAddr);
    }

}
