/*
 * Reads the four remote-control group addresses of one mesh device. It sends a raw command through
 * TelinkLightService and waits for a matching USER_ALL_NOTIFY event from TelinkLightApplication.
 * Each TIME_OUT_MS timeout resends until RETRY_CNT_LIMIT resends are spent, then reports failure.
 * The event handler and the timer task lock the same instance, and a null mTimer marks the command
 * as finished, so only one of them can report.
 */
package tw.com.alvovik.light.MeshCommand;

import android.util.Log;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;

public class GetRemoteControlGroupRunnable extends MeshCmdRunnable implements EventListener<String> {
    private String TAG = this.getClass().getSimpleName();
    private int mDeviceAddr;
    private Timer mTimer;
    private int retryCnt = 0;
    private GetRemoteControlGroupCallback mGetRemoteControlGroupCallback = null;
    /**
     * The first parameter byte a reply must carry to count as an answer to this request.
     */
    public static final byte USER_ALL_RESPONSE_GET_REMOTE_CONTROL_GROUP = 101;

    public GetRemoteControlGroupRunnable(int meshAddr, GetRemoteControlGroupCallback callback) {
        super();
        mDeviceAddr = meshAddr;
        mGetRemoteControlGroupCallback = callback;
        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        // The event listener is added before the first send, and the timer is armed just after it.
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.USER_ALL_NOTIFY", this);
        getRemoteControlGroupCmd();
        mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
    }

    private void getRemoteControlGroupCmd(){
        byte[] data = new byte[]{10, 100};
        // Sent without expecting a link-level response; the answer comes back as a notification
        // handled in performed.
        TelinkLightService.Instance().sendCommandNoResponse((byte) -22, mDeviceAddr, data);
    }

    private void endGetRemoteControlGroup(){
        TelinkLightApplication.getApp().removeEventListener(this);
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public synchronized void performed(Event<String> event) {
        NotificationEvent notificationEvent = (NotificationEvent) event;
        NotificationInfo notificationInfo = notificationEvent.getArgs();
        // Only the low byte of the source is compared, so replies match only when mDeviceAddr is
        // in 0..255.
        int srcAddr = (notificationInfo.src & 0xFF);
        byte[] data = notificationInfo.params;
        // The event is cast to NotificationEvent before this check, so every event delivered here
        // must be one.
        if (srcAddr != mDeviceAddr || event.getType() != "com.telink.bluetooth.light.USER_ALL_NOTIFY" || data[0] != USER_ALL_RESPONSE_GET_REMOTE_CONTROL_GROUP){
            return;
        }
        // A null timer means the command already finished through a reply or a final timeout, so a
        // late reply is dropped.
        if (mTimer == null) {
            return;
        }
        int[] groupAddrArray = new int[4];
        // Each group address is two bytes, low byte first, starting at index 1: entry i uses bytes
        // 1+2i and 2+2i, so entry 3 uses bytes 7 and 8. Bytes 0x01 and 0x80 give 0x8001, which is
        // 32769.
        for (int i = 0; i < groupAddrArray.length; i++){
            int index = 1 + i * 2;
            int groupAddr = (data[index] & 0xFF) + ((data[index + 1] & 0xFF) << 8);
            groupAddrArray[i] = groupAddr;
        }
        if (mGetRemoteControlGroupCallback != null){
            mGetRemoteControlGroupCallback.onSuccess(mDeviceAddr, groupAddrArray);
        }
        if (mRunCmdCallback != null){
            mRunCmdCallback.onSuccess();
        }
        endGetRemoteControlGroup();
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // The initial send plus up to RETRY_CNT_LIMIT resends; with a limit of 3 the request
            // goes out four times before onFail.
            if(retryCnt < RETRY_CNT_LIMIT){
                retryCnt++;
                getRemoteControlGroupCmd();
                if (mTimer != null) {
                    mTimer.schedule(new TimeoutTask(), TIME_OUT_MS);
                }
                Log.d(TAG, "mDeviceAddr=" + mDeviceAddr + ",Time-out, retryCnt=" + retryCnt);
            } else {
                Log.d(TAG, "mDeviceAddr=" + mDeviceAddr + ",Time-out, Retry count over");
                if (mGetRemoteControlGroupCallback != null){
                    mGetRemoteControlGroupCallback.onFail(mDeviceAddr);
                }
                if (mRunCmdCallback != null){
                    mRunCmdCallback.onFail();
                }
                // Nulling mTimer here makes any later reply or queued timeout exit early.
                endGetRemoteControlGroup();
            }
        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Locking the same instance as performed stops a reply and a timeout from both
            // reporting. The null check skips work once the command has ended.
            synchronized (GetRemoteControlGroupRunnable.this) {
                if (mTimer != null) {
                    timeOutRunnable.run();
                }
            }
        }
    }

    public interface GetRemoteControlGroupCallback {
        void onSuccess(int deviceAddr, int[] groupAddrArray);
        void onFail(int deviceAddr);
    }
}
