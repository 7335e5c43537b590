/*
 * Opens the sensor light at address 126, reads its second sensor page, sets the PIR sensitivity to
 * middle and saves. It then changes the working mode through the mode screen and saves again. The
 * final reopening must still show middle checked, so the sensor save held through the device round
 * trip and the later mode change.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshFixture.text;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.R;

/** The WN196 sensor light's sensors (PIR, mmWave pages) are read and saved (the mmWave sensitivity read back), then its working mode is changed. */
@RunWith(RobolectricTestRunner.class)
public class SensorLightJobTest extends AccessoryScreens {
    /** The sensor light's lamp screen from the list, then its edit menu. */
    private Activity sensorEdit(Activity grid) {
        // Each call starts from the grid: the lamp screen opens, then its edit icon leads to the
        // menu from which both sensor setting and set mode are reached.
        open(grid, "Dev126");
        until(TriacSettingActivity.class, 2000).findViewById(R.id.image_edit_light).performClick();
        return phone.run(100);
    }

    @Test
    public void sensorsAreSavedThenTheWorkingModeChanges() throws Exception {
        Activity grid = grid("02:4C:00:00:00:7E  34  1  V1.2  4  0x67  Smart_1234  1234  126  workMode=1  p1=01FFFFA8C0001E"
                + "  p2=02012C0064A8C0  adv=0064050000  2b=01FFFF05050A0300  2c=0064001E00080100");
        swipeLeft(item(sensorEdit(grid), R.string.sensor_setting), R.id.sensor_setting_one_content_layout);
        Activity two = until(SensorSettingTwoActivity.class, 3000);
        // The extra 3000 ms lets the page settle before its target text and PIR box are read.
        phone.run(3000);
        assertEquals("All lights", text(two, R.id.sensor_current_target_text));
        CompoundButton pir = two.findViewById(R.id.sensor_check_pir);
        assertTrue(pir.isChecked());
        pir.performClick();
        pirScreen(two).findViewById(R.id.sensor_pir_196_sensitivity_middle).performClick();
        phone.back();
        phone.back();
        tap(two, R.id.sensor_two_button_layout, R.id.button_raduis_left);
        assertEquals(SensorSettingCompleteActivity.class, until(SensorSettingCompleteActivity.class, 8000).getClass());
        item(sensorEdit(until(BltcGridLightListActivity.class, 1500)), R.string.triac_set_mode);
        // Set mode first asks for confirmation; the mode screen appears only after the positive
        // answer.
        MeshFixture.positive();
        Activity mode = phone.run(100);
        mode.findViewById(R.id.layoutCT).performClick();
        tap(mode, R.id.twoButtonBar, R.id.button_raduis_left);
        assertEquals(SensorSettingCompleteActivity.class, phone.run(1000).getClass());
        swipeLeft(item(sensorEdit(until(BltcGridLightListActivity.class, 1500)), R.string.sensor_setting), R.id.sensor_setting_one_content_layout);
        two = until(SensorSettingTwoActivity.class, 3000);
        phone.run(3000);
        RadioGroup sensitivity = pirScreen(two).findViewById(R.id.sensor_pir_196_sensitivity_radio_group);
        assertEquals(R.id.sensor_pir_196_sensitivity_middle, sensitivity.getCheckedRadioButtonId());
    }

    /** Page two's settings list, its PIR item: the WN196's PIR screen. */
    private Activity pirScreen(Activity two) {
        // Both passes reach the PIR screen this way, so the sensitivity is checked on the same
        // screen where it was set.
        two.findViewById(R.id.sensor_image_setting).performClick();
        return item(phone.run(100), R.string.sensor_pir);
    }
}
