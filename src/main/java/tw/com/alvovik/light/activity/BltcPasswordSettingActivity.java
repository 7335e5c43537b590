/*
 * Collects a four-character mesh password, typed twice into one hidden EditText whose characters
 * are mirrored into eight TextView boxes, and then builds either a new mesh or joins an existing
 * one. On confirm, both entries are read back from the boxes, checked for length four and for
 * equality, and turned into a Mesh. For "New Mesh", a scan looks for devices already using that
 * mesh name: any hit aborts with a warning, while a local countdown or the scan-timeout event
 * saves the mesh and opens the light list. For "Exist Mesh", a SyncExistMesh run reports through a
 * progress reporter and, on completion, saves the mesh and opens the light list. Bluetooth state
 * broadcasts and Telink scan events are registered in onCreate and released in onDestroy.
 */
package tw.com.alvovik.light.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.telink.bluetooth.TelinkLog;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.MeshCommand.SyncExistMesh;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInfo;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class BltcPasswordSettingActivity extends BaseActivity implements View.OnClickListener, EventListener<String> {

    private final String TAG = getClass().getSimpleName();
    private ImageView imageBack;
    /**
     * Box i shows character i of the hidden edit; the re-entry boxes below show characters 4 to 7,
     * so both arrays must stay length four.
     */
    private TextView[] textPassword = new TextView[4];
    private TextView[] textReInput = new TextView[4];
    private Button btnConfirm;
    /**
     * Both fields are filled in clickConfirm from the box texts, not from the hidden edit, so
     * characters beyond the eighth never count.
     */
    private String password;
    private String reInputPassword;
    private EditText editDummy;
    private ConstraintLayout mLayout;
    /**
     * Cloned from the layout in onCreate; the two moveDummyEdit methods change only the hidden
     * edit's bottom constraint on this copy and reapply it.
     */
    private ConstraintSet mConstraintSet;
    /**
     * Read from the launching intent; clickConfirm only acts on "New Mesh" or "Exist Mesh", and
     * any other value builds the mesh but starts neither flow.
     */
    private String buildMeshType;
    private TelinkLightApplication mApplication;
    /**
     * Set by setUserMesh on confirm and read afterwards by the scan, both save paths, the sync and
     * the log lines.
     */
    private Mesh userMesh;
    private BltcDialogInfo dialogInfo;
    /**
     * Created anew for each search so stopCheckMeshUsable and the countdown can dismiss the one
     * currently shown.
     */
    private BltcDialogInfo searchDeviceDialog;
    private SyncExistMesh syncExistMesh;
    private Mesh dbExistMesh;
    /**
     * Drives the once-per-second countdown; all of its pending posts are dropped in onDestroy.
     */
    private Handler mHandler = new Handler();

    public BltcPasswordSettingActivity() {
        // Fetched once at construction so event registration, setupMesh and getMesh all use the
        // same application object.
        mApplication = TelinkLightApplication.getApp();
    }

    /**
     * Only STATE_ON does work; the missing-extra default of 0 is not one of the adapter's state
     * constants, so it falls through both cases.
     */
    private BroadcastReceiver mReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())){
                final int state=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,0);
                switch (state){
                    case BluetoothAdapter.STATE_OFF:
                        BltcDebug.DbgLog(TAG, "蓝牙关闭");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        BltcDebug.DbgLog(TAG, "蓝牙开启");
                        TelinkLightService.Instance().idleMode(true);
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_password_setting);
        // The extra decides which flow clickConfirm starts; it is compared with equals later, so
        // it must be present.
        buildMeshType = getIntent().getStringExtra("Build Mesh Type");

        // The boxes and the hidden edit are bound before the constraint set is cloned; user clicks
        // cannot reach the listeners until onCreate has returned.
        initView();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.setPriority(999);
        registerReceiver(mReceiver,filter);
        BltcDebug.DbgLog(TAG,"register mReceiver");

        // All three event types are routed to performed, which acts on scan hits and scan timeout
        // and ignores the completed event.
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);

        dialogInfo = new BltcDialogInfo(this);

        imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        mLayout = findViewById(R.id.layoutPasswordSetting);
        mConstraintSet = new ConstraintSet();
        // The clone captures the inflated constraints so later connect calls keep every other
        // constraint unchanged.
        mConstraintSet.clone(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //ASK PERMISSION
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Runs on every resume, so after the user returns from system settings the permission
            // is checked again.
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            // True when the user has denied the request before; an explanatory dialog is shown
            // instead of a second system prompt.
            if (shouldShowRequestPermissionRationale(permissions[0])) {
                TelinkLog.d(TAG + "不要再詢問");
                BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
                dialogConfirm.setTitle(getString(R.string.attention_title));
                dialogConfirm.setMessage(String.format(getString(R.string.permission_dialog), getApplicationName()));
                dialogConfirm.setButtonName(getString(R.string.setting), getString(R.string.button_cancel));
                dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        dialogConfirm.dismiss();
                        goSetting();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {
                        dialogConfirm.dismiss();
                        // Declining to open settings leaves the page, since scanning here needs
                        // the location permission.
                        onBackPressed();
                    }
                });
                dialogConfirm.show();
            } else {
                requestPermissions(permissions, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

    }

    /**
     * Opens this app's system details page by package URI; the result is not handled here, and the
     * next onResume repeats the check.
     */
    private void goSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    /**
     * Supplies the label inserted into the permission explanation message.
     */
    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int REQUEST_PERMISSION_SETTING = 2;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only success is logged; a denial is not acted on here, and the next onResume asks again.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_COARSE_LOCATION success");
                }
                break;
        }
    }

    private void initView() {
        textPassword[0] = findViewById(R.id.textPassword0);
        textPassword[1] = findViewById(R.id.textPassword1);
        textPassword[2] = findViewById(R.id.textPassword2);
        textPassword[3] = findViewById(R.id.textPassword3);
        textReInput[0] = findViewById(R.id.textReinput0);
        textReInput[1] = findViewById(R.id.textReinput1);
        textReInput[2] = findViewById(R.id.textReinput2);
        textReInput[3] = findViewById(R.id.textReinput3);

        // A single loop covers both arrays because each holds four boxes; a click on any box
        // focuses the hidden edit, moves it to that row and shows the keyboard.
        for (int i = 0; i < textPassword.length; i++) {
            textPassword[i].setOnClickListener(focusOnPasswordClickListener);
            textReInput[i].setOnClickListener(focusOnReinputClickListener);
        }

        btnConfirm = findViewById(R.id.button_confirm);
        btnConfirm.setOnClickListener(this);

        editDummy = findViewById(R.id.editDummy);
        // The text watcher and the key listener both call refreshPassword, so the boxes follow
        // both typed text and key events.
        editDummy.addTextChangedListener(inputWatcher);
        editDummy.setOnKeyListener(reinputOnKeyListener);
    }

    private View.OnClickListener focusOnPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editDummy.requestFocus();
            moveDummyEditToPassword();
            showKeyboard();
        }
    };

    private View.OnClickListener focusOnReinputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editDummy.requestFocus();
            moveDummyEditToReinput();
            showKeyboard();
        }
    };

    private void moveDummyEditToPassword() {
        // Anchors the hidden edit's bottom to the second password box so it sits on the row now
        // being filled.
        mConstraintSet.connect(editDummy.getId(), ConstraintSet.BOTTOM, textPassword[1].getId(), ConstraintSet.BOTTOM, 0);
        mConstraintSet.applyTo(mLayout);
    }

    private void moveDummyEditToReinput() {
        mConstraintSet.connect(editDummy.getId(), ConstraintSet.BOTTOM, textReInput[1].getId(), ConstraintSet.BOTTOM, 0);
        mConstraintSet.applyTo(mLayout);
    }

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change re-renders all eight boxes from the full text rather than patching
            // single positions.
            refreshPassword();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnKeyListener reinputOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Guards against the listener being attached to another view.
            if (v != editDummy)
                return false;
            // Refreshes on every key event, including ones that leave the text unchanged.
            refreshPassword();
            // Enter on key-down submits and hides the keyboard; returning false still lets the
            // edit handle the key itself.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    clickConfirm();
                    hideKeyboard();
                }
            }
            return false;
        }
    };

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even though focus came from a programmatic
        // requestFocus.
        imm.showSoftInput(editDummy, InputMethodManager.SHOW_FORCED);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editDummy.getWindowToken(), 0);
    }

    private int lastPasswordLength = 0;
    private int lastReinputLength = 0;

    // The hidden edit holds both entries: chars 0-3 are the password, chars 4-7 the re-input
    private void refreshPassword() {
        // Up to four characters keeps the edit on the password row, so deleting back from the
        // re-entry row moves it up again.
        if (editDummy.getText().length() <= 4)
            moveDummyEditToPassword();

        String passwordText;
        // Example: text "12345" fills password boxes with 1, 2, 3, 4 and clears nothing; the loop
        // below then puts 5 in the first re-entry box and clears the other three.
        for (int i = 0; i < 4; i++) {
            if (i < editDummy.getText().length()) {
                passwordText = Character.toString(editDummy.getText().charAt(i));
                textPassword[i].setText(passwordText);
            } else {
                textPassword[i].setText("");
            }
        }

        // A fifth character moves the hidden edit down to the re-entry row.
        if (editDummy.getText().length() > 4)
            moveDummyEditToReinput();

        for (int i = 0; i < 4; i++) {
            // Offset by four, so a ninth character or more is never displayed and never read by
            // getReInputPassword.
            if ((i + 4) < editDummy.getText().length()) {
                passwordText = Character.toString(editDummy.getText().charAt(i + 4));
                textReInput[i].setText(passwordText);
            } else {
                textReInput[i].setText("");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both clickable views share this listener and are told apart by id.
        switch (v.getId()) {
            case R.id.button_confirm:
                clickConfirm();
                break;
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows its dialog and stops: password
     * length, re-entry length, then equality. Example: "1234" and "1243" pass both length checks
     * and fail the match.
     */
    private void clickConfirm() {
        password = getPassword();
        reInputPassword = getReInputPassword();

        if (!(password.length() == 4)) {
            showPasswordIllegalDialog();
            return;
        }

        if (!(reInputPassword.length() == 4)) {
            showReinputIllegalDialog();
            return;
        }

        if (!isReInputMatch()) {
            showNoMatchDialog();
            return;
        }

        // Both flows read userMesh, so it is built before choosing one.
        setUserMesh();

        if (buildMeshType.equals("New Mesh"))
            prepareCreateNewMesh();
        else if (buildMeshType.equals("Exist Mesh"))
            prepareSyncExistMesh();
    }

    private void showNoMatchDialog() {
        // When the inherited isShowing flag is false no dialog is shown and validation still
        // stops.
        if (!isShowing)
            return;
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.attention_title));
        dialogMessage.setMessage(getString(R.string.message_password_no_match));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.show();
    }

    private void showPasswordIllegalDialog() {
        if (!isShowing)
            return;
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.attention_title));
        dialogMessage.setMessage(getString(R.string.message_password_illegal));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.show();
    }

    private void showReinputIllegalDialog() {
        if (!isShowing)
            return;
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.attention_title));
        dialogMessage.setMessage(getString(R.string.message_re_input_illegal));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.show();
    }

    private boolean isReInputMatch() {
        return password.equals(reInputPassword);
    }

    /**
     * Takes the first character of each non-empty box in order; since refreshPassword fills boxes
     * from the left, the length equals the number of typed characters up to four.
     */
    private String getPassword() {
        String password = "";

        if (textPassword[0].getText().toString().length() >= 1)
            password += textPassword[0].getText().toString().substring(0, 1);
        if (textPassword[1].getText().toString().length() >= 1)
            password += textPassword[1].getText().toString().substring(0, 1);
        if (textPassword[2].getText().toString().length() >= 1)
            password += textPassword[2].getText().toString().substring(0, 1);
        if (textPassword[3].getText().toString().length() >= 1)
            password += textPassword[3].getText().toString().substring(0, 1);

        return password;
    }

    /**
     * Same construction as getPassword over the re-entry boxes.
     */
    private String getReInputPassword() {
        String reInputPassword = "";

        if (textReInput[0].getText().toString().length() >= 1)
            reInputPassword += textReInput[0].getText().toString().substring(0, 1);
        if (textReInput[1].getText().toString().length() >= 1)
            reInputPassword += textReInput[1].getText().toString().substring(0, 1);
        if (textReInput[2].getText().toString().length() >= 1)
            reInputPassword += textReInput[2].getText().toString().substring(0, 1);
        if (textReInput[3].getText().toString().length() >= 1)
            reInputPassword += textReInput[3].getText().toString().substring(0, 1);

        return reInputPassword;
    }

    /**
     * A new mesh is only accepted if a scan finds no device already using its name.
     */
    private void prepareCreateNewMesh() {
        startScanUserMeshDevice();
    }

    private void setUserMesh() {
        // Builds the mesh from the password; a null result is only logged here.
        userMesh = DatabaseController.getInstance().createMeshByPassword(password);
        if (userMesh != null)
            Log.d(TAG, "create user new mesh ok");
        else
            Log.d(TAG, "create user new mesh, but is null");
    }

    /**
     * setupMesh must come first, because startScan reads the mesh name from
     * mApplication.getMesh().
     */
    private void startScanUserMeshDevice() {
        mApplication.setupMesh(userMesh);
        startScan();
        searchSec = 0;
        checkMeshUsable();
    }

    /**
     * Used both as the scan timeout and as the tick limit of the local countdown.
     */
    private final int SCAN_USER_MESH_TIMEOUT_SECOND = 10;

    /**
     * Setting isSearchingUserMesh lets the scan-timeout event act; the first tick is posted with
     * no delay.
     */
    private void checkMeshUsable() {
        searchSec = 0;
        isSearchingUserMesh = true;
        mHandler.post(searchDeviceRunnable);
        showSearchingDialog();
    }

    private void showSearchingDialog() {
        if (!isShowing)
            return;
        searchDeviceDialog = new BltcDialogInfo(this);
        searchDeviceDialog.setTitle(getString(R.string.attention_title));
        searchDeviceDialog.setMessage(getString(R.string.message_do_not_leave_page));
        searchDeviceDialog.show();
    }

    /**
     * Removing the runnable stops the countdown from saving after a device has been found or the
     * timeout event has already saved.
     */
    private void stopCheckMeshUsable() {
        if (searchDeviceDialog != null && searchDeviceDialog.isShowing())
            searchDeviceDialog.dismiss();
        isSearchingUserMesh = false;
        mHandler.removeCallbacks(searchDeviceRunnable);
    }

    private int searchSec = 0;
    private boolean isSearchingUserMesh = false;
    /**
     * Trace: the first run at about 0 s makes searchSec 1, then each run reposts after 1000 ms;
     * the run at about 9 s makes it 10, fails the check and saves, so the countdown can end before
     * the 10-second scan timeout.
     */
    private Runnable searchDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            searchSec++;
            if (searchSec < SCAN_USER_MESH_TIMEOUT_SECOND) {
                mHandler.postDelayed(searchDeviceRunnable, 1000);
            } else {
                Log.d(TAG, "Search exist device time-out," + userMesh.name + "is free to use, save user mesh");
                // Clearing the flag first makes a later scan-timeout event break out instead of
                // saving the same mesh again.
                isSearchingUserMesh = false;
                saveUserNewMesh();
                if (searchDeviceDialog != null && searchDeviceDialog.isShowing())
                    searchDeviceDialog.dismiss();
            }
        }
    };

    /**
     * The service is put into idle mode before scanning; the scan looks for devices named after
     * the current mesh and stops on its own after the timeout.
     */
    private void startScan() {
        TelinkLightService.Instance().idleMode(true);
        Mesh mesh = mApplication.getMesh();
        LeScanParameters params = LeScanParameters.create();
        params.setMeshName(mesh.name);
        params.setOutOfMeshName("kick");
        params.setTimeoutSeconds(SCAN_USER_MESH_TIMEOUT_SECOND);
        TelinkLightService.Instance().startScan(params);
        Log.d(TAG, "StartScan,mesh name=" + params.getString("com.telink.bluetooth.light.PARAM_MESH_NAME"));
    }

    @Override
    public void performed(Event<String> event) {
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                // The event type string tells which event subclass arrived, so this cast relies on
                // that pairing.
                DeviceInfo deviceInfo = ((LeScanEvent) event).getArgs();
                BltcDebug.DbgLog(TAG, "find device, deviceName=" + deviceInfo.deviceName + ",meshName=" + userMesh.name);
                if (buildMeshType.equals("New Mesh")) {
                    BltcDebug.DbgLog(TAG, "Create new mesh, but it is exist, stop create");
                    TelinkLightService.Instance().idleMode(true);
                    // Stops the countdown and closes the searching dialog so neither save path can
                    // run after a hit.
                    stopCheckMeshUsable();
                    showMeshExistWarnning();
                }
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                // A scan timeout during a running new mesh search is treated as "name is free" and
                // saves the mesh, just like the local countdown does.
                if (!isSearchingUserMesh)
                    break;
                BltcDebug.DbgLog(TAG, "no found device of " + userMesh.name + ",free to use");
                // Removes the pending countdown so it cannot save a second time.
                stopCheckMeshUsable();
                saveUserNewMesh();
                break;
        }
    }

    /**
     * Navigation waits for the database callback, so the list opens only once the mesh has been
     * stored.
     */
    private void saveUserNewMesh() {
        Log.d(TAG, "Start save userMesh");
        DatabaseController.getInstance().saveMesh(userMesh, new MeshHelper.SaveMeshCompleteCallback() {
            @Override
            public void onComplete() {
                Log.d(TAG, "Save userMesh complete");
                startBltcGridLightListActivity();
            }
        });
    }

    /**
     * Keeps repeated scan hits from stacking warning dialogs; only the dialog's button resets it.
     */
    private boolean isShowExistWarnning = false;

    private void showMeshExistWarnning() {
        if (isShowExistWarnning || !isShowing)
            return;
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.attention_title));
        dialogMessage.setMessage(getString(R.string.message_mesh_exist));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                isShowExistWarnning = false;
            }
        });
        dialogMessage.show();
        isShowExistWarnning = true;
    }

    private void startBltcGridLightListActivity() {
        Log.d(TAG, "startBltcGridLightListActivity");
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        // Clearing the task together with NEW_TASK makes the light list the only activity, so Back
        // cannot return to this page.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Each registration from onCreate is undone here, and handler messages are cleared so the
        // countdown cannot fire after destruction.
        unregisterReceiver(mReceiver);
        mApplication.removeEventListener(this);
        mHandler.removeCallbacksAndMessages(null);
        if (searchDeviceDialog != null)
            searchDeviceDialog.dismiss();
        if (dialogInfo != null)
            dialogInfo.dismiss();
        super.onDestroy();
    }

    /**
     * Reuses dialogInfo as the wait dialog; the reporter dismisses it on completion or error.
     */
    private void prepareSyncExistMesh() {
        dialogInfo.setTitle(getString(R.string.attention_title));
        dialogInfo.setMessage(getString(R.string.message_do_not_leave_page));
        dialogInfo.show();
        syncExistMesh = new SyncExistMesh(userMesh);
        syncExistMesh.setProgressReporter(syncProgressReport);
        syncExistMesh.start();
    }

    /**
     * The callbacks may arrive on another thread, so each one hops to the UI thread before
     * touching dialogs or views.
     */
    private SyncExistMesh.ProgressReporter syncProgressReport = new SyncExistMesh.ProgressReporter() {
        @Override
        public void onProgress(final String progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "syncExistMesh," + progress);
                }
            });
        }

        @Override
        public void onCompleted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialogInfo.dismiss();
                    // Saved with a null callback and navigation follows at once, unlike the
                    // new-mesh path, which waits for the save to complete.
                    DatabaseController.getInstance().saveMesh(userMesh, null);
                    startBltcGridLightListActivity();
                    finish();
                }
            });
        }

        @Override
        public void onError(final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the page is not showing, the error is dropped and the wait dialog is
                    // left as it is.
                    if (!isShowing)
                        return;
                    dialogInfo.dismiss();
                    BltcDialogMessage bltcDialogMessage = new BltcDialogMessage(BltcPasswordSettingActivity.this);
                    bltcDialogMessage.setTitle(getString(R.string.attention_title));
                    bltcDialogMessage.setMessage(msg);
                    bltcDialogMessage.setButtonName(getString(R.string.button_confirm));
                    bltcDialogMessage.show();
                }
            });
        }
    };
}
