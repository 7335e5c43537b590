/*
 * Checks the repeater edit screen, which a long hold on the repeater's tile opens directly. The
 * Bluetooth icon is checked first, while the mesh is still reached through lamp 1. Rename, about
 * and removal then run against the repeater at mesh address 2.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mesh.Device;
import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcLights;

/** A repeater: its Bluetooth icon links through it; rename, about and remove. */
@RunWith(RobolectricTestRunner.class)
public class LightRepeaterTest {
    @Test
    public void bluetoothIconLinksThroughItRenameAboutAndRemove() throws Exception {
        Phone phone = MeshFixture.lamps("02:4C:00:00:01:01 4 1", "02:4C:00:00:01:10 16 2");
        Activity grid = phone.current();
        // The mesh is reached through lamp 1 before the switch, so the later asserts show a real
        // change.
        assertEquals(1, MeshFixture.mesh.node().meshAddress);
        Activity edit = MeshFixture.hold(phone, grid, 2);
        assertTrue(edit instanceof RepeaterEditActivity);
        edit.findViewById(R.id.image_bluetooth2).performClick();
        // The icon returns to the same grid activity within 5 seconds. Both the fixture's mesh
        // node and the app's connected device are then the repeater.
        assertEquals(grid, phone.run(5000));
        assertEquals(2, MeshFixture.mesh.node().meshAddress);
        assertEquals(2, TelinkLightApplication.getApp().getConnectDevice().meshAddress);

        // The edit screen closed on the switch, so it is held open again.
        edit = MeshFixture.hold(phone, grid, 2);
        MeshFixture.item(phone, edit, R.string.light_edit_rename);
        assertNull(MeshFixture.enter(phone, "Hall repeater"));
        assertEquals("Hall repeater", BltcLights.getInstance().getByMeshAddress(2).name);
        Activity about = MeshFixture.item(phone, edit, R.string.about_device);
        phone.run(2000);
        // The about screen reports the type "Repeater" rather than a light type.
        assertEquals("Repeater", MeshFixture.text(about, R.id.textDeviceType));
        assertEquals("V0.L", MeshFixture.text(about, R.id.textFwVer));

        phone.back();
        // Removal here uses the triac_remove_prefix menu item. A single confirmation resets the
        // device to the factory name and drops it from the list.
        MeshFixture.item(phone, edit, R.string.triac_remove_prefix);
        MeshFixture.positive(phone);
        assertEquals(Device.FACTORY_NAME, MeshFixture.device(2).meshName);
        assertNull(BltcLights.getInstance().getByMeshAddress(2));
    }
}
