/*
 * Lets the user pick mesh lights and either create a new group or add members to an existing one;
 * a GROUP_ADDR_STRING extra selects the second mode. The grid adapter filters the lights into a
 * list whose indices match grid positions. The confirm button first checks for offline lights,
 * then checks the name and the size limit, and passes the selected mesh addresses to
 * AddGroupHelper. Its callback reports failed lights, records the accepted ones as members with a
 * night scene, saves the group, and closes once the queued warnings are gone.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.AddGroupHelper;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogQueueMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

public class BltcGroupAddActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    private ImageView imageBack;
    private TextView textGroupName;
    private GridView gridLights;
    private BltcTwoButtonBar twoButtonBar;
    private BltcAddLightGridListAdapter mAdapter;
    private BltcDialogInputText dialogInput;
    /**
     * Reference to the pending new group; it is set only in new-group mode by
     * prepareCreateNewGroup and stays null when adding members.
     */
    private Boolean[] lightsChecked;
    private BltcGroups bltcGroups;
    private BltcGroup groupEditing;
    /**
     * Mesh address of the existing group in add-member mode, parsed from the intent extra.
     */
    private int addMemberGroupAddress;

    private BltcDialogQueueMessage warningQueueDialog;
    private String TAG = "BltcGroupAddActivity";
    /**
     * Read by the adapter constructor, the confirm handler and the name dialog's cancel button, so
     * it must be set before the adapter is built.
     */
    private boolean isGroupAddNewMember = false;
    private Handler mHandler = new Handler();
    private BltcBusyDialog busyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_add);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        textGroupName = (TextView)findViewById(R.id.text_group_name);
        textGroupName.setOnLongClickListener(this);

        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_group_add);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        dialogInput = new BltcDialogInputText(this);

        bltcGroups = BltcGroups.getInstance();

        // A parse failure here is only logged; the mode flag then stays false and no new group is
        // prepared.
        String groupAddString = getIntent().getStringExtra("GROUP_ADDR_STRING");
        if(groupAddString != null){
            try{
                addMemberGroupAddress = Integer.parseInt(groupAddString);
                isGroupAddNewMember = true;

                BltcGroup group = BltcGroups.getInstance().getByMeshAddress(addMemberGroupAddress);
                textGroupName.setText(group.name);
                // In add-member mode the group keeps its current name, so the label is disabled.
                textGroupName.setEnabled(false);

            }
            catch (Exception e){
                Log.d(TAG, e.toString());
            }
        }
        else {
            isGroupAddNewMember = false;
            prepareCreateNewGroup();
        }

        // prepare grid
        gridLights = (GridView)findViewById(R.id.grid_list_light);
        // Must come after the mode and group address are set above, because the adapter's
        // constructor filters lights using them.
        mAdapter = new BltcAddLightGridListAdapter(this);
        mAdapter.setOnItemClickListeners(onItemClickListener);
        gridLights.setAdapter(mAdapter);

        busyDialog = new BltcBusyDialog(this);
        warningQueueDialog = new BltcDialogQueueMessage(this);
    }

    /**
     * Takes a free group address and that address's default name, then opens the name dialog at
     * once as the first step of creating a group.
     */
    private void prepareCreateNewGroup(){
        groupEditing = new BltcGroup();
        groupEditing.meshAddress = bltcGroups.getFreeGroupAddr();
        groupEditing.name = bltcGroups.getGroupDefaultName(groupEditing.meshAddress);
        showEditGroupNameDialog(groupEditing.name);
    }

    /**
     * Builds the list of lights that may join the group; a position in the grid is an index into
     * targetLights.
     */
    private class BltcAddLightGridListAdapter extends BltcIconListAdapter{
        private ArrayList<BltcLight> targetLights = new ArrayList<>();
        private BltcLights bltcLights = BltcLights.getInstance();

        public BltcAddLightGridListAdapter(Context context){
            super(context);

            setSelectedMode(SelectMode.MULTI_SELECT);
            setSelectedIcon(R.drawable.icon_mark_plus);

            ArrayList<Integer> lightsIconResId = new ArrayList<>();
            ArrayList<String> lightNames = new ArrayList<>();

            BltcLights lights = BltcLights.getInstance();

            for(int i = 0;i < lights.size();i++){
                BltcLight light = lights.get(i);

                // Skips a light if it is unavailable, offline, already a member of the target
                // group (add-member mode) or not groupable; only the remaining lights are shown.
                if (BltcLights.getInstance().isNotAvailable(light))
                    continue;

                if(light.status == ConnectionStatus.OFFLINE)
                    continue;

                // 如果是"加入群組新成員"模式，挑選的handle不得已經在群組裡
                if(isGroupAddNewMember) {
                    BltcGroup group = bltcGroups.getByMeshAddress(addMemberGroupAddress);
                    if(group.isMemberExist(light.meshAddress))
                        continue;
                }

                if (lights.isGroupAble(light) == false)
                    continue;

                targetLights.add(light);
            }

            for(int i = 0;i < targetLights.size();i++) {
                lightNames.add(targetLights.get(i).name);
                lightsIconResId.add(BltcLights.getInstance().getLightIconResourceId(targetLights.get(i), true));
            }

            String[] lightNamesArray = lightNames.toArray(new String[lightNames.size()]);

            super.setData(lightsIconResId.toArray(new Integer[lightsIconResId.size()]), lightNamesArray);
        }

        /**
         * Maps each selected grid position back to its light's mesh address; selecting positions 0
         * and 2 of three lights returns two addresses in list order.
         */
        public ArrayList<Integer> getSelectedDeviceAddrList(){
            ArrayList<Integer> resultAddr = new ArrayList<>();
            for(int i = 0;i < targetLights.size();i++){
                if(i >= mAdapter.getCount()){
                    BltcDebug.DbgLog(TAG, "index over mAdapter count");
                }
                if(isSelected(i)){
                    resultAddr.add(targetLights.get(i).meshAddress);
                }
            }
            return resultAddr;
        }

        public BltcLight getTarget (int position){
            return targetLights.get(position);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Messages are queued rather than shown directly, so several warnings raised in a row appear
     * one after another.
     */
    private void showWarningDialog(final String title, final String msg, final String buttonName){
        warningQueueDialog.offer(title, msg, buttonName);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                warningQueueDialog.show();
            }
        });
    }


    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        // New-group path: rejects an empty or already used name before any mesh command is sent.
        private void addNewGroup() {
            String groupName = textGroupName.getText().toString();
            if (groupName == null || groupName.isEmpty()) {
                showWarningDialog(getString(R.string.group_name_empty_title), getString(R.string.group_name_empty_message), getString(R.string.button_i_know));
            }
            else if (BltcGroups.getInstance().isNameExist(groupName)) {
                showWarningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message), getString(R.string.button_i_know));
            }
            else{
                setNewGroup();
            }
        }

        // Needs at least one selected light, and the group's current size plus the selection must
        // not exceed 128.
        private void setNewGroup(){
            ArrayList<Integer> resultAddr = mAdapter.getSelectedDeviceAddrList();

            if(resultAddr.size() == 0){
                showWarningDialog(getString(R.string.warnning_title), getString(R.string.alert_add_group_null), getString(R.string.button_i_know));
                return;
            }
            // 限制一個群組，最多加入128個燈
            int newGroupMemberSize = groupEditing.getMemberSize() + resultAddr.size();
            if(newGroupMemberSize > 128 ) {
                String warningMsg = BltcGroupAddActivity.this.getString(R.string.alert_add_group_light_full_msg);
                showWarningDialog(BltcUtil.getStringResource(R.string.warnning_title),
                        String.format(warningMsg, 128, newGroupMemberSize),
                        BltcUtil.getStringResource(R.string.button_i_know));
                return;
            }
            AddGroupHelper.ResultCallback resultCallback = new AddGroupHelper.ResultCallback() {
                @Override
                public void addGroupEnd(int groupAddr, ArrayList<Integer> ok, ArrayList<Integer> ng, ArrayList<Integer> ngFull) {
                    // The callback closes the busy dialog, queues warnings for failed lights, then
                    // records the lights that succeeded.
                    if (busyDialog != null && busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }

                    showAddGroupNgMessage(ngFull, ng);
                    setNewGroupSuccess(ok);
                }
            };

            if(resultAddr.size() > 0){
                busyDialog.show();
                AddGroupHelper helper = new AddGroupHelper(groupEditing.meshAddress, resultAddr, resultCallback);
                helper.run();
            }
        }

        // When no light succeeded, the activity closes without registering or saving the new
        // group.
        private void setNewGroupSuccess(ArrayList<Integer> ok){
            if(ok.size() == 0)
                finishActivity();
            else {

                // The group is registered only once at least one light has joined it.
                bltcGroups.add(groupEditing);

                // 取出或新增群組內全域夜燈情境
                BltcAppScene appScene = BltcSceneController.getAppScene(groupEditing.appScenes, BltcSceneController.NightAppSceneId);
                if(appScene == null){
                    appScene = BltcSceneController.createNightAppScene();
                    groupEditing.appScenes.add(appScene);
                }

                // 群組和燈要有實體單向連結，群組存全域情境，成員存實際情境
                for (int i = 0; i < ok.size(); i++) {
                    BltcLight light = BltcLights.getInstance().getByMeshAddress(ok.get(i));

                    groupEditing.addMemberAddr(light.meshAddress);

                    // 已有夜燈情境就不用再設定夜燈情境
                    int scene_id = BltcSceneController.getSceneId(groupEditing.meshAddress, appScene.id);
                    BltcScene nightScene = BltcSceneController.getScene(groupEditing.meshAddress, scene_id);
                    if (nightScene == null){
                        nightScene = BltcSceneController.setNightScene(new BltcScene(), scene_id);
                        BltcSceneController.setScene(light.meshAddress, nightScene);
                        light.scenes.add(nightScene);
                    }
                }

                // Persists the group with its new members and app scene before closing.
                DatabaseController.getInstance().saveGroup(groupEditing, null);

                finishActivity();
            }
        }

        // Add-member path: no name check is needed, and when nothing is selected no command is
        // sent and the page stays open.
        private void addNewMember(){
            ArrayList<Integer> resultAddr = mAdapter.getSelectedDeviceAddrList();

            // 限制一個群組，最多加入128個燈
            int newGroupMemberSize = (BltcGroups.getInstance().getByMeshAddress(addMemberGroupAddress).getMemberSize() + resultAddr.size());
            if(newGroupMemberSize > 128) {
                String warningMsg = BltcGroupAddActivity.this.getString(R.string.alert_add_group_light_full_msg);
                showWarningDialog(BltcUtil.getStringResource(R.string.warnning_title),
                        String.format(warningMsg, 128, newGroupMemberSize),
                        BltcUtil.getStringResource(R.string.button_i_know));
                return;
            }

            AddGroupHelper.ResultCallback resultCallback = new AddGroupHelper.ResultCallback() {
                @Override
                public void addGroupEnd(int groupAddr, ArrayList<Integer> ok, ArrayList<Integer> ng, ArrayList<Integer> ngFull) {
                    if (busyDialog != null && busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }

                    showAddGroupNgMessage(ngFull, ng);
                    addNewMemberSuccess(ok);
                }
            };

            if(resultAddr.size() > 0){
                busyDialog.show();
                AddGroupHelper helper = new AddGroupHelper(addMemberGroupAddress, resultAddr, resultCallback);
                helper.run();
            }
        }

        // Same member and night-scene bookkeeping as the new-group case, applied to the group
        // looked up by its mesh address.
        private void addNewMemberSuccess(ArrayList<Integer> ok){

            if(ok.size() == 0) {
                finishActivity();
                return;
            }

            // 取出要加入成員的群組
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(addMemberGroupAddress);

            // 取出或新增群組內全域夜燈情境
            BltcAppScene appScene = BltcSceneController.getAppScene(group.appScenes, BltcSceneController.NightAppSceneId);
            if(appScene == null){
                appScene = BltcSceneController.createNightAppScene();
                group.appScenes.add(appScene);
            }

            // 群組和燈要有實體單向連結，群組存全域情境，成員存實際情境
            for(int i = 0;i < ok.size();i++) {

                BltcLight light = BltcLights.getInstance().getByMeshAddress(ok.get(i));

                group.addMemberAddr(light.meshAddress);

                // 已有夜燈情境就不用再設定夜燈情境
                int scene_id = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
                BltcScene nightScene = BltcSceneController.getScene(group.meshAddress, scene_id);
                if (nightScene == null){
                    nightScene = BltcSceneController.setNightScene(new BltcScene(), scene_id);
                    BltcSceneController.setScene(light.meshAddress, nightScene);
                    light.scenes.add(nightScene);
                }
            }

            DatabaseController.getInstance().saveGroup(group, null);

            finishActivity();
        }

        @Override
        public void clickLeft() {

            // Runs the confirm action for the current mode, either after the offline check passes
            // or after the user chooses to continue in the offline warning.
            final Runnable goRunable = new Runnable() {
                @Override
                public void run() {
                    if(isGroupAddNewMember)
                        addNewMember();
                    else
                        addNewGroup();
                }
            };

            // Chosen from the offline warning; it leaves the page instead of confirming.
            final Runnable noGoRunable = new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            };

            checkOffLineTargetLight(goRunable, noGoRunable);

        }

        @Override
        public void clickRight() {
            onBackPressed();
        }
    };

    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            BltcLight targetLight = mAdapter.getTarget(position);

            // Lights that already belong to 8 groups are deselected again and a warning is queued.
            if (targetLight.groupTable.size() >= 8) {
                mAdapter.setSelected(position, false);
                String str = targetLight.name + "\n" + BltcGroupAddActivity.this.getString(R.string.device_group_table_full);
                showWarningDialog(BltcUtil.getStringResource(R.string.warnning_title),
                        str,
                        BltcUtil.getStringResource(R.string.button_i_know));
            } else {
                if (mAdapter.isSelected(position)) {
                    // A light that has just been selected flashes, so the user can find it
                    // physically.
                    BltcMeshCommand.getInstance().showFlashLightDefault(targetLight.meshAddress, targetLight.macAddress);
                }
            }
        }
    };

    /**
     * Builds up to two warnings, one for lights whose group table is full and one for other
     * failures; each warning names at most two lights and then gives the total count.
     */
    private void showAddGroupNgMessage(ArrayList<Integer> ngFull, ArrayList<Integer> ng){
        StringBuilder sb;
        if(ngFull.size() > 0) {
            sb = new StringBuilder();
            for (int i = 0; i < ngFull.size(); i++) {
                // Example: with 5 failed lights, two names are appended and then the many-lights
                // text formatted with 5.
                if (i >= 2) {
                    String manyLightStr = String.format(BltcGroupAddActivity.this.getString(R.string.many_lights), ngFull.size());
                    sb.append(manyLightStr);
                    break;
                }
                BltcLight light = BltcLights.getInstance().getByMeshAddress(ngFull.get(i));
                sb.append(light.name + "\n");
            }
            sb.append(BltcGroupAddActivity.this.getString(R.string.device_group_table_full));
            showWarningDialog(getString(R.string.warnning_title),
                    sb.toString(),
                    getString(R.string.button_i_know));
        }

        if(ng.size() > 0) {
            sb = new StringBuilder();
            for (int i = 0; i < ng.size(); i++) {
                if (i >= 2) {
                    String manyLightStr = String.format(BltcGroupAddActivity.this.getString(R.string.many_lights), ng.size());
                    sb.append(manyLightStr);
                    break;
                }
                BltcLight light = BltcLights.getInstance().getByMeshAddress(ng.get(i));
                sb.append(light.name + "\n");
            }
            sb.append(BltcGroupAddActivity.this.getString(R.string.add_group_fail));
            showWarningDialog(getString(R.string.warnning_title),
                    sb.toString(),
                    getString(R.string.button_i_know));
        }
    }
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()){
            case R.id.text_group_name:
                showEditGroupNameDialog(groupEditing.name);
                break;
        }

        // Returning false leaves the long press unconsumed.
        return false;
    }

    private void showEditGroupNameDialog(String name){

        if(name != null)
            dialogInput.setInputText(name);

        dialogInput.setTitle(getString(R.string.group_name_input_title));
        dialogInput.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogInput.setOnButtonClickListener(inputDialogButtonClickListener);
        dialogInput.show();
    }

    private BltcDialogInputText.OnButtonClickListener inputDialogButtonClickListener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {

            // Hiding the keyboard can throw, for example when no view has focus, so the error is
            // only logged.
            try{
                InputMethodManager imm = (InputMethodManager) BltcGroupAddActivity.this.getSystemService(BltcGroupAddActivity.this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(BltcGroupAddActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            catch (Exception e) {
                Log.d(TAG, e.toString());
            }

            String newName = dialogInput.getInputText();
            // On an empty, duplicate or illegal name the dialog stays open and a warning is
            // queued; only a valid name is applied and closes the dialog.
            if(newName == null || newName.isEmpty()) {
                showWarningDialog(getString(R.string.group_name_empty_title), getString(R.string.group_name_empty_message), getString(R.string.button_i_know));
            }
            else {
                if(bltcGroups.isNameExist(newName)) {
                    showWarningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message), getString(R.string.button_i_know));
                }
                else if(bltcGroups.isNameLegal(newName) == false){
                    showWarningDialog(getString(R.string.group_name_illegal_title), getString(R.string.group_name_illegal_message), getString(R.string.button_i_know));
                }
                else {
                    groupEditing.name = newName;
                    updateLabel(groupEditing.name);
                    dialogInput.dismiss();
                }
            }
        }

        @Override
        public void onNegativeButtonClick(View v) {
            dialogInput.dismiss();

            // Cancelling the name in new-group mode leaves the page, because naming is the first
            // step.
            if(!isGroupAddNewMember) {
                // 因為這是第一步，要取消就退本頁
                onBackPressed();
            }
        }
    };

    private void updateLabel(String name){
        textGroupName.setText(name);
    }

    /**
     * If a listed light is offline, the user decides in the warning whether to run go or noGo;
     * otherwise go runs at once.
     */
    private void checkOffLineTargetLight(final Runnable go, final Runnable noGo) {
        BltcLight failLight = getOffLineTargetLight();
        if(failLight != null){
            BltcUtil.showOffLineWarning(this, failLight.name, go, noGo);
        }
        else{
            go.run();
        }
    }

    /**
     * Looks each shown light up by its displayed name and returns the first one that is offline
     * now; lights were already filtered as online when the grid was built.
     */
    private BltcLight getOffLineTargetLight() {

        for (int i = 0; i < mAdapter.getCount(); i++) {
            String name = mAdapter.getItem(i);
            BltcLight light = BltcLights.getInstance().get(name);
            if(light.status == ConnectionStatus.OFFLINE){
                return light;
            }
        }
        return null;
    }

    /**
     * Polls every 100 ms until the warning dialog is no longer showing, so queued failure messages
     * are seen before RESULT_OK is set and the activity finishes.
     */
    private void finishActivity() {
        Runnable resultOkRunnable = new Runnable() {
            @Override
            public void run() {
                if(warningQueueDialog.isShowing())
                    mHandler.postDelayed(this, 100);            // 等待對話窗不再顯示
                else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };

        mHandler.post(resultOkRunnable);
    }
}
