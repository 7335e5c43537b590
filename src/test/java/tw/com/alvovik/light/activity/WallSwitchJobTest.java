/*
 * End-to-end test of setting up a sleeping wall switch from the grid. The test opens the first
 * setting screen, swipes to the guide and waits until the second setting screen appears. It then
 * picks a lamp as the target, saves and returns to the grid. Its helpers come from
 * AccessoryScreens.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static tw.com.alvovik.light.MeshFixture.text;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.R;

/** A sleeping wall switch is waited for, then gets a lamp as its target. */
@RunWith(RobolectricTestRunner.class)
public class WallSwitchJobTest extends AccessoryScreens {
    @Test
    public void sleepingSwitchIsAwaitedThenTargetsTheLamp() throws Exception {
        Activity one = open(grid("02:4C:00:00:00:78  20  1  V1.2  4  0x67  Smart_1234  1234  120  sleep=3  target=0180000000000000"), "Dev120");
        assertEquals(SwitchSettingOneActivity.class, one.getClass());
        assertEquals(SwitchGuideActivity.class, swipeLeft(one).getClass());
        // The second screen is expected only after the wait given to phone.run.
        Activity two = phone.run(4000);
        assertEquals(SwitchSettingTwoActivity.class, two.getClass());
        assertEquals("Target: Group1", text(two, R.id.textTargetName));
        // The right button opens the target choice. The light list is picked there and its first
        // entry chosen, which returns to the same screen.
        tap(two, R.id.twoButtonBarSwitchSettingTwo, R.id.button_raduis_right);
        phone.run(100).findViewById(R.id.textLight).performClick();
        pickFirst(phone.run(100), R.id.gridTarget, R.id.twoButtonBarMotionSettingTwo);
        assertEquals(two, phone.run(100));
        assertEquals("Target: Dev33", text(two, R.id.textTargetName));
        // The left button saves, passing through the complete screen back to the grid.
        tap(two, R.id.twoButtonBarSwitchSettingTwo, R.id.button_raduis_left);
        assertEquals(SwitchSettingCompleteActivity.class, phone.run(1000).getClass());
        assertEquals(BltcGridLightListActivity.class, phone.run(1000).getClass());
    }
}
