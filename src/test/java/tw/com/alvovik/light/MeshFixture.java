package tw.com.alvovik.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.LightAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mesh.Device;
import mesh.StandInMesh;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcSystemSettingActivity;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcLightsIconDraggableGridAdapter;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.util.BltcUtil;

/** What the jobs' tests start from (the devices in reach, what an earlier session stored) and the screens they read and tap. */
public final class MeshFixture {
    /** The devices in reach (after phone()). */
    public static StandInMesh mesh;
    /** Commands the app sent: "OP ADDR hex". */
    public static final List<String> sent = new ArrayList<>();

    private MeshFixture() {
    }

    /** The stand-in mesh's devices, one settings line each; call before new Phone(). */
    public static void devices(String... lines) throws Exception {
        Path p = Files.createTempFile("mesh", ".txt");
        p.toFile().deleteOnExit();
        Files.write(p, String.join("\n", lines).getBytes());
        System.setProperty("mesh.devices", p.toString());
    }

    /** A device line of user mesh Smart_1234/1234 ("fw otaCode chip" in version). */
    public static String line(String mac, Object type, String version, Object address, String extra) {
        return mac + " " + type + " 1 " + version + " Smart_1234 1234 " + address + (extra == null ? "" : " " + extra);
    }

    /** These devices in reach on the stand-in radio (sent records what it gets), the database and the app's utils; the phone. */
    public static Phone phone(String... lines) throws Exception {
        devices(lines);
        sent.clear();
        mesh = new StandInMesh(StandInMesh.fromSettings().devices()) {
            @Override
            public synchronized boolean send(byte opcode, int address, byte[] params) {
                StringBuilder s = new StringBuilder(String.format("%02X %04X", opcode, address));
                for (byte b : params) s.append(String.format(" %02X", b));
                sent.add(s.toString());
                return super.send(opcode, address, params);
            }
        };
        LightAdapter.setRadio(mesh);
        DatabaseController.init(RuntimeEnvironment.getApplication());
        new BltcUtil(RuntimeEnvironment.getApplication());
        return new Phone();
    }

    public static Device device(int address) {
        for (Device d : mesh.devices()) if (d.meshAddress == address) return d;
        throw new AssertionError("no device " + address);
    }

    /** The user mesh Smart_1234/1234. */
    public static Mesh userMesh() {
        Mesh m = new Mesh();
        m.name = "Smart_1234";
        m.password = "1234";
        return m;
    }

    /** The user mesh with the factory mesh's name and password. */
    public static Mesh factoryUserMesh() {
        Mesh m = userMesh();
        m.factoryName = DatabaseController.FACTORY_MESH_NAME;
        m.factoryPassword = DatabaseController.FACTORY_MESH_PASSWORD;
        return m;
    }

    /** Stores the mesh and the lights: each added as a pairing adds it, or all saved as one list. */
    public static void store(Mesh mesh, boolean each, BltcLight... lights) {
        DatabaseController db = DatabaseController.init(RuntimeEnvironment.getApplication());
        CountDownLatch saved = new CountDownLatch(1 + (each ? lights.length : 1));
        db.saveMesh(mesh, saved::countDown);
        if (each) for (BltcLight l : lights) db.addLight(l, saved::countDown);
        else db.saveLights(Arrays.asList(lights), saved::countDown);
        await(saved);
    }

    /** A stored user mesh of that password, the guide turned off, and these lights stored. */
    public static void stored(String password, BltcLight... lights) {
        store(DatabaseController.init(RuntimeEnvironment.getApplication()).createMeshByPassword(password), false, lights);
        guideOff();
    }

    public static void guideOff() {
        MiscSetting.saveIsShowGuidePage(Robolectric.buildActivity(Activity.class).get(), false);
    }

    /** The guide off, launched: the grid after ms. */
    public static Activity launch(Phone phone, long ms) {
        guideOff();
        phone.launch();
        Activity grid = phone.run(ms);
        assertTrue(grid instanceof BltcGridLightListActivity);
        return grid;
    }

    /** The user mesh and these lights stored as pairing adds them; launched: the grid after ms. */
    public static Activity grid(Phone phone, long ms, BltcLight... lights) {
        store(userMesh(), true, lights);
        return launch(phone, ms);
    }

