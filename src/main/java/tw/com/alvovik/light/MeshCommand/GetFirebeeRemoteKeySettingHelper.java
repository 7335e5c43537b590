/*
 * Reads the button settings of an eight-key remote at one mesh address. It requests them in four
 * two-key parts (keys 1-2, 3-4, 5-6 and 7-8) and collects the replies into three eight-slot
 * arrays. start registers the listener, sends a request for each part and checks progress every
 * 1000 ms on a private HandlerThread. Listener replies fill slots and call checkEnd, while the
 * periodic check re-sends the missing parts or gives up. Whichever of the two first sees all four
 * parts reports success; stop then ends the instance for good.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Arrays;

import tw.com.alvovik.light.util.BltcDebug;

public class GetFirebeeRemoteKeySettingHelper {
    private String TAG = GetFirebeeRemoteKeySettingHelper.class.getSimpleName();
    /**
     * Each flag is set once its two-key reply arrives; sendCmd skips parts whose flag is set, and
     * success needs all four.
     */
    private boolean isReceivedKey12 = false;
    private boolean isReceivedKey34 = false;
    private boolean isReceivedKey56 = false;
    private boolean isReceivedKey78 = false;

    private Callback mCallback;
    private int mRemoteAddr; //請求此遙控端的資訊
    /**
     * Slot k-1 holds key k, so the Key12 reply fills slots 0-1 and the Key78 reply fills slots
     * 6-7; slots stay 0 until their reply arrives.
     */
    private int[] mFunctions; //存放8個按鍵的功能
    private int[] mGroupIds; //存放8個按鍵要控制群組的ID之值對應
    /**
     * Filled from the third value of each key in a reply, as mGroupIds is from the second.
     */
    private int[] mSceneIds;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    /**
     * Counts re-sends made by runnableCheck, not the first send from start.
     */
    private int retryCnt = 0;
    /**
     * Guards against a second success or failure report once stop has run.
     */
    private boolean mDone = false;
    /**
     * Each instance owns its thread; stop quits it, so an instance cannot be started again.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    public interface Callback{
        void onSuccess(int remoteAddr, int[] functions, int[] groupIds, int[] sceneIds);
        void onFail(int remoteAddr);
    }

    public GetFirebeeRemoteKeySettingHelper(int remoteAddr, Callback callback){
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mCallback = callback;
        mRemoteAddr = remoteAddr;
        BltcDebug.DbgLog(TAG, "create, remoteAddr=" + remoteAddr);
        mFunctions = new int[8];
        mGroupIds = new int[8];
        mSceneIds = new int[8];
        Arrays.fill(mFunctions, 0);
        Arrays.fill(mGroupIds, 0);
        Arrays.fill(mSceneIds, 0);
    }

    /**
     * The listener is added before the first send so that a reply arriving straight away is not
     * missed.
     */
    public void start(){
        bltcMeshCommand.firebeeRemoteKeyListenerListenerAdd(firebeeRemoteKeyListener);
        sendCmd();
        // Timing example: send at 0 s; checks at 1, 2 and 3 s re-send with retryCnt going 0 to 3;
        // the check at 4 s reports onFail. That makes at most four sends per part.
        mHandler.postDelayed(runnableCheck, 1000);
    }

    /**
     * Asks only for parts still missing, so retries do not repeat requests that were already
     * answered.
     */
    private void sendCmd(){
        BltcDebug.DbgLog(TAG, "sendCmd,isReceivedKey12=" + isReceivedKey12 + ",isReceivedKey34=" + isReceivedKey34+ ",isReceivedKey56=" + isReceivedKey56 + ",isReceivedKey78=" + isReceivedKey78 );
        if(!isReceivedKey12) bltcMeshCommand.getFirebeeRemoteKey12(mRemoteAddr);
        if(!isReceivedKey34) bltcMeshCommand.getFirebeeRemoteKey34(mRemoteAddr);
        if(!isReceivedKey56) bltcMeshCommand.getFirebeeRemoteKey56(mRemoteAddr);
        if(!isReceivedKey78) bltcMeshCommand.getFirebeeRemoteKey78(mRemoteAddr);

    }

    /**
     * Runs on the thread that delivers listener replies; it is synchronized with runnableCheck, so
     * the mDone test and stop act as one step.
     */
    private synchronized void checkEnd(){
        BltcDebug.DbgLog(TAG, "checkEnd,isReceivedKey12=" + isReceivedKey12 + ",isReceivedKey34=" + isReceivedKey34 + ",isReceivedKey56=" + isReceivedKey56 + ",isReceivedKey78=" + isReceivedKey78 );
        if(!mDone && isReceivedKey12 && isReceivedKey34 && isReceivedKey56 && isReceivedKey78){
            if (mCallback != null) mCallback.onSuccess(mRemoteAddr, mFunctions, mGroupIds, mSceneIds);
            stop();
        }
    }

    /**
     * Clearing all pending messages cancels any scheduled runnableCheck before the thread quits.
     */
    private void stop(){
        BltcDebug.DbgLog(TAG, "stop");
        mDone = true;
        bltcMeshCommand.firebeeRemoteKeyListenerRemove(firebeeRemoteKeyListener);
        if(mHandler != null) mHandler.removeCallbacksAndMessages(null);
        if(mHandlerThread != null) mHandlerThread.quit();
    }

    private Runnable runnableCheck = new Runnable() {
        @Override
        public void run() {
            // Locks the same object as checkEnd, so a reply and a timer check cannot both report.
            synchronized (GetFirebeeRemoteKeySettingHelper.this) {
                BltcDebug.DbgLog(TAG, "runnableCheck, retryCnt=" + retryCnt);
                if (mDone) return;
                if(isReceivedKey12 && isReceivedKey34 && isReceivedKey56 && isReceivedKey78){
                    if (mCallback != null) mCallback.onSuccess(mRemoteAddr, mFunctions, mGroupIds, mSceneIds);
                    stop();
                }
                else if (retryCnt < 3) {
                    sendCmd();
                    retryCnt++;
                    mHandler.postDelayed(runnableCheck, 1000);
                }
                else{
                    if (mCallback != null) {
                        mCallback.onFail(mRemoteAddr);
                    }
                    stop();
                }
            }
        }
    };

    /**
     * Each reply method ignores other addresses, copies function, target and params for its two
     * keys into fixed slots, then calls checkEnd.
     */
    private final BltcMeshCommand.FirebeeRemoteKeyListener firebeeRemoteKeyListener = new BltcMeshCommand.FirebeeRemoteKeyListener() {
        @Override
        public void receiveParamsKey12(int meshAddr, int key1Function, int key1Target, int key1Params, int key2Function, int key2Target, int key2Params) {
            if (mRemoteAddr != meshAddr) return;
            isReceivedKey12 = true;
            mFunctions[0] = key1Function;
            mFunctions[1] = key2Function;
            mGroupIds[0] = key1Target;
            mGroupIds[1] = key2Target;
            mSceneIds[0] = key1Params;
            mSceneIds[1] = key2Params;

            BltcDebug.DbgLog(TAG, "receiveParamsKey12" +
                    ",key1Function=" + key1Function + ",key1Target=" + key1Target + ",key1Params=" + key1Params +
                    ",key2Function=" + key2Function + ",key2Target=" + key2Target + ",key2Params=" + key2Params
            );
            checkEnd();
        }

        @Override
        public void receiveParamsKey34(int meshAddr, int key1Function, int key1Target, int key1Params, int key2Function, int key2Target, int key2Params) {
            if (mRemoteAddr != meshAddr) return;
            isReceivedKey34 = true;
            mFunctions[2] = key1Function;
            mFunctions[3] = key2Function;
            mGroupIds[2] = key1Target;
            mGroupIds[3] = key2Target;
            mSceneIds[2] = key1Params;
            mSceneIds[3] = key2Params;
            BltcDebug.DbgLog(TAG, "receiveParamsKey34" +
                    ",key1Function=" + key1Function + ",key1Target=" + key1Target + ",key1Params=" + key1Params +
                    ",key2Function=" + key2Function + ",key2Target=" + key2Target + ",key2Params=" + key2Params
            );
            checkEnd();
        }

        @Override
        public void receiveParamsKey56(int meshAddr, int key1Function, int key1Target, int key1Params, int key2Function, int key2Target, int key2Params) {
            if (mRemoteAddr != meshAddr) return;
            isReceivedKey56 = true;
            mFunctions[4] = key1Function;
            mFunctions[5] = key2Function;
            mGroupIds[4] = key1Target;
            mGroupIds[5] = key2Target;
            mSceneIds[4] = key1Params;
            mSceneIds[5] = key2Params;
            BltcDebug.DbgLog(TAG, "receiveParamsKey56" +
                    ",key1Function=" + key1Function + ",key1Target=" + key1Target + ",key1Params=" + key1Params +
                    ",key2Function=" + key2Function + ",key2Target=" + key2Target + ",key2Params=" + key2Params
            );
            checkEnd();
        }

        @Override
        public void receiveParamsKey78(int meshAddr, int key1Function, int key1Target, int key1Params, int key2Function, int key2Target, int key2Params) {
            if (mRemoteAddr != meshAddr) return;
            isReceivedKey78 = true;
            mFunctions[6] = key1Function;
            mFunctions[7] = key2Function;
            mGroupIds[6] = key1Target;
            mGroupIds[7] = key2Target;
            mSceneIds[6] = key1Params;
            mSceneIds[7] = key2Params;
            BltcDebug.DbgLog(TAG, "receiveParamsKey78" +
                    ",key1Function=" + key1Function + ",key1Target=" + key1Target + ",key1Params=" + key1Params +
                    ",key2Function=" + key2Function + ",key2Target=" + key2Target + ",key2Params=" + key2Params
            );
            checkEnd();
        }

        // Mode/main key and commit replies are not used by this helper.
        @Override
        public void receiveParamsKeyMM(int meshAddr, int modeKeyFunction, int modeKeyTarget, int modeKeyParams, int mainKeyFunction, int mainKeyTarget, int mainKeyParams) {
        }

        @Override
        public void receiveParamsCommit(int meshAddr, boolean crcPass) {
        }
    };

}
