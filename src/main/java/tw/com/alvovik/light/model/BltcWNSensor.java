/*
 * Holds the settings of one wireless sensor node, identified by its mesh address: event time,
 * several sensitivity values, report intervals, lux and limit values, tuning numbers and the
 * target address it acts on. The raw mode byte mMode and the decoded pair of sensorMode and
 * lightSensorEnable are derived from each other by setMode and setLightSensorMode. toDetailString
 * looks up this node and its target in the BltcLights registry to build a multi-line debug
 * summary.
 */
package tw.com.alvovik.light.model;

import tw.com.alvovik.light.util.BltcDebug;

/**
 * Callers read and write the public fields directly, while the mode byte is set through setMode or
 * setLightSensorMode.
 */
public class BltcWNSensor {

    /**
     * LIGHT_SENSOR_NONE = none,
     * LIGHT_SENSOR_AUTO_DIM = AutoDim，
     * LIGHT_SENSOR_PIR = PIR
     */
    public enum SensorMode {

        /**
         * Each mode is a single distinct bit, so setMode can test all three against one byte with
         * a mask.
         */
        LIGHT_SENSOR_PIR(0x01),
        LIGHT_SENSOR_AUTO_DIM(0x08),
        LIGHT_SENSOR_NONE(0X80);

        private final int value;

        SensorMode(int value) {
            this.value = value;
        }

