/*
 * Adds one alarm to a mesh device as a queued command and confirms it by reading the alarm back.
 * Each attempt registers the reply listener, arms a timeout, sends the add and asks for the alarm
 * half a second later. A reply with the same device and alarm id decides success or failure by
 * comparing contents, while timeouts trigger retries up to the base class limit. Every outcome
 * goes to the run callback and ends with endAddAlarm.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.telink.util.Arrays;

import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.util.BltcDebug;

public class AddAlarmRunnable extends MeshCmdRunnable {
    private final String TAG = getClass().getSimpleName();
    private byte[] mAlarmParams;
    private int mDeviceAddr;
    private BltcAlarmInfo mAlarmInfo;
    /**
     * Built with no looper argument, this handler posts to the looper of the thread that
     * constructs the object, which must have one.
     */
    private Handler mHandler = new Handler();
    private int retryCnt = 0;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();

    public AddAlarmRunnable(int deviceAddr, BltcAlarmInfo alarmInfo) {
        mDeviceAddr = deviceAddr;
        mAlarmInfo = alarmInfo;
        // Odd ids are encoded as start alarms and even ids as stop alarms. For example, id 3 gives
        // start params and id 4 gives stop params; a negative odd id yields -1 here and takes the
        // stop branch.
        if (mAlarmInfo.id % 2 == 1) {
            mAlarmParams = bltcMeshCommand.getStartAlarmParams((byte) 0x00, mAlarmInfo);
        } else {
            mAlarmParams = bltcMeshCommand.getStopAlarmParams((byte) 0x00, mAlarmInfo);
        }
        BltcDebug.DbgLog(TAG, "mAlarmInfo," + mAlarmInfo.getDetailString());
        BltcDebug.DbgLog(TAG, "mAlarmParams," + Arrays.bytesToHexString(mAlarmParams, ":"));

    }

    @Override
    public void run() {
        super.run();
        addAlarm();
    }

    private void addAlarm() {
        bltcMeshCommand.alarmReceiveListenerAdd(mListener);
        mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
        bltcMeshCommand.alarmAdd(mDeviceAddr, mAlarmParams);
        // The read-back follows the add by 500 ms, and its reply is what the listener checks.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.alarmGet(mDeviceAddr, mAlarmInfo.id);
            }
        }, 500);
        BltcDebug.DbgLog(TAG, "Add alarm " + " to device, meshAddress= " + mDeviceAddr
                + ",AlarmInfo," + mAlarmInfo.getDetailString());
    }

    private BltcMeshCommand.AlarmReceiveListener mListener = new BltcMeshCommand.AlarmReceiveListener() {
        @Override
        public void onReceive(BltcAlarmInfo alarmInfo, int deviceAddr) {
            if (deviceAddr == mDeviceAddr) {
                BltcDebug.DbgLog(TAG, "Receive alram, meshAddr=" + deviceAddr);
                BltcDebug.DbgLog(TAG, "mAlarmInfo=" + mAlarmInfo.getDetailString());
                BltcDebug.DbgLog(TAG, "get alarmInfo=" + alarmInfo.getDetailString());
                // Replies for other alarm ids are ignored and waiting continues. A matching id
                // with different contents fails at once, without a retry.
                if (mAlarmInfo.id == alarmInfo.id) {
                    if (mAlarmInfo.compare(alarmInfo)) {
                        Log.d(TAG, "Add alarm success, get alarm compare ok");
                        if (mRunCmdCallback != null)
                            mRunCmdCallback.onSuccess();
                    } else {
                        Log.d(TAG, "Add alarm fail, get alarm compare NG");
                        BltcDebug.DbgLog(TAG, "mAlarmInfo=" + mAlarmInfo.getDetailString());
                        BltcDebug.DbgLog(TAG, "get alarmInfo=" + alarmInfo.getDetailString());
                        if (mRunCmdCallback != null)
                            mRunCmdCallback.onFail();
                    }
                    endAddAlarm();
                }
            }
        }
    };

    private void removeListener() {
        // Removal runs on AsyncTask's background executor rather than inline, because endAddAlarm
        // can be called from inside this listener's own onReceive.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.alarmReceiveListenerRemove(mListener);
            }
        });
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // retryCnt counts resends, so a limit of N allows N + 1 attempts in all, each with a
            // fresh timeout.
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                addAlarm();
                Log.d(TAG, "Add alarm , meshAddress= " + mDeviceAddr + ",alarmId=" + mAlarmInfo.id + ",Time-out, retryCnt=" + retryCnt);
            } else {
                Log.d(TAG, "Add alarm , meshAddress= " + mDeviceAddr + ",alarmId=" + mAlarmInfo.id + ",Time-out , Retry count over");
                if (mRunCmdCallback != null)
                    mRunCmdCallback.onFail();
                endAddAlarm();
            }
        }
    };

    private void endAddAlarm() {
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }

}
