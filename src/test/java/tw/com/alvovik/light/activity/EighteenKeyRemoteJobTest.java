/*
 * Edits key 1 of an 18-key remote. A long-press opens the first page and a swipe leads to the
 * second, which shows Group1. The picker's second group is chosen, and saving passes through the
 * complete screen back to the grid.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static tw.com.alvovik.light.MeshFixture.text;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.R;

/** Key 1 of the 18-key remote gets another group, still without a scene; the commit passes. */
@RunWith(RobolectricTestRunner.class)
public class EighteenKeyRemoteJobTest extends AccessoryScreens {
    @Test
    public void keyOneGetsAnotherGroup() throws Exception {
        // grid takes the ninth field, 123, as the mesh address and names the tile Dev123. The
        // whole line, f= and g= fields included, goes to MeshFixture.phone unchanged.
        Activity one = open(grid("02:4C:00:00:00:7B  28  1  V1.2  4  0x67  Smart_1234  1234  123  f=0200000000000000  g=0100000000000000"), "Dev123");
        assertEquals(XKeySettingOneActivity.class, one.getClass());
        swipeLeft(one);
        Activity two = phone.run(1500);
        assertEquals(XKeySettingTwoV2Activity.class, two.getClass());
        assertEquals("Group1", text(two, R.id.textTargetName));
        tap(two, R.id.twoButtonBarRemote, R.id.button_raduis_right);
        Activity pick = phone.run(100);
        GridView groups = pick.findViewById(R.id.gridRemoteTarget);
        // Index 1 is the second group, so the target becomes Group2. It has no scene, so the scene
        // text must read remote_scene_na.
        MeshFixture.tap(groups, 1);
        tap(pick, R.id.twoButtonBarRemote, R.id.button_raduis_left);
        assertEquals(two, phone.run(200));
        assertEquals("Group2", text(two, R.id.textTargetName));
        assertEquals(two.getString(R.string.remote_scene_na), text(two, R.id.textScene));
        tap(two, R.id.twoButtonBarRemote, R.id.button_raduis_left);
        assertEquals(XKeySettingCompleteActivity.class, phone.run(2000).getClass());
        assertEquals(BltcGridLightListActivity.class, phone.run(1000).getClass());
    }
}
