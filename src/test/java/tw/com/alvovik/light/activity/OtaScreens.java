package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.light.LightAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mesh.Device;
import mesh.StandInMesh;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.util.BltcUtil;

/** The firmware-update jobs' start (an earlier session's mesh and devices) and the screens they go through. */
final class OtaScreens {
    Phone phone;
    StandInMesh mesh;

    /** Devices "MAC type fwVer otaCode chip address [key=value]" in the user mesh, stored as paired; launched. */
    Activity grid(long ms, String... devices) throws Exception {
        File file = File.createTempFile("mesh", ".txt");
        file.deleteOnExit();
        new BltcUtil(RuntimeEnvironment.getApplication());
        DatabaseController db = DatabaseController.init(RuntimeEnvironment.getApplication());
        Mesh m = new Mesh();
        m.name = "Smart_1234";
        m.password = "1234";
        CountDownLatch saved = new CountDownLatch(devices.length + 1);
        db.saveMesh(m, saved::countDown);
        try (FileWriter w = new FileWriter(file)) {
            for (String d : devices) {
                String[] f = d.split(" ", 7);
                w.write(f[0] + " " + f[1] + " 1 " + f[2] + " " + f[3] + " " + f[4] + " Smart_1234 1234 " + f[5]
                        + (f.length > 6 ? " " + f[6] : "") + "\n");
                BltcLight light = new BltcLight();
                light.macAddress = f[0];
                light.type = BltcLights.getInstance().getLightType(Integer.parseInt(f[1]));
                light.fwVer = f[2];
                light.otaCode = Integer.decode(f[3]);
                light.chipType = Integer.decode(f[4]);
                light.meshAddress = Integer.parseInt(f[5]);
                light.name = "Dev" + f[5];
                BltcSceneController.appendDefaultNightScene(light);
                db.addLight(light, saved::countDown);
            }
        }
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        System.setProperty("mesh.devices", file.getPath());
        mesh = StandInMesh.fromSettings();
        LightAdapter.setRadio(mesh);
        phone = new Phone();
        MiscSetting.saveIsShowGuidePage(Robolectric.buildActivity(Activity.class).get(), false);
        phone.launch();
        Activity grid = phone.run(ms);
        assertTrue(grid instanceof BltcGridLightListActivity);
        return grid;
    }

    Device device(int address) {
        for (Device d : mesh.devices()) if (d.meshAddress == address) return d;
        return null;
    }

    /** System settings from the grid's menu. */
    Activity settings(Activity grid) {
        grid.findViewById(R.id.image_menu).performClick();
        return phone.run(100);
    }

    /** Taps the menu item with this label. */
    static void tap(Activity menu, int label) {
        ListView list = menu.findViewById(R.id.list_light_edit);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(menu.getString(label))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + menu.getString(label));
    }

    Activity meshOtaScreen(Activity settings) {
        tap(settings, R.string.mesh_ota);
        return phone.run(4000);
    }

    /** Picks the bin of this row. */
    void pick(Activity select, int bin) {
        ListView bins = select.findViewById(R.id.list_bin_selector);
        bins.getAdapter().getView(bin, null, bins).performClick();
        phone.run(500);
    }

    /** Picks the bin of this row and confirms. */
    void update(Activity select, int bin) {
        pick(select, bin);
        select.findViewById(R.id.button_raduis_left).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the dialog on top. */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_message)).getText().toString();
    }

    /** Taps the positive (true) or negative button of the dialog on top. */
    void answer(boolean positive) {
        ShadowDialog.getLatestDialog().findViewById(positive ? R.id.dialog_bltc_button_positive
                : R.id.dialog_bltc_button_negative).performClick();
        phone.run(100);
    }

    /** Names and versions of a device grid: "name version;" each. */
    static String devices(Activity a, int grid) {
        GridView g = a.findViewById(grid);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            View v = g.getAdapter().getView(i, null, g);
            sb.append(((TextView) v.findViewById(R.id.bltc_item_name)).getText()).append(' ')
                    .append(((TextView) v.findViewById(R.id.bltc_item_sub_name)).getText()).append(';');
        }
        return sb.toString();
    }
}
