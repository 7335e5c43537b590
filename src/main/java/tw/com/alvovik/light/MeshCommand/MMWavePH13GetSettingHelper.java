/*
 * Reads an mm-wave sensor's settings in two pages and stores them on the sensor's BltcWNSensor
 * record, creating and registering that record if none exists. start registers a listener, sends
 * both page requests and schedules a check one second later on a private HandlerThread. Each check
 * re-sends only the missing pages, up to three times, one second apart. So a device that never
 * answers gets four sends, and onFail comes about four seconds after start. Listener callbacks set
 * the page flags and call checkEnd. mDone lets only one of onSuccess or onFail fire, and stop then
 * drops the listener and pending checks and ends the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.model.BltcWNSensor;
import tw.com.alvovik.light.model.BltcWNSensors;
import tw.com.alvovik.light.util.BltcDebug;

import java.util.concurrent.atomic.AtomicBoolean;

public class MMWavePH13GetSettingHelper {
    private String TAG = "MMWavePH13GetSettingHelper";

    /**
     * Volatile because the listener callbacks write these flags and the check on the handler
     * thread reads them.
     */
    private volatile boolean isReceivedPage1 = false;
    private volatile boolean isReceivedPage2 = false;

    private int mDeviceAddr;
    private Callback mCallback;
    private BltcWNSensor mWNSensor;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();

    /**
     * Counts re-sends after the first send; the check fails once it reaches 3 and a page is still
     * missing.
     */
    private int retryCnt = 0;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Runnable runnableCheck = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "runnableCheck, retryCnt=" + retryCnt);
            if (isReceivedPage1 && isReceivedPage2) {
                // Also covers the case where both pages arrived but the listener's own checkEnd
                // has not yet reported.
                if (mCallback != null && mDone.compareAndSet(false, true)) {
                    mCallback.onSuccess(mDeviceAddr);
                }
                stop();
            } else {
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
        }
    };

    public MMWavePH13GetSettingHelper(int deviceAddr, Callback callback) {
        // Each helper owns its own thread, which runs only the delayed checks and lives until
        // stop.
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();

        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mCallback = callback;

        mDeviceAddr = deviceAddr;
        mWNSensor = BltcWNSensors.getInstance().getByMeshAddress(mDeviceAddr);

        // An unknown address gets a new record so the listener has somewhere to store the values;
        // the record stays registered even if the read fails.
        if (mWNSensor == null) {
            BltcDebug.DbgLog(TAG, "create, meshAddr=" + deviceAddr + ",mWNSensor=" + mWNSensor);

            mWNSensor = new BltcWNSensor();
            mWNSensor.meshAddress = deviceAddr;
            BltcWNSensors.getInstance().add(mWNSensor);
        }
    }

    public void start() {
        bltcMeshCommand.mmWavePH13ListenerAdd(mmWavePH13Listener);

        sendCmd();
        mHandler.postDelayed(runnableCheck, 1000);
    }

    private void sendCmd() {
        BltcDebug.DbgLog(TAG, "sendCmd,isReceivedPage1="+isReceivedPage1+",isReceivedPage2="+isReceivedPage2);

        // Only pages not yet received are requested again.
        if (!isReceivedPage1) {
            bltcMeshCommand.getMMWavePH13Page1(mDeviceAddr);
        }
        if (!isReceivedPage2) {
            bltcMeshCommand.getMMWavePH13Page2(mDeviceAddr);
        }
    }

    private void checkEnd() {
        BltcDebug.DbgLog(TAG, "checkEnd,isReceivedPage1="+isReceivedPage1+",isReceivedPage2="+isReceivedPage2);
        if (isReceivedPage1 && isReceivedPage2) {

            if (mCallback != null && mDone.compareAndSet(false, true)) {
                mCallback.onSuccess(mDeviceAddr);
            }

            stop();
        }
    }

    /**
     * Flips once; whichever path sets it first reports, and every later attempt to report is
     * skipped.
     */
    private final AtomicBoolean mDone = new AtomicBoolean(false);

    /**
     * Removes the listener and any pending check, so neither path can report again after this,
     * and ends the private handler thread.
     */
    private void stop() {
        BltcDebug.DbgLog(TAG, "stop");
        bltcMeshCommand.mmWavePH13ListenerRemove(mmWavePH13Listener);

        if (mHandler != null) {
            // A null token removes every pending callback and message, including a re-posted
            // runnableCheck.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    private BltcMeshCommand.MMWavePH13Listener mmWavePH13Listener = new BltcMeshCommand.MMWavePH13Listener() {
        @Override
        public void receiveParamsPage1(int meshAddress, int option, int targetAddress, int triggerSensitityLux, int presenceSensitive, int detectTime, int delay, int actidnId) {
            // Pages from other devices are ignored, since the shared command instance passes every
            // page to all registered listeners.
            if (mDeviceAddr != meshAddress) {
                return;
            }

            // Each bit is one flag: option 0x41 sets enable (0x01) and gatewayControl (0x40) and
            // clears the rest; bit 0x10 is not read.
            mWNSensor.enable = (option & 0x01) == 0x01;
            mWNSensor.autoDailyMode = (option & 0x02) == 0x02;
            mWNSensor.anyTime = (option & 0x04) == 0x04;
            mWNSensor.optionBit3 = (option & 0x08) == 0x08;
            mWNSensor.pirMode = (option & 0x20) == 0x20;
            mWNSensor.gatewayControl = (option & 0x40) == 0x40;
            mWNSensor.notify = (option & 0x80) == 0x80;
            mWNSensor.targetAddress = targetAddress;
            mWNSensor.triggerSensitivity = triggerSensitityLux;
            mWNSensor.presenceSensitivity = presenceSensitive;
            mWNSensor.detectTime = detectTime;
            mWNSensor.latency = delay;
            mWNSensor.actionId = actidnId;
            // The flag is set after all fields are written, so a check that sees it also sees page
            // 1's values.
            isReceivedPage1 = true;

            BltcDebug.DbgLog(TAG, "receivePage1"
                    + ", mWNSensor.enable=" + mWNSensor.enable
                    + ",targetAddress=" + mWNSensor.targetAddress
                    + ",mWNSensor.triggerSensitivity=" + mWNSensor.triggerSensitivity
                    + ",mWNSensor.presenceSensitivity=" + mWNSensor.presenceSensitivity
                    + ",mWNSensor.detectTime=" + mWNSensor.detectTime
                    + ",mWNSensor.actionId=" + mWNSensor.actionId
            );

            checkEnd();
        }

        @Override
        public void receiveParamsPage2(int meshAddress, int pirEventLux, int keepTime, int minRange, int maxRange, int rfGain, int hpf) {
            if (mDeviceAddr != meshAddress) {
                return;
            }
            mWNSensor.pirEventLux = pirEventLux;
            mWNSensor.eventTime = keepTime;
            mWNSensor.minRange = minRange;
            mWNSensor.maxRange = maxRange;
            mWNSensor.rFGain = rfGain;
            mWNSensor.hpf = hpf;

            // Set after the fields are stored, as with page 1.
            isReceivedPage2 = true;

            BltcDebug.DbgLog(TAG, "receivePage2"
                    +", mWNSensor.pirEventLux=" + mWNSensor.pirEventLux
                    +",mWNSensor.eventTime="+ mWNSensor.eventTime
            );
            checkEnd();
        }

        @Override
        public void receiveParamsPage3(int meshAddress, boolean isSuccess) {

        }
    };


    /**
     * Only the address is passed; the values read are on the BltcWNSensors record for that
     * address.
     */
    public interface Callback {
        void onSuccess(int meshAddress);

        void onFail(int meshAddress);
    }
}
