// Stand-in for the mesh SDK's alarm parser, written from the app's calls.
package com.telink.bluetooth.light;

/** Alarm params: [0] 0xA5 = valid, [1] id, [2] action | type << 4 | enable << 7, [3] month 1-12. */
public class GetAlarmNotificationParser {
    public enum AlarmAction {
        OFF(0), ON(1), SCENE(2);

        private final int value;

        AlarmAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Unknown codes give OFF. */
        public static AlarmAction valueOf(int value) {
            for (AlarmAction a : values()) if (a.value == value) return a;
            return OFF;
        }
    }

    public enum AlarmType {
        DAY(0), WEEK(1);

        private final int value;

        AlarmType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Unknown codes give DAY. */
        public static AlarmType valueOf(int value) {
            return value == 1 ? WEEK : DAY;
        }
    }

    public enum AlarmStatus {
        ENABLE, DISABLE
    }

    public static class AlarmInfo {
        public int index;
        public AlarmAction action;
        public AlarmType type;
        public AlarmStatus status;
        private int month;

        /** 1-based month. */
        public int getMonth() {
            return month;
        }
    }

    /** null when the slot is not valid. */
    public static AlarmInfo parse(byte[] params) {
        if (params.length < 4 || params[0] != (byte) 0xA5) return null;
        AlarmInfo a = new AlarmInfo();
        a.index = params[1] & 0xFF;
        a.action = AlarmAction.valueOf(params[2] & 0xF);
        a.type = AlarmType.valueOf((params[2] >> 4) & 7);
        a.status = (params[2] & 0x80) != 0 ? AlarmStatus.ENABLE : AlarmStatus.DISABLE;
        a.month = params[3];
        return a;
    }
}
