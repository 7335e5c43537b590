/*
 * Walks a group's settings page: brightness and colour temperature sliders, a group scene that is
 * added, applied and deleted, a rename, and member changes. Each step is checked against what
 * three lamps report. Lamps 1 and 2 start in group 0x8001 and lamp 3 outside it. So lamp 3's
 * unchanged 100s prove commands went to the group only, and lamp 3 is later the one added.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshFixture.*;

import android.app.Activity;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroups;

/** A group's brightness, CT, scenes, name and members. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingJobTest {
    @Test
    @Config(qualifiers = "w411dp-h1400dp")
    public void controlAGroupItsScenesAndMembers() throws Exception {
        Phone phone = grid(new int[]{1, 2}, "groups=8001", "groups=8001", "");
        phone.current().findViewById(R.id.image_group).performClick();
        RecyclerView tiles = phone.run(500).findViewById(R.id.list_group);
        tiles.getChildAt(0).performLongClick();
        Activity settings = phone.run(1000);
        assertTrue(settings instanceof BltcGroupSettingV2Activity);

        slide(settings.findViewById(R.id.seek_bar_brightness), 0.3f);
        slide(settings.findViewById(R.id.seek_bar_color_temperature), 0.8f);
        phone.run(300);
        // The slider at 0.3 gives brightness 32 and at 0.8 gives colour temperature 83 on both
        // members, while lamp 3 keeps 100.
        assertEquals(Arrays.asList(32, 32, 100), Arrays.asList(device(1).brightness, device(2).brightness, device(3).brightness));
        assertEquals(Arrays.asList(83, 83, 100), Arrays.asList(device(1).colorTemperature, device(2).colorTemperature, device(3).colorTemperature));

        // a group scene: added at 32 %, applied after a change, deleted
        settings.findViewById(R.id.icon_scene_add).performClick();
        positive(phone);
        settings.findViewById(R.id.button_raduis_left).performClick();
        // until waits at most 15 s, so the assert repeats the condition in case the wait ran out.
        phone.until(() -> device(1).scenes.containsKey(10) && device(2).scenes.containsKey(10), 15000);
        assertTrue(device(1).scenes.containsKey(10) && device(2).scenes.containsKey(10));
        slide(settings.findViewById(R.id.seek_bar_brightness), 0.8f);
        phone.run(300);
        settings.findViewById(R.id.icon_scene_1).performClick();
        phone.run(300);
        // After brightness was moved to 0.8, the scene tap must bring both members back to the
        // stored 32.
        assertEquals(Arrays.asList(32, 32, 100), Arrays.asList(device(1).brightness, device(2).brightness, device(3).brightness));
        settings.findViewById(R.id.icon_scene_1).performLongClick();
        phone.run(300);
        settings.findViewById(R.id.image_group_name_edit).performClick();
        enter(phone, "Party"); // renamed, then removed unsaved
        settings.findViewById(R.id.button_raduis_right).performClick();
        phone.until(() -> !device(1).scenes.containsKey(10) && !device(2).scenes.containsKey(10), 10000);
        // Both members must have lost scene 10 once the right button confirms the removal.
        assertFalse(device(1).scenes.containsKey(10) || device(2).scenes.containsKey(10));

        settings.findViewById(R.id.image_group_name_edit).performClick();
        enter(phone, "Hall");
        assertEquals("Hall", text(settings, R.id.text_group_name));

        // Lamp2 leaves, Lamp3 joins; a member's menu opens its own settings
        RecyclerView members = settings.findViewById(R.id.list_members);
        // Row 1 is lamp 2. After the confirm it must report no groups, and the add screen then
        // offers the two lamps outside the group, index 1 being lamp 3.
        members.getChildAt(1).findViewById(R.id.image_item_remove).performClick();
        positive(phone);
        phone.until(() -> device(2).groups.isEmpty(), 10000);
        assertTrue(device(2).groups.isEmpty());
        settings.findViewById(R.id.image_add_member_light).performClick();
        Activity add = phone.run(500);
        GridView lamps = add.findViewById(R.id.grid_list_light);
        assertEquals(2, lamps.getAdapter().getCount());
        tap(lamps, 1);
        add.findViewById(R.id.button_raduis_left).performClick();
        assertEquals(settings, phone.until(() -> phone.current() == settings, 15000));
        assertEquals(Arrays.asList(0x8001), device(3).groups);
        // The renamed group Hall must list members 1 and 3 in address order.
        assertEquals(Arrays.asList(1, 3), BltcGroups.getInstance().get("Hall").getMembersAddresses());
        members.getChildAt(0).findViewById(R.id.image_item_menu).performClick();
        assertTrue(phone.run(3000) instanceof BltcGroupMemberSettingActivity);
    }
}
