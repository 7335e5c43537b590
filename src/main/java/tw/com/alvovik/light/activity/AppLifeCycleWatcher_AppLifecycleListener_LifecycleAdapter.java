/*
 * Routes process lifecycle events to AppLifecycleListener's annotated methods; callMethods is
 * called with each event and invokes the one matching method. A call with onAny set reaches only
 * onLifecycleChanged and returns early, so the per-event methods are handled in a separate call
 * with onAny false. A non-null MethodCallsLogger can veto each call by method name; with no
 * logger, every matching method runs.
 */
package tw.com.alvovik.light.activity;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppLifeCycleWatcher_AppLifecycleListener_LifecycleAdapter implements GeneratedAdapter {
    /**
     * The listener whose methods are invoked; it is set once, in the constructor.
     */
    final tw.com.alvovik.light.activity.AppLifeCycleWatcher.AppLifecycleListener mReceiver;

    AppLifeCycleWatcher_AppLifecycleListener_LifecycleAdapter(tw.com.alvovik.light.activity.AppLifeCycleWatcher.AppLifecycleListener receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        final boolean hasLogger = logger != null;
        if (onAny) {
            if (!hasLogger || logger.approveCall("onLifecycleChanged", 4)) {
                mReceiver.onLifecycleChanged(owner, event);
            }
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onAppCreate", 1)) {
                mReceiver.onAppCreate();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppStop", 1)) {
                mReceiver.onAppStop();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppStart", 1)) {
                mReceiver.onAppStart();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("onAppPause", 1)) {
                mReceiver.onAppPause();
            }
            return;
        }
        // ON_DESTROY is the last event handled; ON_RESUME falls through every test and calls
        // nothing.
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onAppDestory", 1)) {
                mReceiver.onAppDestory();
            }
            return;
        }
    }
}
