/*
 * Runs normal pairing from the add-light menu, and the selection screen lists 3 rows after 17
 * seconds of scanning. The fixture's shared steps then tick, add and check both lamps, the same
 * steps the mesh pairing test uses.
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

/** Normal pairing; the factory-mesh devices are listed, the ticked ones added, shown and online. */
@RunWith(RobolectricTestRunner.class)
public class MeshPairTest {
    @Test
    public void normalPairingAddsTheTickedDevices() throws Exception {
        Phone phone = MeshFixture.toAddLightMenu();
        Activity select = phone.tap("layoutNoramalAdd");
        assertTrue(select instanceof BltcNewLightSelectActivity);
        phone.run(17000);
        assertEquals(3, ((ListView) select.findViewById(R.id.list_new_device)).getAdapter().getCount());
        MeshFixture.addsBothLamps(phone);
    }
}
