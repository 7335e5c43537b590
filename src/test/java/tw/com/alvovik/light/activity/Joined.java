package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.util.BltcUtil;

/** A phone that joined mesh Smart_1234/1234 earlier (test data): its lights stored, the devices in reach. */
final class Joined {
    /** The devices in reach. */
    static StandInMesh mesh;

    /**
     * Devices "type address [key=value ...]" in reach (MAC 02:4C:00:00:00:address); the phone for them. Call first.
     */
    static Phone devices(String... devices) throws Exception {
        File file = File.createTempFile("mesh-devices", ".txt");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            for (String d : devices) {
                String[] f = d.split(" ", 3);
                w.write(String.format("%s %s 1 V0.L 4 0x67 Smart_1234 1234 %s %s%n", mac(Integer.parseInt(f[1])), f[0], f[1],
                        f.length > 2 ? f[2] : ""));
            }
        }
        System.setProperty("mesh.devices", file.getPath());
        mesh = StandInMesh.fromSettings();
        LightAdapter.setRadio(mesh);
        DatabaseController.init(RuntimeEnvironment.getApplication());
        new BltcUtil(RuntimeEnvironment.getApplication());
        return new Phone();
    }

    /** The device at this address. */
    static Device device(int address) {
        for (Device d : mesh.devices()) if (d.meshAddress == address) return d;
        throw new AssertionError("no device " + address);
    }

    static String mac(int address) {
        return String.format("02:4C:00:00:00:%02X", address);
    }

    /** A light as a pairing stores it: named "L" + address, with the night scene. */
    static BltcLight light(int address, BltcLight.LightType type) {
        BltcLight light = new BltcLight();
        light.meshAddress = address;
        light.name = "L" + address;
        light.type = type;
        light.macAddress = mac(address);
        light.sort = address;
        BltcSceneController.appendDefaultNightScene(light);
        return light;
    }

    /** A stored timer of the light; its schedule is stored with the light (call before grid). */
    static BltcTimers.BltcTimer timer(BltcLight light, String name) {
        BltcScheduleSet set = new BltcScheduleSet();
        set.name = name;
        set.alarmIdStart = BltcTimers.getAlarmIdMini(light.meshAddress);
        set.alarmIdStop = set.alarmIdStart + 1;
        light.scheduleSets.add(set);
        BltcTimers.BltcTimer timer = BltcTimers.getInstance().createBltcTimer(name);
        timer.targetMeshAddr = light.meshAddress;
        timer.id = 1;
        timer.alarmIdStart = set.alarmIdStart;
        CountDownLatch saved = new CountDownLatch(1);
        DatabaseController.getInstance().saveTimer(timer, saved::countDown);
        await(saved);
        return timer;
    }

    /** A stored group of these members, with the night scene. */
    static void group(int address, String name, int... members) {
        BltcGroup group = new BltcGroup();
        group.meshAddress = address;
        group.name = name;
        group.appScenes.add(BltcSceneController.createNightAppScene());
        CountDownLatch saved = new CountDownLatch(1);
        DatabaseController.getInstance().saveGroup(group, saved::countDown);
        await(saved);
        for (int i = 0; i < members.length; i++) DatabaseController.getInstance().saveMember(address, members[i], i + 1);
    }

    static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the menu item with this label. */
    static void item(Activity activity, int label) {
        ListView list = activity.findViewById(R.id.list_light_edit);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(activity.getString(label))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + activity.getString(label));
    }

    /** The positive button of the dialog on top. */
    static void positive() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
    }

    /** Stores the mesh and the lights, turns the guide off, launches and waits until the grid has them on line. */
    static Activity grid(Phone phone, BltcLight... lights) throws Exception {
        Mesh mesh = new Mesh();
        mesh.name = "Smart_1234";
        mesh.password = "1234";
        DatabaseController db = DatabaseController.getInstance();
        CountDownLatch saved = new CountDownLatch(1 + lights.length);
        db.saveMesh(mesh, saved::countDown);
        for (BltcLight light : lights) db.addLight(light, saved::countDown);
        await(saved);
        MiscSetting.saveIsShowGuidePage(Robolectric.buildActivity(Activity.class).get(), false);
        phone.launch();
        Activity grid = phone.run(8000);
        assertTrue(grid instanceof BltcGridLightListActivity);
        return grid;
    }

    /** The tile with this name on the light grid (position 0 is all lights) or the group list. */
    static View tile(Activity grid, String name) {
        RecyclerView list = grid.findViewById(R.id.grid_lights);
        if (list == null) list = grid.findViewById(R.id.list_group);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) list.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.bltc_item_name)).getText().toString())) return item;
        }
        throw new AssertionError("no tile " + name + " in\n" + Phone.dump(list));
    }
}
