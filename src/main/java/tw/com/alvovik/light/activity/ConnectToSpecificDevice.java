/*
 * Finds and connects to a light in the current mesh that fits one of three targets: a matching
 * firmware bin file, a specific MAC address, or a minimum firmware version. Each connectTo method
 * first checks the already-connected device and reports success at once if it fits; otherwise it
 * registers for scan and status events and starts a scan or an auto-connect. Scan results are
 * filtered by the active mode, the first match is connected, and the status events drive login and
 * then the final per-mode check. Every outcome reports through the shared callback and calls
 * stop(), which unregisters the listener.
 */
package tw.com.alvovik.light.activity;

import com.telink.bluetooth.light.LightAdapter;
import android.os.Handler;
import android.os.HandlerThread;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;
import com.telink.util.Strings;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class ConnectToSpecificDevice implements EventListener<String> {
    /**
     * Static, so it is shared by every instance: the last setCallback call wins for all of them,
     * and finalize of a connecting instance clears it for everyone.
     */
    private static ConnectToSpecificDeviceCallback mCallback;

    private String TAG = this.getClass().getSimpleName();
    private TelinkLightApplication mApplication = TelinkLightApplication.getApp();
    private DeviceInfo mCandidateDevice = null;
    private boolean isNewFwVerDeviceConneting = false;
    /**
     * Guards connectToDevice so that only one connect is issued while scan results keep arriving;
     * volatile because the timeout runnable calls stop() from its own HandlerThread.
     */
    private volatile boolean isConnecting = false;
    /**
     * Used as the scan timeout, the per-device connect timeout and, multiplied by 1000, the delay
     * of the MAC-address timeout runnable, so 10 gives 10 000 ms.
     */
    private int mTimeoutSec = 10;
    private String mFwVer = "V0.1";
    private String mTargetMac;
    private static BinFilesData.BinFileData mBinFileData;
    private String mMeshName, mPassword;
    /**
     * When true, scan results and version checks ignore any MAC address that is not already in
     * BltcLights.
     */
    private boolean mExistInAppOnly = false;
    /**
     * Only ever incremented, so one instance restarts the scan at most RETRY_MAX (3) times after
     * logouts, across all its attempts.
     */
    private int retryCnt = 0;
    private final int RETRY_MAX = 3;

    /**
     * Chooses which filter onLeScan applies and which check onLogIn runs; set by each connectTo
     * method before anything else happens.
     */
    private ConnectMode mMode = ConnectMode.MODE_FW_VER_AT_LEAST;

    /**
     * Mesh name and password default to the application's current mesh; setMesh can override them
     * before a connect call.
     */
    public ConnectToSpecificDevice() {
        TAG = this.toString();
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        mMeshName = mesh.name;
        mPassword = mesh.password;
    }

    /**
     * Must be registered before the scan or connect starts so that no scan result or status change
     * is missed.
     */
    private void addEventListener() {
        BltcDebug.DbgLog(TAG, "add event listener");
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
    }

    /**
     * Also clears isConnecting, so a later connectTo call on this instance can issue a new
     * connect.
     */
    private void removeEventListener() {
        BltcDebug.DbgLog(TAG, "remove event listener");
        mApplication.removeEventListener(this);
        isConnecting = false;
    }

    public void stop() {
        removeEventListener();
    }

    public interface ConnectToSpecificDeviceCallback {
        public void onConnected(DeviceInfo deviceInfo);

        public void onFailed();
    }

    private enum ConnectMode {
        MODE_BIN_FILE, MODE_MAC_ADDR, MODE_FW_VER_AT_LEAST
    }

    public void setCallback(ConnectToSpecificDeviceCallback callback) {
        mCallback = callback;
    }

    /**
     * Succeeds immediately if the connected device's BltcLight matches the bin file; otherwise
     * scans, and onLeScan prefers a device whose fwVer equals the bin file's version while
     * remembering the first other match as a fallback.
     */
    public void connectToMatchBinFile(BinFilesData.BinFileData binFileData) {
        isConnecting = false;
        addEventListener();
        BltcDebug.DbgLog(TAG, "connectToMatchBinFile, target binFileData=" + binFileData.name);
        mBinFileData = binFileData;
        mMode = ConnectMode.MODE_BIN_FILE;

        // A connected device that is unknown to BltcLights or does not match falls through to a
        // new scan.
        DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();
        if (connectDevice != null) {
            BltcLight light = BltcLights.getInstance().getByMacAddress(connectDevice.macAddress);
            if (light != null && mBinFileData.isMatch(light)) {
                BltcDebug.DbgLog(TAG, "connectToMatchBinFile(), connected device "
                        + (light.macAddress == null ? "null" : light.macAddress) + " is match bin file");
                if (mCallback != null) {
                    mCallback.onConnected(connectDevice);
                }
                stop();
                return;
            }
        }
        startScan();
    }

    /**
     * @param targetMac target mac address
     */
    public void connectToMacAddr(final String targetMac) {
        isConnecting = false;
        addEventListener();
        BltcDebug.DbgLog(TAG, "connectToMacAddr, target mac=" + targetMac);
        mTargetMac = targetMac;
        mMode = ConnectMode.MODE_MAC_ADDR;

        DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();
        if (connectDevice != null) {
            if (connectDevice.macAddress.equals(mTargetMac)) {
                BltcDebug.DbgLog(TAG, "connectToMacAddr, connect device is match target mac " + mTargetMac);
                if (mCallback != null) {
                    mCallback.onConnected(connectDevice);
                }
                stop();
                return;
            }
        }
        // Unlike the other modes, this path does not scan; it asks the service to auto-connect to
        // the MAC and relies on status events plus the timer below.
        autoConnectToMacAddress(targetMac);
        // A dedicated thread runs the timeout so the check does not depend on the caller's looper;
        // the runnable quits the thread itself.
        final HandlerThread handlerThread= new HandlerThread(TAG + "HandlerThread");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Leaves idle mode that autoConnectToMacAddress entered, whether or not the
                // connection succeeded.
                TelinkLightService.Instance().idleMode(false);
                DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();
                // Fails only if the target is not connected after mTimeoutSec seconds; stop() runs
                // in both cases, even if onConnected was already delivered.
                if (connectDevice == null || !connectDevice.macAddress.equals(mTargetMac)) {
                    BltcDebug.DbgLog(TAG, "autoConnect to " + mTargetMac + " time-out");
                    if (mCallback != null) {
                        mCallback.onFailed();
                    }
                }
                stop();
                handler.removeCallbacksAndMessages(null);
                handlerThread.quit();
            }
        }, mTimeoutSec * 1000);
    }

    /**
     * mFwVer is compared as a string against the advertised version; a connected device that
     * passes filterByFwAtLeast is reported at once without scanning.
     */
    public void connectToFwAtleast(String targetFw) {
        isConnecting = false;
        addEventListener();
        BltcDebug.DbgLog(TAG, "connectToFwAtleast, target fwVer=" + targetFw);
        mFwVer = targetFw;
        mMode = ConnectMode.MODE_FW_VER_AT_LEAST;

        DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();
        // filterByFwAtLeast returns false for a null device, so no connection leads straight to
        // startScan.
        if (filterByFwAtLeast(connectDevice)) {
            BltcDebug.DbgLog(TAG, "connectToFwAtleast,"
                    + connectDevice.macAddress + " is match");
            if (mCallback != null) {
                mCallback.onConnected(connectDevice);
            }
            stop();
            return;
        }
        startScan();
    }

    public void setTimeOutSec(int timeOutSec) {
        mTimeoutSec = timeOutSec;
    }

    public void setMesh(String meshName, String password) {
        mMeshName = meshName;
        mPassword = password;
    }

    public void setFwVer(String fwVer) {
        mFwVer = fwVer;
    }

    public void setExistInAppOnly(boolean existInAppOnly) {
        mExistInAppOnly = existInAppOnly;
    }

    /**
     * Scan results are limited to mMeshName and end after mTimeoutSec seconds with a timeout or
     * completed event, which onLeScanTimeout handles.
     */
    private void startScan() {
        BltcDebug.DbgLog(TAG, "startScan()");
        LeScanParameters params = LeScanParameters.create();
        params.setMeshName(mMeshName);
        params.setTimeoutSeconds(mTimeoutSec);
        params.setScanMode(false);
        TelinkLightService.Instance().startScan(params);
        BltcDebug.DbgLog(TAG, "set scan meshName=" + mMeshName);
    }

    /**
     * Dispatches the four event types registered in addEventListener; completed and timeout share
     * one handler because both mean the scan ended.
     */
    @Override
    public void performed(Event<String> event) {
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                this.onLeScan((LeScanEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED":
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                this.onLeScanTimeout((LeScanEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                this.onDeviceStatusChanged((DeviceEvent) event);
                break;
            default:
                BltcDebug.DbgLog(TAG, "unhandle event, " + event.getType());
                break;
        }
    }

    /**
     * Any device passing the mode's filter triggers connectToDevice; later matches are ignored
     * while isConnecting is true.
     */
    private void onLeScan(LeScanEvent event) {
        boolean isMatch = true;
        DeviceInfo deviceInfo = event.getArgs();
        BltcDebug.DbgLog(TAG, "onLeScan, mac=" + deviceInfo.macAddress
                + ",deviceInfo.productUUID=" + deviceInfo.productUUID);
        // Checked before the mode switch, so with existInAppOnly unknown lights never become
        // bin-file candidates either.
        if (mExistInAppOnly && !BltcLights.getInstance().isExist(deviceInfo.macAddress)) {
            BltcDebug.DbgLog(TAG, deviceInfo.macAddress + ", is not exist in lights");
            return;
        }
        switch (mMode) {
            case MODE_BIN_FILE:
                isMatch = filterByBinFile(deviceInfo);
                break;
            case MODE_FW_VER_AT_LEAST:
                isMatch = filterByFwAtLeast(deviceInfo);
                break;
            default:
                // Reached only in MODE_MAC_ADDR, which takes an exact, case-sensitive string
                // match.
                isMatch = mTargetMac.equals(deviceInfo.macAddress);
                break;
        }
        BltcDebug.DbgLog(TAG, "onLeScan isMatch: " + isMatch);
        if (isMatch) {
            connectToDevice(deviceInfo);
        }
    }

    /**
     * Returns true only for a light that matches the bin file and already has exactly its version;
     * a matching light with another version is stored as the fallback candidate instead.
     */
    private boolean filterByBinFile(DeviceInfo deviceInfo) {
        if (mBinFileData == null) {
            return false;
        }
        BltcLight light = BltcLights.getInstance().getByMacAddress(deviceInfo.macAddress);
        if (light == null) {
            return false;
        }
        if (mBinFileData.isMatch(light)) {
            BltcDebug.DbgLog(TAG, "filterByBinFile,match bin file");
            if (light.fwVer.equals(mBinFileData.ver)) {
                BltcDebug.DbgLog(TAG, "filterByBinFile, fwVer match bin file");
                return true;
            } else if (mCandidateDevice == null) {
                mCandidateDevice = deviceInfo;
                BltcDebug.DbgLog(TAG, "onLeScan, update candidate device");
            }
        } else {
            BltcDebug.DbgLog(TAG, "onLeScan, not match bin file");
        }
        return false;
    }

    /**
     * Reads the version and ota code from the advertising data: code 0x08 always matches, code
     * 0x04 matches when the advertised version compares at least mFwVer, and every other code also
     * matches.
     */
    private boolean filterByFwAtLeast(DeviceInfo deviceInfo) {
        boolean isMatch = false;
        if (deviceInfo == null) {
            BltcDebug.DbgLog(TAG, "filterByFwAtLeast,deviceInfo is null");
            return false;
        }
        if (mExistInAppOnly && !BltcLights.getInstance().isExist(deviceInfo.macAddress)) {
            BltcDebug.DbgLog(TAG, "filterByFwAtLeast, not exist in app, ignore");
            return false;
        }
        if (deviceInfo.scanRecord == null) {
            BltcDebug.DbgLog(TAG, "filterByFwAtLeast, can't get FwVer or otaCode");
            return false;
        }
        String fwVer = BltcUtil.getFwVerFromAdvertise(deviceInfo.scanRecord);
        // Masked to 0..255 so the int switch cases compare against the unsigned byte value.
        int otaCode = BltcUtil.getOtaCodeFromAdvertise(deviceInfo.scanRecord) & 0xff;

        BltcDebug.DbgLog(TAG, "filterByFwAtLeast,"
                + deviceInfo.macAddress + ",fwVer="
                + (fwVer == null ? "null" : fwVer) + ",otaCode=" + otaCode);
        switch (otaCode) {
            case 0x08:
                BltcDebug.DbgLog(TAG, "filterByFwAtLeast, 0x08 match");
                isMatch = true;
                break;
            case 0x04:
                if (fwVer != null) {
                    // Plain String.compareTo, so versions are ordered character by character: with
                    // mFwVer "V0.1", an advertised "V0.2" gives a positive result and matches,
                    // while "V0.0" does not.
                    if (fwVer.compareTo(mFwVer) >= 0) {
                        isMatch = true;
                    }
                }
                BltcDebug.DbgLog(TAG, "filterByFwAtLeast,fwVer="
                        + (fwVer == null ? "null" : fwVer) + "," + isMatch);
                break;
            default:
                isMatch = true;
                BltcDebug.DbgLog(TAG, "filterByFwAtLeast,NG,otaCode=" + otaCode
                        + ",fwVer=" + (fwVer == null ? "null" : fwVer));
                break;
        }
        return isMatch;
    }

    /**
     * Clears the bin-file fallback, so a later scan timeout does not auto-connect to it while this
     * connect is in progress.
     */
    private void connectToDevice(DeviceInfo deviceInfo) {
        if (isConnecting == false) {
            BltcDebug.DbgLog(TAG, "connectToDevice, mac=" + deviceInfo.macAddress);
            isConnecting = true;
            TelinkLightService.Instance().connect(deviceInfo.macAddress, mTimeoutSec);
            mCandidateDevice = null;
        } else {
            BltcDebug.DbgLog(TAG, "connectToDevice, isConnecting, pass");
        }
    }

    /**
     * With a stored bin-file fallback the scan's end triggers an auto-connect to it; with none,
     * the attempt fails and the listener is removed.
     */
    private void onLeScanTimeout(LeScanEvent event) {
        BltcDebug.DbgLog(TAG, "onLeScanTimeout ");
        if (isNewFwVerDeviceConneting) {
            BltcDebug.DbgLog(TAG, "new FW Ver device connecting");
            return;
        }

        if (mCandidateDevice != null) {
            autoConnectToMacAddress(mCandidateDevice.macAddress);
            BltcDebug.DbgLog(TAG, "connect to mCandidateDevice, mac="
                    + mCandidateDevice.macAddress);
        } else {
            BltcDebug.DbgLog(TAG, "No candidate device");
            if (mCallback != null) {
                mCallback.onFailed();
            }
            stop();
        }
    }

    /**
     * Drives the connect–login sequence: a connection starts login with the mesh credentials, a
     * login runs the mode check, and a logout allows another connect and restarts the scan if
     * retries remain.
     */
    private void onDeviceStatusChanged(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();
        switch (deviceInfo.status) {
            case LightAdapter.STATUS_CONNECTED: // connected
                BltcDebug.DbgLog(TAG, "onDeviceStatusChanged, STATUS_CONNECTED, mac=" + deviceInfo.macAddress);
                // Mesh name and password are converted to byte arrays of length 16 before login.
                TelinkLightService.Instance().login(Strings.stringToBytes(mMeshName, 16)
                        , Strings.stringToBytes(mPassword, 16));
                break;

            case LightAdapter.STATUS_LOGIN: // logged in
                BltcDebug.DbgLog(TAG, "onDeviceStatusChanged, STATUS_LOGIN, mac=" + deviceInfo.macAddress);
                TelinkLightService.Instance().idleMode(false);

                this.onLogIn(deviceInfo);
                break;

            // In MAC mode only a logout of the target device causes a retry; in the other modes
            // any logout does.
            case LightAdapter.STATUS_LOGOUT: // logged out
                isConnecting = false;
                BltcDebug.DbgLog(TAG, "onDeviceStatusChanged, STATUS_LOGOUT, mac=" + deviceInfo.macAddress);
                if (mMode == ConnectMode.MODE_MAC_ADDR) {
                    if (deviceInfo.macAddress.equals(mTargetMac)) {
                        if (retryCnt < RETRY_MAX) {
                            retryCnt++;
                            BltcDebug.DbgLog(TAG, "restart scan, retryCnt=" + retryCnt);
                            startScan();
                        } else {
                            BltcDebug.DbgLog(TAG, "retryCnt over");
                        }
                    }
                } else {
                    if (retryCnt < RETRY_MAX) {
                        retryCnt++;
                        BltcDebug.DbgLog(TAG, "restart scan, retryCnt=" + retryCnt);
                        startScan();
                    } else {
                        BltcDebug.DbgLog(TAG, "retryCnt over");
                    }
                }
                break;
        }
    }

    /**
     * Notifications are enabled before the per-mode check so the connected device can report
     * status once the callback fires.
     */
    private void onLogIn(DeviceInfo deviceInfo) {
        TelinkLightService.Instance().enableNotification();
        switch (mMode) {
            case MODE_BIN_FILE:
                onLogInForBinFile(deviceInfo);
                break;
            case MODE_FW_VER_AT_LEAST:
                onLogInForFwVerAtleast(deviceInfo);
                break;
            case MODE_MAC_ADDR:
                onLogInForMacAddr(deviceInfo);
                break;
        }
    }

    /**
     * Re-checks the bin file against the logged-in device, because an auto-connected fallback
     * candidate is accepted only if it still matches; any other result reports failure.
     */
    private void onLogInForBinFile(DeviceInfo deviceInfo) {
        BltcLight connectDevice = BltcLights.getInstance().getByMacAddress(deviceInfo.macAddress);
        if (connectDevice == null) {
            if (mCallback != null) {
                mCallback.onFailed();
            }
            stop();
            return;
        }
        if (mBinFileData != null && mBinFileData.isMatch(connectDevice)) {
            if (mCallback != null) {
                mCallback.onConnected(deviceInfo);
            }
            stop();
            return;
        } else {
            if (mCallback != null) {
                mCallback.onFailed();
            }
            stop();
            return;
        }
    }

    /**
     * A login of a different device counts as failure, so the caller gets onFailed and this
     * instance stops listening.
     */
    private void onLogInForMacAddr(DeviceInfo deviceInfo) {
        BltcDebug.DbgLog(TAG, "onLogInForMacAddr: " + (deviceInfo.macAddress.equals(mTargetMac))
                + ", (mCallback!=null): " + (mCallback != null));
        if (deviceInfo.macAddress.equals(mTargetMac)) {
            TelinkLightService.Instance().idleMode(false);

            if (mCallback != null) {
                mCallback.onConnected(deviceInfo);
            }
            stop();
            return;
        } else {
            if (mCallback != null) {
                mCallback.onFailed();
            }
            stop();
            return;
        }
    }

    /**
     * Applies the same version filter as the scan, so existInAppOnly and the scan record of the
     * logged-in device decide the result.
     */
    private void onLogInForFwVerAtleast(DeviceInfo deviceInfo) {
        if (filterByFwAtLeast(deviceInfo)) {
            if (mCallback != null) {
                mCallback.onConnected(deviceInfo);
            }
            stop();
            return;
        } else {
            if (mCallback != null) {
                mCallback.onFailed();
            }
            stop();
            return;
        }
    }

    /**
     * Only an instance still connecting unregisters itself here and clears the shared static
     * callback.
     */
    @Override
    protected void finalize() throws Throwable {
        BltcDebug.DbgLog(TAG, "finalize, remove listener isConnecting: " + isConnecting);
        if (isConnecting) {
            removeEventListener();
            mCallback = null;
        }
        super.finalize();
    }

    /**
     * Enters idle mode before auto-connect; the MAC-mode timer and the login handler leave it
     * again with idleMode(false).
     */
    private void autoConnectToMacAddress(String macAddress) {
        BltcDebug.DbgLog(TAG, "autoConnectToMacAddress, macAddress=" + macAddress);
        TelinkLightService.Instance().idleMode(true);

        LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
        connectParams.setMeshName(mMeshName);
        connectParams.setPassword(mPassword);
        connectParams.autoEnableNotification(true);
        connectParams.setConnectMac(macAddress);
        TelinkLightService.Instance().autoConnect(connectParams);
    }
}
