/*
 * Holds two string keys: one for a device address, one for a target type.
 */
package tw.com.alvovik.light.model;

public class Constant {

    public static final String EXTRA_DEVICE_ADDRESS = "BltcExtraDeviceAddress";
    public static final String EXTRA_TARGET_TYPE = "BltcTargetType";
}
