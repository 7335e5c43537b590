/*
 * Creates, reorders, switches and deletes groups from the group list. Lamps 1 and 2 start in no
 * group, and lamp 3 already reports eight groups. So Group2 takes lamps 1 and 2, while lamp 3 is
 * refused with a message naming it. The group is then dragged to the front, tapped, and deleted
 * together with the timers aimed at it.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshFixture.*;

import android.app.Activity;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcGroupsIconDraggableGridAdapter;
import tw.com.alvovik.light.model.BltcTimers;

/** Create a group of two lamps (a third in 8 groups refused), tap it, delete it. */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobTest {
    @Test
    public void createAGroupOfTwoLampsTapItAndDeleteIt() throws Exception {
        Phone phone = grid(new int[0], "", "", "groups=8009,800A,800B,800C,800D,800E,800F,8010"); // G1 (0x8001): empty
        phone.current().findViewById(R.id.image_group).performClick();
        phone.run(300).findViewById(R.id.image_group_add).performClick();
        Activity add = phone.run(300);
        positive(phone); // the name offered: Group2 at 0x8002
        GridView lamps = add.findViewById(R.id.grid_list_light);
        // Each lamp tap sends its command before the left button commits, so sent already holds
        // both expected strings.
        for (int i = 0; i < 3; i++) tap(lamps, i);
        assertTrue(sent.containsAll(Arrays.asList("F4 0001 06 03 08 08 00 00 00 00 00 00", "F4 0002 06 03 08 08 00 00 00 00 00 00")));
        add.findViewById(R.id.button_raduis_left).performClick();
        phone.until(() -> Phone.dialog().contains("Lamp3"), 15000);
        assertTrue(message(), message().contains("Lamp3")); // in 8 groups already: refused
        positive(phone);
        Activity list = phone.run(500);
        assertTrue(list instanceof BltcGroupListActivity);
        assertEquals(Arrays.asList(1, 2), BltcGroups.getInstance().get("Group2").getMembersAddresses());
        assertEquals(Arrays.asList(0x8002), device(1).groups);
        // Lamp 3 is left with exactly its eight groups.
        assertEquals(8, device(3).groups.size());

        // dragged to the front and saved, then a tap switches the whole group
        RecyclerView tiles = list.findViewById(R.id.list_group);
        list.findViewById(R.id.image_edit_light).performClick();
        // onMoveItem(1, 0) moves the second tile, Group2, to the front as a drag would. Saving
        // then gives Group2 sort 1 and G1 sort 2.
        WrapperAdapterUtils.findWrappedAdapter(tiles.getAdapter(), BltcGroupsIconDraggableGridAdapter.class).onMoveItem(1, 0);
        list.findViewById(R.id.image_save).performClick();
        phone.run(1000);
        assertEquals(1, BltcGroups.getInstance().get("Group2").sort);
        assertEquals(2, BltcGroups.getInstance().get("G1").sort);
        // The front tile is now Group2, so the tap turns lamps 1 and 2 off while lamp 3, outside
        // the group, stays on.
        tiles.getChildAt(0).performClick();
        phone.run(500);
        assertFalse(device(1).on || device(2).on);
        assertTrue(device(3).on);

        for (String name : new String[]{"Morning", "Evening"}) {
            // The timers are made directly in the model and aimed at Group2's address 0x8002.
            BltcTimers.BltcTimer timer = BltcTimers.getInstance().createBltcTimer(name);
            timer.targetMeshAddr = 0x8002;
            BltcTimers.getInstance().add(timer);
        }
        list.findViewById(R.id.image_group_remove).performClick();
        Activity remove = phone.run(300);
        tap(remove.findViewById(R.id.grid_list_group), 0);
        remove.findViewById(R.id.button_raduis_left).performClick();
        // One group left means only G1 remains. The wait also covers lamp 2's groups emptying, the
        // check that comes last.
        phone.until(() -> BltcGroups.getInstance().size() == 1 && device(2).groups.isEmpty(), 15000);
        assertEquals(1, BltcGroups.getInstance().size());
        assertTrue(device(1).groups.isEmpty() && device(2).groups.isEmpty());
        assertEquals(0, BltcTimers.getInstance().getTargetTimerCount(0x8002)); // both of its timers go with it
    }
}
