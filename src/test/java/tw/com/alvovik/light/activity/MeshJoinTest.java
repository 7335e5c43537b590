/*
 * Joins an existing mesh by its password. A wrong password first times out and shows the not-found
 * message; the right one then brings in the two devices of that mesh but not the factory-mesh
 * device. The types, MACs and group memberships the devices report end up in the model singletons,
 * and the grid's view tree shows both names.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/** Join an existing mesh (after a wrong password's time-out); the grid lists its devices with their types, and their groups are rebuilt. */
@RunWith(RobolectricTestRunner.class)
public class MeshJoinTest {
    @Test
    public void joiningListsTheMeshDevicesWithTypesAndGroups() throws Exception {
        MeshFixture.devices("02:4C:00:00:00:21 2 1 V0.L 4 0x67 Smart_qXsx 1234 1 groups=8001",
                "02:4C:00:00:00:42 4 1 V0.L 4 0x67 Smart_qXsx 1234 2 groups=8001,8002",
                "02:4C:00:00:00:63 1 1 V0.L 4 0x67 Smart_mesh 8888 99");
        Phone phone = new Phone();
        MeshFixture.toPasswordScreen(phone, false);
        MeshFixture.enterPassword(phone, "4321", "4321");
        // No device answers to "4321", so the not-found message shows after 21 seconds. The
        // positive button closes it and the screen takes a new entry.
        phone.run(21000);
        assertEquals(phone.current().getString(R.string.message_not_found_device), MeshFixture.message());
        MeshFixture.positive();
        MeshFixture.enterPassword(phone, "1234", "1234");
        // Joining with "1234" is given up to 40 seconds of simulated time.
        Activity grid = phone.run(40000);
        assertTrue(grid instanceof BltcGridLightListActivity);
        BltcLights lights = BltcLights.getInstance();
        assertEquals(2, lights.size());
        assertEquals(BltcLight.LightType.CCT, lights.getByMeshAddress(1).type);
        assertEquals(BltcLight.LightType.RGBW, lights.getByMeshAddress(2).type);
        assertEquals("02:4C:00:00:00:42", lights.getByMeshAddress(2).macAddress);
        // The reported group ids 0x8001 and 0x8002 give two groups, with lamp 1 in 0x8001 and lamp
        // 2 in 0x8002.
        assertEquals(2, BltcGroups.getInstance().size());
        assertTrue(BltcGroups.getInstance().getByMeshAddress(0x8001).isMemberExist(1));
        assertTrue(BltcGroups.getInstance().getByMeshAddress(0x8002).isMemberExist(2));
        // dump renders the window's views as text. It is passed as the failure message, so a miss
        // shows what the screen held.
        String screen = Phone.dump(grid.getWindow().getDecorView());
        assertTrue(screen, screen.contains(lights.getByMeshAddress(1).name) && screen.contains(lights.getByMeshAddress(2).name));
    }
}
