/*
 * Reads the motion-sensor parameters of one mesh adapter into the shared BltcAdapterMicrowaves
 * model and reports once whether they arrived. The constructor starts a private handler thread and
 * makes sure the registry holds a model for the address. start registers a reply listener, sends
 * the request and schedules a check each second. Replies arrive on the listener's thread while
 * checks run on the handler thread, so a volatile flag and an atomic done flag coordinate them. An
 * instance serves one run, since stop quits its thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.model.BltcAdapterMicrowave;
import tw.com.alvovik.light.model.BltcAdapterMicrowaves;
import tw.com.alvovik.light.util.BltcDebug;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdapterMotionGetSettingHelper {
    private String TAG = "MotionGetSettingHelper";
    private BltcAdapterMicrowave mAdapterMicrowave;
    private int mDeviceAddr;
    /**
     * The listener writes this flag and the handler thread reads it, hence volatile. Once it is
     * true, sendCmd sends nothing more.
     */
    private volatile boolean isReceivedStatus1 = false;
    private Callback mCallback;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int retryCnt = 0;

    public AdapterMotionGetSettingHelper(int meshAddr, Callback callback) {
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mCallback = callback;
        mDeviceAddr = meshAddr;
        mAdapterMicrowave = BltcAdapterMicrowaves.getInstance().getByMeshAddress(mDeviceAddr);
        if (mAdapterMicrowave == null) {
            mAdapterMicrowave = new BltcAdapterMicrowave();
            mAdapterMicrowave.meshAddress = meshAddr;
            BltcAdapterMicrowaves.getInstance().add(mAdapterMicrowave);
        }
        BltcDebug.DbgLog(TAG, "create, meshAddr=" + meshAddr + ",mMotionSensor=" + mAdapterMicrowave.toString());
    }


    /**
     * The listener is added before the request so that an early reply is not missed, and the first
     * check follows one second later.
     */
    public void start() {
        //建立listener
        bltcMeshCommand.adapterMotionListenerAdd(adapterMotionListener);
        //要求motion狀態
        sendCmd();
        //建立timeout
        mHandler.postDelayed(runnableCheck, 1000);
    }

    private void sendCmd() {
        BltcDebug.DbgLog(TAG, "sendCmd,isReceivedStatus1=" + isReceivedStatus1);
        if (!isReceivedStatus1)
            bltcMeshCommand.adapterMotionGetParams(mDeviceAddr);
    }

    private BltcMeshCommand.AdapterMotionListener adapterMotionListener = new BltcMeshCommand.AdapterMotionListener() {
        @Override
        public void receiveParams(int meshAddr, int sensorControlByte, int targetMeshAddr, int sensitivity, int eventTime, int checkTime) {
            // Replies for other addresses are ignored. Only option, event time and sensitivity are
            // copied into the shared model, and then checkEnd can finish without waiting for the
            // next timed check.
            if (mDeviceAddr != meshAddr)
                return;
            mAdapterMicrowave.option = sensorControlByte;
            mAdapterMicrowave.eventTime = eventTime;
            mAdapterMicrowave.sensitivity = sensitivity;
            isReceivedStatus1 = true;
            BltcDebug.DbgLog(TAG, "receiveParams1,option=" + mAdapterMicrowave.option + ",level=" + sensitivity + ",eventTime=" + mAdapterMicrowave.eventTime);
            checkEnd();
        }

        @Override
        public void receiveSetParams(int meshAddr, int errorCode) {

        }
    };


    private Runnable runnableCheck = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "runnableCheck, retryCnt=" + retryCnt);
            // Resends happen here. With the first request at 0 s, resends go out at 1, 2 and 3 s
            // as retryCnt climbs to 3, and the check at 4 s reports onFail if nothing has arrived.
            if (isReceivedStatus1) {
                if (mCallback != null && mDone.compareAndSet(false, true))
                    mCallback.onSuccess(mDeviceAddr);
                stop();
                return;
            }
            if (retryCnt < 3) {
                sendCmd();
                retryCnt++;
                mHandler.postDelayed(runnableCheck, 1000);
            } else {
                if (mCallback != null && mDone.compareAndSet(false, true)) {
                    mCallback.onFail(mDeviceAddr);
                }
                stop();
            }

        }
    };

    /**
     * Lets only the first of checkEnd and runnableCheck call the callback, since the two run on
     * different threads and can both reach an end.
     */
    private final AtomicBoolean mDone = new AtomicBoolean(false);

    private void checkEnd() {
        BltcDebug.DbgLog(TAG, "checkEnd,isReceivedStatus1=" + isReceivedStatus1);
        if (isReceivedStatus1) {
            if (mCallback != null && mDone.compareAndSet(false, true))
                mCallback.onSuccess(mDeviceAddr);
            stop();
        }
    }

    /**
     * Unregisters the listener, drops every pending check on this handler and ends its thread, so
     * a late check cannot report again after a reply has ended the run.
     */
    private void stop() {
        BltcDebug.DbgLog(TAG, "stop");
        bltcMeshCommand.adapterMotionListenerRemove(adapterMotionListener);
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quit();
    }

    public interface Callback {
        void onSuccess(int deviceAddr);

        void onFail(int deviceAddr);
    }

}
