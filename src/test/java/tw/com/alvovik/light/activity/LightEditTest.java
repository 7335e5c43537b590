/*
 * Drives the edit screen of the first of two stored lamps through the fixture's simulated phone:
 * renaming, changing the icon, reading device info and removing it. Every step works on the same
 * BltcLight object and the fixture's device at mesh address 1, so each assertion sees what the
 * earlier steps left. Removal comes last because it drops the light that the other steps read.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshFixture.text;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import mesh.Device;
import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.DevicesShape;

/** Rename, change icon, about and remove a light. */
@RunWith(RobolectricTestRunner.class)
public class LightEditTest {
    @Test
    public void renameRefusesEmptyAndDuplicateIconAboutAndRemoveKicksOut() throws Exception {
        Phone phone = MeshFixture.lamps("02:4C:00:00:01:01 4 1", "02:4C:00:00:01:02 2 2");
        Activity grid = phone.current();
        // Holding tile 1 opens a view with an edit icon; phone.run(300) then lets the edit screen
        // come up and returns it.
        MeshFixture.hold(phone, grid, 1).findViewById(R.id.image_edit_light).performClick();
        Activity edit = phone.run(300);
        BltcLight light = BltcLights.getInstance().getByMeshAddress(1);

        MeshFixture.item(phone, edit, R.string.light_edit_rename);
        // enter returns the dialog that follows the name entry, or null when the name is accepted.
        // An empty name gets the empty-name title and leaves the light's name unchanged.
        assertEquals(edit.getString(R.string.light_name_empty_title), MeshFixture.text(MeshFixture.enter(phone, ""), R.id.dialog_bltc_title));
        MeshFixture.item(phone, edit, R.string.light_edit_rename);
        // "Lamp2" is refused as a name already in use. The rename item has to be opened again
        // before each try, because a refused name ends the entry.
        assertEquals(edit.getString(R.string.light_name_duplicate_title), MeshFixture.text(MeshFixture.enter(phone, "Lamp2"), R.id.dialog_bltc_title));
        MeshFixture.item(phone, edit, R.string.light_edit_rename);
        // "Desk" is accepted with no dialog, and both the model and the screen title then show it.
        assertNull(MeshFixture.enter(phone, "Desk"));
        assertEquals("Desk", light.name);
        assertEquals("Desk", text(edit, R.id.text_group_name));

        MeshFixture.item(phone, edit, R.string.change_icon);
        GridView shapes = ShadowDialog.getLatestDialog().findViewById(R.id.gridSelect);
        // Tapping grid cell 2 stores the shape id for DevicesShape index 1, not 2.
        MeshFixture.tap(shapes, 2);
        MeshFixture.positive(phone);
        assertEquals(DevicesShape.getId(1), light.shapeId);

        light.macAddress = null; // as a light shared in without its MAC
        // With the MAC cleared, the about screen has to read the MAC from the device within about
        // 2 seconds and write it back into the model, alongside the firmware version and type.
        Activity about = MeshFixture.item(phone, edit, R.string.about_device);
        phone.run(2000);
        assertEquals("V0.L", text(about, R.id.textFwVer));
        assertEquals("RGBW", text(about, R.id.textDeviceType));
        assertEquals("02:4C:00:00:01:01", text(about, R.id.textMacAddr));
        assertEquals("02:4C:00:00:01:01", light.macAddress);

        phone.back();
        // Confirming removal resets the device to the factory mesh name and drops the light from
        // the list. Both happen before the second positive closes the "removed" notice.
        MeshFixture.item(phone, edit, R.string.light_edit_remove);
        MeshFixture.positive(phone); // confirm
        assertEquals(Device.FACTORY_NAME, MeshFixture.device(1).meshName);
        assertNull(BltcLights.getInstance().getByMeshAddress(1));
        MeshFixture.positive(phone); // "removed"
        // Closing the notice returns to the grid within 2 seconds, with only lamp 2 left.
        assertTrue(phone.run(2000) instanceof BltcGridLightListActivity);
        assertEquals(1, BltcLights.getInstance().size());
    }
}
