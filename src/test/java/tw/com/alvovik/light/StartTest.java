/*
 * Checks where the app lands after start-up. A fresh install shows the welcome screen and then the
 * first guide page. A stored mesh with the guide off is launched through MeshFixture.
 */
package tw.com.alvovik.light;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.alvovik.light.activity.BltcGuidePage1;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallShowsTheGuideAfterTheLogo() {
        Phone phone = new Phone();
        phone.launch();
        assertTrue(phone.run(1000) instanceof tw.com.alvovik.light.activity.BltcWelcomeActivity);
        // The runs add up, so the guide page must be on top 3 s after launch.
        assertTrue(phone.run(2000) instanceof BltcGuidePage1);
    }

    @Test
    public void storedLegalMeshWithTheGuideOffOpensTheGrid() throws Exception {
        Phone phone = new Phone();
        MeshFixture.store(MeshFixture.factoryUserMesh(), true);
        MeshFixture.launch(phone, 3000);
    }
}
