/*
 * Shows and edits the per-key settings of a remote whose mesh address arrives in the intent. On
 * creation it fetches the remote's key functions, group addresses and scene ids into three
 * parallel arrays indexed by key id, then renders the entry for whichever half-button key is
 * selected. The right bar button passes the arrays and the selected key id to a target-selection
 * activity, whose OK result replaces the arrays. The left button writes the arrays back to the
 * remote and opens a completion screen on success. showSetting and the failure warning post their
 * view work through runOnUiThread, so helper callbacks can call them.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.MeshCommand.RemoteKeyGetSettingHelper;
import tw.com.alvovik.light.MeshCommand.RemoteKeyUpdateSettingHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;
import tw.com.alvovik.light.widget.RemoteHalfButtons;

// Remote setting activity v2
public class RemoteSettingTwoV2Activity extends BaseActivity {

    // sub activity request code
    public static final int REQUEST_CODE_REMOTE_KEY_SETTING = 2010;

    // local variables
    protected int mRemoteAddr;
    /**
     * Function code per remote key, indexed by key id alongside mGroupIds and mSceneIds; it starts
     * empty, so showSetting's bounds checks skip every field until the remote's settings arrive.
     */
    protected int[] mFunctions = {};
    /**
     * Group mesh address targeted by each key; the key's scene id is looked up within this group.
     */
    protected int[] mGroupIds = {};
    /**
     * Scene id per key; a value of zero or less is displayed as the not-available string.
     */
    protected int[] mSceneIds = {};

    // local constant
    // for intent extra message
    public static final String EXTRA_REMOTE_KEY_FUNCTIONS = "remote key functions";
    /**
     * The same three keys carry the arrays into the target-selection activity and are read back
     * from its result intent in onActivityResult, so both sides must use these exact strings.
     */
    public static final String EXTRA_REMOTE_KEY_GROUPS = "remote key groups";
    public static final String EXTRA_REMOTE_KEY_SCENES = "remote key scenes";

    /**
     * Carries the currently selected key id to the target-selection activity.
     */
    public static final String EXTRA_CURRENT_BUTTON_ID = "remote current button id";

    // Views
    private ImageView imageBack;

    private TextView textTargetName;
    private TextView textFunction;
    private TextView textScene;
    protected RemoteHalfButtons remoteButtons;
    private BltcTwoButtonBarWhite twoButtonBar;

    private final String TAG = RemoteSettingTwoV2Activity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_setting_two_v2);

        Intent intent = getIntent();
        // A missing extra leaves the address at 0, and the fetch callbacks then accept only
        // replies reporting address 0.
        mRemoteAddr = intent.getIntExtra("BltcRemoteAddress", 0);

        imageBack = (ImageView) findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        textTargetName = (TextView) findViewById(R.id.textTargetName);
        textFunction = (TextView) findViewById(R.id.textFunction);
        textScene = (TextView) findViewById(R.id.textScene);
        remoteButtons = (RemoteHalfButtons) findViewById(R.id.remoteButtons);
        // Clicking a key redraws the fields for the newly selected key; long clicks have no action
        // on this screen.
        remoteButtons.setOnRemoteButtonClickListener(onRemoteButtonClickListener);

        twoButtonBar = (BltcTwoButtonBarWhite) findViewById(R.id.twoButtonBarRemote);
        // The left button, labelled save, writes the settings to the remote; the right one,
        // labelled set, opens target selection.
        twoButtonBar.setLeftButtonName(getString(R.string.button_save));
        twoButtonBar.setRightButtonName(getString(R.string.button_set));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        // The fetch starts only after every view is bound, because its success path calls
        // showSetting, which writes to the text views.
        getRemoteKeySetting();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows a busy dialog and asks the remote for its key settings; both callbacks return early
     * when the reply's address differs from mRemoteAddr, and otherwise store and display the
     * settings or show the wake-up warning before dismissing the dialog.
     */
    private void getRemoteKeySetting() {

        BltcDebug.DbgLog(TAG, "getRemoteKeySetting");

        final BltcBusyDialog busyDialog = new BltcBusyDialog(RemoteSettingTwoV2Activity.this);
        busyDialog.show();

        RemoteKeyGetSettingHelper helper = new RemoteKeyGetSettingHelper(mRemoteAddr, new RemoteKeyGetSettingHelper.Callback() {
            @Override
            public void onSuccess(final int address, final int[] functions, final int[] groups, final int[] scenes) {
                if (address != mRemoteAddr)
                    return;

                // The arrays are stored as the helper delivers them; showSetting checks each index
                // against each array's own length, so arrays of different lengths only leave some
                // fields unchanged.
                mFunctions = functions;
                mGroupIds = groups;
                mSceneIds = scenes;

                showSetting();

                busyDialog.dismiss();

                BltcDebug.DbgLog(TAG, "getRemoteKeySetting success, meshAddress=" + address);
                BltcDebug.DbgLog(TAG, "mGroupIds=" + BltcUtil.intArrayToHexString(mGroupIds));
                BltcDebug.DbgLog(TAG, "mFunctions=" + BltcUtil.intArrayToHexString(mFunctions));
                BltcDebug.DbgLog(TAG, "mScenes=" + BltcUtil.intArrayToHexString(mSceneIds));
            }

            @Override
            public void onFail(final int address) {
                if (address != mRemoteAddr)
                    return;

                showSetTargetFailWarning();
                busyDialog.dismiss();

                BltcDebug.DbgLog(TAG, "getRemoteKeySetting fail, meshAddress=" + address);
            }
        });

        helper.start();
    }

    /**
     * Posts a warning dialog whose message fills the check_wake_up format string with the remote's
     * light name; nothing is built when the inherited isShowing flag is false.
     */
    private void showSetTargetFailWarning() {
        RemoteSettingTwoV2Activity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing)
                    return;

                BltcLight light = BltcLights.getInstance().getByMeshAddress(mRemoteAddr);

                BltcDialogMessage dialog = new BltcDialogMessage(RemoteSettingTwoV2Activity.this);
                dialog.setTitle(getString(R.string.warnning_title));
                dialog.setMessage(String.format(getString(R.string.check_wake_up), light.name));
                dialog.setButtonName(getString(R.string.button_i_know));
                dialog.show();
            }
        });
    }

    protected RemoteHalfButtons.OnRemoteButtonClickListener onRemoteButtonClickListener = new RemoteHalfButtons.OnRemoteButtonClickListener() {
        @Override
        public void onClick(int buttonId) {
            showSetting();
        }

        @Override
        public void onLongClick(int buttonId) {

        }
    };

    /**
     * Every read of the selected key id in this class goes through this method, so an override
     * changes both the entry showSetting displays and the id startSelectTarget sends.
     */
    protected int getSelectButtonId() {
        return remoteButtons.getSelectButtonId();
    }

    /**
     * Renders the selected key's target group, function and scene; each field updates only when
     * the key id is within the array it reads, otherwise that text view keeps its previous text.
     */
    private void showSetting() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                BltcDebug.DbgLog(TAG, "showSetting, mGroudIds=" + BltcUtil.intArrayToHexString(mGroupIds));

                int keyId = getSelectButtonId();

                // Logged only when the id fits all three arrays, since the message indexes each of
                // them.
                if (keyId >= 0 && keyId < mGroupIds.length && keyId < mFunctions.length && keyId < mSceneIds.length) {
                    BltcDebug.DbgLog(TAG, "showSetting," +
                            "selectId=" + keyId +
                            ",groupAddr=" + mGroupIds[keyId] +
                            ",functionId=" + mFunctions[keyId] +
                            ",sceneId=" + mSceneIds[keyId]);
                }

                if (keyId >= 0 && keyId < mGroupIds.length) {
                    int groupAddress = mGroupIds[keyId];
                    BltcGroup group = BltcGroups.getInstance().getByMeshAddress(groupAddress);
                    // A group that is missing or has no stored name is shown by the default name
                    // derived from its address.
                    if (group != null && group.name != null) {
                        textTargetName.setText(group.name);
                    }
                    else {
                        textTargetName.setText(BltcGroups.getInstance().getGroupDefaultName(groupAddress));
                    }
                }

                if (keyId >= 0 && keyId < mFunctions.length) {
                    textFunction.setText(getRemoteKeyFunctionName(mFunctions[keyId]));
                }

                if (keyId >= 0 && keyId < mSceneIds.length) {
                    String scene = null;

                    if (keyId >= 0 && keyId < mGroupIds.length) {
                        // Zero or negative scene ids show the n/a string; any other id is resolved
                        // through the app scene stored for that group and scene pair.
                        if (mSceneIds[keyId] <= 0) {
                            scene = getString(R.string.remote_scene_na);
                        }
                        else {
                            BltcAppScene appScene = BltcSceneController.getAppScene(mGroupIds[keyId], mSceneIds[keyId]);
                            if (appScene != null)
                                scene = appScene.name;
                        }
                    }
                    // An unnamed or unresolved scene falls back to a default name built from the
                    // combined group and scene id; the n/a string is non-empty, so it never
                    // reaches here, and when keyId fits mSceneIds but not mGroupIds, scene stays
                    // null and setText shows an empty scene.
                    if ((scene == null || scene.isEmpty()) && keyId < mGroupIds.length) {
                        scene = BltcSceneController.getDefaultAppSceneName(
                                BltcSceneController.getAppSceneId(mGroupIds[keyId], mSceneIds[keyId]));
                    }

                    textScene.setText(scene);
                }
            }
        });
    }

    /**
     * Maps a function code to its label: 0 off, 1 on, 2 on/off, while codes 3 and 4 reuse the on
     * and on/off labels; any other code, negative included, yields an empty string. Static, so it
     * needs no activity instance, and the labels are read from resources on each call.
     */
    public static String getRemoteKeyFunctionName(int function) {
        String[] names = {BltcUtil.getStringResource(R.string.remote_key_funcetion_name_off), BltcUtil.getStringResource(R.string.remote_key_funcetion_name_on), BltcUtil.getStringResource(R.string.remote_key_funcetion_name_on_off), BltcUtil.getStringResource(R.string.remote_key_funcetion_name_on), BltcUtil.getStringResource(R.string.remote_key_funcetion_name_on_off)};

        if (function >= 0 && function < names.length) {
            return names[function];
        } else
            return "";
    }

    /**
     * Creates the busy dialog on the UI thread and sends the current arrays to the remote, so
     * edits returned from target selection reach the device only when Save is pressed.
     */
    private void saveSetting() {

        RemoteSettingTwoV2Activity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final BltcBusyDialog busyDialog = new BltcBusyDialog(RemoteSettingTwoV2Activity.this);
                busyDialog.show();

                RemoteKeyUpdateSettingHelper helper = new RemoteKeyUpdateSettingHelper(mRemoteAddr, mGroupIds, mFunctions, mSceneIds, new RemoteKeyUpdateSettingHelper.Callback() {
                    @Override
                    public void onSuccess(int address) {
                        // The completion screen opens on top without finishing this activity.
                        startRemoteSettingComplete();
                        busyDialog.dismiss();
                    }

                    @Override
                    public void onFail(int address) {
                        showSetTargetFailWarning();
                        busyDialog.dismiss();
                    }
                });

                helper.start();
            }
        });
    }

    protected void startRemoteSettingComplete() {
        Intent intent = new Intent(RemoteSettingTwoV2Activity.this, RemoteSettingCompleteActivity.class);
        startActivity(intent);
    }

    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            saveSetting();
        }

        @Override
        public void clickRight() {
            startSelectTarget();
        }
    };

    /**
     * Sends the three arrays and the selected key id; the edited arrays come back through
     * onActivityResult under REQUEST_CODE_REMOTE_KEY_SETTING.
     */
    protected void startSelectTarget() {
        Intent intent = new Intent(RemoteSettingTwoV2Activity.this, RemoteSelectTargetV2Activity.class);
        intent.putExtra(EXTRA_REMOTE_KEY_FUNCTIONS, mFunctions);
        intent.putExtra(EXTRA_REMOTE_KEY_GROUPS, mGroupIds);
        intent.putExtra(EXTRA_REMOTE_KEY_SCENES, mSceneIds);
        intent.putExtra(EXTRA_CURRENT_BUTTON_ID, getSelectButtonId());
        startActivityForResult(intent, REQUEST_CODE_REMOTE_KEY_SETTING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_REMOTE_KEY_SETTING:
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK all three arrays are replaced with those the selection screen
                    // returned and the current key is redrawn; any other result code keeps the
                    // previous arrays and only logs the code.
                    mFunctions = data.getIntArrayExtra(EXTRA_REMOTE_KEY_FUNCTIONS);
                    mGroupIds = data.getIntArrayExtra(EXTRA_REMOTE_KEY_GROUPS);
                    mSceneIds = data.getIntArrayExtra(EXTRA_REMOTE_KEY_SCENES);

                    BltcDebug.DbgLog(TAG, "onActivityResult");
                    BltcDebug.DbgLog(TAG, "mGroupIds=" + BltcUtil.intArrayToHexString(mGroupIds));
                    BltcDebug.DbgLog(TAG, "mFunctions=" + BltcUtil.intArrayToHexString(mFunctions));
                    BltcDebug.DbgLog(TAG, "mScenes=" + BltcUtil.intArrayToHexString(mSceneIds));

                    showSetting();
                } else
                    BltcDebug.DbgLog(TAG, "resultCode=" + resultCode);
                break;
        }
    }
}
