/*
 * Base screen that watches Bluetooth power, location providers and runtime permissions while an
 * activity is in the foreground, and interrupts the user when any of them is off. onResume marks
 * the screen as showing, registers the two broadcast receivers, then runs the permission, location
 * and Bluetooth checks in that order. onPause clears the flag and unregisters the same receivers,
 * so each registration is paired with a removal. Every failure path ends in a confirm dialog whose
 * button relaunches the app's launch activity, and the isShowing flag keeps those dialogs from
 * appearing after the activity has paused.
 */
package tw.com.alvovik.light.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telink.bluetooth.LeBluetooth;
import com.telink.util.ContextUtil;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class BaseActivity extends AppCompatActivity {
    /**
     * Built from the runtime class, so log lines from a subclass carry the subclass name rather
     * than BaseActivity.
     */
    private final String TAG = this.getClass().getSimpleName();

    private static final String BROADCAST_ACTION_FINISH_ACTIVITY = "BT Light shut down app";

    private static final int REQUEST_CODE_ENABLE_LOCATION = 99;
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 0xBB;
    /**
     * True only between onResume and onPause; each dialog runnable reads it when it runs and
     * returns without showing anything if the screen has been paused.
     */
    protected boolean isShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set; subclasses call setContentView
        // after super.onCreate returns, as BltcAboutActivity does, which keeps that order.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before the checks below so that a failed check during this same resume can still
        // show its dialog.
        isShowing = true;

        // Registered on every resume and removed in onPause, so the receivers only react while the
        // activity is in the foreground.
        registerLocationProviderChangedReceiver();
        registerBluetoothStatusReceiver();

        // Each check shows its own dialog independently, so more than one dialog can appear at
        // once when several conditions fail.
        checkDevicePermission();
        checkLocationEnable();
        checkBtEnable();
    }

    @Override
    protected void onPause() {
        super.onPause();

        isShowing = false;

        unregisterLocationProviderChangedReceiver();
        unregisterBluetoothStatusReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Not allow font size to change
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Only enlarged text is clamped: a font scale of 1.3 is reset to 1.0, while a scale of
        // 0.85 is returned unchanged, so layouts never grow past their default text size.
        if (resources != null && resources.getConfiguration().fontScale > 1.0f) {
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * Register Bluetooth status receiver.
     */
    private void registerBluetoothStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.setPriority(999);
        registerReceiver(btStatusReceiver, filter);
    }


    /**
     * Unregister Bluetooth status receiver
     */
    private void unregisterBluetoothStatusReceiver() {
        unregisterReceiver(btStatusReceiver);
    }

    /**
     * Receiver to monitor Bluetooth status.
     */
    private BroadcastReceiver btStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BltcDebug.DbgLog(TAG, "btStatusReceiver, action=" + (action==null? "null": action));
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields 0, which matches no BluetoothAdapter state, so such an
                // intent does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                BltcDebug.DbgLog(TAG, "btStatusReceiver, state=" + state);
                // Only STATE_OFF is acted on; the turning-on, on and turning-off states are logged
                // and ignored.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        onBluetoothOff();
                        break;
                }
            }
        }
    };

    /**
     * An interface to call when device bluetooth is disabled.
     */
    protected void onBluetoothOff() {
        // Posting through runOnUiThread lets this be called from any thread; the isShowing check
        // happens when the runnable runs, not when it is posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing) {
                    return;
                }

                BltcDialogMessage dialog = new BltcDialogMessage(BaseActivity.this);
                dialog.setTitle(getString(R.string.attention_title));
                dialog.setMessage(getString(R.string.bluetooth_disable_unexpectedly));
                dialog.setButtonName(getString(R.string.button_confirm));
                dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        restartApp();
                    }
                });
                dialog.show();
            }
        });
    }

    protected void checkDevicePermission() {
        // The welcome screen is exempted by matching its class simple name, so renaming that class
        // brings it back under this check.
        if (this.getClass().getSimpleName().equals("BltcWelcomeActivity")) {
            return;
        }

        // On API 31 (VERSION_CODES.S) and later, the three Bluetooth runtime permissions are
        // required alongside location; earlier versions check only location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            // If either location permission is missing, both are added; the list is only read for
            // its size, so which entries it holds does not change the outcome.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {

                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }

            // Any missing permission leads to the same dialog; nothing here requests the
            // permissions, and the dialog's button relaunches the app.
            if (listPermissionsNeeded.size() > 0) {
                onPermissionOff();
            }
        } else {
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (listPermissionsNeeded.size() > 0) {
                onPermissionOff();
            }
        }
    }

    protected void onPermissionOff() {
        // Same dialog flow as onBluetoothOff, with the permission message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing) {
                    return;
                }

                BltcDialogMessage dialog = new BltcDialogMessage(BaseActivity.this);
                dialog.setTitle(getString(R.string.attention_title));
                dialog.setMessage(getString(R.string.permission_disable_unexpectedly));
                dialog.setButtonName(getString(R.string.button_confirm));
                dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        restartApp();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Check if device Bluetooth is enabled.
     */
    protected boolean isBluetoothEnable() {
        // getAdapter is called with the application context and its return value discarded before
        // isEnabled is read from the LeBluetooth singleton.
        LeBluetooth.getInstance().getAdapter(getApplicationContext());
        return LeBluetooth.getInstance().isEnabled();
    }

    /**
     * Check to see if device Bluetooth is enabled.
     */
    private void checkBtEnable() {
        final LeBluetooth bluetooth = LeBluetooth.getInstance();
        // Without BLE support the activity shows a toast, finishes and returns before the enabled
        // check, so no Bluetooth-off dialog follows.
        if (!bluetooth.isSupport(getApplicationContext())) {
            Toast.makeText(this, "BLE not support", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        boolean enabled = isBluetoothEnable();
        if (enabled) {
            Log.d(TAG, "Bluetooth has enabled");
            return;
        }

        // Same path as a STATE_OFF broadcast, so a screen resumed with Bluetooth already off also
        // shows the dialog.
        onBluetoothOff();
    }

    protected void restartApp() {
        BltcDebug.DbgLog(TAG, "restartApp");

        Context context = getBaseContext();
        // Looks up this package's launch activity and starts it with CLEAR_TOP and CLEAR_TASK
        // added; this method does not call finish.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);


    }

    /**
     * Register location provider status receiver
     */
    private void registerLocationProviderChangedReceiver() {
        BltcDebug.DbgLog(TAG, "registerLocationProviderChangedReceiver");

        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.setPriority(999);

        registerReceiver(locationProviderReceiver, filter);
    }

    /**
     * Unregister location provider status receiver
     */
    private void unregisterLocationProviderChangedReceiver() {
        // Any exception from unregisterReceiver, such as the IllegalArgumentException thrown for a
        // receiver that is not registered, is logged and swallowed.
        try {
            unregisterReceiver(locationProviderReceiver);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Listen to device location providers status.
     */
    private BroadcastReceiver locationProviderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                // The broadcast only signals that providers changed, so the current state is read
                // again; a provider being turned on leads to nothing.
                boolean locationEnable = ContextUtil.isLocationEnable(getApplicationContext());
                if (!locationEnable) {
                    onLocationOff();
                }
            }
        }
    };

    /**
     * An interface to call when device location is disabled.
     */
    protected void onLocationOff() {
        // Same dialog flow as onBluetoothOff, with the location message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing) {
                    return;
                }

                BltcDialogMessage dialog = new BltcDialogMessage(BaseActivity.this);
                dialog.setTitle(getString(R.string.attention_title));
                dialog.setMessage(getString(R.string.location_disable_unexpectedly));
                dialog.setButtonName(getString(R.string.button_confirm));
                dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        restartApp();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Check to see if device Location is enabled.
     */
    private void checkLocationEnable() {
        // Runs on every resume, so returning to the screen with location off shows the dialog even
        // without a provider-change broadcast.
        boolean locationEnable = ContextUtil.isLocationEnable(getApplicationContext());
        if (!locationEnable) {
            onLocationOff();
        }
    }

}
