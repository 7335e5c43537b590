package tw.com.alvovik.light;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.light.AdvanceStrategy;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LightAdapter;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.alvovik.light.model.Mesh;

/**
 * Holds the current mesh, the event bus between the mesh service and the screens, and the device
 * the service is logged in through.
 */
public class TelinkLightApplication extends Application {
    private static TelinkLightApplication mThis;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<EventListener<String>>> mListeners = new HashMap<>();
    private Mesh mMesh;
    private DeviceInfo mConnectDevice;
    private boolean mInitDone = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dispatchEvent(new Event<String>(TelinkLightApplication.this, "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dispatchEvent(new Event<String>(TelinkLightApplication.this, "com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED"));
        }
    };

    public static TelinkLightApplication getApp() {
        return mThis;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mThis = this;
    }

    /**
     * Starts and binds the mesh service and installs the command strategy, once; later calls do
     * nothing.
     */
    public void doInit() {
        if (mInitDone) {
            return;
        }
        mInitDone = true;
        AdvanceStrategy.setDefault(new MySampleAdvanceStrategy());
        Intent intent = new Intent(this, TelinkLightService.class);
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public Mesh getMesh() {
        return mMesh;
    }

    public void setupMesh(Mesh mesh) {
        mMesh = mesh;
    }

    /**
     * True when the mesh set up has an empty name or password. None set up yet is not empty: callers then load
     * the stored mesh (grid auto-connect) or set up their own (SyncExistMesh).
     */
    public boolean isEmptyMesh() {
        return mMesh != null && (TextUtils.isEmpty(mMesh.name) || TextUtils.isEmpty(mMesh.password));
    }

    /** The device the service is logged in through, null when not logged in. */
    public DeviceInfo getConnectDevice() {
        return mConnectDevice;
    }

    /** A listener is added once per type. */
    public void addEventListener(String type, EventListener<String> listener) {
        synchronized (mListeners) {
            List<EventListener<String>> list = mListeners.get(type);
            if (list == null) {
                list = new ArrayList<>();
                mListeners.put(type, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    /** Removes the listener from every type. */
    public void removeEventListener(EventListener<String> listener) {
        synchronized (mListeners) {
            for (List<EventListener<String>> list : mListeners.values()) {
                list.remove(listener);
            }
        }
    }

    public void removeEventListener(String type, EventListener<String> listener) {
        synchronized (mListeners) {
            List<EventListener<String>> list = mListeners.get(type);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    /**
     * Delivers the event on the main thread to the listeners of its type registered at that moment.
     * Login and logout update the connect device first.
     */
    public void dispatchEvent(final Event<String> event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event instanceof DeviceEvent) {
                    DeviceInfo info = ((DeviceEvent) event).getArgs();
                    if (info.status == LightAdapter.STATUS_LOGIN) {
                        mConnectDevice = info;
                    } else if (info.status == LightAdapter.STATUS_LOGOUT) {
                        mConnectDevice = null;
                    }
                }
                List<EventListener<String>> snapshot;
                synchronized (mListeners) {
                    List<EventListener<String>> list = mListeners.get(event.getType());
                    snapshot = list == null ? new ArrayList<EventListener<String>>() : new ArrayList<>(list);
                }
                for (EventListener<String> listener : snapshot) {
                    listener.performed(event);
                }
            }
        });
    }
}
