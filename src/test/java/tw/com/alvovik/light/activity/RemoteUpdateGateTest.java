/*
 * Sets up two remotes at addresses 1 and 2 and long-presses the one at address 2, which reports
 * V1.0. Moving to its next page must first ask for a firmware update. Accepting runs the update to
 * V1.5, and only after leaving the progress screen does the remote reach its key settings page.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshFixture.message;
import static tw.com.alvovik.light.MeshFixture.text;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.R;

/** A remote below V1.1 is sent to the update first. */
@RunWith(RobolectricTestRunner.class)
public class RemoteUpdateGateTest {
    @Test
    public void aRemoteBelowV11IsUpdatedFirstThenGoesOnToItsKeys() throws Exception {
        OtaScreens s = new OtaScreens();
        // Fields of each device follow OtaScreens.grid: MAC, type, firmware version, OTA code,
        // chip and mesh address.
        Activity grid = s.grid(8000, "02:4C:00:00:08:01 2 V0.L 4 0x67 1", "02:4C:00:00:08:02 12 V1.0 0x20 0x66 2");
        Activity one = MeshFixture.hold(s.phone, grid, 2);
        assertTrue(one instanceof RemoteSettingOneActivity);
        MeshFixture.swipeLeft(one.findViewById(R.id.layoutContent));
        s.phone.run(3000);
        assertEquals(one.getString(R.string.remote_upgrade_fw_request), message());
        MeshFixture.answer(s.phone, true);
        Activity progress = s.phone.run(12000);
        assertTrue(progress instanceof OtaProgressActivity);
        assertEquals("Remote series V1.5 " + one.getString(R.string.ota_complete), text(progress, R.id.textOtaMessage));
        assertEquals("V1.5", MeshFixture.device(2).fwVer);
        s.phone.back();
        assertTrue(s.phone.run(4000) instanceof RemoteSettingTwoV2Activity);
    }
}
