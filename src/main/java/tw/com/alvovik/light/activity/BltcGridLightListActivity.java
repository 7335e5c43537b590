/*
 * Shows the mesh's devices as a draggable three-column icon grid, keeps a Bluetooth mesh
 * connection alive and turns taps and long presses into on/off commands or per-type setting
 * screens. Lifecycle callbacks and Bluetooth state changes start auto connect through the static
 * autoConnect, which loads the mesh from the database and passes its name and password to
 * TelinkLightService after a one-second delay. While connecting, a busy dialog is shown and
 * guarded by timeout runnables posted on mHandlerDelay. Mesh events arrive through mEventListener
 * and BltcMeshCommand listeners: login dismisses the busy dialog and schedules time sync and a
 * one-shot data check, and logout marks every light offline and reconnects. Device state lives in
 * the BltcLights singleton, which refreshLightList reads on the UI thread to update the adapter.
 */
package tw.com.alvovik.light.activity;

import com.telink.bluetooth.light.LightAdapter;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.CheckDeviceDataHelper;
import tw.com.alvovik.light.MeshCommand.GetG8Runnable;
import tw.com.alvovik.light.MeshCommand.GetRelayConfigRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.MeshCommand.TriacSetModeRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLight.LightType;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcLightsIconDraggableGridAdapter;
import tw.com.alvovik.light.model.BltcRelayBox;
import tw.com.alvovik.light.model.BltcRelayBoxes;
import tw.com.alvovik.light.model.DraggableGridAdapter;
import tw.com.alvovik.light.model.Lights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.SelectAddLightModeDialog;

/**
 * Grid clicks arrive through the adapter listener interfaces, and toolbar icon clicks arrive
 * through View.OnClickListener. Position 0 of the grid is the "all devices" tile, and every other
 * position maps to a device by the MAC address the adapter returns as the item name.
 */
