package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.Air;
import tw.com.alvovik.light.ShareSetting.Setups;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.util.BltcUtil;

/** The steps the settings tests share: a new phone, a stored setup, the way to system settings, taps on its list and dialogs. */
final class Screens {
    /** A new phone: nothing in the air, in memory or stored (the store outlives a test in this JVM). */
    static Phone newPhone() throws Exception {
        Air.reset();
        Phone phone = new Phone();
        new BltcUtil(RuntimeEnvironment.getApplication());
        Setups.forget();
        CountDownLatch cleared = new CountDownLatch(1);
        DatabaseController.init(RuntimeEnvironment.getApplication()).cleardDb();
        DatabaseController.getInstance().loadMesh(mesh -> cleared.countDown());
        assertTrue(cleared.await(5, TimeUnit.SECONDS));
        return phone;
    }

    /** Setups.sharer()'s lights, groups and timers stored as the app stores them, then gone from memory. */
    static void storeTheSetup() throws Exception {
        Setups.sharer();
        CountDownLatch saved = new CountDownLatch(3);
        DatabaseController.getInstance().saveBltcLights(saved::countDown);
        DatabaseController.getInstance().saveBltcGroups(saved::countDown);
        DatabaseController.getInstance().saveBltcTimers(saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        Setups.forget();
    }

    /** Mesh Smart_1234/1234 stored, the guide off, launched: the grid. */
    static BltcGridLightListActivity grid(Phone phone) throws Exception {
        Mesh mesh = new Mesh();
        mesh.name = "Smart_1234";
        mesh.password = "1234";
        CountDownLatch saved = new CountDownLatch(1);
        DatabaseController.getInstance().saveMesh(mesh, saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        MiscSetting.saveIsShowGuidePage(Robolectric.buildActivity(Activity.class).get(), false);
        phone.launch();
        return (BltcGridLightListActivity) phone.run(3000);
    }

    /** The user leaves the app with Back and its process dies: a new process (memory empty, a new service), not yet launched. */
    static Phone restart(Phone phone) {
        phone.back();
        phone.run(2000);
        Setups.forget();
        return new Phone();
    }

    /** The grid's menu: system settings. */
    static Activity settings(Phone phone, Activity grid) {
        grid.findViewById(R.id.image_menu).performClick();
        Activity settings = phone.run(100);
        assertTrue(settings instanceof BltcSystemSettingActivity);
        return settings;
    }

    /** A left swipe on a guide page. */
    static void swipeLeft(Activity guide) {
        long t = SystemClock.uptimeMillis();
        guide.findViewById(R.id.layout_guide_content).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 500, 0));
        guide.findViewById(R.id.layout_guide_content).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    static void tap(Activity settings, int label) {
        ListView list = settings.findViewById(R.id.list_light_edit);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(settings.getString(label))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + settings.getString(label));
    }

    /** Taps the latest dialog's positive button; the dialog showing then. */
    static Dialog positive(Phone phone) {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        phone.run(100);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
