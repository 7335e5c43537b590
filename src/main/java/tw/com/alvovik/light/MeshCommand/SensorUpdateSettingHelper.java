/*
 * Writes a sensor record's settings to a mesh device in three timed steps and reports whether the
 * device accepted them. sendCmd builds both parameter blocks, computes a CRC-16 over them and
 * clears the device's sensor cache. On the private handler thread it then sends the first block at
 * 300 ms, the second at 600 ms and a config commit at 900 ms. The commit is run by
 * SensorConfigCommitRunnable, whose result becomes this helper's onSuccess or onFail before stop()
 * ends the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.model.BltcWNSensor;
import tw.com.alvovik.light.model.BltcWNSensors;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class SensorUpdateSettingHelper {

    private String TAG = "SensorUpdateSettingHelper";
    private int mDeviceAddr;

    private boolean isOkStatus1 = false;
    private boolean isOkStatus2 = false;
    private boolean isOkAlarm = false;


    private BltcWNSensor mSensor;
    private Callback mCallback;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Set in sendCmd and read by configCommit 900 ms later; the commit has to carry the same CRC
     * that was computed over the blocks.
     */
    private int crcResult;

    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();

    /**
     * Gap in milliseconds between the timed sends; each later step is scheduled at a multiple of
     * it.
     */
    private final int CMD_INTERVAL = 300;

    public SensorUpdateSettingHelper(int meshAddr, Callback callback){
        mHandlerThread = new HandlerThread(TAG+"HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mCallback = callback;
        mDeviceAddr = meshAddr;
        mSensor = BltcWNSensors.getInstance().getByMeshAddress(mDeviceAddr);
        if(mSensor == null){
            mSensor = new BltcWNSensor();
            mSensor.meshAddress = meshAddr;
            BltcWNSensors.getInstance().add(mSensor);
        }
        BltcDebug.DbgLog(TAG, "mDevceaddr=" + mDeviceAddr);
    }

    public void start(){
        BltcDebug.DbgLog(TAG, "start"
                    + ",retryCnt="+retryCnt);
        sendCmd();
    }


    private int retryCnt=0;


    private void sendCmd() {

        BltcDebug.DbgLog(TAG, "sendCmd");

        byte[] bufParams1 = bltcMeshCommand.sensorGenerateParams1(mSensor);
        byte[] bufParams2 = bltcMeshCommand.sensorGenerateParams2(mSensor);
        // Params1 bytes come first and params2 bytes follow; for example, 6- and 8-byte blocks
        // give a 14-byte buffer with params2 starting at offset 6.
        byte[] allParamsBuf = new byte[bufParams1.length + bufParams2.length];

        int offset = 0;
        System.arraycopy(bufParams1, 0, allParamsBuf, offset, bufParams1.length);
        offset += bufParams1.length;
        System.arraycopy(bufParams2, 0, allParamsBuf, offset, bufParams2.length);

        //crc over both parameter blocks, sent with the config commit
        crcResult = BltcUtil.crc16(allParamsBuf);

        BltcDebug.DbgLog(TAG, "bufParams1="+BltcUtil.bytesToHex(bufParams1,','));
        BltcDebug.DbgLog(TAG, "bufParams2="+BltcUtil.bytesToHex(bufParams2,','));
        BltcDebug.DbgLog(TAG, "allParamsBuf="+BltcUtil.bytesToHex(allParamsBuf,','));
        BltcDebug.DbgLog(TAG, "crcResult=0x"+Integer.toHexString(crcResult).toUpperCase());

        // Sent at once, ahead of the delayed steps, so the cache is cleared before any new
        // parameters arrive.
        bltcMeshCommand.motionClearSensorCache(mSensor.meshAddress);
        // All three delays count from this moment on one looper thread, which keeps the order
        // params1, params2, commit.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.sensorSetParams1(mSensor);
            }
        }, CMD_INTERVAL);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.sensorSetParams2(mSensor);
            }
        }, CMD_INTERVAL*2);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                configCommit();
            }
        }, CMD_INTERVAL*3);
    }

    private void configCommit(){

        BltcDebug.DbgLog(TAG, "configCommit");

        // The advanced fields are not in the CRC buffer and travel with the commit itself.
        SensorConfigCommitRunnable configCommitRunnable =
                new SensorConfigCommitRunnable(mDeviceAddr, crcResult, mSensor.pirEventLux, mSensor.getLightSensorEnable(),
                        mSensor.actionId,
                        new SensorConfigCommitRunnable.CommitCallback(){
                @Override
                public void onSuccess(int meshAddr, boolean crcPass) {
                    if(meshAddr == mDeviceAddr){
                        if(mCallback != null){
                            // The commit can finish and still report a CRC mismatch; that case
                            // counts as a failure.
                            if(crcPass){
                                BltcDebug.DbgLog(TAG, "config commit success");
                                mCallback.onSuccess(mDeviceAddr);
                            } else {
                                BltcDebug.DbgLog(TAG, "config commit fail, crc error");
                                mCallback.onFail(mDeviceAddr);
                            }
                        }
                        // Stop only after a reply for this address, so results for other devices
                        // leave this helper waiting.
                        stop();
                    }
                }

                @Override
                public void onFail(int meshAddr) {
                    if(meshAddr == mDeviceAddr){
                        BltcDebug.DbgLog(TAG, "config commit fail");
                        if(mCallback != null){
                            mCallback.onFail(mDeviceAddr);
                        }
                        stop();
                    }
                }
        });

        configCommitRunnable.go();

    }

    /**
     * No listener is registered by this class, so stopping means only dropping queued steps and
     * ending the thread.
     */
    private void stop(){
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
        if(mHandlerThread != null){
            mHandlerThread.quitSafely();
        }
    }


    public interface Callback{
        void onSuccess(int meshAddr);
        void onFail(int meshAddr);
    }
}
