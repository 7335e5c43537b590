/*
 * Opens a joined relay box from its grid tile and checks the screen against the values the device
 * was given: a threshold of 500 and the sensor box ticked. Switching the relay off must set the
 * lamp's status to OFF and clear the box. Choosing location mode and reopening must then show
 * location ticked and sensor no longer ticked, so the choice was kept.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.telink.bluetooth.light.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcRelayBoxes;

/** A relay box. */
@RunWith(RobolectricTestRunner.class)
public class RelayBoxTest {
    @Test
    public void relayOpensWithItsModeSwitchesOffAndKeepsLocationMode() throws Exception {
        Phone phone = MeshFixture.joined("17 22 relayMode=2 threshold=500 gap=10");
        Activity grid = MeshFixture.grid(phone, 8000, MeshFixture.light(22, BltcLight.LightType.Relay));
        MeshFixture.tile(grid, "L22").performLongClick();
        Activity relay = phone.run(1000);
        assertTrue(relay instanceof RelayBoxSettingActivity);
        assertEquals(500, BltcRelayBoxes.getInstance().getByOwnerAddr(22).threshold);
        assertTrue(((CheckBox) relay.findViewById(R.id.checkBoxSensor)).isChecked());
        CheckBox on = relay.findViewById(R.id.relay_box_on);
        assertTrue(on.isChecked());
        // The click toggles the relay; the 500 ms run lets the OFF status arrive before both the
        // lamp list and the checkbox are checked.
        on.performClick();
        phone.run(500);
        assertEquals(ConnectionStatus.OFF, BltcLights.getInstance().getByMeshAddress(22).status);
        assertFalse(on.isChecked());
        relay.findViewById(R.id.checkBoxLocation).performClick();
        phone.run(300);
        // Back must land on the grid; the box is then reopened from the current grid, so its
        // values come from saved state and not from the old screen.
        assertTrue(phone.back() instanceof BltcGridLightListActivity);
        MeshFixture.tile(phone.current(), "L22").performLongClick();
        relay = phone.run(1000);
        assertTrue(((CheckBox) relay.findViewById(R.id.checkBoxLocation)).isChecked());
        assertFalse(((CheckBox) relay.findViewById(R.id.checkBoxSensor)).isChecked());
    }
}
