/*
 * Asks one mesh device for its group addresses and reports the outcome exactly once: success with
 * the address list, or failure once the retries run out. run registers a reply listener on the
 * shared BltcMeshCommand, arms a timeout on a private Timer, then sends the request. Each timeout
 * resends and rearms until RETRY_CNT_LIMIT resends are used up. A reply and the final timeout can
 * race on different threads, so mDone picks the single reporter, and endGetG8 then detaches the
 * listener and stops the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class GetG8Runnable extends MeshCmdRunnable{
    private String TAG = this.getClass().getSimpleName();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    private GetG8DoneCallback mGetG8DoneCallback;
    private Timer mTimer;
    private int retryCnt = 0;
    /**
     * The first of the reply handler and the final timeout to flip this from false to true reports
     * the result; the other returns without calling any callback.
     */
    private final AtomicBoolean mDone = new AtomicBoolean(false);

    public GetG8Runnable(int deviceAddr, GetG8DoneCallback getG8DoneCallback) {
        mDeviceAddr = deviceAddr;
        mGetG8DoneCallback = getG8DoneCallback;
        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        getG8();
    }

    private void getG8() {
        // The listener is added and the timeout armed before the request goes out, so a reply that
        // comes back at once is still caught.
        bltcMeshCommand.addReceiveGroupAddressListener(mListener);
        mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
        bltcMeshCommand.getG8(mDeviceAddr);
        Log.d(TAG, "Start get G8 of " + mDeviceAddr);
    }

    private void removeListener() {
        // Removal is handed to an AsyncTask thread, so it runs after this call returns rather than
        // inside it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeReceiveGroupAddressListener(mListener);
            }
        });
    }

    private void endGetG8() {
        removeListener();
        if(mTimer != null){
            // Cancelling drops any pending timeout. Nulling the field stops a timeout that is
            // already running from scheduling another retry.
            mTimer.cancel();
            mTimer = null;
        }
    }

    private BltcMeshCommand.ReceiveGroupAddressListener mListener = new BltcMeshCommand.ReceiveGroupAddressListener() {
        @Override
        public void receiveGroupAddr(int deviceAddr, List<Integer> groupAddrList) {
            // Replies from other devices share this listener, so only the address given to the
            // constructor counts.
            if (deviceAddr != mDeviceAddr) {
                return;
            }
            if (!mDone.compareAndSet(false, true)) {
                return;
            }
            if (mGetG8DoneCallback != null){
                mGetG8DoneCallback.getG8Success(mDeviceAddr, groupAddrList);
            }
            if (mRunCmdCallback != null){
                mRunCmdCallback.onSuccess();
            }
            endGetG8();
        }
    };

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // The request is sent 1 + RETRY_CNT_LIMIT times in all, each send followed by a fresh
            // TIME_OUT_MS wait; with a limit of 3 there are four sends and four waits before
            // getG8Fail.
            if(retryCnt < RETRY_CNT_LIMIT){
                retryCnt++;
                bltcMeshCommand.getG8(mDeviceAddr);
                if (mTimer != null) {
                    mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
                }
                Log.d(TAG,"Get G8 of " + mDeviceAddr + ",Time-out, retryCnt=" + retryCnt);
            } else {
                if (!mDone.compareAndSet(false, true)) {
                    return;
                }
                Log.d(TAG, "Get G8 of " + mDeviceAddr + ",Time-out, Retry count over");
                if (mGetG8DoneCallback != null){
                    mGetG8DoneCallback.getG8Fail(mDeviceAddr);
                }
                if (mRunCmdCallback != null){
                    mRunCmdCallback.onFail();
                }
                endGetG8();
            }
        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    public interface GetG8DoneCallback {
        void getG8Success(int targetAddr, List<Integer> groupAddrList);
        void getG8Fail(int targetAddr);
    }

}
