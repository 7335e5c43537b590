/*
 * Runs a firmware update (OTA) for the mesh lights that match one firmware file, as a mode-driven
 * state machine fed by Telink Bluetooth events. The public entry point startOta parses the asset
 * image and then either decides at once or scans and connects first. After that, every step is
 * driven by performed: scan results pick a device, STATUS_CONNECTED/STATUS_LOGIN log in and query
 * OTA state or versions, and notification replies move the mode on. Delayed Handler tasks retry
 * the queries. The shared state is mode, onlineLights, versionDevices and successCount.
 * setDirectOTATarget, if used, must come after construction and before startOta. doFinish/stopOTA
 * end the session and unregister the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import com.telink.bluetooth.light.LightAdapter;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.telink.bluetooth.TelinkLog;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.OtaDeviceInfo;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;
import com.telink.util.Strings;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.model.OtaDevice;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * Receives every registered event through performed, which dispatches on the event type string;
 * all other methods run as reactions to those events or to the delayed Handler tasks.
 */
public class MyOTA implements EventListener<String> {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds exactly one MODE_* value; the values are distinct bits but are only ever compared with
     * ==, never combined.
     */
    private int mode = MODE_IDLE;
    /**
     * Counts STATUS_OTA_COMPLETED events; compared with onlineLights.size() to decide whether more
     * lights still need the update.
     */
    private int successCount = 0;
    private Context mContext;
    private Callback mCallback;

    /**
     * Implemented by the caller to show versions, both progress bars, errors and completion;
     * onScanTimeout hands over two runnables the caller runs for Quit or Retry.
     */
    public interface Callback {
        void updateDeviceVersion(int meshAddress, String fwVer);
        void OTAProgress(int progress);
        void MeshOTAProgress(int progress);
        void parseFileError();
        void updateFileVersion(String fileVer);
        void onOTAComplete(String s);
        void onError(String s);
        void meshError();
        void doFinish();
        void onScanTimeout(Runnable quitOTARunnable, Runnable retryScanRunnable);
    }

    private int continueType;
    private BinFilesData.BinFileData mBinFileData;
    /**
     * Lights to update: at construction, those that match the bin file and are not OFFLINE.
     * Continue mode adds lights as their version replies arrive, and setDirectOTATarget replaces
     * the list with one light. It stays null when the mesh is invalid.
     */
    private List<BltcLight> onlineLights;
    /**
     * Bound to the looper of the constructing thread; runs the OTA-state and version timeout tasks
     * and the delayed post-completion step.
     */
    private Handler delayHandler = new Handler();
    private String mPath;
    private String mFileVersion;
    /**
     * Whole firmware image read by parseFile; null before parsing or after a failed parse, which
     * STATUS_LOGIN in MODE_IDLE checks before starting a version round.
     */
    private byte[] mFirmwareData;
    /**
     * Passed as continueType to resume an interrupted mesh OTA instead of starting a fresh one.
     */
    public static final int CONTINUE_BY_PREVIOUS = 34;
    private static final int MSG_OTA_PROGRESS = 11;
    private static final int MSG_MESH_OTA_PROGRESS = 12;
    private static final int MSG_LOG = 13;
    private SimpleDateFormat mTimeFormat;
    private Mesh mesh;
    private static final int MODE_IDLE = 0x01;
    private static final int MODE_OTA = 0x02;
    private static final int MODE_MESH_OTA = 0x04;
    private static final int MODE_CONTINUE_MESH_OTA = 0x08;
    private static final int MODE_COMPLETE = 0x10;
    private static final int MODE_DIRECT_OTA_COMPLETE = 0x100;      //指定OTA Device OTA完成
    private BltcLights bltcLights = BltcLights.getInstance();
    private boolean mIsDirectOTAOnly = false;   //是否指定OTA Device
    private String mDirectOtaMacAddr = null;     //指定OTA Device MAC

    /**
     * Quiet period in milliseconds: getVersionTask runs this long after the version query, or
     * after the most recent version reply.
     */
    public static final int GET_VERSION_TIME_OUT = 1500;
    /**
     * If the application's mesh is missing, or has no name or password, only meshError is
     * reported: no listeners are registered and onlineLights stays null.
     */
    public MyOTA(Context context, Callback callback, BinFilesData.BinFileData fileData, int continueType) {
        mContext = context;
        mCallback = callback;
        mBinFileData = fileData;
        BltcDebug.DbgLog(TAG, "onCreated, default mMode is " + getModeName(mode) +
                ",binFile=" + fileData.name + ",continueType="+ continueType);

        mesh = TelinkLightApplication.getApp().getMesh();
        if (mesh == null || TextUtils.isEmpty(mesh.name) || TextUtils.isEmpty(mesh.password)) {
            if (mCallback != null) {
                mCallback.meshError();
            }
        } else {
            addEventListener();

            onlineLights = new ArrayList<BltcLight>();
            for (int i=0; i<bltcLights.size(); i++) {
                BltcLight bltcLight = bltcLights.get(i);
                BltcDebug.DbgLog(TAG, bltcLight.name + "" + bltcLight.otaCode);
                // Both filters apply: the light must match the bin file's target and must not be
                // OFFLINE at this moment.
                if (mBinFileData.isMatch(bltcLight)) {
                    if (bltcLight.status != ConnectionStatus.OFFLINE) {
                        onlineLights.add(bltcLight);
                    }
                }
            }
            BltcDebug.DbgLog(TAG, "onCreated,get onlineLights, size=" + onlineLights.size());

            // When resuming, the file version comes from the bin metadata rather than from
            // parseFile, so mFirmwareData stays null; the first step is an OTA-state query of the
            // connected device, whose reply leads to a version round.
            if (continueType == CONTINUE_BY_PREVIOUS) {
                mode = MODE_CONTINUE_MESH_OTA;
                mFileVersion = mBinFileData.ver;
                sendGetDeviceOtaStateCommand();
                BltcDebug.DbgLog(TAG, " CONTINUE_BY_PREVIOUS, mMode=" + getModeName(mode) +
                        ",mFileVersion=" + mFileVersion);
                if (mCallback != null) {
                    mCallback.MeshOTAProgress(0);
                }
            }
        }

    }

    /**
     * Subscribes to the five event types that performed handles; stopOTA removes them all again by
     * removing this listener.
     */
    private void addEventListener() {
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
    }

