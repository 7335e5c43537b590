/*
 * Runs mesh pairing from the add-light menu, and the selection screen lists 3 rows after 25
 * seconds. The fixture's shared steps tick and add both lamps. Four seconds later the lamp at :21
 * carries the OTA code and firmware version read from it.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/** Mesh pairing; the factory-mesh devices are listed, the ticked ones added, shown and online, then their firmware info read. */
@RunWith(RobolectricTestRunner.class)
public class MeshPairMeshTest {
    @Test
    public void meshPairingAddsTheTickedDevices() throws Exception {
        Phone phone = MeshFixture.toAddLightMenu();
        Activity select = phone.tap("layoutMeshAdd");
        assertTrue(select instanceof MeshPairNewLightSelectActivity);
        phone.run(25000);
        assertEquals(3, ((ListView) select.findViewById(R.id.list_new_device)).getAdapter().getCount());
        MeshFixture.addsBothLamps(phone);
        phone.run(4000);
        BltcLight lamp = BltcLights.getInstance().getByMacAddress("02:4C:00:00:00:21");
        assertEquals(4, lamp.otaCode);
        assertEquals("V0.L", lamp.fwVer);
    }
}
