/*
 * Lets the user pick a working mode for the device whose mesh address arrives in the intent, then
 * applies it to that device. Tapping one of three option layouts sets mSelectedMode to 1, 2 or 5,
 * and updateSelected highlights that option and reveals the confirm/cancel bar. Confirm runs
 * setTriacMode, which shows a busy dialog and starts a TriacSetModeRunnable. A success reply that
 * matches the address and the mode wipes the device's timers, scenes and group memberships, opens
 * the completion screen, and stores the new mode in memory and in the database. A failure reply
 * shows a warning dialog instead. firstFlag is true only during onCreate, which keeps the bar
 * hidden for the initial highlight.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.TriacSetModeRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

public class TriacModeSelectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    protected final String TAG = this.getClass().getSimpleName();
    protected BltcTwoButtonBar twoButtonBar;

    protected ImageView imageBack;
    protected ConstraintLayout layoutBR, layoutCT, layoutRGBW, stripLayout;
    /**
     * layoutCh and layoutChId are parallel arrays of length 5, and index i of one pairs with index
     * i of the other in the binding loop of onCreate.
     */
    protected ConstraintLayout layoutCh[] = new ConstraintLayout[5];
    protected int layoutChId[] = {R.id.layout_1ch, R.id.layout_2ch, R.id.layout_3ch, R.id.layout_4ch, R.id.layout_5ch};
    protected BltcBusyDialog mBusyDialog;
    /**
     * The byte sent in the set-mode command: 0 until set, then 1, 2 or 5 from a tap, or whatever
     * the device had stored.
     */
    protected byte mSelectedMode=0;//mesh command
    protected int meshAddress;
    /**
     * True only while onCreate runs, so the first call to updateSelected can highlight the stored
     * mode without revealing the button bar.
     */
    protected boolean firstFlag=true;
    protected ConstraintLayout triacLayout;
    protected BltcLight mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_triac_mode_select);
        /****** bind  *****/
        meshAddress = getIntent().getIntExtra("meshAddress", 0);
        // The intent extra defaults to 0 when absent, and the rest of the activity reads fields of
        // mDevice, so it relies on this lookup finding the light.
        mDevice = BltcLights.getInstance().getByMeshAddress(meshAddress);
        imageBack = findViewById(R.id.imageBack8);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TriacModeSelectActivity.this.onBackPressed();
            }
        });

        /****** get setting layout and set setting layout button up *****/
        layoutBR = findViewById(R.id.layoutBR);
        layoutBR.setOnClickListener(this);
        layoutCT = findViewById(R.id.layoutCT);
        layoutCT.setOnClickListener(this);
        layoutRGBW = findViewById(R.id.layoutRGBW);
        layoutRGBW.setOnClickListener(this);
        triacLayout = findViewById(R.id.triac_layout);
        stripLayout = findViewById(R.id.strip_layout);
        // onCreate already runs on the UI thread, and runOnUiThread then executes the runnable at
        // once rather than queueing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                triacLayout.setVisibility(View.VISIBLE);
                stripLayout.setVisibility(View.GONE);
            }
        });

        for(int i=0;i<layoutCh.length;i++){
            layoutCh[i] = findViewById(layoutChId[i]);
            layoutCh[i].setOnClickListener(this);
        }

        TextView textTitle = findViewById(R.id.textTriacModeSelectTitle);
        // A Triac1_10V device loses the RGBW option and gets its own title; INVISIBLE still keeps
        // the option's space in the layout. The null checks let this code run with a layout that
        // has no title view.
        if (mDevice.type == BltcLight.LightType.Triac1_10V) {
            layoutRGBW.setVisibility(View.INVISIBLE);
            if (textTitle != null) {
                textTitle.setText(getString(R.string.triac_1_10V_mode_select_title));
            }
        }else {
            if (textTitle != null) {
                textTitle.setText(getString(R.string.triac_mode_select_title));
            }
        }



        /****** create two button bar  *****/
        twoButtonBar = findViewById(R.id.twoButtonBar);
        twoButtonBar.setLeftButtonName(getResources().getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getResources().getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {

            @Override
            public void clickLeft() {
                TriacModeSelectActivity.this.setTriacMode();
            }

            @Override
            public void clickRight() {
                TriacModeSelectActivity.this.onBackPressed();
            }
        });
        mBusyDialog = new BltcBusyDialog(this);
        // The cast keeps the low 8 bits of the stored mode. For example, a stored 2 clears the CT
        // background and marks the other two options, while firstFlag is still true, so the bar
        // stays as the layout declares it.
        mSelectedMode = (byte) mDevice.mTriacMode;
        updateSelected();
        firstFlag = false;
    }


    @Override
    public void onClick(View v) {
        // Maps the three option layouts to mode bytes: BR is 1, CT is 2 and RGBW is 5, and each
        // tap refreshes the highlight.
        switch (v.getId()) {
            case R.id.layoutBR:
                mSelectedMode = 1;
                updateSelected();
                break;
            case R.id.layoutCT:
                mSelectedMode = 2;
                updateSelected();
                break;
            case R.id.layoutRGBW:
                mSelectedMode = 5;
                updateSelected();
                break;
        }
    }

    /**
     * The chosen layout gets a null background and the other two get the no-select drawable. Any
     * other value, such as a stored 0, clears all three backgrounds and hides the bar.
     */
    protected void updateSelected() {
        if (mSelectedMode == 1){
            layoutBR.setBackground(null);
            layoutCT.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutRGBW.setBackgroundResource(R.drawable.background_triac_no_select);
            // The bar appears only after a tap, never on the initial pass.
            if (!firstFlag) {
                twoButtonBar.setVisibility(View.VISIBLE);
            }
        }
        else if(mSelectedMode == 2){
            layoutBR.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutCT.setBackground(null);
            layoutRGBW.setBackgroundResource(R.drawable.background_triac_no_select);
            if (!firstFlag) {
                twoButtonBar.setVisibility(View.VISIBLE);
            }
        }
        else if(mSelectedMode == 5){
            layoutBR.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutCT.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutRGBW.setBackground(null);
            if (!firstFlag) {
                twoButtonBar.setVisibility(View.VISIBLE);
            }
        }
        else{
            layoutBR.setBackground(null);
            layoutCT.setBackground(null);
            layoutRGBW.setBackground(null);
            twoButtonBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Shows the busy dialog, then starts the set-mode runnable with the address, the selected mode
     * byte and the device's type code; go() starts it, and the callbacks below handle each
     * outcome.
     */
    protected void setTriacMode(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBusyDialog.show();
            }
        });

        new TriacSetModeRunnable(meshAddress, mSelectedMode, mDevice.type.getTypeCode(),
                new TriacSetModeRunnable.SetModeCallback() {
            @Override
            public void onSuccess(int meshAddress, byte mode) {
                // A reply for another address, or for a mode other than the one currently
                // selected, is ignored without further action.
                if(meshAddress != TriacModeSelectActivity.this.meshAddress){
                    //not the same device
                    return;
                }
                if(mode != TriacModeSelectActivity.this.mSelectedMode){
                    //mode not matched
                    return;
                }

                //update mesh and local database,..
                TriacModeSelectActivity.this.clearTriacData();

                //show the completion screen and close this one
                TriacModeSelectActivity.this.startSetCompleteActivity();

                //update light data
                TriacModeSelectActivity.this.mDevice.mTriacMode = mode;
                // Mirrors the in-memory mode change into the database under the same address.
                DatabaseController.getInstance().saveTriacMode(meshAddress, mode);
                BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                BltcDebug.DbgLog(TAG, light.name+",mTriacMode change to "+ BltcMeshCommand.geTriacModeName(mode)+", and save");

                if(mBusyDialog != null && mBusyDialog.isShowing()) {
                    mBusyDialog.dismiss();
                }
            }

            @Override
            public void onFail(int meshAddress) {
                // Shows the warning before dismissing the busy dialog.
                TriacModeSelectActivity.this.showSetModeFailMessage();
                if (mBusyDialog != null && mBusyDialog.isShowing()) {
                    mBusyDialog.dismiss();
                }
            }
        }).go();
    }


    /**
     * clear Triac data
     * (1) remove timers targeting the Triac
     * (2) remove its controls (scenes) and add the default night scene
     * (3) remove the Triac from all groups
     */

    protected void clearTriacData(){
        //(1)remove  timer  form this Triac
        for(int i=BltcTimers.getInstance().getTimersCount()-1;i >=0;i--){
            BltcTimers.BltcTimer timer = BltcTimers.getInstance().getTimer(i);
            // Only timers aimed at this address go, and each is removed both from the in-memory
            // list and from the database.
            if(timer.targetMeshAddr == meshAddress) {
                BltcTimers.getInstance().removeTimerAndScheduleSet(timer, meshAddress);
                DatabaseController.getInstance().removeTimerAndScheduleSet(timer);
                BltcDebug.DbgLog(TAG, "clearTriacData,remove timer "+timer.name+",target="+timer.targetMeshAddr+",alarmIdStart="+timer.alarmIdStart);
            }
        }

        //(2)remove Control (Appscene) of this Triac
        //(2.1) clear appScene of the Triac
        int appSceneCount = mDevice.appScenes.size();
        // appSceneCount is captured first and the loop runs from the last index down, so the
        // indices still to visit stay valid even if a removal shrinks appScenes.
        mDevice.scenes.clear();
        for(int i=appSceneCount-1;i>=0;i--){
            BltcAppScene appScene = mDevice.appScenes.get(i);
            DatabaseController.getInstance().removeAppSceneAndScene(mDevice.meshAddress, appScene);
            BltcSceneController.removeAppSceneAndScene(mDevice.meshAddress, appScene);
            BltcDebug.DbgLog(TAG, "clearTriacData, remove ApScene "+appScene.name);
        }

        //(2.2) clear scene of the Triac, and add default scene(Night scene)
        BltcSceneController.appendDefaultNightScene(mDevice);
        BltcAppScene defaultNightAppScene =BltcSceneController.getAppScene(mDevice.appScenes, BltcSceneController.NightAppSceneId);
        DatabaseController.getInstance().saveAppSceneAndScene(mDevice.meshAddress, defaultNightAppScene);

        //(3)remove Triac from group
        //(3.1)remove from group data
        BltcGroups groups = BltcGroups.getInstance();
        // Visits every group by index and skips null slots.
        for(int i=0;i<groups.size();i++){
            BltcGroup group = groups.get(i);
            if(group == null){
                continue;
            }
            int position = group.findMemberPosition(meshAddress);
            position = group.findMemberPosition(meshAddress);
            // A position of -1 means the device is not a member. A group left empty by the removal
            // also loses all of its scenes and timers.
            if(position > -1){
                BltcLight light = group.getMemberLight(position);
                group.removeMemberAddr(light.meshAddress);
                BltcDebug.DbgLog(TAG, "Group "+group.name+" remove lights "+light.name+", MeshAddr="+ Integer.toString(light.meshAddress)+",MacAddress="+light.macAddress);

                //if group is empty,remove all control(scene) and timer from it.
                if(group.isMemberEmpty()){
                    BltcDebug.DbgLog(TAG, "Group have no member, clear scenes and timers");
                    group.removeAllScene();
                    group.removeAllTimerAndScheduleSet();
                }
            }
        }
        // Saves all group changes once, after the loop. The database then drops the address from
        // every group, and groupTable is cleared so the light keeps no group references.
        groups.save();

        //(3.2)save(modify) data to database
        DatabaseController.getInstance().removeMemberFromAllGroups(meshAddress);
        mDevice.groupTable.clear();

    }


    /**
     * The address travels under the "BltcExtraDeviceAddress" key, not the "meshAddress" key this
     * activity reads, and finish removes this screen from the back stack.
     */
    protected void startSetCompleteActivity() {
        Intent intent = new Intent(this, TriacCompleteActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", meshAddress);

        startActivity(intent);
        finish();
    }

    /**
     *  show info telling that setting the working mode of the Triac failed
     */

    protected void showSetModeFailMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built only while the inherited isShowing flag is set.
                if (!isShowing) {
                    return;
                }
                BltcDialogMessage message = new BltcDialogMessage(TriacModeSelectActivity.this);
                message.setTitle(getString(R.string.warnning_title));
                // The warning text is formatted with the device's name.
                message.setMessage(String.format(getString(R.string.triac_remove_disconnect_warning_message), mDevice.name));
                message.setButtonName(getString(R.string.button_i_know));
                message.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the busy dialog from outliving the activity's window.
        if (mBusyDialog != null){
            mBusyDialog.dismiss();
        }
        super.onDestroy();
    }
}
