/*
 * Checks the system settings items on a fresh phone: help, password, about and the guide, then
 * removing all devices, then organizing lamps. Remove all runs with three devices set as the radio
 * through LightAdapter, which the After method sets back to null after every test. Each result is
 * checked on the devices, in the in-memory lists and in the database. The lamp order is checked
 * again after a restart.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.alvovik.light.MeshFixture.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.LightAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mesh.Device;
import mesh.StandInMesh;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.Setups;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcLightsIconDraggableGridAdapter;
import tw.com.alvovik.light.model.BltcTimers;

/** The system settings items. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingTest {
    @After
    public void defaultRadio() {
        LightAdapter.setRadio(null);
    }

    @Test
    public void helpPasswordAboutAndTheGuideWhosePageFourReturnsToSettings() throws Exception {
        Phone phone = Setups.newPhone();
        Activity settings = settings(phone, grid(phone, 3000));

        item(settings, R.string.looking_for_help);
        // Help leaves the app: it must start a view intent for the service page rather than a
        // screen of its own.
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(settings.getString(R.string.service_web_uri), help.getDataString());

        item(settings, R.string.password_manage);
        Activity password = phone.run(100);
        assertEquals("Mesh name: Smart_1234", text(password, R.id.text_mesh_name));
        assertEquals("Password: 1234", text(password, R.id.text_mesh_password));
        assertSame(settings, phone.back());

        item(settings, R.string.about_app);
        ListView about = phone.run(100).findViewById(R.id.list_about_app);
        // The first row of the about list joins the version label and the version with one space.
        assertEquals(settings.getString(R.string.version) + " 0.21", about.getAdapter().getItem(0));
        assertSame(settings, phone.back());

        item(settings, R.string.setup_guide);
        Activity guide = phone.run(100);
        for (int page = 1; page < 4; page++) guide = phone.swipeLeft();
        // Opened from settings, the guide's fourth page hides the do-not-show box, and its button
        // leads back to system settings.
        assertEquals(View.GONE, guide.findViewById(R.id.check_do_not_show_guide).getVisibility());
        guide.findViewById(R.id.button_text).performClick();
        assertTrue(phone.run(100) instanceof BltcSystemSettingActivity);
    }

    @Test
    public void removeAllKicksOutEveryLampAndEmptiesTheListsAndTheStore() throws Exception {
        devices("A4:C1:38:00:00:21 2 1 V0.L 4 0x67 Smart_1234 1234 33",
                "A4:C1:38:00:00:42 4 1 V0.L 4 0x67 Smart_1234 1234 66", "A4:C1:38:00:00:63 1 1 V0.L 4 0x67 Smart_1234 1234 99");
        StandInMesh lamps = StandInMesh.fromSettings();
        System.clearProperty("mesh.devices");
        // Set before the phone is made, and reset after the test by the After method.
        LightAdapter.setRadio(lamps);
        Phone phone = Setups.newPhone();
        Setups.storeTheSetup();
        Activity settings = settings(phone, grid(phone, 3000));
        // The extra second lets every listed lamp come online; none may still be OFFLINE when
        // remove all runs.
        phone.run(1000);
        for (int i = 0; i < BltcLights.getInstance().size(); i++) {
            assertTrue(BltcLights.getInstance().get(i).status != ConnectionStatus.OFFLINE);
        }

        item(settings, R.string.light_edit_remove_all_devices);
        assertEquals(settings.getString(R.string.title_remove_all_running), text(positive(phone), R.id.dialog_bltc_title));
        // Each device must be back on the factory mesh name, and lamps, groups and timers must be
        // gone from memory.
        for (Device lamp : lamps.devices()) assertEquals(Device.FACTORY_NAME, lamp.meshName);
        assertEquals(0, BltcLights.getInstance().size() + BltcGroups.getInstance().size() + BltcTimers.getInstance().size());
        int[] stored = new int[1];
        // The three loads answer on callbacks that add their sizes into stored, and the latch of
        // three waits for all of them. A zero therefore means every table is empty, not that a
        // load had not yet answered.
        CountDownLatch loaded = new CountDownLatch(3);
        DatabaseController.getInstance().loadLights(l -> { stored[0] += l.size(); loaded.countDown(); });
        DatabaseController.getInstance().loadGroups(g -> { stored[0] += g.size(); loaded.countDown(); });
        DatabaseController.getInstance().loadTimers(t -> { stored[0] += t.size(); loaded.countDown(); });
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        assertEquals(0, stored[0]);
    }

    private static BltcLightsIconDraggableGridAdapter tilesOf(Activity grid) {
        RecyclerView view = grid.findViewById(R.id.grid_lights);
        return WrapperAdapterUtils.findWrappedAdapter(view.getAdapter(), BltcLightsIconDraggableGridAdapter.class);
    }

    private static List<String> tiles(Activity grid) {
        BltcLightsIconDraggableGridAdapter adapter = tilesOf(grid);
        List<String> names = new ArrayList<>();
        // Position 0 is left out; positions 1 and up are the lamp tiles in display order.
        for (int i = 1; i < adapter.getItemCount(); i++) names.add(adapter.getItemName(i));
        return names;
    }

    @Test
    public void organizeLampsDragsAndTheSavedOrderSurvivesARestart() throws Exception {
        Phone phone = Setups.newPhone();
        Setups.storeTheSetup();
        Activity grid = grid(phone, 3000);
        assertEquals(List.of("Desk", "Sofa", "Hall"), tiles(grid));
        item(settings(phone, grid), R.string.organize_lamps);
        assertSame(grid, phone.run(100));
        assertEquals(View.VISIBLE, grid.findViewById(R.id.image_save).getVisibility());

        BltcLightsIconDraggableGridAdapter adapter = tilesOf(grid);
        // Tile position 3 holds Hall, so moving it to position 1 turns Desk, Sofa, Hall into Hall,
        // Desk, Sofa, which is what the grid must show after the restart.
        assertTrue(adapter.onCheckCanStartDrag(null, 3, 0, 0) && adapter.onCheckCanDrop(3, 1));
        adapter.onItemDragStarted(3);
        adapter.onMoveItem(3, 1);
        adapter.onItemDragFinished(3, 1, true);
        // Save must hide the save icon again; the order only counts once it comes back after a
        // restart.
        grid.findViewById(R.id.image_save).performClick();
        phone.run(500);
        assertEquals(View.GONE, grid.findViewById(R.id.image_save).getVisibility());

        phone = Setups.restart(phone);
        phone.launch();
        assertEquals(List.of("Hall", "Desk", "Sofa"), tiles(phone.run(3000)));
    }
}
