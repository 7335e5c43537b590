/*
 * Shows and edits the color, brightness and scene settings of one light, one group or all lights
 * at once, chosen by the mesh address in the launching intent. onCreate resolves a BltcLight
 * model, builds the scene bar, and then setFragment places either a color picker or a two-color
 * fragment and loads it with the model's values. onPause copies the fragment's values back into
 * the model and, for a group or all lights, spreads them to member lights. Scene bar taps apply a
 * stored scene and then query the device; long presses enter an edit mode, marked only by the
 * two-button bar being visible, whose buttons add, modify or remove scenes on the device, in
 * BltcSceneController and in the database. Status and scene-map queries go through MeshCmdQueue,
 * and their callbacks post UI updates with runOnUiThread.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetSceneMapRunnable;
import tw.com.alvovik.light.MeshCommand.GetScenesHelper;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.MeshCommand.QueryStatusRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.fragments.BltcColorPickerFragment;
import tw.com.alvovik.light.fragments.BltcTwoColorFragment;
import tw.com.alvovik.light.fragments.FiveChannelFragment;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcSceneFunctionBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

public class BltcLightSettingActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent key for the target's mesh address. The same key is reused when the edit and timer
     * activities are started from here.
     */
    public static final String EXTRA_MESH_ADDRESS = "meshAddress";
    /**
     * Intent key naming the launching activity. Only the value "BltcGridLightListActivity"
     * triggers the initial status and scene-map queries in onCreate.
     */
    public static final String EXTRA_CALLER_NAME = "caller name";
    private String TAG = getClass().getSimpleName();

    /**
     * Shared singleton list of lights. Single-light models are taken from it, the all-lights
     * fan-out writes into every entry, and light renames are saved through it.
     */
    private BltcLights lights = BltcLights.getInstance();


    protected TextView textName;
    private ImageView imageBack;
    private View imageEditLight;
    private ImageView imageTimer, imageBluetooth;

    /**
     * The model edited by this screen. For the all-lights and group cases it is a new BltcLight
     * that is not in BltcLights, so its values reach real lights only through the fan-out in
     * updateSettingToTarget.
     */
    protected BltcLight light;
    /**
     * Read once in onCreate. 0xffff means all lights, 0x8000 (32768) and above means a group, and
     * anything lower is a single light; a missing extra gives 0, which is treated as a single
     * light.
     */
    protected int meshAddress;
    private RelativeLayout layoutButton;
    protected BltcColorPickerFragment colorPickerFragment;
    protected BltcTwoColorFragment twoColorFragment;
    protected FiveChannelFragment fiveChannelFragment;
    BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private String callerName;


    /**
     * Resolves the model before any view work, because initSceneUI reads light.appScenes and
     * setFragment reads light.type and its values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_setting);

        meshAddress = getIntent().getIntExtra(EXTRA_MESH_ADDRESS, 0);
        callerName =  getIntent().getStringExtra(EXTRA_CALLER_NAME);
        // All-lights case: a synthetic RGBWW light with mid-range defaults, so setFragment picks
        // the color picker and the controls start at 50.
        if(meshAddress == 0xffff){
            light = new BltcLight();
            light.type = BltcLight.LightType.RGBWW;
            light.name  = "ALL";
            light.brightness = 50;
            light.colorTemperature = 50;
            light.color = 0xff808000;
            light.meshAddress = meshAddress;

            light.ww = 50;
            light.cw = 50;
            light.motorX = 0;
        }else if(meshAddress >= 0x8000) { //32768
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
            light = new BltcLight();
            light.type = BltcLight.LightType.RGBWW;
            light.name  = group.name;
            light.brightness = group.brightness;
            light.colorTemperature = group.colorTemperature;
            light.color = group.color;
            light.mode = group.mode;
            light.cycleTime = group.cycleTime;
            light.meshAddress = meshAddress;
            light.ww = group.ww;
            light.cw = group.cw;
            light.motorX = group.motorX;
        }else {
            // Single-light case. When the address is not in BltcLights, a blank light holding only
            // the address is used so the rest of the screen still has a model to read.
            light = lights.getByMeshAddress(meshAddress);
            if (light == null) {
                Log.d(TAG, "Abnormal, get null lights");
                light = new BltcLight();
                light.meshAddress = meshAddress;
            }


            // The device is queried only when the grid list opened this screen and the light is
            // not offline; any other caller sees the cached model values.
            if(callerName != null) {
                if(light.status != ConnectionStatus.OFFLINE) {
                    if (callerName.equals("BltcGridLightListActivity")) {
                        queryLightStatus();
                        getSceneMap();
                    }
                }
            }
        }

        textName = findViewById(R.id.text_group_name);
        textName.setText(light.name);
        imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        imageEditLight = findViewById(R.id.image_edit_light);
        imageEditLight.setOnClickListener(this);

        // Builds the scene bar and dialogs; it must run after the model is resolved because the
        // bar's names come from light.appScenes.
        initSceneUI();
        layoutButton = findViewById(R.id.layout_button);

        imageTimer = findViewById(R.id.image_timer);
        imageTimer.setOnClickListener(this);
        imageBluetooth = findViewById(R.id.image_bluetooth);
        imageBluetooth.setOnClickListener(this);
        // Shared busy dialog shown by applyScene and dismissed by applySceneStatusCallback;
        // onDestroy dismisses it as well.
        dialogBusy = new BltcBusyDialog(this);
        // Runs last because startLightColorPicker and startLightTwoColorSetting set the visibility
        // of imageEditLight, which is looked up above.
        setFragment();
    }


    /**
     * Every user change reported by a fragment clears the scene bar selection, since the output no
     * longer matches a stored scene. deSelectScene ignores these calls while a scene is being
     * edited or within 200 ms after one is applied.
     */
    private BltcColorPickerFragment.LightSettingActionListener lightSettingActionListener = new BltcColorPickerFragment.LightSettingActionListener() {
        @Override
        public void modeChanged(byte mode) {
            deSelectScene();
        }

        @Override
        public void colorChanged(int color) {
            deSelectScene();
        }

        @Override
        public void brightnessChanged(int br) {
            deSelectScene();
        }

        @Override
        public void ctChanged(int ct) {
            deSelectScene();
        }
    };

    /**
     * Both accessors use colorPickerFragment directly, so they are only usable when the light is
     * of a color type and setFragment has assigned that field.
     */
    protected void setColorPickerBrightness(int bri){
        colorPickerFragment.brightness = bri;
    }

    protected int getColorPickerBrightness(){
        return colorPickerFragment.brightness;
    }

    /**
     * Assigned in setFragment; the start methods below use it for their replace transactions, so
     * they must not be called before setFragment.
     */
    protected FragmentManager fragmentManager;
    /**
     * RGB, RGBW and RGBWW lights get the color picker and every other type gets the two-color
     * fragment. A fragment already in layout_fragment is reused when it has the expected class,
     * otherwise a new one is created. Only one of the two fields is assigned here and the other
     * stays null, and later code uses those null checks to tell which control set is active.
     */
    protected void setFragment() {
        Fragment frg;
        fragmentManager = getSupportFragmentManager();
        frg = fragmentManager.findFragmentById(R.id.layout_fragment);

        if (light.type == BltcLight.LightType.RGBWW ||
                light.type == BltcLight.LightType.RGBW ||
                light.type == BltcLight.LightType.RGB) {

            if (frg != null && frg instanceof BltcColorPickerFragment) {
                colorPickerFragment = (BltcColorPickerFragment) frg;
                BltcDebug.DbgLog(TAG, "find BltcColorPickerFragment," + colorPickerFragment.toString());
            } else {
                colorPickerFragment = new BltcColorPickerFragment();
                BltcDebug.DbgLog(TAG, "new BltcColorPickerFragment," + colorPickerFragment.toString());
            }
        } else {
            if (frg != null && frg instanceof BltcTwoColorFragment) {
                twoColorFragment = (BltcTwoColorFragment) frg;
                BltcDebug.DbgLog(TAG, "find BltcTwoColorFragment," + twoColorFragment.toString());
            } else {
                twoColorFragment = new BltcTwoColorFragment();
                BltcDebug.DbgLog(TAG, "new BltcTwoColorFragment," + twoColorFragment.toString());
            }
        }
        // The model values are written into the fragment's fields before the replace transaction
        // is committed, so the fragment sees them when it builds its views.
        if (light.type == BltcLight.LightType.RGBWW ||
                light.type == BltcLight.LightType.RGBW ||
                light.type == BltcLight.LightType.RGB) {
            colorPickerFragment.meshAddress = meshAddress;
            colorPickerFragment.color = light.color;
            colorPickerFragment.brightness = light.brightness;
            colorPickerFragment.temperature = light.colorTemperature;
            colorPickerFragment.setRgbCycleTime(light.cycleTime);
            startLightColorPicker();
        } else {
            twoColorFragment.meshAddress = meshAddress;
            twoColorFragment.brightness = light.brightness;
            twoColorFragment.temperature = light.colorTemperature;
            startLightTwoColorSetting();
        }
    }

    /**
     * Each pause writes the controls back into the model, so returning to a list screen shows the
     * values last set here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        updateSettingToTarget();
    }

    /**
     * Copies the active fragment's values into the model by address range. The all-lights and
     * group branches act only when a color picker exists and then fan out to member lights. The
     * single-light branch reads the color picker for color types and the two-color fragment
     * otherwise.
     */
    protected void updateSettingToTarget() {
        if (meshAddress == 0xffff) {
            if (colorPickerFragment != null) {
                light.color = colorPickerFragment.color;
                light.brightness = colorPickerFragment.brightness;
                light.colorTemperature = colorPickerFragment.temperature;
                light.mode = colorPickerFragment.getSceneMode();
                light.cycleTime = colorPickerFragment.getRgbCycleTime();
                light.motorX = colorPickerFragment.getMotorX();
                // Fans the values just stored in this.light out to every light in BltcLights.
                updateSettingToAllLightExceptRGBTW();
            }
        } else if (meshAddress < 0x8000) {
            if (light.type == BltcLight.LightType.RGBWW ||
                    light.type == BltcLight.LightType.RGBW ||
                    light.type == BltcLight.LightType.RGB) {
                light.color = colorPickerFragment.color;
                light.brightness = colorPickerFragment.brightness;
                light.colorTemperature = colorPickerFragment.temperature;
                light.mode = colorPickerFragment.getSceneMode();
                light.cycleTime = colorPickerFragment.getRgbCycleTime();
                light.motorX = colorPickerFragment.getMotorX();
            } else if (twoColorFragment != null) {
                light.brightness = twoColorFragment.brightness;
                light.colorTemperature = twoColorFragment.temperature;
                // Two-color lights are stored with mode 1 and the default cycle time here, whether
                // they are CCT or SC.
                light.mode = 1;
                light.cycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);
                light.motorX = twoColorFragment.getMotorX();
            }
        } else {
            // Group case: the model takes the picker's values and then passes them to each group
            // member; motorX is not copied in this branch.
            if (colorPickerFragment != null) {
                light.color = colorPickerFragment.color;
                light.brightness = colorPickerFragment.brightness;
                light.colorTemperature = colorPickerFragment.temperature;
                light.mode = colorPickerFragment.getSceneMode();
                light.cycleTime = colorPickerFragment.getRgbCycleTime();
                updateSettingTogGroupMembersExceptionRGBTW();
            }
        }
    }
    /**
     * Walks every entry in BltcLights. RGBTW lights are skipped, all other lights receive
     * brightness and color temperature, and only RGBWW lights also receive color and mode. The
     * loop variable shadows the field, so this.light is the source of the values.
     */
    private void updateSettingToAllLightExceptRGBTW() {
        for (int i = 0; i < BltcLights.getInstance().size(); i++) {
            BltcLight light = BltcLights.getInstance().get(i);
            if (light.type != BltcLight.LightType.RGBTW) {
                light.brightness = this.light.brightness;
                light.colorTemperature = this.light.colorTemperature;

                if (light.type == BltcLight.LightType.RGBWW) {
                    light.color = this.light.color;
                    light.mode = this.light.mode;
                }
            }
        }
    }
    /**
     * Looks each member address up in BltcLights and skips addresses that have no light and RGBTW
     * lights. RGB, RGBW and RGBWW members also take color, mode and cycle time; other members take
     * only brightness and color temperature.
     */
    private void updateSettingTogGroupMembersExceptionRGBTW() {
        BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
        for (int i = 0; i < group.getMemberSize(); i++) {
            int memberAddr = group.getMemberAddr(i);
            BltcLight member = BltcLights.getInstance().getByMeshAddress(memberAddr);
            if (member != null && member.type != BltcLight.LightType.RGBTW) {
                member.brightness = light.brightness;
                member.colorTemperature = light.colorTemperature;
                if (member.type == BltcLight.LightType.RGBWW ||
                        member.type == BltcLight.LightType.RGBW||
                        member.type == BltcLight.LightType.RGB) {
                    member.color = light.color;
                    member.mode = light.mode;
                    member.cycleTime = light.cycleTime;
                }
            }
        }
    }

    /**
     * While a scene is being edited the title shows the scene name, so it is reset to the light
     * name only outside edit mode. When the service is not logged in, a reconnect is started.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(light != null && !isEditingScene()) {
            textName.setText(light.name);
        }
        if (TelinkLightService.Instance().isLogin() == false) {
            BltcDebug.DbgLog(TAG, "not login, launch autoConnect");
            handleAutoConnect();
        }
    }

    /**
     * Starts reconnecting through the grid list's static autoConnect and shows a local busy
     * dialog, separate from the dialogBusy field. The dialog is dismissed at the first 200 ms poll
     * that finds the service logged in, or after 8000 ms at the latest. For example, if login
     * completes at 1.1 s, the poll at 1.2 s dismisses it and cancels the timeout.
     */
    private void handleAutoConnect() {
        BltcGridLightListActivity.autoConnect();
        final BltcBusyDialog dialogBusy = new BltcBusyDialog(this);
        dialogBusy.setMessage(getString(R.string.bluetooth_connecting));
        dialogBusy.show();

        final Handler handler = new Handler();
        final Runnable runnableBusyTimeOut = new Runnable() {
            @Override
            public void run() {
                dialogBusy.dismiss();
                // Clearing every callback on this handler also removes the pending poll, which
                // ends the polling loop when the timeout fires.
                handler.removeCallbacksAndMessages(null);
            }
        };
        handler.postDelayed(runnableBusyTimeOut, 8000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TelinkLightService.Instance().isLogin()) {
                    dialogBusy.dismiss();
                    handler.removeCallbacks(runnableBusyTimeOut);
                } else {
                    // Not logged in yet, so the poll reposts itself 200 ms later until login or
                    // the timeout.
                    handler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

    /**
     * Opens the light editor for this address; the editor receives the same mesh address extra.
     */
    private void startLightEditActivity() {
        Intent intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra(EXTRA_MESH_ADDRESS, meshAddress);
        startActivity(intent);
    }

    /**
     * The edit icon does two jobs: in scene edit mode it renames the scene, otherwise it opens the
     * light editor.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_timer:
                startTimerListActivity();
                break;
            case R.id.image_bluetooth:
                setDirectConnect();
                break;
            case R.id.image_edit_light:
                if (isEditingScene()) {
                    showEditSceneNameDialog();
                } else {
                    startLightEditActivity();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts the color picker into layout_fragment and attaches the listener that clears the scene
     * selection on user changes.
     */
    protected void startLightColorPicker() {
        fragmentManager.beginTransaction().replace(R.id.layout_fragment, colorPickerFragment).commit();
        imageEditLight.setVisibility(View.VISIBLE);
        colorPickerFragment.setLightSettingActionListener(lightSettingActionListener);
    }

    /**
     * Two-color counterpart of startLightColorPicker, attaching the same listener.
     */
    protected void startLightTwoColorSetting() {
        fragmentManager.beginTransaction().replace(R.id.layout_fragment, twoColorFragment).commit();
        imageEditLight.setVisibility(View.VISIBLE);
        twoColorFragment.setLightSettingActionListener(lightSettingActionListener);
    }

    private void startTimerListActivity() {
        Intent intent = new Intent(this, BltcTimerListActivity.class);
        intent.putExtra(EXTRA_MESH_ADDRESS, meshAddress);
        startActivity(intent);
    }

    /**
     * Used while adding a scene. The left button saves the current controls as a new scene, after
     * a confirmation when the light is offline; cancelling that warning keeps the screen in edit
     * mode. The right button runs doRemoveScene, which also leaves edit mode.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForAddScene = new BltcTwoButtonBar.OnTwoButtonClickListener(){

        @Override
        public void clickLeft() {
            if (light.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        clickConfirmForAddScene();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {

                    }
                });
            } else {
                clickConfirmForAddScene();
            }


        }

        @Override
        public void clickRight() {
            doRemoveScene();
        }
    };

    /**
     * Used while editing an existing scene. Both the save (left) and remove (right) buttons ask
     * for confirmation when the light is offline, and cancelling leaves the edit mode open.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditScene = new BltcTwoButtonBar.OnTwoButtonClickListener(){

        @Override
        public void clickLeft() {
            if (light.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        modifyScene();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {

                    }
                });
            } else {
                modifyScene();
            }

        }

        @Override
        public void clickRight() {
            if (light.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        doRemoveScene();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {

                    }
                });
            } else {
                doRemoveScene();
            }

        }
    };

    /**
     * Used for the night scene: the left button saves changes with the same offline confirmation,
     * and the right button only hides the edit UI without touching the device.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditNightScene = new BltcTwoButtonBar.OnTwoButtonClickListener(){

        @Override
        public void clickLeft() {
            if (light.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        modifyScene();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {

                    }
                });
            } else {
                modifyScene();
            }

        }

        @Override
        public void clickRight() {
            hideEditSceneUI();
        }
    };

    /**
     * Name of the scene chosen by long press; modifyLightScene and removeScene look the scene up
     * by this name.
     */
    protected String editingSceneName;
    /**
     * Set only when the rename dialog accepts a name and otherwise null; modifyLightScene renames
     * only when it is non-null and differs from editingSceneName.
     */
    protected String newSceneName;
    private BltcSceneFunctionBar sceneFunctionBar;
    private BltcTwoButtonBar twoButtonBar;

    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;
    private BltcDialogInputText dialogEditName;
    /**
     * True for 200 ms after a scene is applied, so fragment callbacks caused by that update do not
     * clear the selection just made.
     */
    private boolean isApplyingScene = false;
    private Handler delayHandler = new Handler();
    private BltcBusyDialog dialogBusy;

    /**
     * Raises the flag and schedules its reset 200 ms later on delayHandler, whose pending posts
     * onDestroy clears.
     */
    private void setIsApplyingScene() {
        isApplyingScene = true;
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isApplyingScene = false;
            }
        }, 200);
    }

    /**
     * May be called from fragment callbacks off the main thread, so the bar update is posted with
     * runOnUiThread.
     */
    public void deSelectScene() {
        if (isEditingScene()) {
            return;
        }

        if (isApplyingScene) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sceneFunctionBar.setSelectedName("");
            }
        });
    }

    /**
     * Scene most recently applied; its stored values are used when the status query after applying
     * fails.
     */
    private BltcScene currentScene;
    /**
     * Sends scene_Load, shows the busy dialog and, 300 ms later, queues a status query whose
     * callback updates the model and controls and dismisses the dialog. An id of -1010 or an id
     * with no stored scene returns before anything is sent or shown.
     */
    private void applyScene(final int sceneId) {
        if (sceneId == -1010) {
            return;
        }

        BltcScene scene = BltcSceneController.getScene(light.meshAddress, sceneId);
        if (scene == null) {
            return;
        }

        Log.d(TAG, "applyScene," + scene.toString());
        bltcMeshCommand.scene_Load(meshAddress, sceneId);
        setIsApplyingScene();
        dialogBusy.show();
        currentScene = scene;
        // The query is queued after the scene_Load command rather than together with it, so the
        // status read follows the load.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QueryStatusRunnable queryStatusRunnable = new QueryStatusRunnable(light.meshAddress, applySceneStatusCallback);
                MeshCmdQueue.getInstance().Offer(queryStatusRunnable);
            }
        }, 300);
    }

    /**
     * The model is updated only when the reply's address equals the light's, but the controls are
     * updated from every reply.
     */
    private QueryStatusRunnable.QueryStatusCallback applySceneStatusCallback = new QueryStatusRunnable.QueryStatusCallback() {
        @Override
        public void getStatusSuccess(int macAddress, int color, int colorTemperature, int cycleTime, byte mode, int brightness, byte workingMode) {
            BltcDebug.DbgLog(TAG, "applySceneStatusCallback success, "
                    + "color=0x" + Integer.toHexString(color)
                    + ",CT=" + colorTemperature
                    + ",lum=" + brightness
                    + ",mMode=" + mode
                    + ",cycleTime=" + cycleTime
                    + ",workingMode=" + workingMode);
            if (light.meshAddress == macAddress) {
                light.updateStatus(color, colorTemperature, cycleTime, mode, brightness, workingMode);
            }
            updateUi(color, colorTemperature, cycleTime, mode, brightness, workingMode);
            dialogBusy.dismiss();
        }

        // Without a device reply, the model is filled from currentScene and the controls are
        // redrawn from the model. For motor-capable lights the scene color carries the motor
        // position in bits 16..23 and is stored in motorX instead of color; for example a scene
        // color of 0x00320000 gives motorX 0x32, which is 50.
        @Override
        public void getStatusFail(int macAddress) {
            BltcDebug.DbgLog(TAG, "applySceneStatusCallback fail");
            if(currentScene == null) {
                return;
            }
            BltcDebug.DbgLog(TAG, String.format("applySceneStatusCallback, apply scene setting, "
                    + "color=0x%06X"
                    + ",CT=%d"
                    + ",brightness=%d"
                    + ",cycleTime=%d"
                    + ",mMode=%d", currentScene.color, currentScene.colorTemperature,
                    currentScene.brightness, currentScene.cycleTime, currentScene.mode));

            if(light.isSupportMotor()){
                light.motorX = (currentScene.color >> 16) & 0xff;
            }else{
                light.color = currentScene.color;
            }
            light.colorTemperature = currentScene.colorTemperature;
            light.cycleTime = currentScene.cycleTime;
            light.mode = currentScene.mode;
            light.brightness = currentScene.brightness;

            updateUi(light.color, light.colorTemperature, light.cycleTime, light.mode, light.brightness, light.workingMode);
            if(light.isSupportMotor()){
                updateMotorX(light.motorX);
            }
            dialogBusy.dismiss();
        }
    };


    /**
     * Fetches one scene from the device and refreshes the local copy. go registers the listener
     * and sends scene_Get, and the listener removes itself after the first reply with the matching
     * device and scene id. The request is sent only for single-light addresses from 1 to 0x7fff.
     */
    private class SyncScene {
        private int meshAddr;
        private BltcScene targetScene;

        public SyncScene(int meshAddr, BltcScene scene) {
            this.meshAddr = meshAddr;
            targetScene = scene;
        }


        /**
         * Removal runs on an AsyncTask background executor instead of inline inside receiveScene.
         */
        private void removeListener() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    BltcMeshCommand.getInstance().scene_removeGetSceneListener(listener);
                }
            });
        }

        /**
         * Ignores replies for other devices or other scene ids. A matching reply updates
         * light.scenes, and the controls are redrawn only when that scene is still the one
         * selected in the bar; of the three fragments, the first non-null one in the order color
         * picker, two-color, five-channel is redrawn.
         */
        private BltcMeshCommand.Scene_GetSceneListener listener = new BltcMeshCommand.Scene_GetSceneListener() {
            @Override
            public void receiveScene(int deviceAddr, final BltcScene scene) {
                if (deviceAddr == meshAddress) {
                    if (scene.id == targetScene.id) {
                        updateScene(scene);
                        removeListener();
                        BltcScene selectedScene = getSelectedScene();
                        if (selectedScene != null && selectedScene.id == scene.id ) {
                            if (colorPickerFragment != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        colorPickerFragment.setBrightnessProgress(scene.brightness);
                                        colorPickerFragment.setTemperatureProgress(scene.colorTemperature);
                                        colorPickerFragment.setIndicatorColor(scene.color);
                                        colorPickerFragment.setSceneMode(scene.mode);
                                        colorPickerFragment.setRgbCycleTime(scene.cycleTime);
                                    }
                                });
                            } else if (twoColorFragment != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        twoColorFragment.setBrightnessProgress(scene.brightness);
                                        twoColorFragment.setTemperatureProgress(scene.colorTemperature);
                                    }
                                });
                            } else if (fiveChannelFragment != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // For the five-channel layout, color temperature holds the
                                        // CW level and cycleTime the WW level, the same mapping
                                        // addLightScene uses when saving.
                                        fiveChannelFragment.setColor(scene.color);
                                        fiveChannelFragment.setCW(scene.colorTemperature);
                                        fiveChannelFragment.setWW(scene.cycleTime);
                                        fiveChannelFragment.setBrightness(scene.brightness);
                                    }
                                });
                            }
                        }

                    }


                }
            }
        };

        /**
         * Uses the outer meshAddress for both the range check and the request; groups, all lights
         * and address 0 send nothing.
         */
        public void go() {
            if (meshAddress < 0x8000 && meshAddress >= 1) {
                BltcMeshCommand instance = BltcMeshCommand.getInstance();
                instance.scene_addGetSceneListener(listener);
                instance.scene_Get(meshAddress, targetScene.id);
            }
        }

    }

    /**
     * The two-button bar starts invisible, and since isEditingScene reads that visibility, the
     * screen starts outside edit mode. The add-scene listener is the default, and the three
     * dialogs are created once here and reused by the show methods.
     */
    private void initSceneUI() {
        twoButtonBar = findViewById(R.id.light_setting_two_button_bar);
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
        sceneFunctionBar = findViewById(R.id.light_setting_scene_bar);
        sceneFunctionBar.setVisibility(View.VISIBLE);
        sceneFunctionBar.setOnSceneClickListener(onSceneClickListener);
        updateSceneFunctionBar();


        dialogEditName = new BltcDialogInputText(this);
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);
    }

    /**
     * Rebuilds the bar's names from light.appScenes each time and posts the work to the UI thread,
     * so query callbacks on other threads can call it.
     */
    protected void updateSceneFunctionBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> sceneNames = new ArrayList<>();
                for (BltcAppScene scene : light.appScenes) {
                    sceneNames.add(scene.name);
                }
                sceneFunctionBar.setSceneNames(sceneNames);
            }
        });
    }

    /**
     * Taps and long presses are ignored while editing. The name "bltc_scenebar_add_scene"
     * identifies the bar's add entry rather than a stored scene.
     */
    private BltcSceneFunctionBar.OnSceneClickListener onSceneClickListener = new BltcSceneFunctionBar.OnSceneClickListener(){

        @Override
        public void onSceneClick(String name) {
            if (isEditingScene()) {
                return;
            }
            if (name.equals("bltc_scenebar_add_scene")) {
                prepareAddScene();
            } else {
                // Applies the scene before marking it selected; applyScene sets isApplyingScene,
                // so the resulting control updates do not clear this selection.
                applyScene(name);
                sceneFunctionBar.setSelectedName(name);
                updateSceneFunctionBar();
            }
        }

        // Requests a fresh copy of the scene from the device, chooses the button listener, records
        // the scene name, clears any earlier rename, and applies the scene so the controls show it
        // before edit mode opens.
        @Override
        public void onSceneLongClick(String name) {
            if (isEditingScene()) {
                return;
            }
            if (name.equals("bltc_scenebar_add_scene")) {
                return;
            }
            // The long-pressed name comes from the bar, which is built from light.appScenes, so
            // syncScene finds an app scene for it.
            syncScene(name);


            // The night scene can be edited, not removed: its right button only leaves edit mode.
            boolean night = BltcSceneController.getAppScene(light.meshAddress, name).isNightAppScene();
            twoButtonBar.setOnTwoButtonClickListener(night ? onTwoButtonClickListenerForEditNightScene : onTwoButtonClickListenerForEditScene);
            editingSceneName = name;
            newSceneName = null;
            applyScene(name);
            if (night) showAddSceneUI(name); else showEditSceneUI(name);
            sceneFunctionBar.setSelectedName(name);
            updateSceneFunctionBar();

        }
    };


    /**
     * Builds a new confirmation dialog on each call instead of reusing dialogConfirm. When
     * isShowing is false it returns without showing anything, so the gated action does not run.
     */
    private void showOffLineWarning(final BltcDialogConfirm.OnButtonClickListener listener) {
        if(isShowing == false) {
            return;
        }
        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.target_offline_title));
        dialogConfirm.setMessage(String.format(getString(R.string.target_offline_message), light.name));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(listener);
        dialogConfirm.show();
    }

    /**
     * The new scene is named from the title, where showAddSceneUI put the validated name. The name
     * is read before hideEditSceneUI resets the title to the light name.
     */
    private void clickConfirmForAddScene() {
        String sceneName =  textName.getText().toString();
        addLightScene(sceneName);
        sceneFunctionBar.setSelectedName(sceneName);
        updateSceneFunctionBar();
        hideEditSceneUI();
    }

    /**
     * Saves the scene before leaving edit mode, and refreshes the bar afterwards so a rename is
     * shown.
     */
    private void modifyScene() {
        modifyLightScene();
        hideEditSceneUI();
        updateSceneFunctionBar();
    }

    /**
     * After removal the bar's selection is set to null and the names are rebuilt without the
     * removed scene.
     */
    private void doRemoveScene() {
        removeScene();
        hideEditSceneUI();
        sceneFunctionBar.setSelectedName(null);
        updateSceneFunctionBar();
    }

    private void removeScene() {
        // The scene to remove is found by its stored name, editingSceneName. The device, the
        // in-memory controller and the database are changed only when both the app scene and its
        // scene exist.
        String name = editingSceneName;
        BltcAppScene appScene = BltcSceneController.getAppScene(light.meshAddress, name);
        if (appScene != null) {
            int sceneId = BltcSceneController.getSceneId(light.meshAddress, appScene.id);
            BltcScene scene = BltcSceneController.getScene(light.meshAddress, sceneId);
            if (scene != null) {
                BltcMeshCommand.getInstance().scene_Remove(light.meshAddress, scene.id);
                BltcSceneController.removeAppSceneAndScene(light.meshAddress, appScene);
                DatabaseController.getInstance().removeAppSceneAndScene(light.meshAddress, appScene);
                BltcDebug.DbgLog(TAG, "removeScene, mDevice " + light.name + ", appScene.size()=" + light.appScenes.size() + ",scenes.size=" + light.scenes.size());
            }
        }
    }

    /**
     * Writes the value into whichever fragment matches the light type and into the model, then
     * sends it to the device. The fragment for the light's type must already be assigned by
     * setFragment.
     */
    private void setColorTemperature(int temperature) {
        if (light.type == BltcLight.LightType.RGBWW ||
                light.type == BltcLight.LightType.RGBW ||
                light.type == BltcLight.LightType.RGB) {
            colorPickerFragment.temperature = temperature;
            light.colorTemperature = temperature;
        } else {
            twoColorFragment.temperature = temperature;
            light.colorTemperature = temperature;
        }
        bltcMeshCommand.setColorTemperature(meshAddress, temperature);
    }

    /**
     * Lights that are not RGB, RGBW or RGBWW return before anything is sent.
     */
    private void setColor(int color) {
        if (light.type != BltcLight.LightType.RGBWW &&
                light.type != BltcLight.LightType.RGBW &&
                light.type != BltcLight.LightType.RGB) {
            return;
        }
        colorPickerFragment.color = color;
        light.color = color;
        bltcMeshCommand.setColor(meshAddress, color);
    }



    /**
     * Resolves the name to its app scene and then to the device scene id before applying.
     */
    private void applyScene(String sceneName) {
        BltcAppScene appScene = BltcSceneController.getAppScene(light.meshAddress, sceneName);
        int id = BltcSceneController.getSceneId(light.meshAddress, appScene.id);
        applyScene(id);
    }

    /**
     * Resets the button listener to the add-scene one, since a previous long press may have left
     * an edit listener. At most 5 app scenes are allowed; below that, a default name derived from
     * the next free app scene id is offered in the name dialog, otherwise a full message is shown.
     */
    private void prepareAddScene() {
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
        if (light.appScenes.size() < 5) {
            String newSceneName = BltcSceneController.getDefaultAppSceneName(BltcSceneController.getFreeAppSceneId(light.meshAddress));
            showAddSceneNameDialog(newSceneName);
        } else {
            showMessageDialog(getString(R.string.scene_full_title), light.name + getString(R.string.scene_full_message));
        }
    }

    /**
     * Uses the shared confirmation dialog with a listener whose buttons do nothing beyond the
     * dialog's own handling.
     */
    private void showConfirmDialog(String title, String message) {
        if(isShowing == false) {
            return;
        }
        dialogConfirm.setTitle(title);
        dialogConfirm.setMessage(message);
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(onConfirmDialogClickListener);
        dialogConfirm.show();
    }

    /**
     * Shared message dialog used for validation errors; like the other show methods it does
     * nothing when isShowing is false.
     */
    private void showMessageDialog(String title, String message) {
        if(isShowing == false) {
            return;
        }
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(onMessageDialogClickListener);
        dialogMessage.show();
    }

    private BltcDialogConfirm.OnButtonClickListener onConfirmDialogClickListener = new BltcDialogConfirm.OnButtonClickListener() {

        @Override
        public void onNegativeButtonClick(View view) {

        }

        @Override
        public void onPositiveButtonClick(View view) {

        }
    };

    private BltcDialogMessage.OnButtonClickListener onMessageDialogClickListener = new BltcDialogMessage.OnButtonClickListener() {

        @Override
        public void onPositiveButtonClick(View view) {

        }

    };
    /**
     * Prefills the shared input dialog with the proposed name and routes its buttons to the
     * add-scene handler.
     */
    private void showAddSceneNameDialog(String defaultName) {
        if(isShowing == false) {
            return;
        }

        dialogEditName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditName.setInputText(defaultName);
        dialogEditName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditName.setOnButtonClickListener(onAddSceneNameDialogButtonClickLisener);
        dialogEditName.show();
    }

    /**
     * Uses the given view's window token to hide the soft keyboard after a dialog button is
     * pressed.
     */
    private void hideVirtualKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * checkSceneName returns a status string. Only "scene name is ok" opens the add UI; empty,
     * duplicate and leading-space results show a message, and any other result just closes the
     * dialog.
     */
    private BltcDialogInputText.OnButtonClickListener onAddSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {

        @Override
        public void onPositiveButtonClick(View view) {
            String name = dialogEditName.getInputText().toString();
            String result = BltcSceneController.checkSceneName(light.meshAddress, name);
            if (result.equals("scene name is ok")) {
                showAddSceneUI(name);
            } else if (result.equals("scene name empty")) {
                showMessageDialog(getString(R.string.scene_name_empty_title), getString(R.string.scene_name_empty_message));
            } else if (result.equals("scene name duplicate")) {
                showMessageDialog(getString(R.string.scene_name_duplicate_title), getString(R.string.scene_name_duplicate_message));
            } else if (result.equals("space at start")) {
                showMessageDialog(getString(R.string.scene_name_illegal_title), getString(R.string.scene_name_illegal_message));
            }

            hideVirtualKeyboard(view);
            dialogEditName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View view) {
            dialogEditName.dismiss();
        }
    };

    /**
     * newSceneName is cleared first, so a rejected name leaves it null and the scene keeps its
     * current name on save. An accepted name is only shown in the title; it is stored when the
     * scene is saved.
     */
    private BltcDialogInputText.OnButtonClickListener onEditSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {
            newSceneName = null;
            String name = dialogEditName.getInputText().toString();
            String result = BltcSceneController.checkSceneName(light.meshAddress, name);
            if (result.equals("scene name is ok")) {
                newSceneName = name;
                showEditSceneUI(name);
            } else if (result.equals("scene name empty")) {
                showMessageDialog(getString(R.string.scene_name_empty_title), getString(R.string.scene_name_empty_message));
            } else if (result.equals("scene name duplicate")) {
                showMessageDialog(getString(R.string.scene_name_duplicate_title), getString(R.string.scene_name_duplicate_message));
            } else if (result.equals("space at start")) {
                showMessageDialog(getString(R.string.scene_name_illegal_title), getString(R.string.scene_name_illegal_message));
            }
            hideVirtualKeyboard(view);
            dialogEditName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View view) {
            dialogEditName.dismiss();
        }
    };

    /**
     * Rejects an empty name, a name starting with a space (character 32) and a name already used
     * by another light; an accepted name is set on the model, shown, and saved through BltcLights.
     */
    private BltcDialogInputText.OnButtonClickListener onEditLightNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {
            String name = dialogEditName.getInputText().toString();
            if (name == null || name.length() == 0) {
                showMessageDialog(getString(R.string.light_name_empty_title), getString(R.string.light_name_empty_message));
            } else if ((int) name.charAt(0) == 32) {
                showMessageDialog(getString(R.string.light_name_illegal_title), getString(R.string.light_name_illegal_message));
            } else if (lights.isNameExist(name)) {
                showMessageDialog(getString(R.string.light_name_duplicate_title), getString(R.string.light_name_duplicate_message));
            } else {
                light.name = name;
                textName.setText(light.name);
                lights.save();
            }

            hideVirtualKeyboard(view);
            dialogEditName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View view) {
            dialogEditName.dismiss();
        }
    };

    /**
     * Making the two-button bar visible is what puts the screen into edit mode. Timer and
     * Bluetooth icons are hidden and scene bar clicks are disabled until hideEditSceneUI.
     */
    private void showEditSceneUI(String name) {
        BltcDebug.DbgLog(TAG, "showEditSceneUI, " + name + ", mDevice color=0x" + Integer.toHexString(light.color));
        textName.setText(name);
        imageEditLight.setVisibility(View.VISIBLE);
        twoButtonBar.setVisibility(View.VISIBLE);
        setImageTimerVisibility(View.GONE);
        setImageBluetoothVisibility(View.GONE);
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        sceneFunctionBar.setEnableClick(false);

    }

    /**
     * Same as edit mode, but the right button reads cancel instead of remove.
     */
    private void showAddSceneUI(String name) {
        showEditSceneUI(name);
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
    }

    /**
     * Prefills the input with the current title, which holds the scene name while editing.
     */
    protected void showEditSceneNameDialog() {
        if(isShowing == false) {
            return;
        }

        dialogEditName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditName.setInputText(textName.getText().toString());
        dialogEditName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditName.setOnButtonClickListener(onEditSceneNameDialogButtonClickLisener);
        dialogEditName.show();
    }

    /**
     * Prefills the input with the light's name and routes its buttons to the light rename handler.
     */
    private void showEditLightNameDialog() {
        if(isShowing == false) {
            return;
        }

        dialogEditName.setTitle(getString(R.string.light_name_input_title));
        dialogEditName.setInputText(light.name);
        dialogEditName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditName.setOnButtonClickListener(onEditLightNameDialogButtonClickLisener);
        dialogEditName.show();
    }

    /**
     * Ends edit mode by hiding the two-button bar, restores the light's name and the timer and
     * Bluetooth icons, and re-enables scene bar clicks.
     */
    private void hideEditSceneUI() {
        textName.setText(light.name);
        textName.setOnClickListener(null);
        twoButtonBar.setVisibility(View.INVISIBLE);
        setImageTimerVisibility(View.VISIBLE);
        setImageBluetoothVisibility(View.VISIBLE);
        imageEditLight.setVisibility(View.VISIBLE);
        if (colorPickerFragment != null) {
            colorPickerFragment.setRgbCycleIconVisibility(View.VISIBLE);
        }

        sceneFunctionBar.setEnableClick(true);
    }

    /**
     * Edit mode has no flag of its own; it follows the two-button bar's visibility, so any code
     * that shows or hides that bar changes it.
     */
    protected boolean isEditingScene() {
        return twoButtonBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Maps CCT to 1, SC to 2 and every other type to 0.
     */
    private byte lightTypeToSceneMode(BltcLight.LightType type) {
        switch (type) {
            case CCT:
                return 1;
            case SC:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Allocates a free app scene id, registers the app scene, derives the device scene id from it,
     * fills the scene from whichever fragment is active, stores it in the controller, sends
     * scene_Add to the device and saves both records in the database. For example an SC light on a
     * two-color fragment gets mode 2, or 5 when it reports a motor working mode.
     */
    protected void addLightScene(String name) {
        int appSceneId = BltcSceneController.getFreeAppSceneId(light.meshAddress);
        BltcAppScene appScene = new BltcAppScene(name, appSceneId);
        BltcSceneController.setAppScene(light.meshAddress, appScene);

        int sceneId = BltcSceneController.getSceneId(light.meshAddress, appScene.id);

        BltcScene scene = new BltcScene();
        scene.id = sceneId;

        if (colorPickerFragment != null) {
            scene.color = colorPickerFragment.color;
            scene.brightness = colorPickerFragment.brightness;
            scene.colorTemperature = colorPickerFragment.temperature;
            scene.mode = colorPickerFragment.getSceneMode();
            scene.cycleTime = colorPickerFragment.getRgbCycleTime();
        } else if (twoColorFragment != null) {
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;
            if (light.type == BltcLight.LightType.SC) {
                scene.mode = 2;
            } else {
                scene.mode = 1;
            }
            scene.cycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);

            // Working modes 9 to 11 inclusive are treated as motor modes, as in updateUi.
            if(light.workingMode >= 9 && light.workingMode <= 11) {  //motor
                if(light.type == BltcLight.LightType.SC){
                    scene.mode = 5;
                }else if(light.type == BltcLight.LightType.CCT){
                    scene.mode = 4;
                }
                int motorX = twoColorFragment.getMotorX();
                int motorMAXValue = BltcUtil.getIntegerResource(R.integer.MOTOR_MAX_VALUE);
                // The motor position is capped at MOTOR_MAX_VALUE and stored in bits 16..23 of the
                // scene color; for example a position of 40 gives a color of 0x280000.
                motorX = motorX >= motorMAXValue?motorMAXValue:motorX;
                scene.color = (motorX&0xff)<<16;
            }
        }else if(fiveChannelFragment != null){
            // Five-channel scenes use mode 3, with CW stored in colorTemperature and WW in
            // cycleTime.
            scene.color =  fiveChannelFragment.getColor();
            scene.brightness = fiveChannelFragment.getBrightness();
            scene.colorTemperature = fiveChannelFragment.getCW();
            scene.cycleTime = fiveChannelFragment.getWW();
            scene.mode = 3;
        }
        BltcSceneController.setScene(light.meshAddress, scene);

        bltcMeshCommand.scene_Add(light.meshAddress, scene.id, scene);
        DatabaseController.getInstance().saveAppSceneAndScene(light.meshAddress, appScene);
        BltcDebug.DbgLog(TAG, "Add scene " + appScene.name + "," + scene.toString());
    }

    /**
     * Rebuilds the edited scene from the active fragment under its existing device scene id and
     * sends it with scene_Add, after renaming the app scene when a new name was accepted. Nothing
     * is changed if editingSceneName has no app scene.
     */
    protected void modifyLightScene() {
        BltcAppScene appScene = BltcSceneController.getAppScene(light.meshAddress, editingSceneName);
        if (appScene == null) {
            Log.d(TAG, "Can't get AppScene " + editingSceneName);
            return;
        }
        // The rename happens before the scene is stored, so the database save below writes the app
        // scene under its new name.
        if (newSceneName != null && !newSceneName.equals(editingSceneName)) {
            BltcSceneController.modifySceneName(light.meshAddress, editingSceneName, newSceneName);
        }

        BltcScene scene = new BltcScene();
        scene.id = BltcSceneController.getSceneId(light.meshAddress, appScene.id);


        if (colorPickerFragment != null) {
            scene.color = colorPickerFragment.color;
            scene.brightness = colorPickerFragment.brightness;
            scene.colorTemperature = colorPickerFragment.temperature;
            scene.mode = colorPickerFragment.getSceneMode();
            scene.cycleTime = colorPickerFragment.getRgbCycleTime();
        } else if (twoColorFragment != null) {
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;
            if (light.type == BltcLight.LightType.SC) {
                scene.mode = 2;
            } else {
                scene.mode = 1;
            }
            if(light.workingMode >= 9 && light.workingMode <= 11) { //motor
                if(light.type == BltcLight.LightType.SC){
                    scene.mode = 5;
                }else if(light.type == BltcLight.LightType.CCT){
                    scene.mode = 4;
                }

                // the motor position is carried in bits 16..23 of the scene color
                int motorX = twoColorFragment.getMotorX();
                int motorMAXValue = BltcUtil.getIntegerResource(R.integer.MOTOR_MAX_VALUE);
                motorX = motorX >= motorMAXValue?motorMAXValue:motorX;
                scene.color = (motorX&0xff)<<16;
            }
        }else if(fiveChannelFragment != null){
            scene.color =  fiveChannelFragment.getColor();
            scene.brightness = fiveChannelFragment.getBrightness();
            scene.colorTemperature = fiveChannelFragment.getCW();
            scene.cycleTime = fiveChannelFragment.getWW();
            scene.mode = 3;
        }

        BltcSceneController.setScene(light.meshAddress, scene);

        bltcMeshCommand.scene_Add(light.meshAddress, scene.id, scene);
        lights.save();
        DatabaseController.getInstance().saveAppSceneAndScene(light.meshAddress, appScene);
    }

    /**
     * Visibility helpers for the scene bar and header icons, each acting directly on the view
     * found in onCreate or initSceneUI.
     */
    public void setSceneBarVisibility(int visibility) {
        sceneFunctionBar.setVisibility(visibility);
    }
    public int getSceneBarVisibility(){
        return sceneFunctionBar.getVisibility();
    }
    public void setAddSceneVisibility(int visibility) {
        sceneFunctionBar.setAddSceneVisibility(visibility);
    }

    public void setScenesIconHide(boolean isHide) {
        sceneFunctionBar.setScenesIconHide(isHide);
    }

    public void setEditIconVisibility(int visibility) {
        imageEditLight.setVisibility(visibility);
    }

    public int getEditIconVisibility(){
        return imageEditLight.getVisibility();
    }

    public void setImageTimerVisibility(int visibility){
        imageTimer.setVisibility(visibility);
    }

    public void setImageBluetoothVisibility(int visibility){
        imageBluetooth.setVisibility(visibility);
    }
    public void setImageEditLightVisibility(int visibility){
        imageEditLight.setVisibility(visibility);
    }

    /**
     * Both control helpers act only when the color picker is the active fragment and do nothing
     * for two-color lights.
     */
    public void setBrightnessAndColorTemperatureVisibility(int visibility){
        if (colorPickerFragment != null) {
            colorPickerFragment.setBrightnessAndColorTemperatureVisibility(visibility);
        }
    }
    public void setColorTemperatureVisibility(int visibility){
        if (colorPickerFragment != null) {
            colorPickerFragment.setColorTemperatureVisibility(visibility);
        }
    }

    /**
     * The address this screen was opened with, which is 0xffff for all lights or a group address
     * from 0x8000 up.
     */
    public int getEditingMeshAddress() {
        return meshAddress;
    }

    /**
     * Returns null when the bar has no selected name or when that name has no app scene for this
     * address.
     */
    private BltcScene getSelectedScene() {
        String sceneName = sceneFunctionBar.getSelectedName();
        if (sceneName == null) {
            return null;
        }
        BltcAppScene appScene = BltcSceneController.getAppScene(meshAddress, sceneName);
        if (appScene == null) {
            return null;
        }
        return BltcSceneController.getScene(meshAddress, appScene);

    }
    /**
     * Updates the scene with the same id in light.scenes in place; if none has that id, the
     * received scene is appended instead.
     */
    private void updateScene(BltcScene newScene) {
        for (BltcScene scene : light.scenes) {
            if (scene.id == newScene.id) {
                scene.cycleTime = newScene.cycleTime;
                scene.mode = newScene.mode;
                scene.brightness = newScene.brightness;
                scene.colorTemperature = newScene.colorTemperature;
                scene.color = newScene.color;
                Log.d(TAG, "updateScene," + scene.toString());
                return;
            }
        }
        Log.d(TAG, "not found,add scene," + newScene.toString());
        light.scenes.add(newScene);
    }

    /**
     * If no local scene exists, a placeholder holding only the derived id is sent, so the device
     * reply can still be matched by id and then appended by updateScene.
     */
    private void syncScene(String sceneName) {
        BltcAppScene appScene = BltcSceneController.getAppScene(meshAddress, sceneName);
        BltcScene scene =  BltcSceneController.getScene(meshAddress, appScene);
        if (scene == null) {
            scene = new BltcScene();
            scene.id = BltcSceneController.getSceneId(meshAddress, appScene.id);
        }

        new SyncScene(meshAddress, scene).go();
    }


    /**
     * Shows a busy dialog and starts GetScenesHelper with a retry count of 0. The dialog is
     * dismissed on failure or on a reply for this light's address; a reply for another address
     * leaves it showing.
     */
    protected void getScenes(final BltcLight light) {
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.show();
            }
        });
        int retryCnt = 0;
        GetScenesHelper.Callback callback = new GetScenesHelper.Callback() {
            @Override
            public void getScenes(int macAddress, ArrayList<BltcScene> scenes) {
                if (macAddress == light.meshAddress) {
                    syncLightScene(scenes);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (busyDialog != null && busyDialog.isShowing()) {
                                busyDialog.dismiss();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFail(String errorMessage) {
                Log.d(TAG, "getScenes of " + light.name + ":" + light.meshAddress + " fail," + errorMessage);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (busyDialog != null && busyDialog.isShowing()) {
                            busyDialog.dismiss();
                        }
                    }
                });
            }
        };
        GetScenesHelper getScenesHelper = new GetScenesHelper(light.meshAddress, callback, retryCnt);
        getScenesHelper.start();
    }

    /**
     * Merges the received scenes into the light through the controller, then rebuilds the bar on
     * the UI thread.
     */
    private void syncLightScene(ArrayList<BltcScene> scenes) {
        BltcSceneController.syncLightScene(light,  scenes);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSceneFunctionBar();
            }
        });
    }

    /**
     * Queues a status read for this address; the reply is handled by queryStatusCallback.
     */
    protected void queryLightStatus() {
        QueryStatusRunnable queryStatusRunnable = new QueryStatusRunnable(meshAddress, queryStatusCallback);
        MeshCmdQueue.getInstance().Offer(queryStatusRunnable);
    }
    /**
     * Updates the model when the reply's address matches and the controls for every reply. The
     * motor position in bits 16..23 of the color is shown only for motor-capable CCT and SC
     * lights.
     */
    private QueryStatusRunnable.QueryStatusCallback queryStatusCallback = new QueryStatusRunnable.QueryStatusCallback() {
        @Override
        public void getStatusSuccess(int macAddress, final int color, final int colorTemperature, final int cycleTime, final byte mode, final int brightness, final byte workingMode) {
            BltcDebug.DbgLog(TAG, "queryLightStatus success, "
                    + "color=0x" + Integer.toHexString(color)
                    + ",CT=" + colorTemperature
                    + ",lum=" + brightness
                    + ",mMode=" + mode
                    + ",cycleTime=" + cycleTime
                    + ",workingMode=" + workingMode);
            if (light.meshAddress == macAddress) {
               light.updateStatus(color, colorTemperature, cycleTime , mode, brightness, workingMode);
            }
            updateUi(color, colorTemperature, cycleTime, mode, brightness, workingMode);

            if( (light.isSupportMotor()) &&
                    (light.type == BltcLight.LightType.CCT ||
                    light.type == BltcLight.LightType.SC)
            ){
                int motorX = (color >> 16) & 0xff;
                updateMotorX(motorX);
            }
        }

        @Override
        public void getStatusFail(int macAddress) {
            if (light != null) {
                Log.d(TAG, "Query " + light.name + "(" + meshAddress + ") fail");

            }
        }
    };

    /**
     * Runs on the UI thread and updates every fragment that is non-null. For the two-color
     * fragment in working modes 9 to 11, the motor position is bits 16..23 of the color, used as
     * is when below MOTOR_MAX_VALUE and replaced by MOTOR_PROGRESS_MAX_VALUE otherwise; for
     * example a color of 0x00150000 gives 21 when 21 is below the maximum.
     */
    protected void updateUi(final int color, final int colorTemperature, final int cycleTime, final byte mode, final int brigthness, final byte wMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (colorPickerFragment != null) {
                    colorPickerFragment.color = color;
                    colorPickerFragment.setIndicatorColor(color);
                    colorPickerFragment.setTemperatureProgress(colorTemperature);
                    colorPickerFragment.setRgbCycleTime(cycleTime);
                    colorPickerFragment.setSceneMode(mode);
                    colorPickerFragment.setBrightnessProgress(brigthness);
                    colorPickerFragment.setWorkingMode(wMode);
                }
                if (twoColorFragment != null) {
                    twoColorFragment.setTemperatureProgress(colorTemperature);
                    twoColorFragment.setBrightnessProgress(brigthness);
                    twoColorFragment.setSceneMode(mode);
                    twoColorFragment.setWorkingMode(wMode);
                    if(wMode >= 9 && wMode <= 11) { //motor
                        int motorMAXValue = BltcUtil.getIntegerResource(R.integer.MOTOR_MAX_VALUE);
                        int motorProgressMAXValue =  BltcUtil.getIntegerResource(R.integer.MOTOR_PROGRESS_MAX_VALUE);
                        int motorX =  ((color >> 16) & 0xff);
                        motorX = motorX < motorMAXValue? motorX:motorProgressMAXValue;
                        twoColorFragment.setMotorX(motorX);
                    }
                }
                if(fiveChannelFragment != null){
                    fiveChannelFragment.setColor(color);
                    fiveChannelFragment.setBrightness(brigthness);
                    fiveChannelFragment.setCW(colorTemperature);
                    fiveChannelFragment.setWW(cycleTime);
                }
            }
        });
    }
    /**
     * Maps a motor position to slider progress with the same rule as updateUi and applies it to
     * whichever of the two fragments exist.
     */
    protected void updateMotorX(final int motorX) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
               int motorMAXValue = BltcUtil.getIntegerResource(R.integer.MOTOR_MAX_VALUE);
               int motorProgressMAXValue =  BltcUtil.getIntegerResource(R.integer.MOTOR_PROGRESS_MAX_VALUE);
               int progress = motorX < motorMAXValue? motorX:motorProgressMAXValue;
               if (colorPickerFragment != null) {
                   colorPickerFragment.setMotorX(progress);
               }
               if (twoColorFragment != null) {
                   twoColorFragment.setMotorX(progress);
               }
            }
        });
    }
    /**
     * Only single-light addresses from 0 to 0x7fff act: the light's MAC address is returned to the
     * caller with result code 4010 and this screen finishes. Groups and all lights do nothing.
     */
    private void setDirectConnect() {
        if (light.meshAddress >= 0 && light.meshAddress < 0x8000) {
            Intent intent = new Intent();
            intent.putExtra("The macAddress will be connected", light.macAddress);
            setResult(4010, intent);
            finish();
        }
    }

    /**
     * Clears pending delayHandler posts, such as the status query queued by applyScene and the
     * isApplyingScene reset, so they do not run after destruction, then dismisses all four
     * dialogs.
     */
    @Override
    protected void onDestroy() {
        delayHandler.removeCallbacksAndMessages(null);
        if (dialogMessage != null) {dialogMessage.dismiss();}
        if (dialogConfirm != null) {dialogConfirm.dismiss();}
        if (dialogEditName != null) {dialogEditName.dismiss();}
        if (dialogBusy != null) {dialogBusy.dismiss();}
        super.onDestroy();
    }


    /**
     * Reads the light's scene map from one of three tables; the controller picks the index and
     * only that entry of the flag array is set. On success the app scenes are synced from the
     * returned list, and on failure the bar is rebuilt from cached data; the busy dialog is
     * dismissed in both cases.
     */
    protected void getSceneMap() {
        BltcDebug.DbgLog(TAG, "getSceneMap start");
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.show();
            }
        });
        int macAddress = meshAddress;
        int sceneTableIdx = BltcSceneController.getSceneTableIdx(meshAddress);

        boolean[] sceneTables = {false, false, false};
        // The array has three entries, so getSceneTableIdx must return 0, 1 or 2 or this line
        // throws.
        sceneTables[sceneTableIdx] = true;
        GetSceneMapRunnable getSceneMapRunnable = new GetSceneMapRunnable(macAddress, sceneTables, new GetSceneMapRunnable.GetSceneMapCallback() {

            @Override
            public void getSceneMapTableSuccess(int macAddress, List<Integer> sceneList) {
                BltcDebug.DbgLog(TAG, "get scene map table success, table=" + Arrays.toString(sceneList.toArray(new Integer[sceneList.size()])));
                BltcSceneController.syncLightAppScene(light, sceneList);
                updateSceneFunctionBar();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BltcDebug.DbgLog(TAG, "getSceneMap, dialogBusy dismiss");
                        if (busyDialog != null && busyDialog.isShowing()) {
                            busyDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void getSceneMapTableFail(int macAddress) {
                BltcDebug.DbgLog(TAG, "get scene map fail");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSceneFunctionBar();
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BltcDebug.DbgLog(TAG, "getSceneMap, dialogBusy dismiss");
                        if (busyDialog != null && busyDialog.isShowing()) {
                            busyDialog.dismiss();
                        }
                    }
                });
            }

        });
        MeshCmdQueue.getInstance().Offer(getSceneMapRunnable);
    }

    /**
     * Shows or hides the button layout found in onCreate.
     */
    protected void setLayoutButtonVisibility(int visibility) {
        layoutButton.setVisibility(visibility);
    }
}
