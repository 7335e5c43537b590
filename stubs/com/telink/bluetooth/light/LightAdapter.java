// Stand-in for the mesh SDK's light adapter, written from the app's calls.
package com.telink.bluetooth.light;

import android.os.Handler;
import android.os.Looper;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.util.EventListener;
import com.telink.util.Strings;

import mesh.StandInMesh;

import java.util.ArrayDeque;
import java.util.Arrays;

/** Modes, login state and the status, scan and notification events the app waits for, over a MeshRadio. */
public class LightAdapter {
    public static final int MODE_IDLE = 1, MODE_SCAN_MESH = 2, MODE_UPDATE_MESH = 4, MODE_AUTO_CONNECT_MESH = 8,
            MODE_OTA = 16;
    public static final int STATUS_CONNECTING = 0, STATUS_CONNECTED = 1, STATUS_LOGIN = 3, STATUS_LOGOUT = 4,
            STATUS_UPDATE_MESH_COMPLETED = 10, STATUS_UPDATE_MESH_FAILURE = 12, STATUS_OTA_COMPLETED = 50,
            STATUS_OTA_FAILURE = 51, STATUS_OTA_PROGRESS = 52;
    private static final int CONNECT_TIMEOUT_SECONDS = 10;

    private static MeshRadio sRadio;

    /** The radio that adapters created from now on use; null (the default): a fresh stand-in mesh each. */
    public static void setRadio(MeshRadio radio) {
        sRadio = radio;
    }

    private final MeshRadio radio = sRadio != null ? sRadio : StandInMesh.fromSettings();
    private EventListener<String> sink;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int mode = MODE_IDLE;
    /** MAC of the link or link attempt (null: none); lastMac names the device in a LOGOUT. */
    private String linkMac, lastMac = "";
    private boolean linked, login;
    /** The logged-in node (during an update: the device being updated). */
    private DeviceInfo node;
    private String loginName;
    private LeScanParameters scan;
    private LeAutoConnectParameters auto;
    private LeRefreshNotifyParameters refresh;
    private LeUpdateParameters update;
    private final ArrayDeque<DeviceInfo> updateQueue = new ArrayDeque<>();
    private DeviceInfo updating;
    private int refreshLeft;

    /** sink receives every event; it must deliver them on the main thread. */
    public LightAdapter(EventListener<String> sink) {
        this.sink = sink;
        radio.setCallback(new MeshRadio.Callback() {
            public void onAdvertise(DeviceInfo device) { handler.post(() -> advertised(device)); }
            public void onLink(boolean up) { handler.post(() -> link(up)); }
            public void onLogin(DeviceInfo n) { handler.post(() -> loggedIn(n)); }
            public void onNotify(int opcode, int src, byte[] params) { handler.post(() -> notified(opcode, src, params)); }
            public void onMeshUpdated(boolean ok) { handler.post(() -> updated(ok)); }
            public void onOtaProgress(int percent) { handler.post(() -> ota(percent, false, false)); }
            public void onOtaEnd(boolean ok) { handler.post(() -> ota(100, true, ok)); }
        });
    }

    private final Runnable scanTimeout = () -> {
        synchronized (this) {
            if (mode != MODE_SCAN_MESH) return;
            stop();
            sink.performed(new LeScanEvent(this, LeScanEvent.LE_SCAN_TIMEOUT, null));
        }
    };

    private final Runnable connectTimeout = () -> {
        synchronized (this) {
            if (linkMac == null || linked) return;
            abandon();
            lost();
        }
    };

    private final Runnable rescan = () -> {
        synchronized (this) {
            if (mode == MODE_AUTO_CONNECT_MESH && linkMac == null) radio.startScan();
        }
    };

    private final Runnable refreshTask = new Runnable() {
        public void run() {
            synchronized (LightAdapter.this) {
                if (!login || refreshLeft <= 0) return;
                refreshLeft--;
                radio.refreshStatus();
                handler.postDelayed(this, (Integer) refresh.get(Parameters.PARAM_REFRESH_INTERVAL, 1000));
            }
        }
    };

    public synchronized int getMode() {
        return mode;
    }

    /** True between STATUS_LOGIN and the next STATUS_LOGOUT. */
    public synchronized boolean isLogin() {
        return login;
    }

    /** Stops the current scan, auto-connect, refresh or update; true also drops the link. */
    public synchronized void idleMode(boolean disconnect) {
        stop();
        if (disconnect) drop();
    }

    /** Ends the mode's work and link attempts that have not come up; a link the app knows of stays. */
    private void stop() {
        handler.removeCallbacks(scanTimeout);
        handler.removeCallbacks(rescan);
        handler.removeCallbacks(refreshTask);
        radio.stopScan();
        if (linkMac != null && (!linked || mode == MODE_UPDATE_MESH)) abandon();
        updateQueue.clear();
        updating = null;
        mode = MODE_IDLE;
    }

    private void abandon() {
        handler.removeCallbacks(connectTimeout);
        radio.disconnect();
        linkMac = null;
        linked = false;
    }

