/*
 * Pushes a sensor's stored page-1 and page-2 settings to one mesh device, then commits them with a
 * CRC and reports whether the device accepted it. start() posts three steps to a private handler
 * thread one second apart: page 1 at 1000 ms, page 2 at 2000 ms and the commit at 3000 ms. Because
 * all three run on one thread, they run in that order. The commit is queued as an
 * MMWavePH13Page3Runnable. Its reply, or its failure after retries, reaches the Callback and then
 * stop(), which clears pending posts and quits the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Arrays;

import tw.com.alvovik.light.model.BltcWNSensor;
import tw.com.alvovik.light.model.BltcWNSensors;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * 集合sendpage1和2和page3
 */
public class MMWavePH13UpdateSettingHelper {
    private String TAG = "MMWavePH13UpdateSettingHelper";

    private Callback mCallback;
    private int mDeviceAddr;
    private BltcWNSensor mSensor;

    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();

    private int crcResult;
    private byte[] mSentParams1;

    private boolean isOkStatus1 = false;
    private boolean isOkStatus2 = false;
    private boolean isOkAlarm = false;

    private int retryCnt = 0;
    private final int CMD_INTERVAL = 1000;

    /**
     * Each helper starts its own handler thread, and stop() is the only place it is quit.
     */
    public MMWavePH13UpdateSettingHelper(int meshAddr, Callback callback) {
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);

        mCallback = callback;
        mDeviceAddr = meshAddr;
        mSensor = BltcWNSensors.getInstance().getByMeshAddress(mDeviceAddr);
        // With no stored sensor for this address, a new one is registered with only its mesh
        // address set, so the pages are built from whatever values that new object holds.
        if (mSensor == null) {
            mSensor = new BltcWNSensor();
            mSensor.meshAddress = meshAddr;
            BltcWNSensors.getInstance().add(mSensor);
        }

        BltcDebug.DbgLog(TAG, "mDevceaddr=" + mDeviceAddr);
    }

    public void start() {// 第一次執行
        BltcDebug.DbgLog(TAG, "start,retryCnt=" + retryCnt);
        sendCmd();
    }

    /**
     * The CRC covers the page1 bytes, then the page2 bytes, then six zero bytes. For example, 8-
     * and 7-byte pages give a 21-byte buffer. The CRC is computed now, and computed again from
     * the bytes parsed as each page is sent, so the commit matches the values actually sent.
     */
    private void sendCmd() {
        BltcDebug.DbgLog(TAG, "sendCmd");
        byte[] bufParams1 = bltcMeshCommand.parseMMWavePH13Page1Params(mSensor);

        byte[] bufParams2 = bltcMeshCommand.parseMMWavePH13Page2Params(mSensor);

        byte[] byteBuf = new byte[6];
        Arrays.fill(byteBuf, (byte) 0);

        byte[] allParamsBuf = new byte[bufParams1.length + bufParams2.length + 6];
        int bufPramas1len = bufParams1.length;
        int bufPramas2len = bufParams2.length;
        System.arraycopy(bufParams1, 0, allParamsBuf, 0, bufPramas1len);
        System.arraycopy(bufParams2, 0, allParamsBuf, bufPramas1len, bufPramas2len);
        System.arraycopy(byteBuf, 0, allParamsBuf, bufPramas1len + bufPramas2len, 6);
        crcResult = BltcUtil.crc16(allParamsBuf);
        BltcDebug.DbgLog(TAG, "bufParams1=" + BltcUtil.bytesToHex(bufParams1, ','));
        BltcDebug.DbgLog(TAG, "bufParams2=" + BltcUtil.bytesToHex(bufParams2, ','));
        BltcDebug.DbgLog(TAG, "allParamsBuf=" + BltcUtil.bytesToHex(allParamsBuf, ','));
        BltcDebug.DbgLog(TAG, "crcResult=0x" + Integer.toHexString(crcResult).toUpperCase());

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The page-1 bytes are captured at the moment page 1 is sent, so the CRC at the
                // next step covers the page-1 values that were actually sent.
                mSentParams1 = bltcMeshCommand.parseMMWavePH13Page1Params(mSensor);
                bltcMeshCommand.setMMWavePH13Page1(mSensor);
            }
        }, CMD_INTERVAL);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs after the 1000 ms step on the same thread, so mSentParams1 is already
                // set. It overwrites the CRC from sendCmd, and configCommit reads the new value
                // one second later.
                crcResult = crcOf(mSentParams1, bltcMeshCommand.parseMMWavePH13Page2Params(mSensor));
                bltcMeshCommand.setMMWavePH13Page2(mSensor);
            }
        }, CMD_INTERVAL * 2);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The commit goes through the shared queue, so it may start after other queued
                // mesh commands rather than exactly at 3000 ms.
                configCommit();
            }
        }, CMD_INTERVAL * 3);
    }

    private void configCommit() {
        BltcDebug.DbgLog(TAG, "configCommit");
        tw.com.alvovik.light.MeshCommand.MMWavePH13Page3Runnable runnableConfigCommit = new tw.com.alvovik.light.MeshCommand.MMWavePH13Page3Runnable(mDeviceAddr, crcResult, new tw.com.alvovik.light.MeshCommand.MMWavePH13Page3Runnable.CommitCallback() {
            @Override
            public void onSuccess(int meshAddr, boolean crcPass) {
                // A reply that reports a failed CRC check reaches the caller as onFail. On every
                // path through this callback the helper stops afterwards.
                if (meshAddr != mDeviceAddr) return;
                if (mCallback != null) {
                    if (crcPass) {
                        BltcDebug.DbgLog(TAG, "config commit success");
                        mCallback.onSuccess(mDeviceAddr);
                    } else {
                        BltcDebug.DbgLog(TAG, "config commit fail, crc error");
                        mCallback.onFail(mDeviceAddr);
                    }

                }
                stop();
            }

            @Override
            public void onFail(int meshAddr) {
                if (meshAddr != mDeviceAddr) return;
                BltcDebug.DbgLog(TAG, "config commit fail");
                if (mCallback != null) {
                    mCallback.onFail(mDeviceAddr);
                }
                stop();
            }
        });

        runnableConfigCommit.go();
    }

    private int crcOf(byte[] bufParams1, byte[] bufParams2) {
        // Java zero-fills a new array, so the last six bytes stay zero without an explicit fill,
        // which matches the padding used in sendCmd.
        byte[] allParamsBuf = new byte[bufParams1.length + bufParams2.length + 6];
        System.arraycopy(bufParams1, 0, allParamsBuf, 0, bufParams1.length);
        System.arraycopy(bufParams2, 0, allParamsBuf, bufParams1.length, bufParams2.length);
        return BltcUtil.crc16(allParamsBuf);
    }

    private void stop() {
        if (mHandler != null) {
            // A null token removes every pending post before the looper is quit.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    /**
     * onFail covers both a commit that ran out of retries and one the device answered with a
     * failed CRC.
     */
    public interface Callback {
        void onSuccess(int deviceAddr);

        void onFail(int deviceAddr);
    }
}
