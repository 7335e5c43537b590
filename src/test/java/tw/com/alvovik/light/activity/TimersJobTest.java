/*
 * Adds a light timer for Lamp1 from the grid's timer list, passing two refusals first: no weekday
 * chosen, and a start time already past. It checks the alarm bytes written to the devices and
 * opens the same timer from the lamp's own settings. A group timer for both lamps then goes
 * through add, disable, edit and remove. At the end only the group's alarms are gone: Lamp1 keeps
 * its own two and the second lamp has none.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshFixture.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;

/** A light timer from the grid's list and a group timer from the group's settings, with the limits. */
@RunWith(RobolectricTestRunner.class)
public class TimersJobTest {
    @Test
    @Config(qualifiers = "w411dp-h1400dp")
    public void aLightTimerFromTheGridAndAGroupTimerEditedDisabledAndRemoved() throws Exception {
        // Both lamps get the same groups value, and the group timer later lands on devices 1 and
        // 2.
        Phone phone = grid(new int[]{1, 2}, "groups=8001", "groups=8001");
        Activity grid = phone.current();
        grid.findViewById(R.id.image_timer).performClick();
        Activity list = phone.run(500);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_add_timer_hint).getVisibility());
        list.findViewById(R.id.image_timer_add).performClick();
        Activity setting = phone.run(500);
        positive(phone); // the name offered
        tap(setting.findViewById(R.id.grid_target), 0); // Lamp1
        setting.findViewById(R.id.button_raduis_left).performClick();
        phone.run(100);
        // With no weekday ticked yet, saving is refused with the week message.
        assertEquals(setting.getString(R.string.timer_setting_week_select_illegal_message), message());
        positive(phone);
        setting.findViewById(R.id.radio_date).performClick(); // starts now: past by the time it is saved
        setting.findViewById(R.id.button_raduis_left).performClick();
        phone.run(100);
        assertEquals(setting.getString(R.string.timer_setting_illegal_past_time_message), message());
        positive(phone);
        weekdays(setting, 1, 2);
        setting.findViewById(R.id.button_raduis_left).performClick();
        assertEquals(list, phone.run(3000));
        assertEquals(View.VISIBLE, list.findViewById(R.id.list_timer_detail).getVisibility());
        // Day bytes use bit 0 for Sunday: start Monday (index 1) gives 0x02 in the on alarm, and
        // stop Tuesday (index 2) gives 0x04 in the off alarm.
        assertEquals(0x91, device(1).alarms.get(1)[0] & 0xFF); // on, weekday mode, enabled
        assertEquals(0x02, device(1).alarms.get(1)[2]);
        assertEquals(0x90, device(1).alarms.get(2)[0] & 0xFF); // off
        assertEquals(0x04, device(1).alarms.get(2)[2]);
        ((ListView) list.findViewById(R.id.list_timer_detail)).getChildAt(0).performLongClick(); // edited with its own lamp
        assertEquals(1, phone.run(3000).getIntent().getIntExtra("meshAddress", 0));
        phone.back();
        phone.back();

        // from the lamp's settings its list reads the same timer back from the lamp
        tile(grid, "Lamp1").performLongClick();
        phone.run(1000).findViewById(R.id.image_timer).performClick();
        Activity lampList = phone.run(3000);
        // The lamp's own list must read back one timer, the one added from the grid.
        assertEquals(1, ((ListView) lampList.findViewById(R.id.list_timer_detail)).getAdapter().getCount());
        phone.back();
        phone.back();

        // a group timer from the group's settings: added, disabled, edited, removed
        phone.current().findViewById(R.id.image_group).performClick();
        ((RecyclerView) phone.run(500).findViewById(R.id.list_group)).getChildAt(0).performLongClick();
        phone.run(1000).findViewById(R.id.image_timer).performClick();
        list = phone.run(3000);
        list.findViewById(R.id.image_timer_add).performClick();
        setting = phone.run(500);
        positive(phone);
        weekdays(setting, 0, 6);
        setting.findViewById(R.id.button_raduis_left).performClick();
        assertEquals(list, phone.run(1000));
        // The group timer takes slot 9 for its on alarm on both lamps, and slot 10 holds its stop
        // days.
        for (int a : new int[]{1, 2}) assertEquals(0x91, device(a).alarms.get(9)[0] & 0xFF);
        ListView timers = list.findViewById(R.id.list_timer_detail);
        assertEquals(1, timers.getAdapter().getCount());
        tap(timers, 0);
        phone.run(300);
        // Tapping the row disables the timer: only the high bit 0x80 clears, so 0x91 becomes 0x11.
        for (int a : new int[]{1, 2}) assertEquals(0x11, device(a).alarms.get(9)[0] & 0xFF);
        timers.getChildAt(0).performLongClick();
        setting = phone.run(3000);
        setting.findViewById(R.id.week_select_stop).findViewById(R.id.tv_fri).performClick();
        setting.findViewById(R.id.button_raduis_left).performClick();
        assertEquals(list, phone.run(1000));
        // Stop was Saturday (bit 6, 0x40); ticking Friday (bit 5, 0x20) adds to it, giving 0x60.
        for (int a : new int[]{1, 2}) assertEquals(0x60, device(a).alarms.get(10)[2]); // Friday and Saturday
        list.findViewById(R.id.image_timer_remove).performClick();
        tap(list.findViewById(R.id.grid_timer), 0);
        list.findViewById(R.id.button_raduis_left).performClick();
        phone.run(500);
        // Removing the group timer must clear slots 9 and 10 on both lamps and leave Lamp1's 1 and
        // 2; the TreeSet sorts the keys before they are compared.
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(new java.util.TreeSet<>(device(1).alarms.keySet())));
        assertTrue(device(2).alarms.isEmpty());
    }

    /** In the setting screen: weekday mode, start on one day, stop on another (bit 0 = Sunday). */
    static void weekdays(Activity setting, int start, int stop) {
        // days is indexed like the bit numbers, so start and stop run from 0 for Sunday to 6 for
        // Saturday.
        int[] days = {R.id.tv_sun, R.id.tv_mon, R.id.tv_tue, R.id.tv_wed, R.id.tv_thu, R.id.tv_fri, R.id.tv_sat};
        setting.findViewById(R.id.radio_week).performClick();
        setting.findViewById(R.id.week_select_start).findViewById(days[start]).performClick();
        setting.findViewById(R.id.week_select_stop).findViewById(days[stop]).performClick();
    }
}
