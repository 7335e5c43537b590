/*
 * Presents one motion sensor's settings to a screen. setMeshAddr binds the presenter to a sensor
 * record found by mesh address, or creates one, and the other getters and setters read and write
 * that record's fields. While nothing is bound, most of them return 0, false, an empty string or
 * the default mode. Lux thresholds are clamped into limits computed once in the constructor and
 * kept at least a fixed gap apart. setCallback registers an inner listener with the mesh command
 * singleton so that online-status changes for the bound address reach the caller, and
 * clearCallback or finalize unregisters it.
 */
package tw.com.alvovik.light.activity;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcMotionSensors;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class PresenterMotion {
    private final String TAG= "PresenterMotion";
    /**
     * Bound sensor record, null until setMeshAddr runs. getMesAddress and the inner listener read
     * it without a null check, so a sensor must be bound before they are used.
     */
    private BltcMotionSensor mMotion;
    private Callback mCallback;
    /**
     * Limits set by initLuxLimit. luxOn is kept in [luxOnMini, luxOnMax] and luxOff in
     * [luxOffMini, luxOffMax], and the lux setters keep luxOff at least luxGap above luxOn.
     */
    private int luxGap, luxOnMax, luxOnMini,
            luxOffMax, luxOffMini;

    /**
     * Receives only the online status of the bound sensor; the actionId, type and knob flag
     * reported to the inner listener are dropped.
     */
    public interface Callback {
        void onlineStatusChanged(ConnectionStatus status);
    }

    /**
     * Compares every reported address with the bound sensor's address and forwards only matches to
     * the stored callback, if one is set.
     */
    private BltcMeshCommand.OnlineStatusListener onlineStatusListener= new BltcMeshCommand.OnlineStatusListener() {
        @Override
        public void onlineStatusChanged(int meshAddress, ConnectionStatus status, int actionId, BltcLight.LightType type, boolean isKnob) {
            if (meshAddress == mMotion.meshAddress) {
                if (mCallback != null) {
                    mCallback.onlineStatusChanged(status);
                }
            }
        }
    };

    public PresenterMotion() {
        initLuxLimit();
    }

    /**
     * If MOTION_LUX_ON_MAX were 100 and MOTION_LUX_OFF_MAX 120, luxOn would range over 3..97 and
     * luxOff over 6..120. The on maximum is lowered by the gap so that luxOff can still sit above
     * it, and luxOffMini is luxOnMini plus the gap for the same reason.
     */
    private void initLuxLimit() {
        int luxOnMaxSource= BltcUtil.getIntegerResource(R.integer.MOTION_LUX_ON_MAX);
        int luxOffMaxSource= BltcUtil.getIntegerResource(R.integer.MOTION_LUX_OFF_MAX);
        luxGap= 3;
        luxOnMax= luxOnMaxSource - luxGap;
        luxOnMini= luxGap;
        luxOffMax= luxOffMaxSource;
        luxOffMini= luxOnMini + luxGap;
    }

    /**
     * Reuses the registry record for this address when there is one. Otherwise it creates a record
     * with that address and adds it to the registry only when the light has the Motion type, so
     * for other types the edits stay in this presenter. The light must exist in BltcLights,
     * because its type is read without a null check.
     */
    public void setMeshAddr(int meshAddr) {
        BltcLight light= BltcLights.getInstance().getByMeshAddress(meshAddr);
        boolean isSensor;
        if (light.type == BltcLight.LightType.Motion) {
            isSensor= true;
        } else {
            isSensor= false;
        }

        mMotion= BltcMotionSensors.getInstance().getByMeshAddress(meshAddr);
        if (mMotion == null) {
            mMotion= new BltcMotionSensor();
            mMotion.meshAddress= meshAddr;
            if (isSensor) {
                BltcMotionSensors.getInstance().add(mMotion);
            }
        }
    }

    public int getMesAddress() {
        return mMotion.meshAddress;
    }

    public String getName() {
        if (mMotion == null) return "";
        BltcLight light= BltcLights.getInstance().getByMeshAddress(mMotion.meshAddress);
        if (light != null && light.name != null) {
            return light.name;
        }
        return "";
    }

    /**
     * Resolves the target address by range. Negative values and values above 0xFFFF give an empty
     * name, and addresses below 0x8000 are looked up as lights. 0xFFFF gives the all-targets
     * string, and 0x8000..0xFFFE are looked up as groups, falling back to the group default name.
     * For example, 0x8003 with no named group returns getGroupDefaultName(0x8003).
     */
    public String getTargetName() {
        if (mMotion == null) return "";
        if (mMotion.targetAddress < 0) {
            return "";
        } else if (mMotion.targetAddress > 0xFFFF) {
            return "";
        } else if (mMotion.targetAddress < 0x8000) {
            BltcLight light= BltcLights.getInstance().getByMeshAddress(mMotion.targetAddress);
            if (light != null && light.name != null) {
                return light.name;
            }
            return "";
        } else if (mMotion.targetAddress == 0xFFFF) {
            return BltcUtil.getStringResource(R.string.target_name_of_all);
        } else {
            BltcGroup group= BltcGroups.getInstance().getByMeshAddress(mMotion.targetAddress);
            if (group != null && group.name != null) {
                return group.name;
            }
            return BltcGroups.getInstance().getGroupDefaultName(mMotion.targetAddress);
        }
    }

    public boolean getMotionSensorEnable() {
        if (mMotion == null) return false;
        return mMotion.getPirEnable();
    }

    public void setEnableMotionSensor(Boolean b) {
        BltcDebug.DbgLog(TAG, "setEnableMotionSensor," + b);
        if (mMotion == null) {
            return;
        }
        mMotion.setPirEnable(b);
    }

    /**
     * Returns the state after the toggle by reading it back from the record.
     */
    public boolean toggleEnableMotion() {
        if (mMotion == null) {
            return false;
        }
        mMotion.togglePirEnable();
        return mMotion.getPirEnable();
    }

    public boolean getLightSensorEnable() {
        if (mMotion == null) return false;
        return mMotion.getLightSensorEnable();
    }

    public void setLightSensorEnable(boolean b) {
        BltcDebug.DbgLog(TAG, "setLightSensorEnable," + b);
        if (mMotion == null) {
            return;
        }
        mMotion.setLightSensorEnable(b);
    }

    /**
     * Computes the flipped value itself and returns it rather than reading it back.
     */
    public boolean toggleEnableLight() {
        if (mMotion == null) {
            return false;
        }
        boolean newState= !mMotion.getLightSensorEnable();
        mMotion.setLightSensorEnable(newState);
        return newState;
    }

    public void setLightSensorMode(BltcMotionSensor.LightSensorMode mode) {
        if (mMotion == null) {
            return;
        }
        mMotion.setLightSensorMode(mode);
    }

    public BltcMotionSensor.LightSensorMode getLightSensorMode() {
        if (mMotion == null) return BltcMotionSensor.DEFAULT_LIGHT_SENSOR_MODE;
        return mMotion.getLightSensorMode();
    }

    public void setTargetAddress(int target) {
        if (mMotion == null) {
            return;
        }
        mMotion.targetAddress= target;
    }

    public int getTargetAddress() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.targetAddress;
    }

    public void setKeepOnDuration(int time) {
        if (mMotion == null) {
            return;
        }
        mMotion.eventTime= time;
    }

    public int getKeepOnDuration() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.eventTime;
    }

    public void setSensitivity(int sensitivity) {
        if (mMotion == null) {
            return;
        }
        mMotion.sensitivity= sensitivity;
    }

    public int getSensitivity() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.sensitivity;
    }

    public int getOnHour() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.hourOn;
    }

    public int getOnMinute() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.minuteOn;
    }

    public int getOffHour() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.hourOff;
    }

    public int getOffMinute() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.minuteOff;
    }

    public void setOnHour(int val) {
        if (mMotion == null) {
            return;
        }
        mMotion.hourOn= val;
    }

    public void setOnMinute(int val) {
        if (mMotion == null) {
            return;
        }
        mMotion.minuteOn= val;
    }

    public void setOffHour(int val) {
        if (mMotion == null) {
            return;
        }
        mMotion.hourOff= val;
    }

    public void setOffMinute(int val) {
        if (mMotion == null) {
            return;
        }
        mMotion.minuteOff= val;
    }

    public int getLuxOn() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.luxOn;
    }

    public int getLuxOff() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.luxOff;
    }

    /**
     * Clamps the value to the on range, then raises luxOff if it ends up less than luxGap above
     * luxOn. With luxOnMini 3, a val of 1 becomes luxOn 3; a luxOff of 4 is then only 1 above it,
     * so luxOff becomes 6.
     */
    public void setLuxOn(int val) {
        if (mMotion == null) {
            return;
        }
        int newLux= (val < luxOnMini) ? luxOnMini : val;
        mMotion.luxOn= (newLux > luxOnMax) ? luxOnMax : newLux;

        if (mMotion.luxOff - mMotion.luxOn < luxGap) {
            mMotion.luxOff= mMotion.luxOn + luxGap;
        }
        BltcDebug.DbgLog(TAG, "setLuxOn, originalLux=" + val + ",luxOn=" + mMotion.luxOn + ",luxOff=" + mMotion.luxOff);
    }

    /**
     * Mirrors setLuxOn: clamps the value to the off range, then lowers luxOn if the gap falls
     * below luxGap. A val of 2 rises to luxOffMini 6, and a luxOn of 5 is then lowered to 3.
     */
    public void setLuxOff(int val) {
        if (mMotion == null) {
            return;
        }
        int newLux= (val < luxOffMini) ? luxOffMini : val;
        mMotion.luxOff= (newLux > luxOffMax) ? luxOffMax : newLux;

        if (mMotion.luxOff - mMotion.luxOn < luxGap) {
            mMotion.luxOn = mMotion.luxOff - luxGap;
        }
        BltcDebug.DbgLog(TAG, "setLuxOff, originalLux=" + val + ",luxOn=" + mMotion.luxOn + ",luxOff=" + mMotion.luxOff);
    }

    /**
     * Passing null acts as clearCallback. Otherwise the callback is stored and the same inner
     * listener object is registered with the mesh command singleton.
     */
    public void setCallback(Callback callback) {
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
     * Unregisters the inner listener at finalization if a callback is still stored.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mCallback != null) {
            clearCallback();
        }
        super.finalize();
    }
}
