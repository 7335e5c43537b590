package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;

/** J15: a dimmer's working mode is read, and changed only when the device confirms it. */
@RunWith(RobolectricTestRunner.class)
public class TriacModeTest {
    @Test
    public void stripReadsItsModeThenThreeChannelsClearsItsDataAndReturnsToTheGrid() throws Exception {
        Phone phone = Joined.devices("31 20 workMode=5 groups=8001");
        BltcLight strip = Joined.light(20, BltcLight.LightType.Strip);
        Joined.timer(strip, "Wake");
        Joined.group(0x8001, "G1", 20);
        Activity grid = Joined.grid(phone, strip);
        Joined.tile(grid, "L20").performLongClick();
        Activity setting = phone.run(1000);
        assertTrue(setting instanceof TriacSettingActivity);
        assertNotNull(setting.findViewById(R.id.color_picker));
        setting.findViewById(R.id.image_edit_light).performClick();
        Activity edit = phone.run(300);
        Joined.item(edit, R.string.triac_set_mode);
        Joined.positive();
        Activity select = phone.run(300);
        assertTrue(select instanceof StripModeSelectActivity);
        select.findViewById(R.id.layout_3ch).performClick();
        select.findViewById(R.id.button_raduis_left).performClick();
        assertTrue(phone.run(500) instanceof TriacCompleteActivity);
        assertTrue(phone.run(1000) instanceof BltcGridLightListActivity);
        assertEquals(12, BltcLights.getInstance().getByMeshAddress(20).mTriacMode);
        assertTrue(BltcTimers.getTimersOfTarget(20).isEmpty());
        assertEquals(0, BltcGroups.getInstance().getByMeshAddress(0x8001).getMemberSize());
        Joined.tile(phone.current(), "L20").performLongClick();
        assertTrue(phone.run(1000) instanceof TriacSettingActivity);
        assertEquals(12, BltcLights.getInstance().getByMeshAddress(20).mTriacMode);
    }

    @Test
    public void aModeNobodyConfirmsWarnsAndKeepsTheData() throws Exception {
        Phone phone = Joined.devices();
        BltcLight triac = TriacModeRulesTest.known(70, BltcLight.LightType.Triac0_10V, 2);
        TriacModeSelectActivity select = TriacModeRulesTest.open(TriacModeSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TriacModeSelectActivity.class).putExtra("meshAddress", 70));
        select.findViewById(R.id.layoutBR).performClick();
        select.findViewById(R.id.button_raduis_left).performClick();
        phone.run(110_000);
        assertEquals(String.format(select.getString(R.string.triac_remove_disconnect_warning_message), "L70"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_message)).getText().toString());
        assertEquals(2, triac.mTriacMode);
        assertEquals(1, triac.appScenes.size());
        assertNull(shadowOf(select).getNextStartedActivity());
    }
}
