/*
 * Registry of relay boxes behind one lazily created instance; the private constructor forces use
 * of getInstance, and each list access locks the list itself so adds, removes and lookups from
 * different threads don't interleave.
 */
package tw.com.alvovik.light.model;

import java.util.ArrayList;

public class BltcRelayBoxes {
    private String TAG = this.getClass().getSimpleName();
    private static volatile BltcRelayBoxes INSTANCE;

    private ArrayList<BltcRelayBox> mRelayBoxes = new ArrayList<>();

    private BltcRelayBoxes() {
    }

    /**
     * Double-checked creation: the volatile field lets the unlocked first check skip locking once
     * the instance exists, and the lock taken is the BltcLights class object.
     */
    public static BltcRelayBoxes getInstance() {
        if (INSTANCE == null) {
            synchronized (BltcLights.class) {
                if (INSTANCE == null)
                    INSTANCE = new BltcRelayBoxes();
            }
        }
        return INSTANCE;
    }

    public void add(BltcRelayBox relayBox) {
        synchronized (mRelayBoxes) {
            mRelayBoxes.add(relayBox);
        }
    }

    public void remove(BltcRelayBox relayBox) {
        synchronized (mRelayBoxes) {
            mRelayBoxes.remove(relayBox);
        }
    }

    /**
     * Returns the first non-null box whose ownerAddress matches, or null; the scan holds the list
     * lock so a concurrent add or remove can't disturb the iteration.
     */
    public BltcRelayBox getByOwnerAddr(int ownerAddr) {
        synchronized (mRelayBoxes) {
            for (BltcRelayBox relayBox : mRelayBoxes) {
                if (relayBox != null)
                    if (relayBox.ownerAddress == ownerAddr)
                        return relayBox;
            }
        }
        return null;
    }
}