    /** Devices "MAC type address [key=value]" in the user mesh, all stored as paired ("Lamp" + address); launched to the grid. */
    public static Phone lamps(String... devices) throws Exception {
        String[] lines = new String[devices.length];
        for (int i = 0; i < devices.length; i++) {
            String[] f = devices[i].split(" ", 4);
            lines[i] = line(f[0], f[1], "V0.L 4 0x67", f[2], f.length > 3 ? f[3] : null);
        }
        Phone phone = phone(lines);
        BltcLight[] lights = new BltcLight[devices.length];
        for (int i = 0; i < devices.length; i++) {
            String[] f = devices[i].split(" ", 4);
            lights[i] = paired(f[0], f[1], f[2], "Lamp");
        }
        grid(phone, 8000, lights);
        return phone;
    }

    /** Devices "type address [key=value ...]" (MAC 02:4C:00:00:00:address) in reach; the phone for them. */
    public static Phone joined(String... devices) throws Exception {
        String[] lines = new String[devices.length];
        for (int i = 0; i < devices.length; i++) {
            String[] f = devices[i].split(" ", 3);
            lines[i] = line(mac(Integer.parseInt(f[1])), f[0], "V0.L 4 0x67", f[1], f.length > 2 ? f[2] : "");
        }
        return phone(lines);
    }

    /**
     * CCT lamps 1..n (MAC 02:4C:00:00:01:n, extra device words each) and group 0x8001 "G1" of the lamps g1, stored as
     * an earlier session would; launched to the grid.
     */
    public static Phone grid(int[] g1, String... extra) throws Exception {
        String[] lines = new String[extra.length];
        BltcLight[] lights = new BltcLight[extra.length];
        for (int i = 1; i <= extra.length; i++) {
            String mac = String.format("02:4C:00:00:01:%02X", i);
            lines[i - 1] = line(mac, 2, "V0.L 4 0x67", i, extra[i - 1]);
            lights[i - 1] = light("Lamp" + i, mac, BltcLight.LightType.CCT, i);
            lights[i - 1].fwVer = null;
            lights[i - 1].otaCode = 0;
        }
        Phone phone = phone(lines);
        store(userMesh(), false, lights);
        BltcGroup g = new BltcGroup();
        g.meshAddress = 0x8001;
        g.name = "G1";
        for (int a : g1) g.addMemberAddr(a);
        CountDownLatch saved = new CountDownLatch(1);
        DatabaseController.getInstance().saveGroup(g, saved::countDown);
        await(saved);
        launch(phone, 6000);
        return phone;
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

    /** A light as a pairing stores it (type code, address as text): named prefix + address, with the night scene. */
    public static BltcLight paired(String mac, String type, String address, String prefix) {
        BltcLight light = new BltcLight();
        light.macAddress = mac;
        light.meshAddress = Integer.parseInt(address);
        light.type = BltcLights.getInstance().getLightType(Integer.parseInt(type));
        light.name = prefix + address;
        BltcSceneController.appendDefaultNightScene(light);
        return light;
    }

    static String mac(int address) {
        return String.format("02:4C:00:00:00:%02X", address);
    }

    /** A light as a pairing stores it: named "L" + address, with the night scene. */
    public static BltcLight light(int address, BltcLight.LightType type) {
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
    public static BltcTimers.BltcTimer timer(BltcLight light, String name) {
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
    public static void group(int address, String name, int... members) {
        BltcGroup group = new BltcGroup();
        group.meshAddress = address;
        group.name = name;
        group.appScenes.add(BltcSceneController.createNightAppScene());
        CountDownLatch saved = new CountDownLatch(1);
        DatabaseController.getInstance().saveGroup(group, saved::countDown);
        await(saved);
        for (int i = 0; i < members.length; i++) DatabaseController.getInstance().saveMember(address, members[i], i + 1);
    }

    public static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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

    /** Two lamps of the factory mesh in reach, user mesh 1234 stored, launched to the grid and the add-light menu open. */
    public static Phone toAddLightMenu() throws Exception {
        devices("02:4C:00:00:00:21 2 1 V0.L 4 0x67 Smart_mesh 8888 33", "02:4C:00:00:00:42 4 1 V0.L 4 0x67 Smart_mesh 8888 66");
        Phone phone = new Phone();
        stored("1234");
        launch(phone, 3000);
        phone.tap("image_add_new_light");
        return phone;
    }

    /** On the new-light list: ticks all and confirms; back on the grid both lamps are stored, the CCT one as such, and online. */
    public static void addsBothLamps(Phone phone) throws Exception {
        tickAllAndConfirm(phone);
        assertTrue(phone.run(40000) instanceof BltcGridLightListActivity);
        assertEquals(2, storedLights().size());
        BltcLights lights = BltcLights.getInstance();
        assertEquals(BltcLight.LightType.CCT, lights.getByMacAddress("02:4C:00:00:00:21").type);
        for (int i = 0; i < 2; i++) assertNotEquals(ConnectionStatus.OFFLINE, lights.get(i).status);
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

    /** Types the password twice into the 8 boxes (a hidden field feeds them) and confirms. */
    public static Activity enterPassword(Phone phone, String first, String second) {
        Activity a = phone.current();
        EditText e = a.findViewById(a.getResources().getIdentifier("editDummy", "id", a.getPackageName()));
        e.setText(first + second);
        return phone.tap("button_confirm");
    }

    /** The tile with this name on the light grid (position 0 is all lights) or the group list. */
    public static View tile(Activity grid, String name) {
        RecyclerView list = grid.findViewById(R.id.grid_lights);
        if (list == null) list = grid.findViewById(R.id.list_group);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.bltc_item_name))) return list.getChildAt(i);
        }
        throw new AssertionError("no tile " + name + " in\n" + Phone.dump(list));
    }