        /**
         * Matches the exact int, not a bit test. A byte with several mode bits, such as 0x09,
         * therefore returns null; decode such bytes with setMode instead.
         */
        public static SensorMode valueOf(int value) {
            for (SensorMode type : SensorMode.values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    public static final int EVENT_TIME_30_SECOND    = 0x1E;
    public static final int EVENT_TIME_1_MINUTE    = 0x3C;
    public static final int EVENT_TIME_2_MINUTE    = 0x78;

    /**
     * The scales run in different directions: in both the SENSITIVITY and TRIGGER sets HIGH holds
     * the smallest number, while in the PRESENCE set HIGH holds the largest.
     */
    public static final int SENSITIVITY_LOW     = 0X23;
    public static final int SENSITIVITY_MIDDLE  = 0x19;
    public static final int SENSITIVITY_HIGH    = 0x0A;

    public static final int PRESENCE_SENSITIVITY_LOW = 0x05;
    public static final int PRESENCE_SENSITIVITY_MIDDLE = 0x0A;
    public static final int PRESENCE_SENSITIVITY_HIGH = 0x0F;

    public static final int TRIGGER_SENSITIVITY_LOW = 0x5A;
    public static final int TRIGGER_SENSITIVITY_MIDDLE = 0x46;
    public static final int TRIGGER_SENSITIVITY_HIGH = 0x32;

    public static final int REPORT_TIME = 3;

    public static final int BATTERY_REPORT_TIME = 43200;

    public static final SensorMode DEFAULT_LIGHT_SENSOR_MODE = SensorMode.LIGHT_SENSOR_NONE;

    public int eventTime = EVENT_TIME_30_SECOND;
    public int sensitivity = SENSITIVITY_LOW;
    //偵測回報時間
    public int reportTime = REPORT_TIME;
    //電池回報時間
    public int batteryReportTime = BATTERY_REPORT_TIME;
    //Motion事件LUX值
    public int pirEventLux;
    public int meshAddress;
    public int actionId;
    public int maxLimit;
    public int minLimit;
    /**
     * Keeps the whole byte as given, so getMode returns bits that setMode does not interpret as
     * well.
     */
    private byte mMode;
    private SensorMode sensorMode = DEFAULT_LIGHT_SENSOR_MODE;
    public boolean enable = false;
    private boolean lightSensorEnable = false;
    public boolean autoDailyMode = false;
    public boolean anyTime = true;
    public boolean optionBit3 = true;
    public boolean pirMode = false;

    public int triggerSensitivity = TRIGGER_SENSITIVITY_HIGH;

    /**
     * These defaults are plain literals, not the PRESENCE_SENSITIVITY constants above.
     */
    public int presenceSensitivity = 1;
    public int detectTime = 1;
    public int latency = 19;
    public int minRange = 2;
    public int maxRange = 60;
    public int rFGain = 150;
    public int hpf = 8;
    public boolean gatewayControl = false;
    public boolean notify = true;

    /**
     * 0xFFFF by default; toDetailString reports no target when no light in BltcLights has this
     * address.
     */
    public int targetAddress = 0xFFFF;

    /**
     * Masks the byte to 0..255 and tests the bits in priority order PIR, AUTO_DIM, NONE, and the
     * first set bit wins. For example, 0x89 has bits 0x80, 0x08 and 0x01 set, so it gives
     * LIGHT_SENSOR_PIR with lightSensorEnable true. A byte with none of the three bits, such as
     * 0x02, gives NONE with lightSensorEnable false. mMode keeps the full byte either way.
     */
    public void setMode(byte value){
        mMode = value;
        int pirMode = (mMode & 0x000000FF) & SensorMode.LIGHT_SENSOR_PIR.getValue();
        int autoDim = (mMode & 0x000000FF) & SensorMode.LIGHT_SENSOR_AUTO_DIM.getValue();
        int none = (mMode & 0x000000FF) & SensorMode.LIGHT_SENSOR_NONE.getValue();
        if(pirMode != 0){
            sensorMode = SensorMode.LIGHT_SENSOR_PIR;
            lightSensorEnable = true;
        }else if(autoDim != 0){
            sensorMode = SensorMode.LIGHT_SENSOR_AUTO_DIM;
            lightSensorEnable = true;
        }else if(none != 0){
            sensorMode = SensorMode.LIGHT_SENSOR_NONE;
            lightSensorEnable = false;
        }else{
            lightSensorEnable = false;
            sensorMode = SensorMode.LIGHT_SENSOR_NONE;
        }
        BltcDebug.DbgLog(getClass().getSimpleName(), "setMode,mode=0x" + Integer.toHexString(value&0xFF).toUpperCase() + ",sensorMode," + lightSensorEnable + "," + sensorMode.name());
    }

    public byte getMode(){
        return mMode;
    }

    /**
     * Changes only the flag; sensorMode and mMode stay as they are, so the flag can differ from
     * what setMode would derive.
     */
    public void setSensorEnable(boolean enable){
        this.lightSensorEnable = enable;
    }

    public boolean getLightSensorEnable(){
        return lightSensorEnable;
    }

    /**
     * Replaces the whole mode byte with the chosen mode's single bit, dropping any other bits.
     * Unlike setMode, it leaves lightSensorEnable untouched.
     */
    public void setLightSensorMode(SensorMode sensorMode) {
        this.sensorMode = sensorMode;
        mMode = (byte) sensorMode.getValue();
    }

    public SensorMode getLightSensorMode() {
        return sensorMode;
    }

    /**
     * The name falls back to a single space when no light in BltcLights has meshAddress.
     */
    public String toDetailString() {
        StringBuilder builder = new StringBuilder();
        BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
        String name = " ";
        if (light != null) {
            name = light.name;
        }
        builder.append(name + ",meshAddr=" + meshAddress);
        String information = "";
        // Reuses the variable for a second registry lookup, this time for the target address.
        light = BltcLights.getInstance().getByMeshAddress(targetAddress);
        if(light != null){
            information += "\n target is " + light.name + ":" + targetAddress;
        }else{
            information += "\n no target";
        }
        information += "\n mMode=0x" + Integer.toHexString(mMode & 0xFF);
        information += "SensorMode=" + sensorMode.name();
        information += "\n EventTime=" + eventTime + ",sensitivity=" + sensitivity + ",pirEventLux=" + pirEventLux;
        information += "\n MaxLimit=" + maxLimit + ",minLimit=" + minLimit;
        builder.append(information);
        return builder.toString();
    }
}
