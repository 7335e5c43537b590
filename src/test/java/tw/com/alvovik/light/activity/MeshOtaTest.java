/*
 * Runs mesh OTA from system settings twice. Opened before login, the mesh OTA screen stays on
 * settings and shows a no-connection notice. Once logged in, updating the first item lists three
 * devices and brings Dev1 and Dev2 up to V0.L, while Dev4 keeps V0.8. A second run then finds
 * nothing to upgrade.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.activity.OtaScreens.devices;
import static tw.com.alvovik.light.MeshFixture.message;
import static tw.com.alvovik.light.MeshFixture.text;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightService;

/** Mesh OTA from system settings. */
@RunWith(RobolectricTestRunner.class)
public class MeshOtaTest {
    @Test
    public void notLoggedInNoticeThenTheBinsDevicesAreUpdatedDirectlyAndByMeshThenAllAreUpToDate() throws Exception {
        OtaScreens s = new OtaScreens();
        Activity settings = s.settings(s.grid(2500, "02:4C:00:00:08:01 2 V0.K 4 0x67 1",
                "02:4C:00:00:08:02 4 V0.K 4 0x67 2", "02:4C:00:00:08:03 1 V0.L 4 0x67 3", "02:4C:00:00:08:04 20 V0.8 3 88 4"));
        // Only 2.5 seconds have passed, so the login has not finished yet.
        assertFalse(TelinkLightService.Instance().isLogin());
        assertEquals(settings, s.meshOtaScreen(settings));
        assertEquals(settings.getString(R.string.mesh_ota_no_connect), message());
        ShadowDialog.getLatestDialog().dismiss();
        s.phone.run(6000);
        assertTrue(TelinkLightService.Instance().isLogin());

        Activity select = s.meshOtaScreen(settings);
        s.update(select, 0);
        // Dev4 is not offered, and Dev3 is already on V0.L.
        assertEquals("Dev1 V0.K;Dev2 V0.K;Dev3 V0.L;", devices(select, R.id.grid_devices));
        Activity progress = s.phone.run(25000);
        assertTrue(progress instanceof OtaProgressActivity);
        assertEquals(progress.getString(R.string.ota_result_with_success_fail_cnt, 3, 0), text(progress, R.id.textOtaResult));
        assertEquals("Dev1 V0.L;Dev2 V0.L;Dev3 V0.L;", devices(progress, R.id.deviceList));
        // Firmware read straight from the fixture's devices shows Dev1 and Dev2 updated and Dev4
        // untouched.
        assertEquals("V0.L V0.L V0.8", MeshFixture.device(1).fwVer + " " + MeshFixture.device(2).fwVer + " " + MeshFixture.device(4).fwVer);
        // Going back from the result screen returns to settings.
        assertEquals(settings, s.phone.back());

        s.update(s.meshOtaScreen(settings), 0);
        s.phone.run(3000);
        assertEquals(settings.getString(R.string.all_device_no_need_updgrade), message());
    }
}
