/*
 * Keeps a process-wide list of BltcAdapterMicrowave entries keyed by mesh address, reached through
 * a lazily created singleton. The list is static, so every instance shares it, and add, lookup and
 * removal all work on it without locking.
 */
package tw.com.alvovik.light.model;

import java.util.ArrayList;

public class BltcAdapterMicrowaves {
    private static final String TAG = BltcLights.class.getSimpleName();
    private static ArrayList<BltcAdapterMicrowave> mAdapterMicrowaves = new ArrayList<BltcAdapterMicrowave>();
    private static volatile BltcAdapterMicrowaves INSTANCE;

    public static BltcAdapterMicrowaves getInstance() {
        if (INSTANCE == null) {
            synchronized (BltcMotionSensors.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BltcAdapterMicrowaves();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Duplicates are not checked, so a second entry with the same mesh address is appended and
     * lookups return the earlier one.
     */
    public void add(BltcAdapterMicrowave adapterMicroWave) {
        this.mAdapterMicrowaves.add(adapterMicroWave);
    }

    public int size() {
        return mAdapterMicrowaves.size();
    }

    public BltcAdapterMicrowave get(int index) {
        return mAdapterMicrowaves.get(index);
    }

    public BltcAdapterMicrowave getByMeshAddress(int meshAddress) {
        for (int i = 0; i < mAdapterMicrowaves.size(); i++) {
            BltcAdapterMicrowave microwave = mAdapterMicrowaves.get(i);
            if (microwave != null) {
                if (microwave.meshAddress == meshAddress)
                    return microwave;
            }
        }
        return null;
    }

    public boolean isExist(int meshAddress) {
        return getByMeshAddress(meshAddress) != null;
    }

    /**
     * Removes only the first match. With no match the lookup gives null, and
     * ArrayList.remove(null) then drops a null element if the list holds one.
     */
    public void removeByMeshAddress(int meshAddress) {
        BltcAdapterMicrowave microwave = getByMeshAddress(meshAddress);
        mAdapterMicrowaves.remove(microwave);
    }
}
