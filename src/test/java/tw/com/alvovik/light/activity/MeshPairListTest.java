/*
 * Sets up six devices around one stored light and runs normal pairing. Of the six, :21 is the
 * stored Hall, and :23 and :17 are kept off the list. The three listed are :77, answering on the
 * user mesh, and :42 and :43 on the factory mesh. After pairing, :77 keeps address 5 and :43 keeps
 * 9. :42, whose address 1 is already Hall's, gets 2, the first free address.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/**
 * The rules normal pairing rests on: unavailable types and stored MACs are kept off the new-light list (from the factory-mesh
 * scan and from the user mesh's MAC replies), a new light keeps a free factory address, and one whose address is
 * taken gets the first free one.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshPairListTest {
    @Test
    public void listsOnlyAvailableUnknownDevicesAndGivesFreeAddresses() throws Exception {
        MeshFixture.devices("02:4C:00:00:00:21 2 1 V0.L 4 0x67 Smart_qXsx 1234 1",
                "02:4C:00:00:00:77 2 1 V0.L 4 0x67 Smart_qXsx 1234 5",
                "02:4C:00:00:00:23 23 1 V0.L 4 0x67 Smart_qXsx 1234 6",
                "02:4C:00:00:00:42 4 1 V0.L 4 0x67 Smart_mesh 8888 1",
                "02:4C:00:00:00:43 4 1 V0.L 4 0x67 Smart_mesh 8888 9",
                "02:4C:00:00:00:17 17 1 V0.L 4 0x67 Smart_mesh 8888 7");
        Phone phone = new Phone();
        MeshFixture.stored("1234", MeshFixture.light("Hall", "02:4C:00:00:00:21", BltcLight.LightType.CCT, 1));
        phone.launch();
        phone.run(3000);
        phone.tap("image_add_new_light");
        Activity select = phone.tap("layoutNoramalAdd");
        phone.run(17000);
        ListAdapter list = ((ListView) select.findViewById(R.id.list_new_device)).getAdapter();
        StringBuilder macs = new StringBuilder();
        // getCount is 4, one more than the three new lights read here through getNewLight(i - 1).
        // Adapter row 0 is therefore not a new light.
        for (int i = 1; i < list.getCount(); i++) macs.append(((NewLightsAdapter) list).getNewLight(i - 1).macAddress).append(' ');
        assertEquals(4, list.getCount());
        assertTrue(macs.toString(), macs.toString().contains(":77") && macs.toString().contains(":42") && macs.toString().contains(":43"));

        MeshFixture.tickAllAndConfirm(phone);
        assertTrue(phone.run(40000) instanceof BltcGridLightListActivity);
        BltcLights lights = BltcLights.getInstance();
        // Four lights: Hall plus the three that were paired.
        assertEquals(4, lights.size());
        assertEquals(5, lights.getByMacAddress("02:4C:00:00:00:77").meshAddress);
        assertEquals(9, lights.getByMacAddress("02:4C:00:00:00:43").meshAddress);
        assertEquals(2, lights.getByMacAddress("02:4C:00:00:00:42").meshAddress);
    }
}
