// Stand-in for the mesh SDK's notification record, written from the app's calls.
package com.telink.bluetooth.light;

public class NotificationInfo {
    public int opcode;
    /** Mesh address of the replying device. */
    public int src;
    /** Payload after opcode and vendor id, never null. */
    public byte[] params;
    /** The connected node the notification came through, never null. */
    public DeviceInfo deviceInfo;
}
