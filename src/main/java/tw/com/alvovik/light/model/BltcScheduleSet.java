/*
 * Holds one timer as a pair of mesh alarms: a start alarm and a stop alarm, each with its own id,
 * time and action. A timer runs in week mode (weekday flags plus hour and minute) or in date mode
 * (month, day, hour and minute). It can be rebuilt from a stored ScheduleSetTable row, turned into
 * Calendar values for either end, ordered by start alarm id, and printed for logs. Fields are
 * public and are read and written directly by the controller.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;
import java.util.Calendar;

import tw.com.alvovik.light.DataBase.ScheduleSetTable;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcScheduleSet implements Serializable, Cloneable ,Comparable<BltcScheduleSet>{

    /**
     * Action codes for startAction and stopAction; the controller maps 0, 1 and 2 to the OFF, ON
     * and SCENE alarm actions.
     */
    public static final int ACTION_OFF=0;
    public static final int ACTION_ON=1;
    public static final int ACTION_SCENE=2;
    /**
     * Day indexes 0 (Sunday) to 6 (Saturday), matching the seven slots of weekSelectStart and
     * weekSelectStop.
     */
    public static final int SUNDAY=0;
    public static final int MONDAY=1;
    public static final int TUESDAY=2;
    public static final int WEDNESDAT=3;
    public static final int THURSDAY=4;
    public static final int FRIDAY=5;
    public static final int SATURDAY=6;

    public String name;

    public boolean enable = true;
    public boolean isWeekMode;
    public int alarmIdStart;
    public int alarmIdStop;
    public boolean[] weekSelectStart={false,false,false,false,false,false, false};
    public int startMonth;
    public int startDay;
    public int startHour;
    public int startMinute;
    public boolean[] weekSelectStop={false,false,false,false,false,false, false};
    public int stopMonth;
    public int stopDay;
    public int stopHour;
    public int stopMinute;
    public int startSecond=1;
    /**
     * By default a new set turns on at start and off at stop, with scene 0. The table constructor
     * copies none of the action, scene or second fields, so rebuilt sets keep these defaults.
     */
    public int startAction=ACTION_ON;
    public int startSceneId = 0x00;
    public int stopSecond =0;
    public int stopAction=ACTION_OFF;
    public int stopSceneId;


    public BltcScheduleSet(){

    }

    /*
    由ScheduleSetTable重建
     */
    public BltcScheduleSet(ScheduleSetTable b){

        this.name = b.name;
        this.enable = b.getEnableOfBoolean();
        this.isWeekMode = b.getIsWeekModeOfBoolean();
        this.alarmIdStart = b.alarmIdStart;
        this.alarmIdStop = b.alarmIdStop;
        this.weekSelectStart = b.getWeekSelectStartOfBooleanArray();
        this.weekSelectStop = b.getWeekSelectStopOfBooleanArray();
        this.startMonth = b.startMonth;
        this.startDay = b.startDay;
        this.startHour = b.startHour;
        this.startMinute = b.startMinute;
        this.stopMonth = b.stopMonth;
        this.stopDay = b.stopDay;
        this.stopHour = b.stopHour;
        this.stopMinute = b.stopMinute;
    }


    public Calendar converStartToCalendar(){
        // Starts from the current date and time, so the year and milliseconds come from now; only
        // month, day, hour, minute and second are overwritten. startMonth goes to Calendar.MONTH
        // unchanged, and that field counts January as 0.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.MONTH, startMonth);
        calendar.set(Calendar.DAY_OF_MONTH, startDay);
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        calendar.set(Calendar.SECOND, 0);


        return calendar;
    }

    public Calendar converStopToCalendar(){
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.MONTH, stopMonth);
        calendar.set(Calendar.DAY_OF_MONTH, stopDay);
        calendar.set(Calendar.HOUR_OF_DAY, stopHour);
        calendar.set(Calendar.MINUTE, stopMinute);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }


    @Override
    public int compareTo(BltcScheduleSet another) {
        // Sorts ascending by start alarm id; for example, ids 3 and 1 give 2, which places id 1
        // first.
        return this.alarmIdStart - another.alarmIdStart;
    }

    @Override
    public String toString(){
        StringBuilder b = new StringBuilder();

        // Week mode prints weekday flags and times; date mode prints month, day and times instead.
        b.append(super.toString()+",");
        if(isWeekMode){
            b.append(this.name+",WeekMode");
            if(this.enable) {
                b.append(",enable");
            }else {
                b.append(",disable");
            }
            b.append("\nStart,alarmId="+ this.alarmIdStart);
            b.append(",weekSelect="+ BltcUtil.booleanArrayToString(this.weekSelectStart));
            b.append(",time="+this.startHour +":"+this.startMinute);
            b.append("\nStop,alarmId="+ this.alarmIdStop);
            b.append(",weekSelect="+ BltcUtil.booleanArrayToString(this.weekSelectStop));
            b.append(",time="+ this.stopHour +":"+this.stopMinute);
        }else {
            b.append(this.name+",DateMode");
            if(this.enable){
                b.append(",enable");
            }else {
                b.append(",disable");
            }
            b.append("\nStart,alarmId=" + this.alarmIdStart);
            b.append(",date,month=" + this.startMonth + ",day=" + this.startDay);
            b.append(",time="+this.startHour+":"+ this.startMinute);
            b.append("\nStop,alarmId=" + this.alarmIdStop);
            b.append(",date,month=" + this.stopMonth + ",day=" + this.stopDay);
            b.append(",time="+this.stopHour+":"+ this.stopMinute);
        }
        return  b.toString();
    }
    
        
}
