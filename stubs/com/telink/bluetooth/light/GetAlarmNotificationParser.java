// Stand-in for the mesh SDK's alarm parser, written from the app's calls.
package com.telink.bluetooth.light;

/** The alarm codes: [2] of the alarm params is action | type << 4 | enable << 7. */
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
        DAY, WEEK;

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
}