public class BltcGridLightListActivity extends BaseActivity
        implements View.OnClickListener, DraggableGridAdapter.OnItemLongClickListener, DraggableGridAdapter.OnItemClickListener {
    private static final String TAG = "BltcGridLightListActivity";
    /**
     * Request code matched in onRequestPermissionsResult, where a grant is only logged.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Passed as the "caller name" extra to the single-light and five-channel setting screens, and
     * used as the log tag in the static setEnableAutoConnect.
     */
    public static final String className = "BltcGridLightListActivity";
    /**
     * Evaluates to 101 and is shared by both add-light screens; returning from either re-registers
     * mEventListener, saves the list, marks all lights offline and reconnects.
     */
    public static final int START_ADD_NEW_LIGHT = 100 + 1;
    /**
     * The system setting screen returns RESULT_OK under this code to switch the grid into
     * drag-to-reorder mode.
     */
    private final int REQUEST_CODE_ORGANIZE_LAMP = 1000;
    /**
     * Extra key read from a setting screen's result intent; its value is the MAC address to
     * connect to directly.
     */
    public static final String EXTRA_NAME_CONNECT_MAC_ADDRESS = "The macAddress will be connected";
    /**
     * Shared by every setting screen launched for a result, so any of them can hand back a MAC
     * address for a direct connect.
     */
    public static final int REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS = 4010;

    /**
     * Carries one-shot delayed work: busy and MAC-connect timeouts, login follow-ups and short
     * flag resets. onPause and onDestroy clear it.
     */
    private Handler mHandlerDelay = new Handler();
    /**
     * Carries only autoRefreshListRunnable, so clearing it cannot drop connection timers.
     */
    private Handler mHandlerRefresh = new Handler();
    /**
     * Static because the static autoConnect posts its delayed connect here. Each onCreate replaces
     * it with a handler bound to the creating thread.
     */
    private static Handler autoConnectHandler;
    /**
     * Shared by all instances and set through setEnableAutoConnect; when false, the auto connect
     * paths return early and mEventListener ignores every event.
     */
    private static boolean enableAutoConnect = true;
    /**
     * On/off state of the "all" tile. Clicking the tile toggles it, refreshLightList recomputes it
     * and onLogout clears it.
     */
    private boolean allOn = true;
    /**
     * Loop flag for autoRefreshListRunnable. Clearing it stops the loop at the next run instead of
     * cancelling the pending post.
     */
    private boolean isAutoRefresh = false;
    /**
     * Set true three seconds after onResume and set false again in onPause.
     */
    private boolean isAddTheSameMeshLight = false;

    /**
     * Eight seconds, measured from startAutoConnectWithBusy to runnableBusyTimeOut.
     */
    protected static final int BUSY_TIME_OUT = 8 * 1000;
    /**
     * One-shot arm for CheckDeviceDataHelper: set in onCreate, consumed by the first login that
     * follows, and re-armed through setEnableCheckDeviceData.
     */
    private static boolean enableCheckDeviceData;

    private TextView mainTitle;
    private ImageView imageAddNewLight;
    private ImageView imageSave;
    private ImageView imageCancel;
    private ImageView imageTimer;
    private ImageView imageGroup;
    private ImageView imageMenu;
    private ImageView imageEdit;

    private BltcLightsIconDraggableGridAdapter adapter;
    private RecyclerView gridList;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;

    /**
     * Mesh address of the directly connected device recorded at login; set to 0 when none is known
     * and on logout.
     */
    private int connectMeshAddress;
    /**
     * Target of the latest direct connect, kept so onConnectToMacFail can name the device in its
     * error message.
     */
    private String macAddressForConnect;
    private BltcBusyDialog dialogBusy;
    private TelinkLightApplication mApplication;

   /**
    * Acts only on STATE_ON: it idles the service and starts autoConnect so the mesh reconnects
    * once Bluetooth comes back. A missing state extra defaults to 0 and matches no case.
    */
   private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "蓝牙开启");
                        TelinkLightService.Instance().idleMode(true);
                        autoConnect();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "蓝牙关闭");
                        break;
                }
            }
        }
    };

    /**
     * Refreshes the grid once a second while isAutoRefresh holds. When the flag is false, a
     * pending run returns without rescheduling, which ends the loop.
     */
    private Runnable autoRefreshListRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAutoRefresh ) {
                BltcDebug.DbgLog(TAG,"autoRefreshListRunnable");
                refreshLightList();
                mHandlerRefresh.postDelayed(autoRefreshListRunnable,1000);
            }
        }
    };
    /**
     * Cleared for one second after the "all" tile is toggled, so refreshLightList does not
     * overwrite the tile's new state before the devices report back.
     */
    private boolean isRefreshAllOn = true;

    /**
     * The first refresh runs 200 ms after start, and later refreshes run every 1000 ms.
     */
    private void startAutoRefreshLightList() {
        isAutoRefresh = true;
        mHandlerRefresh.postDelayed(autoRefreshListRunnable,200);
    }

    private void stopAutoRefreshLightList() {
        isAutoRefresh = false;
    }

    /**
     * Runs on the UI thread so handlers and mesh callbacks on other threads can call it. allOn
     * becomes true when at least one controllable device is ON; repeaters, sensors, remotes and
     * switches are skipped. Example: an RGB light that is ON plus a Motion sensor gives true,
     * while a lone Switch that is ON gives false.
     */
    private void refreshLightList(){
        runOnUiThread(new Runnable() {
            public void run() {
                if (isRefreshAllOn) {
                    BltcLights lights = BltcLights.getInstance();
                    boolean allon = false;
                    for (int i=0; i<lights.size(); i++) {
                        BltcLight.LightType m = lights.get(i).type;
                        if(m!=BltcLight.LightType.Repeater && m!=BltcLight.LightType.CO_TH  && m!=BltcLight.LightType.Motion
                                && m!=BltcLight.LightType.Remote && m!=BltcLight.LightType.Switch && m!=BltcLight.LightType.Remote18Key) {
                            if (lights.get(i).status == ConnectionStatus.ON) {
                                allon = true;
                            }
                        }
                    }
                    allOn = allon;
                    adapter.setAllOn(allOn);
                }
                // Updates the direct-connect highlight before notifyDataChanged, so a single
                // redraw shows both the highlight and the all-on state.
                updateConnectDevice();
                adapter.notifyDataChanged();
                updateOffLightCnt();
            }
        });
    }

    /**
     * Fires BUSY_TIME_OUT after startAutoConnectWithBusy unless a login removes it first. If the
     * dialog is still up, it is dismissed and the grid refreshed. If the service is still not
     * logged in, the service is idled and auto connect restarts, which retries about every eight
     * seconds.
     */
    private Runnable runnableBusyTimeOut = new Runnable() {
        @Override
        public void run() {
            if (dialogBusy != null && dialogBusy.isShowing()) {
                dialogBusy.dismiss();
                BltcDebug.DbgLog(TAG, "runnableBusyTimeOut, dialogBusy dismiss");
                refreshLightList();
            }
            if (!TelinkLightService.Instance().isLogin()) {
                BltcDebug.DbgLog(TAG, "runnableBusyTimeOut, restart auto connect");
                TelinkLightService.Instance().idleMode(true);
                startAutoConnect();
            }
        }
    };


    /**
     * Maps the event type string to an id, then switches on that id. Only status changes and
     * service-connected events cause work; the other events are logged or ignored.
     */
    private EventListener<String> mEventListener = new EventListener<String>() {

        @Override
        public void performed(Event<String> event) {
            if (!enableAutoConnect)
                return;

            String eventType = event.getType();
            int eventId;
            switch (eventType) {
                case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                    eventId = 0;
                    break;
                case "com.telink.bluetooth.light.EVENT_OFFLINE":
                    eventId = 1;
                    break;
                case "com.telink.bluetooth.light.EVENT_ERROR":
                    eventId = 2;
                    break;
                case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
                    eventId = 3;
                    break;
                case "com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED":
                    eventId = 4;
                    break;
                case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                    eventId = 5;
                    break;
                default:
                    eventId = -1;
                    break;
            }
            switch (eventId) {
                case 0:
                    // Status-changed events carry DeviceInfo, so the event is cast to DeviceEvent
                    // before handling.
                    onDeviceStatusChanged((DeviceEvent) event);
                    break;
                case 1:
                    Log.d(TAG, "MeshEvent OFFLINE, sender=" + event.getSender());
                    break;
                case 2:
                    Log.d(TAG, "MeshEvent ERROR, error code ?");
                    break;
                case 3:
                    Log.d(TAG, "SERVIC_CONNECTED");
                    // The light service has just become available, so auto connect can now reach
                    // TelinkLightService.
                    autoConnect();
                    break;
                case 4:
                    break;
            }
        }
    };

    /**
     * Replaces a known device's group table with the reported group addresses. Reports for mesh
     * addresses not in BltcLights are dropped, and a missing table is created on first use.
     */
    private BltcMeshCommand.ReceiveGroupAddressListener receiveGroupAddressListener = new BltcMeshCommand.ReceiveGroupAddressListener() {

        public void receiveGroupAddr(int meshAddr, List<Integer> groupAddrList) {
            BltcLights lights = BltcLights.getInstance();
            BltcLight device = lights.getByMeshAddress(meshAddr);
            if (device != null) {
                if (device.groupTable == null) {
                    device.groupTable = new ArrayList<Integer>();
                }
                // The table is cleared before addAll so it mirrors the latest report instead of
                // accumulating older entries.
                device.groupTable.clear();
                device.groupTable.addAll(groupAddrList);
                BltcDebug.DbgLog(TAG,"Update groupTable, device=" + device.name+"("+device.meshAddress +"),groupTable="+Arrays.toString(groupAddrList.toArray()));
            }

        }
    };

   /**
    * Views and the grid are wired first, then the Bluetooth receiver and group listener. The busy
    * dialog is created before the service check so it exists even when onCreate returns early.
    */
   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_grid_light_list);
        BltcDebug.DbgLog(TAG, toString()+ ",onCreate");
        autoConnectHandler = new Handler();
        mainTitle = (TextView) findViewById(R.id.text_label);
        imageAddNewLight = (ImageView) findViewById(R.id.image_add_new_light);
        imageAddNewLight.setOnClickListener(this);
        imageSave = (ImageView) findViewById(R.id.image_save);
        imageSave.setOnClickListener(this);
        imageCancel = (ImageView) findViewById(R.id.image_cancel);
        imageCancel.setOnClickListener(this);

        imageTimer = (ImageView) findViewById(R.id.image_timer);
        imageTimer.setOnClickListener(this);
        imageGroup = (ImageView) findViewById(R.id.image_group);
        imageGroup.setOnClickListener(this);
        imageMenu = (ImageView) findViewById(R.id.image_menu);
        imageMenu.setOnClickListener(this);
        initGridView();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.setPriority(999);
        registerReceiver(mReceiver, filter);
        BltcMeshCommand.getInstance().addReceiveGroupAddressListener(receiveGroupAddressListener);
        // The device at index 0 is only logged, and only when get(0) returns one.
        BltcLight defaultDevice = BltcLights.getInstance().get(0);
        if (defaultDevice!= null) {
            BltcDebug.DbgLog(TAG,"onCreate, mDevice="+defaultDevice.name+",status="+defaultDevice.status.name());
        }
        dialogBusy = new BltcBusyDialog(this);
        // Without a running service, this return skips setting mApplication, the mesh event and
        // online-status listeners, the initial connect and arming of the data check.
        if (null == TelinkLightService.Instance()) {
            return;
        }
        mApplication = TelinkLightApplication.getApp();
        addEventListener();
        // Starts a connect with a busy dialog only when not already logged in, so returning to an
        // existing session shows no dialog.
        if(!TelinkLightService.Instance().isLogin())
            startAutoConnectWithBusy();
        BltcMeshCommand.getInstance().addOnlineStatusListener(onlineStatusListener);
        // Arms the one-shot CheckDeviceDataHelper run for the next login.
        enableCheckDeviceData = true;
    }

    /**
     * Builds a vertical grid with 3 columns. Dragging starts only after a 500 ms long press, never
     * on plain movement, and drops are checked before being accepted. The raw adapter is wrapped
     * by the drag manager, and the manager is attached last, after the layout, adapter and
     * animator are set.
     */
    private void initGridView() {
        gridList = (RecyclerView) findViewById(R.id.grid_lights);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setLongPressTimeout(500);
        mRecyclerViewDragDropManager.setCheckCanDropEnabled(true);
        mRecyclerViewDragDropManager.setDragStartItemAnimationDuration(0);
        mRecyclerViewDragDropManager.setDraggingItemAlpha(1f);
        mRecyclerViewDragDropManager.setDraggingItemScale(1f);
        mRecyclerViewDragDropManager.setDraggingItemRotation(1f);

        adapter = new BltcLightsIconDraggableGridAdapter(this);
        adapter.setOnItemClickListeners(this);
        adapter.setOnItemLongClickListener(this);
        DraggableItemAnimator animator = new DraggableItemAnimator();
        // The wrapped adapter, not the raw one, goes on the RecyclerView so the drag manager can
        // intercept item movement.
        RecyclerView.Adapter wrapperAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(adapter);
        gridList.setLayoutManager(layoutManager);
        gridList.setAdapter(wrapperAdapter);
        gridList.setItemAnimator(animator);

        mRecyclerViewDragDropManager.attachRecyclerView(gridList);
    }
    /**
     * Replaces any entry with the fixed MAC by a fabricated Switch1_4Key device at mesh address
     * 0x1A with status ON, named by getDefaultName.
     */
    private void debugTest() {
        BltcLights lights = BltcLights.getInstance();
        // The existing entry is removed only when getPosition returns a non-negative index, so
        // repeated calls leave one entry instead of duplicates.
        int n = lights.getPosition("01:02:03:04:05:1A");
        if (n>=0)
            lights.remove(n);
        BltcLight relay = new BltcLight();
        relay.type = BltcLight.LightType.Switch1_4Key;
        relay.sType = BltcLight.SType.BM023;
        relay.chipType = 0x58;
        relay.macAddress = "01:02:03:04:05:1A";
        relay.fwVer = "V0.0";
        relay.meshAddress = 0x1A;
        relay.mTriacMode = 4;
        relay.status = ConnectionStatus.ON;
        relay.name = lights.getDefaultName(relay);
        lights.add(relay);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_COARSE_LOCATION success");
                }
            }
        }

    }

    /**
     * Always refreshes the grid on resume. The three-second post that sets isAddTheSameMeshLight
     * is dropped by onPause if the screen leaves sooner.
     */
    @Override
    public void onResume() {
        super.onResume();
        BltcDebug.DbgLog(TAG, "onResume");
        BltcDebug.DbgLog(TAG, "onResume, isConnectingToMacAddress="+isConnectingToMacAddress);
        // While a direct-MAC connect is pending, resuming only re-shows the busy dialog and re-arms
        // the MAC-connect fail timer. A normal auto connect here would replace the targeted MAC.
        if (!isConnectingToMacAddress) {
            // A null service falls through to the else branch, which checks for null again before
            // touching the adapter.
            if (TelinkLightService.Instance() != null && !TelinkLightService.Instance().isLogin()) {
                BltcDebug.DbgLog(TAG, "onResume, startAutoConnect");
                startAutoConnectWithBusy();
            } else {
                BltcDebug.DbgLog(TAG, "onResume, updateNotification");
                if (TelinkLightService.Instance() != null) {
                    TelinkLightService t = TelinkLightService.Instance();
                    if(t.getAdapter() != null)
                        TelinkLightService.Instance().getAdapter().updateNotification();
                }
            }
        } else {
            showBluetoothConnectingBusy();
            // The fail timer is removed before it is posted again, so only one is ever pending.
            mHandlerDelay.removeCallbacks(runnableConnectToMacFail);
            mHandlerDelay.postDelayed(runnableConnectToMacFail, CONNECT_TO_MAC_TIMEOUT);
        }
        refreshLightList();

        mHandlerDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                isAddTheSameMeshLight = true;
            }
        }, 3 * 1000);
    }
    /**
     * Highlights the tile of the device behind the current direct link. An offline device clears
     * the highlight to 0. A MAC that is not in BltcLights, or a null connect device, leaves the
     * previous highlight unchanged.
     */
    private void updateConnectDevice() {
        if (mApplication==null)
            mApplication = TelinkLightApplication.getApp();

        DeviceInfo deviceInfo = mApplication.getConnectDevice();
        if (deviceInfo != null) {
            BltcLights lights = BltcLights.getInstance();
            BltcLight device = lights.getByMacAddress(deviceInfo.macAddress);
            if (device != null) {
                if (device.status == ConnectionStatus.OFFLINE) {
                    adapter.setDirectConnectLightAddr(0);
                } else {
                    adapter.setDirectConnectLightAddr(device.meshAddress);
                }
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Cancels any drag in progress, stops the refresh loop and resets isAddTheSameMeshLight.
     */
    @Override
    protected void onPause() {
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
        stopAutoRefreshLightList();
        isAddTheSameMeshLight = false;
        // Removing every callback also drops pending busy and MAC-connect timeouts and delayed
        // login work. onResume re-arms the busy timeout when still not logged in, or the
        // MAC-connect fail timer while a direct-MAC connect is pending.
        mHandlerRefresh.removeCallbacksAndMessages(null);
        mHandlerDelay.removeCallbacksAndMessages(null);
    }

    /**
     * The busy dialog and its eight-second timeout appear only when at least one device is stored;
     * with an empty list, connecting starts without a dialog.
     */
    private void startAutoConnectWithBusy(){
        BltcDebug.DbgLog(TAG,"startAutoConnectWithBusy");

        if (BltcLights.getInstance().size() > 0) {
            showBluetoothConnectingBusy();
            mHandlerDelay.postDelayed(runnableBusyTimeOut,BUSY_TIME_OUT);
        }
        startAutoConnect();
    }

    /**
     * auto connect
     */
    protected void startAutoConnect() {
        // Checks enableAutoConnect here as well, so a disabled state is logged under this name
        // before autoConnect is reached.
        if (!enableAutoConnect) {
            BltcDebug.DbgLog(TAG, "startAutoConnect not going");
            return;
        }
        BltcDebug.DbgLog(TAG, "startAutoConnect");
        autoConnect();
    }

    /**
     * Registers the listener for five event types and does nothing until mApplication is set. It
     * runs again after returning from the add-light screens, because those screens remove the
     * listener first.
     */
    private void addEventListener() {
        if (null != mEventListener && null != mApplication) {
            mApplication.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", mEventListener);
            mApplication.addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", mEventListener);
            mApplication.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", mEventListener);
            mApplication.addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", mEventListener);
            mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", mEventListener);
        }
    }

    /**
     * Static so other screens can pause and resume connecting. Enabling reconnects at once only
     * when the service exists, is not logged in and the app is in the foreground.
     */
    public static void setEnableAutoConnect(boolean enable) {
        enableAutoConnect = enable;
        BltcDebug.DbgLog(className, "setEnableAutoConnect,"+enableAutoConnect);
        if (enableAutoConnect) {
            if (TelinkLightService.Instance() != null && !TelinkLightService.Instance().isLogin()) {
                if (!AppLifeCycleWatcher.getInstance().isAppOnBackGround()) {
                    autoConnect();
                }
            }
        }
    }
    /**
     * Static, so it runs without an instance, for example from setEnableAutoConnect. Unless the
     * service mode equals 8, it clears Lights and loads the mesh asynchronously, then configures
     * the application and connects one second later. In both cases it requests a notify refresh
     * with repeat count 1 and a 1000 ms interval.
     */
    protected static void autoConnect() {
        if (!enableAutoConnect) {
            BltcDebug.DbgLog(TAG, "autoConnect not going");
            return;
        }
        if (TelinkLightService.Instance() == null) {
            BltcDebug.DbgLog(TAG, "autoConnect, TelinkLightService.Instance() is null, can not autoConnect");
            return;
        }

        final TelinkLightApplication telinkLightApplication = TelinkLightApplication.getApp();
        //auto connect
        if (TelinkLightService.Instance().getMode() != 8) {

            // An empty mesh returns from the whole method, so no connect and no notify refresh are
            // requested.
            if (telinkLightApplication.isEmptyMesh())
            {
                Log.d(TAG, "Empty mesh");
                return;
            }

            //make sure the mesh object has already been on memory.
            Lights.getInstance().clear();
            // Exceptions thrown while starting the mesh load are only logged, which leaves the
            // connection idle until the next trigger.
            try {
                DatabaseController.getInstance().loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
                    @Override
                    public void onComplete(final Mesh mesh) {

                        try {
                            // The factory name and password are set on the mesh before setupMesh
                            // hands it to the application.
                            mesh.factoryName = "Smart_mesh";
                            mesh.factoryPassword = "8888";
                            if (telinkLightApplication != null) telinkLightApplication.setupMesh(mesh);
                            // Clears pending work first, so repeated calls collapse into one
                            // connect that uses the most recently loaded mesh.
                            autoConnectHandler.removeCallbacksAndMessages(null);
                            autoConnectHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
                                    connectParams.setMeshName(mesh.name);
                                    connectParams.setPassword(mesh.password);
                                    connectParams.autoEnableNotification(true);
                                    TelinkLightService.Instance().autoConnect(connectParams);
                                    BltcDebug.DbgLog(TAG, "autoConnect, mesh=" + mesh.name + ":" + mesh.password);
                                }
                            }, 1000);
                        }catch (Exception e) {
                            Log.d(TAG, "autoConnect," + e.toString());
                        }

                    }


                });
            }catch (Exception e) {
                Log.d(TAG, "autoConnect," + e.toString());
            }

        }

        // Runs even when the mode is 8, and is issued right away while the asynchronous mesh load
        // above may still be pending.
        LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
        refreshNotifyParams.setRefreshRepeatCount(1);
        refreshNotifyParams.setRefreshInterval(1000);
        TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_add_new_light:
                showSelectAddLightMode();
                break;
            case R.id.image_save:
                saveDragAndDrop();
                break;
            case R.id.image_cancel:
                cancelDragAndDrop();
                break;
            case R.id.image_timer:
                startTimer();
                break;
            case R.id.image_group:
                startGroupList();
                break;
            case R.id.image_menu:
                startSystemSetting();
                break;

        }
    }

    /**
     * Leaves drag mode and lets the adapter persist the new order.
     */
    private void saveDragAndDrop() {
        setDraggableView(false);
        adapter.save();
    }

    /**
     * Leaves drag mode and reloads the lights from the database, replacing the adapter's data and
     * discarding the unsaved reorder. The load callback switches to the UI thread before touching
     * the adapter.
     */
    private void cancelDragAndDrop() {
        setDraggableView(false);
        DatabaseController.getInstance().loadLights( new LightHelper.LoadLightsCompleteCallback() {
            @Override
            public void onComplete(final List<BltcLight> lightList) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.refresh(lightList);
                        adapter.notifyDataChanged();
                    }
                });
            }
        });
    }

    /**
     * Swaps the title and add button for cancel and save while dragging, and back again
     * afterwards. It runs on the UI thread so callers need not be on it.
     */
    private void setDraggableView(final boolean draggable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setDraggable(draggable);
                if (draggable) {
                    mainTitle.setVisibility(View.GONE);
                    imageAddNewLight.setVisibility(View.GONE);
                    imageCancel.setVisibility(View.VISIBLE);
                    imageSave.setVisibility(View.VISIBLE);
                }
                else {
                    mainTitle.setVisibility(View.VISIBLE);
                    imageAddNewLight.setVisibility(View.VISIBLE);
                    imageCancel.setVisibility(View.GONE);
                    imageSave.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Offers mesh pairing or the normal add flow; each choice launches its screen and then
     * dismisses the dialog.
     */
    private void showSelectAddLightMode() {
        final SelectAddLightModeDialog dialog = new SelectAddLightModeDialog(this);
        dialog.setCallback(new SelectAddLightModeDialog.OnModeSetletCallback() {

            @Override
            public void onMeshPairSelected() {
                startMeshPairNewLightSelect();
                dialog.dismiss();
            }

            @Override
            public void onNormalSelected() {
                startAddNewLight();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Removes mEventListener before leaving, so status events during pairing do not trigger
     * reconnects here. The START_ADD_NEW_LIGHT result registers it again.
     */
    private void startMeshPairNewLightSelect() {
        mApplication.removeEventListener(mEventListener);
        Intent addNewDeviceIntent = new Intent(this, MeshPairNewLightSelectActivity.class);
        this.startActivityForResult(addNewDeviceIntent, START_ADD_NEW_LIGHT);
    }

    /**
     * Also removes mEventListener for the duration of the add flow, and the START_ADD_NEW_LIGHT
     * result registers it again.
     */
    private void startAddNewLight() {
        BltcDebug.DbgLog(TAG, "mApplication.removeEventListeners");
        mApplication.removeEventListener(mEventListener);
        Intent addNewDeviceIntent = new Intent(this, BltcNewLightSelectActivity.class);
        this.startActivityForResult(addNewDeviceIntent, START_ADD_NEW_LIGHT);
    }

    private void startGroupList() {
        Intent groupList = new Intent(this, BltcGroupListActivity.class);
        this.startActivity(groupList);
    }
    private void startSystemSetting() {
        Intent systemSetting = new Intent(this, BltcSystemSettingActivity.class);
        this.startActivityForResult(systemSetting, REQUEST_CODE_ORGANIZE_LAMP);
    }

    private void startTimer() {
        Intent timerList = new Intent(this, BltcTimerListActivity.class);
        this.startActivity(timerList);
    }
    /**
     * Handles three request codes and notifies the adapter after each. The only exception is a
     * direct-connect result with null data, which returns early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_ADD_NEW_LIGHT) {
            addEventListener();
            // Saves the list, which the add screens may have changed, before reconnecting.
            boolean result = BltcLights.getInstance().save();
            if (result) {
                Log.d(TAG, "Save BltcLights success");
            } else {
                Log.d(TAG, "Save BltcLights fail");
            }
            BltcLights lights = BltcLights.getInstance();
            // Every device is marked offline and the highlight cleared, so stale states do not
            // show until fresh notifications arrive after the reconnect.
            for (int i=0; i<lights.size(); i++)
                lights.get(i).status = ConnectionStatus.OFFLINE;
            adapter.setDirectConnectLightAddr(0);
            startAutoConnectWithBusy();
        } else if (requestCode == REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS) {
            if (data == null) {
                return;
            }
            String macAddress = data.getStringExtra(EXTRA_NAME_CONNECT_MAC_ADDRESS);
            if (macAddress != null) {
                // setDirectConnect ignores a MAC address that is already the connected device.
                setDirectConnect(macAddress);
            }
        } else if (requestCode == REQUEST_CODE_ORGANIZE_LAMP) {
            if (resultCode == RESULT_OK)
                setDraggableView(true);
        }
        adapter.notifyDataChanged();
        BltcDebug.DbgLog(TAG,"refresh IconList at onActivityResult");
    }

    /**
     * Position 0 is treated as an RGBWW device at mesh address 0xFFFF, which opens the all-light
     * setting screen. Other positions look up the device by the MAC address the adapter gives as
     * the item name. The device type then picks the screen: for example, Relay_2port goes to the
     * relay flow, Switch1_4Key to startWsSetting, and any unlisted type to startLightEdit.
     */
    @Override
    public void onItemLongClick(int position) {
        LightType lightType;
        int meshAddr;
        if (position == 0) {
            lightType = LightType.RGBWW;
            meshAddr = 0xFFFF;
        } else {
            String macAddress = adapter.getItemName(position);
            BltcLight device = BltcLights.getInstance().get(macAddress);
            meshAddr = device.meshAddress;
            lightType = device.type;
        }
        if (lightType == BltcLight.LightType.SC ||
                lightType == BltcLight.LightType.CCT ||
                lightType == BltcLight.LightType.RGB ||
                lightType == BltcLight.LightType.RGBW ||
                lightType == BltcLight.LightType.RGBWW ||
                lightType == BltcLight.LightType.Dimmer ||
                lightType == BltcLight.LightType.DL_CCT)
            startLightSetting(meshAddr);
        else if (lightType == BltcLight.LightType.Switch) {
            startSwitchSetting(meshAddr);
        } else if (lightType == BltcLight.LightType.Remote) {
            startRemoteSetting(meshAddr);
        } else if (lightType ==BltcLight.LightType.Remote18Key) {
            startXKeySetting(meshAddr);
        } else if (lightType == LightType.Repeater) {
            startRepeaterEdit(meshAddr);
        } else if (lightType == LightType.Triac0_10V ||
                lightType == LightType.Triac1_10V ||
                lightType == LightType.Adapter0_10V ||
                lightType == LightType.Adapter0_10V_Microwave ||
                lightType == LightType.Strip ||
                lightType == LightType.WN198 ||
                lightType == LightType.WN196 ||
                lightType == LightType.WN196_Out) {
            prepareStartTraicSetting(meshAddr);
        } else if (lightType == LightType.Relay ||
                lightType == LightType.Relay_2port ||
                lightType == LightType.Relay_4port) {
            prepareStartRelaySetting(meshAddr);
        } else if (lightType == LightType.Motion) {
            prepareStartMotionSetting(meshAddr);
        } else if (lightType == LightType.RGBTW) {
            startFiveChannelSetting(meshAddr);
        }
        else
        if (lightType == LightType.Switch1_4Key)
            startWsSetting(meshAddr);
        else
            startLightEdit(meshAddr);
    }


    /**
     * 0xFFFF opens the all-light screen without a caller name; any other address opens the
     * single-light screen tagged with className. Both can return a MAC address for a direct
     * connect.
     */
    private void startLightSetting(int meshAddr) {
        Intent settingSetting;
        if (meshAddr == 0xFFFF) {
            settingSetting = new Intent(this, BltcAllLightSettingActivity.class);
        }
        else {
            settingSetting = new Intent(this, BltcLightSettingActivity.class);
            settingSetting.putExtra("caller name", className);
        }
        settingSetting.putExtra("meshAddress", meshAddr);
        this.startActivityForResult(settingSetting, REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS);
    }

    private void startRepeaterEdit(int meshAddr) {
        Intent settingSetting = new Intent(this, RepeaterEditActivity.class);
        settingSetting.putExtra("meshAddress", meshAddr);
        this.startActivityForResult(settingSetting, REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS);
    }

    /**
     * Started without a result, so closing the edit screen never triggers a direct connect.
     */
    private void startLightEdit(int meshAddr) {
        Intent settingSetting = new Intent(this, BltcLightEditActivity.class);
        settingSetting.putExtra("meshAddress", meshAddr);
        this.startActivity(settingSetting);
    }

    /**
     * Opens the triac setting screen, first reading the device's mode when the device is
     * reachable. It throws if meshAddr is not in BltcLights.
     */
    private void prepareStartTraicSetting(final int meshAddr) {
        BltcLights lights = BltcLights.getInstance();
        BltcLight device = lights.getByMeshAddress(meshAddr);
        // An offline device cannot answer, so its screen opens at once using the cached mode.
        if (device.status == ConnectionStatus.OFFLINE) {
            StartTraicSetting(meshAddr);
        } else {
            showBusy();
            // Runs TriacSetModeRunnable with byte 0 and the device's type code, behind a busy
            // dialog. Either callback opens the screen and dismisses the dialog.
            TriacSetModeRunnable triacSetModeRunnable = new TriacSetModeRunnable(meshAddr,
                    (byte) 0, device.type.getTypeCode(),
                    new TriacSetModeRunnable.SetModeCallback() {
                        @Override
                        public void onSuccess(int meshAddress, byte mode) {
                            // Callbacks for other addresses are ignored, so only the device that
                            // was asked can open its screen.
                            if (meshAddress != meshAddr) {
                                return;
                            }
                            BltcLight updateDevice = BltcLights.getInstance().getByMeshAddress(meshAddr);
                            // The cached mode and the database are written only when the reported
                            // mode differs, so an unchanged mode causes no database write.
                            if (updateDevice.mTriacMode != mode) {
                                updateDevice.mTriacMode = mode;
                                DatabaseController.getInstance().saveTriacMode(updateDevice.meshAddress, mode);
                                BltcDebug.DbgLog(TAG, updateDevice.name + ",mTriacMode update to " + BltcMeshCommand.geTriacModeName(mode)+", and save");
                            }
                            StartTraicSetting(meshAddr);
                            dialogBusy.dismiss();
                        }

                        @Override
                        public void onFail(int meshAddress) {
                            if (meshAddress != meshAddr) {
                                return;
                            }
                            StartTraicSetting(meshAddr);
                            dialogBusy.dismiss();
                        }
                    });
            triacSetModeRunnable.go();
        }
    }

    private void StartTraicSetting(final int meshAddr) {
        Intent settingSetting = new Intent(this, TriacSettingActivity.class);
        settingSetting.putExtra("meshAddress", meshAddr);
        this.startActivityForResult(settingSetting, REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS);
    }

    /**
     * The caller name is added only for addresses below 0x8000; long-press passes device
     * addresses, and 0xFFFF never reaches this path.
     */
    private void startFiveChannelSetting(int meshAddr) {
        Intent settingSetting = new Intent(this, FiveChannelSettingActivity.class);
        if (meshAddr < 0x8000)
            settingSetting.putExtra("caller name", className);
        settingSetting.putExtra("meshAddress", meshAddr);
        this.startActivityForResult(settingSetting, REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS);
    }
    private void startWsSetting(int meshAddr) {
        Intent settingSetting = new Intent(this, WsSettingOneActivity.class);
        settingSetting.putExtra("meshAddress", meshAddr);
        this.startActivityForResult(settingSetting, REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS);
    }


    /**
     * While not logged in, a tap first triggers a reconnect and then still sends its command.
     */
    @Override
    public void onItemClick(int position) {
        if (!TelinkLightService.Instance().isLogin()) {
            // While the busy dialog is up, the whole tap is dropped, which prevents stacking
            // reconnect attempts.
            if (dialogBusy.isShowing()){
                return;
            }
            BltcLights devices = BltcLights.getInstance();
            if (devices.size() > 0) {
                boolean allOffline = true;
                for (int i=0; i<devices.size(); i++)
                    if (devices.get(i).status != ConnectionStatus.OFFLINE) {
                        allOffline = false;
                        break;
                    }
                // The service is idled only when the list is non-empty and every device is
                // OFFLINE, before reconnecting.
                if (allOffline)
                    TelinkLightService.Instance().idleMode(true);
            }
            startAutoConnectWithBusy();
        }

        // The "all" tile flips allOn, updates the adapter at once and broadcasts on or off to
        // ADDRESS_ALL_DEVICE.
        if (position == 0) {
            if (allOn){
                allOn = false;
            }else{
                allOn = true;
            }
            boolean onOff = allOn;
            adapter.setAllOn(onOff);
            BltcDebug.DbgLog(TAG, "onItemClick,allOn=" + allOn);
            adapter.notifyDataChanged();
            BltcMeshCommand.getInstance().setOn(BltcMeshCommand.ADDRESS_ALL_DEVICE, onOff);
            // Pauses allOn recomputation for one second so the tile keeps its new state while
            // devices report back.
            isRefreshAllOn = false;
            mHandlerDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRefreshAllOn = true;
                }
               },1000);
        }
        else {
            // Only the listed controllable types toggle. A device that is neither ON nor OFF, such
            // as an offline one, gets no command.
            String macAddress = adapter.getItemName(position);
            BltcLight device = BltcLights.getInstance().get(macAddress);
            LightType type = device.type;
            if (type == LightType.SC ||
                    type == LightType.CCT ||
                    type == LightType.RGB ||
                    type == LightType.RGBW ||
                    type == LightType.RGBWW ||
                    type == LightType.Dimmer ||
                    type == LightType.Relay ||
                    type == LightType.Relay_2port ||
                    type == LightType.Relay_4port ||
                    type == LightType.Triac0_10V ||
                    type == LightType.Triac1_10V ||
                    type == LightType.DL_CCT ||
                    type == LightType.RGBTW ||
                    type == LightType.Adapter0_10V ||
                    type == LightType.Strip ||
                    type == LightType.Adapter0_10V_Microwave
                    )
            {
                // The command asks for the opposite of the cached status; the cached status itself
                // is not changed here, so the icon follows the device's later report.
                if (device.status == ConnectionStatus.ON) {
                    BltcMeshCommand.getInstance().setOn(device.meshAddress, false);
                } else if (device.status == ConnectionStatus.OFF) {
                    BltcMeshCommand.getInstance().setOn(device.meshAddress, true);
                }
                BltcDebug.DbgLog(TAG,"onItemClick, position="+position+",mDevice=" + device.name + ",status="+device.status.name());
            }
        }

    }

    /**
     * Queues a GetG8Runnable on the UI thread for this device. A success for the same address
     * updates BltcGroups, and a failure is only logged.
     */
    private void waitGetG8(final BltcLight device) {
        Log.d(TAG, "find same mesh lights, but not in list, get groups setting, lights meshAddr="+device.meshAddress );
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GetG8Runnable getG8Runnable = new GetG8Runnable(device.meshAddress, new GetG8Runnable.GetG8DoneCallback() {
                    @Override
                    public void getG8Success(int meshAddress, List<Integer> listAddr) {
                        if (meshAddress == device.meshAddress) {
                            BltcGroups.getInstance().updateGroupSetting(device, listAddr);
                        }
                    }

                    @Override
                    public void getG8Fail(int meshAddress) {
                        Log.d(TAG, "Get groups setting of deviceAddr=" + meshAddress + " fail");
                    }
                });
                MeshCmdQueue.getInstance().Offer(getG8Runnable);
            }
        });
    }

    /**
     * The listener is removed from a background thread through AsyncTask.execute instead of on the
     * caller's thread.
     */
    private void removeUpdateMacListener(final BltcMeshCommand.GetMacListener listener) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                BltcMeshCommand.getInstance().removeGetMacListener(listener);
            }
        });
    }


    private void updateOffLightCnt() {
    }
    /**
     * STATUS_LOGOUT hands off to onLogout. STATUS_LOGIN records the connected device, highlights
     * it, dismisses the busy dialog, cancels the matching timer and schedules follow-up work.
     * STATUS_CONNECTING and any other status are only logged.
     */
    private void onDeviceStatusChanged(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();
        Log.d(TAG, "onDeviceStatusChanged,mesh addr=" +
                deviceInfo.meshAddress + ",MAC=" + deviceInfo.macAddress +
                ",status=" + deviceInfo.status + ":" + BltcDebug.getDeviceInfoStatsuName(deviceInfo.status));
        // 0: connecting, 3: login, 4: logout
        switch (deviceInfo.status) {

            case LightAdapter.STATUS_CONNECTING: {
                Log.d(TAG, "Mesh connecting");
                break;
            }
            case LightAdapter.STATUS_LOGOUT: {
                Log.d(TAG, "Mesh disconnect");
                onLogout();
                break;
            }
            case LightAdapter.STATUS_LOGIN:
                // When auto connect is enabled, the time is broadcast to every device 1.5 s after
                // login.
                if (enableAutoConnect) {
                    mHandlerDelay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BltcMeshCommand.getInstance().setTime(BltcMeshCommand.ADDRESS_ALL_DEVICE, false);
                        }
                    }, 1500);
                }
                // When no connect device is known, connectMeshAddress falls back to 0 and the
                // lookup below uses address 0.
                DeviceInfo connectDevice = mApplication.getConnectDevice();
                if (connectDevice != null) {
                    connectMeshAddress = connectDevice.meshAddress;
                } else {
                    connectMeshAddress = 0;
                }

                BltcLights lights = BltcLights.getInstance();
                BltcLight device = lights.getByMeshAddress(connectMeshAddress);
                if (device != null) {
                    adapter.setDirectConnectLightAddr(device.meshAddress);
                    // connectDevice can be null here after the fallback to 0, so the log call is
                    // wrapped to keep a failed log from ending the login handling.
                    try {
                        Log.d(TAG, "STATUS_LOGIN, connect to " + device.name + ",mDevice addr=" + device.meshAddress + ",MAC=" + connectDevice.macAddress);
                    }catch (Exception e) {
                        BltcDebug.DbgLog(TAG,"onDeviceStatusChanged+"+e.toString());
                    }
                } else {
                    try {
                        Log.d(TAG, "STATUS_LOGIN, connect device not in list, MAC=" + connectMeshAddress);
                    }catch (Exception e) {
                        BltcDebug.DbgLog(TAG,"onDeviceStatusChanged+"+e.toString());
                    }
                }

                // Only the timer for the current connect mode is removed. Clearing the MAC flag
                // returns onResume and onLogout to normal auto connect.
                if (isConnectingToMacAddress) {
                    isConnectingToMacAddress = false;
                    if (dialogBusy != null) dialogBusy.dismiss();
                    mHandlerDelay.removeCallbacks(runnableConnectToMacFail);
                }
                else {
                    if (dialogBusy != null) dialogBusy.dismiss();
                    mHandlerDelay.removeCallbacks(runnableBusyTimeOut);
                }
                // Consumes the one-shot arm, so CheckDeviceDataHelper runs 2 s after the first
                // login only, until setEnableCheckDeviceData re-arms it.
                if (enableCheckDeviceData) {
                    enableCheckDeviceData = false;
                    BltcDebug.DbgLog(TAG,"CheckDeviceDataHelper, prepare start");
                    mHandlerDelay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new CheckDeviceDataHelper().start();
                        }
                    }, 2000);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Marks every device offline, clears allOn and the highlight, and redraws on the UI thread.
     */
    private void onLogout() {
        BltcLights lights = BltcLights.getInstance();
        for (int i=0; i<lights.size(); i++)
            lights.get(i).status = ConnectionStatus.OFFLINE;
        allOn = false;
        connectMeshAddress = 0;
        adapter.setDirectConnectLightAddr(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataChanged();
            }
        });
        BltcDebug.DbgLog(TAG,"onLogout, refresh IconList");
        // A reconnect happens only when auto connect is enabled, the app is in the foreground and
        // no direct-MAC connect is pending; a pending one is left to runnableConnectToMacFail.
        if(enableAutoConnect) {
            if(!AppLifeCycleWatcher.getInstance().isAppOnBackGround()) {
                if (!isConnectingToMacAddress) {
                    BltcDebug.DbgLog(TAG, "onLogout, disconnect than auto connect mesh");
                    // Clears the device cache and idles the service before starting a fresh auto
                    // connect.
                    TelinkLightService.Instance().refreshDeviceCache();
                    TelinkLightService.Instance().idleMode(true);
                    startAutoConnect();
                }
            }
        }
    }

    /**
     * Each report schedules a refresh 100 ms later, so a burst of reports causes a burst of
     * refreshes. The refresh re-reads BltcLights instead of using the values passed in.
     */
    private BltcMeshCommand.OnlineStatusListener onlineStatusListener = new BltcMeshCommand.OnlineStatusListener() {
        @Override
        public void onlineStatusChanged(int meshAddress, ConnectionStatus status, int brightness, BltcLight.LightType lightType, boolean isDimmerLow) {
            mHandlerDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLightList();
                }
            }, 100);
        }
    };

    /**
     * Persists the device list every time the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        BltcLights.getInstance().save();
    }

    /**
     * Unregisters the receiver and listeners, dismisses the dialog, clears both handlers, and
     * releases the drag manager and adapter before calling super.
     */
    @Override
    protected void onDestroy() {
        BltcDebug.DbgLog(TAG, "onDestory");
        unregisterReceiver(mReceiver);
        if (dialogBusy != null) dialogBusy.dismiss();
        if (mHandlerRefresh != null) mHandlerRefresh.removeCallbacksAndMessages(null);
        if (mHandlerDelay != null) mHandlerDelay.removeCallbacksAndMessages(null);

        mApplication.removeEventListener(mEventListener);
        BltcMeshCommand.getInstance().removeOnlineStatusListener(onlineStatusListener);
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }
        if (gridList != null) {
            gridList.setItemAnimator(null);
            gridList.setAdapter(null);
            gridList = null;
        }
        super.onDestroy();
    }

    /**********************************************************************************
     * Connect to direct connect mac address
     **********************************************************************************/
    public void setDirectConnect(String macAddress) {
        // Returns without doing anything when the requested MAC is already the connected device.
        // Otherwise it starts a targeted connect.
        DeviceInfo deviceInfo = mApplication.getConnectDevice();
        if (deviceInfo != null) {
            String connectMacAddress = deviceInfo.macAddress;
            if (connectMacAddress.equals(macAddress)) {
                return;
            }
        }
        autoConnectToMacAddress(macAddress);
    }

    /**
     * Ten seconds, measured from autoConnectToMacAddress to runnableConnectToMacFail.
     */
    private static final int CONNECT_TO_MAC_TIMEOUT = 10 * 1000;
    /**
     * True while a targeted connect is pending. It changes how onResume, onLogout and login
     * handling behave, and it is cleared by login or by the fail handler.
     */
    private boolean isConnectingToMacAddress = false;
    /**
     * Connects to one specific device using the current mesh's name and password. It shows a busy
     * dialog and arms a ten-second fail timer, and returns at once when auto connect is disabled.
     */
    private void autoConnectToMacAddress(String macAddress) {
        if (!enableAutoConnect) {
            return;
        }
        BltcDebug.DbgLog(TAG, "autoConnectToMacAddress, macAddress=" + macAddress);
        macAddressForConnect = macAddress;
        isConnectingToMacAddress = true;
        // Idles the service first, as the other reconnect paths do, before starting the targeted
        // connect.
        TelinkLightService.Instance().idleMode(true);
        LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        connectParams.setMeshName(mesh.name);
        connectParams.setPassword(mesh.password);
        connectParams.autoEnableNotification(true);
        // setConnectMac is the only difference from the mesh-wide parameters built in autoConnect.
        connectParams.setConnectMac(macAddressForConnect);
        TelinkLightService.Instance().autoConnect(connectParams);
        showBluetoothConnectingBusy();
        // If login arrives first, onDeviceStatusChanged removes this timer.
        mHandlerDelay.postDelayed(runnableConnectToMacFail, CONNECT_TO_MAC_TIMEOUT);
    }

    /**
     * Shows the "connecting" busy dialog, recreating it if needed. Nothing is shown while
     * isShowing is false.
     */
    private void showBluetoothConnectingBusy() {
        if (!isShowing) {
            return;
        }
        if (dialogBusy == null) {
            dialogBusy = new BltcBusyDialog(this);
        }
        dialogBusy.setMessage(getString(R.string.bluetooth_connecting));
        dialogBusy.show();
    }

    /**
     * Same as showBluetoothConnectingBusy but with an empty message, used while reading device
     * configuration.
     */
    private void showBusy() {
        if (!isShowing) {
            return;
        }
        if (dialogBusy == null) {
            dialogBusy = new BltcBusyDialog(this);
        }
        dialogBusy.setMessage("");
        dialogBusy.show();
    }

    /**
     * Acts only if still not logged in when the timer fires, so a late login is not reported as a
     * failure.
     */
    private Runnable runnableConnectToMacFail = new Runnable() {
        @Override
        public void run() {
            if (!TelinkLightService.Instance().isLogin()) {
                onConnectToMacFail();
            }
        }
    };
    /**
     * Leaves MAC mode, dismisses the dialog and falls back to a normal auto connect. It then names
     * the device, looked up by macAddressForConnect, in an error message.
     */
    private void onConnectToMacFail() {
        isConnectingToMacAddress = false;
        dialogBusy.dismiss();
        BltcDebug.DbgLog(TAG, "onConnectToMacFail");
        TelinkLightService.Instance().idleMode(true);
        autoConnect();
        showMessageDialog("Error", "Can not connect device " +
                BltcLights.getInstance().getByMacAddress(macAddressForConnect).name);
    }

    /**
     * Shows a one-button message dialog; nothing is shown while isShowing is false.
     */
    private void showMessageDialog(String title, String msg) {
        if (!isShowing) {
            return;
        }
        BltcDialogMessage d = new BltcDialogMessage(this);
        d.setTitle(title);
        d.setMessage(msg);
        d.setButtonName(getString(R.string.button_i_know));
        d.show();
    }

    /**
     * Switch and motion screens read the address from "BltcExtraDeviceAddress", remote screens
     * from "BltcRemoteAddress". These are started without a result.
     */
    private void startSwitchSetting(int meshAddr) {
        Intent settingSetting = new Intent(this, SwitchSettingOneActivity.class);
        settingSetting.putExtra("BltcExtraDeviceAddress", meshAddr);
        this.startActivity(settingSetting);
    }
    private void startRemoteSetting(int meshAddr) {
        Intent settingSetting = new Intent(this, RemoteSettingOneActivity.class);
        settingSetting.putExtra("BltcRemoteAddress", meshAddr);
        this.startActivity(settingSetting);
    }
    private void startXKeySetting(int meshAddr) {
        Intent settingSetting = new Intent(this, XKeySettingOneActivity.class);
        settingSetting.putExtra("BltcRemoteAddress", meshAddr);
        this.startActivity(settingSetting);
    }
    /**
     * Reads the relay configuration behind a busy dialog before opening the relay screen.
     */
    private void prepareStartRelaySetting(final int meshAddr) {
        showBusy();
        GetRelayConfigRunnable runnable = new GetRelayConfigRunnable(meshAddr,
                new GetRelayConfigRunnable.GetRelayConfigCallback() {

                    @Override
                    public void onSuccess(int meshAddress, int relayMode, int threshold, int thresholdRange) {
                        BltcLights lights = BltcLights.getInstance();
                        BltcLight device = lights.getByMeshAddress(meshAddress);
                        // On success, the screen opens only when isRelay(device) holds. In that
                        // case the reported mode, threshold and range are stored in the owner's
                        // BltcRelayBox, which is created if missing.
                        if (lights.isRelay(device)) {
                            BltcRelayBoxes relayBoxes = BltcRelayBoxes.getInstance();
                            BltcRelayBox relayBox = relayBoxes.getByOwnerAddr(device.meshAddress);
                            if (relayBox == null) {
                                relayBox = new BltcRelayBox();
                                relayBox.ownerAddress = device.meshAddress;
                                relayBoxes.add(relayBox);
                            }
                            relayBox.relayMode = relayMode;
                            relayBox.threshold = threshold;
                            relayBox.thresholdRange = thresholdRange;
                            BltcDebug.DbgLog(TAG, "startRelaySetting at onSuccess, meshAddr=" + meshAddress + ",relayMode=" + relayMode);
                            startRelaySetting(meshAddress);
                        }
                    }

                    @Override
                    public void onFail(int meshAddress) {
                        // On failure the screen still opens, using whatever BltcRelayBoxes already
                        // holds for this device.
                        BltcDebug.DbgLog(TAG, "startRelaySetting at onFail, meshAddr=" + meshAddress);
                        startRelaySetting(meshAddress);
                    }
                });
        runnable.go();
    }

    /**
     * Dismisses the busy dialog from prepareStartRelaySetting before launching the screen, which
     * can return a MAC address for a direct connect.
     */
    private void startRelaySetting(int meshAddr) {
        dialogBusy.dismiss();
        Intent settingSetting = new Intent(this, RelayBoxSettingActivity.class);
        settingSetting.putExtra("meshAddress", meshAddr);
        this.startActivityForResult(settingSetting, REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS);
    }

    /**
     * Opens the motion screen directly, with no configuration read beforehand.
     */
    private void prepareStartMotionSetting(int meshAddr) {
        startMotionSetting(meshAddr);
    }

    private void startMotionSetting(int meshAddr) {
        Intent settingSetting = new Intent(this, MotionSettingOneActivity.class);
        settingSetting.putExtra("BltcExtraDeviceAddress", meshAddr);
        this.startActivity(settingSetting);
    }

    /**
     * Static so other screens can re-arm the one-shot data check for the next login.
     */
    public static void setEnableCheckDeviceData(boolean enable) {
        enableCheckDeviceData = enable;
    }
}
