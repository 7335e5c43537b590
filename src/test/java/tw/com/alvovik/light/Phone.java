package tw.com.alvovik.light;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.alvovik.light.activity.BltcWelcomeActivity;

/**
 * Plays the phone's part only: what a user allows and switches on, the binding the system does, the clock and
 * the activity stack. Nothing of it goes into the app.
 */
public final class Phone {
    /** The activity stack, top last. */
    private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Request code each activity was started with (-1 for none). */
    private final Map<Activity, Integer> requests = new HashMap<>();
    /** Activities paused (1) or stopped (2); resumed ones are not listed. */
    private final Map<Activity, Integer> down = new HashMap<>();

    /** Permissions granted, Bluetooth and location on, the app's service handed over for binding. */
    public Phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TelinkLightService service = Robolectric.buildService(TelinkLightService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TelinkLightService.class),
                service.onBind(new Intent(app, TelinkLightService.class)));
        installProviders(app);
    }

    /** The content providers of the app's manifest, created as the system does when the process starts. */
    @SuppressWarnings("unchecked")
    private static void installProviders(Application app) {
        try {
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo p : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(p.name), p.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity as the launcher intent does. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), BltcWelcomeActivity.class);
        stack.add(Robolectric.buildActivity(BltcWelcomeActivity.class, intent).setup());
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.getLast().get();
    }

    /** Lets the given time pass on the main looper (background work runs meanwhile), following the activity stack. */
    public Activity run(long millis) {
        long start = System.nanoTime();
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            // The main looper's clock never runs ahead of the real one, which the app's timers and threads keep.
            long ahead = t + 50 - (System.nanoTime() - start) / 1_000_000;
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return current();
    }

    /** Lets time pass until the condition holds (at most max ms); a slow machine takes longer than a fast one. */
    public Activity until(java.util.function.BooleanSupplier done, long max) {
        for (long t = 0; t < max && !done.getAsBoolean(); t += 100) run(100);
        return current();
    }

    /** A tap on the view of that id name: in the dialog on top if it has one, else in the current activity. */
    public Activity tap(String id) {
        Activity a = current();
        int res = a.getResources().getIdentifier(id, "id", a.getPackageName());
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(res) : null;
        if (v == null) v = a.findViewById(res);
        if (v == null) throw new AssertionError("no view " + id + " on " + a.getClass().getSimpleName());
        v.performClick();
        return run(100);
    }

    /** The text of the dialog shown on top ("" for none). */
    public static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? dump(d.getWindow().getDecorView()) : "";
    }

    /** A quick right-to-left swipe across the middle of the screen. */
    public Activity swipeLeft() {
        View decor = current().getWindow().getDecorView();
        float y = decor.getHeight() / 2f, x = decor.getWidth() - 10f;
        long t = SystemClock.uptimeMillis();
        current().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        current().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 250, y, 0));
        return run(100);
    }

    /** The Back key. */
    public Activity back() {
        current().onBackPressed();
        return run(100);
    }

    /** Home: the app goes to the background. */
    public void home() {
        bringDown(stack.getLast(), 2);
    }

    /** Back to the app from the background. */
    public Activity reopen() {
        bringUp(stack.getLast());
        return run(100);
    }

    private void bringDown(ActivityController<? extends Activity> c, int to) {
        int now = down.getOrDefault(c.get(), 0);
        if (now < 1 && to >= 1) c.pause();
        if (now < 2 && to >= 2) c.stop();
        down.put(c.get(), Math.max(now, to));
    }

    private void bringUp(ActivityController<? extends Activity> c) {
        Integer now = down.remove(c.get());
        if (now != null && now == 2) c.restart();
        if (now != null) c.resume();
    }

    /** Brings up the activities the app started and closes those that finished, as the system would. */
    @SuppressWarnings("unchecked")
    private void follow() {
        Activity top = current();
        ShadowActivity.IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
        for (; next != null; next = shadowOf(current()).getNextStartedActivityForResult()) {
            if (next.intent.getComponent() == null) continue;
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
                if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    for (ActivityController<? extends Activity> c : stack) c.get().finish();
                }
                ActivityController<? extends Activity> below = stack.getLast();
                ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, next.intent).create().start();
                bringDown(below, 1);
                started.postCreate(null).resume().visible();
                if (!started.get().getWindow().isFloating()) bringDown(below, 2);
                requests.put(started.get(), next.requestCode);
                stack.add(started);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        boolean topGone = false;
        // a result may finish the activity it reaches: that one goes too, without coming back up
        while (stack.stream().anyMatch(c -> c.get().isFinishing())) for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing() || !stack.contains(c)) continue;
            topGone |= c == stack.getLast();
            stack.remove(c);
            Activity gone = c.get();
            Integer request = requests.remove(gone);
            if (topGone && !stack.isEmpty() && request != null && request >= 0) {
                ShadowActivity shadow = shadowOf(gone);
                shadowOf(stack.getLast().get()).callOnActivityResult(request, shadow.getResultCode(), shadow.getResultIntent());
            }
            bringDown(c, 2);
            down.remove(gone);
            c.destroy();
        }
        if (topGone && !stack.isEmpty()) bringUp(stack.getLast());
    }

    /** The screen as text: each shown view, its id and its text. */
    public static String dump(View v) {
        StringBuilder sb = new StringBuilder();
        dump(v, "", sb);
        return sb.toString();
    }

    private static void dump(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        sb.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // a view id without a resource name
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
        }
    }

    /** Writes a PNG of the activity's window. */
    public static void png(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
