/*
 * Sets up process-wide state at startup: it fetches the lifecycle watcher singleton, stores the
 * application context in a static field for getAppContext, and registers activity lifecycle
 * callbacks that count activities which are started but not yet stopped. The count goes up in
 * onActivityStarted and down in onActivityStopped. A change from 0 to 1 is logged as entering the
 * foreground, and a change from 1 to 0 as entering the background. The memory and finalize hooks
 * only log after calling the superclass.
 */
package tw.com.alvovik.light;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import tw.com.alvovik.light.activity.AppLifeCycleWatcher;
import tw.com.alvovik.light.util.BltcDebug;

public class BltcBtLightApplication extends TelinkLightApplication {
    private final String TAG = BltcBtLightApplication.class.getSimpleName();
    /**
     * Number of activities between onStart and onStop; it is only read and changed inside the
     * callbacks registered in onCreate.
     */
    private int mCount = 0;
    /**
     * Set in onCreate, so getAppContext returns null if it is called before the application has
     * been created.
     */
    private static Context mContext;
private static  ActivityLifecycleCallbacks activityLifecycleCallbacks;
    @Override
    public void onCreate() {
        super.onCreate();
        BltcDebug.DbgLog(TAG, "onCreate");
        AppLifeCycleWatcher appLifeCycleWatcher = AppLifeCycleWatcher.getInstance();
        BltcDebug.DbgLog(TAG, "AppLifeCycleWatcher init, " + appLifeCycleWatcher.toString());

        // The application context is stored rather than an activity context, so this static
        // reference does not hold on to any one activity.
        mContext = getApplicationContext();
        activityLifecycleCallbacks = new  Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                //创建mCount为0，则第一个开启的activity的生命周期为0
                if (mCount == 0) {
                    // Logs whenever an activity is created while none is started, as the first
                    // activity at launch is; this.getClass() here is the anonymous callback class,
                    // not the activity.
                    BltcDebug.DbgLog(this.getClass().getSimpleName(), "開啟APP");
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                BltcDebug.DbgLog(activity.getClass().getSimpleName(), "BltcApplication onActivityStarted");
                // Incrementing before the check makes the first started activity see 1; for
                // example 0 becomes 1 and the foreground is logged, then a second activity
                // starting before the first stops makes 2 with no log.
                mCount++;
                //因为是在onActivityStarted中打印，这里mCount在大于0的时候就说明第一个activity即将切换到前台，应用从后台切换前台
                if (mCount == 1) {
                    BltcDebug.DbgLog(activity.getClass().getSimpleName(), "進入前台");
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Decrementing before the check means the count reaches 0 only when the last
                // started activity stops, and that is when the background is logged.
                mCount--;
                BltcDebug.DbgLog(activity.getClass().getSimpleName(), "BltcApplication onActivityStopped");
                //因为是在onActivityStopped中打印，这里mCount在等于0的时候就说明App全部的activity都已切换到后台，应用从前台切换后台
                if (mCount == 0) {

                    BltcDebug.DbgLog(activity.getClass().getSimpleName(), "進入背景");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                BltcDebug.DbgLog(activity.getClass().getSimpleName(), "BltcApplication onActivityDestroyed");
                // This only logs when no activity is currently started.
                if(mCount == 0){
                    BltcDebug.DbgLog(activity.getClass().getSimpleName(), "BltcApplication Destroyed");
                }
            }
        };

        // The callbacks only observe lifecycle events that happen after this registration.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BltcDebug.DbgLog(TAG, "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        BltcDebug.DbgLog(TAG, "onTrimMemory");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        BltcDebug.DbgLog(TAG, "finalize");
    }

    public static Context getAppContext(){
        return mContext;
    }
}
