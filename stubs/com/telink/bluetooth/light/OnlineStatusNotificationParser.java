// Stand-in for the mesh SDK's online-status parser, written from the app's calls.
package com.telink.bluetooth.light;

import java.util.ArrayList;
import java.util.List;

/**
 * Online-status params hold 4-byte records {address, online, brightness, reserve}; address 0 ends
 * the list. online 0 means OFFLINE, else brightness > 0 means ON and 0 means OFF.
 */
public class OnlineStatusNotificationParser {
    public static class DeviceNotificationInfo {
        public int meshAddress;
        public ConnectionStatus connectionStatus;
        public int brightness;
        /** Raw status byte 0..255: bits 0-6 the type code, bit 7 a flag (dimmer low / has motion). */
        public int reserve;
    }

    /** Never null. */
    public static List<DeviceNotificationInfo> parse(byte[] params) {
        List<DeviceNotificationInfo> list = new ArrayList<>();
        for (int i = 0; i + 4 <= params.length && params[i] != 0; i += 4) {
            DeviceNotificationInfo d = new DeviceNotificationInfo();
            d.meshAddress = params[i] & 0xFF;
            d.brightness = params[i + 2] & 0xFF;
            d.connectionStatus = params[i + 1] == 0 ? ConnectionStatus.OFFLINE
                    : d.brightness > 0 ? ConnectionStatus.ON : ConnectionStatus.OFF;
            d.reserve = params[i + 3] & 0xFF;
            list.add(d);
        }
        return list;
    }
}
