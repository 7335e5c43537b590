/*
 * Edits the action of one remote button: a switch mode plus, optionally, one of five app scenes.
 * The caller passes three parallel int arrays indexed by button id: function codes, group mesh
 * addresses and group scene ids. The selected button id is held by the RemoteHalfButtons view.
 * Each tap on a switch or scene view updates the selection and turns it into a function code and a
 * scene id, which are written into mFunctions and mSceneIds in place. Confirm returns both arrays
 * and the current button id with RESULT_OK. Cancel or back returns RESULT_CANCELED with no data.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;
import tw.com.alvovik.light.widget.RemoteHalfButtons;

public class RemoteSelectActionActivity extends BaseActivity{

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds the selected button id, and every array lookup in this class reads it through
     * getSelectButtonId.
     */
    protected RemoteHalfButtons remoteButtons;
    private TextView textTargetName, textFunction, textScene;
    private ImageView imageBack;
    private BltcTwoButtonBarWhite twoButtonBar;

    /**
     * Until onCreate replaces them with the caller's arrays, these empty defaults are in place.
     * Each array is indexed by remote button id.
     */
    private int[] mFunctions = new int[0];
    private int[] mGroupIds = new int[0];
    private int[] mSceneIds = new int[0];
    /**
     * These are indexed by the SWITCH_ON_OFF, SWITCH_ON and SWITCH_OFF constants.
     */
    private ImageView[] imageSwitches = new ImageView[3];
    private TextView[] textSwitches = new TextView[3];
    /**
     * Index i stands for app scene id i + 1, so index 0 is scene 1 and index 4 is scene 5.
     */
    private ImageView[] imageSelectScenes = new ImageView[5];
    private TextView[] textSelectScenes = new TextView[5];

    /**
     * 0 means no scene is selected, and 1 to 5 means the scene view at index id - 1 is selected.
     */
    private int mSelectedAppSceneId = 0;

    /**
     * When the user switches buttons, the switch and scene selection are rebuilt from that
     * button's stored function and scene before any view is refreshed. The refresh code reads
     * mSelectedSwitch and mSelectedAppSceneId, so this order matters.
     */
    protected RemoteHalfButtons.OnRemoteButtonClickListener onRemoteButtonClickListener = new RemoteHalfButtons.OnRemoteButtonClickListener() {

        @Override
        public void onClick(int selectedButtonId) {
            BltcDebug.DbgLog(TAG, "onRemoteButtonClick, buttonId=" + selectedButtonId);
            initSelectedSwitch();
            initSelectedAppSceneId();
            showSetting();
            updateSwitchUi();
            updateSceneUi();
        }

        @Override
        public void onLongClick(int buttonId) {

        }

    };

    /**
     * The left button is labelled confirm and the right one cancel in onCreate.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            //保存
            setResult();
        }
        @Override
        public void clickRight() {
            //取消
            setResultCanceled();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_select_action);

        BltcDebug.DbgLog(TAG, "onCreate");
        // These keys match the ones setResult writes, so the caller can read the edited arrays
        // back under the same names. mGroupIds is never changed here, so it is not returned.
        mFunctions = getIntent().getIntArrayExtra("remote key functions");
        mGroupIds = getIntent().getIntArrayExtra("remote key groups");
        mSceneIds = getIntent().getIntArrayExtra("remote key scenes");

        remoteButtons = (RemoteHalfButtons) findViewById(R.id.remoteButtons);
        remoteButtons.setOnRemoteButtonClickListener(onRemoteButtonClickListener);

        imageBack = (ImageView)findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == imageBack ){
                    setResultCanceled();
                }
            }
        });

        textTargetName = (TextView)findViewById(R.id.textTargetName);
        textFunction = (TextView)findViewById(R.id.textFunction);
        textScene = (TextView)findViewById(R.id.textScene);

        twoButtonBar = (BltcTwoButtonBarWhite) findViewById(R.id.twoButtonBarRemote);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        // The SWITCH_* constants are set when the instance is built, so they are usable here even
        // though they are declared further down.
        imageSwitches[SWITCH_ON_OFF] = (ImageView)findViewById(R.id.imageSelectOnOff);
        imageSwitches[SWITCH_ON] = (ImageView)findViewById(R.id.imageSelectOn);
        imageSwitches[SWITCH_OFF] = (ImageView)findViewById(R.id.imageSelectOff);

        textSwitches[SWITCH_ON_OFF] = (TextView)findViewById(R.id.textSelectOnOff);
        textSwitches[SWITCH_ON] = (TextView)findViewById(R.id.textSelectOn);
        textSwitches[SWITCH_OFF] = (TextView)findViewById(R.id.textSelectOff);

        // This loop depends on the switch image and text arrays having the same length, 3.
        for(int i=0;i<imageSwitches.length;i++){
            imageSwitches[i].setOnClickListener(onClickListener);
            textSwitches[i].setOnClickListener(onClickListener);
        }

        imageSelectScenes[0] = (ImageView)findViewById(R.id.imageSelectScene1);
        imageSelectScenes[1] = (ImageView)findViewById(R.id.imageSelectScene2);
        imageSelectScenes[2] = (ImageView)findViewById(R.id.imageSelectScene3);
        imageSelectScenes[3] = (ImageView)findViewById(R.id.imageSelectScene4);
        imageSelectScenes[4] = (ImageView)findViewById(R.id.imageSelectScene5);

        textSelectScenes[0] = (TextView)findViewById(R.id.textSelectScene1);
        textSelectScenes[1] = (TextView)findViewById(R.id.textSelectScene2);
        textSelectScenes[2] = (TextView)findViewById(R.id.textSelectScene3);
        textSelectScenes[3] = (TextView)findViewById(R.id.textSelectScene4);
        textSelectScenes[4] = (TextView)findViewById(R.id.textSelectScene5);

        // All eight views share one listener, which tells them apart by identity.
        for(int i=0;i<imageSelectScenes.length;i++){
            imageSelectScenes[i].setOnClickListener(onClickListener);
            textSelectScenes[i].setOnClickListener(onClickListener);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button id is read from the intent on every resume. After returning to this screen
        // the selection goes back to that button, while edits already written into the arrays are
        // kept.
        int buttonId = getIntent().getIntExtra("remote current button id", 0);
        setSelectButtonId(buttonId);
        initSelectedSwitch();
        initSelectedAppSceneId();
        // The button highlight is redrawn after the id is set, so it matches the new selection.
        updateButtonView();
        showSetting();
        updateSwitchUi();
        updateSceneUi();
    }

    protected void setSelectButtonId(int buttonId){
        remoteButtons.setSelectButtonId(buttonId);
    }

    protected void updateButtonView(){
        remoteButtons.updateButtonView();
    }

    protected int getSelectButtonId(){
        return remoteButtons.getSelectButtonId();
    }

    /**
     * runOnUiThread runs the block at once when called on the UI thread, and otherwise posts it
     * there.
     */
    private void showSetting(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int selectId = getSelectButtonId();
                BltcDebug.DbgLog(TAG, "showSetting,selectId=" + selectId
                        + ",groupAddr=" + mGroupIds[selectId]
                        +",functionId=" + mFunctions[selectId]
                        +",sceneId=" + mSceneIds[selectId]);
                // Each of the three labels is filled only when the button id is a valid index into
                // the array it reads.
                if(selectId >=0 && selectId < mGroupIds.length){
                    int groupAddr = mGroupIds[selectId];
                    BltcGroup group = BltcGroups.getInstance().getByMeshAddress(groupAddr);
                    if(group != null && group.name != null){
                        textTargetName.setText(group.name);
                    }else{
                        textTargetName.setText(BltcGroups.getInstance().getGroupDefaultName(groupAddr));
                    }
                }
                if(selectId >=0 && selectId < mFunctions.length){
                    // The function name comes from the setting screen's static lookup, which keeps
                    // both screens' wording the same.
                    textFunction.setText(RemoteSettingTwoV2Activity.getRemoteKeyFunctionName(mFunctions[selectId]));
                }
                if(selectId >=0 && selectId<mSceneIds.length){
                    String sceneName = null;
                    if(selectId >=0 && selectId<mGroupIds.length){
                        // A scene id of 0 or below shows the remote_scene_na string instead of
                        // looking up a scene.
                        if(mSceneIds[selectId] <= 0) {
                            sceneName = getString(R.string.remote_scene_na);
                        }else{
                            BltcAppScene appScene = BltcSceneController.getAppScene(mGroupIds[selectId], mSceneIds[selectId]);
                            if(appScene != null){
                                sceneName = appScene.name;
                            }
                        }
                    }
                    // This is the fallback when no scene was found or its name is empty. The group
                    // scene id is mapped to an app scene id, and that app scene's default name is
                    // shown.
                    if(sceneName == null || sceneName.isEmpty()){
                        int appSceneId = BltcSceneController.getAppSceneId(mGroupIds[selectId], mSceneIds[selectId]);
                        sceneName = BltcSceneController.getDefaultAppSceneName(appSceneId);
                    }
                    textScene.setText(sceneName);
                }
            }
        });
    }

    /**
     * The result has to be set before the screen closes, which is why setResult comes before
     * onBackPressed. The call goes to the inherited back handling.
     */
    private void setResult(){
        Intent intent = new Intent();
        intent.putExtra("remote key functions",mFunctions);
        intent.putExtra("remote key scenes",mSceneIds);
        int buttonId = getSelectButtonId();
        intent.putExtra("remote current button id", buttonId);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private void setResultCanceled(){
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }


    /**
     * These values are indices into the switch view arrays and the only values mSelectedSwitch
     * takes.
     */
    private final int SWITCH_ON_OFF = 0;
    private final int SWITCH_ON = 1;
    private final int SWITCH_OFF = 2;
    private int mSelectedSwitch = SWITCH_ON_OFF;
    /**
     * The order is selection first, then the arrays are rewritten from the selection, then the
     * views are refreshed, so the arrays and the screen agree. Example: the user taps Off with
     * scene 2 selected. The switch becomes SWITCH_OFF, onSelectSceneClick clears the scene to 0,
     * updateFunctions writes 0x00, and updateScenes writes the scene id for app scene 0.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The button id read here is used only for the log lines below.
            int buttonId = getSelectButtonId();
            // Both handlers run on every tap, and each one ignores views that are not its own.
            onSwitchesClick(v);
            onSelectSceneClick(v);

            updateFunctions();
            updateScenes();

            updateSwitchUi();
            updateSceneUi();

            showSetting();

            BltcDebug.DbgLog(TAG, "buttonId=" + buttonId
                    + ",selectedSwitch=" + getSelectedSwitch()
                    + ",mSelectAppSceneId=" + mSelectedAppSceneId);
            BltcDebug.DbgLog(TAG, "mGroupIds=" + BltcUtil.intArrayToHexString(mGroupIds));
            BltcDebug.DbgLog(TAG, "mFunctions=" + BltcUtil.intArrayToHexString(mFunctions));
            BltcDebug.DbgLog(TAG, "mScenes=" + BltcUtil.intArrayToHexString(mSceneIds));
        }
    };


    private void onSwitchesClick(View v){
        for(int i=0;i<imageSwitches.length;i++){
            // Matching is by identity against both the icon and the label at the same index.
            if(v == imageSwitches[i] || v == textSwitches[i]) {
                setSelectedSwitch(i);
            }
        }
    }

    private int getSelectedSwitch(){
        return mSelectedSwitch;
    }

    private void setSelectedSwitch(int switcValue){
        mSelectedSwitch = switcValue;
        BltcDebug.DbgLog(TAG, "setSelectedSwitch to " + mSelectedSwitch);
    }

    /**
     * Maps the stored function code back to a switch mode. 0x01 and 0x03 give SWITCH_ON, 0x00
     * gives SWITCH_OFF, and 0x02, 0x04 or any other code gives SWITCH_ON_OFF. There is no bounds
     * check, so the selected button id has to be a valid index into mFunctions.
     */
    private void initSelectedSwitch(){
        int buttonId = getSelectButtonId();
        int function = mFunctions[buttonId];
        switch (function){
            case 0x01:
            case 0x03:
                setSelectedSwitch(SWITCH_ON);
                break;
            case 0x00:
                setSelectedSwitch(SWITCH_OFF);
                break;
            default:
                setSelectedSwitch(SWITCH_ON_OFF);
                break;
        }
    }

    /**
     * The selected mode gets the remote_select color and the other two get remote_no_select, with
     * the same color used for both the icon tint and the text.
     */
    private void updateSwitchUi(){
        int selectedSwitch = getSelectedSwitch();
        for(int i=0;i<imageSwitches.length;i++){
            int textColor = ContextCompat.getColor(this, R.color.remote_no_select);
            if(i == selectedSwitch) {
                textColor = ContextCompat.getColor(this, R.color.remote_select);
            }
            ImageViewCompat.setImageTintList(imageSwitches[i], ColorStateList.valueOf(textColor));
            textSwitches[i].setTextColor(textColor);
        }

    }

    /**
     * Turns the switch mode and scene choice into a function code. SWITCH_ON_OFF gives 0x04 with a
     * scene and 0x02 without one. SWITCH_ON gives 0x03 with a scene and 0x01 without one.
     * SWITCH_OFF, or any other value, gives 0x00. Example: SWITCH_ON with app scene 3 writes 0x03.
     * initSelectedSwitch reverses this mapping.
     */
    private void updateFunctions(){
        int buttonId = getSelectButtonId();
        int selectSwitch = getSelectedSwitch();
        int functionId;

        switch (selectSwitch){
            case SWITCH_ON_OFF:
                if(mSelectedAppSceneId >= 1 && mSelectedAppSceneId <= 5){
                    functionId = 0x04;
                }else{
                    functionId = 0x02;
                }
                break;
            case SWITCH_ON:
                if(mSelectedAppSceneId >= 1 && mSelectedAppSceneId <= 5){
                    functionId = 0x03;
                }else{
                    functionId = 0x01;
                }
                break;
            case SWITCH_OFF:
            default:
                functionId = 0x00;
                break;
        };
        // The code is written only when the button id is inside mFunctions.
        if(buttonId >=0 && buttonId < mFunctions.length){
            mFunctions[buttonId] = functionId;
        }
    }

    /**
     * Turns the button's stored group scene id into an app scene id from 1 to 5 using the button's
     * group. A stored 0 means no scene. Like initSelectedSwitch, it needs a valid button id.
     */
    private void initSelectedAppSceneId(){
        int buttonId = getSelectButtonId();
        int sceneId = mSceneIds[buttonId];
        if(sceneId == 0){
            mSelectedAppSceneId = 0;
        }else{
            mSelectedAppSceneId = BltcSceneController.getAppSceneId(mGroupIds[buttonId], sceneId);
        }
    }

    /**
     * Clicking the scene that is already selected clears it, and clicking another scene selects
     * that one. Example: with scene 2 selected, tapping scene 2 gives 0 and tapping scene 4 gives
     * 4.
     */
    private void onSelectSceneClick(View v){
        int btId = getSelectButtonId();
        // While the switch is SWITCH_OFF, any tap clears the scene, including taps on the switch
        // views.
        if(mSelectedSwitch == SWITCH_OFF){
            mSelectedAppSceneId = 0;
            return;
        }
        int appSceneId = 0;
        for(int i=0;i<imageSelectScenes.length;i++){
            if(v == imageSelectScenes[i] || v == textSelectScenes[i]){
                appSceneId = i + 1;
                break;
            }
        }
        // the clicked view is not a scene selector
        if(appSceneId == 0){
            return;
        }
        if(mSelectedAppSceneId == appSceneId){
            mSelectedAppSceneId = 0;
        }else{
            mSelectedAppSceneId = appSceneId;
        }
    }

    /**
     * Turns the selected app scene id back into the group's own scene id through the scene
     * controller and stores it for the selected button.
     */
    private void updateScenes(){
        int selectId = getSelectButtonId();
        int sceneId;
        if(selectId >=0 && selectId < mGroupIds.length && selectId < mSceneIds.length){
            int groupId = mGroupIds[selectId];
            sceneId = BltcSceneController.getSceneId(groupId, mSelectedAppSceneId);
            //寫入scene id找不到預設-1010
            if(sceneId == -1010){
                sceneId = 0;
            }
            // Once the not-found value has become 0, initSelectedAppSceneId and showSetting treat
            // this button as having no scene.
            mSceneIds[selectId] = sceneId;
        }
    }

    /**
     * Refreshes the five scene views for the selected button's group. First each label gets the
     * default name for app scene id i + 1, and that is replaced by the group's own name when the
     * group has that app scene with a non-null name. Then the views are colored for disabled,
     * selected or not selected.
     */
    private void updateSceneUi(){
        int selectId = getSelectButtonId();
        if(selectId >=0 && selectId < mGroupIds.length && selectId < mSceneIds.length){
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mGroupIds[selectId]);
            //先更新場景名稱
            for(int i=0;i<imageSelectScenes.length;i++){
                int appSceneId = i + 1;
                String sceneName = BltcSceneController.getDefaultAppSceneName(appSceneId);
                if(group != null && BltcSceneController.isAppSceneIdExist(appSceneId, group.appScenes)){
                    BltcAppScene appScene = BltcSceneController.getAppScene(group.appScenes, appSceneId);
                    if(appScene != null && appScene.name != null){
                        sceneName = appScene.name;
                    }
                }
                textSelectScenes[i].setText(sceneName);
            }
            //選了分開切換就不能選場景
            if(mSelectedSwitch == SWITCH_OFF){
                // In SWITCH_OFF every scene view gets the disabled color, whatever
                // mSelectedAppSceneId holds.
                int textColor = ContextCompat.getColor(this, R.color.remote_disable);
                for(int i=0;i<imageSelectScenes.length;i++){
                    ImageViewCompat.setImageTintList(imageSelectScenes[i], ColorStateList.valueOf(textColor));
                    textSelectScenes[i].setTextColor(textColor);
                }
            }else {
                //更新圖像
                for (int i = 0; i < imageSelectScenes.length; i++) {
                    int appSceneId = i + 1;
                    int textColor = ContextCompat.getColor(this, R.color.remote_no_select);
                    if (mSelectedAppSceneId == appSceneId) {
                        textColor = ContextCompat.getColor(this, R.color.remote_select);
                    }
                    ImageViewCompat.setImageTintList(imageSelectScenes[i], ColorStateList.valueOf(textColor));
                    textSelectScenes[i].setTextColor(textColor);
                }
            }

            // The try block covers only the diagnostic logging, so an exception while listing the
            // group's scenes is logged and does not escape updateSceneUi.
            try{
                if(group == null){
                    BltcDebug.DbgLog(TAG, "Group is null, addr=" + mGroupIds[selectId]);
                }else{
                    BltcDebug.DbgLog(TAG, "Group is " + group.name + ",addr=" + group.meshAddress);
                    StringBuilder sb;
                    sb = new StringBuilder();
                    sb.append("AppScenes");
                    for(int i=0;i<group.appScenes.size();i++){
                        BltcAppScene appScence = group.appScenes.get(i);
                        sb.append("," +appScence.name + ":"+appScence.id);
                    }
                    BltcDebug.DbgLog(TAG, sb.toString());
                }
            }catch(Exception e){
                BltcDebug.DbgLog(TAG, "" + e.toString());
            }
        }
    }


}
