package tw.com.alvovik.light.MeshCommand;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/** After the first login the app fills each online light's missing firmware version, OTA code and MAC. */
@RunWith(RobolectricTestRunner.class)
public class MeshCheckDataTest {
    @Test
    public void firstLoginFillsMissingFirmwareOtaCodeAndMac() throws Exception {
        // Fields per line are MAC, type, 1, firmware, OTA code, chip, mesh name, password and
        // address; Smart_qXsx is the name createMeshByPassword derives from 1234, so both devices
        // join the stored mesh.
        MeshFixture.devices("02:4C:00:00:00:21 2 1 V1.2 7 0x67 Smart_qXsx 1234 1",
                "02:4C:00:00:00:42 4 1 V0.L 4 0x67 Smart_qXsx 1234 2");
        Phone phone = new Phone();
        BltcLight noFirmware = MeshFixture.light("CCT", "02:4C:00:00:00:21", BltcLight.LightType.CCT, 1);
        noFirmware.fwVer = null;
        noFirmware.otaCode = -1;
        BltcLight noMac = MeshFixture.light("RGBW", "", BltcLight.LightType.RGBW, 2);
        MeshFixture.stored("1234", noFirmware, noMac);
        // Runs 15000 ms so that the login and the fill-in complete before the asserts.
        MeshFixture.launch(phone, 15000);
        BltcLights lights = BltcLights.getInstance();
        assertEquals("V1.2", lights.getByMeshAddress(1).fwVer);
        assertEquals(7, lights.getByMeshAddress(1).otaCode);
        assertEquals("02:4C:00:00:00:42", lights.getByMeshAddress(2).macAddress);
    }
}
