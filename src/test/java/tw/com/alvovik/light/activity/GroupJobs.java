package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telink.bluetooth.light.LightAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mesh.Device;
import mesh.StandInMesh;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;

/** What the group and timer job tests share: lamps on the stand-in mesh, stored, launched to the grid; taps. */
final class GroupJobs {
    /** Commands the app sent: "OP ADDR hex". */
    static final List<String> sent = new ArrayList<>();
    static StandInMesh mesh;

    /**
     * CCT lamps 1..n in mesh Smart_1234/1234 (extra device words each) and group 0x8001 "G1" of the lamps g1, stored as
     * an earlier session would; launched to the grid.
     */
    static Phone grid(int[] g1, String... extra) throws Exception {
        StringBuilder lines = new StringBuilder();
        List<BltcLight> lights = new ArrayList<>();
        for (int i = 1; i <= extra.length; i++) {
            String mac = String.format("02:4C:00:00:01:%02X", i);
            lines.append(String.format("%s 2 1 V0.L 4 0x67 Smart_1234 1234 %d %s%n", mac, i, extra[i - 1]));
            BltcLight l = new BltcLight();
            l.meshAddress = i;
            l.name = "Lamp" + i;
            l.macAddress = mac;
            l.type = BltcLight.LightType.CCT;
            lights.add(l);
        }
        File devices = File.createTempFile("mesh", ".txt");
        Files.write(devices.toPath(), lines.toString().getBytes());
        System.setProperty("mesh.devices", devices.getPath());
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
        Phone phone = new Phone();
        Mesh m = new Mesh();
        m.name = "Smart_1234";
        m.password = "1234";
        DatabaseController db = DatabaseController.init(RuntimeEnvironment.getApplication());
        CountDownLatch saved = new CountDownLatch(3);
        db.saveMesh(m, saved::countDown);
        db.saveLights(lights, saved::countDown);
        BltcGroup g = new BltcGroup();
        g.meshAddress = 0x8001;
        g.name = "G1";
        for (int a : g1) g.addMemberAddr(a);
        db.saveGroup(g, saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        MiscSetting.saveIsShowGuidePage(Robolectric.buildActivity(Activity.class).get(), false);
        phone.launch();
        assertTrue(phone.run(6000) instanceof BltcGridLightListActivity);
        return phone;
    }

    static Device device(int address) {
        for (Device d : mesh.devices()) if (d.meshAddress == address) return d;
        throw new AssertionError("no device " + address);
    }

    static void tap(GridView grid, int position) {
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_message)).getText().toString();
    }

    /** A finger put down on the bar at this fraction of its width and lifted. */
    static void slide(View bar, float fraction) {
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
    }

    static void positive(Phone phone) {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        phone.run(100);
    }

    /** In the setting screen: weekday mode, start on one day, stop on another (bit 0 = Sunday). */
    static void weekdays(Activity setting, int start, int stop) {
        int[] days = {R.id.tv_sun, R.id.tv_mon, R.id.tv_tue, R.id.tv_wed, R.id.tv_thu, R.id.tv_fri, R.id.tv_sat};
        setting.findViewById(R.id.radio_week).performClick();
        setting.findViewById(R.id.week_select_start).findViewById(days[start]).performClick();
        setting.findViewById(R.id.week_select_stop).findViewById(days[stop]).performClick();
    }
}
