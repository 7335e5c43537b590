/*
 * Sets up a mesh OTA that looks left over from an earlier run and answers "continue". pending is
 * shared with the stop test. It builds a grid of three devices, gives Dev1 and Dev2 OTA state
 * settings, saves Dev1 as the OTA device, and opens the mesh OTA screen, which has to ask whether
 * to continue or stop.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.activity.OtaScreens.devices;
import static tw.com.alvovik.light.MeshFixture.message;
import static tw.com.alvovik.light.MeshFixture.text;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.model.OtaDevice;

/** A mesh OTA left pending by an earlier session is continued. */
@RunWith(RobolectricTestRunner.class)
public class MeshOtaContinueTest {
    /** Dev1 still drives a mesh OTA (master) that an earlier session started from it. */
    static Activity pending(OtaScreens s) throws Exception {
        Activity settings = s.settings(s.grid(8000, "02:4C:00:00:08:01 2 V0.L 4 0x67 1 otaState=2",
                "02:4C:00:00:08:02 4 V0.K 4 0x67 2 otaState=1", "02:4C:00:00:08:03 1 V0.K 4 0x67 3"));
        OtaDevice saved = new OtaDevice();
        saved.mac = "02:4C:00:00:08:01";
        saved.meshName = "Smart_1234";
        saved.meshPwd = "1234";
        // The OTA device is saved before the mesh OTA screen opens, because that screen finds it
        // and asks the question.
        MiscSetting.saveOtaDevice(saved);
        s.meshOtaScreen(settings);
        assertEquals(settings.getString(R.string.continue_mesh_ota_or_stop), message());
        return settings;
    }

    @Test
    public void continueReconnectsToItAndTheMeshOtaEndsWithTheResultGrid() throws Exception {
        OtaScreens s = new OtaScreens();
        pending(s);
        MeshFixture.answer(s.phone, true);
        // Continuing reaches the progress screen within 30 seconds, showing 3 successes and no
        // failures with every device on V0.L. The saved OTA device's MAC is cleared to "".
        Activity progress = s.phone.run(30000);
        assertTrue(progress instanceof OtaProgressActivity);
        assertEquals(progress.getString(R.string.ota_result_with_success_fail_cnt, 3, 0), text(progress, R.id.textOtaResult));
        assertEquals("Dev1 V0.L;Dev2 V0.L;Dev3 V0.L;", devices(progress, R.id.deviceList));
        assertEquals("", MiscSetting.loadOtaDevice().mac);
    }
}
