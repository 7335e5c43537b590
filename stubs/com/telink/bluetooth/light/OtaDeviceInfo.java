// Stand-in for the mesh SDK's OTA progress record, written from the app's calls.
package com.telink.bluetooth.light;

public class OtaDeviceInfo extends DeviceInfo {
    /** 0..100 */
    public int progress;
}
