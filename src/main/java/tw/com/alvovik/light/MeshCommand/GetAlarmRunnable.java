/*
 * Fetches one alarm, by id, from one mesh device and reports it through a callback. It retries on
 * a Timer until a matching reply arrives or the retry limit is reached. run() registers a reply
 * listener, sends the first request and starts the timer. The listener accepts only a reply whose
 * address and alarm id both match, while the timer resends until the limit and then reports
 * failure. mDone lets only one of the two finish, and both paths end by removing the listener and
 * stopping the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.util.BltcDebug;

public class GetAlarmRunnable extends MeshCmdRunnable {

    /**
     * toString() gives an identity string per instance, so log lines from runnables running at the
     * same time can be told apart.
     */
    private String TAG = toString();

    private GetAlarmDoneCallback mGetAlarmDoneCallback;

    private int mDeviceAddr;
    private int mAlarmId;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int retryCnt = 0;

    public GetAlarmRunnable(int deviceAddr, int alarmId, GetAlarmDoneCallback callback) {
        this.mDeviceAddr = deviceAddr;
        this.mAlarmId = alarmId;
        this.mGetAlarmDoneCallback = callback;
        // mListener and mDone, declared further down, are already set here, because field
        // initializers run before the constructor body.
        this.mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        getAlarm();
    }

    /**
     * The listener is added before the request is sent, so a fast reply is not missed. Count: one
     * send here, then one resend per tick while retryCnt is below RETRY_CNT_LIMIT, which makes 1 +
     * RETRY_CNT_LIMIT requests before failure.
     */
    private void getAlarm() {
        //  listener
        bltcMeshCommand.alarmReceiveListenerAdd(mListener);
        //  get alarm
        bltcMeshCommand.alarmGet(mDeviceAddr, mAlarmId);
        //  set timer
        mTimer.schedule(new TimeoutTask(), 100, TIME_OUT_MS);
        Log.d(TAG, "getAlarm, timer schedule start");
    }



    private void removeListener() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.alarmReceiveListenerRemove(mListener);
            }
        });
    }

    private Timer mTimer;

    private BltcMeshCommand.AlarmReceiveListener mListener = new BltcMeshCommand.AlarmReceiveListener() {
        @Override
        public void onReceive(BltcAlarmInfo alarmInfo, int address) {
            if (address == mDeviceAddr) {
                if (alarmInfo.id == mAlarmId) {
                    // Replies for other devices or other alarm ids fall through silently, and a
                    // second matching reply is dropped here.
                    if (!mDone.compareAndSet(false, true)) return;
                    BltcDebug.DbgLog(TAG, toString() + ",onSuccess,meshAddress=" + address + ",alarmId=" + alarmInfo.id);

                    if(mRunCmdCallback != null)
                        mRunCmdCallback.onSuccess();

                    if(mGetAlarmDoneCallback != null) {
                        mGetAlarmDoneCallback.getAlarmSuccess(mDeviceAddr, alarmInfo);
                    }

                    end();
                }
            }
        }
    };

    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    private final AtomicBoolean mDone = new AtomicBoolean(false);

    /**
     * Synchronized, with the null check, so a repeated call from either thread does nothing.
     */
    private synchronized void stopTimeoutTask() {
        //Double check to stop timer
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            BltcDebug.DbgLog(TAG, ",Stop timer");
        }
    }

    private Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt ++ ;
                bltcMeshCommand.alarmGet(mDeviceAddr, mAlarmId);
                BltcDebug.DbgLog(TAG, toString() + ",Get alarm try again, alarmId=" + mAlarmId + ", meshAddr=" + mDeviceAddr + ", time out, retryCnt=" + retryCnt);
            } else {
                // The final tick sends nothing and fails, and it only takes effect if the listener
                // has not already finished.
                if (!mDone.compareAndSet(false, true)) return;
                BltcDebug.DbgLog(TAG, toString() +  ",Get scene fail, alarmId=" + mAlarmId + ", meshAddr=" + mDeviceAddr);

                if(mRunCmdCallback != null)
                    mRunCmdCallback.onFail();

                if(mGetAlarmDoneCallback != null)
                    mGetAlarmDoneCallback.getAlarmFail(mDeviceAddr, mAlarmId);

                end();
            }
        }

    };

    private void end() {
        removeListener();
        stopTimeoutTask();
    }

    public interface GetAlarmDoneCallback {
        void getAlarmSuccess(int meshAddr, BltcAlarmInfo alarmInfo);
        void getAlarmFail(int meshAddr, int alarmId);
    }

}
