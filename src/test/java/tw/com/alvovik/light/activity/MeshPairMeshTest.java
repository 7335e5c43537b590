package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.telink.bluetooth.light.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/** J6: mesh pairing; the factory-mesh devices are listed, the ticked ones added, shown and online. */
@RunWith(RobolectricTestRunner.class)
public class MeshPairMeshTest {
    @Test
    public void meshPairingAddsTheTickedDevices() throws Exception {
        MeshFixture.devices("02:4C:00:00:00:21 2 1 V0.L 4 0x67 Smart_mesh 8888 33",
                "02:4C:00:00:00:42 4 1 V0.L 4 0x67 Smart_mesh 8888 66");
        Phone phone = new Phone();
        MeshFixture.stored("1234");
        phone.launch();
        assertTrue(phone.run(3000) instanceof BltcGridLightListActivity);
        phone.tap("image_add_new_light");
        Activity select = phone.tap("layoutMeshAdd");
        assertTrue(select instanceof MeshPairNewLightSelectActivity);
        phone.run(25000);
        assertEquals(3, ((ListView) select.findViewById(R.id.list_new_device)).getAdapter().getCount());
        MeshFixture.tickAllAndConfirm(phone);
        Activity grid = phone.run(40000);
        assertTrue(grid instanceof BltcGridLightListActivity);
        assertEquals(2, MeshFixture.storedLights().size());
        BltcLights lights = BltcLights.getInstance();
        assertEquals(BltcLight.LightType.CCT, lights.getByMacAddress("02:4C:00:00:00:21").type);
        for (int i = 0; i < 2; i++) assertNotEquals(ConnectionStatus.OFFLINE, lights.get(i).status);
    }
}
