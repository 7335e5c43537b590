package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.util.BltcUtil;

/** J19-J23 (the accessories' settings): a phone with a stored mesh on the stand-in, and the taps the job tests share. */
public abstract class AccessoryScreens {
    private static final String LAMP = "02:4C:00:00:00:21  2  1  V0.L  4  0x67  Smart_1234  1234  33";
    protected Phone phone;

    /** A phone whose stored mesh Smart_1234 holds a lamp and these devices (lines of a devices file); the list shown. */
    protected Activity grid(String... lines) throws Exception {
        File file = File.createTempFile("mesh", ".txt");
        file.deleteOnExit();
        List<String> all = new ArrayList<>(Arrays.asList(lines));
        all.add(0, LAMP);
        Files.write(file.toPath(), all);
        System.setProperty("mesh.devices", file.getPath());
        phone = new Phone();
        new BltcUtil(RuntimeEnvironment.getApplication());
        Mesh mesh = new Mesh();
        mesh.name = "Smart_1234";
        mesh.password = "1234";
        mesh.factoryName = DatabaseController.FACTORY_MESH_NAME;
        mesh.factoryPassword = DatabaseController.FACTORY_MESH_PASSWORD;
        List<BltcLight> lights = new ArrayList<>();
        for (String line : all) {
            String[] w = line.trim().split("\\s+");
            BltcLight light = new BltcLight();
            light.macAddress = w[0];
            light.meshAddress = Integer.parseInt(w[8]);
            light.name = "Dev" + w[8];
            for (BltcLight.LightType t : BltcLight.LightType.values()) if (t.getTypeCode() == Integer.parseInt(w[1])) light.type = t;
            light.fwVer = w[3];
            lights.add(light);
        }
        CountDownLatch saved = new CountDownLatch(2);
        DatabaseController.init(RuntimeEnvironment.getApplication()).saveMesh(mesh, saved::countDown);
        DatabaseController.getInstance().saveLights(lights, saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        MiscSetting.saveIsShowGuidePage(Robolectric.buildActivity(Activity.class).get(), false);
        phone.launch();
        Activity grid = phone.run(6000);
        assertEquals(BltcGridLightListActivity.class, grid.getClass());
        return grid;
    }

    /** Long-press on the tile named name. */
    protected Activity open(Activity grid, String name) {
        RecyclerView tiles = grid.findViewById(R.id.grid_lights);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (name.equals(((TextView) tile.findViewById(R.id.bltc_item_name)).getText().toString())) tile.performLongClick();
        }
        return phone.run(200);
    }

    protected Activity swipeLeft(Activity page) {
        return swipeLeft(page, R.id.layoutContent);
    }

    protected Activity swipeLeft(Activity page, int layout) {
        View content = page.findViewById(layout);
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 500, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
        return phone.run(200);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void tap(Activity screen, int bar, int button) {
        screen.findViewById(bar).findViewById(button).performClick();
    }

    /** Taps the item of a settings list with this text. */
    protected Activity item(Activity list, int text) {
        ListView items = list.findViewById(R.id.listEdit);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (list.getString(text).equals(items.getAdapter().getItem(i))) items.performItemClick(null, i, i);
        }
        return phone.run(100);
    }

    /** Lets time pass until a screen of this class is on top (at most max ms). */
    protected Activity until(Class<?> screen, long max) {
        for (long t = 0; t < max && phone.current().getClass() != screen; t += 100) phone.run(100);
        return phone.current();
    }

    /** Picks the first target of a picker's grid and confirms it with the bar's left button. */
    protected void pickFirst(Activity picker, int grid, int bar) {
        GridView targets = picker.findViewById(grid);
        targets.getAdapter().getView(0, null, targets).performClick();
        tap(picker, bar, R.id.button_raduis_left);
    }
}
