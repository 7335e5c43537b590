/*
 * Lets the user pick a firmware bin file, shows which online mesh lights match it along with their
 * firmware versions, and then starts a mesh OTA by opening OtaProgressActivity. On start it
 * restores the saved OTA device into the application's Mesh. If the mesh reports an OTA in
 * progress, it asks that device for its OTA state and may offer to continue or stop. Otherwise it
 * refreshes firmware versions and MAC addresses before filling the device grid. Selecting a bin
 * file rebuilds the grid and shows the button bar; the left button checks whether the mesh is
 * busy, walks through confirmation dialogs, connects to a matching device and opens the progress
 * screen. mSelectedBinFile is shared state: it is written by the list selection or by the continue
 * path, and read by the grid adapter, the upgrade checks and the launch.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.CheckOtaBusyHelper;
import tw.com.alvovik.light.MeshCommand.GetAllFwVerHelper;
import tw.com.alvovik.light.MeshCommand.GetMacRunnable;
import tw.com.alvovik.light.MeshCommand.GetOtaStateHelper;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.model.OtaDevice;
import tw.com.alvovik.light.model.ToggleMenuAdapter;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

public class OtaSelectBinActivity extends BaseActivity {
    private String TAG = "OtaSelectBinActivity";

    private ImageView imageBack;
    private ListView listBin;
    private GridView gridDevices;
    private BltcTwoButtonBar twoButtonBar;

    /**
     * Display strings built from BinFilesData in the same order, so list position i corresponds to
     * BinFilesData.get(i) when onSelectChanged looks up the chosen file.
     */
    private ArrayList<String> binFileNames = new ArrayList<>();
    private ToggleMenuAdapter binFileAdapter;

    private MatchBinFileDevicesAdapter devicesAdapter;
    /**
     * Created along with the activity, so it posts to the activity's thread; used only to delay
     * startOtaProgress by one second after connecting.
     */
    private Handler mHandler = new Handler();

    /**
     * Null until a bin file is chosen in the list or the continue-OTA path finds a match;
     * updateDevices returns early when given null.
     */
    private BinFilesData.BinFileData mSelectedBinFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_select_bin);

        // Must run before the ToggleMenuAdapter is built, because the adapter is handed the filled
        // binFileNames list.
        collectBinFilesData();

        {
            binFileAdapter = new ToggleMenuAdapter(this, binFileNames);
            listBin = (ListView) findViewById(R.id.list_bin_selector);
            listBin.setAdapter(binFileAdapter);
            // Each selection change sets mSelectedBinFile and rebuilds the device grid through
            // onSelectChangedListener.
            binFileAdapter.setSelectChangedListener(onSelectChangedListener);
        }

        {
            devicesAdapter = new MatchBinFileDevicesAdapter(this);
            gridDevices = (GridView) findViewById(R.id.grid_devices);
            gridDevices.setAdapter(devicesAdapter);
        }

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBack) {
                    onBackPressed();
                }
            }
        });

        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.bltcTwoButtonBar);
        // The bar becomes visible only in onSelectChanged, after mSelectedBinFile has been set, so
        // the left button cannot start the flow before a bin file is chosen.
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {
                // Left button starts the OTA flow: busy check, then prepareMeshOTA, then a
                // connection, then the progress screen.
                checkOtaBusy();
            }

            @Override
            public void clickRight() {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        BltcDebug.DbgLog(TAG, "onStart");

        // Must come before the branch below, because checkOtaDeviceState reads mesh.otaDevice,
        // which loadOtaDevice has just stored.
        loadOtaDevice();

        // With an OTA marked as processing, the remembered device is asked for its state first;
        // the firmware refresh then runs from that path instead.
        if (TelinkLightApplication.getApp().getMesh().isOtaProcessing()) {
            checkOtaDeviceState();
        } else {
            checkDevicesFwVer();
        }
    }

    /**
     * 找出記憶中的 ota device, 設備存在 >> 發出 command 詢問目前 OTA 狀態
     * <p>
     * 回應是 MASTER >> 詢問 user 繼續或停止 Mesh OTA
     * 回應是 IDLE / COMPLETE >> 清除記憶中的 ota device, 進行設備 fw 查詢
     * 若 ota device 不存在 or 收到 error, 其他狀態, 進行設備 fw 查詢
     */
    private void checkOtaDeviceState() {
        // MAC of the OTA device restored from MiscSetting in loadOtaDevice.
        final String mac = TelinkLightApplication.getApp().getMesh().otaDevice.mac;
        BltcDebug.DbgLog(TAG, "checkOtaDeviceState, mac=" + (mac == null ? "null" : mac));

        final BltcLight light = BltcLights.getInstance().getByMacAddress(mac);
        // If no known light has that MAC, there is no state to ask for, so only the firmware and
        // MAC refresh runs.
        if (light == null) {
            BltcDebug.DbgLog(TAG, "checkOtaDeviceState, no saved otaDevice");
            checkDevicesFwVer();
            return;
        }

        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        // Asks the light at light.meshAddress for its OTA state; the callback receives a map from
        // mesh address to OtaState.
        GetOtaStateHelper getter = new GetOtaStateHelper(light.meshAddress,
                new GetOtaStateHelper.Callback() {
                    @Override
                    public void receiveOtaState(int deviceAddr, HashMap<Integer, BltcMeshCommand.OtaState> otaStateMap) {
                        // Replies for any other address are ignored and leave the busy dialog
                        // showing; only the remembered light's reply chooses the next step.
                        if (deviceAddr == light.meshAddress) {
                            if (busyDialog != null && busyDialog.isShowing())
                                busyDialog.dismiss();

                            BltcMeshCommand.OtaState otaState = otaStateMap.get(light.meshAddress);
                            BltcDebug.DbgLog(TAG, "GetOtaStateHelper, device=" + light.name + ",otaState="
                                    + (otaState == null ? "null" : otaState.name()));
                            // No state for this light is handled like an unknown state: only the
                            // firmware refresh runs.
                            if (otaState == null) {
                                checkDevicesFwVer();
                            } else if (otaState.equals(BltcMeshCommand.OtaState.MASTER)) {
                                // MASTER state: the user chooses between continuing this mesh OTA
                                // and stopping it.
                                continueMeshOtaOrStop();
                            } else if (otaState.equals(BltcMeshCommand.OtaState.IDLE) ||
                                    otaState.equals(BltcMeshCommand.OtaState.COMPLETE)) {
                                // IDLE or COMPLETE means the remembered OTA is over, so the saved
                                // device is cleared from memory and storage before the refresh.
                                clearOtaDevice();
                                checkDevicesFwVer();
                            } else {
                                checkDevicesFwVer();
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        if (busyDialog != null && busyDialog.isShowing())
                            busyDialog.dismiss();

                        BltcDebug.DbgLog(TAG, "GetOtaStateHelper, onError");
                        // A failed state query falls back to the plain firmware refresh, so the
                        // grid is still filled.
                        checkDevicesFwVer();
                    }
                });
        getter.start();
    }

    /**
     * 查詢設備 fw version 與 mac, 完成後更新符合 bin file 的設備清單
     */
    private void checkDevicesFwVer() {
        // Without a running service or a login, it returns before any busy dialog is shown, so the
        // grid keeps its current contents.
        if (null == TelinkLightService.Instance()) {
            BltcDebug.DbgLog(TAG, "checkDevicesFwVer, TelinkLightService.Instance()=null");
            return;
        }
        if (!TelinkLightService.Instance().isLogin()){

            return;
        }
        final BltcBusyDialog bltcBusyDialog = new BltcBusyDialog(this);
        bltcBusyDialog.show();
        CheckDevicesFwVerAndMacAddrHelper checker = new CheckDevicesFwVerAndMacAddrHelper(new CheckDevicesFwVerAndMacAddrEndCallback() {
            @Override
            public void onCheckEnd() {
                // Runs on whatever thread fires the callback; only the notify and the dialog
                // dismissal are posted to the UI thread. On a first start mSelectedBinFile is
                // still null, so updateDevices returns early.
                devicesAdapter.updateDevices(mSelectedBinFile);

                OtaSelectBinActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devicesAdapter.notifyDataSetChanged();

                        if (bltcBusyDialog != null && bltcBusyDialog.isShowing())
                            bltcBusyDialog.dismiss();
                    }
                });
            }
        });
        checker.start();
    }

    /**
     * Signals that CheckDevicesFwVerAndMacAddrHelper has collected everything it waits for.
     */
    private interface CheckDevicesFwVerAndMacAddrEndCallback {
        void onCheckEnd();
    }

    /**
     * Collects firmware versions for all lights and MAC addresses for reachable lights that lack
     * one, writes them onto the shared BltcLights entries, and calls onCheckEnd once, when the
     * firmware reply has arrived and every queued MAC request has finished.
     */
    private class CheckDevicesFwVerAndMacAddrHelper {
        private CheckDevicesFwVerAndMacAddrEndCallback mCheckEndallback;
        /**
         * Set by updateFwVer on both the success and the failure callback, so a failed firmware
         * query still counts as done.
         */
        private boolean isGetFwOk = false;
        /**
         * Guards the end callback: checkend is reached from the start method and from every reply,
         * but onCheckEnd runs at most once per helper.
         */
        private boolean isCheckEnded = false;
        /**
         * Mesh address of each light needing a MAC, mapped to whether its request has finished;
         * success and failure both set true.
         */
        private HashMap<Integer, Boolean> needGetMacMap = new HashMap<>();
        private BltcLights bltcLights = BltcLights.getInstance();

        public CheckDevicesFwVerAndMacAddrHelper(CheckDevicesFwVerAndMacAddrEndCallback callback) {
            this.mCheckEndallback = callback;
        }

        /**
         * Order matters: checkMacAddr must fill needGetMacMap before getMacAddr queues requests
         * from it, and the last checkend covers the case where no MAC is pending and the firmware
         * reply has already arrived.
         */
        public void start() {
            if (TelinkLightService.Instance().isLogin()) {
                BltcDebug.DbgLog(TAG, "Check FW and Stype start");
                getAllFw();
                checkMacAddr();
                getMacAddr();
                checkend();
            } else {
                BltcDebug.DbgLog(TAG, "Check FW and Stype start, no log in, stop check");
                // When not logged in, the end callback runs at once, so the caller still dismisses
                // its busy dialog and refreshes the grid.
                if (null != mCheckEndallback)
                    mCheckEndallback.onCheckEnd();
            }

        }

        private void getAllFw() {
            // Both outcomes pass their map to updateFwVer, so a partial result on failure is still
            // applied and still ends the firmware wait.
            GetAllFwVerHelper getAllFwVerHelper = new GetAllFwVerHelper(new GetAllFwVerHelper.Callback() {
                @Override
                public void onSuccess(HashMap<Integer, String> fwVerMap) {
                    updateFwVer(fwVerMap);
                }

                @Override
                public void onFalid(HashMap<Integer, String> fwVerMap) {
                    updateFwVer(fwVerMap);
                }
            });
        }

        /**
         * Copies each reported version onto the light with that mesh address. Unknown addresses
         * are skipped, and an empty version leaves the light's previous fwVer in place.
         */
        private void updateFwVer(HashMap<Integer, String> fwVerMap) {
            isGetFwOk = true;

            for (Map.Entry<Integer, String> entry : fwVerMap.entrySet()) {
                int meshAddr = entry.getKey();
                BltcLight light = bltcLights.getByMeshAddress(meshAddr);
                if (light == null) {
                    BltcDebug.DbgLog(TAG, "updateFwVer, device of " + meshAddr + " is null");
                    continue;
                }
                String fwVer = entry.getValue();
                if (!Strings.isEmpty(fwVer)) {
                    light.fwVer = fwVer;
                }
            }

            // The firmware reply may come after the MAC replies, so the end condition is checked
            // again here.
            checkend();
        }

        /**
         * Scans every light once. Those with an empty MAC that are not OFFLINE are queued as
         * pending (false). Offline ones are only logged and are not waited for.
         */
        private void checkMacAddr() {
            for (int i = 0; i < bltcLights.size(); i++) {
                BltcLight light = bltcLights.get(i);
                if (Strings.isEmpty(light.macAddress)) {
                    if (light.status == ConnectionStatus.OFFLINE) {
                        BltcDebug.DbgLog(TAG, "checkMacAddr," + light.name + ", meshAddr=" +
                                light.meshAddress + ", mac is null, " + light.status.name() + ", can not get mac");
                    } else {
                        BltcDebug.DbgLog(TAG, "checkMacAddr," + light.name + ", meshAddr=" +
                                light.meshAddress + ", mac is null, " + light.status.name() + ", prepare to get mac");
                        needGetMacMap.put(light.meshAddress, false);
                    }
                }
            }
            BltcDebug.DbgLog(TAG, "checkMacAddr,  needGetMacMap.size()=" + needGetMacMap.size());
        }

        /**
         * Queues one GetMacRunnable per pending address on the shared MeshCmdQueue; replies arrive
         * later through the callbacks below.
         */
        private void getMacAddr() {
            for (Map.Entry<Integer, Boolean> entry : needGetMacMap.entrySet()) {
                int deviceAddr = entry.getKey();
                GetMacRunnable getMacRunnable = new GetMacRunnable(deviceAddr, new GetMacRunnable.GetMacDoneCallBack() {
                    @Override
                    public void getMacSuccess(int deviceAddr, String mac, BltcLight.LightType lightType, BltcLight.SType sType) {
                        // Stores the reported MAC and sType on the BltcLights entry, which later
                        // drives bin-file matching in updateDevices and in connectOtaDevice.
                        int position = bltcLights.getPosition(deviceAddr);
                        BltcLight light = bltcLights.get(position);
                        light.macAddress = mac;
                        light.sType = sType;
                        needGetMacMap.put(deviceAddr, true);
                        BltcDebug.DbgLog(TAG, "getMacAddr success, deviceAddr= " + deviceAddr + ",,MAC=+" + mac + ",sType=" + sType.name() + ":" + sType.getCode());

                        checkend();
                    }

                    @Override
                    public void getMacFail(int deviceAddr) {
                        bltcLights.getPosition(deviceAddr);
                        BltcDebug.DbgLog(TAG, ",gotMacAddr fail, deviceAddr=" + deviceAddr);
                        // A failure also marks the address finished, so one unreachable light does
                        // not hold back the end callback.
                        needGetMacMap.put(deviceAddr, true);

                        checkend();
                    }
                });
                MeshCmdQueue.getInstance().Offer(getMacRunnable);
            }
        }

        /**
         * Synchronized because the callbacks that call it can overlap; the isCheckEnded test and
         * set below happen under the lock. Example: with firmware received and the map at {3=true,
         * 5=false}, the walk stops at address 5 and keeps going; once 5 becomes true, the end
         * callback fires.
         */
        private synchronized void checkend() {
            boolean isEnded = true;
            if (!isGetFwOk) {
                isEnded = false;
                BltcDebug.DbgLog(TAG, "check end, get FwVer not ok");
            } else {
                for (Map.Entry<Integer, Boolean> entry : needGetMacMap.entrySet()) {
                    if (!entry.getValue()) {
                        isEnded = false;
                        int deviceAddr = entry.getKey();
                        BltcLight light = bltcLights.getByMeshAddress(deviceAddr);
                        String mac = light.macAddress == null ? "null" : light.macAddress;
                        BltcDebug.DbgLog(TAG, "deviceAddr=" + deviceAddr + ", mac=" + mac + ", not received");
                        break;
                    }
                }
            }

            if (isEnded) {
                // A later caller that also sees the finished state returns here instead of firing
                // the callback again.
                if (isCheckEnded) return;
                isCheckEnded = true;
                Log.d(TAG, this.toString() + ",checkend, is end");
                if (null != mCheckEndallback)
                    mCheckEndallback.onCheckEnd();
            } else {
                Log.d(TAG, this.toString() + ", checkend, keep going");
            }
        }
    }

    /**
     * Rebuilds the list text from BinFilesData. For example, a file with name "A" and ver "1.2"
     * shows as "A 1.2".
     */
    private void collectBinFilesData() {
        binFileNames.clear();
        for (int i = 0; i < BinFilesData.getInstance().size(); i++) {
            BinFilesData.BinFileData binFileData = BinFilesData.getInstance().get(i);
            String item = binFileData.name + " " + binFileData.ver;
            binFileNames.add(item);
        }
    }

    /**
     * Copies the persisted OTA device, which may be null, into the application's Mesh and stores
     * the mesh back with setupMesh; a null value clears any OTA device in memory.
     */
    private void loadOtaDevice() {
        OtaDevice otaDevice = MiscSetting.loadOtaDevice();
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        mesh.otaDevice = otaDevice;
        TelinkLightApplication.getApp().setupMesh(mesh);

        String otaDeviceName = "null";
        if (otaDevice != null)
            otaDeviceName = (otaDevice.mac != null ? otaDevice.mac : otaDevice.toString());
        BltcDebug.DbgLog(TAG, "loadOtaDevice, " + otaDeviceName);
    }

    /**
     * Grid of online, available lights that match the selected bin file, each with its firmware
     * version as a sub-name. Multi-select marking is set only by code and read by
     * doHaveCanNotOtaDevice.
     */
    private class MatchBinFileDevicesAdapter extends BltcIconListAdapter {
        ArrayList<BltcLight> mDevices = new ArrayList<>();

        public MatchBinFileDevicesAdapter(Context context) {
            super(context);

            super.setSelectedMode(SelectMode.MULTI_SELECT);
            super.setSelectedIcon(R.drawable.icon_mark_minus);
        }

        /**
         * Rebuilds mDevices from BltcLights for the given bin file. Given null, it returns right
         * after clearing mDevices, without calling setData.
         */
        public void updateDevices(BinFilesData.BinFileData binFileData) {
            mDevices.clear();
            if (binFileData == null) return;

            BltcLights bltcLights = BltcLights.getInstance();
            for (int i = 0; i < bltcLights.size(); i++) {
                BltcLight light = bltcLights.get(i);
                // A light is kept only if it exists, is not marked unavailable, is not OFFLINE and
                // is accepted by binFileData.isMatch.
                if (light != null && !BltcLights.getInstance().isNotAvailable(light) && light.status != ConnectionStatus.OFFLINE) {
                    if (binFileData.isMatch(light)) {
                        mDevices.add(light);
                    }
                }
            }

            ArrayList<Integer> iconList = new ArrayList<>();
            ArrayList<String> namesList = new ArrayList<>();
            for (int i = 0; i < mDevices.size(); i++) {
                // Icons and names are built as parallel arrays in mDevices order, so grid position
                // i is mDevices.get(i).
                iconList.add(BltcLights.getInstance().getLightIconResIdOnOrOffLine(mDevices.get(i)));
                namesList.add(mDevices.get(i).name);
            }
            Integer[] iconListArray = iconList.toArray(new Integer[iconList.size()]);
            String[] namesListArray = namesList.toArray(new String[namesList.size()]);
            setData(iconListArray, namesListArray);

            ArrayList<String> subNames = new ArrayList<>();
            for (int i = 0; i < mDevices.size(); i++) {
                BltcLight light = mDevices.get(i);
                // fwVer can be null for a light whose version never arrived;
                // isAllDevicesNoNeedUpgrade treats null as needing an upgrade.
                subNames.add(light.fwVer);
            }
            setSubNames(subNames);
            setSubNameVisibility(View.VISIBLE);

            // Entries whose status is OFFLINE are marked selected with the minus icon;
            // doHaveCanNotOtaDevice reports any selected entry.
            for (int i = 0; i < mDevices.size(); i++) {
                BltcLight light = mDevices.get(i);
                if (light.status == ConnectionStatus.OFFLINE) {
                    super.setSelected(i, true);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);
            // Click and long-click listeners from the base adapter are removed, so the user cannot
            // change the selection marks.
            itemView.setOnClickListener(null);
            itemView.setOnLongClickListener(null);

            return itemView;
        }

        /**
         * The position is a grid index into mDevices; the caller must keep it below getCount.
         */
        public BltcLight getDevice(int position) {
            return mDevices.get(position);
        }
    }

    private ToggleMenuAdapter.OnSelectChangedListener onSelectChangedListener
            = new ToggleMenuAdapter.OnSelectChangedListener() {
        @Override
        public void onSelectChanged(int position) {
            // The list position indexes BinFilesData directly, which works because binFileNames
            // was filled in the same order.
            mSelectedBinFile = BinFilesData.getInstance().get(position);
            BltcDebug.DbgLog(TAG, "onSelectChangedListener, position=" + position + ","
                    + mSelectedBinFile.name + " " + mSelectedBinFile.ver);
            devicesAdapter.updateDevices(mSelectedBinFile);


            // The adapter is rebuilt on the calling thread; the notify and the button-bar reveal
            // run on the UI thread.
            OtaSelectBinActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    devicesAdapter.notifyDataSetChanged();
                    twoButtonBar.setVisibility(View.VISIBLE);
                }
            });
        }
    };


    /**
     * True only when the saved OTA device has a non-empty mesh name, password and MAC, its name
     * and password equal the current mesh's, a light with its MAC is known, and that light's
     * otaCode equals the selected bin file's otaCode. It requires mSelectedBinFile to be set.
     */
    private boolean isMatchOtaDevice() {
        OtaDevice otaDevice = TelinkLightApplication.getApp().getMesh().otaDevice;
        if (otaDevice == null) {
            return false;
        }
        if (TextUtils.isEmpty(otaDevice.meshName) ||
                TextUtils.isEmpty(otaDevice.meshPwd) ||
                TextUtils.isEmpty(otaDevice.mac)) {
            return false;
        }
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        if (!otaDevice.meshName.equals(mesh.name) ||
                !otaDevice.meshPwd.equals(mesh.password)) {
            return false;
        }
        BltcLight light = BltcLights.getInstance().getByMacAddress(otaDevice.mac);
        if (light == null) {
            return false;
        }
        if (mSelectedBinFile.otaCode == light.otaCode) {
            return true;
        }

        return false;
    }


    /**
     * Asks the mesh whether an OTA is busy. If not busy, it proceeds. If busy and the running OTA
     * matches the saved device and the selected file, it proceeds. If busy with anything else, it
     * shows a warning. An error only dismisses the busy dialog.
     */
    private void checkOtaBusy() {
        BltcDebug.DbgLog(TAG, "checkOtaBusy");
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        CheckOtaBusyHelper checker = new CheckOtaBusyHelper(new CheckOtaBusyHelper.Callback() {
            @Override
            public void getOtaBusy(boolean isBusy) {
                if (busyDialog != null && busyDialog.isShowing())
                    busyDialog.dismiss();
                BltcDebug.DbgLog(TAG, "checkOtaBusy. isBusy=" + isBusy);
                if (isBusy) {
                    if (isMatchOtaDevice()) {
                        prepareMeshOTA();
                    } else {
                        showOtaBusyDialog();
                    }
                } else {
                    prepareMeshOTA();
                }
            }

            @Override
            public void onError(String msg) {
                if (busyDialog != null && busyDialog.isShowing())
                    busyDialog.dismiss();

                BltcDebug.DbgLog(TAG, "checkOtaBusy, onError," + msg);
            }
        });
        checker.start();
    }

    private void showOtaBusyDialog() {
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.warnning_title));
        dialogMessage.setMessage(getString(R.string.mesh_ota_busy_message));
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.show();
    }

    /**
     * Lights marked selected in the grid trigger a confirmation before connecting. Without them, a
     * grid that is entirely up to date only shows a message, and otherwise the connection starts.
     */
    private void prepareMeshOTA() {
        if (doHaveCanNotOtaDevice()) {
            BltcDialogConfirm dialog = new BltcDialogConfirm(this);
            dialog.setTitle(getString(R.string.attention_title));
            dialog.setMessage(getString(R.string.can_not_ota_device_exist_message));
            dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
            dialog.show();
            dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View v) {
                    connectMatchBinFileDevice();
                }

                @Override
                public void onNegativeButtonClick(View v) {
                }
            });
        } else {
            if (isAllDevicesNoNeedUpgrade()) {
                BltcDialogMessage dialog = new BltcDialogMessage(this);
                dialog.setTitle(getString(R.string.attention_title));
                dialog.setMessage(getString(R.string.all_device_no_need_updgrade));
                dialog.setButtonName(getString(R.string.button_confirm));
                dialog.show();
            } else {
                connectMatchBinFileDevice();
            }
        }
    }

    /**
     * Compares each listed light's fwVer with the bin file's ver using String.compareTo. For
     * example, "V1.2" against "V1.3" is negative, so an upgrade is needed. A null fwVer also
     * returns false. An empty grid returns true.
     */
    private boolean isAllDevicesNoNeedUpgrade() {
        for (int i = 0; i < devicesAdapter.getCount(); i++) {
            if (devicesAdapter.getDevice(i).fwVer == null) {
                return false;
            }
            if (devicesAdapter.getDevice(i).fwVer.compareTo(mSelectedBinFile.ver) < 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * True as soon as any grid entry is marked selected; an empty grid gives false.
     */
    private boolean doHaveCanNotOtaDevice() {
        for (int i = 0; i < devicesAdapter.getCount(); i++) {
            if (devicesAdapter.isSelected(i)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Continue reconnects to the remembered OTA device and resumes; Stop cancels the mesh OTA and
     * refreshes the grid.
     */
    private void continueMeshOtaOrStop() {
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.mesh_ota));
        dialog.setMessage(getString(R.string.continue_mesh_ota_or_stop));
        dialog.setButtonName(getString(R.string.button_continue), getString(R.string.button_stop));
        dialog.show();
        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                connectOtaDevice();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                stopMeshOta();
            }
        });
    }

    private void stopMeshOta() {
        BltcDebug.DbgLog(TAG, "Stop mesh OTA");
        // The stop command goes out first; clearing the saved device and refreshing follow whether
        // or not the command reaches a device.
        BltcMeshCommand.getInstance().stopMeshOTACommand();
        clearOtaDevice();
        checkDevicesFwVer();
    }

    /**
     * Clears the OTA device both in the application's Mesh and in MiscSetting storage, so a later
     * loadOtaDevice finds nothing.
     */
    private void clearOtaDevice() {
        BltcDebug.DbgLog(TAG, "clearOtaDevice");
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        mesh.otaDevice = null;
        TelinkLightApplication.getApp().setupMesh(mesh);
        MiscSetting.removeOtaDevice();
    }

    /**
     * Connects to the saved OTA device's MAC with a 30-second timeout, rechecks firmware and MACs,
     * picks the first bin file that matches the connected light, and opens the progress screen in
     * continue mode. Auto connect is off during the attempt and is switched back on in the
     * matching-MAC and failure paths.
     */
    private void connectOtaDevice() {

        BltcGridLightListActivity.setEnableAutoConnect(false);
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        final Mesh mesh = TelinkLightApplication.getApp().getMesh();
        BltcDebug.DbgLog(TAG, "connectOtaDevice, mac=" + mesh.otaDevice.mac);
        final ConnectToSpecificDevice connectToSpecificDevice = new ConnectToSpecificDevice();
        connectToSpecificDevice.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback() {
            @Override
            public void onConnected(DeviceInfo deviceInfo) {
                if (busyDialog != null && busyDialog.isShowing())
                    busyDialog.dismiss();

                // A connection to some other device ends here without the recheck or the OTA
                // launch.
                if (!deviceInfo.macAddress.equals(mesh.otaDevice.mac)) {
                    BltcDebug.DbgLog(TAG, "connectOtaDevice "
                            + deviceInfo.macAddress
                            + " is not match mesh.otaDevice "
                            + mesh.otaDevice.mac);
                    return;
                }

                BltcGridLightListActivity.setEnableAutoConnect(true);
                TelinkLightService.Instance().getAdapter().updateNotification();

                final BltcLight light = BltcLights.getInstance().getByMacAddress(deviceInfo.macAddress);
                if (light == null) {
                    BltcDebug.DbgLog(TAG, "connectOtaDevice, onConnected, " +
                            deviceInfo.macAddress + " is not exist in BltcLights");
                    return;
                }

                BltcDebug.DbgLog(TAG, "connectOtaDevice, onConnected,  " + light.name);

                final BltcBusyDialog bltcBusyDialog = new BltcBusyDialog(OtaSelectBinActivity.this);
                bltcBusyDialog.show();
                // The helper is re-run so the connected light's fwVer, MAC and sType are current
                // before bin-file matching.
                CheckDevicesFwVerAndMacAddrHelper checker = new CheckDevicesFwVerAndMacAddrHelper(new CheckDevicesFwVerAndMacAddrEndCallback() {
                    @Override
                    public void onCheckEnd() {
                        // The first bin file whose isMatch accepts the light wins; with no match,
                        // mSelectedBinFile keeps its earlier value, which is null unless a file
                        // was chosen in the list.
                        for (int i = 0; i < BinFilesData.getInstance().size(); i++) {
                            if (BinFilesData.getInstance().get(i).isMatch(light)){
                                mSelectedBinFile = BinFilesData.getInstance().get(i);
                                break;
                            }
                        }

                        BltcDebug.DbgLog(TAG, "connectOtaDevice, mDevice.otaCode="
                                + light.otaCode
                                + ",mSelectedBinFile="
                                + (mSelectedBinFile == null ? "null" : mSelectedBinFile.name));

                        if (bltcBusyDialog != null && bltcBusyDialog.isShowing())
                            bltcBusyDialog.dismiss();

                        if (mSelectedBinFile != null) {
                            BltcDebug.DbgLog(TAG, "connectOtaDevice, onConnected, matched bin file is "
                                    + mSelectedBinFile.name + ", startOtaProgress");

                            if (busyDialog != null && busyDialog.isShowing())
                                busyDialog.dismiss();

                            startOtaProgressContinueMeshOta(mSelectedBinFile);
                        } else {
                            BltcDebug.DbgLog(TAG, "connectOtaDevice, onConnected, no matched bin file");
                        }
                    }
                });
                checker.start();

                try {
                    // ConnectToSpecificDevice.finalize is called directly once its callback has
                    // fired; any Throwable it raises is only printed.
                    connectToSpecificDevice.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                BltcDebug.DbgLog(TAG, "connectOtaDevice, failed");

                if (busyDialog != null && busyDialog.isShowing())
                    busyDialog.dismiss();

                BltcGridLightListActivity.setEnableAutoConnect(true);
                retryConnectOtaDeviceOrNot();

                try {
                    connectToSpecificDevice.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        connectToSpecificDevice.setTimeOutSec(30);
        // Reads mesh.otaDevice.mac, so the OTA device must still be set when this runs, including
        // after a retry.
        connectToSpecificDevice.connectToMacAddr(mesh.otaDevice.mac);
    }


    /**
     * Confirm retries connectOtaDevice, which can repeat as often as the user agrees; Cancel
     * starts the light list's auto connect and closes this screen.
     */
    private void retryConnectOtaDeviceOrNot() {
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.warnning_title));
        dialog.setMessage(getString(R.string.retry_connect));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.show();
        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                connectOtaDevice();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                BltcGridLightListActivity.autoConnect();
                onBackPressed();
            }
        });
    }

    /**
     * Lets ConnectToSpecificDevice pick a device matching mSelectedBinFile; on success it launches
     * the progress screen after a delay, and on failure it tells the user no matching device was
     * reached.
     */
    private void connectMatchBinFileDevice() {
        BltcGridLightListActivity.setEnableAutoConnect(false);
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        final ConnectToSpecificDevice connectToSpecificDevice = new ConnectToSpecificDevice();
        connectToSpecificDevice.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback() {
            @Override
            public void onConnected(DeviceInfo deviceInfo) {
                BltcGridLightListActivity.setEnableAutoConnect(true);
                TelinkLightService.Instance().getAdapter().updateNotification();
                // The busy dialog stays up for one second after connecting, then startOtaProgress
                // runs through mHandler.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (busyDialog != null && busyDialog.isShowing())
                            busyDialog.dismiss();
                        startOtaProgress(mSelectedBinFile);
                    }
                }, 1000);

                try {
                    connectToSpecificDevice.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                BltcGridLightListActivity.setEnableAutoConnect(true);

                if (busyDialog != null && busyDialog.isShowing())
                    busyDialog.dismiss();

                showConfirmNearDevice();

                try {
                    connectToSpecificDevice.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        connectToSpecificDevice.connectToMatchBinFile(mSelectedBinFile);
    }

    /**
     * Request code 6020 is the one onActivityResult handles; the bin file travels as an extra.
     */
    private void startOtaProgress(BinFilesData.BinFileData binFileData) {
        Intent intent = new Intent(this, OtaProgressActivity.class);
        intent.putExtra("Extra bin file data", binFileData);
        startActivityForResult(intent, 6020);
    }

    private void startOtaProgressContinueMeshOta(BinFilesData.BinFileData binFileData) {
        Intent intent = new Intent(this, OtaProgressActivity.class);
        intent.putExtra("Extra bin file data", binFileData);
        // This extra is the only difference from startOtaProgress and marks the launch as resuming
        // a mesh OTA.
        intent.putExtra("Extra continue mesh OTA", 34);
        startActivityForResult(intent, 6020);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 6020, RESULT_OK closes this screen. Result code 6030 and any other code are
        // only logged, so the user stays here and can try again.
        switch (requestCode) {
            case 6020:
                if (resultCode == RESULT_OK) {
                    BltcDebug.DbgLog(TAG, "onActivityResult, RESULT_OK");
                    onBackPressed();
                } else if (resultCode == 6030) {
                    BltcDebug.DbgLog(TAG, "onActivityResult, OTA fail");
                } else {
                    BltcDebug.DbgLog(TAG, "onActivityResult, unknow resultCode=" + resultCode);
                }
                break;
        }
    }

    private void showConfirmNearDevice() {
        // When isShowing is false, no dialog is built.
        if (!isShowing) return;
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.attention_title));
        dialog.setMessage(getString(R.string.message_ota_no_match_device));
        dialog.setButtonName(getString(R.string.button_confirm));
        dialog.show();
    }

    /**
     * Sends a status query to address 65535, then registers queryStatusListener, whose replies
     * update matching lights.
     */
    private void queryAllLight() {
        BltcMeshCommand.getInstance().queryStatus(65535);
        BltcMeshCommand.getInstance().addQueryStatusListener(queryStatusListener);
    }

    private BltcMeshCommand.QueryStatusListener queryStatusListener = new BltcMeshCommand.QueryStatusListener() {
        @Override
        public void onReceivedStatus(int meshAddress, int color, int ct, int cycleTime, byte mode, int lum, byte workingMode) {
            // Replies from mesh addresses with no known light are ignored; the others have their
            // status fields overwritten.
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
            if (light != null) {
                light.updateStatus(color, ct, cycleTime, mode, lum, workingMode);
            }


        }
    };


    /**
     * Closes the screen. The back image, the right button, a successful OTA result and cancelling
     * a reconnect all end here.
     */
    @Override
    public void onBackPressed() {
        BltcDebug.DbgLog(TAG, "onBackPressed");
        finish();
    }

}
