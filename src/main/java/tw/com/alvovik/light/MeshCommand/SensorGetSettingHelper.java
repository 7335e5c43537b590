/*
 * Reads three groups of motion-sensor settings from one mesh device into its BltcWNSensor record:
 * the first parameter block, the second parameter block and the advanced configuration. The
 * constructor starts a private HandlerThread and finds or creates the record; start() registers
 * the motion listener, requests every group and schedules runnableCheck one second later. Each
 * listener reply fills fields, sets its flag and calls checkEnd, while runnableCheck re-requests
 * only the missing groups up to three more times. mDone lets exactly one of onSuccess or onFail
 * fire, and stop() unregisters the listener and quits the thread, so an instance serves a single
 * read.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.model.BltcWNSensor;
import tw.com.alvovik.light.model.BltcWNSensors;
import tw.com.alvovik.light.util.BltcDebug;

import java.util.concurrent.atomic.AtomicBoolean;

public class SensorGetSettingHelper {

    private String TAG = "SensorGetSettingHelper";
    private int mDeviceAddr;

    /**
     * Volatile because the listener callbacks write these flags while runnableCheck reads them on
     * the handler thread.
     */
    private volatile boolean isReceivedStatus1 = false;
    private volatile boolean isReceivedStatus2 = false;
    private volatile boolean isReceivedAdvance = false;


    /**
     * Record that the listener callbacks fill with the settings they receive.
     */
    private BltcWNSensor mWNSensor;
    private Callback mCallback;
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();

    public SensorGetSettingHelper(int meshAddr, Callback callback){
        mHandlerThread = new HandlerThread(TAG+"HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        // The handler is bound to the private thread's looper, so runnableCheck and its retries
        // run off the caller's thread.
        mHandler = new Handler(looper);
        mCallback = callback;
        mDeviceAddr = meshAddr;
        // An address missing from BltcWNSensors gets a new record that is added there, so the
        // reads always have somewhere to be stored.
        mWNSensor = BltcWNSensors.getInstance().getByMeshAddress(mDeviceAddr);
        if(mWNSensor == null){
            mWNSensor = new BltcWNSensor();
            mWNSensor.meshAddress = meshAddr;
            BltcWNSensors.getInstance().add(mWNSensor);
        }
        BltcDebug.DbgLog(TAG, "create, meshAddr=" + meshAddr+",mWNSensor="+mWNSensor.toString());
    }

    public void start(){
        // The listener is registered before the first request so that a fast reply is not lost.
        bltcMeshCommand.motionListenerAdd(sensorListener);
        sendCmd();
        //start timeout check handler
        mHandler.postDelayed(runnableCheck, 1000);
    }


    private int retryCnt = 0;
    /**
     * Timeline: requests go out at 0 s; checks at 1, 2 and 3 s find missing groups, resend them
     * and raise retryCnt to 1, 2 and 3; the check at 4 s sees 3 and reports failure, giving four
     * request rounds in all.
     */
    private Runnable runnableCheck = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG,"runnableCheck, retryCnt=" + retryCnt);
            if(isReceivedStatus1
                && isReceivedStatus2
                && isReceivedAdvance){
                // checkEnd can also see all three flags set, so compareAndSet keeps the success
                // report from being delivered twice.
                if(mCallback != null && mDone.compareAndSet(false, true)){
                    mCallback.onSuccess(mDeviceAddr);
                }
                stop();
            } else {
                if(retryCnt < 3){
                    sendCmd();
                    retryCnt++;
                    mHandler.postDelayed(runnableCheck,1000);
                } else {
                    if(mCallback != null && mDone.compareAndSet(false, true)) {
                        mCallback.onFail(mDeviceAddr);
                    }
                    stop();
                }
            }
        }
    };


    /**
     * Skipping groups that already arrived means a retry does not ask again for data the record
     * already holds.
     */
    private void sendCmd(){
        BltcDebug.DbgLog(TAG, "sendCmd"
            + ",isReceivedStatus1=" + isReceivedStatus1
            + ",isReceivedStatus2=" + isReceivedStatus2
            + ",isReceivedAdvance=" + isReceivedAdvance);

        if(!isReceivedStatus1){
            bltcMeshCommand.motionGetParams1(mDeviceAddr);
        }
        if(!isReceivedStatus2) {
            bltcMeshCommand.motionGetParams2(mDeviceAddr);
        }
        if(!isReceivedAdvance) {
            bltcMeshCommand.motionGetAdvanceCfg(mDeviceAddr);
        }
    }

    /**
     * Runs after every reply, so success is reported as soon as the last group lands instead of
     * waiting for the next one-second check.
     */
    private void checkEnd(){
        BltcDebug.DbgLog(TAG, "checkEnd"
                        +",isReceivedStatus1="+isReceivedStatus1
                        +",isReceivedStatus2="+isReceivedStatus2
                        +",isReceivedAdvance="+isReceivedAdvance);
        if(isReceivedStatus1
                && isReceivedStatus2
                && isReceivedAdvance){
            if(mCallback != null && mDone.compareAndSet(false, true)){
                mCallback.onSuccess(mDeviceAddr);
            }
            stop();
        }
    }

    /**
     * Shared by checkEnd and runnableCheck; the first compareAndSet that succeeds decides the
     * single callback.
     */
    private final AtomicBoolean mDone = new AtomicBoolean(false);

    /**
     * Clearing the handler cancels any pending runnableCheck, and quitting the thread ends its
     * looper, so start() cannot be called again on this instance.
     */
    private void stop(){
        BltcDebug.DbgLog(TAG, "stop");
        bltcMeshCommand.motionListenerRemove(sensorListener);
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
        if(mHandlerThread != null){
            mHandlerThread.quit();
        }
    }


    private BltcMeshCommand.MotionListener sensorListener = new BltcMeshCommand.MotionListener() {
        @Override
        public void receiveParams1(int srcSensor, byte mode,
                                        int target , int reportSec, int transition) {
            // Replies from other addresses are ignored, so several helpers can listen at the same
            // time.
            if(mDeviceAddr != srcSensor){
                return;
            }
            mWNSensor.setMode(mode);
            mWNSensor.targetAddress = target;
            mWNSensor.eventTime = transition;
            mWNSensor.reportTime = reportSec;

            //only 30, 60 and 120 are accepted, anything else falls back to 30
            switch (mWNSensor.eventTime){
                case 30:
                case 60:
                case 120:
                    break;
                default:
                    mWNSensor.eventTime = 30;
                    break;
            }
            // The flag is written after the fields, so a thread that reads it as true through the
            // volatile read also sees the stored values.
            isReceivedStatus1 = true;
            BltcDebug.DbgLog(TAG, "receiveParams1,mMode=0x"
                    +Integer.toHexString((int)mWNSensor.getMode() & 0xFF)
                    +",targetAddress="+mWNSensor.targetAddress
                    +",eventTime="+mWNSensor.eventTime);
            checkEnd();
        }

        @Override
        public void receiveParams2(int srcSensor, int sensitive, int luxOffLimiten,
                                 int luxOnLimiten, int periodicReport) {
            if(mDeviceAddr != srcSensor){
                return;
            }

            mWNSensor.sensitivity = sensitive;
            // The off limit is stored as maxLimit and the on limit as minLimit.
            mWNSensor.maxLimit = luxOffLimiten;
            mWNSensor.minLimit = luxOnLimiten;
            mWNSensor.batteryReportTime = periodicReport;
            isReceivedStatus2 = true;

            BltcDebug.DbgLog(TAG, "receiveParams2,sensitivity="+mWNSensor.sensitivity
                    +",maxLimit="+mWNSensor.maxLimit
                    +",minLimit="+mWNSensor.minLimit);
            checkEnd();
        }

        @Override
        public void receiveLux(int srcSensor, int sensorId, int lux) {

        }

        @Override
        public void receiveAdvance(int srcSensor, int pirEvent_lux,
                                       int target_fadeTime, int sensorEnable, int sceneNo) {
            if(mDeviceAddr != srcSensor){
                return;
            }

            mWNSensor.pirEventLux = pirEvent_lux;
            //bit 7 set means the light sensor is disabled
            mWNSensor.setSensorEnable((target_fadeTime & 0x80) != 0x80);
            mWNSensor.actionId = sceneNo;
            isReceivedAdvance = true;

            BltcDebug.DbgLog(TAG, "receiveAdvance,pirEventLux="+mWNSensor.pirEventLux
                    +",sensor enable="+mWNSensor.getLightSensorEnable()
                    +",params="+mWNSensor.actionId);
            checkEnd();
        }

        @Override
        public void receiveAlarmTime(int srcSensor, boolean onEnable, int onHour, int onMin, int onSec,
                                         boolean offEnable, int offHour, int offMin, int offSec) {

        }

        @Override
        public void receiveConfigCommit(int srcSensor, boolean crcResult) {

        }
    };



    /**
     * Receives at most one of the two calls per helper, always with the address given to the
     * constructor.
     */
    public interface Callback{
        void onSuccess(int meshAddr);
        void onFail(int meshAddr);
    }
}
