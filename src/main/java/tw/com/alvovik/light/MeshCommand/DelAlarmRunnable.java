/*
 * Sends an alarm-removal command to one device and resends it on each time-out. Once the retry
 * limit is passed, it reports failure to the command callback and cancels its time-out.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import tw.com.alvovik.light.model.BltcAlarmInfo;

public class DelAlarmRunnable extends MeshCmdRunnable {
    private String TAG = this.getClass().getSimpleName();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    private int mAlarmId;
    private int retryCnt = 0;
    private final int RETRY_CNT_LIMIT = 3;
    private Handler mHandler = new Handler();
    private byte[] mAlarmParams = new byte[9];

    public DelAlarmRunnable(int deviceAddr, byte[] alarmParams) {
        mDeviceAddr = deviceAddr;
        mAlarmParams = alarmParams;
        // Byte 1 of the parameters is the alarm id. It is masked to 0..255 so that a signed byte
        // such as -1 becomes 255.
        mAlarmId = 0xff & alarmParams[1];
    }

    @Override
    public void run() {
        super.run();
        delAlarm();
    }

    public void delAlarm() {
        // Each call arms a new time-out before sending, so delAlarm also serves as the resend
        // path.
        mHandler.postDelayed(timeOutRunnable, TIME_OUT_MS);
        bltcMeshCommand.alarmRemove(mDeviceAddr, mAlarmId);
    }

    private BltcMeshCommand.AlarmReceiveListener mListener = new BltcMeshCommand.AlarmReceiveListener() {
        @Override
        public void onReceive(BltcAlarmInfo alarmInfo, int deviceAddr) {
            if (deviceAddr != mDeviceAddr) return;//忽略非此燈具資訊
        }
    };

    private void removeListener() {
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
            // With the limit of 3, retryCnt becomes 1, 2 and 3 on the first three time-outs. The
            // command is sent four times in all, and the fourth time-out reports onFail.
            if (retryCnt < RETRY_CNT_LIMIT) {
                ++retryCnt;
                delAlarm();
                Log.d(TAG, "Del alarm  " + mAlarmId + " from mDevice " + mDeviceAddr + ",Time-out, retryCnt=" + retryCnt);
            } else {
                Log.d(TAG, "Del alarm  " + mAlarmId + " from mDevice " + mDeviceAddr + ",Time-out, Retry count over");
                if (mRunCmdCallback != null) mRunCmdCallback.onFail();
                endDelAlarm();
            }
        }
    };

    private void endDelAlarm() {
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }
}
