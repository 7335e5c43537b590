package tw.com.alvovik.light;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcGuidePage1;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallShowsTheGuideAfterTheLogo() {
        Phone phone = new Phone();
        phone.launch();
        assertTrue(phone.run(1000) instanceof tw.com.alvovik.light.activity.BltcWelcomeActivity);
        assertTrue(phone.run(2000) instanceof BltcGuidePage1);
    }

    @Test
    public void storedLegalMeshWithTheGuideOffOpensTheGrid() throws Exception {
        Phone phone = new Phone();
        Mesh mesh = new Mesh();
        mesh.name = "Smart_1234";
        mesh.password = "1234";
        mesh.factoryName = DatabaseController.FACTORY_MESH_NAME;
        mesh.factoryPassword = DatabaseController.FACTORY_MESH_PASSWORD;
        CountDownLatch saved = new CountDownLatch(1);
        DatabaseController.init(RuntimeEnvironment.getApplication()).saveMesh(mesh, saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        MiscSetting.saveIsShowGuidePage(Robolectric.buildActivity(Activity.class).get(), false);
        phone.launch();
        assertTrue(phone.run(3000) instanceof BltcGridLightListActivity);
    }
}
