/*
 * Lets the user choose which group each remote key controls, and shows the selected key's target
 * group, function and scene. Three arrays indexed by key id arrive in the intent and are edited in
 * place. A grid click rewrites the selected key's group and scene. A long press on a key hands all
 * three arrays to RemoteSelectActionActivity and takes back the functions and scenes. Confirm
 * returns the arrays with RESULT_OK, while back or cancel returns RESULT_CANCELED.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;
import tw.com.alvovik.light.widget.RemoteHalfButtons;

public class RemoteSelectTargetV2Activity extends BaseActivity {

    /**
     * Built from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();
    private ImageView imageBack;
    private GridView gridTarget;
    private TextView textTargetName, textFunction, textScene;
    protected RemoteHalfButtons remoteButtons;
    private RemoteTargetAdapter mAdapter;
    private BltcTwoButtonBarWhite twoButtonBar;

    /**
     * The three arrays are parallel, so index k in each describes remote key k; onCreate replaces
     * these empty defaults with the intent extras.
     */
    protected int[] mFunctions = new int[0];
    protected int[] mGroupIds = new int[0];
    protected int[] mSceneIds = new int[0];
    /**
     * Makes onResume take the button id from the intent only on the first resume, so later resumes
     * keep the key selected in the widget.
     */
    private boolean mButtonIdApplied = false;
    /**
     * Matched in onActivityResult to pick up what the action picker returns.
     */
    public static final int REQUEST_CODE_REMOTE_KEY_SELECT_ACTION = 3010;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_select_target_v2);

        // Grid clicks and onActivityResult change these fields, and setResult sends them back to
        // the caller.
        mFunctions = getIntent().getIntArrayExtra("remote key functions");
        mGroupIds = getIntent().getIntArrayExtra("remote key groups");
        mSceneIds = getIntent().getIntArrayExtra("remote key scenes");

        imageBack = (ImageView) findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the back arrow discards edits and reports RESULT_CANCELED.
                setResultCanceled();
            }
        });

        textTargetName = (TextView) findViewById(R.id.textTargetName);
        textFunction = (TextView) findViewById(R.id.textFunction);
        textScene = (TextView) findViewById(R.id.textScene);

        remoteButtons = (RemoteHalfButtons) findViewById(R.id.remoteButtons);
        // A short tap refreshes the display and grid highlight, and a long press opens the action
        // picker.
        remoteButtons.setOnRemoteButtonClickListener(onRemoteButtonClickListener);

        gridTarget = (GridView) findViewById(R.id.gridRemoteTarget);
        mAdapter = new RemoteTargetAdapter(this);
        gridTarget.setAdapter(mAdapter);
        // Grid clicks go to onItemClickListener, which writes the chosen group into the selected
        // key's slot.
        mAdapter.setOnItemClickListeners(onItemClickListener);

        twoButtonBar = (BltcTwoButtonBarWhite) findViewById(R.id.twoButtonBarRemote);
        // Left is confirm and right is cancel, matching clickLeft and clickRight in
        // onTwoButtonClickListener.
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //設定remote device現在正在編輯的key是哪一顆
        int currentButtonId = mButtonIdApplied ? getSelectButtonId()
                : getIntent().getIntExtra("remote current button id", 0);
        mButtonIdApplied = true;

        // The widget must hold the id before showSetting runs, because showSetting reads the
        // position from the widget.
        setSelectButtonId(currentButtonId);
        // An id outside the group array leaves the adapter's highlight unchanged.
        if (currentButtonId >= 0 && currentButtonId < mGroupIds.length) {
            //目前編號的key所屬的填目群組
            mAdapter.setSelectedGroup(mGroupIds[currentButtonId]);
        }

        updateButtonView();
        mAdapter.notifyDataSetChanged();

        showSetting();
    }

    /**
     * This method and the two below wrap the buttons widget and are protected, so a subclass can
     * override how the selection is stored or drawn.
     */
    protected void setSelectButtonId(int currentButtonId){
        remoteButtons.setSelectButtonId(currentButtonId);
    }

    protected void updateButtonView(){
        remoteButtons.updateButtonView();
    }

    protected int getSelectButtonId(){
        return remoteButtons.getSelectButtonId();
    }

    /**
     * 更新target ，功能和 scene
     */
    private void showSetting() {
        // Runs on the UI thread because it writes to text views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String sceneName = null;
                int sid = 0;
                String groupName = null;

                // The widget's selected key is the index used in all three arrays below.
                int position = getSelectButtonId();
                BltcDebug.DbgLog(TAG, "showSetting,selectId=" + position + ",groupAddr=" + mGroupIds[position] +
                        ",functionId=" + mFunctions[position] + ",sceneId=" + mSceneIds[position]);

                // Each view has its own length check, so a short array leaves only its own view
                // untouched.
                if (position >= 0 && position < mGroupIds.length) {
                    int groupAddr = mGroupIds[position];
                    BltcGroup group = BltcGroups.getInstance().getByMeshAddress(groupAddr);
                    // A group that is missing or has no name falls back to the default name
                    // BltcGroups gives for that address.
                    if (group != null && group.name != null) {
                        groupName = group.name;
                    } else {
                        groupName = BltcGroups.getInstance().getGroupDefaultName(groupAddr);
                    }
                    textTargetName.setText(groupName);
                }

                if (position >= 0 && position < mFunctions.length) {
                    //更改功能名稱顯示
                    textFunction.setText(RemoteSettingTwoV2Activity.getRemoteKeyFunctionName(mFunctions[position]));
                }

                if (position >= 0 && position < mSceneIds.length) {
                    //更改scene名稱顯示
                    sid = mSceneIds[position];
                    if(position >= 0 && position < mGroupIds.length){
                        // A scene id of zero or below means the key has no scene, so the N/A
                        // string is shown.
                        if( sid <= 0){
                            sceneName = getString(R.string.remote_scene_na);
                        }else {
                            BltcAppScene appScene = BltcSceneController.getAppScene(mGroupIds[position], sid);
                            if (appScene != null) {
                                sceneName = appScene.name;
                            }
                        }
                    }
                    // If no scene object or no name was found, the default name comes from the id
                    // BltcSceneController derives from the key's group and scene.
                    if(sceneName==null||sceneName.isEmpty()){
                        sceneName = BltcSceneController.getDefaultAppSceneName(BltcSceneController.getAppSceneId(mGroupIds[position],sid));
                    }

                    textScene.setText(sceneName);
                }
            }
        });
    }

    /**
     * Sends all three arrays and the widget's selected id, and the reply comes back under
     * REQUEST_CODE_REMOTE_KEY_SELECT_ACTION.
     */
    protected void startSelectAction(int currentButtonId){
        Intent intent = new Intent(this, RemoteSelectActionActivity.class);
        intent.putExtra("remote key functions", mFunctions);
        intent.putExtra("remote key groups", mGroupIds);
        intent.putExtra("remote key scenes", mSceneIds);
        intent.putExtra("remote current button id",getSelectButtonId());

        startActivityForResult(intent,REQUEST_CODE_REMOTE_KEY_SELECT_ACTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case REQUEST_CODE_REMOTE_KEY_SELECT_ACTION:
                // Only functions and scenes are taken back, so mGroupIds keeps the groups chosen
                // on this screen. The key id defaults to 1 if absent. onResume runs next, and
                // because mButtonIdApplied is set it keeps this id.
                if(resultCode==RESULT_OK){
                    mFunctions = data.getIntArrayExtra("remote key functions");
                    mSceneIds = data.getIntArrayExtra("remote key scenes");
                    int currentButtonId = data.getIntExtra("remote current button id",1);
                    setSelectButtonId(currentButtonId);
                    BltcDebug.DbgLog(TAG, "onActivityResult, currentButtonId=" + currentButtonId);
                    BltcDebug.DbgLog(TAG, "mGroupIds=" + BltcUtil.intArrayToHexString(mGroupIds));
                    BltcDebug.DbgLog(TAG, "mFunctions=" + BltcUtil.intArrayToHexString(mFunctions));
                    BltcDebug.DbgLog(TAG, "mScenes=" + BltcUtil.intArrayToHexString(mSceneIds));
                    showSetting();

                }else {
                    // Any result other than OK leaves all arrays as they were.
                    BltcDebug.DbgLog(TAG, "resultCode=" + resultCode);
                }
                break;
        }
    }



    /**
     * 更新Adapter內容
     */
    private void updateAdapter(int selectedButtonId) {
        // The adapter highlight moves only for a key id inside the group array, and the grid
        // redraw is posted to the UI thread.
        if (selectedButtonId >= 0 && selectedButtonId < mGroupIds.length) {
            mAdapter.setSelectedGroup(mGroupIds[selectedButtonId]);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Remote Button Event
     */
    protected RemoteHalfButtons.OnRemoteButtonClickListener onRemoteButtonClickListener = new RemoteHalfButtons.OnRemoteButtonClickListener() {
        @Override
        public void onClick(int selectId) {
            // Refreshes the text first, then moves the grid highlight to the tapped key's group.
            showSetting();
            updateAdapter(selectId);
        }

        @Override
        public void onLongClick(int selectId) {
            startSelectAction(selectId);
        }
    };

    /***
     * Grid item click 選擇目標群組
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // Edits the key selected in the widget, and the adapter supplies the group address
            // just tapped.
            int selectedButtonId = getSelectButtonId();

            RemoteSelectTargetV2Activity.this.mGroupIds[selectedButtonId] = mAdapter.getSelectedGroupAddress();
            // The scene id packs the group and a slot: the low three bits are the slot, the rest
            // is the group's offset from 0x8000. The slot is kept and the group part rewritten.
            // For example, with group 0x8003 and old scene 13, the slot is 13 % 8 = 5 and the new
            // id is 3 * 8 + 5 = 29. A key without a scene (slot 0) keeps scene 0.
            int sceneId = RemoteSelectTargetV2Activity.this.mSceneIds[selectedButtonId] % 8;
            RemoteSelectTargetV2Activity.this.mSceneIds[selectedButtonId] = sceneId == 0 ? 0 :
                    (RemoteSelectTargetV2Activity.this.mGroupIds[selectedButtonId] - 0x8000) * 8 + sceneId;

            showSetting();
        }
    };

    /**
     * 按鈕點擊事件
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            // Confirm returns the edited arrays.
            setResult();
        }

        @Override
        public void clickRight() {
            setResultCanceled();
        }
    };

    /**
     * Uses the same extra keys as the incoming intent, so the caller reads the result the way it
     * wrote the request. super.onBackPressed then closes the screen.
     */
    private void setResult(){
        Intent intent = new Intent();
        intent.putExtra("remote key functions", mFunctions);
        intent.putExtra("remote key groups", mGroupIds);
        intent.putExtra("remote key scenes", mSceneIds);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private void setResultCanceled(){
        // Sends an empty intent, so the caller gets no arrays and sees only RESULT_CANCELED.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

}
