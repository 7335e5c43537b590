/*
 * Acts as the launch screen: on each resume it checks runtime location permissions (plus
 * nearby-device permissions from API 31), then BLE support, location and Bluetooth state, and
 * calls start only when all of them pass. start initializes the application, polls every 100 ms
 * until the database is ready, then loads the stored mesh and, if its name and password have the
 * expected lengths, loads lights, groups and timers. A runnable posted 2 seconds after start reads
 * the shared volatile legality flag and routes to the guide page or the light list. Dialogs for
 * denied permissions, Bluetooth off or location off lead to system settings. Coming back from
 * those screens either restarts the app or re-runs the checks in onResume.
 */
package tw.com.alvovik.light.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telink.bluetooth.LeBluetooth;
import com.telink.bluetooth.TelinkLog;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.util.ContextUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

/**
 * isShowing, restartApp and the onBluetoothOff and onLocationOff hooks overridden here all come
 * from the BaseActivity hierarchy.
 */
public class BltcWelcomeActivity extends BaseActivity {

    private String TAG = getClass().getSimpleName();

    /**
     * Created in start and used by both the delayed routing runnable and waitDbRdy; it is null
     * until start runs, which is why onPause checks it first.
     */
    private Handler mHandler;
    /**
     * Set in onCreate; waitDbRdy calls init again if it is still null when polling begins.
     */
    private DatabaseController databaseController;

    /**
     * Written by the loadMesh callback and read by the routing runnable two seconds after start;
     * volatile so the write is visible whatever thread the callback runs on.
     */
    private volatile boolean isMeshSettingLegal = false;

