/*
 * Describes one lighting scene, built with defaults or from a SceneTable row: colour, brightness,
 * colour temperature, a mode byte and a cycle time. Scenes sort by id, and the static helpers
 * convert between zero-based indexes and one-based scene ids.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;

import tw.com.alvovik.light.DataBase.SceneTable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcScene implements Serializable, Comparable<BltcScene> {
    public static final int NOT_USED = -1;
    public static final byte MODE_RGB = 0;
    /**
     * Cycle modes are the base mode with the high bit 0x80 set, e.g. MODE_CT 0x01 becomes
     * MODE_CT_CYCLE 0x81.
     */
    public static final byte MODE_RGB_CYCLE = (byte) 0x80;
    public static final byte MODE_CT = 1;
    public static final byte MODE_CT_CYCLE = (byte) 0x81;
    public static final byte MODE_BR = 2;
    public static final byte MODE_BR_CYCLE = (byte) 0x82;
    public static final byte MODE_5CH = 3;

    public static final byte MODE_CT_MOTOR = 4;
    public static final byte MODE_BR_MOTOR = 5;

    public static final int SCENE_FULL = -99;

    public int id;
    public int color = 0xFF808080;
    /**
     * Starts at the NOT_USED marker -1.
     */
    public int brightness = NOT_USED;
    public int colorTemperature = 50;
    public byte mode = MODE_RGB;
    /**
     * Read from the RGB_CYCLE_DEFAULT_SECOND integer resource on every construction, even when a
     * table row then overwrites it.
     */
    public int cycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);

    public BltcScene() {
    }

    public BltcScene(SceneTable table) {
        id = table.id;
        color = table.color;
        brightness = table.brightness;
        colorTemperature = table.colorTemperature;
        mode = table.getMode();
        cycleTime = table.cycleTime;
    }

    @Override
    public String toString() {
        String string = "scene id=" + Integer.toString(id);
        string += ",color=0x" + Integer.toHexString(color);
        string += ",brightness=" + Integer.toString(brightness);
        string += ",CT=" + Integer.toString(colorTemperature);
        // mode is a signed byte, so cycle modes print negative: MODE_CT_CYCLE 0x81 shows as -127.
        string += ",mMode=" + Integer.toString(mode);
        string += ",cycleTime=" + Integer.toString(cycleTime);
        return string;
    }

    @Override
    public int compareTo(BltcScene o) {
        // Ascending by id: id 2 against id 5 gives -3, placing it first.
        return id - o.id;
    }

    //index 對應 scene id
    public static int indexToSceneId(int index) {
        // Index 0 maps to scene id 1 and sceneIdToIndex reverses this, so scene ids start at 1.
        return index + 1;
    }

    public static int sceneIdToIndex(int sceneId) {
        return sceneId - 1;
    }

}
