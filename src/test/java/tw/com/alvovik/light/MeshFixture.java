package tw.com.alvovik.light;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.MiscSetting;

/** What the mesh jobs' tests start from (the devices in reach, what an earlier use stored) and the screens they read. */
public final class MeshFixture {
    private MeshFixture() {
    }

    /** The stand-in mesh's devices, one settings line each; call before new Phone(). */
    public static void devices(String... lines) throws Exception {
        Path p = Files.createTempFile("mesh", ".txt");
        Files.write(p, String.join("\n", lines).getBytes());
        System.setProperty("mesh.devices", p.toString());
    }

    /** A stored user mesh of that password, the guide turned off, and these lights stored. */
    public static void stored(String password, BltcLight... lights) throws Exception {
        DatabaseController db = DatabaseController.init(RuntimeEnvironment.getApplication());
        CountDownLatch saved = new CountDownLatch(2);
        db.saveMesh(db.createMeshByPassword(password), saved::countDown);
        db.saveLights(Arrays.asList(lights), saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        MiscSetting.saveIsShowGuidePage(Robolectric.buildActivity(Activity.class).get(), false);
    }

    public static BltcLight light(String name, String mac, BltcLight.LightType type, int meshAddress) {
        BltcLight l = new BltcLight();
        l.name = name;
        l.macAddress = mac;
        l.type = type;
        l.meshAddress = meshAddress;
        l.fwVer = "V0.L";
        l.otaCode = 4;
        return l;
    }

    /** From the launcher on a fresh install: the logo, the guide swiped through, then "create new" or "exist". */
    public static Activity toPasswordScreen(Phone phone, boolean createNew) {
        phone.launch();
        phone.run(2500);
        for (int i = 0; i < 3; i++) phone.swipeLeft();
        phone.tap("button_text");
        phone.tap(createNew ? "check_create_new_mesh" : "check_exist_mesh");
        return phone.tap("button_confirm");
    }

    /** The lights stored in the database now. */
    public static List<BltcLight> storedLights() throws Exception {
        CompletableFuture<List<BltcLight>> lights = new CompletableFuture<>();
        DatabaseController.getInstance().loadLights(lights::complete);
        return lights.get(5, TimeUnit.SECONDS);
    }

    /** On a new-light list: ticks row 0 ("all"), then confirms. */
    public static Activity tickAllAndConfirm(Phone phone) {
        ListView list = phone.current().findViewById(R.id.list_new_device);
        list.getChildAt(0).findViewById(R.id.check_box_new_light).performClick();
        return phone.tap("button_confirm");
    }

    /** The grid's tile of that name (tile 0 is "all"). */
    public static View tile(Activity grid, String name) {
        RecyclerView list = grid.findViewById(R.id.grid_lights);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.bltc_item_name);
            if (label.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no tile " + name);
    }

    public static boolean highlighted(View tile) {
        return tile.findViewById(R.id.bltc_item_selected_mark).getVisibility() == View.VISIBLE;
    }

    /** The drawable resource a tile's icon shows. */
    public static int icon(View tile) {
        ImageView icon = tile.findViewById(R.id.bltc_item_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Types the password twice into the 8 boxes (a hidden field feeds them) and confirms. */
    public static Activity enterPassword(Phone phone, String first, String second) {
        Activity a = phone.current();
        EditText e = a.findViewById(a.getResources().getIdentifier("editDummy", "id", a.getPackageName()));
        e.setText(first + second);
        return phone.tap("button_confirm");
    }
}
