/*
 * Room entity holding one schedule set of one owner address. Booleans are stored as ints and the
 * weekday selections as strings, converted by BltcUtil through the paired set and get methods.
 * update copies every field except sceneId from a BltcScheduleSet.
 */
package tw.com.alvovik.light.DataBase;

import android.util.Log;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.util.BltcUtil;

@Entity(tableName = ScheduleSetTable.TABLE_NAME)
public class ScheduleSetTable
{
    public static final String TABLE_NAME = "schedule_set_table";

    /**
     * No autoGenerate, so uid must be set before insert; update() assigns it.
     */
    @PrimaryKey()
    public int uid;

    public int ownerAddress;
    public String name;
    public int enable;
    public int isWeekMode;
    /**
     * Not assigned by update, so it keeps whatever value it already held.
     */
    public int sceneId;
    public int alarmIdStart;
    public int alarmIdStop;
    /**
     * Weekday selections are held as the string from BltcUtil.booleanArrayToString; read them back
     * with the boolean-array getters.
     */
    public String weekSelectStart;
    public String weekSelectStop;
    public int startMonth;
    public int startDay;
    public int startHour;
    public int startMinute;
    public int stopMonth;
    public int stopDay;
    public int stopHour;
    public int stopMinute;

    public ScheduleSetTable()
    {

    }

    public ScheduleSetTable(int ownerAddress, BltcScheduleSet scheduleSet)
    {
        update(ownerAddress, scheduleSet);
    }

    public void update(int ownerAddress, BltcScheduleSet scheduleSet)
    {
        try {
            // Owner 12 with alarmIdStart 4 gives 12*100+4 = 1204.
            this.uid = ownerAddress * 100 + scheduleSet.alarmIdStart;
            this.ownerAddress = ownerAddress;
            this.name = scheduleSet.name;
            setEnableByBoolean(scheduleSet.enable);
            setIsWeekModeByBoolean(scheduleSet.isWeekMode);
            this.alarmIdStart = scheduleSet.alarmIdStart;
            this.alarmIdStop = scheduleSet.alarmIdStop;
            setWeekSelectStartByBoolaen(scheduleSet.weekSelectStart);
            setWeekSelectStopByBoolaen(scheduleSet.weekSelectStop);
            this.startMonth = scheduleSet.startMonth;
            this.startDay = scheduleSet.startDay;
            this.startHour = scheduleSet.startHour;
            this.startMinute = scheduleSet.startMinute;
            this.stopMonth = scheduleSet.stopMonth;
            this.stopDay = scheduleSet.stopDay;
            this.stopHour = scheduleSet.stopHour;
            this.stopMinute = scheduleSet.stopMinute;
        }catch(Exception e){
            Log.d(this.getClass().getSimpleName() , "update() exception\n" + e.toString());
        }
    }

    public void setEnableByBoolean(boolean b)
    {
        enable = BltcUtil.booleanToInt(b);
    }

    public boolean getEnableOfBoolean()
    {
        return BltcUtil.intToBoolean(enable);
    }

    public void setIsWeekModeByBoolean(boolean b)
    {
        isWeekMode = BltcUtil.booleanToInt(b);
    }

    public boolean getIsWeekModeOfBoolean()
    {
        return BltcUtil.intToBoolean(isWeekMode);
    }

    public void setWeekSelectStartByBoolaen(boolean[] b)
    {
        weekSelectStart =  BltcUtil.booleanArrayToString(b);
    }

    public boolean[] getWeekSelectStartOfBooleanArray()
    {
        return BltcUtil.stringToBooleanArray(weekSelectStart);
    }

    public void setWeekSelectStopByBoolaen(boolean[] b)
    {
        weekSelectStop =  BltcUtil.booleanArrayToString(b);
    }

    public boolean[] getWeekSelectStopOfBooleanArray()
    {
        return BltcUtil.stringToBooleanArray(weekSelectStop);
    }
}
