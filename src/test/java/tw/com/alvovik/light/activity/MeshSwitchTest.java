/*
 * Two stored CCT lights on the user mesh are switched from the grid. A tile click switches only
 * its own light, and the first grid child switches both. The icon ids read from the tiles are
 * compared with each other rather than with fixed values. The on and off icons are learnt from
 * Hall's tile before and after its own switch.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telink.bluetooth.light.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/** A tile switches its light, tile 0 switches all; the icons follow the state the lights report. */
@RunWith(RobolectricTestRunner.class)
public class MeshSwitchTest {
    @Test
    public void tilesSwitchOneLightAndAllLights() throws Exception {
        MeshFixture.devices("02:4C:00:00:00:21 2 1 V0.L 4 0x67 Smart_qXsx 1234 1",
                "02:4C:00:00:00:22 2 1 V0.L 4 0x67 Smart_qXsx 1234 2");
        Phone phone = new Phone();
        MeshFixture.stored("1234", MeshFixture.light("Hall", "02:4C:00:00:00:21", BltcLight.LightType.CCT, 1),
                MeshFixture.light("Desk", "02:4C:00:00:00:22", BltcLight.LightType.CCT, 2));
        phone.launch();
        Activity grid = phone.run(8000);
        BltcLights lights = BltcLights.getInstance();
        // After 8 seconds Hall is reported on, so the icon read here is the on icon.
        assertEquals(ConnectionStatus.ON, lights.getByMeshAddress(1).status);
        int on = MeshFixture.icon(MeshFixture.tile(grid, "Hall"));

        MeshFixture.tile(grid, "Hall").performClick();
        phone.run(1500);
        assertEquals(ConnectionStatus.OFF, lights.getByMeshAddress(1).status);
        assertEquals(ConnectionStatus.ON, lights.getByMeshAddress(2).status);
        int off = MeshFixture.icon(MeshFixture.tile(grid, "Hall"));
        assertNotEquals(on, off);
        assertEquals(on, MeshFixture.icon(MeshFixture.tile(grid, "Desk")));

        View all = ((RecyclerView) grid.findViewById(R.id.grid_lights)).getChildAt(0);
        // After one press of the all tile the two lights match, whichever state that is. Before
        // it, Hall was off and Desk was on.
        all.performClick();
        phone.run(1500);
        ConnectionStatus first = lights.getByMeshAddress(1).status;
        assertEquals(first, lights.getByMeshAddress(2).status);
        all.performClick();
        phone.run(1500);
        // A second press has to flip both lights, so the expected state and icon are derived from
        // the first press.
        ConnectionStatus second = first == ConnectionStatus.ON ? ConnectionStatus.OFF : ConnectionStatus.ON;
        assertEquals(second, lights.getByMeshAddress(1).status);
        assertEquals(second, lights.getByMeshAddress(2).status);
        int icon = second == ConnectionStatus.ON ? on : off;
        assertEquals(icon, MeshFixture.icon(MeshFixture.tile(grid, "Hall")));
        assertEquals(icon, MeshFixture.icon(MeshFixture.tile(grid, "Desk")));
        // No dialog comes up at any point during the switching.
        assertTrue(Phone.dialog().isEmpty());
    }
}
