/*
 * Reads the working mode of one mesh device, which the device reports as a triac mode byte. start
 * registers a listener, sends the request and runs a check every 1000 ms on a private
 * HandlerThread. The check re-sends up to three times and then reports failure, with the same
 * timing as the remote-key helper. A reply for the matching address stores the mode and calls
 * checkEnd. The mDone flag lets exactly one of onSuccess or onFail through, whichever of the reply
 * thread or the check thread gets there first.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.util.BltcDebug;

import java.util.concurrent.atomic.AtomicBoolean;

public class GetFirebeeWorkingModeHelper {
    private String TAG = GetFirebeeWorkingModeHelper.class.getSimpleName();
    /**
     * Volatile because it is written on the reply thread and read by runnableCheck on the handler
     * thread.
     */
    private volatile boolean isGetWorkingMode = false;
    private Callback mCallback;
    private int mDeviceAddr;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int retryCnt = 0;
    private int workingMode = 0;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public interface Callback {
        void onSuccess(int deviceAddr, int workingMode);
        void onFail(int deviceAddr);
    }

    public GetFirebeeWorkingModeHelper(int meshAddr, Callback callback) {
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mCallback = callback;
        mDeviceAddr = meshAddr;
        BltcDebug.DbgLog(TAG, "create, meshAddr=" + meshAddr);
    }

    public void start(){
        bltcMeshCommand.addTriacModeListener(triacModeListener);
        sendCmd();
        mHandler.postDelayed(runnableCheck, 1000);
    }

    private void sendCmd(){
        BltcDebug.DbgLog(TAG, "sendCmd,isGetWorkingMode=" + isGetWorkingMode);
        if(!isGetWorkingMode) bltcMeshCommand.getFirebeeWorkingMode(mDeviceAddr);
    }

    private void checkEnd(){
        BltcDebug.DbgLog(TAG, "checkEnd,isGetWorkingMode=" + isGetWorkingMode);
        if(isGetWorkingMode){
            // compareAndSet stops a second report if runnableCheck has already reported; stop
            // still runs on every path.
            if (mCallback != null && mDone.compareAndSet(false, true)) mCallback.onSuccess(mDeviceAddr, workingMode);
            stop();
        }
    }

    private final AtomicBoolean mDone = new AtomicBoolean(false);

    private void stop(){
        BltcDebug.DbgLog(TAG, "stop");
        bltcMeshCommand.removeTriacModeListener(triacModeListener);
        if(mHandler != null) mHandler.removeCallbacksAndMessages(null);
        if(mHandlerThread != null) mHandlerThread.quit();
    }

    private Runnable runnableCheck = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "runnableCheck, retryCnt=" + retryCnt);
            if(isGetWorkingMode){
                if (mCallback != null && mDone.compareAndSet(false, true)) mCallback.onSuccess(mDeviceAddr, workingMode);
                stop();
            }
            else if (retryCnt < 3) {
                sendCmd();
                retryCnt++;
                mHandler.postDelayed(runnableCheck, 1000);
            }
            else{
                if (mCallback != null && mDone.compareAndSet(false, true)) {
                    mCallback.onFail(mDeviceAddr);
                }
                stop();
            }
        }
    };

    private final BltcMeshCommand.TriacModeListener triacModeListener = new BltcMeshCommand.TriacModeListener() {
        @Override
        public void responseTriacMode(int meshAddress, byte triacMode) {
            if (mDeviceAddr != meshAddress) return;
            // The byte is sign-extended into the int, so a reported 0x80 arrives as -128.
            workingMode = triacMode;
            isGetWorkingMode = true;
            BltcDebug.DbgLog(TAG, "responseTriacMode," +
                    "workingMode=" + workingMode
            );
            checkEnd();
        }
    };

}
