/*
 * Takes the first-run path to the password screen in create mode and checks its input rules before
 * a valid password creates a mesh. The stored mesh is read back through the database's callback.
 * The grid opens with one item, even though the only nearby device, which sits on the factory
 * mesh, was not added.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.Mesh;

/** Create a new mesh with a 4-character password; a too short or mismatched one gets its dialog. */
@RunWith(RobolectricTestRunner.class)
public class MeshCreateTest {
    @Test
    public void createsTheMeshAndOpensAnEmptyGrid() throws Exception {
        MeshFixture.devices("02:4C:00:00:00:21 2 1 V0.L 4 0x67 Smart_mesh 8888 33");
        Phone phone = new Phone();
        Activity screen = MeshFixture.toPasswordScreen(phone, true);
        assertTrue(screen instanceof BltcPasswordSettingActivity);

        // "12" is too short, and "1234" with "1235" is a mismatch. Each gets its own dialog, which
        // the positive button closes before the next entry.
        MeshFixture.enterPassword(phone, "12", "");
        assertTrue(Phone.dialog().contains(screen.getString(R.string.message_password_illegal)));
        phone.tap("dialog_bltc_button_positive");
        MeshFixture.enterPassword(phone, "1234", "1235");
        assertTrue(Phone.dialog().contains(screen.getString(R.string.message_password_no_match)));
        phone.tap("dialog_bltc_button_positive");

        MeshFixture.enterPassword(phone, "1234", "1234");
        Activity grid = phone.run(12000);
        assertTrue(grid instanceof BltcGridLightListActivity);
        CompletableFuture<Mesh> stored = new CompletableFuture<>();
        // loadMesh answers through a callback, so a CompletableFuture bridges it and get waits at
        // most 5 seconds.
        DatabaseController.getInstance().loadMesh(stored::complete);
        Mesh mesh = stored.get(5, TimeUnit.SECONDS);
        // The stored name is "Smart_qXsx", not the factory device's mesh name.
        assertEquals("Smart_qXsx", mesh.name);
        assertEquals("1234", mesh.password);
        assertEquals(1, ((RecyclerView) grid.findViewById(R.id.grid_lights)).getAdapter().getItemCount());
    }
}
