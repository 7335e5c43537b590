/*
 * Writes a motion sensor's settings from the shared registry entry to the device and confirms them
 * with a CRC commit. sendCmd encodes the two parameter blocks, takes a CRC16 over them joined
 * together and clears the device's sensor cache. It then posts four steps 300 ms apart on a
 * private handler thread: params1, params2, alarm, then the commit. A MotionConfigCommitRunnable
 * sends the CRC. Its reply is turned into onSuccess if the device reports a CRC match, and into
 * onFail otherwise. stop() then ends the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcMotionSensors;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

/*
 * Update motion sensor setting
 *
 * Usage:
 * (1) new MotionUpdateSettingHelper() to create
 * (2) Call start() to start
 */
public class MotionUpdateSettingHelper {

    /**
     * Both methods receive the helper's own mesh address. A CRC mismatch is reported through
     * onFail, just like a failed commit.
     */
    public interface Callback {
        void onSuccess(int meshAddr);
        void onFail(int meshAddr);
    }

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private String TAG = MotionUpdateSettingHelper.class.getSimpleName();
    private Callback mCallback;
    private int mDeviceAddr;

    // Status
    private BltcMotionSensor mMotionSensor;

    private boolean isOkStatus1 = false;
    private boolean isOkStatus2 = false;
    private boolean isOkAlarm = false;

    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();

    private int retryCnt = 0;
    /**
     * Spacing in ms between the queued steps. Example: with 300, params1 goes at 300 ms, params2
     * at 600, the alarm at 900 and the commit at 1200.
     */
    private final int CMD_INTERVAL = 300;
    /**
     * Set by sendCmd and read by configCommit, so the commit sends the CRC of the blocks built in
     * that same call.
     */
    private int crcResult;

    public MotionUpdateSettingHelper(int meshAddr, Callback callback) {
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mCallback = callback;

        mDeviceAddr = meshAddr;
        // Values are read from the registry's shared object, and a new default sensor is added
        // when none exists for this address.
        mMotionSensor = BltcMotionSensors.getInstance().getByMeshAddress(mDeviceAddr);
        if (mMotionSensor == null) {
            mMotionSensor = new BltcMotionSensor();
            mMotionSensor.meshAddress = meshAddr;
            BltcMotionSensors.getInstance().add(mMotionSensor);
        }

        BltcDebug.DbgLog(TAG, "mDevceaddr=" + mDeviceAddr);
    }

    /**
     * Nothing repeats on its own. A failure is only reported through the commit step, with no
     * resend of the settings.
     */
    public void start() {
        BltcDebug.DbgLog(TAG, "start,retryCnt="+retryCnt);
        sendCmd();
    }

    private void sendCmd() {
        BltcDebug.DbgLog(TAG, "sendCmd");

        byte[] bufParams1 = bltcMeshCommand.motionGenerateParams1(mMotionSensor);
        byte[] bufParams2 = bltcMeshCommand.motionGenerateParams2(mMotionSensor);

        int length1 = bufParams1.length;
        int length2 = bufParams2.length;

        // The two blocks are joined params1 first, then params2. The CRC covers only those bytes,
        // in that order; the alarm settings are not part of it.
        byte[] allParamsBuf = new byte[length1+length2];
        System.arraycopy(bufParams1, 0, allParamsBuf, 0, length1);
        System.arraycopy(bufParams2, 0, allParamsBuf, length1, length2);

        crcResult = BltcUtil.crc16(allParamsBuf);
        BltcDebug.DbgLog(TAG, "bufParams1=" + BltcUtil.bytesToHex(bufParams1, ','));
        BltcDebug.DbgLog(TAG, "bufParams2=" + BltcUtil.bytesToHex(bufParams2, ','));
        BltcDebug.DbgLog(TAG, "allParamsBuf=" + BltcUtil.bytesToHex(allParamsBuf, ','));
        BltcDebug.DbgLog(TAG, "crcResult=0x" + Integer.toHexString(crcResult).toUpperCase());

        bltcMeshCommand.motionClearSensorCache(mMotionSensor.meshAddress);

        // The setter steps read mMotionSensor when they run. The committed CRC matches the sent
        // data only if the sensor fields are unchanged between sendCmd and these runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.motionSetParams1(mMotionSensor);
            }
        }, CMD_INTERVAL);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.motionSetParams2(mMotionSensor);
            }
        }, CMD_INTERVAL*2);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.motionSetAlarm(mMotionSensor);
            }
        }, CMD_INTERVAL*3);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                configCommit();
            }
        }, CMD_INTERVAL*4);
    }

    private void configCommit() {
        BltcDebug.DbgLog(TAG, "configCommit");

        MotionConfigCommitRunnable motionConfigCommitRunnable =
                new MotionConfigCommitRunnable(mDeviceAddr, crcResult, new MotionConfigCommitRunnable.CommitCallback() {
                    @Override
                    public void onSuccess(int meshAddr, boolean crcPass) {
                        // Results for other addresses are ignored, and they leave the handler
                        // thread running.
                        if(meshAddr == mDeviceAddr) {
                            if(mCallback != null) {
                                if(crcPass) {
                                    BltcDebug.DbgLog(TAG, "config commit success");
                                    mCallback.onSuccess(mDeviceAddr);
                                }
                                else {
                                    BltcDebug.DbgLog(TAG, "config commit fail, crc error");
                                    mCallback.onFail(mDeviceAddr);
                                }
                            }
                            // stop() runs whether or not a callback was given. It clears any steps
                            // still queued and quits the thread.
                            stop();
                        }
                    }

                    @Override
                    public void onFail(int meshAddr) {
                        if(meshAddr == mDeviceAddr) {
                            BltcDebug.DbgLog(TAG, "config commit fail");

                            if(mCallback != null) {
                                mCallback.onFail(mDeviceAddr);
                            }
                            stop();
                        }
                    }
                });

        motionConfigCommitRunnable.go();
    }

    private void stop() {
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if(mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

}
