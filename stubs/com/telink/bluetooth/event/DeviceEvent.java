// Stand-in for the mesh SDK's device status event, written from the app's calls.
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Event;

public class DeviceEvent extends Event<String> {
    public static final String STATUS_CHANGED = "com.telink.bluetooth.light.EVENT_STATUS_CHANGED";

    private final DeviceInfo args;

    public DeviceEvent(Object sender, String type, DeviceInfo args) {
        super(sender, type);
        this.args = args;
    }

    /** args.status is the new status; an OtaDeviceInfo for OTA progress. */
    public DeviceInfo getArgs() {
        return args;
    }
}
