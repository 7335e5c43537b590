/*
 * Holds one microwave adapter's settings for the device at meshAddress: a keep-on time in seconds,
 * a sensitivity code, and an on/off option code that the PIR accessors translate to and from a
 * boolean.
 */
package tw.com.alvovik.light.model;

public class BltcAdapterMicrowave {
    public int meshAddress;
    /**
     * Defaults to 0, which is neither OPTION_ON nor OPTION_OFF, so getPirEnable reports false
     * until it is set.
     */
    public int option;
    public int eventTime = 30;
    public int sensitivity = BltcAdapterMicrowave.SENSITIVITY_LOW;
    public static final int OPTION_OFF = 0x34;
    public static final int OPTION_ON = 0x35;
    public static final int SENSITIVITY_HIGHEST = 0x0B;
    public static final int SENSITIVITY_MIDDLE = 0x09;
    public static final int SENSITIVITY_LOW = 0x05;
    public static final int SENSITIVITY_LOWEST = 0x07;
    public static final int SENSITIVITY_HIGH = 0x0D;

    public static final int EVENT_TIME_30_SECOND = 30;
    public static final int EVENT_TIME_1_MINUTE = 60;
    public static final int EVENT_TIME_2_MINUTE = 120;

    public int getKeepOnDuration() {
        return eventTime;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    /**
     * No range check is made: any second count is stored, not just the EVENT_TIME constants.
     */
    public void setKeepOnDuration(int second) {
        this.eventTime = second;
    }

    public void setSensitivity(int level) {
        this.sensitivity = level;
    }

    public boolean getPirEnable() {
        if(option == OPTION_ON) {
            return true;
        }
        return false;
    }

    public void setPirEnable(boolean b) {
        if(b == true) {
            option = OPTION_ON;
        } else {
            option = OPTION_OFF;
        }
    }
}
