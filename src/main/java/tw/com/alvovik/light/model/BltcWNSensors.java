/*
 * Keeps a process-wide list of BltcWNSensor objects behind a lazily created singleton, with add,
 * indexed access, and lookup or removal by mesh address. The list is a static field, so it is
 * shared however it is reached. add does not check for an existing sensor with the same address.
 * getByMeshAddress returns the first match and skips null entries, and isExist and
 * removeByMeshAddress both go through it.
 */
package tw.com.alvovik.light.model;

import java.util.ArrayList;

public class BltcWNSensors {

    private static final String TAG = BltcLights.class.getSimpleName();
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile BltcWNSensors INSTANCE = null;
    private static ArrayList<BltcWNSensor> mMotionSensors = new ArrayList<>();

    public static BltcWNSensors getInstance() {
        if (INSTANCE == null) {
            synchronized (BltcWNSensors.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BltcWNSensors();
                }
            }
        }
        return INSTANCE;
    }

    public void add(BltcWNSensor sensor) {
        mMotionSensors.add(sensor);
    }

    public int size() {
        return mMotionSensors.size();
    }
    public BltcWNSensor get(int position) {
        return mMotionSensors.get(position);
    }

    public BltcWNSensor getByMeshAddress(int address) {
        for (int index = 0; index < mMotionSensors.size(); index++) {
            BltcWNSensor sensor = mMotionSensors.get(index);
            if (sensor != null) {
                if (sensor.meshAddress == address) {
                    return sensor;
                }
            }
        }
        return null;
    }

    public boolean isExist(int address) {
        return getByMeshAddress(address) != null;
    }

    public void removeByMeshAddress(int address) {
        BltcWNSensor sensor = getByMeshAddress(address);
        mMotionSensors.remove(sensor);
    }
}
