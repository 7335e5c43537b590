/*
 * Builds the same pending mesh OTA as the continue test and answers "stop". Within 4 seconds the
 * device selection screen opens, the OTA state of Dev1 and Dev2 reads 0, and the saved OTA device
 * is cleared. The devices are then listed with their versions unchanged.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static tw.com.alvovik.light.activity.OtaScreens.devices;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.MiscSetting;

/** A mesh OTA left pending by an earlier session is stopped. */
@RunWith(RobolectricTestRunner.class)
public class MeshOtaStopTest {
    @Test
    public void stopEndsItAndForgetsItThenTheDevicesAreListed() throws Exception {
        OtaScreens s = new OtaScreens();
        MeshOtaContinueTest.pending(s);
        MeshFixture.answer(s.phone, false);
        Activity select = s.phone.run(4000);
        assertEquals("0 0", MeshFixture.device(1).settings.get("otaState") + " " + MeshFixture.device(2).settings.get("otaState"));
        assertEquals("", MiscSetting.loadOtaDevice().mac);
        s.pick(select, 0);
        assertEquals("Dev1 V0.L;Dev2 V0.K;Dev3 V0.K;", devices(select, R.id.grid_devices));
    }
}
