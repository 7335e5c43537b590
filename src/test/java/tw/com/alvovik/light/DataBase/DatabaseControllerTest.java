/*
 * Robolectric tests that save through DatabaseController on its callbacks, wait on latches, then
 * read back: one light with every stored field, and the single mesh record that a second save
 * overwrites.
 */
package tw.com.alvovik.light.DataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.Mesh;

@RunWith(RobolectricTestRunner.class)
public class DatabaseControllerTest {
    @Test
    public void aLightSurvivesTheLightTable() throws Exception {
        // Every field set here is asserted after the round trip; fields left unset are checked to
        // come back empty.
        BltcLight light = new BltcLight();
        light.type = BltcLight.LightType.RGBW;
        light.name = "Kitchen";
        light.meshAddress = 7;
        light.macAddress = "A4:C1:38:00:00:07";
        light.otaCode = 4;
        light.chipType = 0x58;
        light.shapeId = 9;
        light.sort = 3;
        // Stamps the join date, which is compared below only as its formatted string.
        light.updateJoinDate();

        DatabaseController db = DatabaseController.init(RuntimeEnvironment.getApplication());
        CountDownLatch saved = new CountDownLatch(1);
        // saveLights answers on a callback, so the latch holds the test until the write finishes;
        // five seconds without the callback fails the assert.
        db.saveLights(Collections.singletonList(light), saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        List<BltcLight> loaded = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // loadLights hands the whole stored list to its callback; one light saved means exactly
        // one must be read back.
        db.loadLights(lights -> { loaded.addAll(lights); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));

        assertEquals(1, loaded.size());
        BltcLight back = loaded.get(0);
        assertEquals(BltcLight.LightType.RGBW, back.type);
        assertEquals("Kitchen", back.name);
        assertEquals(7, back.meshAddress);
        assertEquals("A4:C1:38:00:00:07", back.macAddress);
        assertEquals(4, back.otaCode);
        assertEquals(0x58, back.chipType);
        assertEquals(9, back.shapeId);
        assertEquals(3, back.sort);
        assertEquals(light.getJoinDateString(), back.getJoinDateString());
        // No online date was ever set and no group entries were added, so both read back empty.
        assertNull(back.getLastOnlineDateString());
        assertTrue(back.groupTable.isEmpty());
    }

    @Test
    public void theMeshIsOneRowUpdatedInPlace() throws Exception {
        DatabaseController db = DatabaseController.init(RuntimeEnvironment.getApplication());
        // Two saves in turn, each awaited before the next, so the second's name is the one that
        // must remain.
        for (String name : new String[]{"Smart_0001", "Smart_0002"}) {
            Mesh mesh = new Mesh();
            mesh.name = name;
            mesh.password = "4321";
            mesh.factoryName = DatabaseController.FACTORY_MESH_NAME;
            mesh.factoryPassword = DatabaseController.FACTORY_MESH_PASSWORD;
            CountDownLatch saved = new CountDownLatch(1);
            db.saveMesh(mesh, saved::countDown);
            assertTrue(saved.await(5, TimeUnit.SECONDS));
        }
        Mesh[] loaded = new Mesh[1];
        CountDownLatch done = new CountDownLatch(1);
        // loadMesh yields one Mesh, not a list; it must read Smart_0002 because the later save
        // replaced the earlier row.
        db.loadMesh(mesh -> { loaded[0] = mesh; done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("Smart_0002", loaded[0].name);
        assertEquals("4321", loaded[0].password);
    }
}
