/*
 * Writes functions, group ids and scene ids to a remote key and confirms the write with a CRC. The
 * constructor serializes the three arrays with remoteKeyGenerateFunctionsParams, concatenates them
 * as functions, groups, then scenes, and computes crc16 over the result. start clears the remote's
 * cached data, then sends the three settings and a commit at 300 ms steps on a private handler
 * thread. The commit goes through RemoteKeyConfigCommitRunnable with the CRC, and its reply
 * decides whether the caller gets onSuccess or onFail. stop runs after either outcome, cancelling
 * queued sends and ending the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class RemoteKeyUpdateSettingHelper {
    private String TAG = "RemoteKeyUpdateSettingHelper";
    private final int CMD_INTERVAL = 300;

    public interface Callback {
        void onSuccess(int remoteAddr);
        void onFail(int remoteAddr);
    }
    
    private Callback mCallback;
    private BltcMeshCommand bltcMeshCommand;
    private int mRemoteAddr;
    private int[] mFunctions;
    private int[] mGroupIds;
    private int[] mSceneIds;
    private int retryCnt = 0;
    private int crcResult;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * The argument order is groups, functions, scenes, unlike the fields and the byte layout.
     */
    public RemoteKeyUpdateSettingHelper(int remoteAddr, int[] groupIds, int[] functions, int[] sceneIds, Callback callback) {
        bltcMeshCommand = BltcMeshCommand.getInstance();
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mCallback = callback;
        mRemoteAddr = remoteAddr;

        mFunctions = functions;
        mGroupIds = groupIds;
        mSceneIds = sceneIds;

        byte[] paramsFunctions = bltcMeshCommand.remoteKeyGenerateFunctionsParams(functions);
        byte[] paramsGroups = bltcMeshCommand.remoteKeyGenerateFunctionsParams(mGroupIds);
        byte[] paramsScenes = bltcMeshCommand.remoteKeyGenerateFunctionsParams(mSceneIds);

        // With functions, groups and scenes giving 4, 3 and 2 bytes, rawData is 9 bytes, with
        // groups at pos0 = 4 and scenes at pos1 = 7.
        byte[] rawData = new byte[paramsFunctions.length + paramsGroups.length + paramsScenes.length];
        int pos0 = paramsFunctions.length;
        int pos1 = pos0 + paramsGroups.length;

        System.arraycopy(paramsFunctions, 0, rawData, 0, paramsFunctions.length);
        System.arraycopy(paramsGroups, 0, rawData, pos0, paramsGroups.length);
        System.arraycopy(paramsScenes, 0, rawData, pos1, paramsScenes.length);

        // The CRC covers exactly the bytes of the three set commands in send order, so the arrays
        // must not change after construction.
        crcResult = BltcUtil.crc16(rawData);
        BltcDebug.DbgLog(TAG, "paramsFunctions=" + BltcUtil.bytesToHex(paramsFunctions, ':'));
        BltcDebug.DbgLog(TAG, "paramsGroups=" + BltcUtil.bytesToHex(paramsGroups, ':'));
        BltcDebug.DbgLog(TAG, "paramsScenes=" + BltcUtil.bytesToHex(paramsScenes, ':'));
        BltcDebug.DbgLog(TAG, "allParams=" + BltcUtil.bytesToHex(rawData, ':'));
        BltcDebug.DbgLog(TAG, "crcResult=" + Integer.toHexString(crcResult));
    }

    public void start() {
        BltcDebug.DbgLog(TAG, "start,retryCnt=" + retryCnt);
        sendCmd();
    }

    private void sendCmd() {
        // Clearing runs at once on the caller's thread; the posts below run at 300, 600, 900 and
        // 1200 ms after this call.
        bltcMeshCommand.remoteKeyClearCacheData(mRemoteAddr);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.remoteKeySetFunction(mRemoteAddr, mFunctions);
            }
        }, CMD_INTERVAL);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.remoteKeySetGroup(mRemoteAddr, mGroupIds);
            }
        }, CMD_INTERVAL * 2);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.remoteKeySetScene(mRemoteAddr, mSceneIds);
            }
        }, CMD_INTERVAL * 3);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                configCommit();
            }
        }, CMD_INTERVAL * 4);

    }

    private void configCommit() {
        BltcDebug.DbgLog(TAG, "configCommit");
        // The CRC from the constructor is handed to the commit, whose callback decides the final
        // outcome.
        new RemoteKeyConfigCommitRunnable(mRemoteAddr, crcResult, new RemoteKeyConfigCommitRunnable.CommitCallback() {
            @Override
            public void onSuccess(int meshAddr, boolean crcPass) {
                // Replies for other addresses are ignored, and this helper then stays running.
                if (meshAddr != mRemoteAddr) {
                    return;
                }
                if (mCallback != null) {
                    // A reply with crcPass false is reported to the caller as onFail.
                    if (crcPass) {
                        BltcDebug.DbgLog(TAG, "config commit success");
                        mCallback.onSuccess(mRemoteAddr);
                    }
                    else {
                        BltcDebug.DbgLog(TAG, "config commit fail, crc error");
                        mCallback.onFail(mRemoteAddr);
                    }
                }
                // Stopping after the result also drops any set commands still queued.
                stop();
            }

            @Override
            public void onFail(int meshAddr) {
                if (meshAddr != mRemoteAddr) {
                    return;
                }
                BltcDebug.DbgLog(TAG, "config commit fail");
                if (mCallback != null) {
                    mCallback.onFail(mRemoteAddr);
                }
                stop();
            }
        }).go();
    }

    /**
     * Cancels any sends still queued on the handler and ends its thread.
     */
    private void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }
}
