// Stand-in for the mesh SDK's parameter sets, written from the app's calls.
package com.telink.bluetooth.light;

import java.util.HashMap;
import java.util.Map;

/** A key/value set handed to the service; the typed subclasses fill it. */
public class Parameters {
    public static final String PARAM_MESH_NAME = "com.telink.bluetooth.light.PARAM_MESH_NAME";
    public static final String PARAM_MESH_PASSWORD = "com.telink.bluetooth.light.PARAM_MESH_PASSWORD";
    public static final String PARAM_TIMEOUT_SECONDS = "com.telink.bluetooth.light.PARAM_TIMEOUT_SECONDS";
    public static final String PARAM_SCAN_MODE = "com.telink.bluetooth.light.PARAM_SCAN_MODE";
    public static final String PARAM_SCAN_MAC = "com.telink.bluetooth.light.PARAM_SCAN_MAC";
    public static final String PARAM_AUTO_ENABLE_NOTIFICATION = "com.telink.bluetooth.light.PARAM_AUTO_ENABLE_NOTIFICATION";
    public static final String PARAM_CONNECT_MAC = "com.telink.bluetooth.light.PARAM_CONNECT_MAC";
    public static final String PARAM_REFRESH_REPEAT_COUNT = "com.telink.bluetooth.light.PARAM_REFRESH_REPEAT_COUNT";
    public static final String PARAM_REFRESH_INTERVAL = "com.telink.bluetooth.light.PARAM_REFRESH_INTERVAL";
    public static final String PARAM_OLD_MESH_NAME = "com.telink.bluetooth.light.PARAM_OLD_MESH_NAME";
    public static final String PARAM_OLD_PASSWORD = "com.telink.bluetooth.light.PARAM_OLD_PASSWORD";
    public static final String PARAM_NEW_MESH_NAME = "com.telink.bluetooth.light.PARAM_NEW_MESH_NAME";
    public static final String PARAM_NEW_PASSWORD = "com.telink.bluetooth.light.PARAM_NEW_PASSWORD";
    public static final String PARAM_DEVICE_LIST = "com.telink.bluetooth.light.PARAM_DEVICE_LIST";

    private final Map<String, Object> values = new HashMap<>();

    public static LeScanParameters createScanParameters() {
        return new LeScanParameters();
    }

    public static LeAutoConnectParameters createAutoConnectParameters() {
        return new LeAutoConnectParameters();
    }

    public static LeRefreshNotifyParameters createRefreshNotifyParameters() {
        return new LeRefreshNotifyParameters();
    }

    public static LeUpdateParameters createUpdateParameters() {
        return new LeUpdateParameters();
    }

    protected void set(String key, Object value) {
        values.put(key, value);
    }

    Object get(String key, Object otherwise) {
        Object v = values.get(key);
        return v == null ? otherwise : v;
    }

    public String getString(String key) {
        return (String) values.get(key);
    }
}