    /**
     * Unregisters the listener and drops any pending Handler tasks when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        TelinkLog.i("");
        TelinkLightApplication.getApp().removeEventListener(this);
        super.finalize();
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Chooses between a direct OTA of the connected device and a mesh OTA. hasLow means some
     * online light has no version or a different one; hasHigh means the connected device already
     * runs the file version. Example: the connected light is on the file version and another light
     * differs, so both flags are true and mesh OTA starts from the connected light. If only hasLow
     * is true, the connected light itself is updated directly.
     */
    private void start() {
        BltcDebug.DbgLog(TAG, "startSearchDevices()");
        boolean hasLow = false;
        boolean hasHigh = false;
        DeviceInfo deviceInfo = null;
        int curMeshAddr = 0;
        for (BltcLight light : onlineLights) {
            // A null or empty version counts as outdated explicitly, because compareVersion
            // returns -1 for null, not 1.
            if (light.fwVer == null || light.fwVer.equals("") ||
                    compareVersion(light.fwVer, mFileVersion) == 1) {
                hasLow = true;
            }

        }

        deviceInfo = TelinkLightApplication.getApp().getConnectDevice();
        BltcLight bltcLight = deviceInfo != null ? BltcLights.getInstance().getByMeshAddress
               (deviceInfo.meshAddress) : null;
        // Result 0 means both versions are non-null and equal.
        if (bltcLight != null && compareVersion(bltcLight.fwVer, mFileVersion) == 0) {
            BltcDebug.DbgLog(TAG, "startSearchDevices(),hasHigh=true, connectDevice=" +
                   (deviceInfo.macAddress == null ? "null" : deviceInfo.macAddress));
            hasHigh = true;
        }
        if (hasLow) {
            if (hasHigh) {
                startMeshOTA();
            } else {
                mode = MODE_OTA;
                BltcDebug.DbgLog(TAG, "startSearchDevices(),mMode change to MODE_OTA");
                // getConnectDevice can return null; the exception is caught and curMeshAddr stays
                // 0, so the lookup below normally finds no light and a scan follows.
                try {
                    DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();
                    curMeshAddr = connectDevice.meshAddress;
                } catch (Exception e) {

                   BltcDebug.DbgLog(TAG, "startSearchDevices()," + e.toString());
                }
                BltcLight light = getOnlineLightByMeshAddress(curMeshAddr);
                // The connected light is outdated, so it is updated directly after confirming
                // through the OTA-state query that it is idle.
                if (light != null && compareVersion(light.fwVer, mFileVersion) == 1) {
                    BltcDebug.DbgLog(TAG, "startSearchDevices(),connect device, version:" + light.fwVer +
                            " not equal mFileVersion:" + mFileVersion +
                            ",sendGetDeviceOtaStateCommand()");
                    sendGetDeviceOtaStateCommand();
                } else {
                    if (light != null) {
                        BltcDebug.DbgLog(TAG, "startSearchDevices(),connect device, version:" + light.fwVer +
                                " equal mFileVersion:" + mFileVersion +
                                "startScan()");
                    } else {
                        BltcDebug.DbgLog(TAG, "startSearchDevices(),connect device is null, startScan()");
                    }
                    startScan();
                }
            }
        } else {
            BltcDebug.DbgLog(TAG, "startSearchDevices(), no device need ota");
            actionOfNoDeviceNeedOta();
        }
    }

    /**
     * Mesh OTA needs the connected device to already run the file version so it can relay the
     * image; otherwise scanning looks for such a device (see onLeScan in MODE_MESH_OTA).
     */
    private void startMeshOTA() {
        BltcDebug.DbgLog(TAG, "startMeshOTA,mMode change to MODE_MESH_OTA");
        mode = MODE_MESH_OTA;
        final DeviceInfo deviceInfo = TelinkLightApplication.getApp().getConnectDevice();
        if (deviceInfo != null) {
            for (BltcLight light : onlineLights) {
                if (light.meshAddress == deviceInfo.meshAddress) {
                    if (light.fwVer != null && light.fwVer.equals(mFileVersion)) {
                        BltcDebug.DbgLog(TAG, "startMeshOTA()");
                        sendGetDeviceOtaStateCommand();
                        return;
                    }
                }
            }
        }
        startScan();
    }

