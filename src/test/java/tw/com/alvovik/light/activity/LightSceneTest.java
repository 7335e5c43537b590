/*
 * Works the scene screen of one lamp at mesh address 1, which starts with a single night scene
 * named "Scene1". A new scene passes the same empty and duplicate name checks as a light, is
 * coloured, and is saved to the device as scene id 2. The fixture keeps each device's scenes as
 * byte arrays keyed by id. Each step builds on the last: the saved scene is applied, edited and
 * removed, and the night scene survives a remove. Reopening the screen at the end shows what the
 * lamp's stored scenes bring back.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshFixture.text;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;

/** A light's scenes: add with name checks, apply, edit, delete; the night scene stays. */
@RunWith(RobolectricTestRunner.class)
public class LightSceneTest {
    @Test
    public void addApplyEditDeleteAndTheNightSceneStays() throws Exception {
        Phone phone = MeshFixture.lamps("02:4C:00:00:01:01 4 1");
        Activity grid = phone.current();
        Activity s = MeshFixture.hold(phone, grid, 1);
        assertEquals("Scene1", text(s, R.id.text_scene_name_night));

        s.findViewById(R.id.icon_scene_add).performClick();
        // Empty and already used names each get their own dialog title. The add icon is clicked
        // again before each try.
        assertEquals(s.getString(R.string.scene_name_empty_title), MeshFixture.text(MeshFixture.enter(phone, ""), R.id.dialog_bltc_title));
        s.findViewById(R.id.icon_scene_add).performClick();
        assertEquals(s.getString(R.string.scene_name_duplicate_title), MeshFixture.text(MeshFixture.enter(phone, "Scene1"), R.id.dialog_bltc_title));
        s.findViewById(R.id.icon_scene_add).performClick();
        assertNull(MeshFixture.enter(phone, "Reading"));
        // Blue is picked, and the left round button saves the scene.
        s.findViewById(R.id.image_blue).performClick();
        s.findViewById(R.id.button_raduis_left).performClick(); // save
        phone.run(300);
        // In the id-2 bytes, index 2 holds red and index 4 holds blue, so a blue pick gives 0 and
        // 0xFF there.
        assertEquals(0, MeshFixture.device(1).scenes.get(2)[2]); // id 2: R 0, B ff
        assertEquals((byte) 0xFF, MeshFixture.device(1).scenes.get(2)[4]);

        // Red is picked but not saved. Applying slot 1 still sets the device colour to 0x0000FF,
        // the saved blue, so applying uses the stored scene rather than the current pick.
        s.findViewById(R.id.image_red).performClick();
        s.findViewById(R.id.icon_scene_1).performClick(); // apply
        phone.run(500);
        assertEquals(0x0000FF, MeshFixture.device(1).color);

        s.findViewById(R.id.icon_scene_1).performLongClick(); // edit
        phone.run(500);
        s.findViewById(R.id.image_green).performClick();
        s.findViewById(R.id.button_raduis_left).performClick();
        phone.run(300);
        // After editing with green, index 3 of the id-2 bytes becomes 0xFF.
        assertEquals((byte) 0xFF, MeshFixture.device(1).scenes.get(2)[3]);

        s.findViewById(R.id.icon_scene_night).performLongClick();
        phone.run(500);
        // Remove on the night scene leaves id 1 on the device and its name on screen.
        s.findViewById(R.id.button_raduis_right).performClick(); // the night scene is not removed
        phone.run(300);
        assertTrue(MeshFixture.device(1).scenes.containsKey(1));
        assertEquals("Scene1", text(s, R.id.text_scene_name_night));

        s.findViewById(R.id.icon_scene_1).performLongClick();
        phone.run(500);
        s.findViewById(R.id.image_edit_light).performClick();
        // The rename is not saved before removal, and the remove still clears id 2.
        assertNull(MeshFixture.enter(phone, "Party")); // renamed, then removed unsaved
        s.findViewById(R.id.button_raduis_right).performClick(); // remove
        phone.run(300);
        assertFalse(MeshFixture.device(1).scenes.containsKey(2));
        // A scene added after the remove takes id 2 again: the reopened screen shows "Dinner" in
        // slot 1, and id 2 is back on the device.
        s.findViewById(R.id.icon_scene_add).performClick();
        assertNull(MeshFixture.enter(phone, "Dinner"));
        s.findViewById(R.id.button_raduis_left).performClick();
        phone.run(300);

        phone.back();
        s = MeshFixture.hold(phone, grid, 1); // reopened: the lamp's scenes
        assertEquals("Scene1", text(s, R.id.text_scene_name_night));
        assertEquals("Dinner", text(s, R.id.text_scene_name_1));
        assertTrue(MeshFixture.device(1).scenes.containsKey(2));
    }
}
