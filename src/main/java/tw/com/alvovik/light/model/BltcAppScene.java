/*
 * Pairs a scene name with its numeric id; scenes sort by ascending id.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;

public class BltcAppScene implements Serializable, Comparable<BltcAppScene> {
    public String name;
    public int id;
    public BltcAppScene(String name, int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String toString() {
        return "AppScene,name=" + name + ",id=0x" + Integer.toHexString(id);
    }

    /**
     * True when id modulo 8 is 1, e.g. ids 1, 9 and 0x11.
     */
    public boolean isNightAppScene() {
        return (id % 8) == 1;
    }

    @Override
    public int compareTo(BltcAppScene scene) {
        return Integer.compare(id, scene.id);
    }
}
