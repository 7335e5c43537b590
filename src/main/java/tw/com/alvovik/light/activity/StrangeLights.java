/*
 * Keeps one process-wide list of BltcLight objects, reached through a lazily created singleton,
 * with lookup by position, mesh address or MAC address. Address lookups scan in insertion order
 * and return the first match or null, and isExist turns that into a boolean. Only the creation of
 * the instance is synchronized; the list operations are not.
 */
package tw.com.alvovik.light.activity;

import java.util.ArrayList;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class StrangeLights {
    private ArrayList<BltcLight> strangers = new ArrayList<>();
    public static final String TAG = StrangeLights.class.getSimpleName();

    private static StrangeLights INSTANCE;
    /**
     * Creates the instance on the first call. The second check inside the lock keeps two threads
     * that race past the first check from each building one.
     */
    public static StrangeLights getInstance(){
        if(INSTANCE==null){
            synchronized (StrangeLights.class){
                if(INSTANCE==null){
                    INSTANCE = new StrangeLights();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Duplicates are not rejected. Adding the same light twice leaves two entries, and the lookups
     * return the earlier one. A null light throws when the log line reads its MAC address.
     */
    public void add(BltcLight light) {
        strangers.add(light);
        BltcDebug.DbgLog(TAG, "add,mac="+light.macAddress+",size()="+size());
    }

    public BltcLight get(int position) {
        return strangers.get(position);
    }

    /**
     * Removes by index and throws for an index outside 0..size()-1. The overload below removes the
     * first entry that equals the given light.
     */
    public void remove(int position) {
        strangers.remove(position);
    }

    public void remove(BltcLight light) {
        strangers.remove(light);
    }

    public void clear() {
        strangers.clear();
    }

    public int size() {
        return strangers.size();
    }

    /**
     * Linear scan, so with N strangers a miss costs N comparisons and returns null.
     */
    public BltcLight getByMeshAddress(final int meshAddress) {
        for (BltcLight light : strangers) {
            if (light.meshAddress == meshAddress)
                return light;
        }
        return null;
    }

    public BltcLight getByMacAddress(final String macAddress) {
        for (BltcLight light : strangers) {
            if (BltcUtil.isMacMatch(light.macAddress, macAddress))
                return light;
        }
        return null;
    }

    public boolean isExist(int meshAddress) {
        BltcLight stranger = getByMeshAddress(meshAddress);
        return stranger != null;
    }

    public boolean isExist(String macAddress) {
        BltcLight stranger = getByMacAddress(macAddress);
        return stranger != null;
    }
}