    public static boolean highlighted(View tile) {
        return tile.findViewById(R.id.bltc_item_selected_mark).getVisibility() == View.VISIBLE;
    }

    /** The drawable resource a tile's icon shows. */
    public static int icon(View tile) {
        ImageView icon = tile.findViewById(R.id.bltc_item_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Long-press on the grid's tile of the light at this address (0xFFFF: the all-lights tile 0), through its listener. */
    public static Activity hold(Phone phone, Activity grid, int address) throws Exception {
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

    /** System settings from the grid's menu. */
    public static Activity settings(Phone phone, Activity grid) {
        grid.findViewById(R.id.image_menu).performClick();
        Activity settings = phone.run(100);
        assertTrue(settings instanceof BltcSystemSettingActivity);
        return settings;
    }

    /** Taps the item of a menu list whose label starts with this one. */
    public static void item(Activity menu, int label) {
        ListView list = menu.findViewById(R.id.list_light_edit);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((String) list.getAdapter().getItem(i)).startsWith(menu.getString(label))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + menu.getString(label));
    }

    public static Activity item(Phone phone, Activity menu, int label) {
        item(menu, label);
        return phone.run(300);
    }

    /** Taps the item at this position of a grid of targets. */
    public static void tap(AdapterView<?> grid, int position) {
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    /** Types the name into the open input dialog and confirms; returns the dialog shown then (null: none). */
    public static Dialog enter(Phone phone, String name) {
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        input.findViewById(R.id.dialog_bltc_button_positive).performClick();
        phone.run(300);
        Dialog now = ShadowDialog.getLatestDialog();
        return now != input && now.isShowing() ? now : null;
    }

    /** Taps the positive button of the dialog on top. */
    public static void positive() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
    }

    /** Taps the positive button of the dialog on top; the dialog showing then. */
    public static Dialog positive(Phone phone) {
        return answer(phone, true);
    }

    /** Taps the positive (true) or negative button of the dialog on top; the dialog showing then. */
    public static Dialog answer(Phone phone, boolean positive) {
        phone.tap(positive ? "dialog_bltc_button_positive" : "dialog_bltc_button_negative");
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog on top. */
    public static String message() {
        return text(ShadowDialog.getLatestDialog(), R.id.dialog_bltc_message);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    public static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A quick right-to-left swipe across this view. */
    public static void swipeLeft(View content) {
        long t = SystemClock.uptimeMillis();
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 500, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /** A finger put down on the bar at this fraction of its width and lifted. */
    public static void slide(View bar, float fraction) {
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
    }
}
