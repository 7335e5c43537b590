/*
 * Shows the stored mesh groups in a three-column draggable grid; tapping a tile switches that
 * group on or off, and a long press opens the group's settings. onCreate wires the header icons
 * and builds the grid. showAddGroupHintOrList then shows either the grid or an add-group hint,
 * depending on whether any groups exist. While the screen is resumed, a handler refreshes the
 * adapter every two seconds until onPause clears isRefreshList. If the light service exists but is
 * not logged in, a busy dialog covers an auto-connect attempt for at most eight seconds. Edit mode
 * lets tiles be reordered until save or cancel, and the group list is saved when the activity is
 * destroyed.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcGroupsIconDraggableGridAdapter;
import tw.com.alvovik.light.model.DraggableGridAdapter;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class BltcGroupListActivity extends BaseActivity implements View.OnClickListener{
    private String TAG = "BltcGroupListActivity";
    private DraggableGridAdapter.OnItemClickListener onItemClickListener;
    private DraggableGridAdapter.OnItemLongClickListener onItemLongClickListener;
    private RecyclerView gridGroup;
    private BltcGroupsIconDraggableGridAdapter adapter;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    /**
     * Records the selected grid position; it is only written, through updateSelectedGroupPosition.
     */
    private int selectedGroupPosition = -1;
    private Handler mHandler;
    /**
     * Gates whether refreshListRunnable posts itself again; startRefreshList sets it and
     * stopRefreshList clears it.
     */
    private boolean isRefreshList;
    private ImageView imageBack, imageGroupAdd, imageGroupRemove, imageEdit, imageSave, imageCancel;
    private BltcGroups bltcGroups;
    private LinearLayout layoutAddGroupHint;

    public BltcGroupListActivity() {
        mHandler = new Handler();
        isRefreshList = true;

        // Resolves the tapped tile to a group by its display name in the shared BltcGroups
        // instance, flips the group's on flag, then sends that flipped value to the group's mesh
        // address. For example, a group that was on ends up with on false and receives
        // setOn(address, false).
        onItemClickListener = new DraggableGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                String itemName = adapter.getItemName(position);
                BltcGroup group = BltcGroups.getInstance().get(itemName);
                if(group.on){
                    group.on =false;
                }else{
                    group.on = true;
                }
                BltcMeshCommand.getInstance().setOn(group.meshAddress, group.on);
            }
        };

        // Resolves the pressed tile by name, the same way as a tap, and opens that group's
        // settings screen.
        onItemLongClickListener = new DraggableGridAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                String itemName = adapter.getItemName(position);
                BltcGroup group = BltcGroups.getInstance().get(itemName);
                startGroupSettingActivity(group);
            }
        };
    }

    /**
     * Only the group's mesh address is passed, under the settings activity's GROUP_ADDRESS key.
     */
    private void startGroupSettingActivity(BltcGroup group){
        Intent intent = new Intent(this, BltcGroupSettingV2Activity.class);
        intent.putExtra(BltcGroupSettingV2Activity.GROUP_ADDRESS, group.meshAddress);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_list);

        bltcGroups = BltcGroups.getInstance();

        imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        imageGroupAdd = findViewById(R.id.image_group_add);
        imageGroupAdd.setOnClickListener(this);

        imageGroupRemove = findViewById(R.id.image_group_remove);
        imageGroupRemove.setOnClickListener(this);

        imageEdit = findViewById(R.id.image_edit_light);
        imageEdit.setOnClickListener(this);

        imageSave = findViewById(R.id.image_save);
        imageSave.setOnClickListener(this);

        imageCancel = findViewById(R.id.image_cancel);
        imageCancel.setOnClickListener(this);

        // initGridView must run before showAddGroupHintOrList, which uses gridGroup and adapter.
        initGridView();

        layoutAddGroupHint = findViewById(R.id.layout_add_group_hint);
        layoutAddGroupHint.setOnClickListener(this);

        // Runs last because it needs layoutAddGroupHint as well as the grid and adapter created
        // above.
        showAddGroupHintOrList();
    }

    private void initGridView() {
        gridGroup = findViewById(R.id.list_group);
        // Three columns, scrolling vertically, not reversed.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);

        // drag & drop manager
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // A drag starts only after a 500 ms long press, never from a plain move. Can-drop checking
        // lets the adapter refuse targets, and alpha and scale of 1 draw the dragged tile at its
        // normal look.
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setLongPressTimeout(500);
        mRecyclerViewDragDropManager.setCheckCanDropEnabled(true);
        mRecyclerViewDragDropManager.setDragStartItemAnimationDuration(0);
        mRecyclerViewDragDropManager.setDraggingItemAlpha(1f);
        mRecyclerViewDragDropManager.setDraggingItemScale(1f);
        mRecyclerViewDragDropManager.setDraggingItemRotation(1f);

        adapter = new BltcGroupsIconDraggableGridAdapter(this);
        adapter.setOnItemClickListeners(onItemClickListener);
        adapter.setOnItemLongClickListener(onItemLongClickListener);

        DraggableItemAnimator animator = new DraggableItemAnimator();

        // The RecyclerView receives the wrapped adapter, while the field adapter stays the
        // unwrapped one used for names, notifications, refresh and save.
        RecyclerView.Adapter wrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(adapter);

        gridGroup.setLayoutManager(layoutManager);
        gridGroup.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        gridGroup.setItemAnimator(animator);

        // Attached after the layout manager, wrapped adapter and animator are set on the view.
        mRecyclerViewDragDropManager.attachRecyclerView(gridGroup);
    }

    /**
     * The first refresh is scheduled 2000 ms later, and refreshListRunnable then keeps re-posting
     * itself at the same interval while isRefreshList is true.
     */
    private void startRefreshList() {
        isRefreshList = true;
        mHandler.postDelayed(refreshListRunnable, 2000L);
    }

    /**
     * Only clears the flag, so a run already posted still executes once and then stops re-posting.
     */
    private void stopRefreshList() {
        isRefreshList = false;
    }

    public void showAddGroupHintOrList() {
        // With at least one group, the grid is shown and refreshed. With zero groups, only the
        // hint is shown and the adapter is not notified.
        if (bltcGroups.size() > 0) {
            gridGroup.setVisibility(View.VISIBLE);
            layoutAddGroupHint.setVisibility(View.GONE);
            adapter.notifyDataChanged();
        } else {
            gridGroup.setVisibility(View.GONE);
            layoutAddGroupHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showAddGroupHintOrList();
        startRefreshList();
        // Auto-connect starts only when a service instance exists and reports no login; a null
        // instance skips it.
        if (TelinkLightService.Instance() != null) {
            if (!TelinkLightService.Instance().isLogin()) {
                BltcDebug.DbgLog(TAG, "not login, launch autoConnect");
                handleAutoConnect();
            }
        }
    }

    /**
     * Starts the connect and shows a busy dialog. A local handler polls for login every 200 ms,
     * and an 8000 ms timeout closes the dialog. On login, the poll stops and the timeout is
     * removed. For example, a login at about 1.4 s ends the poll and cancels the timeout.
     */
    private void handleAutoConnect(){
        BltcGridLightListActivity.autoConnect();
        final BltcBusyDialog  dialogBusy = new BltcBusyDialog(this);
        dialogBusy.setMessage(getString(R.string.bluetooth_connecting));
        dialogBusy.show();

        final Handler handler = new Handler();
        final Runnable runnableBusyTimeOut = new Runnable() {
            @Override
            public void run() {
                dialogBusy.dismiss();
                // Also ends the login poll, so it does not outlive the timeout.
                handler.removeCallbacksAndMessages(null);
            }
        };
        handler.postDelayed(runnableBusyTimeOut, 8000L);

        Runnable autoConnectCheck = new Runnable() {
            @Override
            public void run() {
                // A successful check does not re-post itself, so removing only the timeout leaves
                // nothing pending on this handler.
                if(TelinkLightService.Instance().isLogin()){
                    dialogBusy.dismiss();
                    handler.removeCallbacks(runnableBusyTimeOut);
                }else{
                    handler.postDelayed(this, 200);
                }
            }
        };
        handler.postDelayed(autoConnectCheck, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Groups are saved only on destroy, not on pause.
        bltcGroups.save();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRefreshList();
    }

    private Runnable refreshListRunnable = new Runnable() {
        @Override
        public void run() {
            // Notifies the raw adapter, which the wrapped adapter forwards to the grid.
            adapter.notifyDataChanged();
            if(isRefreshList)
                mHandler.postDelayed(refreshListRunnable, 2000L);
        }
    };

    @Override
    public void onClick(View v) {
        // Both the add icon and the empty-list hint lead to startAddGroupActivity, so the group
        // limit is checked on either path.
        switch(v.getId()){
            case R.id.image_back:{
                onBackPressed();
                break;
            }
            case R.id.image_group_add:{
                startAddGroupActivity();
                break;
            }
            case R.id.image_group_remove:{
                startRemoveGroupActivity();
                break;
            }
            case R.id.image_edit_light:{
                setDraggable(true);
                break;
            }
            case R.id.image_save:{
                saveDragAndDrop();
                break;
            }
            // Leaves edit mode, then calls adapter.refresh before notifying; the save path calls
            // adapter.save instead.
            case R.id.image_cancel:{
                setDraggable(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.refresh();
                        adapter.notifyDataChanged();
                    }
                });
                break;
            }
            case R.id.layout_add_group_hint:{
                startAddGroupActivity();
                break;
            }
        }
    }

    /**
     * Switches the adapter's drag mode and the header icons together on the UI thread. In edit
     * mode, save is the only header icon made visible; otherwise add, remove, edit and back are
     * shown.
     */
    private void setDraggable(boolean draggable){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setDraggable(draggable);
                if(draggable){
                    imageGroupAdd.setVisibility(View.GONE);
                    imageGroupRemove.setVisibility(View.GONE);
                    imageEdit.setVisibility(View.GONE);
                    imageBack.setVisibility(View.GONE);
                    imageCancel.setVisibility(View.GONE);
                    imageSave.setVisibility(View.VISIBLE);
                }else{
                    imageGroupAdd.setVisibility(View.VISIBLE);
                    imageGroupRemove.setVisibility(View.VISIBLE);
                    imageEdit.setVisibility(View.VISIBLE);
                    imageBack.setVisibility(View.VISIBLE);
                    imageCancel.setVisibility(View.GONE);
                    imageSave.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Called from onClick on the UI thread, so runOnUiThread inside setDraggable runs at once,
     * before adapter.save.
     */
    private void saveDragAndDrop(){
        setDraggable(false);
        adapter.save();
    }

    /**
     * 顯示一個信息提示對話框
     */
    private void showMessageDialog(String StrPageMessage, String StrThisMessage) {
        // Returns without showing anything when the inherited isShowing flag is false. The button
        // listener has an empty body.
        if (!this.isShowing)
            return;
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(StrPageMessage);
        dialogMessage.setMessage(StrThisMessage);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {

            }
        });

        dialogMessage.show();
    }

    private void startAddGroupActivity() {
        // Allows at most 16 groups. At 16 or more, a dialog shows the message formatted with 16;
        // for example, with 15 groups the add screen opens.
        if (bltcGroups.size() >= 16) {
            showMessageDialog(
                    this.getString(R.string.group_full_title),
                    String.format(
                            this.getString(R.string.group_full_message),
                            16
                    )
            );
        } else {
            Intent i = new Intent(this, BltcGroupAddActivity.class);
            startActivity(i);
        }
    }

    private void startRemoveGroupActivity() {
        Intent i = new Intent(this, BltcGroupRemoveActivity.class);
        startActivity(i);
    }

    private void updateSelectedGroupPosition(int pos) {
        selectedGroupPosition = pos;
    }

    /**
     * Uses the literal extra key "meshAddress", whereas startGroupSettingActivity uses
     * BltcGroupSettingV2Activity.GROUP_ADDRESS.
     */
    private void startGroupSetting(BltcGroup group){
        Intent intent = new Intent(this, BltcGroupSettingV2Activity.class);
        intent.putExtra("meshAddress", group.meshAddress);
        startActivity(intent);
    }
}
