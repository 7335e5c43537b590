/*
 * Fills the store with 128 lights and then pairs one more found on the factory mesh. The add
 * screen has to refuse it with the "light full" message and return to the grid. Both the in-memory
 * list and the stored lights stay at 128.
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
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/** The 128-light cap of pairing: with 128 lights stored a new one is refused with the "light full" message. */
@RunWith(RobolectricTestRunner.class)
public class MeshLightCapTest {
    @Test
    public void a129thLightIsRefused() throws Exception {
        MeshFixture.devices("02:4C:00:00:00:42 4 1 V0.L 4 0x67 Smart_mesh 8888 200");
        Phone phone = new Phone();
        BltcLight[] stored = new BltcLight[128];
        for (int i = 0; i < 128; i++) {
            // The MACs end in 00 to 7F and the mesh addresses run from 1 to 128, so none clashes
            // with the new device at address 200.
            stored[i] = MeshFixture.light("L" + i, String.format("02:4C:00:00:01:%02X", i), BltcLight.LightType.SC, i + 1);
        }
        MeshFixture.stored("1234", stored);
        phone.launch();
        phone.run(3000);
        phone.tap("image_add_new_light");
        phone.tap("layoutNoramalAdd");
        // The scan gets 17 seconds before every found device is ticked and confirmed.
        phone.run(17000);
        Activity add = MeshFixture.tickAllAndConfirm(phone);
        assertTrue(add instanceof BltcNewLightAddDialogActivity);
        phone.run(5000);
        assertTrue(Phone.dialog().contains(add.getString(R.string.message_light_full)));
        phone.tap("dialog_bltc_button_positive");
        assertTrue(phone.run(5000) instanceof BltcGridLightListActivity);
        assertEquals(128, BltcLights.getInstance().size());
        assertEquals(128, MeshFixture.storedLights().size());
    }
}
