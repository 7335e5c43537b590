/*
 * Sets key 2 of a four-key wall switch. After a swipe, the second page shows Group1 and Group2 on
 * keys 1 and 2. Key 2's page picks the first light and the On function. Saving shows the complete
 * screen and returns to the grid.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static tw.com.alvovik.light.MeshFixture.text;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.R;

/** The four-key wall switch's key 2 gets the lamp and On; the commit passes. */
@RunWith(RobolectricTestRunner.class)
public class FourKeySwitchJobTest extends AccessoryScreens {
    @Test
    public void keyTwoGetsTheLampAndOn() throws Exception {
        // The ninth field, 121, is the mesh address and gives the tile name Dev121. The second
        // field, 38, is looked up by getLightType. open long-presses that tile before the swipe.
        swipeLeft(open(grid("02:4C:00:00:00:79  38  1  V1.2  4  0x67  Smart_1234  1234  121  workMode=4  20=0201800002028000"), "Dev121"));
        Activity two = phone.run(1500);
        assertEquals(WsSettingTwoActivity.class, two.getClass());
        View key1 = two.findViewById(R.id.ws_4key_button_setting1), key2 = two.findViewById(R.id.ws_4key_button_setting2);
        assertEquals("Group1", text(key1, R.id.item_ws_button_setting_target));
        assertEquals("Group2", text(key2, R.id.item_ws_button_setting_target));
        two.findViewById(R.id.ws_4key_button_setting2_click_layout).performClick();
        Activity button = phone.run(100);
        tap(button, R.id.ws_setting_select_button_two_button, R.id.button_raduis_right);
        phone.run(100).findViewById(R.id.select_target_type_light_text).performClick();
        // pickFirst taps grid item 0 and confirms it. The test expects that item to be the lamp
        // grid always puts first, at mesh address 33, shown as Dev33.
        pickFirst(phone.run(100), R.id.select_target_grid_list, R.id.select_target_two_button);
        assertEquals(button, phone.run(200));
        button.findViewById(R.id.ws_setting_select_button_function_setting_on_text).performClick();
        tap(button, R.id.ws_setting_select_button_two_button, R.id.button_raduis_left);
        assertEquals(two, phone.run(200));
        assertEquals("Dev33", text(key2, R.id.item_ws_button_setting_target));
        two.findViewById(R.id.ws_setting_save_button).performClick();
        // The save must reach the complete screen within 1.5 s and the grid 1 s later.
        assertEquals(WsSettingCompleteActivity.class, phone.run(1500).getClass());
        assertEquals(BltcGridLightListActivity.class, phone.run(1000).getClass());
    }
}
