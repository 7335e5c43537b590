package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.light.LightAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mesh.Device;
import mesh.StandInMesh;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcLightsIconDraggableGridAdapter;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.util.BltcUtil;

/** A user's earlier session: the user mesh with its lights stored (as pairing stores them), the guide off. */
final class Lamps {
    static StandInMesh mesh;

    /** Devices "MAC type address [key=value]" in the user mesh, all stored as paired; launched to the grid. */
    static Phone start(String... devices) throws Exception {
        File file = File.createTempFile("mesh", ".txt");
        file.deleteOnExit();
        DatabaseController db = DatabaseController.init(RuntimeEnvironment.getApplication());
        new BltcUtil(RuntimeEnvironment.getApplication());
        Mesh m = new Mesh();
        m.name = "Smart_1234";
        m.password = "1234";
        CountDownLatch saved = new CountDownLatch(devices.length + 1);
        db.saveMesh(m, saved::countDown);
        try (FileWriter w = new FileWriter(file)) {
            for (String d : devices) {
                String[] f = d.split(" ", 4);
                w.write(f[0] + " " + f[1] + " 1 V0.L 4 0x67 Smart_1234 1234 " + f[2] + (f.length > 3 ? " " + f[3] : "") + "\n");
                BltcLight light = new BltcLight();
                light.macAddress = f[0];
                light.meshAddress = Integer.parseInt(f[2]);
                light.type = BltcLights.getInstance().getLightType(Integer.parseInt(f[1]));
                light.name = "Lamp" + f[2];
                BltcSceneController.appendDefaultNightScene(light);
                db.addLight(light, saved::countDown);
            }
        }
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        System.setProperty("mesh.devices", file.getPath());
        mesh = StandInMesh.fromSettings();
        LightAdapter.setRadio(mesh);
        Phone phone = new Phone();
        MiscSetting.saveIsShowGuidePage(Robolectric.buildActivity(Activity.class).get(), false);
        phone.launch();
        Activity grid = phone.run(8000);
        assertTrue(grid instanceof BltcGridLightListActivity);
        return phone;
    }

    static Device device(int address) {
        for (Device d : mesh.devices()) if (d.meshAddress == address) return d;
        return null;
    }

    /** Long-press on the tile of the light at this address (0xFFFF: the all-lights tile 0). */
    static Activity hold(Phone phone, Activity grid, int address) throws Exception {
        Field f = BltcGridLightListActivity.class.getDeclaredField("adapter");
        f.setAccessible(true);
        BltcLightsIconDraggableGridAdapter adapter = (BltcLightsIconDraggableGridAdapter) f.get(grid);
        int position = 0;
        if (address != 0xFFFF) {
            while (!adapter.getItemName(position).equals(BltcLights.getInstance().getByMeshAddress(address).name)) position++;
        }
        ((BltcGridLightListActivity) grid).onItemLongClick(position);
        return phone.run(2000);
    }

    /** Types the name into the open input dialog and confirms; returns the dialog shown then (null: none). */
    static Dialog enter(Phone phone, String name) {
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        input.findViewById(R.id.dialog_bltc_button_positive).performClick();
        phone.run(300);
        Dialog now = ShadowDialog.getLatestDialog();
        return now != input && now.isShowing() ? now : null;
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_bltc_title)).getText().toString();
    }

    /** Taps the item of the edit menu whose label starts with this one. */
    static Activity item(Phone phone, Activity edit, int label) {
        ListView list = edit.findViewById(R.id.list_light_edit);
        int i = 0;
        while (!((String) list.getAdapter().getItem(i)).startsWith(edit.getString(label))) i++;
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return phone.run(300);
    }

    static void positive(Phone phone) {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        phone.run(300);
    }
}
