// Stand-in for the mesh SDK's Bluetooth access, written from the app's calls: asks the platform.
package com.telink.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class LeBluetooth {
    private static final LeBluetooth INSTANCE = new LeBluetooth();
    private BluetoothAdapter adapter;

    public static LeBluetooth getInstance() {
        return INSTANCE;
    }

    /** The platform adapter (null when the phone has none), kept for isEnabled. */
    public BluetoothAdapter getAdapter(Context c) {
        BluetoothManager bm = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bm == null ? null : bm.getAdapter();
        return adapter;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** True when the phone has Bluetooth LE and an adapter. */
    public boolean isSupport(Context c) {
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && getAdapter(c) != null;
    }
}
