package tw.com.alvovik.light.DataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.alvovik.light.model.Mesh;

/** The mesh name that creating and joining a mesh derive from a 4-character password; the factory mesh goes with it; other lengths give none. */
@RunWith(RobolectricTestRunner.class)
public class MeshNameTest {
    @Test
    public void nameComesFromTheFourCharacterPassword() {
        DatabaseController db = DatabaseController.init(RuntimeEnvironment.getApplication());
        Mesh mesh = db.createMeshByPassword("1234");
        assertEquals("Smart_qXsx", mesh.name);
        assertEquals("1234", mesh.password);
        assertEquals("Smart_mesh", mesh.factoryName);
        assertEquals("8888", mesh.factoryPassword);
        assertEquals("Smart_nSpq", db.createMeshByPassword("0000").name);
        assertEquals("Smart_y5wF", db.createMeshByPassword("5678").name);
        assertNull(db.createMeshByPassword("123"));
        assertNull(db.createMeshByPassword("12345"));
    }
}