    /**
     * Records the connected device plus the mesh credentials as the OTA master and persists it
     * through MiscSetting, so a resumed session can reconnect to the same master. Progress then
     * arrives as notifications whose first byte is 4.
     */
    private void sendStartMeshOTACommand() {
        mesh.otaDevice = new OtaDevice();
        DeviceInfo deviceInfo = TelinkLightApplication.getApp().getConnectDevice();
        if (deviceInfo.macAddress != null) {
            mesh.otaDevice.mac = deviceInfo.macAddress;
        }
        if (mesh.name != null) {
            mesh.otaDevice.meshName = mesh.name;
        }
        if (mesh.password != null) {
            mesh.otaDevice.meshPwd = mesh.password;
        }
        MiscSetting.saveOtaDevice(mesh.otaDevice);

        try {
            BltcDebug.DbgLog(TAG, "sendStartMeshOTACommand,otaDevice.mac=" + mesh.otaDevice.mac + "," +
                    "connect device is " +
                    TelinkLightApplication.getApp().getConnectDevice().macAddress
                    + ",fw version="+ TelinkLightApplication.getApp().getConnectDevice().firmwareRevision);
        } catch (Exception e) {
            Log.d(TAG, "sendStartMeshOTACommand," + e.toString());
        }
        byte[] data = new byte[0];
        // 0xC6: mesh OTA command, sent to the connected device
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xC6,
                0, data);
    }

    /**
     * Sent on Quit after a scan timeout, from back(), and from stopOTA while in a mesh mode.
     */
    private void sendStopMeshOTACommand() {
        BltcDebug.DbgLog(TAG, "sendStopMeshOTACommand");
        byte[] data = new byte[2];
        data[0] = (byte) 0xfe;
        data[1] = (byte) 0xff;
        // 0xC6 with stop payload, broadcast to the whole mesh
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xC6,
                0xFFFF, data);
    }

    /**
     * Number of OTA-state queries sent in the current round; reset by
     * sendGetDeviceOtaStateCommand.
     */
    private int otaStateTimeoutCnt = 0;
    private int OTA_STATE_TIMEOUT_CNT_MAX = 3;
    /**
     * Sends the 0xC7 OTA-state query every 3000 ms until a reply (first byte 5) cancels this task
     * in onNotificationEvent. Trace: sends at 0, 3 and 6 s, and at 9 s, with the counter at 3, it
     * gives up and proceeds as if the device were idle. Unlike the reply path,
     * MODE_DIRECT_OTA_COMPLETE also continues here, with a version round.
     */
    private Runnable deviceOtaStateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask");
            if (otaStateTimeoutCnt < OTA_STATE_TIMEOUT_CNT_MAX) {
                // 0xC7: query OTA state of the connected device
                TelinkLightService.Instance().sendCommandNoResponse((byte) 0xC7,
                        0, new byte[]{0x05});
                BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask, getDeviceOtaState");
                otaStateTimeoutCnt++;
                delayHandler.postDelayed(this, 3000);
            } else {
                BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask,  getDeviceOtaState fail");
                delayHandler.removeCallbacks(this);
                if (mode == MODE_OTA) {
                    BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask,startOTA");
                    startOTA();
                } else if (mode == MODE_MESH_OTA) {
                    BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask,MODE_MESH_OTA,sendStartMeshOTACommand");
                    sendStartMeshOTACommand();
                } else if (mode == MODE_CONTINUE_MESH_OTA) {
                    sendGetVersionCommand();
                    BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask,sendGetVersionCommand();");
                } else if (mode == MODE_DIRECT_OTA_COMPLETE) {
                    sendGetVersionCommand();
                    BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask," +
                            "MODE_DIRECT_OTA_COMPLETE,sendGetVersionCommand();");
                }
            }
        }
    };

    /**
     * Resets the retry counter and runs the first query immediately instead of after a delay.
     */
    private void sendGetDeviceOtaStateCommand() {
        BltcDebug.DbgLog(TAG, "sendGetDeviceOtaStateCommand");
        otaStateTimeoutCnt = 0;
        delayHandler.post(deviceOtaStateTimeoutTask);
    }

    /**
     * Mesh addresses that answered the current version round and match the bin file; cleared at
     * each new round and compared by count, not identity, with onlineLights.
     */
    private List<Integer> versionDevices = new ArrayList<Integer>();
    /**
     * Version replies arrive as notifications with first byte 0. The timeout task is scheduled
     * unless the mode is already MODE_COMPLETE. The running flag lets each reply push the deadline
     * back, so evaluation waits until replies stop.
     */
    private void sendGetVersionCommand() {
        BltcDebug.DbgLog(TAG, "sendGetVersionCommand");
        versionDevices.clear();
        // direct OTA asks only the connected device, otherwise the whole mesh
        int meshAddr = mIsDirectOTAOnly ? 0 : 0xFFFF;
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xC7,
                meshAddr, new byte[]{0x00});
        if (mode != MODE_COMPLETE) {
            delayHandler.postDelayed(getVersionTask, GET_VERSION_TIME_OUT);
        }
        isGetVersionRunning = true;
    }

    /**
     * Pushes the cached fwVer of each non-null online light to the caller.
     */
    private void reportOnlineLightsFwVer() {
        if (mCallback != null) {
            for (int i=0; i<onlineLights.size(); i++) {
                BltcLight light = onlineLights.get(i);
                if (light != null) {
                    mCallback.updateDeviceVersion(light.meshAddress, light.fwVer);
                }
            }
        }
    }


    /**
     * Compares each boxed entry with meshAddr through unboxing, so the values, not the references,
     * are compared.
     */
    private boolean isExistInVersionDevices(int meshAddr) {
        for (int i=0; i<versionDevices.size(); i++) {
            if (versionDevices.get(i) == meshAddr) {
                return true;
            }
        }

        return false;
    }

    private final String stringNoDeviceNeedOta = "No device need OTA!";
    /**
     * Fills both progress bars to 100 and reports versions. In direct mode it reports only
     * responders that map to the target MAC; otherwise it reports every online light. It resets
     * mode to idle, and the getVersionTask callers follow with doFinish.
     */
    private void actionOfNoDeviceNeedOta() {
        if (mCallback != null) {
            mCallback.onOTAComplete(stringNoDeviceNeedOta);
            mCallback.OTAProgress(100);
            mCallback.MeshOTAProgress(100);
            if (mIsDirectOTAOnly) {
                for (int meshAddr:versionDevices) {
                    for (BltcLight light:onlineLights) {
                        if (light.meshAddress == meshAddr &&
                                light.macAddress.equals(mDirectOtaMacAddr)) {
                            mCallback.updateDeviceVersion(meshAddr, light.fwVer);
                            break;
                        }
                    }
                }
            } else {
                for (BltcLight light : onlineLights) {
                    mCallback.updateDeviceVersion(light.meshAddress, light.fwVer);
                }
            }
        }
        mode = MODE_IDLE;
        BltcDebug.DbgLog(TAG, ",startSearchDevices(),mMode change to MODE_IDLE");
    }

    /**
     * Finds the first light with the target MAC; returns true only if both versions are non-null
     * and differ, so a missing version yields false here, unlike hasLow.
     */
    private boolean isDriectOtaTargetVersionLow() {
        for (BltcLight light:onlineLights) {
            if (light.macAddress.equals(mDirectOtaMacAddr)) {
                if (compareVersion(light.fwVer, mFileVersion) == 1) {
                    return true;
                }
                break;
            }
        }

        return false;
    }
    /**
     * Same outdated test as the first loop in start, usable after versions have been refreshed by
     * a version round.
     */
    private boolean hasLow() {
        boolean hasLow = false;
        for (BltcLight light : onlineLights) {
            if (light.fwVer == null || light.fwVer.equals("") ||
                    compareVersion(light.fwVer, mFileVersion) == 1) {
                hasLow = true;
            }

        }

        return hasLow;
    }
    /**
     * Puts the service in idle mode, then scans for the mesh name with a 30-second limit; results
     * arrive as EVENT_LE_SCAN and the end as EVENT_LE_SCAN_TIMEOUT or EVENT_LE_SCAN_COMPLETED.
     */
    private void startScan() {
        BltcDebug.DbgLog(TAG, "startScan");
        TelinkLightService.Instance().idleMode(true);
        LeScanParameters params = Parameters.createScanParameters();
        params.setMeshName(mesh.name);
        params.setTimeoutSeconds(30);
        TelinkLightService.Instance().startScan(params);
    }

    /**
     * Keeps startOTA from pushing the image twice in one connection; cleared on STATUS_LOGOUT and
     * in stopOTA.
     */
    private boolean otaStart = false;
    /**
     * Pushes the whole image to the connected device, with progress reported as
     * STATUS_OTA_PROGRESS. Without a connection it scans, and onLeScan in MODE_OTA then connects
     * to an online light whose version differs.
     */
    private void startOTA() {
        BltcDebug.DbgLog(TAG, "startOTA,mMode change to MODE_OTA");
        mode = MODE_OTA;
        if (TelinkLightApplication.getApp().getConnectDevice() != null) {
            BltcDebug.DbgLog(TAG, "startOTA,connectDevice is " +
                    TelinkLightApplication.getApp().getConnectDevice().macAddress + ", otaStart: "+otaStart);
            if (!otaStart) {
                otaStart = true;
                TelinkLightService.Instance().startOta(mFirmwareData);
                BltcDebug.DbgLog(TAG, "startOTA,connectDevice is " +
                        TelinkLightApplication.getApp().getConnectDevice().macAddress);
            }
        } else {
            startScan();
        }
    }

    /**
     * A successful connection later arrives as STATUS_CONNECTED, which triggers login; a false
     * return is only logged.
     */
    public void connectDevice(String mac) {
        BltcDebug.DbgLog(TAG, "connectDevice:"+ mac + ",mMode is " + getModeName(mode));
        TelinkLightService.Instance().idleMode(true);
        boolean ret = TelinkLightService.Instance().connect(mac, 15);//connecting timeout is 15 seconds
        if (!ret) {
            BltcDebug.DbgLog(TAG, " connectDevice fail");
        }
    }

    /**
     * Name and password are converted to 16-byte arrays as the login call expects; success arrives
     * as STATUS_LOGIN.
     */
    private void login() {
        BltcDebug.DbgLog(TAG, "login");
        TelinkLightService.Instance().login(Strings.stringToBytes(mesh.name, 16)
                , Strings.stringToBytes(mesh.password, 16));
    }

    private boolean isConnectting = false;
    /**
     * Picks which advertised device to connect to, based on mode. In mesh modes it reconnects to
     * the saved OTA master when its MAC matches, and otherwise to an online light already on the
     * file version. MODE_OTA wants an outdated online light, MODE_IDLE takes the first device
     * seen, and MODE_DIRECT_OTA_COMPLETE takes only the target MAC. MODE_COMPLETE ignores results.
     */
    private void onLeScan(LeScanEvent event) {
        DeviceInfo deviceInfo = event.getArgs();
        BltcDebug.DbgLog(TAG, "LE_SCAN : " + deviceInfo.macAddress);
        if (mode == MODE_MESH_OTA || mode == MODE_CONTINUE_MESH_OTA) {
            // Reloads the mesh so an otaDevice set or cleared elsewhere (for example after a
            // resume) is seen.
            mesh = TelinkLightApplication.getApp().getMesh();
            if (mesh.isOtaProcessing() && BltcUtil.isMacMatch(mesh.otaDevice.mac, deviceInfo.macAddress)) {
                if (!isConnectting) {
                    BltcDebug.DbgLog(TAG, "LE_SCAN,mMode is " + getModeName(mode)
                            + ", isOtaProcessing and not connecting, equals otaDevice, mac=" + deviceInfo.macAddress + " connectDevice()");
                    connectDevice(deviceInfo.macAddress);
                }
            } else {
                for (BltcLight light : onlineLights) {
                    // A null fwVer never equals the file version, so lights with unknown versions
                    // are not chosen as the mesh OTA source.
                    if (light.meshAddress == deviceInfo.meshAddress && mFileVersion.equals(light.fwVer)) {
                        BltcDebug.DbgLog(TAG, "LE_SCAN,mMode is " + getModeName(mode) +
                                ",device version=" + light.fwVer +" match mFileVersion, connectDevice()");
                        connectDevice(deviceInfo.macAddress);
                        break;
                    }
                }
            }
        } else if (mode == MODE_OTA) {
            BltcLight light = getOnlineLightByMeshAddress(deviceInfo.meshAddress);
            if (light != null && compareVersion(light.fwVer, mFileVersion) == 1) {
                BltcDebug.DbgLog(TAG, "LE_SCAN,MODE_OTA,device version not equal mFileVersion, connectDevice()");
                connectDevice(deviceInfo.macAddress);
            }
        } else if (mode == MODE_IDLE) {
            BltcDebug.DbgLog(TAG, "LE_SCAN,MODE_IDLE,connectDevice()");
            connectDevice(deviceInfo.macAddress);
        } else if (mode == MODE_DIRECT_OTA_COMPLETE) {
            if (BltcUtil.isMacMatch(deviceInfo.macAddress, mDirectOtaMacAddr)) {
                connectDevice(mDirectOtaMacAddr);
            }
        }
    }

    /**
     * A completed scan is handled like a timeout only when no login happened, so a scan that led
     * to a connection does not raise an error.
     */
    @Override
    public void performed(Event<String> event) {
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                onLeScan((LeScanEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                BltcDebug.DbgLog(TAG, ",LE_SCAN_TIMEOUT,onScanTimeout()");
                onScanTimeout();
                break;

            case "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED":
                BltcDebug.DbgLog(TAG, ",LE_SCAN_COMPLETED,onScanComplete()");
                if (!TelinkLightService.Instance().isLogin()) {
                    onScanTimeout();
                }
                break;

            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onDeviceEvent((DeviceEvent) event);
                break;

            case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                onNotificationEvent((NotificationEvent) event);
                break;
            default:
                break;
        }
    }

    /**
     * True while a version round is pending, so each version reply extends the deadline of
     * getVersionTask.
     */
    private boolean isGetVersionRunning = false;
    private int retryCount = 0;
    private final int RETRY_COUNT_MAX = 3;      //if receive version less than onlineLights size
    /**
     * Runs once version replies have stopped. With at least as many matching replies as online
     * lights, it picks the next step by mode; otherwise it retries. Example: 3 online lights, 2
     * replies. At retryCount 1 and 2 it re-asks only the missing address and waits again; at 3 it
     * stops the version round, falls back to an OTA-state query and, in MODE_COMPLETE, reports
     * what it has and finishes.
     */
    private Runnable getVersionTask = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "getVersionTask,versionDevices.size=" +
                    versionDevices.size() + ",onlineLights.size=" + onlineLights.size() +
                    ",mMode=" + getModeName(mode) + ",retryCount=" + retryCount);

            // Uses >= because replies from matching addresses outside onlineLights also count.
            if (versionDevices.size() >= onlineLights.size()) {
                retryCount = 0;
                isGetVersionRunning = false;
                delayHandler.removeCallbacks(getVersionTask);
                // First version round after connecting in idle mode: versions are now fresh, so
                // start() can decide between direct and mesh OTA.
                if (mode == MODE_IDLE) {
                    BltcDebug.DbgLog(TAG, "getVersionTask,MODE_IDLE,startSearchDevices()");
                    start();
                } else if (mode == MODE_CONTINUE_MESH_OTA || mode == MODE_MESH_OTA) {
                    if (hasLow()) {
                        BltcDebug.DbgLog(TAG, "getVersionTask,mMode is " + getModeName(mode) +
                                ",sendStartMeshOTACommand()");
                        sendStartMeshOTACommand();
                    } else {
                        BltcDebug.DbgLog(TAG, "getVersionTask,No device need OTA,doFinish()");
                        actionOfNoDeviceNeedOta();
                        doFinish();
                    }
                } else if (mode == MODE_COMPLETE) {
                    BltcDebug.DbgLog(TAG, " getVersionTask, MODE_COMPLETE, report FW Ver, " +
                            "onlineLights.size()=" + onlineLights.size() + ",versionDevices.size()=" +
                            versionDevices.size());
                    reportOnlineLightsFwVer();
                    doFinish();
                } else if (mIsDirectOTAOnly) {
                    if (mode == MODE_OTA) {
                        if (isDriectOtaTargetVersionLow()) {
                            BltcDebug.DbgLog(TAG, "getVersionTask, DirectOTAOnly, mMode is " +
                                    getModeName(mode) + ",sendStartMeshOTACommand()");
                            sendStartMeshOTACommand();
                        } else {
                            BltcDebug.DbgLog(TAG, "getVersionTask, DirectOTAOnly, No device need OTA,doFinish()");
                            actionOfNoDeviceNeedOta();
                            doFinish();
                        }
                    } else if (mode == MODE_DIRECT_OTA_COMPLETE) {
                        if (mCallback != null) {
                            mCallback.onError("Can't get FW version");
                        }
                        BltcDebug.DbgLog(TAG, "getVersionTask, DirectOTAOnly, can't get FW version");
                        doFinish();
                    }
                }
            } else {
                retryCount++;
                if (retryCount >= RETRY_COUNT_MAX) {
                    isGetVersionRunning = false;
                }
                if (retryCount < RETRY_COUNT_MAX
                        &&  versionDevices.size() < onlineLights.size()) {
                    BltcDebug.DbgLog(TAG, "getVersionTask, get version again, retryCount=" +
                            retryCount + ",versionDevices.size=" + versionDevices.size() +
                            ",onlineLights.size()=" + onlineLights.size() +
                            ",BltcLights.size=" + BltcLights.getInstance().size());
                    // Asks each address without a reply individually through BltcMeshCommand
                    // instead of broadcasting again.
                    for (int i=0; i<onlineLights.size(); i++) {
                        BltcLight light = onlineLights.get(i);
                        if (!isExistInVersionDevices(light.meshAddress)) {
                            BltcMeshCommand.getInstance().getFwVer(light.meshAddress);
                        }
                    }
                    delayHandler.postDelayed(getVersionTask, GET_VERSION_TIME_OUT);
                } else {
                    BltcDebug.DbgLog(TAG, "getVersionTask,sendGetDeviceOtaStateCommand, retryCount=" + retryCount);
                    sendGetDeviceOtaStateCommand();
                }

                // With retries exhausted after a mesh OTA has completed, whatever versions were
                // collected are reported so the session still finishes.
                if (retryCount >= RETRY_COUNT_MAX && mode == MODE_COMPLETE) {
                    if (mCallback != null) {
                        reportOnlineLightsFwVer();
                        doFinish();
                    }
                }
            }
        }
    };

    /**
     * The first parameter byte selects the reply type. In a version reply, bytes 1 to 4 hold the
     * version text and the sender's mesh address is info.src.
     */
    private void onNotificationEvent(NotificationEvent event) {
        //parsing data
        NotificationInfo info = event.getArgs();
        byte[] data = info.params;
        if (data[0] == 0) {       //version
            // Reposting moves the evaluation to GET_VERSION_TIME_OUT after this reply, so a burst
            // of replies is evaluated once.
            if (isGetVersionRunning){
                delayHandler.removeCallbacks(getVersionTask);
                delayHandler.postDelayed(getVersionTask, GET_VERSION_TIME_OUT);
            }
            byte[] versionData = Arrays.copyOfRange(data, 1, 5);
            String ver;
            try {
                ver = new String(versionData, "US-ASCII");
            } catch (Exception e) {
                Log.d(TAG, "" + e.toString());
                ver = versionBytesToString(versionData);
            }

            int meshAddr = info.src;
            // Each address is counted once per round, and only if the bin file matches that
            // address.
            if (!versionDevices.contains(meshAddr)) {
                if (mBinFileData.isMatch(meshAddr)) {
                    versionDevices.add(meshAddr);
                }
            }
           // Updating the cached fwVer is what later lets hasLow, start and
           // reportOnlineLightsFwVer see the fresh version.
           BltcLight light = getOnlineLightByMeshAddress(meshAddr);
            if (light != null) {
                light.fwVer = ver;
            }

            BltcDebug.DbgLog(TAG, "onNotificationEvent,DATA_GET_VERSION src:" + meshAddr
                    + " get version success: " + ver+",versionDevices.size()=" + versionDevices.size()
            + ",mMode=" + getModeName(mode));
            // When resuming, onlineLights only holds lights that were not offline at construction;
            // matching lights that answer now are added so they are counted and updated too.
            if (mode == MODE_CONTINUE_MESH_OTA) {
                if (!hasLight(meshAddr)) {
                    light = bltcLights.getByMeshAddress(meshAddr);
                    if (light != null && mBinFileData.isMatch(light)) {
                        light.fwVer = ver;
                        onlineLights.add(light);
                        BltcDebug.DbgLog(TAG, "onNotificationEvent,DATA_GET_VERSION," +
                                "MODE_CONTINUE_MESH_OTA,addLight to online lights-- " +
                                "meshAddress:" + meshAddr + " version:" + ver + "," +
                                "onlineLights.size()=" + onlineLights.size());
                    }
                }
            }

            // In the direct-target wait, any version reply is treated as the updated device
            // reporting in, and the session ends.
            if (mode == MODE_DIRECT_OTA_COMPLETE) {
                if (mCallback != null) {
                    mCallback.updateDeviceVersion(meshAddr, ver);
                }
                doFinish();
            }

        } else if (data[0] == 4) {       //mesh OTA progress report
            BltcDebug.DbgLog(TAG, "mesh ota progress: " + data[1]);
            // data[1] is a signed byte; progress values are passed on unchanged.
            final int progress = data[1];
            if (mCallback != null) {
                mCallback.MeshOTAProgress(progress);
            }

            // After 100%, waits 8000 ms, then runs a whole-mesh version round, clears the saved
            // master and switches to MODE_COMPLETE. The round is started before the mode change,
            // so its timeout task is scheduled, and it later reports and finishes in
            // MODE_COMPLETE.
            if (progress == 100) {
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BltcDebug.DbgLog(TAG, " mesh ota progress=100, sendGetVersionCommand");
                        sendGetVersionCommand();
                        TelinkLightApplication.getApp().getMesh().otaDevice = null;
                        MiscSetting.removeOtaDevice();
                        BltcDebug.DbgLog(TAG, " mesh ota progress=100, mMode change to MODE_COMPLETE");
                        mode = MODE_COMPLETE;
                    }
                }, 8000);
            }
        } else if (data[0] == 5) {       //OTA state
            //if got reply, remove task
            int meshAddr = info.src;
            // A reply makes the periodic query unnecessary, so its pending repost is cancelled.
            delayHandler.removeCallbacks(deviceOtaStateTimeoutTask);
            int otaState = data[1];
            BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, meshAddress=" + meshAddr +
                    ",macAddress=" + info.deviceInfo.macAddress+
                    ",otaState=" + getOTAStateName(otaState) + ",mMode=" + getModeName(mode));
            // State 0 (idle) continues per mode; in modes not listed, such as
            // MODE_DIRECT_OTA_COMPLETE, nothing more happens.
            if (otaState == 0) {
                if (mode == MODE_OTA) {
                    BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, OTA_STATE_IDLE, MODE_OTA,startOTA()");
                    startOTA();
                } else if (mode == MODE_MESH_OTA) {
                    BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, OTA_STATE_IDLE, MODE_MESH_OTA," +
                            "sendStartMeshOTACommand()");
                    sendStartMeshOTACommand();
                } else if (mode == MODE_CONTINUE_MESH_OTA) {
                    BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, OTA_STATE_IDLE, MODE_CONTINUE_MESH_OTA," +
                            "sendGetVersionCommand()");
                    sendGetVersionCommand();
                }
            } else if (otaState == 2 && (mode == MODE_MESH_OTA || mode == MODE_CONTINUE_MESH_OTA)) {
                if (mode == MODE_MESH_OTA) {
                    BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, OTA_STATE_MASTER, MODE_MESH_OTA," +
                            "sendStartMeshOTACommand");
                    sendStartMeshOTACommand();
                } else {
                    BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, OTA_STATE_MASTER, mMode is "+ getModeName(mode) +
                            ",sendStartMeshOTACommand");
                    sendGetVersionCommand();
                }
            } else {
                try {
                    BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE,otaState=" +
                            getOTAStateName(otaState) + ",doFinish(),mMode=" + getModeName(mode));
                    DeviceInfo connectDeviceInfo =
                            TelinkLightApplication.getApp().getConnectDevice();
                    BltcDebug.DbgLog(TAG, "otaDevice=" + mesh.otaDevice.mac +
                            ",connect device=" + (connectDeviceInfo == null ||
                            connectDeviceInfo.macAddress == null ? "null" : connectDeviceInfo.macAddress));
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }

                if (mCallback != null) {
                    mCallback.onError("OTA State response: Busy!!! Stopped!--" +
                            getOTAStateName(otaState) + ",mMode=" + mode +
                            ",src addr=" + info.src);
                }
                doFinish();
            }
        }
    }

    /**
     * Follows the connection lifecycle: connect, then login, then the per-mode first step; in
     * MODE_COMPLETE, connect and login do nothing.
     */
    private void onDeviceEvent(DeviceEvent event) {
        final int status = event.getArgs().status;
        switch (status) {
            case LightAdapter.STATUS_CONNECTED:
                BltcDebug.DbgLog(TAG, "STATUS_CONNECTED");
                if (mode != MODE_COMPLETE) {
                    BltcDebug.DbgLog(TAG, "STATUS_CONNECTED,mMode is " + getModeName(mode) + ",login()");
                    login();
                }
                break;
            case LightAdapter.STATUS_LOGIN:
                DeviceInfo deviceInfo =
                        TelinkLightApplication.getApp().getConnectDevice();
                BltcDebug.DbgLog(TAG, "STATUS_LOGIN,connect device is " + (deviceInfo == null ||
                        deviceInfo.macAddress == null ? "null" : deviceInfo.macAddress));
                if (mode == MODE_COMPLETE) {
                    BltcDebug.DbgLog(TAG, "STATUS_LOGIN,MODE_COMPLETE, do nothing");
                } else {
                    // Notifications must be enabled after each login, or no version, progress or
                    // OTA-state replies arrive.
                    TelinkLightService.Instance().enableNotification();
                    if (mode == MODE_OTA) {
                        BltcDebug.DbgLog(TAG, "onDeviceEvent,STATUS_LOGIN,MODE_OTA," +
                                "sendGetDeviceOtaStateCommand()");
                        sendGetDeviceOtaStateCommand();
                    } else if (mode == MODE_MESH_OTA || mode == MODE_CONTINUE_MESH_OTA) {
                        TelinkLightService.Instance().enableNotification();
                        BltcDebug.DbgLog(TAG, "onDeviceEvent,STATUS_LOGIN,mMode is " +
                                getModeName(mode) + ",sendGetDeviceOtaStateCommand()");
                        sendGetDeviceOtaStateCommand();
                    } else if (mode == MODE_IDLE) {
                        // In idle mode a version round runs only once parseFile has loaded an
                        // image; its result leads into start().
                        if (mFirmwareData != null) {
                            BltcDebug.DbgLog(TAG, "onDeviceEvent,STATUS_LOGIN,MODE_IDLE," +
                                    "sendGetVersionCommand()");
                            sendGetVersionCommand();
                        }
                    } else if (mode == MODE_DIRECT_OTA_COMPLETE) {
                        BltcDebug.DbgLog(TAG, "onDeviceEvent,STATUS_LOGIN,MODE_DIRECT_OTA_COMPLETE," +
                                "sendGetVersionCommand()");
                        sendGetVersionCommand();
                    }
                }
                break;

            case LightAdapter.STATUS_OTA_PROGRESS:
                OtaDeviceInfo otaDeviceInfo = (OtaDeviceInfo) event.getArgs();
                BltcDebug.DbgLog(TAG, "STATUS_OTA_PROGRESS," + otaDeviceInfo.progress + "%");
                if (mCallback != null) {
                    mCallback.OTAProgress(otaDeviceInfo.progress);
                }
                break;

            // Any failure of the direct image transfer ends the session, whatever the mode.
            case LightAdapter.STATUS_OTA_FAILURE:
                BltcDebug.DbgLog(TAG, "STATUS_OTA_FAILURE, mMode is " + getModeName(mode));
                BltcDebug.DbgLog(TAG, "STATUS_OTA_FAILURE,MODE_COMPLETE,do nothing");
                if (mCallback != null) {
                    mCallback.onError("");
                }
                doFinish();
                break;

            // The event carries the updated device, whose cached version is set to the file
            // version. Example: 3 online lights and 1 success leaves 3 > 1, so the mode becomes
            // MODE_MESH_OTA and the just-updated light can be the source on the next scan and
            // login. With 1 light, 1 > 1 fails and the session finishes.
            case LightAdapter.STATUS_OTA_COMPLETED:
                BltcDebug.DbgLog(TAG, "STATUS_OTA_COMPLETED");
                if (mCallback != null) {
                    mCallback.onOTAComplete("OTA complete");
                }
                deviceInfo = event.getArgs();
                for (BltcLight light:onlineLights) {
                    if (light.meshAddress == deviceInfo.meshAddress) {
                        light.fwVer = mFileVersion;
                    }
                }
                successCount ++;
                if (onlineLights.size() > successCount) {
                    BltcDebug.DbgLog(TAG, "STATUS_OTA_COMPLETED,mMode change to MODE_MESH_OTA");
                    mode = MODE_MESH_OTA;
                } else {
                    BltcDebug.DbgLog(TAG, "STATUS_OTA_COMPLETED,doFinish()");
                    if (mIsDirectOTAOnly) {
                        directOTAOnlyWaitForReconnect();
                    } else {
                        if (mCallback != null) {
                            for (BltcLight light : onlineLights) {
                                mCallback.updateDeviceVersion(light.meshAddress, light.fwVer);
                            }
                        }
                        // A single light updated directly had no mesh stage, so its mesh progress
                        // bar is filled here.
                        if (onlineLights.size() == 1 && successCount == 1) {
                            if (mCallback != null) {
                                mCallback.MeshOTAProgress(100);
                            }
                        }

                        doFinish();
                    }
                }
                break;

            case LightAdapter.STATUS_LOGOUT:
                BltcDebug.DbgLog(TAG, "STATUS_LOGOUT, mMode is " + getModeName(mode));
                // A logout while still working means the device dropped the link; otaStart is
                // cleared so a reconnected device can receive the image again.
                if (mode != MODE_COMPLETE) {
                    otaStart = false;
                    BltcDebug.DbgLog(TAG, "STATUS_LOGOUT, startScan()");
                    startScan();
                }
                break;

            default:
                BltcDebug.DbgLog(TAG, " onDeviceEvent, default, status="+ status);
                break;
        }
    }

    /**
     * stopOTA already sets MODE_COMPLETE and unregisters the listener, so no event handler runs
     * after this, and the caller is told last.
     */
    private void doFinish() {
        BltcDebug.DbgLog(TAG, "doFinish, mMode = " + getModeName(mode) +
                ", change to MODE_COMPLETE,successCount=" + successCount);
        stopOTA();
        mode = MODE_COMPLETE;
        TelinkLightApplication.getApp().getMesh().otaDevice = null;
        MiscSetting.removeOtaDevice();
        if (mCallback != null) {
            mCallback.doFinish();
        }
    }

    /**
     * Direct and idle modes fail at once. In mesh modes the caller gets two runnables: Quit stops
     * the mesh OTA, clears the saved master and finishes, while Retry scans again. Other modes do
     * nothing.
     */
    public void onScanTimeout() {
        BltcDebug.DbgLog(TAG, "onScanTimeout");
        if (mode == MODE_OTA || mode == MODE_IDLE ||
                mode == MODE_DIRECT_OTA_COMPLETE) {
            BltcDebug.DbgLog(TAG, "onScanTimeout,mMode is " + getModeName(mode) + ",doFinish()");
            mCallback.onError("Can not connect device");
            doFinish();
        } else if (mode == MODE_MESH_OTA || mode == MODE_CONTINUE_MESH_OTA) {
            Runnable quitRunnable = new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "onScanTimeout,mMode is " + getModeName(mode) + ",user click Quit");
                    TelinkLog.i("MyOTA,onScanTimeout,sendStopMeshOTACommand");
                    sendStopMeshOTACommand();
                    TelinkLightApplication.getApp().getMesh().otaDevice = null;
                    MiscSetting.removeOtaDevice();
                    doFinish();
                }
            };

            Runnable retryRunnable = new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "onScanTimeout,mMode is " + getModeName(mode) + ",user click Retry");
                    startScan();
                }
            };
            if (mCallback != null) {
                mCallback.onScanTimeout(quitRunnable, retryRunnable);
            }
        }
    }

    /**
     * The mode is checked before it is overwritten, so a stop command goes out only when a mesh
     * OTA was in progress; the service then leaves idle mode and this listener is removed.
     */
    public void stopOTA() {
        BltcDebug.DbgLog(TAG, "");
        otaStart = false;
        if (mode == MODE_MESH_OTA || mode == MODE_CONTINUE_MESH_OTA) {
            TelinkLog.i("MyOTA,stopOTA(),sendStopMeshOTACommand");
            sendStopMeshOTACommand();
        }

        TelinkLog.i("MyOTA,stopOTA(),mMode change to MODE_COMPLETE");
        mode = MODE_COMPLETE;
        TelinkLightApplication.getApp().getMesh().otaDevice = null;
        MiscSetting.removeOtaDevice();
        TelinkLightService.Instance().idleMode(false);
        TelinkLog.i("");
        TelinkLightApplication.getApp().removeEventListener(this);
    }

    /**
     * Sends the stop command in any active mode, direct or mesh, but leaves the mode and the
     * listener unchanged and keeps the saved OTA device in MiscSetting.
     */
    public void back() {
        if (mode != MODE_COMPLETE && mode != MODE_IDLE) {
            TelinkLog.i("MyOTA,back(),sendStopMeshOTACommand");
            sendStopMeshOTACommand();
            TelinkLightApplication.getApp().getMesh().otaDevice = null;
        }
    }

    /**
     * Reads the whole asset into mFirmwareData and takes the version from the 4 bytes at offset 2,
     * decoded with the default charset. For example, bytes 2 to 5 spelling "1234" give "1234". Any
     * exception, including an image shorter than 6 bytes, clears mFirmwareData and returns null.
     */
    public String parseFile() {
        String log = null;
        try {
            String fileName = mBinFileData.fileName;
            InputStream inputStream =  mContext.getAssets().open(fileName);

            mFirmwareData = new byte[inputStream.available()];
            inputStream.read(mFirmwareData);
            inputStream.close();

            byte[] otaVersion = new byte[4];
            System.arraycopy(mFirmwareData, 2, otaVersion,  0, 4);
            log = new String(otaVersion);
            BltcDebug.DbgLog(TAG, "parseFile ok, version=" + log);
        } catch (Exception e) {
            mFirmwareData = null;
            BltcDebug.DbgLog(TAG, "parseFile fail");
        }
        return log;
    }

    private String versionBytesToString(byte[] data){
        return String.format("",data[3],data[2],data[1],data[0]);
    }
    /**
     * Public entry point. A parse failure reports parseFileError and returns false. With a
     * connected device it decides at once through start(); without one it scans in MODE_IDLE,
     * connects to the first device seen, and the login runs a version round whose result calls
     * start().
     */
    public boolean startOta() {
        mode = MODE_IDLE;
        mFileVersion = parseFile();
        if (mFileVersion == null) {
            BltcDebug.DbgLog(TAG, "parseFile fail, mFileVersion=null");
            mPath = null;
            mFileVersion = null;
            if (mCallback != null) {
                mCallback.parseFileError();
            }
            return false;
        } else {
            BltcDebug.DbgLog(TAG, "parseFile ok,mFileVersion=" + mFileVersion);
        }

        TelinkLightService.Instance().enableNotification();
        if (mCallback != null) {
            mCallback.updateFileVersion(mFileVersion);
        }
        final DeviceInfo deviceInfo = TelinkLightApplication.getApp().getConnectDevice();
        if (deviceInfo != null) {
            BltcDebug.DbgLog(TAG, "parseFile ok,have connected device " +
                    (deviceInfo == null || deviceInfo.macAddress == null ? "null" : deviceInfo.macAddress));
            start();
        } else {
            BltcDebug.DbgLog(TAG, "parseFile ok,no connected device, startScan()");
            startScan();
        }

        return true;
    }

    /**
     * Returns the first light with that mesh address, or null when the list is null, empty or has
     * no match.
     */
    private BltcLight getOnlineLightByMeshAddress(int meshAddr) {
        if (onlineLights != null && onlineLights.size() != 0) {
            for (BltcLight light : onlineLights) {
                if (light.meshAddress == meshAddr) {
                    return light;
                }
            }
        }

        return null;
    }

    /**
     * Same search as getOnlineLightByMeshAddress, but returns only whether a match exists.
     */
    private boolean hasLight(int meshAddr) {
        boolean has = false;
        for (BltcLight light : onlineLights) {
            if (light.meshAddress == meshAddr) {
                has = true;
                break;
            }
        }

        return has;
    }

    /**
     *  1: the versions differ
     *  0: the versions are equal
     * -1: either version is null
     */
    public int compareVersion(String source, String target) {
        // An empty string is non-null, so comparing "" with "1234" returns 1 (differs), while null
        // on either side returns -1.
        int result = 0;
        if (source == null || target == null) {
            result = -1;
        } else {
           if (!source.equals(target)) {
               result = 1;
            }
        }

        return result;
    }

    /**
     * Gives log labels; unknown values give "unknow".
     */
    private String getModeName(int mode) {
        String name = "unknow";
        if (mode == MODE_IDLE) {
            name = "MODE_IDLE";
        } else if (mode == MODE_OTA) {
            name = "";
        } else if (mode == MODE_MESH_OTA) {
            name = "MODE_MESH_OTA";
        } else if (mode == MODE_CONTINUE_MESH_OTA) {
            name = "MODE_CONTINUE_MESH_OTA";
        } else if (mode == MODE_COMPLETE) {
            name = "MODE_COMPLETE";
        } else if (mode == MODE_DIRECT_OTA_COMPLETE) {
            name = "MODE_DIRECT_OTA_COMPLETE";
        }
        return name;
    }

    /**
     * Any mode other than MODE_IDLE and MODE_COMPLETE counts as an update in progress.
     */
    public boolean isBusy() {
        if (mode == MODE_IDLE || mode == MODE_COMPLETE) {
            return false;
        }

        return true;
    }

    /**
     * Names the state byte of an OTA-state reply for logs; only 0 and 2 change the flow in
     * onNotificationEvent.
     */
    private String getOTAStateName(int otaState) {
        String name = "unknow";
        if (otaState == 0) {
            name = "OTA_STATE_IDLE";
        } else if (otaState == 1) {
            name = "OTA_STATE_SLAVE";
        } else if (otaState == 2) {
            name = "OTA_STATE_MASTER";
        } else if (otaState == 3) {
            name = "OTA_STATE_ONLY_RELAY";
        }

        return name;
    }

    /**
     * Limits the session to the light with this MAC, taken from BltcLights. onlineLights must
     * already exist, so this requires a construction that found a valid mesh, and it must come
     * before startOta so start() sees only this light.
     */
    public void setDirectOTATarget(String macAddr) {
        mIsDirectOTAOnly = true;
        mDirectOtaMacAddr = macAddr;
        onlineLights.clear();//如果是直接OTA，设备就是指定的mac地址的設備
        BltcLight light = bltcLights.getByMacAddress(mDirectOtaMacAddr);
        onlineLights.add(light);
    }

    /**
     * In this mode the next login runs a version round, onLeScan reconnects only to the target
     * MAC, and a scan timeout ends the session with an error.
     */
    private void directOTAOnlyWaitForReconnect() {
        mode = MODE_DIRECT_OTA_COMPLETE;
        BltcDebug.DbgLog(TAG, "directOTAOnlyWaitForReconnect,mMode is " + getModeName(mode));
    }
}