    /** Drops the link; a link that was up reports LOGOUT. */
    private void drop() {
        if (linkMac == null) return;
        boolean up = linked;
        abandon();
        if (up) lost();
    }

    /** The link or login failed or ended: LOGOUT (an update fails instead); auto-connect starts over. */
    private void lost() {
        DeviceInfo d = login ? node : info(lastMac);
        login = false;
        node = null;
        handler.removeCallbacks(refreshTask);
        if (mode == MODE_UPDATE_MESH) {
            updated(false);
            return;
        }
        status(STATUS_LOGOUT, d);
        if (mode == MODE_AUTO_CONNECT_MESH) handler.postDelayed(rescan, 1000);
    }

    /** Starts a link; one that cannot start or does not come up in time is lost. */
    private boolean open(String mac, int timeoutSeconds) {
        linkMac = lastMac = mac;
        if (radio.connect(mac)) {
            handler.postDelayed(connectTimeout, timeoutSeconds * 1000L);
            return true;
        }
        linkMac = null;
        lost();
        return false;
    }

    /** STATUS_CONNECTING, then STATUS_CONNECTED (the caller logs in) or STATUS_LOGOUT. */
    public synchronized boolean connect(String mac, int timeoutSeconds) {
        stop();
        drop();
        status(STATUS_CONNECTING, info(mac));
        return open(mac, timeoutSeconds);
    }

    /** 16-byte name and password; STATUS_LOGIN or STATUS_LOGOUT. */
    public synchronized void login(byte[] meshName, byte[] password) {
        if (!linked) {
            lost();
            return;
        }
        loginName = Strings.bytesToString(meshName);
        radio.login(meshName, password);
    }

    private void logIn(String name, String password) {
        loginName = name;
        radio.login(Strings.stringToBytes(name, 16), Strings.stringToBytes(password, 16));
    }

    /** Scans for the mesh, connects, logs in and enables notification by itself; again after a LOGOUT. */
    public synchronized void autoConnect(LeAutoConnectParameters p) {
        String name = p.getString(Parameters.PARAM_MESH_NAME), mac = p.getString(Parameters.PARAM_CONNECT_MAC);
        boolean keep = login && name != null && name.equals(loginName)
                && (mac == null || mac.equalsIgnoreCase(node.macAddress));
        stop();
        if (!keep) drop();
        auto = p;
        mode = MODE_AUTO_CONNECT_MESH;
        if (!keep) radio.startScan();
    }

    /** LE_SCAN per matching advertiser, LE_SCAN_TIMEOUT when the time runs out. */
    public synchronized void startScan(LeScanParameters p) {
        stop();
        scan = p;
        mode = MODE_SCAN_MESH;
        radio.startScan();
        handler.postDelayed(scanTimeout, (Integer) p.get(Parameters.PARAM_TIMEOUT_SECONDS, 10) * 1000L);
    }

    /** Asks for online status count times, interval ms apart, after each login (now if logged in). */
    public synchronized void autoRefreshNotify(LeRefreshNotifyParameters p) {
        refresh = p;
        if (login) startRefresh();
    }

    private void startRefresh() {
        handler.removeCallbacks(refreshTask);
        if (refresh == null) return;
        refreshLeft = (Integer) refresh.get(Parameters.PARAM_REFRESH_REPEAT_COUNT, 1);
        handler.post(refreshTask);
    }

    public synchronized void updateNotification() {
        if (login) radio.refreshStatus();
    }

    public synchronized void enableNotification() {
        updateNotification();
    }

    /** The GATT cache is the platform's; this adapter keeps none. */
    public void refreshDeviceCache() {
    }

    /** Per device: log in with the old name, set its meshAddress and the new name; status 10 or 12. */
    public synchronized void updateMesh(LeUpdateParameters p) {
        stop();
        drop();
        update = p;
        mode = MODE_UPDATE_MESH;
        updateQueue.addAll(Arrays.asList((DeviceInfo[]) p.get(Parameters.PARAM_DEVICE_LIST, new DeviceInfo[0])));
        next();
    }

    private void next() {
        updating = updateQueue.poll();
        if (updating == null) {
            mode = MODE_IDLE;
            return;
        }
        open(updating.macAddress, CONNECT_TIMEOUT_SECONDS);
    }

    private synchronized void updated(boolean ok) {
        if (updating == null) return;
        DeviceInfo d = copy(updating, new DeviceInfo());
        if (ok && node != null && node.firmwareRevision != null) d.firmwareRevision = node.firmwareRevision;
        updating = null;
        node = null;
        abandon();
        status(ok ? STATUS_UPDATE_MESH_COMPLETED : STATUS_UPDATE_MESH_FAILURE, d);
        next();
    }

    /** OTA of the logged-in node: STATUS_OTA_PROGRESS, then STATUS_OTA_COMPLETED or STATUS_OTA_FAILURE. */
    public synchronized void startOta(byte[] firmware) {
        if (!login) {
            status(STATUS_OTA_FAILURE, info(lastMac));
            return;
        }
        stop();
        mode = MODE_OTA;
        radio.startOta(firmware);
    }

