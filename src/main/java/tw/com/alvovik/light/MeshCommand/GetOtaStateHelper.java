/*
 * Gathers OTA states from mesh devices after a single query and delivers them together. The
 * constructor starts a private HandlerThread and registers the listener. start then sends the
 * query and posts a 3000 ms no-reply timeout. Each reply is stored by mesh address and restarts a
 * 1000 ms quiet window. When no new reply arrives within that window, the whole map goes to the
 * callback. stop then clears pending posts, unregisters the listener and quits the thread, so the
 * helper serves one round only.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;

public class GetOtaStateHelper {
    private String TAG = "CheckOtaBusyHelper";
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Keyed by mesh address, so a repeated reply from one device replaces its earlier state. The
     * listener writes it and the handler runnables read it.
     */
    private HashMap<Integer, BltcMeshCommand.OtaState> otaStateMap = new HashMap<>();
    private Callback mCallback;
    private int mTargetAddr = 0;

    public GetOtaStateHelper(int targetAddr, Callback callback) {
        mHandlerThread = new HandlerThread(TAG+"HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        BltcMeshCommand.getInstance().addOtaStateListener(otaStateListener);
        mCallback = callback;
        mTargetAddr = targetAddr;
    }

    @Override
    protected void finalize() throws Throwable {
        // Only logs; no cleanup is tied to finalization.
        BltcDebug.DbgLog(TAG, this.toString() + ",finalize");
        super.finalize();
    }

    public void start(){
        BltcDebug.DbgLog(TAG, this.toString() + ",start");
        BltcMeshCommand.getInstance().getOtaState(mTargetAddr);
        // If no reply comes in 3000 ms, the timeout reports an error. A first reply cancels it.
        mHandler.postDelayed(runnableCheckTimeOut, 3000);
    }

    private void stop(){
        BltcDebug.DbgLog(TAG, this.toString() + ",stop");
        // The null token removes every pending runnable, so neither the timeout nor the end check
        // can fire after stop.
        mHandler.removeCallbacksAndMessages(null);
        BltcMeshCommand.getInstance().removeOtaStateListener(otaStateListener);
        // Nulling the callback keeps any runnable that still runs from reporting.
        mCallback = null;
        mHandlerThread.quit();
    }

    private Runnable runnableCheckTimeOut = new Runnable() {
        @Override
        public void run() {
            // Only an empty map counts as failure. Any reply has already removed this runnable, so
            // this check is a second guard.
            if (otaStateMap.size() == 0) {
                if (mCallback != null){
                    mCallback.onError("Can get any OTA state");
                }
                stop();
            }
        }
    };

    private Runnable runnableCheckEnd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "End, target addr=" + mTargetAddr + ",otaStateMap.Size()=" + otaStateMap.size());
            if(mCallback != null){
                // The callback receives the helper's own map rather than a copy.
                mCallback.receiveOtaState(mTargetAddr, otaStateMap);
            }
            stop();
        }
    };

    private BltcMeshCommand.OtaStateListener otaStateListener = new BltcMeshCommand.OtaStateListener() {
        @Override
        public void updateOtaState(int meshAddr, BltcMeshCommand.OtaState otaState) {
            otaStateMap.put(meshAddr, otaState);
            mHandler.removeCallbacks(runnableCheckTimeOut);
            mHandler.removeCallbacks(runnableCheckEnd);
            // A debounce: replies at 200 ms and 700 ms after start cancel and repost the end
            // check, so results are delivered at about 1700 ms.
            mHandler.postDelayed(runnableCheckEnd, 1000);
            // The lookup is only for the log line. If it fails or finds no light, the exception is
            // swallowed and the state is still recorded.
            try{
                BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
                BltcDebug.DbgLog(TAG, "meshAddr=" + meshAddr + "," + light.name + "," + otaState.name());
            }catch (Exception e){
                //do nothing
            }
        }
    };

    public interface Callback{
        void receiveOtaState(int meshAddr, HashMap<Integer, BltcMeshCommand.OtaState> otaState);
        void onError(String error);
    }

}
