/*
 * Drives a motion sensor from the device list to its second settings page. There it points the
 * sensor at the first lamp of the target picker, picks the one-minute keep-on time and the light
 * sensor with a timer, and saves. Reopening the same sensor afterwards must show the chosen lamp
 * and the light checkbox ticked, so the values were written and read back rather than kept by the
 * screen.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshFixture.text;

import android.app.Activity;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.R;

/** The motion sensor gets the lamp, one minute on and the light sensor on a timer; it reads them back. */
@RunWith(RobolectricTestRunner.class)
public class MotionSensorJobTest extends AccessoryScreens {
    @Test
    public void targetKeepOnAndDayNightAreSavedAndReadBack() throws Exception {
        swipeLeft(open(grid("02:4C:00:00:00:7C  13  1  V1.2  4  0x67  Smart_1234  1234  124  p1=01FFFFA8C0001E  p2=02012C0064A8C0"), "Dev124"));
        Activity two = phone.run(1500);
        assertEquals(MotionSettingTwoActivity.class, two.getClass());
        assertEquals("All", text(two, R.id.textMotionTarget));
        // The right button of the bar leads to the target picker; picking its first entry and
        // confirming must bring back this same page, now naming Dev33.
        tap(two, R.id.twoButtonBarMotionSettingTwo, R.id.button_raduis_right);
        phone.run(100).findViewById(R.id.textLight).performClick();
        pickFirst(phone.run(100), R.id.gridTarget, R.id.twoButtonBarMotionSettingTwo);
        assertEquals(two, phone.run(200));
        assertEquals("Dev33", text(two, R.id.textMotionTarget));
        two.findViewById(R.id.imageSetting).performClick();
        Activity list = phone.run(100);
        item(list, R.string.motion_sensor_setting).findViewById(R.id.radioButton1Minute).performClick();
        phone.back();
        Activity dayNight = item(list, R.string.motion_day_and_night_setting);
        ((CompoundButton) dayNight.findViewById(R.id.checkBoxLight)).setChecked(true);
        dayNight.findViewById(R.id.radioButtonTime).performClick();
        phone.back();
        phone.back();
        // The two backs close the day-night screen and then the settings list; the page must be
        // the very same instance, so its chosen target was not lost on the way.
        assertEquals(two, phone.current());
        tap(two, R.id.twoButtonBarMotionSettingTwo, R.id.button_raduis_left);
        assertEquals(MotionSettingCompleteActivity.class, phone.run(2000).getClass());
        swipeLeft(open(phone.run(1000), "Dev124"));
        two = phone.run(1500);
        assertEquals("Dev33", text(two, R.id.textMotionTarget));
        assertTrue(((CompoundButton) two.findViewById(R.id.checkboxLight)).isChecked());
    }
}
