/*
 * Reads the MAC address, light type and sType of one mesh device and reports the result once,
 * through both the caller's GetMacDoneCallBack and the inherited mRunCmdCallback. run adds a
 * listener on BltcMeshCommand, arms a TIME_OUT_MS timer and sends the request. Every timeout
 * resends until RETRY_CNT_LIMIT resends are spent, then reports failure. mEnded lets only one of
 * the listener thread and the timer thread finish, and endGetMac detaches the listener and cancels
 * the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.com.alvovik.light.model.BltcLight;

public class GetMacRunnable extends MeshCmdRunnable {
    private String TAG = this.getClass().getSimpleName();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    /**
     * This is invoked without a null check on both success and failure, so the constructor must be
     * given a non-null callback.
     */
    private GetMacDoneCallBack mGetMacDoneCallback;
    private Timer mTimer;
    private int retryCnt = 0;
    /**
     * Guards against reporting twice: a late reply after the final timeout, or a final timeout
     * after a reply, finds it already true.
     */
    private final AtomicBoolean mEnded = new AtomicBoolean(false);

    public GetMacRunnable(int deviceAddr, GetMacDoneCallBack getMacDoneCallBack) {
        super();
        mDeviceAddr = deviceAddr;
        mGetMacDoneCallback = getMacDoneCallBack;
        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        getMac();
    }

    private void getMac(){
        // Listening and the timeout start before the send so that an immediate reply is not lost.
        bltcMeshCommand.addGetMacListener(mListener);
        mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
        bltcMeshCommand.getMac(mDeviceAddr);
        Log.d(TAG,"Get MAC of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);
    }

    private void removeListener() {
        // The listener is removed on an AsyncTask thread, so removal happens after the callback
        // that triggered it has returned.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeGetMacListener(mListener);
            }
        });
    }

    private void endGetMac(){
        removeListener();
        if(mTimer != null){
            mTimer.cancel();
            // With mTimer null, a timeout that is already running skips rescheduling.
            mTimer = null;
        }
    }

    private BltcMeshCommand.GetMacListener mListener = new BltcMeshCommand.GetMacListener() {
        @Override
        public void receivceMac(int ownerAddr, String mac, BltcLight.LightType lightType, BltcLight.SType sType) {
            // Replies for every device reach this listener, so any other owner address is ignored.
            if (ownerAddr != mDeviceAddr){
                return;
            }
            if (!mEnded.compareAndSet(false, true)) {
                return;
            }
            Log.d(TAG, "Get MAC Success, deviceAddr=" + ownerAddr + ",MAC=" + mac);
            // The generic run callback is notified before the caller's own callback, in the same
            // order as on the failure path.
            if (mRunCmdCallback != null){
                mRunCmdCallback.onSuccess();
            }
            mGetMacDoneCallback.getMacSuccess(mDeviceAddr, mac, lightType, sType);
            endGetMac();
        }
    };

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // The initial send plus up to RETRY_CNT_LIMIT resends; with a limit of 2 the request
            // goes out three times before getMacFail.
            if(retryCnt < RETRY_CNT_LIMIT){
                retryCnt++;
                bltcMeshCommand.getMac(mDeviceAddr);
                if (mTimer != null) {
                    mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
                }
                Log.d(TAG, "Get MAC of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);
            } else {
                if (!mEnded.compareAndSet(false, true)) {
                    return;
                }
                Log.d(TAG, "Get MAC fail, deviceAddr=" + mDeviceAddr);
                if (mRunCmdCallback != null){
                    mRunCmdCallback.onFail();
                }
                mGetMacDoneCallback.getMacFail(mDeviceAddr);
                endGetMac();
            }
        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    public interface GetMacDoneCallBack {
        void getMacSuccess(int targetAddr, String mac, BltcLight.LightType brandType, BltcLight.SType sType);
        void getMacFail(int targetAddr);
    }

}
