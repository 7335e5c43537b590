/*
 * Holds one motion sensor's settings and keeps a mode byte in step with the lightSensorMode and
 * lightSensorEnable fields: bit 0x01 flags PIR, and bit 0x04 or 0x20 picks the light-sensor mode.
 * setMode decodes a received byte into those fields. setLightSensorEnable and setLightSensorMode
 * rewrite the byte from them, so the two sides agree whichever was changed last. Time, sensitivity
 * and lux fields come from a MotionSensorTable row, and toDetailString resolves names through
 * BltcLights for debug output.
 */
package tw.com.alvovik.light.model;

import tw.com.alvovik.light.DataBase.MotionSensorTable;
import tw.com.alvovik.light.util.BltcDebug;

public class BltcMotionSensor {
    public final static int EVENT_TIME_30_SECOND = 30;
    public final static int EVENT_TIME_1_MINUTE = 60;
    public final static int EVENT_TIME_2_MINUTE = 120;

    public final static int REPORT_TIME = 43200;
    public final static int BATTERY_REPORT_TIME = 43200;

    public int eventTime = EVENT_TIME_30_SECOND;
    public int sensitivity = SENSITIVITY_LOW;
    public static final int SENSITIVITY_HIGH = 10;
    public static final int SENSITIVITY_MIDDLE = 25;
    public static final int SENSITIVITY_LOW = 50;

    public final static LightSensorMode DEFAULT_LIGHT_SENSOR_MODE = LightSensorMode.TIMER;

    /**
     * Bit 0x01 is PIR and bits 0x02 to 0x20 are rebuilt from the light-sensor fields; the PIR and
     * light-sensor setters keep all other bits, while setMode replaces the whole byte.
     */
    private byte mMode;
    /**
     * 最終會轉換成 byte{mMode}
     */
    private LightSensorMode lightSensorMode = DEFAULT_LIGHT_SENSOR_MODE;
    private boolean lightSensorEnable = false;

    public int luxOn = 4;     //light sensor用
    public int luxOff = 7;
    public int targetAddress = 0xffff;

    public int meshAddress;
    //TIMER mode用到
    public int hourOn;
    public int minuteOn;
    public int hourOff;
    public int minuteOff;

    public BltcMotionSensor() {
    }

    /**
     * Copies the stored settings only; mMode, targetAddress and the light-sensor fields keep their
     * defaults until setMode loads a mode byte.
     */
    public BltcMotionSensor(MotionSensorTable table) {
        meshAddress = table.meshAddress;
        eventTime = table.keepOnDuration;
        sensitivity = table.sensitivity;

        hourOn = table.startHour;
        minuteOn = table.startMinute;
        hourOff = table.stopHour;
        minuteOff = table.stopMinute;

        luxOn = table.luxOn;
        luxOff = table.luxOff;
    }

    /**
     * Stores the raw byte and derives the fields from it; the event bit 0x04 is tested first, so
     * 0x24 yields LIGHT_SENSOR_EVENT, and with neither bit, e.g. 0x01, only lightSensorEnable
     * turns false while lightSensorMode keeps its previous value.
     */
    public void setMode(byte mode) {
        this.mMode = mode;
        int eventMask = mMode & 0xff & LightSensorMode.LIGHT_SENSOR_EVENT.getValue();
        int timerMask = mMode & 0xff & LightSensorMode.TIMER.getValue();
        if (eventMask != 0x00) {
            lightSensorMode = LightSensorMode.LIGHT_SENSOR_EVENT;
            lightSensorEnable = true;
        } else if (timerMask != 0) {
            lightSensorMode = LightSensorMode.TIMER;
            lightSensorEnable = true;
        } else {
            lightSensorEnable = false;
        }
        BltcDebug.DbgLog(getClass().getSimpleName()
                , "setMode,mode=0x" + Integer.toHexString(mode & 0xff).toUpperCase() + ",lightSensorMode," + lightSensorEnable + "," + lightSensorMode.name()
        );
    }

    public byte getMode() {
        return mMode;
    }

    public void setPirEnable(boolean enable) {
        if (enable) {
            mMode |= 0x01;
        } else {
            // Clears only bit 0x01, e.g. 0x21 becomes 0x20.
            mMode &= (byte) 0xfe;
        }
    }

    public boolean getPirEnable() {
        return (byte) (mMode & 0x01) != 0;
    }

    /**
     * Flips bit 0x01 and returns the new state, so two calls restore the original.
     */
    public boolean togglePirEnable() {
        mMode ^= 0x01;
        return getPirEnable();
    }

    public void setLightSensorEnable(boolean enable) {
        lightSensorEnable = enable;
        updateModeByLightSensorSetting();
    }

    //LIGHT,TIMER互斥
    private void updateModeByLightSensorSetting() {
        // Clears bits 0x02 to 0x20 (mask 0x3E) but keeps PIR bit 0x01, then sets only the selected
        // mode's bit; e.g. 0x25 with TIMER enabled becomes 0x21, and with lightSensorEnable false
        // becomes 0x01.
        mMode &= ~ ((byte) 0x02 | (byte) 0x04 | (byte) 0x08 | (byte) 0x10 | (byte) 0x20);
        if (lightSensorEnable) {
            mMode = (byte) (mMode | lightSensorMode.getValue());
        }
    }

    public boolean getLightSensorEnable() {
        return lightSensorEnable;
    }

    public void setLightSensorMode(LightSensorMode lightSensorMode) {
        // While the light sensor is disabled this only records the mode; its bit is written once
        // lightSensorEnable turns true.
        this.lightSensorMode = lightSensorMode;
        updateModeByLightSensorSetting();
    }

    public LightSensorMode getLightSensorMode() {
        return lightSensorMode;
    }

    /**
     * Looks up both meshAddress and targetAddress in BltcLights, so the text depends on that
     * registry's current contents; an unregistered sensor prints a blank name.
     */
    public String toDetailString() {
        StringBuilder s = new StringBuilder();
        BltcLight tail = BltcLights.getInstance().getByMeshAddress(meshAddress);
        s.append((tail == null ? " " : tail.name) + ",meshAddr=" + meshAddress);
        tail = BltcLights.getInstance().getByMeshAddress(targetAddress);
        if (tail != null)
            s.append("\n target is " + tail.name + ":" + targetAddress);
        else
            s.append("\n no target");
        s.append("\n mMode=0x" + Integer.toHexString(mMode & 0xff));
        if (getPirEnable())
            s.append(",PIR enable");

        if (getLightSensorEnable())
            s.append(",LightSensorMode=" + lightSensorMode.name());
        s.append("\n EventTime=" + eventTime + ",sensitivity=" + sensitivity
        )
                .append("\n ON " + hourOn + ":" + minuteOn + ",Off " + hourOff + ":" + minuteOff)
                .append("\n LuxOn=" + luxOn + ",luxOff=" + luxOff);

        return s.toString();
    }

    /**
     * 紀綠 mMode 感應LightSensor的事件
     */

    public enum LightSensorMode {
        LIGHT_SENSOR_EVENT(0X04),//Event
        TIMER(0X20); //CycleEvent

        private final int value;

        private LightSensorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Matches a raw value exactly, so a combined byte like 0x24 or any unlisted value returns
         * null.
         */
        public static LightSensorMode valueOf(int toSearch) {
            for (LightSensorMode val : values()) {
                if (toSearch == val.getValue()) {
                    return val;
                }
            }

            return null;
        }

    }

}
