/*
 * Fetches the firmware version, chip code and OTA code of one device as a queued mesh command. run
 * sends a request and registers a listener for addresses below 0x8000; any other address gets
 * onFail at once. A java.util.Timer re-sends after each TIME_OUT_MS, up to RETRY_CNT_LIMIT times,
 * and reports failure after the last timeout. The reply listener and the final timeout race
 * through mDone: the first to flip it reports to both mRunCmdCallback and the fwVer callback, then
 * endGetFwVer cancels the timer and removes the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class GetFwVerRunnable extends MeshCmdRunnable {
    /**
     * Counts re-sends after timeouts; the first request in getFwVer is not counted.
     */
    private String TAG = getClass().getSimpleName();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private Timer mTimer;
    private int mDeviceAddr;
    private int retryCnt = 0;
    private GetFwVerCallback mFwVerCallback = null;
    public interface GetFwVerCallback{
        public void onSuccessed(int deviceAddr, String fwVer, int chipCode, int otaCode);
        public void onFail(int deviceAddr);
    }

    public GetFwVerRunnable(int deviceAddr, GetFwVerCallback fwVerCallback) {
        super();
        mDeviceAddr = deviceAddr;
        mFwVerCallback = fwVerCallback;
    }

    @Override
    public void run() {
        super.run();
        if (mDeviceAddr < 0x8000 ) {
            getFwVer();
            bltcMeshCommand.addFwVerListener(mListener);
        }
        else{
            if (mFwVerCallback != null) mFwVerCallback.onFail(mDeviceAddr);
        }
    }

    private void getFwVer(){
        bltcMeshCommand.getFwVer(mDeviceAddr);

        Log.d(TAG, "Get FwVer of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);
        // A new Timer is made per request; retries reuse it and endGetFwVer cancels it and sets it
        // to null.
        mTimer = new Timer();
        mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
    }

    private final AtomicBoolean mDone = new AtomicBoolean(false);

    private void endGetFwVer(){
        bltcMeshCommand.removeFwVerListener(mListener);
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Runs on the Timer's thread, not the caller's.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // With RETRY_CNT_LIMIT = 2, for example, requests go out at 0, T and 2T, and failure
            // is reported at 3T, where T is TIME_OUT_MS.
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                bltcMeshCommand.getFwVer(mDeviceAddr);
                // After endGetFwVer has cleared mTimer, no further timeout is scheduled.
                if(mTimer != null) mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
                Log.d(TAG, "Get FwVer of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);
            }
            else{
                // If a reply has already set mDone, this timeout reports nothing.
                if (!mDone.compareAndSet(false, true)) return;
                Log.d(TAG, "Get FwVer of " + mDeviceAddr + ", time out,  retryCnt over" );
                if (mRunCmdCallback != null) mRunCmdCallback.onFail();
                if (mFwVerCallback != null) mFwVerCallback.onFail(mDeviceAddr);
                endGetFwVer();
            }
        }
    };

    private BltcMeshCommand.FwVerListener mListener = new BltcMeshCommand.FwVerListener() {
        @Override
        public void updateFwVer(int deviceAddr, String fwVer, int chipCode, int otaCode) {
            if(deviceAddr != mDeviceAddr) return;
            // The first of a reply or the final timeout wins; a reply that arrives after failure
            // has been reported is dropped.
            if (!mDone.compareAndSet(false, true)) return;
            Log.d(TAG, "Received FwVer=" + fwVer + ",MeshAddr=" + deviceAddr);
            if (mRunCmdCallback != null) mRunCmdCallback.onSuccess();
            if (mFwVerCallback != null) mFwVerCallback.onSuccessed(mDeviceAddr, fwVer, chipCode, otaCode);
            endGetFwVer();
        }
    };
}
