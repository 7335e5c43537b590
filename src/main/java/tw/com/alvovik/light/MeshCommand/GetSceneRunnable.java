/*
 * Reads one scene from a light over the mesh, retrying on a timer until the matching reply arrives
 * or the retry limit is reached. When run, it registers a scene listener and starts the timer. The
 * listener accepts only replies for its own address and scene id, and the timer resends the
 * request and finally reports failure. An atomic flag lets only the first of success or failure
 * report, after which the listener is removed and the timer cancelled.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.util.BltcDebug;

public class GetSceneRunnable extends MeshCmdRunnable {

    private Timer mTimer;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private GetSceneDoneCallback mGetSceneDoneCallback;
    private int retryCnt = 0;
    private int mDeviceAddr;
    private int mSceneId;
    private String TAG = this.getClass().getSimpleName();

    public GetSceneRunnable(int meshAddress, int sceneId, GetSceneDoneCallback getSceneCallback) {
        this.mDeviceAddr = meshAddress;
        this.mSceneId = sceneId;
        this.mGetSceneDoneCallback = getSceneCallback;
        // The timer is created once here and nulled by end(), so each instance can be run only
        // once.
        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        getScene();
    }

    private void getScene() {

        bltcMeshCommand.scene_addGetSceneListener(mListener);
        // The first request goes out on the first tick, 100 ms after scheduling, and later ticks
        // come every TIME_OUT_MS.
        mTimer.schedule(new TimeoutTask(), 100, TIME_OUT_MS);
        Log.d(TAG, "getScene, timer schedule start");
    }


    private void removeListener(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.scene_removeGetSceneListener(mListener);
            }
        });
    }


    private final AtomicBoolean mDone = new AtomicBoolean(false);

    private void end(){
        removeListener();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            BltcDebug.DbgLog(TAG, "Stop timer");
        }
    }
    private BltcMeshCommand.Scene_GetSceneListener mListener = new BltcMeshCommand.Scene_GetSceneListener() {
        @Override
        public void receiveScene(int meshAddress, BltcScene scene) {
            // The listener sees scenes for every light and id, so anything other than this address
            // and scene id is ignored.
            if (meshAddress == mDeviceAddr && scene.id == mSceneId) {
                if (!mDone.compareAndSet(false, true)) return;

                BltcDebug.DbgLog(TAG, "onSuccess," + "meshAddress=" + meshAddress + ",sceneId=" + scene.id);

                if (mRunCmdCallback != null) {
                    mRunCmdCallback.onSuccess();
                }

                if (null != mGetSceneDoneCallback) {
                    mGetSceneDoneCallback.getSceneSuccess(mDeviceAddr, scene);
                }

                end();
            }
        }
    };

    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Up to RETRY_CNT_LIMIT ticks each resend the request, and the tick after that ends in
            // failure.
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                bltcMeshCommand.scene_Get(mDeviceAddr, mSceneId);
                BltcDebug.DbgLog(TAG, "Get scene try again,"
                        + " sceneId=" + mSceneId + ", meshAddr=" + mDeviceAddr + ", time out,"
                        + " retryCnt=" + retryCnt);
                return;
            }
            // A reply may already have reported success, and in that case this failure is dropped.
            if (!mDone.compareAndSet(false, true)) return;
            BltcDebug.DbgLog(TAG, "Get scene fail,"
                    + " sceneId=" + mSceneId + ", meshAddr=" + mDeviceAddr);

            if (mRunCmdCallback != null) {
                mRunCmdCallback.onFail();
            }

            if (mGetSceneDoneCallback != null) {
                mGetSceneDoneCallback.getSceneFail(mDeviceAddr,mSceneId);
            }
            end();
        }
    };

    public interface GetSceneDoneCallback {
        public void getSceneSuccess(int deviceAddr, BltcScene bltcScene);
        public void getSceneFail(int deviceAddr, int sceneId);
    }
}
