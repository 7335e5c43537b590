/*
 * Searches for lights that are not yet in the user's mesh and lets the user pick which ones to
 * add. On each resume it loads the stored mesh, connects to the user mesh and sends a MAC query
 * twice through the handler, then after five seconds scans for devices advertising the factory
 * mesh name. MAC replies and scan results both feed the NewLightsAdapter list, which skips MACs
 * already listed and gives each light a unique name. Telink events arrive in performed and are
 * passed to the scan, status and notification handlers. A guard timeout warns the user and closes
 * the screen, and confirming hands the checked MACs to BltcNewLightAddDialogActivity, whose return
 * finishes this activity with result 101.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class BltcNewLightSelectActivity extends BaseActivity implements EventListener<String> {

    /**
     * Request code used to start BltcNewLightAddDialogActivity; onActivityResult reacts only to
     * this code.
     */
    public static final int GET_UPDATE_SUCCESS_COUNT = 100;
    public static final int REQUEST_QR_CODE = 111;

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Log tag for BltcDebug, taken from the runtime simple class name.
     */
    private String TAG = getClass().getSimpleName();

    private String scanName;

    private EditText editTextPassword;
    private EditText editTextUid;

    private Mesh mMesh;

    private TelinkLightApplication mApplication;
    private ListView listViewNewDevice;
    private TextView textTitle;
    private TextView tvInfo;
    private ImageView imageBack;
    private ImageView imageRefresh;
    private Button btnConfirm;
    private Context mContext;
    /**
     * Created while the activity is constructed, so it posts to the main looper. Every delayed
     * step (MAC queries, scan start, busy-dialog dismiss, guard timeout) goes through it, which is
     * why removeCallbacksAndMessages(null) cancels a whole search at once.
     */
    private Handler mHandler = new Handler();

    private ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();
    private ArrayList<String> deviceStringList = new ArrayList<>();

    /**
     * Shared singleton that collects lights reported by the MAC query; it is cleared at the start
     * of each search round.
     */
    private StrangeLights strangeLights = StrangeLights.getInstance();

    private boolean isScaning = false;
    private int scanStage = 0;
    private final int SCAN_SECONEDS = 10;
    private final int STAGE_MESH_SETTING_NOT_READY = 0;
    private final int STAGE_MESH_READY = 1;
    private final int STAGE_SCANNIGN = 2;
    private final int STAGE_SCAN_COMPLETE = 3;

    private NewLightsAdapter newLightsAdapter;

    /**
     * Set from the application's connected device when a status 3 event arrives.
     */
    private DeviceInfo directConnectDevice;

    private DatabaseController databaseController;

    private BltcDialogConfirm dialogConfirm;
    private BltcBusyDialog dialogBusy;
    private BltcDialogMessage mDialogMessage;


    @Override
    protected void onDestroy() {
        // Each dialog is dismissed and dropped so none outlives the window. Then application
        // events are detached, pending handler work is cancelled and the getMacListener added in
        // onCreate is unregistered.
        if (dialogConfirm != null) {
            dialogConfirm.dismiss();
            dialogConfirm = null;
        }

        if (dialogBusy != null) {
            dialogBusy.dismiss();
            dialogBusy = null;
        }

        if (mDialogMessage != null) {
            mDialogMessage.dismiss();
            mDialogMessage = null;
        }

        mApplication.removeEventListener(this);
        mHandler.removeCallbacksAndMessages(null);
        BltcMeshCommand.getInstance().removeGetMacListener(getMacListener);
        super.onDestroy();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only wires views and the long-lived getMacListener here; event registration happens in
        // onStart and the search itself starts from onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_new_light_select);
        databaseController = DatabaseController.getInstance();
        newLightsAdapter = new NewLightsAdapter(this);

        listViewNewDevice = findViewById(R.id.list_new_device);
        listViewNewDevice.setAdapter(newLightsAdapter);

        imageBack = findViewById(R.id.image_back_select_new_light);
        imageBack.setOnClickListener(onClickListener);

        imageRefresh = findViewById(R.id.image_refresh);
        imageRefresh.setOnClickListener(onClickListener);

        btnConfirm = findViewById(R.id.button_confirm);
        btnConfirm.setOnClickListener(onClickListener);

        // Stays registered for the activity's whole life until onDestroy; it handles mesh address
        // conflicts among listed lights, separately from mGetMacListener.
        BltcMeshCommand.getInstance().addGetMacListener(getMacListener);

        mContext = this;
        dialogBusy = new BltcBusyDialog(mContext);
        // This first cancel handler only drops pending handler work; showCancelableBusyDialog
        // replaces it with a confirm prompt once a search begins.
        dialogBusy.setCanceledListener(new BltcBusyDialog.CanceledListener() {
            @Override
            public void onUserCanceled() {
                mHandler.removeCallbacksAndMessages(null);
            }
        });

        textTitle = findViewById(R.id.textTitle);
        // A long press on the title opens a status summary; returning false leaves the long-click
        // unconsumed.
        textTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showScanResultDialog();

                    }
                });
                return false;
            }
        });
    }

    /**
     * The message combines the scan count, the MAC of the application's connected device (or "無"
     * when there is none) and a fixed "否" for mesh adding.
     */
    private void showScanResultDialog() {
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle("目前狀態");
        int deviceCount = newLightsAdapter.getCount();
        // The shown count is one less than the adapter's getCount when that is nonzero, e.g. 4
        // rows show 3; 0 stays 0.
        if (deviceCount > 0) {
            deviceCount = deviceCount - 1;
        }
        // This local shadows the field and reads the connected device fresh from the application.
        DeviceInfo directConnectDevice = TelinkLightApplication.getApp().getConnectDevice();
        StringBuilder sb = new StringBuilder();
        // Any exception while building the text is logged, and the dialog still shows whatever was
        // appended so far.
        try {
            if (directConnectDevice != null) {
                sb.append("掃描結果:" + deviceCount);
                sb.append(" 直連燈:" + directConnectDevice.macAddress);
                sb.append(" Mesh加燈:" + "否");
            } else {
                sb.append("掃描結果:" + deviceCount);
                sb.append(" 直連燈:" + "無");
                sb.append(" Mesh加燈:" + "否");
            }
        } catch (Exception e) {
            BltcDebug.DbgLog(TAG, "showScanResultDialog," + e.toString());
        }
        dialog.setMessage(sb.toString());
        dialog.setButtonName(getString(R.string.button_i_know));
        dialog.show();
    }

    @Override
    protected void onResume() {
        // Every return to this screen starts a fresh search: the list is cleared, the mesh is
        // loaded asynchronously and the callback runs collectNewLight.
        super.onResume();
        newLightsAdapter.clearData();
        newLightsAdapter.notifyListDataChanged();
        databaseController.loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
            @Override
            public void onComplete(Mesh mesh) {
                mMesh = mesh;
                // A mesh with no factory name gets default factory credentials before setupMesh,
                // because startScan and collectDevice both match against factoryName.
                if (mMesh.factoryName == null) {
                    mMesh.factoryName = "Smart_mesh";
                    mMesh.factoryPassword = "8888";
                }
                mApplication.setupMesh(mMesh);
                collectNewLight();
            }
        });
    }

    /**
     * 此处初始化了一些listener,
     * 如断开连接， 刷新数据
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Grid auto-connect is switched off while this screen is started and switched back on in
        // onStop.
        BltcGridLightListActivity.setEnableAutoConnect(false);

        // mApplication is assigned here, before onResume's load callback and the event handlers
        // use it.
        mApplication = (TelinkLightApplication) this.getApplication();

        // Each registered type is delivered to performed; EVENT_LE_SCAN is unregistered again once
        // the user confirms a selection.
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_UPDATE_COMPLETED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        mApplication.addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels every pending step, including the guard timeout, and stops adding MAC replies to
        // the list.
        mHandler.removeCallbacksAndMessages(null);
        meshCommand.removeGetMacListener(mGetMacListener);
    }

    private void autoConnectToDefaultMesh() {
        // Connects with the factory credentials only when the list already holds new lights. The
        // notify refresh (two repeats, 1000 ms apart) is requested whenever the service instance
        // exists.
        if (TelinkLightService.Instance() != null) {

            if (mApplication != null) {
                if (newLightsAdapter.newLightsSize() > 0) {
                    Mesh mesh = mApplication.getMesh();
                    LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
                    connectParams.setMeshName(mesh.factoryName);
                    connectParams.setPassword(mesh.factoryPassword);
                    connectParams.autoEnableNotification(true);
                    TelinkLightService.Instance().autoConnect(connectParams);
                }

            }

            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
            refreshNotifyParams.setRefreshRepeatCount(2);
            refreshNotifyParams.setRefreshInterval(1000);
            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }

    private void autoConnectToUserMesh() {
        // Connects with the user mesh's own name and password, with notifications enabled, then
        // requests two notify refreshes 1000 ms apart.
        if (TelinkLightService.Instance() != null) {
            Mesh mesh = mApplication.getMesh();
            LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
            connectParams.setMeshName(mesh.name);
            connectParams.setPassword(mesh.password);
            connectParams.autoEnableNotification(true);

            TelinkLightService.Instance().autoConnect(connectParams);
            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
            refreshNotifyParams.setRefreshRepeatCount(2);
            refreshNotifyParams.setRefreshInterval(1000);
            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }

    /**
     * event 处理方法
     *
     * @param event 　事件
     */
    @Override
    public void performed(Event<String> event) {
        // Dispatches on the event type string; each cast relies on the library publishing that
        // event class for that type.
        String type = event.getType();

        switch (type) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                DeviceInfo deviceInfo = ((LeScanEvent) event).getArgs();
                BltcDebug.DbgLog(TAG, "LE_SCAN, deviceInfo.scanRecord.length=" + deviceInfo.scanRecord.length);
                collectDevice(deviceInfo);
                break;

            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onDeviceStatusChanged((DeviceEvent) event);
                break;

            // A scan timeout ends the busy state through collectNewLightEnd.
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                BltcDebug.DbgLog("AddNewLigth", "LE_SCAN_Time_out");
                collectNewLightEnd();
                break;

            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                onlineStatusNotify((NotificationEvent) event);
                break;

            // onStart never registers EVENT_SERVICE_DISCONNECTED, so only EVENT_OFFLINE reaches
            // this case, and it is ignored.
            case "com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED":
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                break;

            case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                BltcDebug.DbgLog(TAG, "Get Device State");
                break;
            case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
                BltcDebug.DbgLog(TAG, "Service Connected");
                break;

            default:
                BltcDebug.DbgLog(TAG, "default, event type=" + event.getType());
                break;
        }
    }

    private void collectNewLightEnd() {
        // Closes the busy dialog and detaches its cancel handler so a late cancel cannot raise the
        // stop prompt. With an empty list, the guard timeout is cancelled and keep-screen-on is
        // cleared; when lights are listed, the timeout stays armed.
        dialogBusy.dismiss();
        dialogBusy.setCanceledListener(null);
        if (newLightsAdapter.getCount() == 0) {
            mHandler.removeCallbacks(runnableAddLightTimeOut);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 搜索到灯的时候，过滤同一个灯多次被搜到
     *
     * @param deviceInfo
     */
    private void collectDevice(DeviceInfo deviceInfo) {
        // This check also skips lights already added from a MAC query reply.
        if (newLightsAdapter.isExistMac(deviceInfo.macAddress)) return;
        Mesh mesh = TelinkLightApplication.getApp().getMesh();

        // Only devices advertising the current factory mesh name are collected; any other name is
        // logged and dropped.
        if (!deviceInfo.meshName.equals(mesh.factoryName)) {
            BltcDebug.DbgLog(TAG, "mac=" + deviceInfo.macAddress + "," + deviceInfo.meshName + ",no collect");
            return;
        }

        final NewLightsAdapter.BltcNewLight newLight = newLightsAdapter.new BltcNewLight();
        newLight.macAddress = deviceInfo.macAddress;
        newLight.meshAddress = deviceInfo.meshAddress;
        BltcDebug.DbgLog(TAG, "deviceInfo.productUUID: " + deviceInfo.productUUID);
        // The type comes from the advertised product UUID; isNotAvailable then drops any type that
        // BltcLights rejects.
        newLight.type = BltcLights.getInstance().getLightType(deviceInfo.productUUID);

        if (BltcLights.getInstance().isNotAvailable(newLight)) {
            // ignore unavailable Lights
            BltcDebug.DbgLog(TAG, newLight.macAddress + " is not available,productUUID=" + deviceInfo.productUUID);
            return;
        }

        // A light already saved under this MAC keeps its stored name; otherwise it gets a unique
        // default name.
        BltcLight savedLight = BltcLights.getInstance().getByMacAddress(newLight.macAddress);
        if (savedLight != null) {
            newLight.name = savedLight.name;
        } else
            newLight.name = getNewLightDefaultName(newLight);

        // The adapter is only changed on the UI thread, whichever thread delivered the scan event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                newLightsAdapter.addLight(newLight);
                newLightsAdapter.notifyListDataChanged();
            }
        });


        BltcDebug.DbgLog(TAG, "collectDevice,macAddress=" + newLight.macAddress + ",type=" + newLight.type.name() + "(" + newLight.type.getTypeCode() + "),"
                + "meshName-" + deviceInfo.meshName
                + ",defaultName=" + newLight.name);
    }

    private String getNewLightDefaultName(NewLightsAdapter.BltcNewLight Light) {
        // Candidate names are checked against both listed and saved names. Example: with base "L",
        // if "L" and "L-1" are taken the loop runs twice and returns "L-2".
        int index = 0;
        String baseName = BltcLights.getInstance().getDefaultName(Light);
        String defaultName = baseName;

        // append "-1", "-2", ... until the name is unused
        while (newLightsAdapter.isExistName(defaultName) || BltcLights.getInstance().isNameExist(defaultName)) {
            index++;
            defaultName = baseName + "-" + index;
        }
        return defaultName;
    }

    /**
     * 获取mesh状态后，灯上报自己所在的mesh
     */

    private synchronized void onlineStatusNotify(NotificationEvent event) {
        // Only logs each reported device's mesh address, status and reserve value. A null or empty
        // parse result returns at once, and the method is synchronized on the activity.
        List<OnlineStatusNotificationParser.DeviceNotificationInfo> notificationInfoList = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) (event.parse());
        if (notificationInfoList == null || notificationInfoList.size() <= 0) return;

        String statusName;
        for (OnlineStatusNotificationParser.DeviceNotificationInfo notificationInfo : notificationInfoList) {
            int meshAddr = notificationInfo.meshAddress;
            int brightness = notificationInfo.brightness;
            statusName = "NONE";
            if (notificationInfo.connectionStatus == ConnectionStatus.OFFLINE) {
                statusName = "OFF LINE";
            } else if (notificationInfo.connectionStatus == ConnectionStatus.ON) {
                statusName = "ON";
            } else if (notificationInfo.connectionStatus == ConnectionStatus.OFF) {
                statusName = "OFF";
            }
            BltcDebug.DbgLog("AddNewLight", String.format("On line notify, meshAddress=%d,status=%s,reserve=%d", meshAddr, statusName, notificationInfo.reserve));
        }
    }

    private int getFreeMeshAddress() {
        // Marks every address below MESHADDR_USEABLE_MAX_RANGE used by a saved or listed light,
        // then returns the lowest unmarked address from 1 up, so 0 is never handed out. Example:
        // saved lights at 1 and 2 and a listed light at 4 give 3. When 1 through max-1 are all
        // taken, NO_FREE_MESH_ADDR is returned.
        BltcLights lights = BltcLights.getInstance();
        boolean[] used = new boolean[BltcLights.MESHADDR_USEABLE_MAX_RANGE];

        for (int i = 0; i < lights.size(); i++) {
            int meshAddress = lights.get(i).meshAddress;
            if (meshAddress < used.length) used[meshAddress] = true;
        }
        for (int i = 0; i < newLightsAdapter.newLightsSize(); i++) {
            int meshAddress = newLightsAdapter.getNewLight(i).meshAddress;
            if (meshAddress < used.length) used[meshAddress] = true;
        }
        for (int meshAddress = 1; meshAddress < used.length; meshAddress++) {
            if (!used[meshAddress]) return meshAddress;
        }

        return NO_FREE_MESH_ADDR;
    }

    /**
     * Matches each MAC reply against the listed entries that have the same mesh address as the
     * reply.
     */
    private BltcMeshCommand.GetMacListener getMacListener = new BltcMeshCommand.GetMacListener() {
        @Override
        public void receivceMac(int meshAddress, String mac, BltcLight.LightType type, BltcLight.SType sType) {
            String s = String.format("Get MAC %s, for mMesh ID %d", mac, meshAddress);
            BltcDebug.DbgLog(TAG, s);
            boolean isDeviceInfoChanged = false;

            for (int i = 0; i < newLightsAdapter.newLightsSize(); i++) {
                NewLightsAdapter.BltcNewLight newLight = newLightsAdapter.getNewLight(i);
                if (newLight == null) continue;
                if (newLight.meshAddress == meshAddress) {
                    // judge mac address, a duplicate mac address may appear on the same mesh address
                    if (newLight.macAddress == null || newLight.macAddress.length() < 12) {
                        newLight.macAddress = mac;
                        newLight.type = type;
                        newLight.sType = sType;
                        isDeviceInfoChanged = true;
                    } else if (BltcUtil.isMacMatch(newLight.macAddress, mac) == false) {
                        int newMeshAddr = getFreeMeshAddress();
                        if (newMeshAddr != NO_FREE_MESH_ADDR) {
                            BltcMeshCommand.getInstance().setDeviceId(meshAddress, mac, newMeshAddr);
                            BltcDebug.DbgLog(TAG, String.format("dulplicate mac address %s and %s, belong to meshAddress %d",
                                    newLight.macAddress, mac, meshAddress));
                        } else {
                            BltcDebug.DbgLog(TAG, String.format("MAC %s, can't get free meshaddress", mac));
                        }
                    }
                }
            }
            // The list is redrawn only when an entry was filled in; a reassignment alone triggers
            // no redraw.
            if (isDeviceInfoChanged) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newLightsAdapter.notifyListDataChanged();
                    }
                });
            }
        }
    };
    /**
     * Sentinel outside the range 1..max-1 that getFreeMeshAddress searches.
     */
    private final int NO_FREE_MESH_ADDR = -99;

    private void onDeviceStatusChanged(DeviceEvent event) {
        // Status 3 records the direct-connected device, 10 and 12 both restart the scan after 1000
        // ms, 5 is ignored and other values are logged.
        int status;
        DeviceInfo deviceInfo = event.getArgs();
        status = deviceInfo.status;

        switch (status) {
            case 3:
                directConnectDevice = mApplication.getConnectDevice();
                if (directConnectDevice != null && directConnectDevice.macAddress != null) {
                    BltcDebug.DbgLog(TAG, String.format("direct connect device\nMesh Addr=%d,MAC=%s\n", directConnectDevice.meshAddress, directConnectDevice.macAddress));
                }
                break;

            case 5:
                break;

            case 10:
                // An exception while reading the connected device's address is only logged, so the
                // scan below still starts.
                try {
                    BltcDebug.DbgLog("AddNewLight", "connect mMesh address=" + Integer.toString(mApplication.getConnectDevice().meshAddress));
                } catch (Exception e) {
                    BltcDebug.DbgLog("AddNewLight", "onDeviceStatusChanged," + e.toString());
                }
                startScan(1000);
                break;

            case 12:
                startScan(1000);
                break;

            default:
                BltcDebug.DbgLog(TAG, "unprocessed status=" + Integer.toString(deviceInfo.status));
                break;
        }
    }

    private void startScan(int delay) {
        // Puts the service into idle mode at once, then after the delay scans for factoryName with
        // a SCAN_NEW_LIGHT_SECOND timeout, unless the application reports an empty mesh. The
        // pending start is cancelled with the other handler work.
        TelinkLightService.Instance().idleMode(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int mode = TelinkLightService.Instance().getMode();
                BltcDebug.DbgLog(TAG, "at startScan, LightAdapter mMode=" + mode);
                if (mApplication.isEmptyMesh()) {
                    BltcDebug.DbgLog(TAG, "EmptyMesh");
                    return;
                }

                String scanName = mMesh.factoryName;
                LeScanParameters params = LeScanParameters.create();

                params.setMeshName(scanName);
                // The out-of-mesh name "kick" is passed to the scan parameters as it stands.
                params.setOutOfMeshName("kick");
                // When this timeout expires, EVENT_LE_SCAN_TIMEOUT arrives and collectNewLightEnd
                // runs.
                params.setTimeoutSeconds(SCAN_NEW_LIGHT_SECOND);
                TelinkLightService.Instance().startScan(params);

                BltcDebug.DbgLog(TAG, "StartScan," + "name=" + scanName);
            }
        }, delay);
    }


    private static final int SCAN_NEW_LIGHT_SECOND = 10;


    private void collectNewLight() {
        // Starts one search round on the UI thread, since onResume's load callback may arrive on
        // another thread. It keeps the screen on, re-arms the guard timeout, connects to the user
        // mesh, clears the list and strangeLights, shows the busy dialog and sends the MAC
        // queries.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // The old timeout is removed first so repeated refreshes do not stack several
                // warnings.
                mHandler.removeCallbacks(runnableAddLightTimeOut);
                // The guard time is the resource value in seconds times 1000, e.g. a value of 60
                // gives 60000 ms.
                int millisGuardTime = BltcUtil.getIntegerResource(R.integer.ADD_LIGHT_TIME_OUT_SECOND) * 1000;
                mHandler.postDelayed(runnableAddLightTimeOut, millisGuardTime);

                autoConnectToUserMesh();

                newLightsAdapter.clearData();
                strangeLights.clear();
                newLightsAdapter.notifyListDataChanged();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCancelableBusyDialog();
                    }
                });
                queryStrangerLight();
            }
        });

    }

    /**
     * Runs only if the guard time passes without collectNewLightEnd on an empty list,
     * changeSelectedLightToUserMesh, onPause or onDestroy removing it.
     */
    private Runnable runnableAddLightTimeOut = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showAddLightTimeOutWarning();
        }
    };

    private void showAddLightTimeOutWarning() {
        // Does nothing when isShowing is false. The dialog is reused across timeouts and cannot be
        // cancelled, so its button, which finishes the activity, is the only way out.
        if (!isShowing) return;
        if (mDialogMessage == null) {
            mDialogMessage = new BltcDialogMessage(this);
        }
        mDialogMessage.setTitle(getString(R.string.warnning_title));
        mDialogMessage.setMessage(getString(R.string.mesh_pair_add_light_time_out));
        mDialogMessage.setButtonName(getString(R.string.button_i_know));
        mDialogMessage.show();
        mDialogMessage.setCancelable(false);
        mDialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                finish();
            }
        });
    }

    /**
     * Same singleton that holds getMacListener; during a search's query window both listeners are
     * registered on it.
     */
    private final BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();

    private void queryStrangerLight() {

        // Timeline: at 0 ms the listener is added and getMac(0xffff) is sent, at 2000 ms the query
        // repeats, and at 5000 ms the listener is removed and scanNewLight starts.
        meshCommand.addGetMacListener(mGetMacListener);
        meshCommand.getMac(0xffff);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                meshCommand.getMac(0xffff);
            }
        }, 2000);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                BltcDebug.DbgLog(TAG, "newLights.size()=" + newLightsAdapter.newLightsSize());
                meshCommand.removeGetMacListener(mGetMacListener);

                scanNewLight();

            }
        }, 5000);
    }

    /**
     * Turns MAC query replies into new list entries; synchronized on the listener instance so
     * concurrent replies are handled one at a time.
     */
    private BltcMeshCommand.GetMacListener mGetMacListener = new BltcMeshCommand.GetMacListener() {
        @Override
        public void receivceMac(int meshAddress, String mac, BltcLight.LightType type, BltcLight.SType sType) {
            synchronized (this) {
                // Replies from mesh addresses 255 and 254 are ignored.
                if (meshAddress == 255 || meshAddress == 254) {
                    return;
                }
                if (BltcLights.getInstance().isNotAvailable(type)) {
                    return; // not available
                }

                // Lights already saved are not offered again.
                if (BltcLights.getInstance().isExist(mac)) {
                    // already exist Lights
                    return;
                }
                final NewLightsAdapter.BltcNewLight newLight = newLightsAdapter.new BltcNewLight();
                newLight.meshAddress = meshAddress;
                newLight.macAddress = mac;
                newLight.type = type;
                newLight.sType = sType;

                // The MAC is checked here to skip the post, and again inside the UI runnable,
                // because a scan result or another reply for the same MAC may be added before it
                // runs.
                if (!newLightsAdapter.isExistMac(mac)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (newLightsAdapter.isExistMac(newLight.macAddress)) {
                                return;
                            }
                            // The name is assigned on the UI thread after the duplicate check, so
                            // the uniqueness test sees the current list.
                            newLight.name = getNewLightDefaultName(newLight);
                            newLightsAdapter.addLight(newLight);
                            newLightsAdapter.notifyListDataChanged();
                        }
                    });
                    String typeString = "";
                    typeString = ",type=" + newLight.type.name() + "(" + newLight.type.getTypeCode() + ")";
                    BltcDebug.DbgLog(TAG, "newLights add " + mac + typeString);
                }
                // strangeLights records each accepted reply once per MAC, even when a scan has
                // already listed that light.
                if (!strangeLights.isExist(mac)) {
                    strangeLights.add(newLight);
                }

            }
        }
    };


    private void scanNewLight() {
        // Closes the busy dialog after SCAN_NEW_LIGHT_SECOND seconds, matching the scan timeout,
        // while the scan itself starts immediately.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialogBusy.dismiss();
                dialogBusy.setCanceledListener(null);
            }
        }, SCAN_NEW_LIGHT_SECOND * 1000);

        startScan(0);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_back_select_new_light:
                    onBackPressed();
                    break;
                case R.id.button_confirm:
                    changeSelectedLightToUserMesh();
                    break;
                case R.id.image_refresh:
                    // Refresh runs a full search round again, including a new guard timeout.
                    collectNewLight();
                    break;
                default:
                    break;
            }
        }
    };

    private void changeSelectedLightToUserMesh() {
        // Cancels the guard timeout and collects checked MACs in list order; with none checked
        // nothing else happens.
        mHandler.removeCallbacks(runnableAddLightTimeOut);
        ArrayList<String> selectedMacList = new ArrayList<>();
        for (int i = 0; i < newLightsAdapter.newLightsSize(); i++) {
            NewLightsAdapter.BltcNewLight newLight = newLightsAdapter.getNewLight(i);
            if (newLight.isChecked) {
                selectedMacList.add(newLight.macAddress);
            }
        }
        if (selectedMacList.size() <= 0) {
            BltcDebug.DbgLog(TAG, "No selected new lights");
            return;
        }

        Intent intent = new Intent(this, BltcNewLightAddDialogActivity.class);
        intent.putExtra("MAC_LIST", selectedMacList);

        startActivityForResult(intent, GET_UPDATE_SUCCESS_COUNT);
        // Scan results are no longer received after this, so later advertisements do not change
        // the list while the selected lights are being added.
        mApplication.removeEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code for this request finishes the screen; other request codes are ignored
        // and not passed to super.
        if (requestCode == GET_UPDATE_SUCCESS_COUNT) {
            super.onActivityResult(requestCode, resultCode, data);
            finishSelectNewLight();
        }
    }

    private void finishSelectNewLight() {
        // Returns result code 101 along with the intent that launched this activity.
        setResult(101, getIntent());
        finish();
    }

    private boolean isFactoryMeshSettingReady() {
        if (editTextUid.getText().length() == 0
                || editTextPassword.getText().length() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Puts the service into idle mode before the normal back handling; the back image and the
        // stop confirmation both come through here.
        TelinkLightService.Instance().idleMode(true);

        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Restores the grid auto-connect that onStart switched off.
        BltcGridLightListActivity.setEnableAutoConnect(true);
    }

    /**
     * show dialog
     */
    private void showCancelableBusyDialog() {
        // Cancelling the busy dialog asks for confirmation instead of stopping right away.
        dialogBusy.show();
        dialogBusy.setCancelable(true);
        dialogBusy.setCanceledListener(new BltcBusyDialog.CanceledListener() {
            @Override
            public void onUserCanceled() {
                showConfirmStopDialog();
            }
        });
    }

    private void showConfirmStopDialog() {
        BltcDialogConfirm confirm = new BltcDialogConfirm(this);
        confirm.setTitle(getString(R.string.warnning_title));
        confirm.setMessage(getString(R.string.add_light_normal_stop_confirm_message));
        confirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        confirm.show();

        // Confirming leaves through onBackPressed; declining reopens the busy dialog with the same
        // cancel behaviour. Pending handler steps keep running while the prompt is open.
        confirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                onBackPressed();
            }

            @Override
            public void onNegativeButtonClick(View view) {
                showCancelableBusyDialog();
            }
        });
    }
}
