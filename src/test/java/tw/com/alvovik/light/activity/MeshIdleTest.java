/*
 * Checks the light service's idle disconnect after the app leaves the foreground. The login
 * survives 55 seconds in the background but not 61, so the idle limit lies between the two.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcLight;

/** A minute after the app goes to the background the service goes idle; coming back reconnects. */
@RunWith(RobolectricTestRunner.class)
public class MeshIdleTest {
    @Test
    public void aMinuteInTheBackgroundDisconnectsAndComingBackReconnects() throws Exception {
        MeshFixture.devices("02:4C:00:00:00:21 2 1 V0.L 4 0x67 Smart_qXsx 1234 1");
        Phone phone = new Phone();
        MeshFixture.stored("1234", MeshFixture.light("CCT", "02:4C:00:00:00:21", BltcLight.LightType.CCT, 1));
        MeshFixture.launch(phone, 8000);
        assertTrue(TelinkLightService.Instance().isLogin());
        phone.home();
        phone.run(55000);
        assertTrue(TelinkLightService.Instance().isLogin());
        phone.run(6000);
        assertFalse(TelinkLightService.Instance().isLogin());
        // Reopening brings the login back within 8 seconds, with no user action needed.
        phone.reopen();
        phone.run(8000);
        assertTrue(TelinkLightService.Instance().isLogin());
    }
}
