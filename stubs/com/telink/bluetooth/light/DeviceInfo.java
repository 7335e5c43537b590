// Stand-in for the mesh SDK's device record, written from the app's calls.
package com.telink.bluetooth.light;

/** A device as seen in a scan, a status change or as the connected node. */
public class DeviceInfo {
    /** "AA:BB:CC:DD:EE:FF", upper case. */
    public String macAddress;
    public String deviceName;
    public String meshName;
    public int meshAddress;
    /** The device type code from the advertisement. */
    public int productUUID;
    /** The STATUS_* code of the DeviceEvent that carries it. */
    public int status;
    public String firmwareRevision;
    /** Raw advertisement bytes, never null. */
    public byte[] scanRecord = new byte[0];
}
