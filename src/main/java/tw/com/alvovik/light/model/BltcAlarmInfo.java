/*
 * Models one alarm as decoded from a device notification and as edited in the app. update unpacks
 * the raw bytes into the id, enable flag, action, type and scene id. It puts month, day, hour and
 * minute into a Calendar, or, for week alarms, the days into the seven-entry weekSelected mask.
 * The getters and setters read and write that Calendar directly. getDetailString renders the state
 * for logging, and compare decides whether two alarms describe the same schedule and action.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.GetAlarmNotificationParser;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

public class BltcAlarmInfo implements Serializable, Cloneable {
    public static final int SUN = 0;
    public static final int MON = 1;
    public static final int TUS = 2;
    public static final int WED = 3;
    public static final int THU = 4;
    public static final int FRI = 5;
    public static final int SAT = 6;
    public int totalCount;
    public String TAG = this.getClass().getSimpleName();
    /**
     * Created with the current time in the constructor. update and the setters overwrite only the
     * fields they touch, so untouched fields such as the year keep that time.
     */
    public Calendar cal;
    public boolean valid = false;
    public int id;
    public boolean enable;
    public GetAlarmNotificationParser.AlarmAction action;
    public GetAlarmNotificationParser.AlarmType type;
    public int sceneId;
    public boolean[] weekSelected = new boolean[7]; //index 0~6 is sun to sat, taken from bit 0~6 of the week byte

    public BltcAlarmInfo() {
        cal = Calendar.getInstance();
    }

    /**
     * Needs at least 10 bytes. Layout: 0xa5 at [0] marks it valid, [1] id, [2] action/type/enable,
     * [3] month (1-based), [4] day or week mask, [5] hour, [6] minute, [8] scene, [9] total. Byte
     * [7] is not read. id and sceneId are read unsigned (group alarm and scene ids reach 136);
     * totalCount is signed.
     */
    public void update(byte[] data) {
        if (data[0] == (byte) 0xa5)
            valid = true;
        else
            valid = false;
        id = data[1] & 0xFF;
        // Byte [2] packs three fields. Example: 0x92 gives action 2 from the low nibble, type 1
        // from bits 4 to 6, and enable true from bit 7.
        action = GetAlarmNotificationParser.AlarmAction.valueOf(data[2] & 0xf);
        type = GetAlarmNotificationParser.AlarmType.valueOf((data[2] >> 4) & 0x7);
        enable = ((data[2] & 0x80)) > 0;
        if (type == GetAlarmNotificationParser.AlarmType.DAY) {
            // Calendar months start at 0, so the device's 1-based month is shifted down: a month
            // byte of 3 stores MONTH 2.
            cal.set(Calendar.MONTH, data[3] - 1);
            cal.set(Calendar.DATE, data[4]);
            Arrays.fill(weekSelected, false);
        } else {
            // Week alarms leave the Calendar's date untouched; a mask byte of 0x41 selects Sunday
            // and Saturday.
            for (int i = 0; i < 7; i++)
                weekSelected[i] = (data[4] & (1 << i)) > 0;
        }
        cal.set(Calendar.HOUR_OF_DAY, data[5]);
        cal.set(Calendar.MINUTE, data[6]);
        cal.set(Calendar.SECOND, 0);

        sceneId = data[8] & 0xFF;
        totalCount = data[9];
        Log.d(TAG, "Alarm:" + Integer.toString(id) + " updated");

        Log.d(TAG, String.format("calendar time=%d:%d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
    }

    /**
     * Always emits seven markers joined by six delimiters. Example: with Sunday and Saturday
     * selected, ("1", "0", "_") gives 1_0_0_0_0_0_1.
     */
    private String getWeekSelectString(String selected, String notSelected, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= 6; i++) {
            if (weekSelected[i])
                sb.append(selected);
            else
                sb.append(notSelected);

            if (i < 6)
                sb.append(delimiter);
        }
        return sb.toString();
    }

    /**
     * Needs action and type to be set, since both are dereferenced. The month printed is the
     * Calendar's 0-based value, so March appears as 2.
     */
    public String getDetailString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AlarmId=" + Integer.toString(id));
        if (valid)
            sb.append(",valid,");
        else
            sb.append(",invalid,");

        if (enable)
            sb.append("Enable, ");
        else
            sb.append("Disable, ");
        sb.append("Action=" + action.toString() + ", ");
        if (action == GetAlarmNotificationParser.AlarmAction.SCENE) {
            sb.append("SceneId=" + Integer.toString(sceneId) + ", ");
        }

        sb.append(type.toString() + ":");
        if (type == GetAlarmNotificationParser.AlarmType.WEEK) {
            sb.append(getWeekSelectString("1", "0", "_") + ", ");
        } else if (type == GetAlarmNotificationParser.AlarmType.DAY) {
            sb.append(Integer.toString(cal.get(Calendar.MONTH)) + "/" + cal.get(Calendar.DATE) + ", ");
        }

        sb.append("Time=" + Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(cal.get(Calendar.MINUTE))
                + ":" + Integer.toString(cal.get(Calendar.SECOND)) + ", ");
        sb.append("Total Alarm conut=" + Integer.toString(totalCount));
        return sb.toString();
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this alarm.
     */
    public boolean[] getWeekSelected() {
        return weekSelected;
    }

    public int getMonth() {
        return cal.get(Calendar.MONTH);
    }

    public int getDay() {
        return cal.get(Calendar.DATE);
    }

    public int getHour() {
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return cal.get(Calendar.MINUTE);
    }

    public int getScenod() {
        return cal.get(Calendar.SECOND);
    }

    public void setMonth(int month) {
        cal.set(Calendar.MONTH, month);
    }

    public void setDay(int day) {
        cal.set(Calendar.DATE, day);
    }

    public void setHour(int hour) {
        cal.set(Calendar.HOUR_OF_DAY, hour);
    }

    public void setMinute(int minute) {
        cal.set(Calendar.MINUTE, minute);
    }

    public void setSecond(int second) {
        cal.set(Calendar.SECOND, second);
    }

    /**
     * Stores the given array reference, so later changes to that array show up in this alarm.
     */
    public void setWeekSelected(boolean[] selected) {
        weekSelected = selected;
    }

    public boolean isWeekMode() {
        return (type == GetAlarmNotificationParser.AlarmType.WEEK);
    }

    /**
     * false selects DAY; no other type can be set through this method.
     */
    public void setWeekMode(boolean isWeekMode) {
        if (isWeekMode)
            type = GetAlarmNotificationParser.AlarmType.WEEK;
        else
            type = GetAlarmNotificationParser.AlarmType.DAY;
    }

    /**
     * Compares schedule and action only. id, valid, seconds and totalCount are ignored. The week
     * mask counts only in week mode, month and day count only otherwise, and sceneId counts only
     * when the action is SCENE.
     */
    public boolean compare(BltcAlarmInfo another) {
        if (this.enable != another.enable)
            return false;

        if (this.isWeekMode() != another.isWeekMode())
            return false;

        if(this.isWeekMode()) {
            if (!Arrays.equals(this.weekSelected, another.weekSelected))
                return false;
        }
        else {
            if(this.getMonth() != another.getMonth()) {
                return false;
            }
            if(this.getDay() != another.getDay()) {
                return false;
            }
        }

        if (this.getHour() != another.getHour())
            return false;
        if (this.getMinute() != another.getMinute())
            return false;
        if (this.action != another.action)
            return false;

        if ((this.action == GetAlarmNotificationParser.AlarmAction.SCENE) && (this.sceneId != another.sceneId))
            return false;

        return true;
    }
}
