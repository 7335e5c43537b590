/*
 * Writes the first four key assignments to a remote and then commits them with a CRC the remote
 * can check. The constructor starts a private handler thread and copies the group, function and
 * scene arrays into eight zero-padded slots. It then builds the key 1-2 and key 3-4 parameter
 * bytes with parseFireBeeRemoteKeyParams and computes a CRC-16 over them. start sends key 1-2 at
 * once, key 3-4 after 300 ms and the commit at 600 ms, with the delayed steps running on the
 * handler thread. The commit reply decides success or failure for the Callback, and stop then
 * clears pending posts and ends the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Arrays;

import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class WsKeyUpdateSettingHelper {
    private String TAG = "WsKeyUpdateSettingHelper";

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int retryCnt = 0;
    private Callback mCallback;
    private int mRemoteAddr;
    private int[] mFunctions;
    private int[] mGroupIds;
    private int[] mSceneIds;
    private int crcResult;

    private final int CMD_INTERVAL = 300;

    /**
     * Each input array may hold at most eight entries, or its copy loop throws
     * ArrayIndexOutOfBoundsException. Shorter arrays leave the remaining slots at zero; for
     * example, three functions fill slots 0-2 and slots 3-7 stay 0.
     */
    public WsKeyUpdateSettingHelper(int remoteAddr, int[] groupIds, int[] functions, int[] sceneIds, Callback callback) {
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);

        mCallback = callback;
        mRemoteAddr = remoteAddr;
        mFunctions= new int[8];
        mGroupIds = new int[8];
        mSceneIds = new int[8];
        Arrays.fill(mFunctions, 0);
        Arrays.fill(mGroupIds,  0);
        Arrays.fill(mSceneIds,  0);

        for(int i = 0; i < functions.length; i++) {
            mFunctions[i] = functions[i];
        }

        for(int i = 0; i < groupIds.length; i++) {
            mGroupIds[i] = groupIds[i];
        }

        for(int i = 0; i < sceneIds.length; i++) {
            mSceneIds[i] = sceneIds[i];
        }


        // The CRC covers a fixed 40-byte buffer. The first eight bytes stay zero, the key 1-2
        // parameters start at offset 8, the key 3-4 parameters follow directly, and any bytes
        // after them stay zero.
        byte[] allParams = new byte[40];
        Arrays.fill(allParams, (byte) 0);

        byte[] rcSetKey12Params = bltcMeshCommand.parseFireBeeRemoteKeyParams(mFunctions[0],
                mGroupIds[0],
                mSceneIds[0],
                mFunctions[1],
                mGroupIds[1],
                mSceneIds[1]);

        byte[] rcSetKey34Params = bltcMeshCommand.parseFireBeeRemoteKeyParams(mFunctions[2],
                mGroupIds[2],
                mSceneIds[2],
                mFunctions[3],
                mGroupIds[3],
                mSceneIds[3]);

        int idx = 8;
        System.arraycopy(rcSetKey12Params, 0, allParams, idx, rcSetKey12Params.length);
        idx += rcSetKey12Params.length;
        System.arraycopy(rcSetKey34Params, 0, allParams, idx, rcSetKey34Params.length);

        // crcResult is computed once here, and each commit sends it unchanged.
        crcResult = BltcUtil.crc16(allParams);

        BltcDebug.DbgLog(TAG, "rcSetKey12Params=" + BltcUtil.bytesToHex(rcSetKey12Params, ':'));
        BltcDebug.DbgLog(TAG, "rcSetKey34Params=" + BltcUtil.bytesToHex(rcSetKey34Params, ':'));
        BltcDebug.DbgLog(TAG, "allParams=" + BltcUtil.bytesToHex(allParams, ':'));
        BltcDebug.DbgLog(TAG, "crcResult=" + Integer.toHexString(crcResult));
    }

    public void start(){
        BltcDebug.DbgLog(TAG, "start,retryCnt=" + retryCnt);
        sendCmd();
    }

    private void sendCmd() {
        bltcMeshCommand.sendFireBeeRemoteKey12(mRemoteAddr, mFunctions, mGroupIds, mSceneIds);
        // Both delays are measured from this call, so key 3-4 goes out at 300 ms and the commit at
        // 600 ms, keeping the three messages apart.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.sendFireBeeRemoteKey34(mRemoteAddr, mFunctions, mGroupIds, mSceneIds);
            }
        }, CMD_INTERVAL);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                configCommit();
            }
        }, CMD_INTERVAL + CMD_INTERVAL);
    }

    private void configCommit() {
        BltcDebug.DbgLog(TAG, "configCommit");
        // The commit runnable is not kept in a field; only its callbacks carry the outcome back.
        new WsKeyCommitRunnable(mRemoteAddr, crcResult, new WsKeyCommitRunnable.CommitCallback() {
            @Override
            public void onSuccess(int meshAddr, boolean crcPass) {
                if(meshAddr != mRemoteAddr) {
                    return;
                }

                if(mCallback != null) {
                    // A commit reply with a failed CRC is reported as onFail, the same as the
                    // commit runnable's own failure.
                    if(crcPass) {
                        BltcDebug.DbgLog(TAG, "config commit success");
                        mCallback.onSuccess(mRemoteAddr);
                    } else {
                        BltcDebug.DbgLog(TAG, "config commit fail, crc error");
                        mCallback.onFail(mRemoteAddr);
                    }
                }
                stop();
            }

            @Override
            public void onFail(int meshAddr) {
                if(meshAddr != mRemoteAddr) {
                    return;
                }

                BltcDebug.DbgLog(TAG, "config commit fail");
                if(mCallback != null) {
                    mCallback.onFail(mRemoteAddr);
                }
                stop();
            }
        }).go();
    }

    /**
     * After stop the handler thread has quit, so delayed steps posted later no longer run, and
     * another update needs a new helper.
     */
    private void stop(){
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
        if(mHandlerThread != null){
            mHandlerThread.quit();
        }
    }

    public interface Callback {
        void onSuccess(int remoteAddr);
        void onFail(int remoteAddr);
    }
}
