// Stand-in for the mesh SDK's radio side and the lights themselves (the simulated mesh of devices).
package mesh;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.MeshRadio;
import com.telink.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The devices of a settings file, in reach of the phone. A link reaches the devices in the connected node's
 * current mesh; a command goes to the addressed device, group or all of them, and each device gives it to the
 * HANDLERS in turn. Answers come back on the main looper a little later.
 */
public class StandInMesh implements MeshRadio {
    /** Notify opcodes, as NotificationEvent types them. */
    public static final int ONLINE_STATUS = 0xDC, QUERY_STATUS = 0xDB, USER_ALL = 0xEB, EXPAND = 0xF5,
            DEVICE_STATE = 0xC8, GET_GROUP = 0xDE, GET_TIME = 0xE9;
    /** Device families, asked in this order. */
    public static final List<OpcodeHandler> HANDLERS = List.of(new OtaHandler(),
            new AccessoryHandler(),
            new DimmerRelayHandler(),
            new GroupAlarmHandler(),
            new SceneHandler(),
            new LightHandler());

    private final List<Device> devices;
    private Callback callback;
    private Handler handler;
    /** The linked device (null: none); session counts links and scans so late answers of old ones are dropped. */
    private Device node;
    private boolean login;
    private int session, scan;

    public StandInMesh(List<Device> devices) {
        this.devices = devices;
    }

    /** The devices of the file named by system property mesh.devices (default stubs/mesh-devices.txt). */
    public static StandInMesh fromSettings() {
        String path = System.getProperty("mesh.devices", "stubs/mesh-devices.txt");
        try {
            return new StandInMesh(Device.load(path));
        } catch (IOException e) {
            Log.w("StandInMesh", "no devices: " + e);
            return new StandInMesh(new ArrayList<>());
        }
    }

    public List<Device> devices() {
        return devices;
    }

    public synchronized Device node() {
        return node;
    }

    /** The devices the link reaches: those in the connected node's mesh. */
    public synchronized List<Device> reached() {
        List<Device> list = new ArrayList<>();
        if (node != null) for (Device d : devices) if (d.inMesh(node.meshName, node.password)) list.add(d);
        return list;
    }

    public synchronized void setCallback(Callback callback) {
        this.callback = callback;
        handler = new Handler(Looper.getMainLooper());
    }

    /** Runs r on the main looper ms later, holding the mesh's lock. */
    void later(long ms, Runnable r) {
        handler.postDelayed(() -> {
            synchronized (this) {
                r.run();
            }
        }, ms);
    }

    /** Every device advertises now and each second while the scan lasts. */
    public synchronized void startScan() {
        advertise(++scan);
    }