    /**
     * Set once the system permission prompt has been shown and never cleared, so any later check
     * that still finds missing permissions shows the settings dialog instead of prompting again.
     */
    private boolean isPermissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_bltc_welcome);

        // Readiness is not assumed from init returning; waitDbRdy checks isDataBaseReady
        // separately.
        databaseController = DatabaseController.init(this.getApplicationContext());
        // The BltcUtil instance is not kept; only the effect of constructing it with the
        // application context is used.
        new BltcUtil(this.getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the permission prompt, the app settings page or
        // location settings re-runs the whole check chain.
        checkBluetoothPermission();
    }

    private void checkBluetoothPermission() {
        int versionInSDK = Build.VERSION.SDK_INT;
        String[] permissions;
        // API 31 is Android 12, where Bluetooth scan, connect and advertise became runtime
        // permissions alongside location.
        if (versionInSDK >= 31) {
            ArrayList<String> denyPermission = new ArrayList<>();
            // Both location permissions are added together if either is missing, and the same
            // holds for the three Bluetooth ones, so the list holds 0, 2, 3 or 5 entries.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                denyPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                denyPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                denyPermission.add(Manifest.permission.BLUETOOTH_SCAN);
                denyPermission.add(Manifest.permission.BLUETOOTH_CONNECT);
                denyPermission.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }

            // Nothing missing, so the hardware checks run directly.
            if (denyPermission.size() == 0) {
                checkStart();
                return;
            }

            permissions = new String[denyPermission.size()];
            boolean showDialog = false;
            boolean requestLocation = false;
            boolean requestBluetooth = false;

            for (int i = 0; i < denyPermission.size(); i++) {
                permissions[i] = denyPermission.get(i);
                // Each pass overwrites showDialog, so only the last entry's rationale result
                // counts; with both groups missing that entry is BLUETOOTH_ADVERTISE.
                showDialog = shouldShowRequestPermissionRationale(permissions[i]);

                if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                        permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestLocation = true;
                } else if (permissions[i].equals(Manifest.permission.BLUETOOTH_SCAN) ||
                        permissions[i].equals(Manifest.permission.BLUETOOTH_CONNECT) ||
                        permissions[i].equals(Manifest.permission.BLUETOOTH_ADVERTISE)) {
                    requestBluetooth = true;
                }
            }

            // A rationale answer of true, or a request already made from this screen, means the user
            // has already denied once, so the app offers its own dialog leading to the app settings
            // page instead of asking again.
            if (showDialog || isPermissionRequested) {
                TelinkLog.d(TAG + "不要再詢問");
                String showString = "";

                // With both groups missing the text reads the location string, a comma and space,
                // then the nearby-devices string; with one group only its own string appears.
                if (requestLocation) showString = showString + getString(R.string.location);
                if (requestBluetooth) {
                    if (requestLocation) showString = showString + ", ";
                    showString = showString + getString(R.string.nearby_devices);
                }

                BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
                dialogConfirm.setTitle(getString(R.string.attention_title));
                // permission_new_dialog is formatted with the app label first and the permission
                // list second.
                dialogConfirm.setMessage(String.format(getString(R.string.permission_new_dialog), getApplicationName(), showString));
                dialogConfirm.setButtonName(getString(R.string.setting), getString(R.string.button_cancel));
                dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        dialogConfirm.dismiss();
                        // Opens the app details page; coming back triggers onResume, which checks
                        // again.
                        goSetting();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {
                        dialogConfirm.dismiss();
                        // Cancel leaves through back navigation without requesting the
                        // permissions.
                        onBackPressed();
                    }
                });
                dialogConfirm.show();
                return;
            }
        } else {
            // Below API 31 only the two location permissions are checked.
            ArrayList<String> denyPermission = new ArrayList<>();

            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                denyPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                denyPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            TelinkLog.d(TAG + "permissions: " + denyPermission.size());
            if (denyPermission.size() == 0) {
                checkStart();
                return;
            }

            permissions = new String[denyPermission.size()];
            boolean showDialog = false;
            boolean requestLocation = false;

            for (int i = 0; i < denyPermission.size(); i++) {
                permissions[i] = denyPermission.get(i);
                // Both entries here are location permissions, so the rationale result for
                // ACCESS_FINE_LOCATION, the last one, decides.
                showDialog = shouldShowRequestPermissionRationale(permissions[i]);

                if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestLocation = true;
                }
            }

            if (showDialog || isPermissionRequested) {
                TelinkLog.d(TAG + "不要再詢問");
                String showString = "";

                if (requestLocation) showString = showString + getString(R.string.location);

                BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
                dialogConfirm.setTitle(getString(R.string.attention_title));
                dialogConfirm.setMessage(String.format(getString(R.string.permission_new_dialog), getApplicationName(), showString));
                dialogConfirm.setButtonName(getString(R.string.setting), getString(R.string.button_cancel));
                dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        dialogConfirm.dismiss();
                        goSetting();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {
                        dialogConfirm.dismiss();
                        onBackPressed();
                    }
                });
                dialogConfirm.show();
                return;
            }
        }

        // Marked before the request so a denial leads to the settings dialog on the next resume.
        // Results for PERMISSION_REQUEST_COARSE_LOCATION get no handling in
        // onRequestPermissionsResult; the flow continues from onResume.
        isPermissionRequested = true;
        requestPermissions(permissions, PERMISSION_REQUEST_COARSE_LOCATION);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops both the pending 2-second routing runnable and any queued waitDbRdy retry. The
        // next onResume runs the checks again, and start posts both again on a new Handler.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
    }

    private void checkStart() {

        // Without BLE support the screen shows a toast and closes.
        if (!LeBluetooth.getInstance().isSupport(getApplicationContext())) {
            Toast.makeText(this, "BLE not support", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Location or Bluetooth being off only logs and returns, so start is not reached and the
        // screen stays until a later resume finds both enabled.
        if (!ContextUtil.isLocationEnable(this)) {
            Log.d(TAG, "Loaction is disable, can't start");
            return;
        }

        if (!isBluetoothEnable()) {
            Log.d(TAG, "Bluetooth is disable, can't start");
            return;
        }

        start();
    }

    @Override
    protected void onBluetoothOff() {
        // Returns early when isShowing is false; otherwise the dialog is built inside
        // runOnUiThread.
        if (!isShowing) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BltcDialogConfirm dialog = new BltcDialogConfirm(BltcWelcomeActivity.this);
                dialog.setTitle(getString(R.string.enable_bluetooth_title));
                dialog.setMessage(getString(R.string.enable_bluetooth_message));
                dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
                dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The result arrives in onActivityResult under
                        // REQUEST_CODE_ENABLE_BLUETOOTH, which restarts the app.
                        startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {
                        if(dialog != null && dialog.isShowing() )
                            dialog.dismiss();
                        // Cancel ends the whole process, not just this activity.
                        System.exit(0);
                    }
                });
                dialog.show();
            }
        });

    }

    @Override
    protected void onLocationOff() {
        // Unlike onBluetoothOff, this builds the dialog directly on the calling thread.
        if (!isShowing) return;
        BltcDialogConfirm dialog = new BltcDialogConfirm(BltcWelcomeActivity.this);
        dialog.setTitle(getString(R.string.enable_gps_title));
        dialog.setMessage(getString(R.string.enable_gps_message));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The return from location settings is handled in onActivityResult under
                // REQUEST_CODE_ENABLE_LOCATION.
                startActivityForResult(intent, REQUEST_CODE_ENABLE_LOCATION);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                Log.d(TAG, "User reject enable GPS, finish");
                System.exit(0);
            }
        });
        dialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ENABLE_LOCATION) {
            // Back from location settings, the app restarts only if Bluetooth is also on;
            // otherwise nothing happens here and onResume checks again.
            if (LeBluetooth.getInstance().isEnabled()) {
                super.restartApp();
            }
        } else if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
            // Restarts whatever resultCode says, so a declined enable request also restarts.
            super.restartApp();
        } else {
            // Other codes, including REQUEST_PERMISSION_SETTING from goSetting, go to the
            // superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reschedules itself on mHandler every 100 ms until the database reports ready, then checks
     * the mesh. It keeps polling until that point or until onPause removes it.
     */
    private Runnable waitDbRdy = new Runnable() {
        @Override
        public void run() {
            if (databaseController == null) {
                databaseController = DatabaseController.init(getApplicationContext());
                mHandler.postDelayed(waitDbRdy, 100);
                return;
            }
            if (!databaseController.isDataBaseReady()) {
                mHandler.postDelayed(waitDbRdy, 100);
                return;
            }
            Log.d(TAG, "DataBaseController ready," + databaseController.toString());
            checkMeshSettingLegal();
        }
    };

    private void start() {
        Log.d(TAG, "start init app");
        //先doInit
        TelinkLightApplication.getApp().doInit();

        // Must exist before waitDbRdy is posted, since that runnable reschedules itself on
        // mHandler.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The guide preference is checked first. Otherwise a legal mesh leads to the light
                // list once fine location is granted, and an illegal or not-yet-loaded mesh leads
                // to the guide page. Example: mesh loaded legal at 1.5 s, guide off, permission
                // granted, so the light list opens; mesh not loaded by 2 s leaves the flag false,
                // so the guide page opens.
                boolean isShowGuidePage = MiscSetting.loadIsShowGuidePage(BltcWelcomeActivity.this);
                Log.d(TAG, "2 second, isShowGuidePage=" + isShowGuidePage);
                if (isShowGuidePage) {
                    StartBltcGuidePage1Activity();
                } else {
                    if (isMeshSettingLegal) {
                        // Fine location is checked again here even though the permission chain
                        // already passed before start.
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                            final boolean showDialog = shouldShowRequestPermissionRationale(permissions[0]);
                            // When a rationale is available, the user is sent to settings with
                            // permission_dialog, which takes only the app label; otherwise the
                            // system prompt is shown again.
                            if (showDialog) {
                                TelinkLog.d(TAG + "不要再詢問");
                                BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(BltcWelcomeActivity.this);
                                dialogConfirm.setTitle(getString(R.string.attention_title));
                                dialogConfirm.setMessage(String.format(getString(R.string.permission_dialog), getApplicationName()));
                                dialogConfirm.setButtonName(getString(R.string.setting), getString(R.string.button_cancel));
                                dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
                                    @Override
                                    public void onPositiveButtonClick(View view) {
                                        dialogConfirm.dismiss();
                                        goSetting();
                                    }

                                    @Override
                                    public void onNegativeButtonClick(View view) {
                                        dialogConfirm.dismiss();
                                        onBackPressed();
                                    }
                                });
                                dialogConfirm.show();
                                return;
                            }
                            requestPermissions(permissions, PERMISSION_REQUEST_COARSE_LOCATION);
                        } else {
                            StartBltcGridLightListActivity();
                        }
                    } else {
                        StartBltcGuidePage1Activity();
                    }
                }
            }
        }, 2000);//秀完welcome 2秒的logo

        // The database wait starts immediately and runs alongside the 2-second delay.
        mHandler.post(waitDbRdy);

    }

    private void checkMeshSettingLegal() {
        databaseController.testGetAllTables();

        // loadMesh delivers its result through the callback; isMeshSettingLegal is only set there.
        databaseController.loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
            @Override
            public void onComplete(Mesh mesh) {
                if (mesh == null) {
                    isMeshSettingLegal = false;
                    Log.d(TAG, "check mesh, mesh is null");
                    return;
                }
                // A mesh counts as legal only with a 10-character name and a 4-character password.
                // For example, a 10-letter name with a 4-digit password passes, while a
                // 9-character name fails.
                if (mesh.name.length() == 10 && mesh.password.length() == 4) {
                    Log.d(TAG, "check mesh, mesh is legal");
                    isMeshSettingLegal = true;
                    // Lights, groups and timers are loaded only for a legal mesh.
                    LoadAll();
                } else {
                    Log.d(TAG, "check mesh, mesh is illegal");
                    isMeshSettingLegal = false;
                }
            }
        });
    }

    private void LoadAll() {
        databaseController.isDataBaseReady();
        databaseController.testGetAllTables();

        // The instance is fetched before load; each light it holds is then set to OFFLINE after
        // loading.
        BltcLights lightsInstance = BltcLights.getInstance();
        BltcLights.load();
        if (lightsInstance != null && lightsInstance.size() > 0) {
            for (int i = 0; i < lightsInstance.size(); i++) {
                lightsInstance.get(i).status = ConnectionStatus.OFFLINE;
            }
        }

        // Groups and then timers are loaded the same way, after the lights.
        BltcGroups.getInstance();
        BltcGroups.load();

        BltcTimers.getInstance();
        BltcTimers.load();
    }


    private void checkMesh() {
        databaseController.loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
            @Override
            public void onComplete(Mesh mesh) {
                final TelinkLightApplication app = TelinkLightApplication.getApp();

                if (mesh == null) {
                    mesh = new Mesh();
                    mesh.name = "";
                }
                if (mesh.name == null || mesh.name.length() == 0) {
                    //默认name,password
                    Random random = new SecureRandom();
                    mesh.name = "Smart_" + Integer.toString(random.nextInt(9999));
                    mesh.password = Integer.toString(random.nextInt(9999));
                    //默认factory name,factory password
                    mesh.factoryName = "Smart_mesh";
                    mesh.factoryPassword = "8888";
                    databaseController.saveMesh(mesh, new MeshHelper.SaveMeshCompleteCallback() {
                        @Override
                        public void onComplete() {
                            Log.d(TAG, "Save mesh complete");
                        }
                    });
                }
                app.setupMesh(mesh);
            }
        });
    }

    /**
     * CLEAR_TOP removes activities above an existing light list, and finish removes the welcome
     * screen, so back does not return here.
     */
    private void StartBltcGridLightListActivity() {
        Log.d(TAG, "StartBltcGridLightListActivity");
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void StartBltcGuidePage1Activity() {
        Log.d(TAG, "StartBltcGuidePage1Activity,isMeshSettingLegal=" + isMeshSettingLegal);
        Intent intent = new Intent(this, BltcGuidePage1.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The guide page receives the checkbox flag and the mesh legality as read at this moment.
        intent.putExtra("is_show_guide_page_checkbox", true);
        intent.putExtra("is_mesh_setting_legal", isMeshSettingLegal);
        startActivity(intent);
        finish();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only REQUEST_CODE_WRITE_EXTERNAL_STORAGE is acted on, restarting the app when the first
        // result is granted; results under other codes only reach the superclass.
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "REQUEST_CODE_WRITE_EXTERNAL_STORAGE success");
                super.restartApp();
            }
        }
    }

    /**
     * Request codes keep the different results apart in onActivityResult and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 187;
    private static final int REQUEST_CODE_ENABLE_LOCATION = 99;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 204;
    /**
     * Used for every runtime permission request on this screen, including the Bluetooth ones.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int REQUEST_PERMISSION_SETTING = 2;


    private void checkDbgLogPremission() {
    }

    private void goSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI makes the settings page open on this app's own details.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    /**
     * Supplies the app label inserted into the permission dialog messages.
     */
    public String getApplicationName() {

        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }
}
