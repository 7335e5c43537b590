/*
 * Plain data holder for a relay box's mode, owning light address and threshold settings, with isOn
 * reading its state from the owning light.
 */
package tw.com.alvovik.light.model;

import com.telink.bluetooth.light.ConnectionStatus;

public class BltcRelayBox {
    public final static int RELAY_MODE_SENSOR = 2;
    public final static int RELAY_MODE_LOCATION = 3;
    public final static int RELAY_MODE_MANUAL = 1;

    public int relayMode;
    public int ownerAddress;
    public int threshold;   //門檻值(觸發值)
    public int thresholdRange;  //門檻值相對的Range

    public boolean isOn() {
        // False when no light at ownerAddress is registered in BltcLights, otherwise whether that
        // light's status is ConnectionStatus.ON.
        BltcLight owner = BltcLights.getInstance().getByMeshAddress(ownerAddress);
        return (owner == null) ? false : owner.status == ConnectionStatus.ON;
    }
}
