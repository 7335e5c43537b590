/*
 * Lets the user edit one button of a wall-switch setup held in three parallel int arrays: target
 * address, function code and scene id, all indexed by the button id from the launching intent.
 * onResume derives the selected mode and app scene from the arrays and draws them. Each click on a
 * mode or scene view writes the recomputed function code and scene id back into the arrays at that
 * index and redraws. The Setting button opens a target picker whose result replaces the address
 * and resets the function and scene to 0. Save returns all three arrays with RESULT_OK, and the
 * back image returns RESULT_CANCELED with no extras.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class WsSettingSelectButtonActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Index of the button being edited in all three arrays; it is 0 when the intent carries no id.
     */
    private int buttonId;

    /**
     * Parallel arrays replaced in onCreate by the intent's arrays; only the element at buttonId is
     * changed here, and the whole arrays are handed back on save.
     */
    private int[] mFunctions = {}, mGroupIds = {}, mSceneIds = {};

    private ImageView imageBack;
    private TextView textTargetName;
    private BltcTwoButtonBarWhite twoButtonBar;
    private ConstraintLayout sceneLayout;

    /**
     * Indexed by SWITCH_ON_OFF, SWITCH_ON and SWITCH_OFF; each mode has an icon and a label, and
     * both act as its button.
     */
    private ImageView[] imageSwitches = new ImageView[3];
    private TextView[] textSwitches = new TextView[3];

    /**
     * Element i shows app scene id i+1, so ids 1 to 5 map to indexes 0 to 4.
     */
    private ImageView[] imageSelectScenes = new ImageView[5];
    private TextView[] textSelectScenes = new TextView[5];

    /**
     * App scene chosen for this button, 1 to 5, or 0 for none; updateScenes converts it to the
     * scene id that is stored.
     */
    private int mSelectedAppSceneId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ws_setting_select_button);
        BltcDebug.DbgLog(TAG, "onCreate");
        // The save result reuses these three array keys, so the caller reads back what it sent.
        mFunctions = getIntent().getIntArrayExtra("ws key functions");
        mGroupIds = getIntent().getIntArrayExtra("ws key groups");
        mSceneIds = getIntent().getIntArrayExtra("ws key scenes");
        buttonId = getIntent().getIntExtra("ws current button id", 0);
        BltcDebug.DbgLog(TAG, "mGroupIds="+BltcUtil.intArrayToHexString(mGroupIds));
        BltcDebug.DbgLog(TAG, "mFunctions="+BltcUtil.intArrayToHexString(mFunctions));
        BltcDebug.DbgLog(TAG, "mScenes="+BltcUtil.intArrayToHexString(mSceneIds));
        BltcDebug.DbgLog(TAG, "buttonId="+buttonId);

        imageBack = (ImageView) findViewById(R.id.ws_setting_select_button_image_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discards the edits: the result is RESULT_CANCELED with an empty intent.
                setResultCanceled();
            }
        });

        textTargetName = (TextView) findViewById(R.id.ws_setting_select_button_current_text);

        twoButtonBar = (BltcTwoButtonBarWhite) findViewById(R.id.ws_setting_select_button_two_button);
        twoButtonBar.setLeftButtonName(getString(R.string.button_save));
        twoButtonBar.setRightButtonName(getString(R.string.setting));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        sceneLayout = (ConstraintLayout) findViewById(R.id.ws_setting_select_button_scene_layout);

        //Init switches ui
        imageSwitches[SWITCH_ON_OFF] = (ImageView) findViewById(R.id.ws_setting_select_button_function_setting_on_off_image);
        imageSwitches[SWITCH_ON] = (ImageView) findViewById(R.id.ws_setting_select_button_function_setting_on_image);
        imageSwitches[SWITCH_OFF] = (ImageView) findViewById(R.id.ws_setting_select_button_function_setting_off_image);
        textSwitches[SWITCH_ON_OFF] = (TextView) findViewById(R.id.ws_setting_select_button_function_setting_on_off_text);
        textSwitches[SWITCH_ON] = (TextView) findViewById(R.id.ws_setting_select_button_function_setting_on_text);
        textSwitches[SWITCH_OFF] = (TextView) findViewById(R.id.ws_setting_select_button_function_setting_off_text);
        // All mode views share one listener, which tells them apart by object identity.
        for (int i=0;i<imageSwitches.length;i++) {
            imageSwitches[i].setOnClickListener(onClickListener);
            textSwitches[i].setOnClickListener(onClickListener);
        }

        //Init select scene ui
        imageSelectScenes[0] = (ImageView) findViewById(R.id.ws_setting_select_button_scene1_image);
        imageSelectScenes[1] = (ImageView) findViewById(R.id.ws_setting_select_button_scene2_image);
        imageSelectScenes[2] = (ImageView) findViewById(R.id.ws_setting_select_button_scene3_image);
        imageSelectScenes[3] = (ImageView) findViewById(R.id.ws_setting_select_button_scene4_image);
        imageSelectScenes[4] = (ImageView) findViewById(R.id.ws_setting_select_button_scene5_image);
        textSelectScenes[0] = (TextView) findViewById(R.id.ws_setting_select_button_scene1_text);
        textSelectScenes[1] = (TextView) findViewById(R.id.ws_setting_select_button_scene2_text);
        textSelectScenes[2] = (TextView) findViewById(R.id.ws_setting_select_button_scene3_text);
        textSelectScenes[3] = (TextView) findViewById(R.id.ws_setting_select_button_scene4_text);
        textSelectScenes[4] = (TextView) findViewById(R.id.ws_setting_select_button_scene5_text);
        for (int i=0;i<imageSelectScenes.length;i++) {
            imageSelectScenes[i].setOnClickListener(onClickListener);
            textSelectScenes[i].setOnClickListener(onClickListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mode and scene selection are rebuilt from the arrays on every resume, so they must be
        // set before the UI update calls that read them. When the target picker returns,
        // onActivityResult runs before this and has already reset the function and scene to 0, so
        // the mode becomes SWITCH_OFF with no scene.
        initSelectedSwitch();
        initSelectedAppSceneId();

        showSetting();

        updateSwitchUi();
        updateSceneUi();
    }

    /**
     * Picks the target label from the address range. Above 65535 shows N/A; below 32768 is a
     * single device looked up by mesh address; exactly 65535 means all; 32768 to 65534 is a group,
     * shown by its stored name or its default name. For example, 32770 takes the group branch. The
     * N/A text also acts as a flag, because the shared click listener ignores every click while it
     * is shown.
     */
    private void showSetting() {
        BltcDebug.DbgLog(TAG, "showSetting,selectId="+buttonId+",groupAddr="+mGroupIds[buttonId]+",functionId="+mFunctions[buttonId]+",sceneId="+mSceneIds[buttonId]);
        // runOnUiThread runs the block at once when called on the UI thread, as every caller here
        // is.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGroupIds[buttonId] < 0) {
                    textTargetName.setText(getString(R.string.sensor_select_na));
                }
                // Returns early, because none of the branches below covers such values.
                if (mGroupIds[buttonId] > 65535) {
                    textTargetName.setText(getString(R.string.sensor_select_na));
                    return;
                }
                if (mGroupIds[buttonId] < 32768) {
                    //Device name
                    BltcLight light = BltcLights.getInstance().getByMeshAddress(mGroupIds[buttonId]);
                    if (light != null && light.name != null) {
                        textTargetName.setText(light.name);
                    } else {
                        textTargetName.setText(getString(R.string.sensor_select_na));
                    }

                } else if (mGroupIds[buttonId] == 65535) {
                    //All device/group
                    textTargetName.setText(BltcUtil.getStringResource(R.string.target_all));
                } else {
                    //Group
                    BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mGroupIds[buttonId]);
                    if (group != null && group.name != null) {
                        textTargetName.setText(group.name);
                    } else {
                        textTargetName.setText(BltcGroups.getInstance().getGroupDefaultName(mGroupIds[buttonId]));
                    }
                }
            }
        });
    }


    /**
     * Returns all three arrays under the keys they were read with, but sends the button id under a
     * different key. super.onBackPressed finishes the activity, so the result has to be set before
     * that call.
     */
    private void setResult()
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("ws key groups",mGroupIds);
        resultIntent.putExtra("ws key functions",mFunctions);
        resultIntent.putExtra("ws key scenes",mSceneIds);
        resultIntent.putExtra("remote current button id",buttonId);
        BltcDebug.DbgLog(TAG, "setResult");
        BltcDebug.DbgLog(TAG, "mGroupIds="+BltcUtil.intArrayToHexString(mGroupIds));
        BltcDebug.DbgLog(TAG, "mFunctions="+BltcUtil.intArrayToHexString(mFunctions));
        BltcDebug.DbgLog(TAG, "mScenes="+BltcUtil.intArrayToHexString(mSceneIds));
        setResult(RESULT_OK,resultIntent);
        super.onBackPressed();
    }


    private void setResultCanceled()
    {
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        super.onBackPressed();
    }


    /**
     * The request code 13001 is the one onActivityResult checks. The extra passes the type code of
     * BltcLight.LightType.Switch1_4Key to the picker.
     */
    private void startSelectTargetType() {
        Intent startIntent = new Intent(this,SelectTargetTypeActivity.class);
        startIntent.putExtra("BltcDeviceType", BltcLight.LightType.Switch1_4Key.getTypeCode());
        startActivityForResult(startIntent,13001);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 13002 from that request carries a new target; any other result,
        // including a cancel, leaves the arrays untouched.
        if (requestCode == 13001 && resultCode == 13002) {
            int address = data.getIntExtra("Extra ws target address", 0);
            // An address of 0 counts as no selection, so the old target stays.
            if (address == 0) {
                Log.d(TAG, "Target address " + address + " illegal");
                return;
            }
            mGroupIds[buttonId] = address;

            // A new target clears the old function and scene to 0, which initSelectedSwitch reads
            // as SWITCH_OFF.
            mFunctions[buttonId] = 0;
            mSceneIds[buttonId] = 0;

            showSetting();
            updateSwitchUi();
            updateSceneUi();
            BltcDebug.DbgLog(TAG, "Target address update to "+address);
        }
    }


    /**
     * Sets the mode when v is one of the three mode views; any other view leaves the mode
     * unchanged.
     */
    private void onSwitchesClick(View v) {
        for (int i=0;i<imageSwitches.length;i++) {
            if (v == imageSwitches[i] || v == textSwitches[i]) {
                setSelectedSwitch(i);
            }
        }
    }


    private final int SWITCH_ON_OFF = 0;
    private final int SWITCH_ON = 1;
    private final int SWITCH_OFF = 2;
    /**
     * Current mode, one of the three SWITCH constants; it is overwritten from the function code on
     * every resume.
     */
    private int mSelectedSwitch = 0;
    private int getSelectedSwitch() {
        return mSelectedSwitch;
    }
    private void setSelectedSwitch(int switcValue) {
        mSelectedSwitch = switcValue;
        BltcDebug.DbgLog(TAG, "setSelectedSwitch to "+mSelectedSwitch);
    }
    /**
     * Maps a stored function code to a mode: 1 and 3 mean on, 0 means off, and every other code,
     * such as 2 or 4, means on/off. This is the reverse of updateFunctions, which writes 1 or 3
     * for on, 2 or 4 for on/off and 0 for off.
     */
    private void initSelectedSwitch() {
        switch (mFunctions[buttonId]) {
            case 3:
            case 1:
                setSelectedSwitch(SWITCH_ON);
                break;

            case 0:
                setSelectedSwitch(SWITCH_OFF);
                break;

            default:
                setSelectedSwitch(SWITCH_ON_OFF);
                break;
        }
    }
    /**
     * Tints the selected mode's icon and label with the select colour and the other two with the
     * unselected colour.
     */
    private void updateSwitchUi() {
        int selectSwitch = getSelectedSwitch();
        for (int i=0;i<imageSwitches.length;i++) {
            int imageColor = ContextCompat.getColor(this, R.color.remote_no_select);
            if (i == selectSwitch) {
                imageColor = ContextCompat.getColor(this, R.color.remote_select);
            }
            ImageViewCompat.setImageTintList(imageSwitches[i], ColorStateList.valueOf(imageColor));
            textSwitches[i].setTextColor(imageColor);
        }
    }


    /**
     * Encodes mode plus scene as the function code. On gives 1, or 3 with a scene; on/off gives 2,
     * or 4 with a scene; off gives 0. For example, on with app scene 2 stores 3, and clicking
     * scene 2 again clears the scene and stores 1.
     */
    private void updateFunctions() {
        int function = 0;
        int selectSwitch = getSelectedSwitch();
        switch (selectSwitch) {
            case SWITCH_ON:
                if (mSelectedAppSceneId >= 1 && mSelectedAppSceneId <= 5) {
                    function = 3;
                } else {
                    function = 1;
                }
                break;

            case SWITCH_ON_OFF:
                if (mSelectedAppSceneId >= 1 && mSelectedAppSceneId <= 5) {
                    function = 4;
                } else {
                    function = 2;
                }
                break;

            case SWITCH_OFF:
            default:
                function = 0;
                break;
        }

        if (buttonId >= 0 && buttonId <= mFunctions.length) {
            mFunctions[buttonId] = function;
        }
    }


    /**
     * A stored scene id of 0 means no scene; any other id is turned back into an app scene id for
     * the current target through BltcSceneController.
     */
    private void initSelectedAppSceneId() {
        int dbgSceneId = mSceneIds[buttonId];

        if (dbgSceneId == 0) {
            mSelectedAppSceneId = 0;
        } else {
            mSelectedAppSceneId = BltcSceneController.getAppSceneId(mGroupIds[buttonId], dbgSceneId);
        }
    }


    /**
     * Toggles the app scene when v is a scene view: clicking the selected scene clears it, and
     * clicking another scene selects it. In off mode any click clears the scene, including the
     * click that just chose off, because onSwitchesClick runs first.
     */
    private void onSelectSceneClick(View v) {
        if (mSelectedSwitch == SWITCH_OFF) {
            mSelectedAppSceneId = 0;
            return;
        }
        int sceneId = 0;
        for (int i=0;i<imageSelectScenes.length;i++) {
            if (v == imageSelectScenes[i] || v == textSelectScenes[i]) {
                sceneId = i+1;
                break;
            }
        }
        // Click was not on a scene view
        if (sceneId == 0) {
            return;
        }
        if (mSelectedAppSceneId == sceneId) {
            mSelectedAppSceneId = 0;
        } else {
            mSelectedAppSceneId = sceneId;
        }
    }


    /**
     * Converts the selected app scene id into the scene id stored for this button's target. A
     * return of -1010 from getSceneId is stored as 0, which initSelectedAppSceneId reads as no
     * scene.
     */
    private void updateScenes() {
        if (buttonId < 0 || buttonId >= mGroupIds.length || buttonId >= mSceneIds.length) {
            return;
        }
        int sceneId = BltcSceneController.getSceneId(mGroupIds[buttonId], mSelectedAppSceneId);
        if (sceneId == -1010) {
            sceneId = 0;
        }
        mSceneIds[buttonId] = sceneId;
    }


    /**
     * Labels each scene view with its default app scene name, or with the group's own scene name
     * when the target group defines that id.
     */
    private void updateSceneUi() {
        if (buttonId < 0 || buttonId >= mGroupIds.length || buttonId >= mSceneIds.length) {
            return;
        }

        // When no group has this address, group is null and only the default names are shown.
        BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mGroupIds[buttonId]);

        for (int i=0;i<imageSelectScenes.length;i++) {
            int sceneId = i+1;
            String sceneName = BltcSceneController.getDefaultAppSceneName(sceneId);

            if (group != null && BltcSceneController.isAppSceneIdExist(sceneId,group.appScenes)) {
                BltcAppScene scene = BltcSceneController.getAppScene(group.appScenes,sceneId);
                if (scene != null && scene.name != null) {
                    sceneName = scene.name;
                }
            }

            textSelectScenes[i].setText(sceneName);
        }


        if (mGroupIds[buttonId] == 0 || mGroupIds[buttonId] == 65535) {
            //目標為全部或未設定
            sceneLayout.setVisibility(View.GONE);
        } else {
            //目標為群
            if (getSelectedSwitch() == SWITCH_OFF) {
                sceneLayout.setVisibility(View.GONE);
            } else {
                sceneLayout.setVisibility(View.VISIBLE);
            }


            if (mSelectedSwitch == SWITCH_OFF) {
                //Set disable
                int imageColor = ContextCompat.getColor(this, R.color.remote_disable);
                for (int i=0;i<imageSelectScenes.length;i++) {
                    ImageViewCompat.setImageTintList(imageSelectScenes[i], ColorStateList.valueOf(imageColor));
                    textSelectScenes[i].setTextColor(imageColor);
                }

            } else {
                //Set select
                for (int i=0;i<imageSelectScenes.length;i++) {
                    // Only the scene matching mSelectedAppSceneId gets the select colour; with 0,
                    // all five show as unselected.
                    int sceneId = i+1;
                    int imageColor = ContextCompat.getColor(this, R.color.remote_no_select);
                    if (mSelectedAppSceneId == sceneId) {
                        imageColor = ContextCompat.getColor(this, R.color.remote_select);
                    }
                    ImageViewCompat.setImageTintList(imageSelectScenes[i], ColorStateList.valueOf(imageColor));
                    textSelectScenes[i].setTextColor(imageColor);
                }
            }
        }

        // Logs the group's app scenes for debugging; the catch stops any failure while reading
        // them from escaping the UI refresh.
        try {
            if (group == null) {
                BltcDebug.DbgLog(TAG, "Group is null, addr="+mGroupIds[buttonId]);
            } else {
                BltcDebug.DbgLog(TAG, "Group is "+group.name+",addr="+group.meshAddress);

                StringBuilder sceneName = new StringBuilder();
                sceneName.append("AppScenes");
                for (int i=0;i<group.appScenes.size();i++) {
                    BltcAppScene scene = group.appScenes.get(i);
                    sceneName.append("," + scene.name + ":" + scene.id);
                }
                BltcDebug.DbgLog(TAG, sceneName.toString());
            }
        } catch (Exception e) {
            BltcDebug.DbgLog(TAG, e.toString());
        }

    }




    /**
     * One handler for every mode and scene view. It ignores clicks while the target shows N/A,
     * updates the selection, writes the derived function code and scene id into the arrays, and
     * redraws. updateFunctions must run after both selection steps, and updateScenes after
     * onSelectSceneClick, because each reads the selection just set.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (textTargetName.getText().toString().equals(getString(R.string.sensor_select_na))) {
                return;
            }
            onSwitchesClick(v);
            onSelectSceneClick(v);

            updateFunctions();
            updateScenes();

            updateSwitchUi();
            updateSceneUi();
            showSetting();

            BltcDebug.DbgLog(TAG,
                    "buttonId="+buttonId+
                            ",selectedSwitch="+getSelectedSwitch()+
                            ",mSelectAppSceneId="+mSelectedAppSceneId);
            BltcDebug.DbgLog(TAG, "mGroupIds="+BltcUtil.intArrayToHexString(mGroupIds));
            BltcDebug.DbgLog(TAG, "mFunctions="+BltcUtil.intArrayToHexString(mFunctions));
            BltcDebug.DbgLog(TAG, "mScenes="+BltcUtil.intArrayToHexString(mSceneIds));
        }
    };


    /**
     * Left, labelled Save, returns RESULT_OK with the arrays; right, labelled Setting, opens the
     * target picker.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            setResult();
        }

        @Override
        public void clickRight() {
            startSelectTargetType();
        }
    };


}