    private synchronized void ota(int percent, boolean end, boolean ok) {
        if (mode != MODE_OTA || node == null) return;
        OtaDeviceInfo o = (OtaDeviceInfo) copy(node, new OtaDeviceInfo());
        o.progress = percent;
        if (end) mode = MODE_IDLE;
        status(end ? (ok ? STATUS_OTA_COMPLETED : STATUS_OTA_FAILURE) : STATUS_OTA_PROGRESS, o);
    }

    /** Through the default AdvanceStrategy to the radio; dropped unless logged in. */
    public boolean sendCommandNoResponse(byte opcode, int address, byte[] params) {
        AdvanceStrategy s = AdvanceStrategy.getDefault();
        if (s == null) return send(opcode, address, params);
        s.setCallback(sender);
        return s.postCommand(opcode, address, params, 0, null, false, false);
    }

    private final AdvanceStrategy.Callback sender = (opcode, address, params, tag, delay) -> send(opcode, address, params);

    private synchronized boolean send(byte opcode, int address, byte[] params) {
        return login && radio.send(opcode, address, params);
    }

    private synchronized void advertised(DeviceInfo d) {
        if (mode == MODE_SCAN_MESH) {
            if (differs(scan.getString(Parameters.PARAM_MESH_NAME), d.meshName, false)
                    || differs(scan.getString(Parameters.PARAM_SCAN_MAC), d.macAddress, true)) return;
            if ((Boolean) scan.get(Parameters.PARAM_SCAN_MODE, false)) stop();
            sink.performed(new LeScanEvent(this, LeScanEvent.LE_SCAN, copy(d, new DeviceInfo())));
        } else if (mode == MODE_AUTO_CONNECT_MESH && linkMac == null) {
            if (differs(auto.getString(Parameters.PARAM_MESH_NAME), d.meshName, false)
                    || differs(auto.getString(Parameters.PARAM_CONNECT_MAC), d.macAddress, true)) return;
            radio.stopScan();
            status(STATUS_CONNECTING, info(d.macAddress));
            open(d.macAddress, CONNECT_TIMEOUT_SECONDS);
        }
    }

    private synchronized void link(boolean up) {
        if (linkMac == null || linked == up) return;
        if (!up) {
            abandon();
            lost();
            return;
        }
        handler.removeCallbacks(connectTimeout);
        linked = true;
        if (mode == MODE_AUTO_CONNECT_MESH) {
            logIn(auto.getString(Parameters.PARAM_MESH_NAME), auto.getString(Parameters.PARAM_MESH_PASSWORD));
        } else if (mode == MODE_UPDATE_MESH) {
            logIn(update.getString(Parameters.PARAM_OLD_MESH_NAME), update.getString(Parameters.PARAM_OLD_PASSWORD));
        } else {
            status(STATUS_CONNECTED, info(linkMac));
        }
    }

    private synchronized void loggedIn(DeviceInfo n) {
        if (!linked || login) return;
        if (n == null) {
            abandon();
            lost();
            return;
        }
        node = copy(n, new DeviceInfo());
        if (node.macAddress == null) node.macAddress = linkMac;
        if (mode == MODE_UPDATE_MESH) {
            radio.updateMesh(updating.meshAddress, Strings.stringToBytes(update.getString(Parameters.PARAM_NEW_MESH_NAME), 16),
                    Strings.stringToBytes(update.getString(Parameters.PARAM_NEW_PASSWORD), 16));
            return;
        }
        login = true;
        status(STATUS_LOGIN, copy(node, new DeviceInfo()));
        if (mode == MODE_AUTO_CONNECT_MESH && (Boolean) auto.get(Parameters.PARAM_AUTO_ENABLE_NOTIFICATION, false)) {
            radio.refreshStatus();
        }
        startRefresh();
    }

    private synchronized void notified(int opcode, int src, byte[] params) {
        String type = NotificationEvent.typeOf(opcode);
        if (!login || type == null) return;
        NotificationInfo i = new NotificationInfo();
        i.opcode = opcode & 0xFF;
        i.src = src;
        i.params = params;
        i.deviceInfo = node;
        sink.performed(new NotificationEvent(this, type, i));
    }

    private void status(int status, DeviceInfo d) {
        d.status = status;
        sink.performed(new DeviceEvent(this, DeviceEvent.STATUS_CHANGED, d));
    }

    /** want null matches anything. */
    private static boolean differs(String want, String got, boolean ignoreCase) {
        return want != null && !(ignoreCase ? want.equalsIgnoreCase(got) : want.equals(got));
    }

    private static DeviceInfo info(String mac) {
        DeviceInfo d = new DeviceInfo();
        d.macAddress = mac;
        return d;
    }

    private static DeviceInfo copy(DeviceInfo from, DeviceInfo to) {
        to.macAddress = from.macAddress;
        to.deviceName = from.deviceName;
        to.meshName = from.meshName;
        to.meshAddress = from.meshAddress;
        to.productUUID = from.productUUID;
        to.status = from.status;
        to.firmwareRevision = from.firmwareRevision;
        to.scanRecord = from.scanRecord;
        return to;
    }
}
