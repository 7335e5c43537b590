/*
 * Updates a light from its About screen. The grid holds two lights, one on V0.L and one on V0.K.
 * The About of the V0.K light starts an update through the progress screen. Going back, the same
 * About shows the new version and the no-upgrade message.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshFixture.item;
import static tw.com.alvovik.light.MeshFixture.message;
import static tw.com.alvovik.light.MeshFixture.text;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.R;

/** About, then Update on a light older than its bin. */
@RunWith(RobolectricTestRunner.class)
public class AboutUpdateTest {
    @Test
    public void updateOfAnOlderLightThatIsNotLinkedThenAboutShowsTheNewVersionAndNoNeedToUpgrade() throws Exception {
        OtaScreens s = new OtaScreens();
        Activity grid = s.grid(8000, "02:4C:00:00:08:01 2 V0.L 4 0x67 1", "02:4C:00:00:08:02 2 V0.K 4 0x67 2");
        // Mesh address 2 is the second device line, so About must show that light's MAC and V0.K.
        MeshFixture.hold(s.phone, grid, 2).findViewById(R.id.image_edit_light).performClick();
        item(s.phone.run(500), R.string.about_device);
        Activity about = s.phone.run(3000);
        assertEquals("02:4C:00:00:08:02", text(about, R.id.textMacAddr));
        assertEquals("V0.K", text(about, R.id.textFwVer));
        // The mesh node stays at address 1 while light 2 is updated, which is why the test calls
        // the light not linked.
        assertEquals(1, MeshFixture.mesh.node().meshAddress);

        about.findViewById(R.id.buttonUpdate).performClick();
        // 14 s covers the whole update. The progress screen must still be on top with its
        // completion text, and device 2 must report V0.L.
        Activity progress = s.phone.run(14000);
        assertTrue(progress instanceof OtaProgressActivity);
        assertEquals("Light series V0.L " + progress.getString(R.string.ota_complete), text(progress, R.id.textOtaMessage));
        assertEquals("V0.L", MeshFixture.device(2).fwVer);
        // back returns the very same About instance. After 3 s it reloads the version and shows
        // the no-upgrade message.
        assertEquals(about, s.phone.back());
        s.phone.run(3000);
        assertEquals("V0.L", text(about, R.id.textFwVer));
        assertEquals(about.getString(R.string.device_no_need_updgrade), message());
    }
}
