/*
 * End-to-end Robolectric tests of changing a dimmer's working mode through the screens on a
 * simulated phone. The first test walks a strip from the grid through its setting, edit and mode
 * screens and picks three channels. It then checks the stored mode, the cleared timers and group
 * membership, and that the mode holds when the light is reopened. The second test confirms a new
 * mode that no device acknowledges, then checks the warning and that the mode, scenes and screen
 * are left as they were.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;

/** A dimmer's working mode is read, and changed only when the device confirms it. */
@RunWith(RobolectricTestRunner.class)
public class TriacModeTest {
    @Test
    public void stripReadsItsModeThenThreeChannelsClearsItsDataAndReturnsToTheGrid() throws Exception {
        Phone phone = MeshFixture.joined("31 20 workMode=5 groups=8001");
        BltcLight strip = MeshFixture.light(20, BltcLight.LightType.Strip);
        MeshFixture.timer(strip, "Wake");
        MeshFixture.group(0x8001, "G1", 20);
        Activity grid = MeshFixture.grid(phone, 8000, strip);
        MeshFixture.tile(grid, "L20").performLongClick();
        // Each phone.run call is given a time in milliseconds and returns the activity then in
        // front, which is checked as the next screen.
        Activity setting = phone.run(1000);
        assertTrue(setting instanceof TriacSettingActivity);
        // Before the change the setting screen shows the colour picker.
        assertNotNull(setting.findViewById(R.id.color_picker));
        setting.findViewById(R.id.image_edit_light).performClick();
        Activity edit = phone.run(300);
        MeshFixture.item(edit, R.string.triac_set_mode);
        MeshFixture.positive();
        Activity select = phone.run(300);
        assertTrue(select instanceof StripModeSelectActivity);
        // The three-channel tile leads to mode 12 below, and the bar's left button confirms it.
        select.findViewById(R.id.layout_3ch).performClick();
        select.findViewById(R.id.button_raduis_left).performClick();
        assertTrue(phone.run(500) instanceof TriacCompleteActivity);
        assertTrue(phone.run(1000) instanceof BltcGridLightListActivity);
        assertEquals(12, BltcLights.getInstance().getByMeshAddress(20).mTriacMode);
        // The change also removed the strip's timer and its membership of group 0x8001.
        assertTrue(BltcTimers.getTimersOfTarget(20).isEmpty());
        assertEquals(0, BltcGroups.getInstance().getByMeshAddress(0x8001).getMemberSize());
        // Reopening the light from the grid shows the new mode was kept.
        MeshFixture.tile(phone.current(), "L20").performLongClick();
        assertTrue(phone.run(1000) instanceof TriacSettingActivity);
        assertEquals(12, BltcLights.getInstance().getByMeshAddress(20).mTriacMode);
    }

    @Test
    public void aModeNobodyConfirmsWarnsAndKeepsTheData() throws Exception {
        Phone phone = MeshFixture.joined();
        BltcLight triac = TriacModeRulesTest.known(70, BltcLight.LightType.Triac0_10V, 2);
        TriacModeSelectActivity select = TriacModeRulesTest.open(TriacModeSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TriacModeSelectActivity.class).putExtra("meshAddress", 70));
        select.findViewById(R.id.layoutBR).performClick();
        select.findViewById(R.id.button_raduis_left).performClick();
        // Lets 110 seconds pass with no device confirming the change.
        phone.run(110_000);
        // The warning is the disconnect message formatted with the light's name.
        assertEquals(String.format(select.getString(R.string.triac_remove_disconnect_warning_message), "L70"),
                MeshFixture.message());
        // The stored mode 2 and the light's one app scene stay, and no other screen is started.
        assertEquals(2, triac.mTriacMode);
        assertEquals(1, triac.appScenes.size());
        assertNull(shadowOf(select).getNextStartedActivity());
    }
}
