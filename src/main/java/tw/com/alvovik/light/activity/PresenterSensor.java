/*
 * Presents one WN sensor's settings to a screen: PIR, auto-dim, mmWave, lux thresholds, timings
 * and target. setMeshAddr binds a record from BltcWNSensors, or creates one, and derives the
 * pirEnable and autoDimEnable flags from its mode. setPirEnable and setAutoDimEnable then use
 * those flags to decide which mode, sensor enable and mmWave enable to write through the
 * single-field setters further down. Most getters and setters act on the bound record and return
 * defaults while none is bound. setCallback passes online-status changes for the bound address to
 * a caller through the mesh command singleton.
 */
package tw.com.alvovik.light.activity;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcWNSensor;
import tw.com.alvovik.light.model.BltcWNSensors;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class PresenterSensor {
    private final String TAG= "PresenterSensor";
    /**
     * Bound sensor record, null until setMeshAddr runs. getType, getMesAddress, setSensorEnable,
     * getSensorEnable, the actionId accessors, toString and the inner listener read it without a
     * null check, so they need a bound sensor.
     */
    private BltcWNSensor mSensor;
    /**
     * Typed as PresenterMotion.Callback, which setCallback also takes; the Callback interface
     * nested in this class is not referenced in this file.
     */
    private PresenterMotion.Callback mCallback;
    /**
     * Only one mode value is stored on the record. These flags remember whether the other option
     * should be restored when one of them is switched off.
     */
    private boolean pirEnable= false;
    private boolean autoDimEnable= false;

    public interface Callback {
        void onlineStatusChanged(ConnectionStatus status);
    }

    /**
     * Forwards online-status changes whose address equals the bound sensor's address to the stored
     * callback, if one is set.
     */
    private BltcMeshCommand.OnlineStatusListener onlineStatusListener= new BltcMeshCommand.OnlineStatusListener() {
        @Override
        public void onlineStatusChanged(int meshAddress, ConnectionStatus status, int actionId, BltcLight.LightType type, boolean isKnob) {
            if (meshAddress == mSensor.meshAddress) {
                if (mCallback != null) {
                    mCallback.onlineStatusChanged(status);
                }
            }
        }
    };

    public PresenterSensor() {
    }

    /**
     * Motion, WN198, WN196 and WN196_Out count as sensors, and a newly created record is added to
     * the registry only for these types. The light must exist, because its type is read without a
     * null check.
     */
    public void setMeshAddr(int meshAddr) {
        BltcLight light= BltcLights.getInstance().getByMeshAddress(meshAddr);
        boolean isSensor= false;
        BltcLight.LightType currentType= light.type;
        if (currentType == BltcLight.LightType.Motion
                || currentType == BltcLight.LightType.WN198
                || currentType == BltcLight.LightType.WN196
                || currentType == BltcLight.LightType.WN196_Out) {
            isSensor= true;
        }

        mSensor= BltcWNSensors.getInstance().getByMeshAddress(meshAddr);
        if (mSensor == null) {
            mSensor= new BltcWNSensor();
            mSensor.meshAddress= meshAddr;
            if (isSensor) {
                BltcWNSensors.getInstance().add(mSensor);
            }
        }
        // Both flags come from the one stored mode, so after binding at most one of them is true.
        pirEnable = mSensor.getLightSensorMode() == BltcWNSensor.SensorMode.LIGHT_SENSOR_PIR;
        autoDimEnable = mSensor.getLightSensorMode() == BltcWNSensor.SensorMode.LIGHT_SENSOR_AUTO_DIM;
    }

    public BltcLight.LightType getType() {
        return BltcLights.getInstance().getByMeshAddress(mSensor.meshAddress).type;
    }

    public int getMesAddress() {
        return mSensor.meshAddress;
    }

    public String getName() {
        if (mSensor == null) {
            return "";
        }
        BltcLight light= BltcLights.getInstance().getByMeshAddress(mSensor.meshAddress);
        if (light != null && light.name != null) {
            return light.name;
        }
        return "";
    }

    /**
     * Uses the same range split as the motion presenter, plus address 0, which maps to the sensor
     * N/A string. 0xFFFF uses the target_all string.
     */
    public String getTargetName() {
        if (mSensor == null) {
            return "";
        }
        BltcDebug.DbgLog(TAG, "getTargetName targetAddress: " + getTargetAddress());
        if (mSensor.targetAddress < 0) {
            return "";
        } else if (mSensor.targetAddress > 0xFFFF) {
            return "";
        } else if (mSensor.targetAddress == 0) {
            return BltcUtil.getStringResource(R.string.sensor_select_na);
        } else if (mSensor.targetAddress < 0x8000) {
            BltcLight light= BltcLights.getInstance().getByMeshAddress(mSensor.targetAddress);
            if (light != null && light.name != null) {
                return light.name;
            }
            return "";
        } else if (mSensor.targetAddress == 0xFFFF) {
            return BltcUtil.getStringResource(R.string.target_all);
        } else {
            BltcGroup group= BltcGroups.getInstance().getByMeshAddress(mSensor.targetAddress);
            if (group != null && group.name != null) {
                return group.name;
            }
            return BltcGroups.getInstance().getGroupDefaultName(mSensor.targetAddress);
        }
    }

    /**
     * PIR and auto-dim share one mode field. Enabling PIR switches the mode to PIR and turns on
     * both the light sensor and mmWave. Disabling always turns mmWave off; the mode returns to
     * AUTO_DIM when auto-dim is still on, else the sensor is switched off and the mode reset to NONE.
     */
    public void setPirEnable(boolean enable) {
        pirEnable = enable;
        if(enable){
            setLightSensorMode(BltcWNSensor.SensorMode.LIGHT_SENSOR_PIR);
            setSensorEnable(true);
            setSensorMMWaveEnable(true);
        }else {
            setSensorMMWaveEnable(false);
            if(!autoDimEnable){ // isEnable false 有機會時mode壓成0
                setSensorEnable(false);
                setLightSensorMode(BltcWNSensor.SensorMode.LIGHT_SENSOR_NONE);
                return;
            }
            setLightSensorMode(BltcWNSensor.SensorMode.LIGHT_SENSOR_AUTO_DIM);

        }
    }

    /**
     * Enabling auto-dim switches the mode to AUTO_DIM and turns mmWave off. Disabling restores PIR
     * mode with mmWave on when PIR is still on, else switches the sensor off and resets the mode
     * to NONE.
     */
    public void setAutoDimEnable(boolean enable) {
        autoDimEnable = enable;

        if(enable){
            setLightSensorMode(BltcWNSensor.SensorMode.LIGHT_SENSOR_AUTO_DIM);
            setSensorEnable(true);
            setSensorMMWaveEnable(false);
        }else {
            if(!pirEnable){
                setSensorEnable(false);
                setLightSensorMode(BltcWNSensor.SensorMode.LIGHT_SENSOR_NONE);
            } else {
                setLightSensorMode(BltcWNSensor.SensorMode.LIGHT_SENSOR_PIR);
                setSensorMMWaveEnable(true);
            }
        }

    }

    public void setLightSensorMode(BltcWNSensor.SensorMode mode) {
        if (mSensor == null) {
            return;
        }
        mSensor.setLightSensorMode(mode);
    }

    public BltcWNSensor.SensorMode getLightSensorMode() {
        if (mSensor == null) return BltcWNSensor.DEFAULT_LIGHT_SENSOR_MODE;
        return mSensor.getLightSensorMode();
    }

    public void setTargetAddress(int target) {
        BltcDebug.DbgLog(TAG, "setTargetAddress targetAddress: " + target);
        if (mSensor == null) {
            return;
        }
        mSensor.targetAddress= target;
    }

    public int getTargetAddress() {
        if (mSensor == null) {
            return 0;
        }
        BltcDebug.DbgLog(TAG, "getTargetAddress: " + mSensor.targetAddress);
        return mSensor.targetAddress;
    }

    /**
     * Writes eventTime, the same field that setLeaveTime writes, so each call replaces the other's
     * value.
     */
    public void setKeepOnDuration(int time) {
        BltcDebug.DbgLog(TAG, "setKeepOnDuration: " + time + ", mSensor: " + mSensor);
        if (mSensor == null) {
            return;
        }
        mSensor.eventTime = time;
    }

    public int getKeepOnDuration() {
        if (mSensor == null) {
            return 0;
        }
        return mSensor.eventTime;
    }

    public void setSensitivity(int sensitivity) {
        if (mSensor == null) {
            return;
        }
        mSensor.sensitivity= sensitivity;
    }

    public int getSensitivity() {
        if (mSensor == null) {
            return 0;
        }
        return mSensor.sensitivity;
    }

    public int getPirBrightnessThreshold() {
        if (mSensor == null) {
            return 0;
        }
        BltcDebug.DbgLog(TAG, "getPirBrightnessThreshold=" + mSensor.pirEventLux);
        return mSensor.pirEventLux;
    }

    /**
     * Turns the stored pair back into one threshold by averaging and clamping the result to
     * 50..2450. setAutoDimBrightThreshold(1000) stores 1050 and 950, which read back as 1000. An
     * input of 3000 is clamped to 2500, stored as 2550 and 2450, and reads back as 2450.
     */
    public int getAutoDimBrightThreshold() {
        if (mSensor == null) {
            return 0;
        }

        int center= (mSensor.maxLimit + mSensor.minLimit) / 2;
        if (center < 50) {
            center= 50;
        } else if (center > 2450) {
            center= 2450;
        }
        BltcDebug.DbgLog(TAG, "getAutoDimBrightThreshold=" + center);
        return center;
    }

    /**
     * Clamps the input to 0..2500 before storing it.
     */
    public void setPirBrightnessThreshold(int val) {
        if (mSensor == null) {
            return;
        }
        int newLux= (val < 0) ? 0 : val;
        newLux= (newLux > 2500) ? 2500 : newLux;
        mSensor.pirEventLux = newLux;
        BltcDebug.DbgLog(TAG, "setPirBrightnessThreshold, originalLux=" + val + ",mSensor.pirEventLux=" + mSensor.pirEventLux);
    }

    /**
     * Stores a band 50 either side of the clamped input. An input of 0 gives maxLimit 50 and
     * minLimit -50, and getAutoDimBrightThreshold then reports 50.
     */
    public void setAutoDimBrightThreshold(int val) {
        if (mSensor == null) {
            return;
        }
        int newLux= (val < 0) ? 0 : val;
        newLux= (newLux > 2500) ? 2500 : newLux;
        mSensor.maxLimit = newLux + 50;
        mSensor.minLimit = newLux - 50;
        BltcDebug.DbgLog(TAG, "setAutoDimBrightThreshold, originalLux=" + val + ",mSensor.maxLimit=" + mSensor.maxLimit + ",mSensor.minLimit=" + mSensor.minLimit);
    }


    public void setSensorEnable(boolean enable) {
        mSensor.setSensorEnable(enable);
    }

    public boolean getSensorEnable() {
        return mSensor.getLightSensorEnable();
    }

    public void setActionId(int actionId) {
        mSensor.actionId= actionId;
    }

    public int getActionId() {
        return mSensor.actionId;
    }

    /**
     * detectTime is also reset to 0 by setMMWaveDetectMode(false).
     */
    public void setEnterTime(int time) {
        if (mSensor == null) return;
        mSensor.detectTime= time;
    }

    public void setLeaveTime (int time) {
        if (mSensor == null) return;
        mSensor.eventTime= time;
    }

    public int getEnterTime() {
        if (mSensor == null) return 0;
        return mSensor.detectTime;
    }

    public int getLeaveTime() {
        if (mSensor == null) return 0;
        return mSensor.eventTime;
    }

    /**
     * mmWave on/off is stored in the record's enable field, which setPirEnable and
     * setAutoDimEnable switch alongside the mode.
     */
    public void setSensorMMWaveEnable(boolean enabled) {
        if (mSensor == null) return;
        mSensor.enable= enabled;
    }

    public boolean getSensorMMWaveEnable() {
        if (mSensor == null) return false;
        return mSensor.enable;
    }

    /**
     * Sets trigger and presence sensitivity as a pair: 90 pairs with 5 and 70 with 10. Any other
     * value, for example 60, is treated as 50 and paired with 15.
     */
    public void setMMWaveSensitivity(int sensitivity) {
        if (mSensor == null) return;
        switch (sensitivity) {
            case 90:
                mSensor.triggerSensitivity= 90;
                mSensor.presenceSensitivity= 5;
                break;
            case 70:
                mSensor.triggerSensitivity= 70;
                mSensor.presenceSensitivity= 10;
                break;
            case 50:
            default:
                mSensor.triggerSensitivity= 50;
                mSensor.presenceSensitivity= 15;
                break;
        }
    }

    /**
     * Defaults to 50, the value the setter's fallback branch uses.
     */
    public int getMMWaveSensitivity() {
        if (mSensor == null) return 50;
        return mSensor.triggerSensitivity;
    }

    /**
     * When exist is true, restores the presence sensitivity paired with the current trigger
     * sensitivity, using the same table as setMMWaveSensitivity. When false, sets presence
     * sensitivity to 1 and clears detectTime, the value getEnterTime reports.
     */
    public void setMMWaveDetectMode(boolean exist) {
        if (mSensor == null) return;

        if (exist) {
            switch (mSensor.triggerSensitivity) {
                case 90:
                    mSensor.presenceSensitivity= 5;
                    break;
                case 70:
                    mSensor.presenceSensitivity= 10;
                    break;
                case 50:
                default:
                    mSensor.presenceSensitivity= 15;
                    break;
            }
        } else {
            mSensor.presenceSensitivity= 1;
            mSensor.detectTime= 0;
        }
    }

    /**
     * Defaults to 1, the value that setMMWaveDetectMode(false) writes.
     */
    public int getPresenceSensitivity() {
        if (mSensor == null) return 1;
        return mSensor.presenceSensitivity;
    }

    /**
     * Passing null acts as clearCallback. Otherwise the callback is stored and the inner listener
     * is registered with the mesh command singleton.
     */
    public void setCallback(PresenterMotion.Callback callback) {
        if (callback == null) {
            clearCallback();
            return;
        }

        mCallback= callback;
        BltcMeshCommand.getInstance().addOnlineStatusListener(onlineStatusListener);
    }

    public void clearCallback() {
        mCallback= null;
        BltcMeshCommand.getInstance().removeOnlineStatusListener(onlineStatusListener);
    }

    /**
     * Removes the inner listener at finalization if a callback is still stored.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mCallback != null) {
            clearCallback();
        }
        super.finalize();
    }

    /**
     * Builds its text from the record's toDetailString, so a sensor must be bound.
     */
    @Override
    public String toString() {
        return "PresenterSensor{" +
                "mSensor=" + mSensor.toDetailString() +
                '}';
    }

}
