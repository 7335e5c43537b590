package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/** The accessories' settings: a phone with a stored mesh on the stand-in, and the taps the job tests share. */
public abstract class AccessoryScreens {
    private static final String LAMP = "02:4C:00:00:00:21  2  1  V0.L  4  0x67  Smart_1234  1234  33";
    protected Phone phone;

    /** A phone whose stored mesh Smart_1234 holds a lamp and these devices (lines of a devices file); the list shown. */
    protected Activity grid(String... lines) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(lines));
        all.add(0, LAMP);
        phone = MeshFixture.phone(all.toArray(new String[0]));
        List<BltcLight> lights = new ArrayList<>();
        for (String line : all) {
            String[] w = line.trim().split("\\s+");
            BltcLight light = new BltcLight();
            light.macAddress = w[0];
            light.meshAddress = Integer.parseInt(w[8]);
            light.name = "Dev" + w[8];
            light.type = BltcLights.getInstance().getLightType(Integer.parseInt(w[1]));
            light.fwVer = w[3];
            lights.add(light);
        }
        MeshFixture.store(MeshFixture.factoryUserMesh(), false, lights.toArray(new BltcLight[0]));
        return MeshFixture.launch(phone, 6000);
    }

    /** Long-press on the tile named name. */
    protected Activity open(Activity grid, String name) {
        MeshFixture.tile(grid, name).performLongClick();
        return phone.run(200);
    }

    protected Activity swipeLeft(Activity page) {
        return swipeLeft(page, R.id.layoutContent);
    }

    protected Activity swipeLeft(Activity page, int layout) {
        MeshFixture.swipeLeft(page.findViewById(layout));
        return phone.run(200);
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
        return phone.until(() -> phone.current().getClass() == screen, max);
    }

    /** Picks the first target of a picker's grid and confirms it with the bar's left button. */
    protected void pickFirst(Activity picker, int grid, int bar) {
        MeshFixture.tap((GridView) picker.findViewById(grid), 0);
        tap(picker, bar, R.id.button_raduis_left);
    }
}
