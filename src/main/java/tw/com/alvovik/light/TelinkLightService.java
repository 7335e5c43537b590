/*
 * Android service that owns the SDK's LightAdapter and forwards each adapter event to the
 * application's dispatchEvent, which delivers it to listeners on the main thread. Every other
 * public method hands straight off to that adapter. These cover scanning, auto connect, connect
 * and login, notifications, mesh updates, OTA and raw commands.
 */
package tw.com.alvovik.light;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.LeUpdateParameters;
import com.telink.bluetooth.light.LightAdapter;

/**
 * The running mesh service: holds the SDK's LightAdapter and hands its events to the application's
 * event bus. Instance() is null until onCreate and again after onDestroy.
 */
public class TelinkLightService extends Service {
    private static TelinkLightService mThis;
    private LightAdapter mAdapter;

    public static TelinkLightService Instance() {
        return mThis;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter is created before mThis is set, so code that reaches the service through
        // Instance() finds the adapter already in place.
        mAdapter = new LightAdapter(event -> TelinkLightApplication.getApp().dispatchEvent(event));
        mThis = this;
    }

    @Override
    public void onDestroy() {
        // Clearing mThis first makes Instance() return null before the adapter is put into idle
        // mode with a disconnect.
        mThis = null;
        mAdapter.idleMode(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The application's connection only turns binding into service connected and disconnected
        // events. Methods are reached through Instance(), not through this binder.
        return new Binder();
    }

    public LightAdapter getAdapter() {
        return mAdapter;
    }

    public boolean isLogin() {
        return mAdapter.isLogin();
    }

    public int getMode() {
        return mAdapter.getMode();
    }

    public void idleMode(boolean disconnect) {
        mAdapter.idleMode(disconnect);
    }

    public void startScan(LeScanParameters params) {
        mAdapter.startScan(params);
    }

    public void autoConnect(LeAutoConnectParameters params) {
        mAdapter.autoConnect(params);
    }

    public void autoRefreshNotify(LeRefreshNotifyParameters params) {
        mAdapter.autoRefreshNotify(params);
    }

    public void updateMesh(LeUpdateParameters params) {
        mAdapter.updateMesh(params);
    }

    public boolean connect(String mac, int timeoutSeconds) {
        return mAdapter.connect(mac, timeoutSeconds);
    }

    public void login(byte[] meshName, byte[] password) {
        mAdapter.login(meshName, password);
    }

    public void enableNotification() {
        mAdapter.enableNotification();
    }

    public void refreshDeviceCache() {
        mAdapter.refreshDeviceCache();
    }

    public void startOta(byte[] firmware) {
        mAdapter.startOta(firmware);
    }

    /**
     * Passes the opcode, target address and parameter bytes to the adapter and returns the
     * adapter's boolean result.
     */
    public boolean sendCommandNoResponse(byte opcode, int address, byte[] params) {
        return mAdapter.sendCommandNoResponse(opcode, address, params);
    }
}
