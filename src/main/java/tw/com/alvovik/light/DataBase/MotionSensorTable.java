/*
 * Room entity that stores one motion sensor's settings in motion_sensor_table. The stored settings
 * are the sensor's mesh address, the PIR enable flag, the on-duration, sensitivity, start and stop
 * times, lux thresholds, and the address of the target light or group. update copies these from a
 * BltcMotionSensor, storing the PIR flag as an int through BltcUtil.booleanToInt. toString prints
 * every column for logging.
 */
package tw.com.alvovik.light.DataBase;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.util.BltcUtil;

// sensor to control light
@Entity(tableName = MotionSensorTable.TABLE_NAME)
public class MotionSensorTable {
    public static final String TABLE_NAME = "motion_sensor_table";

    @PrimaryKey(autoGenerate = true)
    public int uid;

    // sensor mesh address
    public int meshAddress;
    public int enableMotionSensor;
    public int keepOnDuration;
    public int sensitivity;
    public int enableLightSensor;
    public int isOnByTime;
    public int isOnByLux;
    public int startHour;
    public int startMinute;
    public int stopHour;
    public int stopMinute;
    public int luxOn;
    public int luxOff;
    public int targetAddress; // light group/mesh address

    public MotionSensorTable(){}

    public MotionSensorTable(BltcMotionSensor motionSensor) {
        update(motionSensor);
    }

    /**
     * enableLightSensor, isOnByTime and isOnByLux are not set here, so they keep their current
     * values, which are 0 on a new object. Several fields are renamed while copying: eventTime
     * becomes keepOnDuration, hourOn becomes startHour, minuteOn becomes startMinute, hourOff
     * becomes stopHour, and minuteOff becomes stopMinute.
     */
    public void update(BltcMotionSensor motionSensor) {
        this.meshAddress = motionSensor.meshAddress;
        this.enableMotionSensor = BltcUtil.booleanToInt(motionSensor.getPirEnable());
        this.keepOnDuration = motionSensor.eventTime;
        this.sensitivity = motionSensor.sensitivity;
        this.startHour = motionSensor.hourOn;
        this.startMinute = motionSensor.minuteOn;
        this.stopHour = motionSensor.hourOff;
        this.stopMinute = motionSensor.minuteOff;
        this.luxOn = motionSensor.luxOn;
        this.luxOff = motionSensor.luxOff;
        this.targetAddress = motionSensor.targetAddress;
    }

    @NonNull
    @Override
    public String toString() {
        // Several labels use the BltcMotionSensor names instead of the column names: eventTime,
        // hourOn, minuteOn, hourOff and minuteOff. Log output for those values therefore won't
        // show the column names.
        String uidString = " uid(PrimaryKey)=" + this.uid;
        String meshAddressString = " meshAddress=" + this.meshAddress;
        String enableMotionSensorString = " enableMotionSensor=" + this.enableMotionSensor;
        String eventTimeString = " eventTime=" + this.keepOnDuration;
        String sensivityString = " sensitivity=" + this.sensitivity;
        String enableLightSensorString = " enableLightSensor=" + this.enableLightSensor;
        String isOnByTimeString = " isOnByTime=" + this.isOnByTime;
        String isOnByLuxString = " isOnByLux=" + this.isOnByLux;
        String hourOnString = " hourOn=" + this.startHour;
        String minuteOnString = " minuteOn=" + this.startMinute;
        String hourOffString = " hourOff=" + this.stopHour;
        String minuteOffString = " minuteOff=" + this.stopMinute;
        String luxOnString = " luxOn=" + this.luxOn;
        String luxOffString = " luxOff=" + this.luxOff;
        String targetAddressString = " targetAddress=" + this.targetAddress;

        return uidString + meshAddressString + enableMotionSensorString + eventTimeString +
                sensivityString + enableLightSensorString + isOnByTimeString + isOnByLuxString +
                hourOnString + minuteOnString + hourOffString + minuteOffString + luxOnString +
                luxOffString + targetAddressString;
    }
}
