/*
 * Starts the app with two stored lights on the user mesh and lets the grid connect by itself. It
 * then moves the connection to the other light from that light's settings screen. Which light the
 * auto connect picks is not fixed, so the test reads the connected MAC and names the two tiles
 * from it. Highlight checks then show the connected tile marked and the other not, both before and
 * after the switch.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcLight;

/** The grid connects by itself (busy dialog, login, the connected tile highlighted); a light's bluetooth icon connects to it. */
@RunWith(RobolectricTestRunner.class)
public class MeshConnectTest {
    @Test
    public void autoConnectsThenConnectsDirectlyToTheChosenLight() throws Exception {
        MeshFixture.devices("02:4C:00:00:00:21 2 1 V0.L 4 0x67 Smart_qXsx 1234 1",
                "02:4C:00:00:00:42 4 1 V0.L 4 0x67 Smart_qXsx 1234 2");
        Phone phone = new Phone();
        MeshFixture.stored("1234", MeshFixture.light("Hall", "02:4C:00:00:00:21", BltcLight.LightType.CCT, 1),
                MeshFixture.light("Desk", "02:4C:00:00:00:42", BltcLight.LightType.RGBW, 2));
        phone.launch();
        // until waits up to 20 seconds of simulated time for the grid. The connecting dialog must
        // already be showing then, and it is gone 5 seconds later once the service has logged in.
        Activity grid = phone.until(() -> phone.current() instanceof BltcGridLightListActivity, 20000);
        assertTrue(Phone.dialog().contains(grid.getString(R.string.bluetooth_connecting)));
        phone.run(5000);
        assertEquals("", Phone.dialog());
        assertTrue(TelinkLightService.Instance().isLogin());
        String connected = TelinkLightApplication.getApp().getConnectDevice().macAddress;
        // hall names the tile of whichever light is connected, which need not be "Hall"; other is
        // the remaining tile.
        String hall = connected.equals("02:4C:00:00:00:21") ? "Hall" : "Desk", other = hall.equals("Hall") ? "Desk" : "Hall";
        assertTrue(MeshFixture.highlighted(MeshFixture.tile(grid, hall)));
        assertFalse(MeshFixture.highlighted(MeshFixture.tile(grid, other)));

        MeshFixture.tile(grid, other).performLongClick();
        assertTrue(phone.run(500) instanceof BltcLightSettingActivity);
        // Tapping the Bluetooth icon on the settings screen goes straight back to the grid, and
        // the new login completes within 6 seconds.
        assertEquals(grid, phone.tap("image_bluetooth"));
        phone.run(6000);
        assertTrue(TelinkLightService.Instance().isLogin());
        assertFalse(connected.equals(TelinkLightApplication.getApp().getConnectDevice().macAddress));
        assertTrue(MeshFixture.highlighted(MeshFixture.tile(grid, other)));
        assertFalse(MeshFixture.highlighted(MeshFixture.tile(grid, hall)));
    }
}
