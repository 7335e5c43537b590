/*
 * Drives five-channel lights from three places: one light's page, a group's page and the
 * all-lights panel. drag puts a seek bar's thumb at a percent with a real touch. The test then
 * checks the colour and brightness each device reports. Last, the panel must keep its own colour,
 * and its bars must reopen at the values last sent.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mesh.Device;
import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;

/** Five-channel (RGBTW) lights. */
@RunWith(RobolectricTestRunner.class)
public class FiveChannelTest {
    /** A finger puts the bar's thumb at this percent. */
    static void drag(Activity activity, int bar, int percent) {
        SeekBar seekBar = activity.findViewById(bar);
        // The thumb point is the track's left edge plus the percent of the width between the
        // paddings. For example, a 200 px bar with 10 px padding on each side at 40 % gives x = 10
        // + 180 × 0.4 = 82.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * percent / 100f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, which a SeekBar takes as a jump
        // to that spot. Each event is recycled once dispatched.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, seekBar.getHeight() / 2f, 0);
            seekBar.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void oneLightAGroupAndAllLightsTakeTheChannelsAndTheAllLightsPanelKeepsThem() throws Exception {
        Phone phone = MeshFixture.joined("27 23 groups=8001", "27 24 groups=8001");
        // Both lights report group 0x8001 and the app knows it as G1, so the group's page reaches
        // both.
        MeshFixture.group(0x8001, "G1", 23, 24);
        Activity grid = MeshFixture.grid(phone, 8000, MeshFixture.light(23, BltcLight.LightType.RGBTW), MeshFixture.light(24, BltcLight.LightType.RGBTW));
        MeshFixture.tile(grid, "L23").performLongClick();
        Activity five = phone.run(1000);
        assertTrue(five instanceof FiveChannelSettingActivity);
        drag(five, R.id.seekBarGreen, 0);
        drag(five, R.id.seekBarBlue, 0);
        drag(five, R.id.seekBarRed, 100);
        drag(five, R.id.seekBarBri, 40);
        phone.run(300);
        assertEquals(0xFF0000, MeshFixture.device(23).color);
        assertEquals(40, MeshFixture.device(23).brightness);
        // Light 24 keeps 0xFFFFFF, which shows the single-light page sends only to light 23.
        assertEquals(0xFFFFFF, MeshFixture.device(24).color);

        phone.back().findViewById(R.id.image_group).performClick();
        MeshFixture.tile(phone.run(300), "G1").performLongClick();
        phone.run(500).findViewById(R.id.button_rgbtw).performClick();
        five = phone.run(300);
        drag(five, R.id.seekBarGreen, 100);
        phone.run(300);
        for (int a : new int[]{23, 24}) assertEquals(0x00FF00, MeshFixture.device(a).color);
        phone.back();
        phone.back();

        MeshFixture.tile(phone.back(), "All lights").performLongClick();
        BltcAllLightSettingActivity all = (BltcAllLightSettingActivity) phone.run(300);
        // The panel's colour is kept before the change because after back it must be unchanged,
        // while its brightness follows the drag to 25.
        int allColor = all.light.color;
        all.findViewById(R.id.button_rgbtw).performClick();
        five = phone.run(300);
        drag(five, R.id.seekBarRed, 0);
        drag(five, R.id.seekBarGreen, 0);
        drag(five, R.id.seekBarBlue, 100);
        drag(five, R.id.seekBarCW, 0);
        drag(five, R.id.seekBarBri, 25);
        phone.run(300);
        for (int a : new int[]{23, 24}) assertEquals(0x0000FF, MeshFixture.device(a).color);
        for (int a : new int[]{23, 24}) assertEquals(25, MeshFixture.device(a).brightness);
        all = (BltcAllLightSettingActivity) phone.back();
        assertEquals(allColor, all.light.color);
        assertEquals(25, all.light.brightness);
        MeshFixture.tile(phone.back(), "All lights").performLongClick();
        phone.run(300).findViewById(R.id.button_rgbtw).performClick();
        five = phone.run(300);
        // Reopening the panel's five-channel page shows the bars as last set: blue 100, red and CW
        // 0, brightness 25.
        assertEquals(100, ((SeekBar) five.findViewById(R.id.seekBarBlue)).getProgress());
        assertEquals(0, ((SeekBar) five.findViewById(R.id.seekBarRed)).getProgress());
        assertEquals(0, ((SeekBar) five.findViewById(R.id.seekBarCW)).getProgress());
        assertEquals(25, ((SeekBar) five.findViewById(R.id.seekBarBri)).getProgress());
    }
}
