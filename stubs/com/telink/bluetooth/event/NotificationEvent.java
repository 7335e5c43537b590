// Stand-in for the mesh SDK's notification event, written from the app's calls.
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.bluetooth.light.Opcode;
import com.telink.util.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A notification from the mesh, typed by its opcode through an editable table. */
public class NotificationEvent extends Event<String> {
    public static final String ONLINE_STATUS = "com.telink.bluetooth.light.EVENT_ONLINE_STATUS";
    public static final String GET_GROUP = "com.telink.bluetooth.light.EVENT_GET_GROUP";
    public static final String GET_ALARM = "com.telink.bluetooth.light.EVENT_GET_ALARM";
    public static final String GET_SCENE = "com.telink.bluetooth.light.EVENT_GET_SCENE";
    public static final String GET_TIME = "com.telink.bluetooth.light.EVENT_GET_TIME";
    public static final String USER_ALL_NOTIFY = "com.telink.bluetooth.light.USER_ALL_NOTIFY";
    public static final String USER_ALL_NOTIFY_EXPAND = "com.telink.bluetooth.light.USER_ALL_NOTIFY_EXPAND";
    public static final String GET_DEVICE_STATE = "com.telink.bluetooth.light.GET_DEVICE_STATE";

    /**
     * Notify opcode -> type. The app gives only 0xDA -> 0xDB (query status); the others follow the
     * same "reply = request + 1" rule, and 0xDC is this stand-in's choice for online status.
     * register() adds or overrides entries.
     */
    private static final Map<Integer, String> TYPES = new HashMap<>();

    static {
        TYPES.put(0xDC, ONLINE_STATUS);
        TYPES.put(0xE9, GET_TIME);     // request 0xE8
        TYPES.put(0xE7, GET_ALARM);    // request 0xE6
        TYPES.put(0xC1, GET_SCENE);    // request 0xC0
        TYPES.put(0xDE, GET_GROUP);    // request 0xDD
        TYPES.put(0xEB, USER_ALL_NOTIFY);  // request 0xEA
        TYPES.put(0xC8, GET_DEVICE_STATE); // request 0xC7
        TYPES.put(0xF5, USER_ALL_NOTIFY_EXPAND); // requests 0xF4, 0xF5, 0xF6
        TYPES.put(0xF6, USER_ALL_NOTIFY_EXPAND);
        TYPES.put(0xF7, USER_ALL_NOTIFY_EXPAND);
    }

    private final NotificationInfo args;

    public NotificationEvent(Object sender, String type, NotificationInfo args) {
        super(sender, type);
        this.args = args;
    }

    public static synchronized void register(Opcode opcode, String eventType) {
        TYPES.put(opcode.getValue() & 0xFF, eventType);
    }

    /** The event type of a notify opcode, null when none is registered. */
    public static synchronized String typeOf(int opcode) {
        return TYPES.get(opcode & 0xFF);
    }

    public NotificationInfo getArgs() {
        return args;
    }

    /**
     * ONLINE_STATUS: List of DeviceNotificationInfo (never null). GET_GROUP: List of group addresses
     * (never null). Other types: null.
     */
    public Object parse() {
        switch (getType()) {
            case ONLINE_STATUS:
                return OnlineStatusNotificationParser.parse(args.params);
            case GET_GROUP:
                return parseGroups(args.params);
            default:
                return null;
        }
    }

    /** Up to 8 group bytes, each the low byte of 0x80xx; 0xFF is an empty slot. */
    private static List<Integer> parseGroups(byte[] params) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < params.length && i < 8; i++) {
            if (params[i] != (byte) 0xFF) groups.add(0x8000 | (params[i] & 0xFF));
        }
        return groups;
    }
}
