/*
 * Watches the whole app's process lifecycle and, once the app has stayed in the background for a
 * minute, calls TelinkLightService.Instance().idleMode(true). On stop and start, the observer sets
 * the isOnBackGround flag and schedules or cancels the idle task on a private HandlerThread, so
 * the wait and the call run off the main thread. getInstance builds the singleton lazily, and the
 * observer is registered only at that point.
 */
package tw.com.alvovik.light.activity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.util.BltcDebug;

public class AppLifeCycleWatcher {
  private static final String TAG = "AppLifeCycleWatcher";
  /**
   * volatile, so the double-checked locking in getInstance hands out a fully constructed instance.
   */
  private volatile static AppLifeCycleWatcher INSTANCE;
  private volatile boolean isOnBackGround;
  /**
   * 60 * 1000 = 60000 milliseconds, one minute.
   */
  private final int waitForDisconnectDelayTime = 60 * 1000;
  private Handler mHandler;
  private HandlerThread mHandlerThread;
  private Runnable runnableWaitForDisconnect = new Runnable() {
    @Override
    public void run() {
      BltcDebug.DbgLog(TAG, "time up, disconnect");
      TelinkLightService.Instance().idleMode(true);
    }
  };

  public static AppLifeCycleWatcher getInstance() {
    if (INSTANCE == null) {
      synchronized (AppLifeCycleWatcher.class) {
        if (INSTANCE == null) {
          INSTANCE = new AppLifeCycleWatcher();
        }
      }
    }
    return INSTANCE;
  }

  private AppLifeCycleWatcher() {
    ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
    BltcDebug.DbgLog(TAG, "init");
    mHandlerThread = new HandlerThread(TAG + "HandlerThread");
    mHandlerThread.start();
    Looper looper = mHandlerThread.getLooper();
    mHandler = new Handler(looper);
  }

  public boolean isAppOnBackGround() {
    return isOnBackGround;
  }

  protected class AppLifecycleListener implements LifecycleObserver {
    private final String TAG = getClass().getSimpleName();

    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    void onLifecycleChanged(LifecycleOwner owner, Lifecycle.Event event) {
      BltcDebug.DbgLog(TAG, "owner=" + owner.toString() + ",event=" + event.name());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void onAppCreate() {
      BltcDebug.DbgLog(TAG, "onAppCreate");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppStop() {
      BltcDebug.DbgLog(TAG, "onAppStop");
      isOnBackGround = true;
      // Starts the one-minute countdown; the idle call runs only if ON_START does not arrive
      // first.
      mHandler.postDelayed(runnableWaitForDisconnect, waitForDisconnectDelayTime);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppStart() {
      BltcDebug.DbgLog(TAG, "onAppStart");
      isOnBackGround = false;
      // Coming back to the foreground within 60000 ms cancels the pending idle call.
      mHandler.removeCallbacks(runnableWaitForDisconnect);
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onAppPause() {
      BltcDebug.DbgLog(TAG, "onAppPause");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onAppDestory() {
      BltcDebug.DbgLog(TAG, "onAppDestory");
    }
  }
}
