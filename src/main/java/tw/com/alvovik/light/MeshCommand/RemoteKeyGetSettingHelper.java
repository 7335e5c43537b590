/*
 * Reads a remote key's function, group and scene settings over the mesh by sending up to three
 * query commands and collecting the replies through a listener. start registers the listener,
 * queries whatever has not yet arrived, and schedules a check every second on a private handler
 * thread. Each reply stores its array, sets its flag and calls checkEnd, which reports success
 * once all three are in. If they are still incomplete after three resends, the check reports
 * failure instead. Because both the listener and the timed check can see completion, mDone lets
 * the callback fire at most once, and stop then detaches the listener and ends the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.com.alvovik.light.util.BltcDebug;

public class RemoteKeyGetSettingHelper {
    private String TAG = "MotionGetSettingHelper";

    public interface Callback {
        void onSuccess(int remoteAddr, int[] functions, int[] groupIds, int[] sceneIds);
        void onFail(int remoteAddr);
    }

    private Callback mCallback;
    /**
     * Written by the listener and read by the timed check on the handler thread, so they are
     * volatile.
     */
    private volatile boolean isReceivedFunctions = false;
    private volatile boolean isReceivedGroupIds = false;
    private volatile boolean isReceivedSceneIds = false;
    private BltcMeshCommand bltcMeshCommand;
    private int mRemoteAddr;
    private int[] mFunctions;
    private int[] mGroupIds;
    private int[] mSceneIds;
    private int retryCnt = 0;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public RemoteKeyGetSettingHelper(int remoteAddr, Callback callback) {
        bltcMeshCommand = BltcMeshCommand.getInstance();
        // Start as empty arrays; onSuccess only fires after all three have been replaced by
        // received replies.
        mFunctions = new int[0];
        mGroupIds = new int[0];
        mSceneIds = new int[0];
        // The thread must be started before getLooper, which waits for the looper once the thread
        // is alive.
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mCallback = callback;
        mRemoteAddr = remoteAddr;
        BltcDebug.DbgLog(TAG, "create, remoteAddr=" + remoteAddr);
        Arrays.fill(mFunctions, 0);
        Arrays.fill(mGroupIds, 0);
        Arrays.fill(mSceneIds, 0);
    }

    public void start() {
        // Registering before the first send keeps a fast reply from arriving with no listener
        // attached.
        bltcMeshCommand.addRemoteKeyListener(remoteKeyListener);
        sendCmd();
        // Timeline: queries at 0 s, resends at 1, 2 and 3 s (retryCnt 0 to 3), and at 4 s, with
        // retryCnt at 3, onFail unless all replies arrived.
        mHandler.postDelayed(runnableCheck, 1000);
    }

    /**
     * Only parts still missing are queried again, so one received part is not requested twice.
     */
    private void sendCmd() {
        BltcDebug.DbgLog(TAG, "sendCmd,isReceivedFunctions=" + isReceivedFunctions
                + ",isReceivedGroupIds=" + isReceivedGroupIds
                + ",isReceivedSceneIds=" + isReceivedSceneIds);
        if (!isReceivedFunctions) {
            bltcMeshCommand.remoteKeyGetFunction(mRemoteAddr);
        }
        if (!isReceivedGroupIds) {
            bltcMeshCommand.remoteKeyGetGroup(mRemoteAddr);
        }
        if (!isReceivedSceneIds) {
            bltcMeshCommand.remoteKeyGetScene(mRemoteAddr);
        }
    }

    private void checkEnd() {
        BltcDebug.DbgLog(TAG, "checkEnd,isReceivedFunctions=" + isReceivedFunctions
                + ",isReceivedGroupIds=" + isReceivedGroupIds
                + ",isReceivedSceneIds=" + isReceivedSceneIds);
        if (isReceivedFunctions && isReceivedGroupIds && isReceivedSceneIds) {
            // compareAndSet lets only the first of this path and runnableCheck deliver a result.
            if (mCallback != null && mDone.compareAndSet(false, true)) {
                mCallback.onSuccess(mRemoteAddr, mFunctions, mGroupIds, mSceneIds);

            }
            stop();
        }
    }

    private Runnable runnableCheck = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "runnableCheck, retryCnt=" + retryCnt);
            if (isReceivedFunctions && isReceivedGroupIds && isReceivedSceneIds) {
                if (mCallback != null && mDone.compareAndSet(false, true)) {
                    mCallback.onSuccess(mRemoteAddr, mFunctions, mGroupIds, mSceneIds);
                }
                stop();
            }
            else if (retryCnt < 3) {
                sendCmd();
                retryCnt++;
                mHandler.postDelayed(runnableCheck, 1000);
            }
            else {
                // Also guarded by mDone so a late success in checkEnd and this failure cannot both
                // be reported.
                if (mCallback != null && mDone.compareAndSet(false, true)) {
                    mCallback.onFail(mRemoteAddr);
                }
                stop();
            }
        }
    };

    private final AtomicBoolean mDone = new AtomicBoolean(false);

    private void stop() {
        BltcDebug.DbgLog(TAG, "stop");
        bltcMeshCommand.removeRemoteKeyListener(remoteKeyListener);
        if (mHandler != null) {
            // A null token removes every pending post, including a runnableCheck already
            // scheduled.
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandlerThread.quit();
    }

    private BltcMeshCommand.RemoteKeyListener remoteKeyListener = new BltcMeshCommand.RemoteKeyListener() {
        @Override
        public void onReceiveFunction(int remoteAddr, int[] functions) {
            // The listener is registered on the shared command singleton, so replies for other
            // remotes reach it and are dropped here.
            if (remoteAddr != mRemoteAddr) {
                return;
            }
            mFunctions = functions;
            isReceivedFunctions = true;
            checkEnd();
        }

        @Override
        public void onReceivGroupId(int remoteAddr, int[] groupIds) {
            if (remoteAddr != mRemoteAddr) {
                return;
            }
            mGroupIds = groupIds;
            isReceivedGroupIds = true;
            checkEnd();
        }

        @Override
        public void onReceiveSceneId(int remoteAddr, int[] sceneIds) {
            if (remoteAddr != mRemoteAddr) {
                return;
            }
            mSceneIds = sceneIds;
            isReceivedSceneIds = true;
            checkEnd();
        }

        // Commit replies are not part of reading settings.
        @Override
        public void onReceiveConfigCommit(int remoteAddr, boolean result) {

        }
    };
}
