/*
 * Screen for one mesh light group. It edits the group's name, brightness, color temperature and
 * motor position, lists and removes member lights, and manages the group's saved scenes, with no
 * more than five added from here. Slider changes are written into the shared group object, sent to
 * the group's mesh address through BltcMeshCommand and copied into each member's cached state,
 * after which any selected scene is cleared. Each scene is stored as an app scene on the group and
 * mapped to a scene id on every member. Adding or editing a scene enters a mode marked only by the
 * two-button bar being visible, and confirming records every member's current state and saves it
 * to the database. Online-status events are handled only between onResume and onPause, and
 * onResume starts auto-connect when the mesh is not logged in.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetSceneMapRunnable;
import tw.com.alvovik.light.MeshCommand.GetSceneRunnable;
import tw.com.alvovik.light.MeshCommand.GetScenesHelper;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.MeshCommand.QueryStatusRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.DraggableAdapter;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcSceneFunctionBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BrightnessBar;
import tw.com.alvovik.light.widget.BubbleChatSeekBar;
import tw.com.alvovik.light.widget.MotorSeekBar;

/**
 * Activity to change group name and apply kind if light.
 */
public class BltcGroupSettingActivity
        extends BaseActivity
        implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        EventListener<String> {
    private String TAG = this.getClass().getSimpleName();

    /**
     * Intent extra key under which callers pass the group's mesh address. onCreate reads it with
     * getIntExtra and a default of 0, so the caller must put an int under this key.
     */
    static public String GROUP_ADDRESS = "GROUP_ADDRESS";

    /**
     * Shared group registry. It is used for name checks when renaming and for the membership tests
     * that filter online-status notifications.
     */
    private BltcGroups bltcGroups = BltcGroups.getInstance();

    /**
     * Mesh address of the group, taken from the launching intent. It is passed unchanged to the
     * timer, color, RGBTW and add-member screens, used for motor commands and scene lookups, and
     * picks the scene table that getSceneMap asks for.
     */
    private int groupAddress;
    /**
     * Group model looked up once in onCreate. Every slider, scene and member action reads and
     * writes this one object, and onResume hands it to the list adapter again so the rows follow
     * membership changes.
     */
    private BltcGroup group;

    private ImageView imageBack;
    private ImageView imageAddNewMemberLight;
    private ImageView imageGroupColorSetting;
    private ImageView imageGroupNameEdit;
    private ImageView imageTimer;

    private TextView textName;

    private BrightnessBar groupBrightness;
    private BubbleChatSeekBar groupCT;

    private RecyclerView listMembers;
    /**
     * Row adapter for the member list. The drag-drop manager wraps it, and the RecyclerView holds
     * the wrapper, not this adapter.
     */
    private DraggableAdapter adapter;

    /**
     * For drag to remove group member.
     */
    private GestureDetectorCompat mDetector;

    /**
     * 拖拽span
     */
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    /**
     * Wrapper returned by createWrappedAdapter. onDestroy first detaches it from the list and then
     * releases the whole wrapper chain with WrapperAdapterUtils.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * 用來紀錄再按下home鍵前的 name
     * 並於 onResume() 時恢復
     */
    private String labelNameBeforePause;

    /**
     * Application instance, set only in onResume. onPause checks it for null before removing the
     * event listener because no resume may have run yet.
     */
    private TelinkLightApplication mApplication;

    int     brightnessMini;

    //--------------------- Foe scene
    private BltcSceneFunctionBar sceneFunctionBar;
    /**
     * Bar with confirm on the left and remove or cancel on the right. It is visible only while a
     * scene is being added or edited, and that visibility is the sole edit-mode flag read by
     * isEditingScene.
     */
    private BltcTwoButtonBar twoButtonBar;
    /**
     * One scene-name input dialog shared by adding and renaming. Each show method installs its own
     * button listener before showing, so the confirm action always matches the way the dialog was
     * opened.
     */
    private BltcDialogInputText dialogEditSceneName;
    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;

    /**
     * Name accepted by the scene rename dialog. Each confirm of that dialog first resets it to
     * null and sets it only when checkSceneName returns OK, so modifyGroupScene renames only after
     * an accepted edit.
     */
    private String newSceneName;
    /**
     * Name of the app scene opened with a long press. modifyGroupScene and removeAppSceneAndScene
     * look the scene up by this name, and hideEditSceneUI clears it to an empty string when edit
     * mode ends.
     */
    private String editingSceneName;

    // Motor
    private MotorSeekBar motorSeekBar = new MotorSeekBar();
    // RGBTW button
    private Button buttonRgbtw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The group address is read and the group looked up before any view setup, because the
        // sliders, the member list, the scene bar and the motor bar are all primed from that
        // group.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_setting);

        Intent intent = getIntent();
        // 記得是 getInt
        groupAddress = intent.getIntExtra(GROUP_ADDRESS, 0);

        group = BltcGroups.getInstance().getByMeshAddress(groupAddress);
        brightnessMini = this.getResources().
                getInteger(R.integer.brightness_mini_value);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        imageAddNewMemberLight = (ImageView) findViewById(R.id.image_add_member_light);
        imageAddNewMemberLight.setOnClickListener(this);
        // The add-member icon is shown here. showEditSceneUI hides it while a scene is being
        // edited and hideEditSceneUI shows it again.
        imageAddNewMemberLight.setVisibility(View.VISIBLE);

        imageGroupColorSetting = (ImageView) findViewById(R.id.image_group_color_setting);
        imageGroupColorSetting.setOnClickListener(this);

        imageGroupNameEdit = (ImageView) findViewById(R.id.image_group_name_edit);
        imageGroupNameEdit.setOnClickListener(this);

        //修改群組名字的文字
        textName = (TextView) findViewById(R.id.text_group_name);
        if (group != null) {
            textName.setText(group.name);
            // onResume writes this value back into the label. It must therefore hold the group
            // name before the first resume, or the label would be blanked.
            labelNameBeforePause = group.name;
        }

        groupBrightness = (BrightnessBar) findViewById(R.id.seek_bar_brightness);
        // The brightness slider starts at the group's stored brightness. User moves on it go to
        // onBrightnessChangedListener, registered just below.
        groupBrightness.setBrightness(group.brightness);
        groupBrightness.setOnBrightnessChangedListener(
                onBrightnessChangedListener);

        groupCT = (BubbleChatSeekBar) findViewById(R.id.seek_bar_color_temperature);
        groupCT.setOnSeekBarChangeListener(this);
        groupCT.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        // setProgress called from code reports fromUser as false. onProgressChanged therefore
        // ignores this priming, and no color temperature command goes out at start-up.
        groupCT.setProgress(group.colorTemperature);

        initListView();

        imageTimer = (ImageView) findViewById(R.id.image_timer);
        imageTimer.setOnClickListener(this);
        imageTimer.setVisibility(View.VISIBLE);

        initSceneUI();

        // Asks one reachable member for this group's scene map, so the scene bar matches what the
        // lights hold. When every member is offline, the bar keeps the locally stored scenes.
        getSceneMap();

        initMotorProgressAndRgbtw();
    }

    /**
     * 設定listView
     */
    public void initListView() {
        listMembers = (RecyclerView) findViewById(R.id.list_members);

        final GeneralItemAnimator animator = new DraggableItemAnimator();

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // With move-start off and long-press start on a 200 ms timeout, a drag begins only after a
        // deliberate hold. Taps on the row icons and plain scrolling are therefore not taken as
        // drags.
        mRecyclerViewDragDropManager.setInitiateOnMove(false); // 不在滑动时开始拖动
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setLongPressTimeout(200);
        // The adapter is built from the group and refreshed later with setGroup, in onResume and
        // after a member is removed.
        adapter = new DraggableAdapter(this, group);
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(
                adapter);

        // Change animations are turned off, so rows redrawn after status notifications are
        // replaced in place instead of cross-fading.
        animator.setSupportsChangeAnimations(false);

        listMembers.setLayoutManager(mLayoutManager);
        listMembers.setAdapter(mWrappedAdapter);
        listMembers.setItemAnimator(animator);
        // The manager is attached only after the layout manager, wrapped adapter and animator are
        // set on the list, so it works on the fully configured list.
        mRecyclerViewDragDropManager.attachRecyclerView(listMembers);
    }

    /**
     * 把群组的亮度、色温等控制设置, 更新到群组成员灯里
     */
    private void updateSettingToGroupMembers() {
        // Copies the group's brightness, color temperature and color into every member's cached
        // state, so member screens open showing what was just sent to the group. Mode is copied
        // with one exception. A group mode of 0 reaches only RGB, RGBW and RGBWW members. For
        // example, with group mode 0 a CCT member keeps its own mode while an RGB member gets 0.
        // With group mode 2, both get 2.
        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);

            light.brightness = group.brightness;
            light.colorTemperature = group.colorTemperature;
            light.color = group.color;
            // 如果群组的mode为0
            if (group.mode == 0) {
                // 如果成员灯是RGB、RGBW 或 RGBWW类型，才把群组mode 改到灯的mode
                if ((light.type == BltcLight.LightType.RGB) ||
                        (light.type == BltcLight.LightType.RGBW) ||
                        (light.type == BltcLight.LightType.RGBWW)) {
                    light.mode = group.mode;
                }
            } else {
                light.mode = group.mode;
            }
        }
    }

    private void updateSettingToGroupMembersExceptRGBTW() {
        // Same copying as updateSettingToGroupMembers, except that RGBTW members are skipped and
        // keep all their cached values. It runs after a color temperature change, so RGBTW members
        // keep their own cached values.
        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);

            if (light.type == BltcLight.LightType.RGBTW)
                continue;

            light.brightness = group.brightness;
            light.colorTemperature = group.colorTemperature;
            light.color = group.color;
            // 如果群组的mode为0
            if (group.mode == 0) {
                // 如果成员灯是RGB、RGBW 或 RGBWW类型，才把群组mode 改到灯的mode
                if ((light.type == BltcLight.LightType.RGB) ||
                        (light.type == BltcLight.LightType.RGBW) ||
                        (light.type == BltcLight.LightType.RGBWW)) {
                    light.mode = group.mode;
                }
            } else {
                light.mode = group.mode;
            }
        }
    }

    /**
     * 當亮度調整時，打開群組並設定群組亮度
     */
    private BrightnessBar.OnBrightnessChangedListener onBrightnessChangedListener =
            new BrightnessBar.OnBrightnessChangedListener() {
                @Override
                public void onBrightnessChanged(int progress) {
                    // The group is switched on before the new brightness is sent, so dragging the
                    // slider on an off group lights it. Afterwards the members' cached values
                    // follow the group, and any selected scene is cleared because the lights no
                    // longer match it.
                    group.brightness = progress;

                    // 將新設置傳送把群組內的所有燈
                    BltcMeshCommand.getInstance().setOn(group.meshAddress, true);

                    BltcMeshCommand.getInstance().setBrightness(group.meshAddress, group.brightness);

                    updateSettingToGroupMembers();
                    deSelectScene();
                }
            };

    /**
     * 當改變CT後，呼叫下面函數
     * {@link SeekBar.OnSeekBarChangeListener#onProgressChanged(SeekBar, int, boolean)}
     */
    @Override
    public void onProgressChanged(SeekBar seekBar,
                                  int progress,
                                  boolean fromUser) {
        // Only user drags on the CT bar act. The temperature is stored, the group is marked on, on
        // and temperature are sent to the group address, members other than RGBTW are updated, and
        // the scene selection is cleared.
        if (fromUser) {
            if (seekBar.equals(groupCT)) {
                group.colorTemperature = progress;
                group.on = true;

                // 將新設置傳送把群組內的所有燈
                BltcMeshCommand.getInstance().setOn(group.meshAddress, group.on);

                BltcMeshCommand.getInstance().setColorTemperature(group.meshAddress, group.colorTemperature);

                updateSettingToGroupMembersExceptRGBTW();
                deSelectScene();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * onLongClickListenerForGroupName{@link #onLongClickListenerForGroupName}
     * 長按群組時，呼叫下面函數
     */
    private View.OnLongClickListener onLongClickListenerForGroupName =
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Reacts only when the long-pressed view is the group name label. Returning
                    // false leaves the event unconsumed, so other handlers on the view can still
                    // see it.
                    int id = v.getId();
                    if (id == R.id.text_group_name) {
                        modifyGrouName();
                    }
                    return false;
                }
            };

    /**
     * 長按名字時，開啟修改場景名稱的對話框
     */
    private View.OnLongClickListener onLongClickListenerForSceneName =
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Same check as the group name long-press, but opens the scene rename dialog
                    // pre-filled with the label text.
                    int id = v.getId();
                    if (id == R.id.text_group_name) {
                        showEditSceneNameDialog();
                    }
                    return false;
                }
            };

    /**
     * 當開啟修改群組名稱時，會開啟{@link BltcDialogInputText 對話框}
     * 再點Confirm 後檢查名字並儲存
     *
     * @see tw.com.alvovik.light.activity.BltcGroupSettingActivity#onLongClickListenerForGroupName
     */
    private void modifyGrouName() {
        // The confirm handler checks in this order: empty name, name already used by a group, then
        // isNameLegal. A match with this group's own current name just closes the dialog and saves
        // nothing. A name held by another group, or one that isNameLegal rejects, shows a warning
        // and leaves the dialog open for another try. Only a name passing every check is stored in
        // the group, shown in the label and saved through the database controller.
        final BltcDialogInputText dialogInputText =
                new BltcDialogInputText(this);
        dialogInputText.setTitle(getString(R.string.group_name_input_title));
        dialogInputText.setInputText(group.name);
        dialogInputText.setButtonName(
                getString(R.string.button_confirm),
                getString(R.string.button_cancel));
        dialogInputText.setOnButtonClickListener(
                new BltcDialogInputText.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        String inputName = dialogInputText.getInputText();
                        if ((inputName == null) || inputName.isEmpty()) {
                            warningDialog(getString(R.string.group_name_empty_title),
                                    getString(R.string.group_name_empty_message));
                        }
                        else if (bltcGroups.isNameExist(inputName)) {
                            // 名字重複包含自己
                            if (inputName.equals(group.name)) {
                                dialogInputText.dismiss();
                            } else {
                                warningDialog(getString(R.string.group_name_duplicate_title),
                                        getString(R.string.group_name_dulplicate_message));
                            }
                        }
                        else if (!bltcGroups.isNameLegal(inputName)) {
                            warningDialog(getString(R.string.group_name_duplicate_title),
                                    getString(R.string.group_name_dulplicate_message));
                        }
                        else {
                            group.name = inputName;
                            textName.setText(group.name);
                            dialogInputText.dismiss();
                            DatabaseController.getInstance().saveGroup(
                                    group, null);
                        }
                    }
                    @Override
                    public void onNegativeButtonClick(View view) {
                        dialogInputText.dismiss();
                    }
                });
        dialogInputText.show();
    }

    /**
     * 對話訊息，通常是做訊息警告
     * @param title 對話窗標題
     * @param msg 對話窗內的訊息
     */
    private void warningDialog(String title, String msg) {
        // Nothing is shown while the isShowing flag inherited from BaseActivity is false. A
        // warning raised while the screen is not showing is dropped, not queued.
        if(!isShowing){
            return;
        }
        final BltcDialogMessage dialogMaessage =
                new BltcDialogMessage(this);
        dialogMaessage.setTitle(title);
        dialogMaessage.setMessage(msg);
        dialogMaessage.setButtonName(getString(R.string.button_confirm));
        dialogMaessage.show();
    }

    @Override
    protected void onPause() {
        // During scene editing the label holds a scene name, not the group name. Saving the label
        // text here lets onResume restore exactly what was shown.
        this.labelNameBeforePause = textName.getText().toString();
        // Any drag in progress is cancelled, so the list is not left holding a half-moved row
        // while the screen is paused.
        mRecyclerViewDragDropManager.cancelDrag();
        if (mApplication != null) {
            // Undoes the registration made in onResume, so online-status events are handled only
            // while the screen is in the foreground.
            mApplication.removeEventListener(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The member list is refreshed on every resume, so it reflects changes made in the add or
        // member screens.
        adapter.setGroup(group);

        // 恢復按下 home 鍵前 label 的名字
        textName.setText(labelNameBeforePause);

        // The application is fetched again on each resume. Registering here and removing in
        // onPause keeps one registration per foreground period.
        mApplication = (TelinkLightApplication) TelinkLightApplication.getApp();
        mApplication.addEventListener(
                "com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);

        BltcDebug.DbgLog(TAG, "onResume,updateSceneFunctionBar");
        // Rebuilds the scene bar from the group's app scenes, so it shows scenes changed on other
        // screens after the user returns.
        updateSceneFunctionBar();

        // When the mesh is not logged in, auto-connect starts and a busy dialog covers it for up
        // to 8 seconds.
        if ( ! TelinkLightService.Instance().isLogin()) {
            BltcDebug.DbgLog(TAG, "not login, launch autoConnect");
            handleAutoConnect();
        }
    }

    /**
     * 離開時把 mRecyclerViewDragDropManager 還有 recyclerview 給 release 掉
     */
    @Override
    protected void onDestroy() {
        // Teardown order: release the drag-drop manager, detach the animator and adapter from the
        // list, then release the wrapped adapter chain. Each reference is nulled afterwards so
        // nothing touches it after destroy.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (listMembers != null) {
            listMembers.setItemAnimator(null);
            listMembers.setAdapter(null);
            listMembers = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        adapter = null;
        mLayoutManager = null;
        super.onDestroy();
    }

    /**
     * 自动连线
     * 利用handle每隔200ms检查一次是否已连上，若已连上则停止busy dialog显示，并停止handle的检查
     */
    private void handleAutoConnect() {
        // The connection itself is started through the static autoConnect of the grid list
        // activity. This method only shows the busy dialog and times how long it stays up.
        BltcGridLightListActivity.autoConnect();
        final BltcBusyDialog dialogBusy =
                new BltcBusyDialog(this);
        dialogBusy.setMessage(getString(R.string.bluetooth_connecting));
        dialogBusy.show();

        // The Handler is created without a looper argument, so it binds to the calling thread's
        // looper. From onResume that is the main thread, which the dialog work needs. Example: if
        // login is seen about 1.4 s in, the seventh poll closes the dialog and cancels the
        // timeout. Without a login, the timeout closes the dialog at 8 s, and the next poll finds
        // it gone and stops re-posting.
        final Handler handler = new Handler();
        final Runnable runnableBusyTimeOut = new Runnable() {
            @Override
            public void run() {
                dialogBusy.dismiss();
            }
        };

        // The busy dialog closes after 8 s at most. The poll below checks the login every 200 ms
        // and, once logged in, closes the dialog and cancels the timeout. The poll keeps
        // re-posting itself until a login is seen or the busy dialog has closed.
        handler.postDelayed(runnableBusyTimeOut, 8000L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TelinkLightService.Instance().isLogin()) {
                    dialogBusy.dismiss();
                    handler.removeCallbacks(runnableBusyTimeOut);
                } else if (dialogBusy.isShowing()) {
                    handler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

    /**
     * 對應到 onResume() 裡的 mApplication.addEventListener
     *
     * @param event
     */
    @Override
    public void performed(Event<String> event) {
        // Only the online-status event type, the one registered in onResume, is handled. Any other
        // type passes through the switch with no effect.
        String eventType = event.getType();
        switch (eventType) {
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                onOnlineStatusNotify((NotificationEvent) event);
                break;
        }
    }

    /**
     * 處理成員燈的在線/離線狀態通知，並更新群組的開關狀態
     *
     * @param event
     */
    private synchronized void onOnlineStatusNotify(NotificationEvent event) {
        // Synchronized, so two notifications cannot update member state at the same time. List
        // redraws inside the loop are posted to the UI thread.
        List<OnlineStatusNotificationParser.DeviceNotificationInfo> infoList =
                (List<OnlineStatusNotificationParser.DeviceNotificationInfo>)
                        event.parse();

        // A notification that parses to null or to an empty list is ignored.
        if ((infoList == null) || (infoList.size() <= 0)) {
            return;
        }
        for (OnlineStatusNotificationParser.DeviceNotificationInfo
                info : infoList) {
            int meshAddress = info.meshAddress;
            // Only entries whose address is a member of this group are applied. Entries for other
            // lights in the same batch are passed over.
            if (bltcGroups.isExistInMembers(group, meshAddress)) {
                BltcLight light = BltcLights.getInstance().
                        getByMeshAddress(meshAddress);
                if (light == null) {
                    break;
                }
                light.status = info.connectionStatus;
                // For dimmer members, bit 0x80 of the reserve byte alone sets isDimmerLow. For
                // example, reserve 0x85 gives true and 0x05 gives false.
                if (light.type == BltcLight.LightType.Dimmer) {
                    if ((info.reserve & 0x80) != 0) {
                        light.isDimmerLow = true;
                    } else {
                        light.isDimmerLow = false;
                    }
                }

                BltcDebug.DbgLog(TAG, "online status, " + light.name +
                        "=" + light.status.name());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataChanged();
                    }
                });
                // The group's on flag is recomputed after each member update from isGroupAllOff.
                // The group counts as on unless that check reports every member off.
                if (BltcGroups.isGroupAllOff(group)) {
                    group.on = false;
                } else {
                    group.on = true;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@link View.OnClickListener#onClick(View)}
     */
    @Override
    public void onClick(View v) {
        // Every header icon routes through here. The name edit icon is shared: in scene edit mode
        // it renames the scene being edited, otherwise it renames the group.
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_add_member_light:
                startAddNewMember();
                break;
            case R.id.image_group_name_edit:
                if (isEditingScene()) {
                    showEditSceneNameDialog();
                } else {
                    modifyGrouName();
                }
                break;
            case R.id.image_group_color_setting:
                startGroupColorSetting();
                break;
            case R.id.image_timer:
                startTimerListActivity();
                break;
        }
    }

    /**
     * 如果要把設備新增到群組的時候，就呼叫這模組
     * 把群組的 mesh address 傳到下一個 Activity
     */
    private void startAddNewMember() {
        Intent intent = new Intent(this, BltcGroupAddActivity.class);
        // The add screen receives the address as a decimal string under its own key. The other
        // screens get an int under meshAddress.
        intent.putExtra("GROUP_ADDR_STRING", Integer.toString(groupAddress));
        startActivity(intent);
    }

    private void startTimerListActivity() {
        Intent intent = new Intent(this, BltcTimerListActivity.class);
        // The timer list screen gets the group address as an int under meshAddress. It is started
        // without a result, so returning from it does not reach onActivityResult.
        intent.putExtra("meshAddress", groupAddress);

        startActivity( intent);
    }

    private void startGroupColorSetting() {
        Intent intent = new Intent(this,BltcGroupColorSettingActivity.class);
        intent.putExtra("meshAddress", groupAddress);

        // The member setting and RGBTW screens use the same request code, so onActivityResult
        // handles all their results in one place.
        startActivityForResult(intent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
    }
    /**
     * Request code shared by the color, member setting and RGBTW screens. Their results may ask
     * for the scene selection to be cleared and may return a brightness.
     */
    public static final int REQUEST_CODE_IS_DESLECT_GROUP_SCENE = 7010;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For any of those screens, the result may ask to clear the scene selection and may carry
        // a brightness. A brightness of -1 means none was returned, and the group and slider keep
        // their values. For example, Brightness 60 stores 60 in the group and moves the slider to
        // 60.
        if (requestCode == REQUEST_CODE_IS_DESLECT_GROUP_SCENE) {
            if (data.getBooleanExtra("groups setting color deselect scene", false)) {
                deSelectScene();
            }

            int brightness = data.getIntExtra("Brightness", -1);
            Log.d("HUA", "onResume brightness: " + brightness);

            if (brightness != -1) {
                group.brightness = brightness;
                groupBrightness.setBrightness(brightness);
            }
        }
    }

    private void getGroupMembers() {
        BltcGroup group =
                BltcGroups.getInstance().getByMeshAddress(groupAddress);
        List<String> memberNames = new ArrayList<String>();
        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);
            memberNames.add(light.name);
        }
    }

    /**
     * 打開 關閉 燈(member)， 會把current scene清除掉
     * @param position 確定是哪一颗 light
     */
    private void memberLightToggleOnOff(int position) {
        // Only members reported ON or OFF get a command, sent to the member's own address to flip
        // its state. An OFFLINE member gets nothing, yet the scene selection is still cleared.
        BltcLight light =
                group.getMemberLight(position);
        if(light.status == ConnectionStatus.ON) {
            BltcMeshCommand.getInstance().setOn(light.meshAddress, false);
        }else if(light.status == ConnectionStatus.OFF) {
            BltcMeshCommand.getInstance().setOn(light.meshAddress, true);
        }
        deSelectScene();
    }

    /**
     * 移除監聽
     * {@link BltcMeshCommand#scene_removeGetSceneListener(BltcMeshCommand.Scene_GetSceneListener)}
     *
     * @param getSceneListener
     */
    private void removeGetSceneListener(
            final BltcMeshCommand.Scene_GetSceneListener getSceneListener) {
        // The removal runs on AsyncTask's shared background executor, so this method returns
        // before the listener has been removed.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                BltcMeshCommand.getInstance().scene_removeGetSceneListener(getSceneListener);
            };
        });
    }

    /**
     * 如果在進入成員燈的設定功能畫面的時候，該成員燈是離線的，
     * 就直接呼叫 {@link #startMemberSettingActivity} 進入成員燈的設定畫面
     *
     * <br>
     * 編輯場景時，如果有抓到成員燈的 scene 就把light 裡的值給更新為 scene 裡面對應到的值
     * 否則查詢該 member 現行的狀態並更新
     *
     * @param position 點到的該灯的 index
     * @see BltcGroupSettingActivity#startMemberSettingActivity(int)
     */
    private void memberLightSetting(int position) {
        // Each path closes the busy dialog before opening the member screen. Offline members go
        // straight on, and so do calls in scene edit mode when no app scene is found. In edit
        // mode, an online member is first asked for its stored scene, and those values replace its
        // cached state. Outside edit mode, the member's live status is queried instead. A failed
        // read still opens the member screen with the cached values. Both runnables are run
        // directly on the calling thread, not through MeshCmdQueue.
        int memberAddress =
                group.getMemberAddr(position);

        // 顯示忙碌對話窗，進入下一頁前關閉
        final BltcBusyDialog dialogBusy = new BltcBusyDialog(this);
        dialogBusy.show();

        if (isEditingScene()) {
            String selectedSceneName = sceneFunctionBar.getSelectedName();
            // In edit mode, the scene bar's selected name picks the app scene whose stored values
            // the member screen should show.
            BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, selectedSceneName);
            if (appScene == null) {
                if(dialogBusy.isShowing()) dialogBusy.dismiss();

                startMemberSettingActivity(memberAddress);
            } else {
                BltcLight light = BltcLights.getInstance().
                        getByMeshAddress(memberAddress);
                // 該燈是離線的
                if(light.status.equals(
                        ConnectionStatus.OFFLINE)){
                    if(dialogBusy.isShowing()) dialogBusy.dismiss();

                    startMemberSettingActivity(memberAddress);
                } else {
                    // The group's app scene id is turned into the scene id that the member light
                    // stores, which is the id GetSceneRunnable asks for.
                    int sceneId = BltcSceneController.getSceneId(group.meshAddress,
                            appScene.id);
                    GetSceneRunnable runnable =
                            new GetSceneRunnable(memberAddress, sceneId,
                                    new GetSceneRunnable.GetSceneDoneCallback() {
                                @Override
                                public void getSceneSuccess(int meshAddr,
                                                            BltcScene mBltcScene) {
                                    BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
                                    if(light != null) {
                                        // update status
                                        light.color = mBltcScene.color;
                                        light.colorTemperature = mBltcScene.colorTemperature;
                                        light.cycleTime = mBltcScene.cycleTime;
                                        light.mode = mBltcScene.mode;
                                        light.brightness = mBltcScene.brightness;
                                    }

                                    if (dialogBusy != null) {
                                        if (dialogBusy.isShowing()) {
                                            dialogBusy.dismiss();
                                        }
                                    }
                                    startMemberSettingActivity(meshAddr);
                                }
                                @Override
                                public void getSceneFail(int meshAddr, int sceneId) {
                                    if (dialogBusy != null) {
                                        if (dialogBusy.isShowing()) {
                                            dialogBusy.dismiss();
                                        }
                                    }
                                    startMemberSettingActivity(meshAddr);
                                }
                            });
                    runnable.run();
                }
            }
        } else {
            BltcLight light = BltcLights.getInstance().
                    getByMeshAddress(memberAddress);
            // Outside scene editing, an offline member cannot answer a status query, so its cached
            // values are shown as they are.
            if(light.status.equals(
                    ConnectionStatus.OFFLINE)){
                if(dialogBusy.isShowing()) dialogBusy.dismiss();

                startMemberSettingActivity(memberAddress);
            } else {
                QueryStatusRunnable runnable =
                        new QueryStatusRunnable(memberAddress,
                                new QueryStatusRunnable.QueryStatusCallback() {
                                    @Override
                                    public void getStatusSuccess(int meshAddr, int
                                            color, int colorTemperature, int cycleTime, byte mode, int brightness,
                                            byte workingMode) {
                                        BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
                                        if(light != null) {
                                            BltcDebug.DbgLog(TAG, "update member status");
                                            // The reply replaces all cached fields at once through
                                            // updateStatus, so the member screen opens with the
                                            // light's live color, temperature, mode, brightness
                                            // and working mode.
                                            light.updateStatus(color, colorTemperature, cycleTime,
                                                    mode, brightness, workingMode);
                                        }

                                        if (dialogBusy != null) {
                                            if (dialogBusy.isShowing()) {
                                                dialogBusy.dismiss();
                                            }
                                        }
                                        startMemberSettingActivity(meshAddr);
                                    }

                                    @Override
                                    public void getStatusFail(int meshAddr) {

                                        if (dialogBusy != null) {
                                            if (dialogBusy.isShowing()) {
                                                dialogBusy.dismiss();
                                            }
                                        }
                                        startMemberSettingActivity(meshAddr);
                                    }
                                });
                runnable.run();
            }

        }
    }

    /**
     * 進入設定該成員燈的畫面
     * 把該成員燈的mesh 傳到下一個設定畫面
     * @param meshAddress 該成員燈的mesh
     */
    private void startMemberSettingActivity(int meshAddress) {
        // The member's type picks the screen. The two Triac types, Strip and the three WN types go
        // to the triac screen, RGBTW goes to the five-channel screen, and all other types go to
        // the general member screen. Each screen gets the member address and reports back through
        // the shared request code.
        BltcLight light = BltcLights.getInstance().
                getByMeshAddress(meshAddress);
        Intent deviceIntent;
        if (light.type == BltcLight.LightType.Triac0_10V ||
                light.type == BltcLight.LightType.Triac1_10V||
                light.type == BltcLight.LightType.Strip ||
                light.type == BltcLight.LightType.WN198 ||
                light.type == BltcLight.LightType.WN196 ||
                light.type == BltcLight.LightType.WN196_Out) {
            deviceIntent = new Intent(this,
                    TriacMemberSettingActivity.class);
        } else if (light.type == BltcLight.LightType.RGBTW) {
            deviceIntent = new Intent(this,
                    FiveChannelMemberSettingActivity.class);
        } else {
            deviceIntent = new Intent(this,
                    BltcGroupMemberSettingActivity.class);
        }
        deviceIntent.putExtra("meshAddress", meshAddress);
        startActivityForResult(deviceIntent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
    }

    private void memberLightRemove(final int position) {

        // The light is captured now, but the removal runs only after the user confirms one of the
        // two warnings. Cancelling leaves the group, the database and the light untouched.
        final BltcLight light = group.getMemberLight(position);
        Runnable removeRunnable = new Runnable() {
            @Override
            public void run() {
                // The member address is read again through the same position at confirm time, and
                // that address is what the database removal uses.
                int meshAddress = group.getMemberAddr(position);
                DatabaseController.getInstance().removeMember(
                        group.meshAddress, meshAddress);

                // Drops the member's local copy of every scene belonging to this group. Scene ids
                // are derived per group, so each group app scene maps to one id on the light.
                for (BltcAppScene appScene : group.appScenes) {
                    int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
                    BltcScene scene = BltcSceneController.getScene(light.meshAddress, sceneId);
                    light.scenes.remove(scene);
                }

                BltcTimers timers = BltcTimers.getInstance();
                // Schedule sets on the member that came from this group's timers match on the
                // converted member schedule name and on alarmIdStart. They are collected in a
                // separate list and removed afterwards, so light.scheduleSets is not changed while
                // the loop over it is still running.
                for (int i = 0; i < timers.size(); i ++) {
                    BltcTimers.BltcTimer timer = timers.getTimer(i);
                    if (timer.targetMeshAddr == group.meshAddress) {
                        String scheduleSetName =
                                BltcScheduleSetController.getInstance().converToGroupMemberScheduleName(timer.name);
                        ArrayList<BltcScheduleSet> scheduleSets = new ArrayList<BltcScheduleSet>();
                        for (BltcScheduleSet scheduleSet : light.scheduleSets) {
                            if ((scheduleSet.name.equals(scheduleSetName)) &&
                                    (scheduleSet.alarmIdStart == timer.alarmIdStart)) {
                                scheduleSets.add(scheduleSet);
                            }
                        }
                        for (BltcScheduleSet scheduleSet : scheduleSets) {
                            light.scheduleSets.remove(scheduleSet);
                        }
                    }
                }

                // The member leaves the group and is told over the mesh to drop the group address
                // only after its scenes and schedule sets are cleaned up locally.
                group.removeMemberAddr(light.meshAddress);
                BltcMeshCommand.getInstance().delGroup(light.meshAddress, group.meshAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is reset with the changed group on the UI thread, because
                        // the removal runnable is started from a dialog callback.
                        adapter.setGroup(group);
                    }
                });

                // When the last member leaves, the group's scenes, timers and schedule sets are
                // cleared, and the scene bar is rebuilt, which also hides its add entry.
                if (group.getMemberSize() <= 0) {
                    group.removeAllScene();
                    group.removeAllTimerAndScheduleSet();
                    updateSceneFunctionBar();
                }
            }
        };
        // An offline member gets the offline warning, which can still go ahead with the removal.
        // An online member gets the normal confirmation naming both the light and the group.
        if (light.status == ConnectionStatus.OFFLINE) {
            BltcUtil.showOffLineWarning(this, light.name, removeRunnable, null);
        } else {
            showRemoveMemberWarning(light, removeRunnable, null);
        }
    }

    private void showRemoveMemberWarning(final   BltcLight light,
                                         final Runnable go,
                                         final Runnable noGo) {
        if(!isShowing){
            return;
        }
        final BltcDialogConfirm dialogConfirm =
                new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.group_remove_member_title));
        // The message template takes the light name first and the group name second.
        dialogConfirm.setMessage(
                String.format(getString(R.string.group_remove_member_message) ,
                        light.name, group.name) );
        dialogConfirm.setButtonName(
                getString(R.string.button_confirm),
                getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(
                new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        if (go != null) {
                            go.run();
                        }
                    }
                    @Override
                    public void onNegativeButtonClick(View view) {
                        if (noGo != null) {
                            noGo.run();
                        }
                    }
                });
        dialogConfirm.show();
    }

    /**
     * results of scene name check
     *
     * @see BltcGroupSettingActivity#checkSceneName(String)
     */
    private static final String SCENE_NAME_OK = "scene name is ok";
    /**
     * checkSceneName returns one of these four strings, and the dialog listeners compare them with
     * equals. They are never shown to the user, so only their distinct values matter.
     */
    private static final String SCENE_NAME_EMPTY = "scene name empty";
    private static final String SCENE_NAME_DULPLICATE = "scene name duplicate";
    private static final String SCENE_NAME_SPACE_AT_START = "space at start";

    /**
     * set up gui to listen scene event
     */
    private void initSceneUI() {
        // The two-button bar starts invisible, which puts the screen in normal mode. Its first
        // listener is the add-scene one, and onSceneClick and onSceneLongClick install the right
        // listener again before each use.
        twoButtonBar = (BltcTwoButtonBar)
                findViewById(R.id.group_setting_two_button_bar);
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        twoButtonBar.setOnTwoButtonClickListener(
                onTwoButtonClickListenerForAddScene);

        sceneFunctionBar = (BltcSceneFunctionBar)
                findViewById(R.id.group_setting_scene_bar);
        // The scene bar is visible from the start. Its add entry is then shown or hidden by
        // checkShowAddScenee according to whether the group has members.
        sceneFunctionBar.setVisibility(View.VISIBLE);
        sceneFunctionBar.setOnSceneClickListener(
                onSceneClickListener);

        BltcDebug.DbgLog(TAG, "initSceneUI,updateSceneFunctionBar");
        updateSceneFunctionBar();

        // This dialog will be used later. Initial it here.
        dialogEditSceneName = new BltcDialogInputText(this);
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);
    }

    /**
     * 把群組的 app scene 名字更新到 scene bar
     */
    private void updateSceneFunctionBar() {
        // Reads group.appScenes and fills the bar on the UI thread, so it can be called from mesh
        // callbacks. The add-entry visibility check is posted separately right after.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> names = new ArrayList<String>();
                for (BltcAppScene appScene : group.appScenes) {
                    names.add(appScene.name);
                }
                sceneFunctionBar.setSceneNames(names);
                try {
                    BltcDebug.DbgLog(TAG,
                            "updateSceneFunctionBar,names[0]=" + (names.size() == 0 ? "null" : names.get(0)));
                } catch (Exception e) {
                    BltcDebug.DbgLog(TAG, e.toString());
                }
            }
        });
        checkShowAddScenee();
    }

    /**
     * 在 AppScene(My Scene)加scene
     */
    private void addGroupScene(String sceneName) {
        // A free app scene id from the controller becomes the new scene's id. The scene is
        // registered in memory first. UpdateGroupSceneHelper then records each member's current
        // state under it and saves to the database once every member is done.
        int sceneId = BltcSceneController.getFreeAppSceneId(group.meshAddress);

        BltcAppScene appScene = new BltcAppScene(sceneName, sceneId);

        BltcSceneController.setAppScene(group.meshAddress, appScene);

        UpdateGroupSceneHelper helper =
                new UpdateGroupSceneHelper(group, appScene);
        helper.go();
    }

    /**
     * Modify an AppScene and add scene to all members
     */
    private void modifyGroupScene() {
        // Looks the scene up under the name it had when editing began, then re-records every
        // member's current state under the same app scene id. Example: editing Evening and
        // renaming it to Night calls modifySceneName with Evening and Night before the helper
        // runs.
        BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, editingSceneName);
        if (appScene == null) {
            Log.d(TAG, "Can't get AppScene " + editingSceneName);
            return;
        }

        // newSceneName is null unless the rename dialog accepted a name. An edit without a rename,
        // or with the same name, therefore keeps the old name.
        if ((newSceneName != null) && (!newSceneName.equals(editingSceneName))) {
            BltcSceneController.modifySceneName(group.meshAddress, editingSceneName, newSceneName);
        }

        UpdateGroupSceneHelper helper =
                new UpdateGroupSceneHelper(group, appScene);
        helper.go();
    }

    /**
     * remove app scene and all scenes of members, then update db
     */
    private void removeAppSceneAndScene() {
        // In edit mode the name the scene was opened under for editing serves as the key for the
        // app scene.
        String sceneName = editingSceneName;
        BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, sceneName);
        int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);

        BltcDebug.DbgLog(TAG, "removeAppSceneAndScene, appScene="+appScene.name + ",appScene.id="+appScene.id + ",sceneId="+sceneId);


        // remove all scenes of members
        for (int i = 0; i < group.getMemberSize(); i++) {
            // Each member is told to drop the scene even when no local copy is found, which is
            // only logged. An exception for one member is caught, so the remaining members are
            // still processed.
            int meshAddr = group.getMemberAddr(i);
            try {
                BltcScene scene = BltcSceneController.getScene(meshAddr, sceneId);
                if (scene == null) {
                    BltcDebug.DbgLog(TAG, "removeAppSceneAndScene, memberAddr="+meshAddr + ", got null scene");
                }
                BltcMeshCommand.getInstance().scene_Remove(meshAddr, sceneId);
            } catch (Exception e) {
                e.toString();
            }
        }

        // remove appScene and sceneId
        BltcSceneController.removeAppSceneAndScene(group.meshAddress, appScene);

        // update db
        DatabaseController.getInstance().removeAppSceneAndScene(group.meshAddress, appScene);
    }

    private void applyScene(String sceneName) {
        // An unknown name only logs and sends nothing. Otherwise one scene_Load to the group
        // address asks every member to load the scene stored under the derived id.
        BltcAppScene appScene = BltcSceneController.getAppScene(groupAddress, sceneName);
        if (appScene == null) {
            Log.d(TAG, "applyScene, can't get scene " + sceneName);
            return;
        }

        Log.d(TAG, "applyScene," + appScene.name);
        int sceneId = BltcSceneController.getSceneId(group.meshAddress,
                appScene.id);
        if (sceneId == -1010) {
            Log.d(TAG, "applyScene, get sceneId fail");
        }
        BltcMeshCommand.getInstance().scene_Load(group.meshAddress, sceneId);
    }

    /**
     * if there is less than 5 app scenes in group, then add scene,
     * otherwise show alert message
     */
    private void prepareAddScene() {
        // check scene size
        if (group.appScenes.size() < 5) {
            // A group holds at most 5 app scenes here. With 4, the name dialog opens pre-filled
            // with the default name for the next free id. With 5, a scene-full message naming the
            // group is shown.
            String name = BltcSceneController.getDefaultAppSceneName(
                    BltcSceneController.getFreeAppSceneId(group.meshAddress));
            showAddSceneNameDialog(name);
        } else {
            showMessageDialog(
                    getString(R.string.scene_full_title),
                    group.name + getString(R.string.scene_full_message));
        }
    }

    private void showMessageDialog(String title, String message) {
        if(!isShowing){
            return;
        }
        // The shared message dialog is reused for every warning. Title, text and listener are set
        // again on each call so nothing carries over from the previous message.
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(onMessageDialogClickListener);
        dialogMessage.show();
    }

    private BltcDialogMessage.OnButtonClickListener onMessageDialogClickListener =
            new BltcDialogMessage.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View view) {
                }
            };

    /**
     * 添加場景
     *
     * @param name
     */
    private void showAddSceneNameDialog(String name) {
        if(!isShowing){
            return;
        }
        // The add listener is installed on every call, because the same dialog object also serves
        // renaming with a different listener.
        dialogEditSceneName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditSceneName.setInputText(name);
        dialogEditSceneName.setButtonName(
                getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditSceneName.setOnButtonClickListener(onAddSceneNameDialogButtonClickLisener);
        dialogEditSceneName.show();
    }

    /**
     * 檢查場景名字：空白、重複、或以空格開頭
     */
    private String checkSceneName(String name) {
        // The checks run in a fixed order, and the first failing rule wins: empty, same as an
        // existing app scene name, then leading space. Example: " Party" with no scene of that
        // name returns SCENE_NAME_SPACE_AT_START. An existing name is reported as a duplicate even
        // if it also starts with a space. Only a leading plain space is rejected; trailing spaces
        // pass.
        if (name.length() < 1) {
            return SCENE_NAME_EMPTY;
        }
        if (isGroupSceneNameDuplicate(name)) {
            return SCENE_NAME_DULPLICATE;
        }
        if (name.charAt(0) == ' ') {
            return SCENE_NAME_SPACE_AT_START;
        }
        return SCENE_NAME_OK;
    }

    private boolean isGroupSceneNameDuplicate(String name) {
        // Comparison uses exact, case-sensitive equals, so Party and party count as different
        // names.
        for (int i = 0; i < group.appScenes.size(); i++) {
            if (group.appScenes.get(i).name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 偵測是否為編輯模式
     */
    private boolean isEditingScene() {
        // Add and edit modes both count as editing. showEditSceneUI makes the bar visible and
        // hideEditSceneUI makes it invisible again.
        return (twoButtonBar.getVisibility() == View.VISIBLE);
    }


    /**
     * 開啟允許使用者輸入場景名字的對話框，並改寫場景名字
     *
     * @see BltcGroupSettingActivity#onEditSceneNameDialogButtonClickLisener
     */
    private void showEditSceneNameDialog() {
        if(!isShowing){
            return;
        }
        dialogEditSceneName.setTitle(getString(R.string.scene_name_input_title));
        // The dialog is pre-filled with the label text, which in edit mode is the current name of
        // the scene being edited.
        dialogEditSceneName.setInputText(textName.getText().toString());
        dialogEditSceneName.setButtonName(getString(R.string.button_confirm),
                getString(R.string.button_cancel));
        dialogEditSceneName.setOnButtonClickListener(onEditSceneNameDialogButtonClickLisener);
        dialogEditSceneName.show();
    }

    /**
     * 如果在編輯場景的時候就不做任何事，
     * 不是在編輯狀態就清除 scene bar 的選取
     */
    private void deSelectScene() {
        // Called after every direct light change, such as slider moves, toggles and returned
        // settings, because the lights then no longer match the selected scene. In edit mode the
        // selection stays so the scene being edited remains marked.
        if (!isEditingScene()) {
            sceneFunctionBar.setSelectedName("");
        }
    }

    /**
     * get scene from any group member
     */
    private void getScenes() {
        // Uses the first reachable member found by getOnlineMemberLight. With none, only a log
        // line results.
        BltcLight light = getOnlineMemberLight();
        if (light != null) {
            getScenes(light);
        } else {
            BltcDebug.DbgLog(TAG, "getScenes, all members are disconnected");
        }
    }

    private BltcLight getOnlineMemberLight() {
        // get a light which is connectable for get scenes
        for (int i = 0; i < group.getMemberSize(); i++) {
            int memberAddr = group.getMemberAddr(i);
            BltcLight light = BltcLights.getInstance().getByMeshAddress(memberAddr);
            // Members are tried in group order, and the first whose status is not OFFLINE is
            // returned. ON and OFF both count as reachable.
            if (light.status != ConnectionStatus.OFFLINE) {
                return light;
            }
        }
        return null;
    }

    private void getScenes(final BltcLight light) {
        // A busy dialog covers the read. The callback accepts results only for the chosen light's
        // address and ignores scene lists from any other light.
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        // call backs for getting scenes
        GetScenesHelper.Callback cb = new GetScenesHelper.Callback() {
            @Override
            public void getScenes(int meshAddress, ArrayList<BltcScene> scenes) {
                if (meshAddress == light.meshAddress) {
                    syncGroupScene(scenes);
                    if (busyDialog != null) {
                        if (busyDialog.isShowing()) {
                            busyDialog.dismiss();
                        }
                    }
                }
            }
            @Override
            public void onFail(String msg) {
                Log.d(TAG, "getScenes of " + light.name +
                        ":" + light.meshAddress + " fail," + msg);
            }
        };
        GetScenesHelper helper = new GetScenesHelper(
                light.meshAddress, cb, group.meshAddress);
        helper.start();
    }

    private void syncGroupScene(ArrayList<BltcScene> scenes) {
        // Rebuilds the group's scenes from the member's list, then refreshes the bar on the UI
        // thread.
        BltcSceneController.syncGroupScene(group, scenes);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BltcDebug.DbgLog(TAG, "syncGroupScene,updateSceneFunctionBar");

                updateSceneFunctionBar();
            }
        });
    }

    /**
     * 向一顆在線的成員燈詢問群組的 scene map，並更新 SceneFunctionBar
     *
     * @see GetSceneMapRunnable
     */
    private void getSceneMap() {
        BltcLight light = getOnlineMemberLight();
        if (light != null) {
            getSceneMap(light);
        } else {
            BltcDebug.DbgLog(TAG, "can not get scenes, all members of "
                    + group.name + " are disconnected");
        }
    }

    private void getSceneMap(final BltcLight light) {
        GetSceneMapRunnable.GetSceneMapCallback getSceneMapCb =
                new GetSceneMapRunnable.GetSceneMapCallback() {
                    @Override
                    public void getSceneMapTableSuccess(int meshAddr, List<Integer> sceneIds) {
                        // The returned scene ids rebuild the group's app scene list before the bar
                        // is refreshed, so the bar shows only scenes the lights report.
                        BltcSceneController.syncGroupAppScene(group, sceneIds);
                        BltcDebug.DbgLog(TAG, "getSceneMapTableSuccess,updateSceneFunctionBar,mDevice=" + light.name+":"+light.meshAddress +
                                ",sceneids=" + Arrays.toString(sceneIds.toArray(new Integer[sceneIds.size()])) );

                        updateSceneFunctionBar();
                    }

                    @Override
                    public void getSceneMapTableFail(int meshAddr) {
                        BltcDebug.DbgLog(TAG, "getSceneMap fail, meshAddr="+meshAddr);
                    }
                };
        // only ask the scene table of this group
        boolean[] tableIndexes = new boolean[] {false, false, false};
        // Three scene tables exist, and only the one holding this group is requested. For example,
        // an index of 1 gives {false, true, false}.
        int i = BltcSceneController.getSceneTableIdx(groupAddress);
        tableIndexes[i] = true;

        GetSceneMapRunnable runnable =
                new GetSceneMapRunnable(light.meshAddress, tableIndexes, getSceneMapCb);
        // The request is queued on MeshCmdQueue, so its callback arrives later, after onCreate has
        // returned.
        MeshCmdQueue.getInstance().Offer(runnable);
    }

    private void checkShowAddScenee() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // The add-scene entry is hidden for a group with no members, since there would be no
        // lights to record a scene from.
        if (group.isMemberEmpty()) {
            sceneFunctionBar.setAddSceneVisibility(View.GONE);
        } else {
            sceneFunctionBar.setAddSceneVisibility(View.VISIBLE);
        }
            }
        });
    }

    private void showEditSceneUI(String name) {
        // The label shows the scene name, and the add-member and timer icons are hidden. The bar
        // is shown with Remove on the right, and showAddSceneUI relabels that button Cancel.
        textName.setText(name);
        imageGroupNameEdit.setVisibility(View.VISIBLE);
        imageAddNewMemberLight.setVisibility(View.INVISIBLE);
        imageTimer.setVisibility(View.INVISIBLE);
        twoButtonBar.setVisibility(View.VISIBLE);
        // Warning : Differetnt right button if scene name is in app scenes.
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
    }

    private void showAddSceneUI(String name) {
        showEditSceneUI(name);
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
    }

    private void hideEditSceneUI() {
        // Leaving edit mode clears editingSceneName and puts the group name back in the label.
        // Hiding the bar is what ends edit mode for isEditingScene.
        editingSceneName = "";
        textName.setText(group.name);
        imageGroupNameEdit.setVisibility(View.VISIBLE);
        imageAddNewMemberLight.setVisibility(View.VISIBLE);
        imageTimer.setVisibility(View.VISIBLE);
        twoButtonBar.setVisibility(View.INVISIBLE);
    }

    /**
     * 修改場景名字後點選確認，執行內容如下
     *
     * @see #checkSceneName
     */
    private BltcDialogInputText.OnButtonClickListener
            onEditSceneNameDialogButtonClickLisener =
            new BltcDialogInputText.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View view) {
                    // Cleared first, so a rejected name leaves no earlier rename behind for
                    // modifyGroupScene to apply.
                    newSceneName = null;
                    String name = dialogEditSceneName.getInputText().toString();
                    String result = checkSceneName(name);
                    if (result.equals(SCENE_NAME_OK)) {
                        newSceneName = name;
                            // An accepted name is only shown in the label and kept in
                            // newSceneName. It takes effect when the bar's left button runs
                            // modifyGroupScene.
                            showEditSceneUI(name);
                    } else if (result.equals(SCENE_NAME_EMPTY)) {
                        showMessageDialog(getString(R.string.scene_name_empty_title),
                                getString(R.string.scene_name_empty_message));
                    } else if (result.equals(SCENE_NAME_DULPLICATE)) {
                        showMessageDialog(getString(R.string.scene_name_duplicate_title),
                                getString(R.string.scene_name_duplicate_message));
                    } else if (result.equals(SCENE_NAME_SPACE_AT_START)) {
                        showMessageDialog(getString(R.string.scene_name_illegal_title),
                                getString(R.string.scene_name_illegal_message));
                    }
                    // The dialog closes on every outcome. A rejected name shows a message instead,
                    // and the user must reopen the dialog through the edit icon.
                    dialogEditSceneName.dismiss();
                }
                @Override
                public void onNegativeButtonClick(View view) {
                    dialogEditSceneName.dismiss();
                }
            };

    /**
     * 當寫入場景名字後點選確認，執行內容如下
     *
     * @see BltcGroupSettingActivity#onAddSceneNameDialogButtonClickLisener
     * {@link BltcDialogInputText.OnButtonClickListener#onPositiveButtonClick(View)}
     *
     * @see #checkSceneName
     */
    private BltcDialogInputText.OnButtonClickListener
            onAddSceneNameDialogButtonClickLisener =
            new BltcDialogInputText.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View view) {
                    // An accepted name only switches to add mode with that name in the label. The
                    // scene itself is created when the bar's left button runs addGroupScene.
                    String name = dialogEditSceneName.getInputText().toString();
                    String result = checkSceneName(name);
                    if (result.equals(SCENE_NAME_OK)) {
                        // add a default new scene
                        showAddSceneUI(name);
                    } else if (result.equals(SCENE_NAME_EMPTY)) {
                        showMessageDialog(getString(R.string.scene_name_empty_title),
                                getString(R.string.scene_name_empty_message));
                    } else if (result.equals(SCENE_NAME_DULPLICATE)) {
                        showMessageDialog(getString(R.string.scene_name_duplicate_title),
                                getString(R.string.scene_name_duplicate_message));
                    } else if (result.equals(SCENE_NAME_SPACE_AT_START)) {
                        showMessageDialog(getString(R.string.scene_name_illegal_title),
                                getString(R.string.scene_name_illegal_message));
                    }
                    dialogEditSceneName.dismiss();
                }
                @Override
                public void onNegativeButtonClick(View view) {
                    dialogEditSceneName.dismiss();
                }
            };

    /**
     * called when click top right button(modify, cancel)
     *
     * {@link BltcTwoButtonBar.OnTwoButtonClickListener#clickLeft()}
     * {@link BltcTwoButtonBar.OnTwoButtonClickListener#clickRight()}
     *
     * @see #modifyGroupScene()
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener
            onTwoButtonClickListenerForEditNightScene =
            new BltcTwoButtonBar.OnTwoButtonClickListener() {
                @Override
                public void clickLeft() {
                    // Like the other bars: if getOffLineMember finds an offline member, the user
                    // is warned with its name first, and saving runs only if they go ahead.
                    final Runnable goModifyScene = new Runnable() {
                        @Override
                        public void run() {
                            final String sceneName = textName.getText().toString();
                            modifyGroupScene();
                            hideEditSceneUI();
                            updateSceneFunctionBar();
                        }
                    };
                    BltcLight offlineMember =
                            BltcGroups.getOffLineMember(group);
                    if (offlineMember != null) {
                        BltcUtil.showOffLineWarning(
                                BltcGroupSettingActivity.this,
                                offlineMember.name, goModifyScene, null);
                    } else {
                        goModifyScene.run();
                    }
                }

                @Override
                public void clickRight() {
                    // Cancelling also passes through the offline warning. Declining the warning
                    // keeps edit mode open.
                    final Runnable goCancel = new Runnable() {
                        @Override
                        public void run() {
                            hideEditSceneUI();
                        }
                    };
                    BltcLight offlineMember =
                            BltcGroups.getOffLineMember(group);
                    if (offlineMember != null) {
                        BltcUtil.showOffLineWarning(
                                BltcGroupSettingActivity.this,
                                offlineMember.name, goCancel, null);
                    } else {
                        goCancel.run();
                    }
                }
            };

    /**
     * called when click top right button(modify, remove scene)
     *
     * {@link BltcTwoButtonBar.OnTwoButtonClickListener#clickLeft()}
     * {@link BltcTwoButtonBar.OnTwoButtonClickListener#clickRight()}
     *
     * @see #removeAppSceneAndScene()
     * @see #modifyGroupScene()
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener
            onTwoButtonClickListenerForEditScene =
            new BltcTwoButtonBar.OnTwoButtonClickListener() {
                @Override
                public void clickLeft() {
                    // Save path: re-record the members, leave edit mode, then refresh the bar so a
                    // rename shows up.
                    final Runnable goModifyScene = new Runnable() {
                        @Override
                        public void run() {
                            final String sceneName = textName.getText().toString();
                            modifyGroupScene();
                            hideEditSceneUI();
                            updateSceneFunctionBar();
                        }
                    };
                    BltcLight offlineMember =
                            BltcGroups.getOffLineMember(group);
                    if (offlineMember != null) {
                        BltcUtil.showOffLineWarning(
                                BltcGroupSettingActivity.this,
                                offlineMember.name, goModifyScene, null);
                    } else {
                        goModifyScene.run();
                    }
                }

                @Override
                public void clickRight() {
                    // Remove path: drop the app scene and every member's copy of it, leave edit
                    // mode, and refresh the bar. An offline member triggers the warning first.
                    final Runnable goRemoveScene = new Runnable() {
                        @Override
                        public void run() {
                            removeAppSceneAndScene();
                            hideEditSceneUI();
                            updateSceneFunctionBar();
                        }
                    };
                    BltcLight offlineMember =
                            BltcGroups.getOffLineMember(group);
                    if (offlineMember != null) {
                        BltcUtil.showOffLineWarning(
                                BltcGroupSettingActivity.this,
                                offlineMember.name, goRemoveScene, null);
                    } else {
                        goRemoveScene.run();
                    }
                }
            };

    /**
     * {@link BltcTwoButtonBar.OnTwoButtonClickListener#clickLeft()}
     * {@link BltcTwoButtonBar.OnTwoButtonClickListener#clickRight()}
     *
     * @see #onTwoButtonClickListenerForEditScene
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener
            onTwoButtonClickListenerForAddScene =
            new BltcTwoButtonBar.OnTwoButtonClickListener() {
                @Override
                public void clickLeft() {
                    final Runnable goAddScene = new Runnable() {
                        @Override
                        public void run() {
                            // The new name is read from the label, where showAddSceneUI put it,
                            // before hideEditSceneUI puts the group name back. The scene is
                            // created, selected in the bar and the bar refreshed before edit mode
                            // ends.
                            final String sceneName = textName.getText().toString();
                            addGroupScene(sceneName);
                            sceneFunctionBar.setSelectedName(sceneName);
                            updateSceneFunctionBar();
                            hideEditSceneUI();
                        }
                    };
                    BltcLight offlineMember =
                            BltcGroups.getOffLineMember(group);
                    if (offlineMember != null) {
                        BltcUtil.showOffLineWarning(
                                BltcGroupSettingActivity.this,
                                offlineMember.name, goAddScene, noGo);
                    } else {
                        goAddScene.run();
                    }
                }

                // Leaves add mode without creating anything and clears the bar's selection. As a
                // field of this listener it is created together with it, so it exists before any
                // click.
                final Runnable noGo = new Runnable() {
                    @Override
                    public void run() {
                        hideEditSceneUI();
                        updateSceneFunctionBar();
                        sceneFunctionBar.setSelectedName(null);
                        updateSceneFunctionBar();
                    }
                };
                @Override
                public void clickRight() {
                    noGo.run();
                }
            };

    /**
     * sceneClickListener{@link #onSceneClickListener}
     *
     * @see BltcSceneFunctionBar.OnSceneClickListener#onSceneClick(String)
     * @see BltcSceneFunctionBar.OnSceneClickListener#onSceneLongClick(String)
     */
    private BltcSceneFunctionBar.OnSceneClickListener
            onSceneClickListener = new BltcSceneFunctionBar.OnSceneClickListener() {
        @Override
        public void onSceneClick(String name) {
            // Scene taps are ignored while adding or editing, so the scene under edit cannot be
            // swapped or loaded over.
            if (isEditingScene()) return;

            // Add scene
            if (name.equals("bltc_scenebar_add_scene")) {
                twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
                prepareAddScene();
            } else {
                // Any other name loads that scene on the group and marks it selected in the bar.
                applyScene(name);
                sceneFunctionBar.setSelectedName(name);
                updateSceneFunctionBar();
            }
        }

        @Override
        public void onSceneLongClick(String name) {
            // Long presses are ignored during editing and on the add entry. Otherwise edit mode
            // starts: the edit listener is installed, the scene is loaded so the lights show it,
            // the edit UI appears, and the name is recorded for modify and remove.
            if (isEditingScene() || name.equals("bltc_scenebar_add_scene")){
                return;
            }

            twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditScene);
            applyScene(name);
            showEditSceneUI(name);
            editingSceneName = name;
            sceneFunctionBar.setSelectedName(name);
            updateSceneFunctionBar();
        }
    };

    private void initMotorProgressAndRgbtw() {
        ConstraintLayout angleFrame = (ConstraintLayout) findViewById(R.id.layout_group_motor_progress);
        buttonRgbtw = (Button)findViewById(R.id.button_rgbtw);
        buttonRgbtw.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   startGroupRgbTw();
               }
        });
        motorSeekBar.init(angleFrame);
        // The motor bar starts at the group's stored motor position. User moves arrive in
        // onMotorChangeListener.
        motorSeekBar.setMotorProgress(group.motorX);
        motorSeekBar.setOnAngleChangeListener(onMotorChangeListener);
        motorSeekBar.setVisibility(View.VISIBLE);
        // The RGBTW button opens the group's five-channel screen, which reports back through the
        // shared request code.
        buttonRgbtw.setVisibility(View.VISIBLE);
    }

    /**
     * {@link MotorSeekBar.OnMotorChangeListener#onProgressChange}
     */
    private MotorSeekBar.OnMotorChangeListener onMotorChangeListener =
            new MotorSeekBar.OnMotorChangeListener() {
                @Override
                public void onProgressChange(MotorSeekBar angleSeekBar,
                                             int progress,
                                             int progressMini, int progressMax,
                                             boolean fromUser) {
                    BltcDebug.DbgLog(TAG, "motor current progress " + progress);
                    // Only user moves send commands. The progress is clamped to the
                    // MOTOR_MAX_VALUE resource, so with a maximum of 100 a progress of 120 is sent
                    // and stored as 100. The value goes to the group address and is copied into
                    // each member's cached motorX.
                    if (fromUser) {
                        int max = BltcUtil.getIntegerResource(R.integer.MOTOR_MAX_VALUE);
                        if (progress > max) {
                            progress = max;
                        }
                        BltcDebug.DbgLog(TAG, "set motor cmd, progress=" + progress);
                        BltcMeshCommand.getInstance().
                                setMotor(groupAddress, progress);

                        group.motorX = progress;
                        for (int i = 0; i < group.getMemberSize(); i++) {
                            BltcLight light = group.getMemberLight(i);
                            light.motorX = group.motorX;
                        }
                    }
                }
            };

    /**
     * 開啟群組 RGBTW 的設定畫面
     */
    private void startGroupRgbTw() {
        // The five-channel screen gets the group address, not a member's, so its settings apply to
        // the whole group.
        Intent deviceIntent = new Intent(this,
                FiveChannelSettingActivity.class);
        deviceIntent.putExtra("meshAddress", groupAddress);
        startActivityForResult(deviceIntent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
    }

    /**
     * 查詢每顆成員燈目前的狀態，寫成 scene 加到成員燈，全部完成後存到資料庫
     */
    private class UpdateGroupSceneHelper {
        /**
         * One entry per member address, false until that member's scene has been written. A member
         * listed twice counts once, because the map is keyed by address.
         */
        private final HashMap<Integer, Boolean> mapSceneDone = new HashMap<Integer, Boolean>();
        private BltcGroup mGroup;
        private BltcAppScene mAppScene;

        public UpdateGroupSceneHelper(BltcGroup group, BltcAppScene appScene) {
            mGroup = group;
            mAppScene = appScene;
            // The map is filled before any query is sent, so no callback can find it empty and
            // save early.
            for (int i = 0; i < mGroup.getMemberSize(); i++) {
                mapSceneDone.put(mGroup.getMemberAddr(i), false);
            }
        }

        public void go() {
            // Online members are queried through MeshCmdQueue and finish in its callbacks. Offline
            // members are recorded at once from their cached state. A failed query still records
            // the cached state, so updateScene runs for every member, and the last call triggers
            // the save.
            for (int i = 0; i < mGroup.getMemberSize(); i++) {
                int memberAddr = mGroup.getMemberAddr(i);
                BltcLight light = BltcLights.getInstance().getByMeshAddress(memberAddr);
                if (light.status != ConnectionStatus.OFFLINE) {
                    QueryStatusRunnable runnable = new QueryStatusRunnable(memberAddr,
                            new QueryStatusRunnable.QueryStatusCallback() {
                                @Override
                                public void getStatusSuccess(int meshAddr, int color, int colorTemperature,
                                                             int cycleTime, byte mode, int brightness,
                                                             byte workingMode) {
                                    int sceneId = BltcSceneController.getSceneId(mGroup.meshAddress,
                                            mAppScene.id);
                                    // The member is fetched again by the address in the reply, and
                                    // its cached state is refreshed before it is turned into a
                                    // scene.
                                    BltcLight member = BltcLights.getInstance().getByMeshAddress(meshAddr);
                                    member.updateStatus(color, colorTemperature, cycleTime, mode,
                                            brightness, workingMode);
                                    updateScene(member, sceneId);
                                }

                                @Override
                                public void getStatusFail(int meshAddr) {
                                    BltcLight member = BltcLights.getInstance().getByMeshAddress(meshAddr);
                                    Log.d(TAG, "UpdateGroupSceneHelper " + mAppScene.name
                                            + ", Query status of member " + member.name + " fail");
                                    int sceneId = BltcSceneController.getSceneId(mGroup.meshAddress,
                                            mAppScene.id);
                                    updateScene(member, sceneId);
                                }
                            });
                    MeshCmdQueue.getInstance().Offer(runnable);
                } else {
                    Log.d(TAG, "UpdateGroupSceneHelper " + mAppScene.name + ", member "
                            + light.name + " is off-line");
                    updateScene(light, BltcSceneController.getSceneId(mGroup.meshAddress, mAppScene.id));
                }
                BltcDebug.DbgLog(TAG, "UpdateGroupSceneHelper, query member status, members size="
                        + group.getMemberSize() + ",i=" + i);
            }
        }

        /**
         * The scene is built from the member's cached state and then adjusted by type. SC and RGB
         * members keep only whether the mode byte's top bit is set: SC mode 0x85 (133 after
         * masking) becomes -126 and 0x05 becomes 2. RGB mode 0x90 becomes -128 and 0x10 becomes 0.
         * RGBTW members get mode 3 and carry cw and ww in the color temperature and cycle time
         * fields.
         */
        private void updateScene(BltcLight member, int sceneId) {
            BltcDebug.DbgLog(TAG, "updateScene, member is " + member.name
                    + ",member.color=0x" + Integer.toHexString(member.color));
            BltcScene scene = new BltcScene();
            scene.id = sceneId;
            scene.brightness = member.brightness;
            scene.color = member.color;
            scene.colorTemperature = member.colorTemperature;
            scene.mode = member.mode;
            scene.cycleTime = member.cycleTime;
            if (member.type == BltcLight.LightType.SC) {
                if ((member.mode & 0xff) >= 128) {
                    scene.mode = -126;
                } else {
                    scene.mode = 2;
                }
            } else if (member.type == BltcLight.LightType.RGB) {
                if ((member.mode & 0xff) >= 128) {
                    scene.mode = -128;
                } else {
                    scene.mode = 0;
                }
            } else if (member.type == BltcLight.LightType.RGBTW) {
                scene.mode = 3;
                scene.colorTemperature = member.cw;
                scene.cycleTime = member.ww;
            }
            // motor working modes keep only the motor value, limited to the maximum
            if ((member.type == BltcLight.LightType.SC || member.type == BltcLight.LightType.CCT)
                    && member.workingMode >= 9 && member.workingMode <= 11) {
                if (member.type == BltcLight.LightType.SC) {
                    scene.mode = 5;
                } else if (member.type == BltcLight.LightType.CCT) {
                    scene.mode = 4;
                }
                int max = BltcUtil.getIntegerResource(R.integer.MOTOR_MAX_VALUE);
                // Only bits 16 to 23 of the color hold the motor value, and the other bits are
                // dropped. Example: color 0x00C81234 gives 200, and with a maximum of 150 the
                // stored color becomes 0x00960000.
                int motorValue = member.color >> 16 & 0xff;
                scene.color = ((motorValue < max ? motorValue : max) & 0xff) << 16;
            }
            // The scene is stored locally and sent to the member's own address before the member
            // is marked done.
            BltcSceneController.setScene(member.meshAddress, scene);
            BltcMeshCommand.getInstance().scene_Add(member.meshAddress, scene.id, scene);
            Log.d(TAG, "UpdateGroupSceneHelper,scene add, MemberAddress=" + member.meshAddress
                    + ",member type=" + member.type.name() + ",appScene.id=" + mAppScene.id
                    + ",scene.id=" + scene.id + ",scene size=" + member.scenes.size()
                    + ",sceneMode=" + (int) scene.mode + ",sceneColor=0x" + Integer.toHexString(scene.color));
            mapSceneDone.put(member.meshAddress, true);
            checkSaveScene();
        }

        private void checkSaveScene() {
            // The database save waits until no member is still false. With three members, the
            // third updateScene call performs the save.
            if (mapSceneDone.containsValue(false)) {
                return;
            }
            DatabaseController.getInstance().saveAppSceneAndScene(group.meshAddress, mAppScene);
            BltcDebug.DbgLog(TAG, "UpdateGroupSceneHelper,save to database");
        }
    }

    /**
     * 把成員燈的item選項以 實體的燈泡，排骨選單，垃圾桶，當作可以做的操作
     *
     * @see BltcGroupSettingActivity#memberLightToggleOnOff(int)
     * @see BltcGroupSettingActivity#memberLightSetting(int)
     * @see BltcGroupSettingActivity#memberLightRemove(int)
     */
    private class OnGroupMemberClickListener implements View.OnClickListener {
        /**
         * Row position captured when the row view is bound. The handlers below use it to pick the
         * group member.
         */
        private int mPosition;

        public OnGroupMemberClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_item_light://點選light
                    Log.d(TAG, "click mDevice icon of item " +
                            Integer.toString(mPosition));
                    // Tapping the light icon toggles that member directly and clears the selected
                    // scene.
                    memberLightToggleOnOff(mPosition);
                    break;
                case R.id.image_item_menu://進入成員燈setting
                    memberLightSetting(mPosition);
                    break;
                case R.id.image_item_remove:// 點選垃圾桶
                    memberLightRemove(mPosition);
                    // The add-entry check runs right after the removal request, on the UI thread
                    // through checkShowAddScenee.
                    checkShowAddScenee();
                    break;
            }
        }
    }

    /**
     * 群組內可用的成員燈的清單
     * 並紀錄每個item是否顯示移除圖示
     */
    private class BltcGroupMemberListAdapter extends BaseAdapter {
        /**
         * Rows list only members that BltcLights.isNotAvailable does not reject.
         */
        private ArrayList<BltcLight> mMembers =
                new ArrayList<BltcLight>();
        private boolean[] isShowRemoveIcon;

        public BltcGroupMemberListAdapter(BltcGroup group) {
            for (int i = 0; i < group.getMemberSize(); i++) {
                BltcLight  light = group.getMemberLight(i);
                if (!BltcLights.getInstance().isNotAvailable(light)) {
                    mMembers.add(light);
                }
            }
            // The remove-icon flags are sized to the filtered rows at construction, and every row
            // starts with its menu icon showing.
            isShowRemoveIcon = new boolean[getCount()];
            Arrays.fill(isShowRemoveIcon, Boolean.FALSE);
        }

        @Override
        public int getCount() {
            return mMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return mMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the adapter has no stable ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BltcLight light = (BltcLight) getItem(position);
            View view = convertView;
            // A recycled view is reused, and only a missing one is inflated. Every field below is
            // rewritten on each bind.
            if (view == null) {
                view = getLayoutInflater().inflate(
                        R.layout.item_bltc_group_member, null);
            }

            ImageView       imageItemLight =
                    (ImageView) view.findViewById(R.id.image_item_light);
            int resource =
                    BltcLights.getInstance().getLightIconResourceId(
                            light, false);
            imageItemLight.setImageResource(resource);

            TextView        textItemName =
                    (TextView) view.findViewById(R.id.text_item_name);
            textItemName.setText(light.name);

            ImageView imageMenu =
                    (ImageView) view.findViewById(R.id.image_item_menu);
            RelativeLayout removeLayout =
                    (RelativeLayout) view.findViewById(R.id.layout_item_remove);
            ImageView imageRemove =
                    (ImageView) view.findViewById(R.id.image_item_remove);

            // A row shows either the menu icon or the remove area, never both, depending on its
            // flag.
            if (isShowRemoveIcon[position]) {
                imageMenu.setVisibility(View.GONE);
                removeLayout.setVisibility(View.VISIBLE);
            } else {
                imageMenu.setVisibility(View.VISIBLE);
                removeLayout.setVisibility(View.GONE);
            }

            // 點燈，排骨選單，垃圾桶都對應到 OnGroupMemberClickListener
            OnGroupMemberClickListener clikListener =
                    new OnGroupMemberClickListener(position);
            // 點擊使用者的那一顆點燈，快速開關
            imageItemLight.setOnClickListener(clikListener);
            // One listener instance serves all three icons of the row and tells them apart by view
            // id.
            imageMenu.setOnClickListener(clikListener);
            imageRemove.setOnClickListener(clikListener);

            return view;
        }

        public void setShowRemoveIcon(int position, boolean flag) {
            // The flag for that row changes and a redraw is requested, which shows or hides its
            // remove area.
            isShowRemoveIcon[position] = flag;
            notifyDataSetChanged();
        }


        @Override
        public void notifyDataSetChanged() {
            // Posted to the UI thread, so a redraw can be requested from callbacks on other
            // threads.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BltcGroupMemberListAdapter.super.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * List Item 橫向滑動事件，顯示或隱藏移除圖示
     */
    private class SwipeOnItemListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A fling counts as a horizontal swipe when its vertical travel is under 108 and its
         * horizontal speed is over 1500. Units are the pixels and pixels per second that
         * MotionEvent and the fling velocity report.
         */
        final static int DELTAIL_Y_THRESHOLD = 108;
        final static int VELOCITY_X_THRESHOLD = 1500;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
            if ((e1 == null) || (e2 == null)) {
                Log.d(TAG, "null event");
                return false;
            }
            // The list's on-screen position is subtracted from the start event's coordinates
            // before looking for the row under it.
            int[] location = new int[2];
            listMembers.getLocationOnScreen(location);
            View item = listMembers.findChildViewUnder(
                    e1.getX() - location[0],
                    e1.getY() - location[1]);
            // A fling that starts outside any row gives position -1 and is ignored by the check
            // below.
            int position = listMembers.getChildAdapterPosition(item);
            int deltaY = (int) (e1.getY() - e2.getY());
            if (Math.abs(deltaY) < DELTAIL_Y_THRESHOLD && position >= 0) {
                // get a horizontal fling
                if (Math.abs(velX) > VELOCITY_X_THRESHOLD) {
                    // Example: deltaY 40 with velX -2000 shows the remove icon, velX 2000 hides
                    // it, and velX 900 is not handled.
                    if (velX > 0) {
                        // from left to right
                        adapter.setShowRemoveIcon(position, false);
                        return true;
                    } else {
                        // from right to left
                        adapter.setShowRemoveIcon(position, true);
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

}
