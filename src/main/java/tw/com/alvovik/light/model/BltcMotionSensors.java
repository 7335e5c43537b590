/*
 * Keeps a process-wide list of motion sensors, reached through a lazily created getInstance
 * object, with lookups by list index or mesh address.
 */
package tw.com.alvovik.light.model;

import java.util.ArrayList;

public class BltcMotionSensors {
    private static final String TAG = BltcLights.class.getSimpleName();
    /**
     * Static, so every instance of this class shares the same sensors.
     */
    private static ArrayList<BltcMotionSensor> mMotionSensors = new ArrayList<>();
    private static volatile BltcMotionSensors INSTANCE;

    public static BltcMotionSensors getInstance() {
        if (INSTANCE == null) {
            synchronized (BltcMotionSensors.class) {
                if (INSTANCE == null)
                    INSTANCE = new BltcMotionSensors();
            }
        }
        return INSTANCE;
    }


    public void add(BltcMotionSensor sensor) {
        mMotionSensors.add(sensor);
    }

    public int size() {
        return mMotionSensors.size();
    }

    public BltcMotionSensor get(int index) {
        return mMotionSensors.get(index);
    }

    /**
     * Linear scan that skips null entries and returns the first sensor whose meshAddress matches;
     * returns null when none match, which isExist turns into false.
     */
    public BltcMotionSensor getByMeshAddress(int meshAddr) {
        for (int i = 0; i < mMotionSensors.size(); i++) {
            BltcMotionSensor s = mMotionSensors.get(i);
            if (s != null && s.meshAddress == meshAddr)
                return s;
        }
        return null;
    }

    public boolean isExist(int meshAddr) {
        return getByMeshAddress(meshAddr) != null;
    }

    public void removeByMeshAddress(int meshAddr) {
        // Only the first sensor with that address is removed; with no match the lookup's null is
        // passed to ArrayList.remove.
        BltcMotionSensor touchPanel = getByMeshAddress(meshAddr);
        mMotionSensors.remove(touchPanel);
    }


}
