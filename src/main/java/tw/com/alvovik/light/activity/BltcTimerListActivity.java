/*
 * Shows lighting timers in a detail list, either for the one mesh target passed as the meshAddress
 * extra or, when that extra is absent, for every stored timer; a grid of the same timers appears
 * only in remove mode. On each start it reads the target's schedule sets from the mesh, from the
 * light itself or from one online member of a group, and syncTimersV2 reconciles the shared
 * BltcTimers store with the reply by dropping local timers the mesh did not report and creating
 * the ones it did. Tapping a row flips that schedule set's enable flag and sends it to the light
 * or to each group member that holds the set, and a long press opens BltcTimerSettingActivity. The
 * remove grid and the detail list build their lists with the same filter over BltcTimers, so a
 * selected grid position indexes the detail adapter when the confirm button deletes timers from
 * memory and the database. The BltcTimers, BltcLights and BltcGroups singletons are the state that
 * all of these paths share.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetScheduleSetsHelperV2;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.WeekSelectCircleIncludeLayout;

/* 定時器清單*/
public class BltcTimerListActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();
    /**
     * Used by syncScheduleSet; toggleTimerEnable and syncTimer fetch the same singleton into a
     * local variable of the same name.
     */
    private BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
    private ImageView imageCreateNewTimer;
    private ListView detailList;
    private ImageView imageBack, imageTimerAdd, imageTimerRemove;
    private BltcTimerGridListAdapter mGridListAdapter;
    private BltcTimerDetailListAdapter mDetailListAdapter;
    private GridView gridTimer;
    private LinearLayout layoutCreateNewTimer, layoutDivider;
    private BltcTwoButtonBar twoButtonBar;//刪除定時器時,下方顯示確定 取消的按鈕
    private TextView textTimerRemove;//刪除定時器時,上方顯示刪除定時器
    /**
     * Target from the launching intent. A value of 0 means all timers, 1 to 32767 means a single
     * light, and 32768 and up means a group; every branch in this class tests these ranges.
     */
    private int mTargetAddress;
    private BltcTimerRemoveAdapter mAdapterRemove;
    /**
     * Set true only by restoreSavedInstanceState and cleared by hideTimerRemoveUI.
     * showTimerRemoveUI does not set it, so unless it was restored as true, onStart hides the
     * remove grid.
     */
    private boolean isShowTimerRemoveUi = false;

    /**
     * Confirm and cancel actions for remove mode. The same go and noGo runnables are also handed
     * to the offline warnings, so those dialogs receive both outcomes.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        final Runnable go = new Runnable() {//不在離線名單中-運行到這
            @Override
            public void run() {
                // Deletion runs before hiding, because the refresh inside hideTimerRemoveUI and
                // updateCreateNewTimerUi must see the reduced timer store to switch to the
                // create-timer hint when no timers are left.
                removeTimer();
                hideTimerRemoveUI();
                updateCreateNewTimerUi();
            }
        };

        final Runnable noGo = new Runnable() {
        @Override
        public void run() {
            hideTimerRemoveUI();
        }
    };

        @Override
        public void clickLeft() {//若左按鈕位確定,把使用者勾選欲刪除的定時器其狀態先打包,再叫go執行刪除動作
            // Stays true only when no selected timer has an offline target. The loop stops at the
            // first offline one, so at most one warning is shown and the deletion is left to the
            // go or noGo handed to that warning.
            boolean tag = true;
            BltcTimers timers = BltcTimers.getInstance();

            for(int i = 0 ; i < mAdapterRemove.getCount() ; ++i){//把使用者勾選欲刪除的定時器其狀態先打包,再叫go執行刪除動作
                if(mAdapterRemove.isSelected(i)) {
                    // Position i of the remove grid is looked up in the detail adapter. Both
                    // adapters fill their lists with the same target filter over BltcTimers, so
                    // the indexes line up.
                    BltcTimers.BltcTimer timer = (BltcTimers.BltcTimer) mDetailListAdapter.getItem(i);

                    if (isTimerTargetOffLine(timer)) {
                        // Targets below 32768 get the light warning. Every other offline target
                        // gets the group warning, which names the first offline member.
                        if (timer.targetMeshAddr < 32768) {//離線名單為燈
                            // isTimerTargetOffLine returns true only after it has found the light
                            // or group, so the light or group looked up here is not null.
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
                            BltcUtil.showOffLineWarning(BltcTimerListActivity.this, light.name, go, noGo);
                        } else {//離線名單為群組
                            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
                            BltcLight member = BltcGroups.getOffLineMember(group);
                            BltcUtil.showGroupMemberOffLineWarning(BltcTimerListActivity.this, group.name, member.name, go, noGo);
                        }
                        tag = false;
                        break;
                    }
                }
            }

            // Also reached when nothing was selected; go then removes nothing, but it still saves
            // and leaves remove mode.
            if (tag) {//不在離線名單中-運行go
                go.run();
            }
        }

        @Override
        public void clickRight() {//若右按鈕為取消,直接運行noGo
            noGo.run();
        }
    };

    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            BltcTimers.BltcTimer timer;
            timer = BltcTimers.getInstance().getTimer(position);
            toggleTimerEnable(timer);
            mGridListAdapter.notifyDataSetChanged();
        }
    };

    private BltcIconListAdapter.OnItemLongClickListener onItemLongClickListener = new BltcIconListAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position) {
            String name = BltcTimers.getInstance().getName(position);
            startTimerSettingActivity(name);
        }
    };

    private AdapterView.OnItemClickListener onTimerDetailItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BltcTimers.BltcTimer timer;
            BltcScheduleSet scheduleSet;
            timer = (BltcTimers.BltcTimer) mDetailListAdapter.getItem(position);
            scheduleSet = BltcTimers.getInstance().getScheduleSet(timer);
            scheduleSet.enable = !scheduleSet.enable;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDetailListAdapter.notifyDataSetChanged();
                }
            });

            Log.d(TAG, "onTimerDetailItemClickListener, click " + timer.name + ",enable=" + scheduleSet.enable);
        }
    };
    private AdapterView.OnItemLongClickListener onTimerDetailItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            BltcTimers.BltcTimer timer;

            timer = (BltcTimers.BltcTimer) mDetailListAdapter.getItem(position);
            startTimerSettingActivity(timer.name);

            Log.d(TAG, "onTimerDetailItemLongClickListener," + timer.name);
            return false;
        }
    };
    /**
     * Bundle key for the remove-mode flag, written in onSaveInstanceState and read in
     * restoreSavedInstanceState.
     */
    private String KEY_IS_SHOW_REMOVE_TIMER_UI = "is show remote timer UI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_timer_list);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        imageTimerAdd = (ImageView) findViewById(R.id.image_timer_add);
        imageTimerAdd.setOnClickListener(this);

        imageTimerRemove = (ImageView) findViewById(R.id.image_timer_remove);
        imageTimerRemove.setOnClickListener(this);

        textTimerRemove = (TextView)findViewById(R.id.text_timer_remove);

        layoutDivider = (LinearLayout)findViewById(R.id.layout_divider_timer_list);

        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_timer_list);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        mGridListAdapter = new BltcTimerGridListAdapter(this);
        gridTimer = (GridView) findViewById(R.id.grid_timer);
        gridTimer.setAdapter(mGridListAdapter);

        // A missing extra yields 0, which every adapter here reads as no target, so all timers are
        // listed.
        mTargetAddress = getIntent().getIntExtra("meshAddress", 0);

        detailList = (ListView)findViewById(R.id.list_timer_detail);
        // The detail adapter receives the same address as mTargetAddress, and its own filter
        // compares against that copy.
        mDetailListAdapter = new BltcTimerDetailListAdapter(this, mTargetAddress);
        detailList.setAdapter(mDetailListAdapter);
        // Must follow the creation of the detail adapter, because hiding refreshes that adapter.
        // It touches neither mAdapterRemove nor the hint layout, so those can be created
        // afterwards.
        hideTimerRemoveUI();

        mAdapterRemove = new BltcTimerRemoveAdapter(this);

        layoutCreateNewTimer = (LinearLayout)findViewById(R.id.layout_add_timer_hint);
        imageCreateNewTimer = (ImageView) findViewById(R.id.image_plus);
        imageCreateNewTimer.setOnClickListener(this);

        // Only a recreated activity receives a bundle. Restoring applies remove mode at once and
        // sets the flag that onStart reads next.
        if (savedInstanceState != null) {
            restoreSavedInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        BltcDebug.DbgLog(TAG, "onStart");
        super.onStart();

        // Addresses 1 to 32767 are read as a single light, 32768 and up as a group; 0 (all
        // timers) loads nothing from the mesh.
        if(mTargetAddress > 0 && mTargetAddress < 32768){//若為個人
            loadLightTimer();
        } else if (mTargetAddress >= 32768) {//若為群組
            loadGroupTimer();
        }

        BltcDebug.DbgLog(TAG, "boolean isShowTimerRemoveUi=" + isShowTimerRemoveUi);

        // The flag is true only after a restore, so a plain restart returns to the detail list.
        // What onSaveInstanceState stores is the grid's visibility.
        if (isShowTimerRemoveUi) {
            showTimerRemoveUI();
        } else {
            hideTimerRemoveUI();
        }

    }

    @Override
    protected void onResume() {
        BltcDebug.DbgLog(TAG, "onResume");
        super.onResume();
        // Rebuilds both adapters from BltcTimers on every resume and chooses between the list and
        // the hint. onResume already runs on the UI thread, so runOnUiThread executes this block
        // immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGridListAdapter.notifyDataSetChanged();
                mDetailListAdapter.notifyDataSetChanged();
                updateCreateNewTimerUi();
            }
        });

        // A reconnect starts only when the mesh session is not logged in. The schedule request
        // from onStart has already been sent by then, because onStart runs before onResume.
        if (!TelinkLightService.Instance().isLogin()) {
            BltcDebug.DbgLog(TAG, "not login, launch autoConnect");
            handleAutoConnect();//重新嘗試連線
        }
    }

    /**
     * Starts a reconnect and shows a busy dialog that closes at the first of two events: the 200
     * ms poll seeing isLogin() true, or the 8000 ms timeout. The poll reposts every 200 ms only
     * while the dialog is showing; on login it removes the timeout.
     */
    private void handleAutoConnect() {
        /* 重新嘗試連線,並顯示連線中的dialog*/
        BltcGridLightListActivity.autoConnect();

        final BltcBusyDialog dialogBusy=new BltcBusyDialog(this);
        dialogBusy.setMessage(getString(R.string.bluetooth_connecting));
        dialogBusy.show();
        // Created on the UI thread, so both runnables run there and can act on the dialog
        // directly.
        final Handler handler = new Handler();
        final Runnable runnableBusyTimeOut = new Runnable() {
            @Override
            public void run() {
                dialogBusy.dismiss();
            }
        };

        handler.postDelayed(runnableBusyTimeOut, 8000);//若在這秒數內還未連上,把dialog關掉

        final Runnable runnableLogin = new Runnable() {
            @Override
            public void run() {
                if(TelinkLightService.Instance().isLogin()){
                    dialogBusy.dismiss();
                    handler.removeCallbacks(runnableBusyTimeOut);//若在這秒數內連上了,把等待Timeout的Handler移除
                }else if(dialogBusy.isShowing()){
                    // Once the timeout has dismissed the dialog, polling stops reposting, so at
                    // most about 8000 / 200 = 40 polls run.
                    handler.postDelayed(this,200);
                }
            }
        };

        handler.postDelayed( runnableLogin,200);//每200毫秒檢查是否已連上

    }

    /**
     * With at least one timer for the target (any timer when there is no target) the detail list is
     * shown; with none, the create-timer hint replaces it.
     */
    private void updateCreateNewTimerUi() {
        BltcTimers timers = BltcTimers.getInstance();
        if ((mTargetAddress > 0 ? timers.getTargetTimerCount(mTargetAddress) : timers.getTimersCount()) > 0) {
            layoutCreateNewTimer.setVisibility(View.GONE);
            detailList.setVisibility(View.VISIBLE);
        } else {
            layoutCreateNewTimer.setVisibility(View.VISIBLE);
            detailList.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_timer_add:
            case R.id.image_plus:
                // An empty name opens the settings screen for a new timer for this page's target.
                startTimerSettingActivity("");
                break;
            case R.id.image_timer_remove:
                showTimerRemoveUI();
                break;
        }
    }

    private void startTimerSettingActivity(String name) {
        // Entry point for the add and plus buttons, passing the page's own target.
        startTimerSettingActivity(name, mTargetAddress);
    }

    /**
     * A timer listed without a target (all timers) is opened with its own target address.
     */
    private void startTimerSettingActivity(String name, int targetAddress) {
        // A group target with no members stops here with a warning. For example, address 32770 for
        // an empty group never opens the settings screen.
        if (targetAddress >= 32768) {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(targetAddress);
            if(group.isMemberEmpty()){
                showTargetGroupEmptyWarning();
                return;
            }
        }
        Intent intent;

        intent = new Intent(this, BltcTimerSettingActivity.class);
        intent.putExtra("TIMER_NAME",name);// "" or exist timer name
        // Address 0 leaves out the extra, so the settings screen receives no target.
        if (targetAddress > 0) {
            intent.putExtra("meshAddress", targetAddress);
        }
        startActivity(intent);
    }

    private void showTargetGroupEmptyWarning(){
        // isShowing comes from BaseActivity; when it is false, no dialog is created.
        if(!isShowing){
            return;
        }

        BltcDialogMessage dialog = new BltcDialogMessage(this);

        dialog.setTitle(BltcUtil.getStringResource(R.string.warnning_title));
        dialog.setMessage(BltcUtil.getStringResource(R.string.alert_group_timer_error));
        dialog.setButtonName(BltcUtil.getStringResource(R.string.button_confirm));
        dialog.show();
    }

    /**
     * Rebuilds the remove adapter first so its positions match the detail adapter's current list,
     * then puts it into the grid in place of the icon adapter. Hiding never puts the icon adapter
     * back.
     */
    private void showTimerRemoveUI() {
        textTimerRemove.setVisibility(View.VISIBLE);
        layoutDivider.setVisibility(View.VISIBLE);
        twoButtonBar.setVisibility(View.VISIBLE);
        detailList.setVisibility(View.GONE);
        gridTimer.setVisibility(View.VISIBLE);


        mAdapterRemove.RefreshData();
        gridTimer.setAdapter(mAdapterRemove);
        mAdapterRemove.notifyDataSetChanged();
    }

    /**
     * Leaves remove mode and shows the detail list again. This is the only place that clears
     * isShowTimerRemoveUi.
     */
    private void hideTimerRemoveUI() {
        textTimerRemove.setVisibility(View.GONE);//上方顯示刪除定時器
        layoutDivider.setVisibility(View.GONE);//上方顯示刪除定時器下方的橫線
        twoButtonBar.setVisibility(View.GONE);//下方顯示確定 取消的按鈕
        gridTimer.setVisibility(View.GONE);//刪除時選擇定時器的Grid
        detailList.setVisibility(View.VISIBLE);//定時器清單
        isShowTimerRemoveUi = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDetailListAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Walks the remove grid's positions from last to first. Each selected position is the same timer
     * in the detail list (both list the timers in order), taken before the in-memory removal, so the
     * database call still receives the timer object.
     * BltcTimers is saved once after the loop, even when nothing was selected.
     */
    private void removeTimer(){
        BltcTimers timers = BltcTimers.getInstance();
        int count = mDetailListAdapter.getCount();

        // Example: with three listed timers and positions 0 and 2 selected, i takes the values 3,
        // 2 and 1, and the timers at 2 and 0 are removed. The detail adapter's list is its own
        // ArrayList that only collectData replaces, so its indexes stay valid during the loop.
        for (int i = count; i > 0; --i) {
            if (mAdapterRemove.isSelected(i - 1)) {
                BltcTimers.BltcTimer timer = (BltcTimers.BltcTimer) mDetailListAdapter.getItem(i - 1);
                timers.removeTimerAndScheduleSet(timer, timer.targetMeshAddr);//刪除記憶體中對應的定時器與期程
                DatabaseController.getInstance().removeTimerAndScheduleSet(timer);
            }
        }
        timers.save();
    }

    /**
     * A light counts as offline when its status is OFFLINE, and a group when getOffLineMember
     * finds a member. A light or group that cannot be found counts as online, so deletion proceeds
     * without a warning.
     */
    private boolean isTimerTargetOffLine(BltcTimers.BltcTimer timer) {
        if (timer.targetMeshAddr < 32768) {//if 個人
            BltcLight light = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if(light==null){
                return false;
            }
            if (light.status == ConnectionStatus.OFFLINE) {
                return true;
            }
        } else {//if 群組
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if(group==null){
                return false;
            }
            if (BltcGroups.getInstance().getOffLineMember(group) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flips the stored enable flag and sends it to the mesh. For a group, the group-level set
     * decides the new state, and every member holding a set with the same alarmIdStart gets that
     * state and its own command. Returns early without saving when the target or its set cannot be
     * found.
     */
    private void toggleTimerEnable(BltcTimers.BltcTimer timer){
        BltcLight light;
        BltcGroup group;
        BltcScheduleSet scheduleSet;
        BltcScheduleSetController scheduleSetController;

        scheduleSetController = BltcScheduleSetController.getInstance();
        if (timer.targetMeshAddr < 32768) {
            light = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (light == null) {
                return;
            }
            // Timers and schedule sets are linked by alarmIdStart, not by name.
            scheduleSet = scheduleSetController.getScheduleSetByAlarmIdStart(light.scheduleSets, timer.alarmIdStart);
            if (scheduleSet == null) {
                Log.d(TAG, "toggleTimerEnable, not found scheduleSet " + timer.name);
                return;
            }
            scheduleSet.enable = !scheduleSet.enable;
            BltcMeshCommand.getInstance().alarmSetEnable(
                    light.meshAddress,
                    scheduleSet.enable,
                    scheduleSet);//送出到mesh
        } else {//若為群組
            BltcScheduleSet memberScheduleSet;
            group = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (group == null) {
                return;
            }
            scheduleSet = scheduleSetController.getScheduleSetByAlarmIdStart(group.scheduleSets, timer.alarmIdStart);
            if (scheduleSet == null) {
                Log.d(TAG, "toggleTimerEnable, not found scheduleSet " + timer.name);
                return;
            }

            scheduleSet.enable =! scheduleSet.enable;
            scheduleSetController.converToGroupMemberScheduleName(scheduleSet.name);
            for (int i = 0; i < group.getMemberSize(); ++i) {
                light = group.getMemberLight(i);
                memberScheduleSet = scheduleSetController.getScheduleSetByAlarmIdStart(light.scheduleSets, timer.alarmIdStart);
                if(memberScheduleSet!=null){
                    // Members copy the group's new value instead of flipping their own, so a
                    // member whose flag differed ends up matching the group.
                    memberScheduleSet.enable = scheduleSet.enable;
                    BltcMeshCommand.getInstance().alarmSetEnable(
                            light.meshAddress,
                            memberScheduleSet.enable,
                            memberScheduleSet);//送出到mesh
                }
            }
        }
        BltcTimers.getInstance().save();
    }

    /**
     * Asks the target light for its schedule sets and reconciles BltcTimers with the reply. A busy
     * dialog covers the wait and is dismissed on success or failure.
     */
    private void loadLightTimer(){
        BltcBusyDialog busyDialog;
        busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        GetScheduleSetsHelperV2.Callback callback = new GetScheduleSetsHelperV2.Callback() {
            @Override
            public void getScheduleSets(int fromAddress, ArrayList<BltcScheduleSet> scheduleSets, ArrayList<Integer> alarmIdStarts) {
                // Replies from any other address are ignored, so the dialog stays up until a
                // matching reply or onFail arrives.
                if(mTargetAddress == fromAddress){
                    syncTimersV2(scheduleSets, fromAddress, alarmIdStarts);
                    // UI changes are posted with runOnUiThread, so the callback may arrive on any
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCreateNewTimerUi();
                            mDetailListAdapter.notifyDataSetChanged();
                        }
                    });
                    if(busyDialog!=null){
                        if(busyDialog.isShowing()){
                            busyDialog.dismiss();
                        }
                    }
                }
            }

            @Override
            public void onFail(String msg) {
                BltcDebug.DbgLog(TAG, "sync timers fail," + msg);
                if (busyDialog != null) {
                    if (busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }
                }
            }
        };
        GetScheduleSetsHelperV2 helper= new GetScheduleSetsHelperV2( mTargetAddress, callback, 0);
        BltcDebug.DbgLog("SyncTimer", this.toString() + " new GetScheduleSetsHelper," + helper.toString());
        helper.start();

    }

    /**
     * Returns the first member, in getMembersAddresses order, whose status is not OFFLINE. Returns
     * null when every member is offline or the group has no members.
     */
    private BltcLight getOnLineMember(BltcGroup group){
        BltcLight member;
        for (int i : group.getMembersAddresses()) {
            member = BltcLights.getInstance().getByMeshAddress(i);
            if (!member.status.equals(ConnectionStatus.OFFLINE)) {
                return member;
            }
        }
        return null;
    }

    private void loadGroupTimer(){
        BltcDebug.DbgLog("SyncTimer", "loadGroupTimer");
        BltcGroup group;
        group = BltcGroups.getInstance().getByMeshAddress(mTargetAddress);
        // One online member stands in for the whole group: its schedule sets are read and then
        // applied to the group and to all its members.
        final BltcLight member = getOnLineMember(group);

        // With no online member, nothing is requested and no busy dialog appears, so the local
        // timers stay as they were.
        if (member == null) {
            Log.d("SyncTimer", "Group " + group.name + ", all members is off line, stop load groups timers");
            return;
        }

        final BltcBusyDialog busyDialog;
        busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        final BltcGroup theGroup = group;
        GetScheduleSetsHelperV2.Callback callback= new GetScheduleSetsHelperV2.Callback() {
            @Override
            public void getScheduleSets(int fromAddress, ArrayList<BltcScheduleSet> scheduleSets, ArrayList<Integer> alarmIdStarts) {
                // Only the chosen member's reply is accepted, but the result is stored under the
                // group's address, not the member's.
                if (member.meshAddress == fromAddress) {
                    syncTimersV2(scheduleSets, theGroup.meshAddress, alarmIdStarts);//以群組中上線的燈的期程同步群組的定時器
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCreateNewTimerUi();
                            mDetailListAdapter.notifyDataSetChanged();
                        }
                    });
                    if (busyDialog != null) {
                        if (busyDialog.isShowing()) {
                            busyDialog.dismiss();
                        }
                    }
                }
            }

            @Override
            public void onFail(String msg) {
                BltcDebug.DbgLog(TAG, "sync timers fail," + msg);
                if (busyDialog != null) {
                    if (busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }
                }
            }
        };
        //向群組中上線的燈讀取期程
        GetScheduleSetsHelperV2 helper = new GetScheduleSetsHelperV2( member.meshAddress, callback, mTargetAddress);
        helper.start();
        BltcDebug.DbgLog("SyncTimer", this.toString() + " new GetScheduleSetsHelperV2," + helper.toString());
    }

    /**
     * Works in two passes. First it drops every local timer for targetAddr whose alarmIdStart is
     * missing from alarmIdStarts, then it merges each reported schedule set through syncTimer.
     * Example: local timers with alarmIdStart 1, 5 and 9 and a reply of {1, 9} remove the timer at
     * 5, then update or create the ones at 1 and 9.
     */
    private void syncTimersV2(ArrayList<BltcScheduleSet> meshScheduleSets, int targetAddr ,ArrayList<Integer> alarmIdStarts) {
        ArrayList<BltcTimers.BltcTimer> timers;
        timers = BltcTimers.getTimersOfTarget(targetAddr);

        if(alarmIdStarts.size() == 0  && timers.size()>0){//如果lib回傳的現況沒有期程,但本地端卻有定時器,則清除本地端
            // Both removal loops walk from the end, which keeps the indexes still to be visited
            // valid after each timers.remove.
            for (int i = timers.size() - 1; i >= 0 ; --i) {
                BltcTimers.BltcTimer timer = timers.get(i);
                BltcTimers.getInstance().removeTimerAndScheduleSet(timer,targetAddr);
                timers.remove(timer);
                BltcDebug.DbgLog("SyncTimer", "remove should not exist time "+timer.name+",id="+timer.id+",alarmIdStart="+timer.alarmIdStart);

            }
        } else {//若mesh有期程, 刪除mesh沒有,而本地端有的期程
            for (int i = timers.size() - 1; i >= 0; --i) {
                BltcTimers.BltcTimer timer = timers.get(i);
                boolean isExist = false;

                for (int alarmId : alarmIdStarts) {
                    if (alarmId == timer.alarmIdStart) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    BltcTimers.getInstance().removeTimerAndScheduleSet(timer,targetAddr);
                    timers.remove(timer);
                    BltcDebug.DbgLog("SyncTimer", "remove should not exist timer "+timer.name+",id="+timer.id+",alarmIdStart="+timer.alarmIdStart);
                }
            }
        }

        for(int i = 0 ; i < meshScheduleSets.size() ; ++i){//LIB回傳的現況,逐一讓本地端的來Sync
            syncTimer(meshScheduleSets.get(i), targetAddr);
        }

    }

    private BltcScheduleSet syncScheduleSet(BltcLight light, BltcScheduleSet scheduleSet){//把從mesh取得的期程同步到燈的本地端資料
        // Matches the light's sets by alarmIdStart and returns the local set, whether newly added
        // or updated, so the caller can rename it.
        BltcScheduleSet timerSet = scheduleSetController.getScheduleSet(light.scheduleSets, scheduleSet.alarmIdStart);
        if (timerSet == null) {//若本地端沒有 mesh收到的新期程
            timerSet = scheduleSetController.cloneBltcScheculeSet(scheduleSet);
            light.scheduleSets.add(timerSet);
        }else{
            BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
            scheduleSetController.updateScheduleset(timerSet,scheduleSet);//若本地端已有,用最新收到的期程蓋過本地端的資料
        }
        return timerSet;
    }

    /**
     * Merges one reported set into local state, then creates a timer when none exists for the
     * page's target and this alarmIdStart. The lookups use mTargetAddress; targetAddr only chooses
     * between the light branch and the group branch.
     */
    private void syncTimer(BltcScheduleSet scheduleSet, int targetAddr) {
        BltcTimers timers=BltcTimers.getInstance();
        BltcLight light;
        BltcGroup group;
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        BltcTimers.BltcTimer timer;
        if(targetAddr < 32768){//若是單燈
            BltcScheduleSet timerSet;

            light = BltcLights.getInstance().getByMeshAddress(mTargetAddress);
            if (light == null) {
                Log.d(TAG, "SyncTimer,target mDevice(" + targetAddr + ") not exist, pass sync timers");
                return;
            }

            timerSet = syncScheduleSet(light, scheduleSet);

            timer = timers.getTimer(mTargetAddress, scheduleSet.alarmIdStart);
            if (timer == null) {
                timer = new BltcTimers.BltcTimer();
                timer.alarmIdStart = timerSet.alarmIdStart;
                timer.targetMeshAddr = mTargetAddress;
                // Light timers take their id from alarmIdStart, while group timers below take the
                // next free id for the target.
                timer.id = BltcTimers.getInstance().getTimerIdFromAlarmIdStart(timer.alarmIdStart);
                timer.name = timers.getDefaultTimerName(timer.id);
                // The light's set is named with the converted form of the timer name, the same
                // naming that group member sets receive.
                timerSet.name = scheduleSetController.converToGroupMemberScheduleName(timer.name);
                timers.add(timer);
                BltcDebug.DbgLog(TAG, "SyncTimer, rebuild timers,name="+timer.name+",id="+timer.id+",alarmIdStart="+timer.alarmIdStart);
            }
        }else{//若是群組
            BltcScheduleSet scheduleSet1;
            group = BltcGroups.getInstance().getByMeshAddress(mTargetAddress);

            // The group keeps its own set for each alarmIdStart, separate from the sets held by
            // its members.
            scheduleSet1 = scheduleSetController.getScheduleSetByAlarmIdStart(group.scheduleSets, scheduleSet.alarmIdStart);
            if (scheduleSet1 == null) {//若群組還沒收過該期程
                scheduleSet1 = scheduleSetController.cloneBltcScheculeSet(scheduleSet);
                group.scheduleSets.add(scheduleSet1);
            }else{//若群組已收過該期程,以收到的這份期程檔概括承受
                BltcScheduleSetController.getInstance().updateScheduleset(scheduleSet1, scheduleSet);
            }
            //群組中的每盞燈都同步同一份期程

            for (int addr:group.getMembersAddresses()){
                // Every member receives the same reported set, so all members hold it even though
                // only one member was queried.
                light = BltcLights.getInstance().getByMeshAddress(addr);
                syncScheduleSet(light, scheduleSet);
            }

            timer = timers.getTimer(mTargetAddress, scheduleSet.alarmIdStart);
            if (timer == null) {
                timer = new BltcTimers.BltcTimer();
                timer.alarmIdStart = scheduleSet.alarmIdStart;
                timer.id = timers.getFreeTimerId(mTargetAddress);
                timer.targetMeshAddr = mTargetAddress;
                timer.name = timers.getDefaultTimerName(timer.id);
                timers.add(timer);

                // A new group timer gives the group-level set the plain timer name and each
                // member's set the converted name.
                scheduleSet1 = scheduleSetController.getScheduleSet(group.scheduleSets, timer.alarmIdStart);
                scheduleSet1.name = timer.name;
                for (int addr:group.getMembersAddresses()){
                    scheduleSet1 = scheduleSetController.getScheduleSetByAlarmIdStart(BltcLights.getInstance().getByMeshAddress(addr).scheduleSets, scheduleSet.alarmIdStart);
                    if(scheduleSet1==null){
                        BltcDebug.DbgLog(TAG, "null");
                        continue;
                    }
                    scheduleSet1.name = scheduleSetController.converToGroupMemberScheduleName(timer.name);
                }
                BltcDebug.DbgLog(TAG, "SyncTimer, rebuild timers for groups " + group.name + ",timers name=" + timer.name + ",alarmIdStart=" + timer.alarmIdStart);
            }else{
                BltcDebug.DbgLog(TAG, "timer " + timer.name + " exist");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        BltcDebug.DbgLog(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Grid visibility is the live remove-mode state. Only showTimerRemoveUI makes the grid
        // visible, and isShowTimerRemoveUi is not set by show; hide only clears it.
        boolean tag = gridTimer.getVisibility()==View.VISIBLE;
        outState.putBoolean(KEY_IS_SHOW_REMOVE_TIMER_UI,tag);
    }

    /**
     * onCreate and both restore overloads call the same helper, so the flag may be applied more
     * than once; each call ends in the same show or hide.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        BltcDebug.DbgLog(TAG, "onRestoreInstanceState");
        restoreSavedInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        BltcDebug.DbgLog(TAG, "onRestoreInstanceState,2");
        super.onRestoreInstanceState(savedInstanceState, persistentState);

        restoreSavedInstanceState(savedInstanceState);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getBoolean returns false for a missing key, so an absent entry means normal mode.
            isShowTimerRemoveUi = savedInstanceState.getBoolean(KEY_IS_SHOW_REMOVE_TIMER_UI);
        }

        BltcDebug.DbgLog(TAG, "boolean isShowTimerRemoveUi=" + isShowTimerRemoveUi);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShowTimerRemoveUi) {
                    showTimerRemoveUI();
                } else {
                    hideTimerRemoveUI();
                }
            }
        });
    }

    /**
     * Icon grid of the page's timers, filtered the same way as the other two adapters. Its arrays
     * are rebuilt from BltcTimers on every notifyDataSetChanged.
     */
    private  class  BltcTimerGridListAdapter extends BltcIconListAdapter{
        private String TAG = getClass().getSimpleName();
        private BltcTimers bltcTimers = BltcTimers.getInstance();
        private Integer[] mIcons;
        private String[] mNames;

        //每個定時器顯示個人或群組、開或關的圖示,以及定時器名稱
        public BltcTimerGridListAdapter(Context context) {
            super(context);
            setShowSelectedIcon(false);
            setSelectedMode(SelectMode.NO_SELECT);
            collectData();
            setData(mIcons, mNames);
        }

        private void collectData() {
            ArrayList<BltcTimers.BltcTimer> localTimers = new ArrayList<BltcTimers.BltcTimer>();
            BltcTimers.BltcTimer timer;

            for (int i = 0; i < bltcTimers.size(); ++i) {//bltcTimers 代表所有定時器
                timer = bltcTimers.getTimer(i);
                // An outer mTargetAddress of 0 keeps every timer.
                if(BltcTimerListActivity.this.mTargetAddress > 0){
                    if (timer.targetMeshAddr == BltcTimerListActivity.this.mTargetAddress) {//只取目標的定時器
                        localTimers.add(timer);
                        BltcDebug.DbgLog(TAG, "BltcTimerGridListAdapter, collectData, localTimers add "+timer.toString());
                    }
                }else{
                    localTimers.add(timer);
                }
            }
            collectData(localTimers);
        }

        private void collectData(ArrayList<BltcTimers.BltcTimer> localTimers) {//給名子和圖示
            mIcons = new Integer[localTimers.size()];
            mNames = new String[localTimers.size()];
            for (int i = 0; i < localTimers.size(); ++i) {
                mNames[i] = localTimers.get(i).name;

                // Addresses below 32768 get the light icons and all others get the group icons;
                // getEnable chooses the on or off version.
                if (localTimers.get(i).targetMeshAddr < 32768) {
                    if (bltcTimers.getEnable(localTimers.get(i))) {
                        mIcons[i] = R.drawable.icon_timer_on;//個人定時器開啟的圖示
                    } else {
                        mIcons[i] = R.drawable.icon_timer_off;//個人定時器關閉的圖示
                    }
                } else {
                    if(localTimers.get(i)==null){
                        Log.d(TAG, "null,why??");
                    }
                    if (bltcTimers.getEnable(localTimers.get(i))) {
                        mIcons[i] = R.drawable.icon_timer_group_on;
                    } else {
                        mIcons[i] = R.drawable.icon_timer_group_off;
                    }
                }
            }
        }

        public void notifyDataSetChanged(){
            // The arrays are rebuilt and passed to setData before the base notification, so the
            // grid redraws with current data.
            collectData();
            BltcDebug.DbgLog(TAG, "initi, mIcons,length=" + Integer.toString(mIcons.length));
            setData(mIcons, mNames);
            super.notifyDataSetChanged();

        }
    }

    /**
     * Multi-select grid used only in remove mode, marking selected timers with a minus icon.
     * clickLeft and removeTimer read its positions through isSelected.
     */
    private  class  BltcTimerRemoveAdapter extends BltcIconListAdapter{
        private String TAG = getClass().getSimpleName();
        private BltcTimers bltcTimers = BltcTimers.getInstance();
        private Integer[] mIcons;
        private String[] mNames;

        public BltcTimerRemoveAdapter(Context context) {
            super(context);
            setSelectedMode(SelectMode.MULTI_SELECT);
            setSelectedIcon(R.drawable.icon_mark_minus);
            RefreshData();
        }

        private void collectData(){
            ArrayList<BltcTimers.BltcTimer> localTimers = new ArrayList<BltcTimers.BltcTimer>();
            BltcTimers.BltcTimer timer;

            for(int i = 0 ; i < bltcTimers.size() ; ++i){
                timer = bltcTimers.getTimer(i);
                if(mTargetAddress > 0){//有指定目標
                    if(timer.targetMeshAddr == mTargetAddress) {//只取目標的定時器
                        localTimers.add(timer);
                    }
                }else{
                    localTimers.add(timer);
                }
            }
            collectData(localTimers);
        }

        private void collectData(ArrayList<BltcTimers.BltcTimer> localTimers) {
            mIcons=new Integer[localTimers.size()];//群組就用群組的icon, 個人就用個人的icon
            mNames = new String[localTimers.size()];
            for(int i = 0 ; i < localTimers.size() ; ++i){
                mNames[i] = localTimers.get(i).name;
                if (localTimers.get(i).targetMeshAddr < 32768) {
                    if (bltcTimers.getEnable(localTimers.get(i))) {
                        mIcons[i] = R.drawable.icon_timer_on;//個人定時器開啟的圖示
                    } else {
                        mIcons[i] = R.drawable.icon_timer_off;//個人定時器關閉的圖示
                    }
                } else {
                    if (bltcTimers.getEnable(localTimers.get(i))) {
                        mIcons[i] = R.drawable.icon_timer_group_on;
                    } else {
                        mIcons[i] = R.drawable.icon_timer_group_off;
                    }
                }
            }
        }

        /**
         * Called by the constructor and by showTimerRemoveUI, so the grid reflects BltcTimers at
         * the moment remove mode opens.
         */
        public void RefreshData(){
            collectData();
            setData(mIcons, mNames);
            super.notifyDataSetChanged();

            BltcDebug.DbgLog(TAG, "RefreshData, mIcons,length=" + Integer.toString(mIcons.length));
        }

    }

    /**
     * Backs the detail ListView. localTimers holds the target's timers taken from BltcTimers and
     * is replaced only by collectData.
     */
    private class BltcTimerDetailListAdapter extends BaseAdapter{
        Context mContext;
        LayoutInflater mInflater;
        ArrayList<BltcTimers.BltcTimer> localTimers;
        /**
         * Shadows the activity's field and holds the same value, because onCreate passes
         * mTargetAddress in. collectData tests the outer field for 0 and compares timers against
         * this one.
         */
        int mTargetAddress;

        BltcTimers bltcTimers = BltcTimers.getInstance();

        public BltcTimerDetailListAdapter(Context context, int targetAddress) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mTargetAddress = targetAddress;

            collectData();
        }

        private void collectData() {//從記憶體的bltcTimer 去掉不屬於這個目標的timer, 再給localTimers
            BltcTimers.BltcTimer timer;
            localTimers = new ArrayList<BltcTimers.BltcTimer>();

            for(int i= 0 ; i < bltcTimers.size() ; ++i){
                timer = bltcTimers.getTimer(i);
                if(BltcTimerListActivity.this.mTargetAddress > 0){
                    if(timer.targetMeshAddr==mTargetAddress){//如果是這個目標
                        localTimers.add(timer);
                        BltcDebug.DbgLog(TAG, "BltcTimerDetailListAdapter, collectData(),  add timer = " +timer.toString());
                    }
                }else{//未指定目標時,全部加到localTimers
                    localTimers.add(timer);
                }
            }
            Log.d(TAG, "BltcTimerDetailListAdapter,collectData,mTargetAddress=" + mTargetAddress + ",localTimers.size()=" + localTimers.size());
        }

        @Override
        public Object getItem(int position) {
            return localTimers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are timer ids.
            return localTimers.get(position).id;
        }

        @Override
        public int getCount() {
            return localTimers.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            /* 定時器清單的每一列, 呈現燈或群組的定時期程 */
            BltcTimers.BltcTimer timer;
            BltcScheduleSet scheduleSet;
            // Each call inflates a new row, picks the week or date layout from the schedule set,
            // and binds click and long-click listeners to this position.
            timer = localTimers.get(position);
            scheduleSet=bltcTimers.getScheduleSet(timer);

            // A timer with no schedule set still renders, using a default BltcScheduleSet.
            if(scheduleSet == null){
                scheduleSet = new BltcScheduleSet();
            }
            BltcDebug.DbgLog(TAG, "getView(),timer=" + timer.name +","+ scheduleSet.toString());
            View view;

            if(scheduleSet.isWeekMode){
                view = mInflater.inflate(R.layout.item_timer_list_week,null);
                WeekSelectCircleIncludeLayout weekLayout = new WeekSelectCircleIncludeLayout();

                // Two week selectors show the start days and the stop days, with touch turned off
                // and the enabled state following the set.
                weekLayout.initView(view.findViewById(R.id.week_select_start));
                weekLayout.setSelected(scheduleSet.weekSelectStart);
                weekLayout.setTouchEnable(false);
                weekLayout.setEnabled(scheduleSet.enable);

                weekLayout = new WeekSelectCircleIncludeLayout();
                weekLayout.initView(view.findViewById(R.id.week_select_stop));
                weekLayout.setSelected(scheduleSet.weekSelectStop);
                weekLayout.setTouchEnable(false);
                weekLayout.setEnabled(scheduleSet.enable);
            }else{
                view = mInflater.inflate(R.layout.item_timer_list_date,null);
                TextView textMonthOfStart = (TextView) view.findViewById(R.id.text_start_month);
                textMonthOfStart.setText(bltcTimers.getFullMonthString(mContext, scheduleSet.converStartToCalendar()));
                TextView textDayOfStart = (TextView) view.findViewById(R.id.text_start_day);
                textDayOfStart.setText(bltcTimers.getDayString(mContext , scheduleSet.converStartToCalendar()));
                TextView textMonthOfStop = (TextView) view.findViewById(R.id.text_stop_month);
                textMonthOfStop.setText(bltcTimers.getFullMonthString(mContext,scheduleSet.converStopToCalendar()));
                ((TextView) view.findViewById(R.id.text_stop_day))
                        .setText(bltcTimers.getDayString(mContext ,scheduleSet.converStopToCalendar()));

                // Chinese and Japanese locales centre the month text.
                if(Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())
                        ||Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                    textMonthOfStart.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textMonthOfStop.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }

                if(!scheduleSet.enable) {
                    textMonthOfStart.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this,R.color.black));
                    textDayOfStart.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this,R.color.black));
                }
            }

            int image;
            // isTargetToGroup selects the group icons.
            if (bltcTimers.isTargetToGroup(timer)) {
                if (scheduleSet.enable) {
                    image=R.drawable.icon_timer_group_on;//群組定時器開啟的圖示
                } else {
                    image=R.drawable.icon_timer_group_off;//群組定時器關閉的圖示
                }
            } else {
                if (scheduleSet.enable) {
                    image=R.drawable.icon_timer_on;//個人定時器開啟的圖示
                } else {
                    image=R.drawable.icon_timer_off;//個人定時器關閉的圖示
                }
            }
            ((ImageView)view.findViewById(R.id.image_timer)).setImageResource(image);

            // Listeners on the row view itself handle each row's tap and long press.
            view.setOnClickListener(new DetailListOnClickListener(position));
            view.setOnLongClickListener(new DetailListOnLongClickListener(position));

            TextView textView=(TextView)view.findViewById(R.id.text_timer_name);
            textView.setText(timer.name);
            if(scheduleSet.enable) {
                textView.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this,R.color.bltc_text_bright));
            }else {
                textView.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this,R.color.black));
            }

            if(Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                // setTextSize(float) takes scaled pixels, so Japanese names are drawn at 10 sp.
                textView.setTextSize(10);
            }

            TextView textTimeOfStart=(TextView)view.findViewById(R.id.text_time_of_start);
            // Example: a start of hour 7, minute 5 is shown as 07:05.
            textTimeOfStart.setText(String.format("%02d:%02d", scheduleSet.startHour, scheduleSet.startMinute));

            textView=(TextView)view.findViewById(R.id.text_time_of_stop);
            textView.setText(String.format("%02d:%02d", scheduleSet.stopHour, scheduleSet.stopMinute));

            if(!scheduleSet.enable) {
                textTimeOfStart.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this,R.color.black));
            }

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // The list is rebuilt before notifying, so getCount and getItem match BltcTimers.
            collectData();
            super.notifyDataSetChanged();
        }

        private class DetailListOnClickListener implements View.OnClickListener{
            /**
             * Position captured when the row is bound. Rows are inflated again on each refresh, so
             * it follows the current list.
             */
            private int mPosition;

            public DetailListOnClickListener(int position) {
                mPosition=position;
            }

            @Override
            public void onClick(View v) {
                BltcTimerDetailListAdapter adapter = BltcTimerDetailListAdapter.this;
                BltcTimers.BltcTimer timer = (BltcTimers.BltcTimer) adapter.getItem(mPosition);
                BltcTimerListActivity.this.toggleTimerEnable(timer);
                BltcTimerListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDetailListAdapter.notifyDataSetChanged();
                    }
                });

                // Writes the toggled timer to the database after the in-memory change, the mesh
                // commands and the BltcTimers save.
                DatabaseController.getInstance().saveTimer(timer, null);
            }
        }

        private class DetailListOnLongClickListener implements View.OnLongClickListener{
            private int mPosition;

            public DetailListOnLongClickListener(int position) {
                mPosition=position;
            }

            @Override
            public boolean onLongClick(View v) {
                BltcTimers.BltcTimer timer;
                BltcTimerDetailListAdapter adapter = BltcTimerDetailListAdapter.this;

                timer = (BltcTimers.BltcTimer) adapter.getItem(mPosition);
                // Opens settings with the timer's own target instead of the page's, so in the
                // all-timers view the settings screen still receives the right address.
                BltcTimerListActivity.this.startTimerSettingActivity(timer.name, timer.targetMeshAddr);

                return false;
            }
        }
    }


}
