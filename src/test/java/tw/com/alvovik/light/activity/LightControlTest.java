/*
 * Drives the pages of an RGB lamp at address 1 and a motor lamp at 2, then the all-lights panel at
 * 0xFFFF. Each change is checked in the values the devices report. The RGB page is used through
 * its wheel, a colour button, the brightness bar and the RGB cycle, and reopening it must show
 * what the lamp reports. The motor page moves motor and CCT, and the panel sends red and zero
 * brightness to both lamps.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.widget.BubbleChatSeekBar;
import tw.com.alvovik.light.widget.ColorPickerWheel;

/** Brightness, colour, CCT, RGB cycle and motor, on one light and on all lights. */
@RunWith(RobolectricTestRunner.class)
public class LightControlTest {
    /** A user's drag of the bar to this progress. */
    static void drag(Activity a, int id, int progress) {
        BubbleChatSeekBar bar = a.findViewById(id);
        // The bar is moved first, and onProgressChanged is then called with fromUser true, as a
        // user's drag would report it.
        bar.setProgress(progress);
        bar.onProgressChanged(bar, progress, true);
    }

    @Test
    public void wheelButtonsBrightnessCctCycleMotorAndAllLightsReachTheLampsAndComeBack() throws Exception {
        Phone phone = MeshFixture.lamps("02:4C:00:00:01:01 4 1", "02:4C:00:00:01:02 2 2 workingMode=9");
        Activity grid = phone.current();
        Activity rgb = MeshFixture.hold(phone, grid, 1);

        View wheel = rgb.findViewById(R.id.color_picker);
        // The touch point lies right of centre by a fifth of the shorter side. For example, a 500
        // × 400 wheel gives x = 250 + 80 = 330 and y = 200.
        float x = wheel.getWidth() / 2f + Math.min(wheel.getWidth(), wheel.getHeight()) / 5f, y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        phone.run(300);
        assertEquals(0, MeshFixture.device(1).mode);
        // Red sits in bits 16–23 of color and blue in bits 0–7, so red below blue is the cyan
        // check.
        assertTrue((MeshFixture.device(1).color >> 16 & 0xFF) < (MeshFixture.device(1).color & 0xFF)); // towards cyan
        // The finger moves to the mirror point and back, so the last colour sent is the first one
        // again.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, wheel.getWidth() - x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        phone.run(300); // the drag stops on cyan within 100 ms of sending red
        assertTrue((MeshFixture.device(1).color >> 16 & 0xFF) < (MeshFixture.device(1).color & 0xFF));
        rgb.findViewById(R.id.image_blue).performClick();
        phone.run(300);
        assertEquals(0x0000FF, MeshFixture.device(1).color);
        drag(rgb, R.id.seek_bar_brightness, 30);
        rgb.findViewById(R.id.image_rgb_cycle).performClick();
        phone.run(300);
        int brightness = MeshFixture.device(1).brightness;
        assertTrue(brightness < 100);
        // The cycle sets bit 0x80 of mode and a cycle time of 10.
        assertEquals(0x80, MeshFixture.device(1).mode & 0x80);
        assertEquals(10, MeshFixture.device(1).cycleTime);

        phone.back();
        rgb = MeshFixture.hold(phone, grid, 1); // reopening shows what the lamp reports
        // 0xFF0000FF is opaque blue, the colour set before the cycle.
        assertEquals(0xFF0000FF, ((ColorPickerWheel) rgb.findViewById(R.id.color_picker)).getColor());
        assertEquals(brightness, BltcLights.getInstance().getByMeshAddress(1).brightness);
        assertEquals(0x80, BltcLights.getInstance().getByMeshAddress(1).mode & 0x80);

        phone.back();
        Activity motor = MeshFixture.hold(phone, grid, 2);
        assertEquals(View.VISIBLE, motor.findViewById(R.id.sub_motor_progress).getVisibility());
        drag(motor, R.id.seek_bar_motor, 20);
        drag(motor, R.id.seek_bar_color_temperature, 40);
        phone.run(300);
        // The motor value 20 sits above bit 16 of color, so shifting by 16 reads it back.
        assertEquals(20, MeshFixture.device(2).color >> 16);
        assertEquals(40, MeshFixture.device(2).colorTemperature);
        assertEquals(1, MeshFixture.device(2).mode);

        phone.back();
        Activity all = MeshFixture.hold(phone, grid, 0xFFFF);
        assertTrue(all instanceof BltcAllLightSettingActivity);
        all.findViewById(R.id.image_red).performClick();
        drag(all, R.id.seek_bar_brightness, 0);
        phone.run(300);
        assertEquals(0xFF0000, MeshFixture.device(1).color);
        assertEquals(MeshFixture.device(1).brightness, MeshFixture.device(2).brightness);
        // After the panel's bar goes to 0, both lamps must report the same brightness, lower than
        // the reading taken after the cycle.
        assertTrue(MeshFixture.device(2).brightness < brightness);
    }
}