    private void advertise(int round) {
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            later(50 + 20 * i, () -> {
                if (round == scan) callback.onAdvertise(info(d));
            });
        }
        later(1000, () -> {
            if (round == scan) advertise(round);
        });
    }

    public synchronized void stopScan() {
        scan++;
    }

    /** A device not in reach never answers (the adapter's timeout ends the attempt). */
    public synchronized boolean connect(String mac) {
        disconnect();
        int s = session;
        for (Device d : devices) {
            if (d.mac.equalsIgnoreCase(mac)) later(100, () -> {
                if (s != session) return;
                node = d;
                callback.onLink(true);
            });
        }
        return true;
    }

    public synchronized void disconnect() {
        session++;
        node = null;
        login = false;
    }

    public synchronized void login(byte[] meshName, byte[] password) {
        String name = Strings.bytesToString(meshName), pw = Strings.bytesToString(password);
        int s = session;
        later(100, () -> {
            if (s != session || node == null) return;
            login = node.inMesh(name, pw);
            callback.onLogin(login ? info(node) : null);
        });
    }

    /** The online status of every device the link reaches. */
    public synchronized void refreshStatus() {
        Replies out = new Replies(this);
        out.changed.addAll(reached());
        deliver(out, reached());
    }

    /** address 0: the connected node; 0x8000+: a group's members; 0xFFFF: all reached. */
    public synchronized boolean send(byte opcode, int address, byte[] params) {
        if (!login) return false;
        Replies out = new Replies(this);
        List<Device> before = reached();
        for (Device d : before) {
            if (address == 0 ? d != node : address >= 0x8000 ? address != 0xFFFF && !d.groups.contains(address)
                    : d.meshAddress != address) continue;
            apply(d, opcode & 0xFF, params, out);
        }
        deliver(out, before);
        return true;
    }

    /** Gives a command that reached d to the HANDLERS in turn until one takes it. */
    static void apply(Device d, int opcode, byte[] p, Replies out) {
        for (OpcodeHandler h : HANDLERS) if (h.handle(d, opcode, p, out)) break;
    }

    /** The notes, then one online status of the changed devices and of those the link no longer reaches. */
    private void deliver(Replies out, List<Device> before) {
        int s = session;
        long t = 30;
        for (Object[] n : out.notes) later(t += 10, () -> notify(s, (Integer) n[1], (Integer) n[0], (byte[]) n[2]));
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        List<Device> now = reached();
        for (Device d : out.changed) if (now.contains(d)) status.write(d.statusRecord(), 0, 4);
        for (Device d : before) if (!now.contains(d)) status.write(new byte[]{(byte) d.meshAddress, 0, 0, 0}, 0, 4);
        if (status.size() > 0 && node != null) {
            int src = node.meshAddress;
            later(t += 10, () -> notify(s, ONLINE_STATUS, src, status.toByteArray()));
        }
        if (out.linkLost) later(t + 10, () -> {
            if (s != session) return;
            disconnect();
            callback.onLink(false);
        });
    }

    private void notify(int s, int opcode, int src, byte[] params) {
        if (s == session && login) callback.onNotify(opcode, src, params);
    }

    /** The logged-in node takes the new address, then the new name and password. */
    public synchronized void updateMesh(int meshAddress, byte[] meshName, byte[] password) {
        int s = session;
        later(100, () -> {
            if (s != session || node == null) return;
            node.meshAddress = meshAddress;
            node.setMesh(Strings.bytesToString(meshName), Strings.bytesToString(password));
            callback.onMeshUpdated(true);
        });
    }

    /** Progress in tenths, then the node runs the image's version (bytes 2..5) and restarts (the link drops). */
    public synchronized void startOta(byte[] firmware) {
        int s = session;
        Device d = node;
        if (firmware == null || firmware.length < 6) {
            later(100, () -> {
                if (s == session) callback.onOtaEnd(false);
            });
            return;
        }
        for (int p = 10; p <= 100; p += 10) {
            int percent = p;
            later(p * 20L, () -> {
                if (s == session) callback.onOtaProgress(percent);
            });
        }
        later(2100, () -> {
            if (s != session) return;
            d.fwVer = new String(firmware, 2, 4, StandardCharsets.US_ASCII);
            callback.onOtaEnd(true);
        });
        later(2300, () -> {
            if (s != session) return;
            disconnect();
            callback.onLink(false);
        });
    }

    /**
     * Mesh OTA from master m: the reached devices of its firmware family (OTA code and chip type) that run another
     * version become slaves and take its version; m reports GET_DEVICE_STATE 04 progress in tenths, then all go idle.
     * The update runs on whatever the phone's link does; a stop (state no longer master) ends it.
     */
    synchronized void meshOta(Device m) {
        if (masters.contains(m)) return;
        masters.add(m);
        List<Device> slaves = new ArrayList<>();
        for (Device d : reached()) {
            if (d != m && d.otaCode == m.otaCode && d.chipType == m.chipType && !d.fwVer.equals(m.fwVer)) slaves.add(d);
        }
        OtaHandler.setState(m, 2);
        for (Device d : slaves) OtaHandler.setState(d, 1);
        meshOtaStep(m, slaves, 10);
    }

    /** Devices whose mesh OTA runs. */
    private final List<Device> masters = new ArrayList<>();

    private void meshOtaStep(Device m, List<Device> slaves, int percent) {
        later(300, () -> {
            if (OtaHandler.state(m) != 2 || percent == 100) masters.remove(m);
            if (OtaHandler.state(m) != 2) return;
            if (percent == 100) {
                for (Device d : slaves) {
                    if (OtaHandler.state(d) != 1) continue;
                    d.fwVer = m.fwVer;
                    OtaHandler.setState(d, 0);
                }
                OtaHandler.setState(m, 0);
            }
            if (login && reached().contains(m)) callback.onNotify(DEVICE_STATE, m.meshAddress, new byte[]{4, (byte) percent});
            if (percent < 100) meshOtaStep(m, slaves, percent + 10);
        });
    }

    private static DeviceInfo info(Device d) {
        DeviceInfo i = new DeviceInfo();
        i.macAddress = d.mac;
        i.deviceName = d.meshName;
        i.meshName = d.meshName;
        i.meshAddress = d.meshAddress;
        i.productUUID = d.type;
        i.firmwareRevision = d.fwVer;
        i.scanRecord = d.scanRecord();
        return i;
    }
}
