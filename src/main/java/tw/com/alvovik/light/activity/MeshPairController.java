/*
 * Pairs new lights into the user's mesh. It connects to the user's mesh or, failing that, to the
 * factory default mesh, then searches by mesh-pair broadcasts for devices not yet stored in the
 * app. Once the caller picks devices, it gives each a clash-free mesh address, saves them, and
 * moves the mesh back to normal operation. Control runs as a chain of asynchronous callbacks and
 * delayed runnables on a private handler thread: start, checkExistMesh or checkDefaultMesh,
 * connectAndGetDeviceList, broadcastForConnectDevice, directConnectPart2, broadcast; then
 * addDevice, checkMeshAddress, setIdWithCheck, checkMeshPairStop, setConnectDeviceId, setIdDone
 * and stopProcess. Fields such as updateMeshLights, setIdDoneMap, mMeshPairStartSuccessDevice and
 * isSendTempToDefault carry results from one stage to the next, so the stages depend on this
 * order. stop() and handleTimeOut() both end in stopProcess, which reports through the Callback
 * and then calls end().
 */
package tw.com.alvovik.light.activity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.telink.bluetooth.light.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.MeshPairBroadcastHelper;
import tw.com.alvovik.light.MeshCommand.MeshPairStartCmdRunnable;
import tw.com.alvovik.light.MeshCommand.SetDeviceIdRunnable;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class MeshPairController {

    /**
     * Progress and result events of the pairing flow. Every call site checks mCallback for null
     * first, because end() clears it while broadcast or command results may still arrive
     * afterwards.
     */
    public interface Callback {
        void findNewDevice(final int srcAddr, final String mac, final BltcLight.LightType deviceType, final int ownerAddr, final BltcLight.SType status);

        void findStrangeDevice(final int srcAddr, final String mac, final BltcLight.LightType deviceType, final int ownerAddr, final BltcLight.SType status);

        void overMaxSize();

        void searchDeviceEnd();

        void sendPageBroadcastCmdEnd();

        void setIdReslut(int finishCnt, int totalCnt);

        void updateMeshEnd();

        void onStopDone();

        void onError(String err);
    }

    private final String TAG = "MeshPairController";
    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();
    /**
     * 3 * 60 = 180, passed as the keep time of every mesh-pair broadcast started here, both
     * directly and through the two broadcast helpers.
     */
    private final int BROADCAST_KEEP_TIME = 3 * 60;
    /**
     * Spacing between repeated mesh commands. The temporary-to-default command is sent again after
     * 300 ms, and stopProcess sends its four commands and its final notice at 0, 300, 600, 900 and
     * 1200 ms.
     */
    private final int CMD_INTERVAL_MS = 300;
    /**
     * Set once a temporarily-to-default-mesh command has gone out from the user mesh. broadcast()
     * then runs the search for unstored devices before the new-device search. start() resets it.
     */
    private boolean isSendTempToDefault = false;

    /**
     * stop() proceeds only while this is true; otherwise it hands over to waitStopable, which
     * polls it.
     */
    private boolean isStopable = true;
    private final int TEMP_TO_DEFAULT_DELAY_SEC = 3;
    private final int TEMP_TO_DEFAULT_TIME_OUT_SEC = 6 * 60;
    private final int TEMP_TO_DEFAULT_RECONNECT_DELAY_SEC = 6;
    private final int TEMP_TO_DEFAULT_RECONNECT_TIMEOUT_SEC = 20;
    /**
     * 6 + 20 = 26 seconds, the delay after which waitStopable calls stop() again regardless of the
     * poll.
     */
    private final int TEMP_TO_DEFAULT_TOTAL_TIMEOUT_SEC = TEMP_TO_DEFAULT_RECONNECT_DELAY_SEC + TEMP_TO_DEFAULT_RECONNECT_TIMEOUT_SEC;

    /**
     * 全局application
     */
    private TelinkLightApplication mApplication;

    /**
     * 操作handler
     */
    private Handler mHandler;


    /**
     * Static, so one value is shared by every instance. start() sets it; stop() and
     * updateMeshEnd() clear it.
     */
    private static boolean isStarted = false;
    private Callback mCallback;
    private ConnectToSpecificDevice connectToUserMeshHelper;
    private ConnectToSpecificDevice connectToDefaultMeshHelper;

    /**
     * MAC addresses found by the strange-device search. Entries are only added, never removed;
     * they later decide the last argument of setMeshInfo.
     */
    private ArrayList<String> strangeDeviceMacList = new ArrayList<>();

    private MeshPairBroadcastHelper searchStrangerDeviceHelper = new MeshPairBroadcastHelper();
    private MeshPairBroadcastHelper searchNewDeviceHlper = new MeshPairBroadcastHelper();

    /**
     * The connected device that accepted the mesh-pair start command, or null. Its address is set
     * last, after the mesh-pair stop command, and it is never the device that moves when
     * checkMeshAddress resolves a clash with another pending entry.
     */
    private DeviceInfo mMeshPairStartSuccessDevice;

    /**
     * Devices chosen in addDevice, each with the address it should receive; trimmed to the free
     * slot count.
     */
    private ArrayList<UpdateMeshLight> updateMeshLights = new ArrayList<>();
    /**
     * Sentinel outside the 1..249 range searched by getFreeMeshAddress, returned when every
     * address there is taken.
     */
    private final int NO_FREE_MESH_ADDR = -99;
    /**
     * Free light slots: 128 minus the stored lights, then capped to the number of selected
     * devices. It can be negative when more than 128 lights are already stored.
     */
    private int availableCnt;
    /**
     * Index into updateMeshLights of the next device to set; it advances after each success,
     * failure or skip.
     */
    private int setIdIdx = 0;
    /**
     * Set by setIdWithCheck and reset by start(). While it is true, handleTimeOut only raises
     * needStopSetId instead of stopping at once.
     */
    private boolean isSetIdBusy = false;
    private boolean needStopSetId = false;
    /**
     * Keyed by MAC address; false until a set-id attempt for that device has finished, whether it
     * succeeded or failed. A repeated MAC collapses into one entry.
     */
    private HashMap<String, Boolean> setIdDoneMap = new HashMap<>();
    /**
     * Picks the branch of stopProcess: write the mesh info after a finished add, or only stop the
     * broadcast. start() resets it.
     */
    private boolean isAddSuccess = false;


    public static boolean isStarted() {
        return isStarted;
    }

    /**
     * Each instance starts its own HandlerThread, so every step posted to mHandler runs on that
     * thread, in order of due time, rather than on the caller's thread.
     */
    public MeshPairController(Callback callback) {
        HandlerThread mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();

        mApplication = TelinkLightApplication.getApp();
        mHandler = new Handler(looper);
        mCallback = callback;
    }

    /**
     * Resets the per-session flags. If a login to the user mesh already exists, it continues from
     * it; otherwise it first tries to connect.
     */
    public void start() {
        BltcDebug.DbgLog(TAG, "start");
        isStarted = true;
        isSendTempToDefault = false;
        isAddSuccess = false;
        isSetIdBusy = false;
        if (TelinkLightService.Instance().isLogin()) {
            connectAndGetDeviceList(false);
        } else {
            checkExistMesh();
        }
    }

    /**
     * First connection attempt: the user's own mesh, with a 5-second timeout, accepting devices
     * not stored in the app, and requiring at least the firmware passed to connectToFwAtleast. On
     * success the flow continues as coming from the user mesh; on failure it falls back to the
     * factory default mesh.
     */
    private void checkExistMesh() {
        BltcDebug.DbgLog(TAG, "checkExistMesh");

        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        BltcDebug.DbgLog(TAG, "mesh: " + mesh.name + "-" + mesh.password);
        if (connectToUserMeshHelper == null) {
            connectToUserMeshHelper = new ConnectToSpecificDevice();
        }

        connectToUserMeshHelper.setMesh(mesh.name, mesh.password);
        connectToUserMeshHelper.setTimeOutSec(5);
        connectToUserMeshHelper.setExistInAppOnly(false);

        connectToUserMeshHelper.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback() {
            @Override
            public void onConnected(DeviceInfo connectDevice) {
                DeviceInfo connectDeviceInfo = TelinkLightApplication.getApp().getConnectDevice();
                String fwVer = BltcUtil.getFwVerFromAdvertise(connectDeviceInfo.scanRecord);
                BltcDebug.DbgLog(TAG, "checkExistMesh, user mesh connected, connect device=" + ((connectDeviceInfo == null || connectDeviceInfo.macAddress == null) ? "null" : connectDeviceInfo.macAddress) + ",fwVer=" + fwVer);
                connectAndGetDeviceList(false);
            }

            @Override
            public void onFailed() {
                BltcDebug.DbgLog(TAG, "checkExistMesh, connect to user mesh fail, try connect to default mesh");
                checkDefaultMesh();
            }
        });

        connectToUserMeshHelper.connectToFwAtleast("V0.I");
    }

    /**
     * Fallback connection to the factory default mesh, with a longer 15-second timeout. Success
     * continues with isComeFromDefaultMesh true, so no temporary switch command is sent. Failure
     * ends the search through searchDeviceEnd.
     */
    private void checkDefaultMesh() {
        BltcDebug.DbgLog(TAG, "checkDefaultMesh");

        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        BltcDebug.DbgLog(TAG, "mesh: " + mesh.factoryName + "-" + mesh.factoryPassword);

        if (connectToDefaultMeshHelper == null) {
            connectToDefaultMeshHelper = new ConnectToSpecificDevice();
        }

        connectToDefaultMeshHelper.setMesh(mesh.factoryName, mesh.factoryPassword);
        connectToDefaultMeshHelper.setTimeOutSec(15);

        connectToDefaultMeshHelper.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback() {
            @Override
            public void onConnected(DeviceInfo connectDevice) {
                DeviceInfo connectDeviceInfo = TelinkLightApplication.getApp().getConnectDevice();
                String fwVer = BltcUtil.getFwVerFromAdvertise(connectDeviceInfo.scanRecord);
                BltcDebug.DbgLog(TAG, "checkDefaultMesh, default mesh connected, connect device=" + ((connectDeviceInfo == null || connectDeviceInfo.macAddress == null) ? "null" : connectDeviceInfo.macAddress) + ",FwVer=" + fwVer);
                connectAndGetDeviceList(true);
            }

            @Override
            public void onFailed() {
                BltcDebug.DbgLog(TAG, "checkDefaultMesh, connect to default mesh fail");
                if (mCallback != null) {
                    mCallback.searchDeviceEnd();
                }
            }
        });

        connectToDefaultMeshHelper.connectToFwAtleast("V0.I");
    }

    /**
     * Picks a minimum firmware string by otaCode and compares with String.compareTo, which is
     * lexicographic. For example, otaCode 3 with "V0.5" passes because "V0.5".compareTo("V0.4") >
     * 0. otaCode 8 passes whatever the version. Any code not listed, including the 0 returned when
     * no device is connected, keeps the default minimum.
     */
    private boolean isSupportMeshPair(String fwVer, int otaCode) {
        String hopeSupportMinFw = "V0.I";
        switch (otaCode) {
            case 3:
                hopeSupportMinFw = "V0.4";
                break;
            case 6:
                hopeSupportMinFw = "V0.1";
                break;
            case 32:
                hopeSupportMinFw = "V1.2";
                break;
            case 8:
                return true;
        }

        return fwVer.compareTo(hopeSupportMinFw) >= 0;
    }

    /**
     * Decides how to begin the search over the current connection. If no version is known or the
     * device fails the firmware check, it retries the same mesh connection it came from. From the
     * user mesh, a supported device first has all devices told to move to the default mesh for
     * TEMP_TO_DEFAULT_TIME_OUT_SEC, that is 360 seconds.
     */
    private void connectAndGetDeviceList(final boolean isComeFromDefaultMesh) {
        BltcDebug.DbgLog(TAG, "connectAndGetDeviceList,isComeFromDefaultMesh=" + isComeFromDefaultMesh);
        String fwVer = getConnectDeviceFwVer();
        int otaCode = getConnectDeviceOtaCode();
        if (!isComeFromDefaultMesh) {
            if (fwVer == null || !isSupportMeshPair(fwVer, otaCode)) {
                checkExistMesh();
                return;
            } else {
                // send temp to default mesh cmd first
                BltcDebug.DbgLog(TAG, "send temp to default cmd");
                meshCommand.temporarilyToDefaultMesh(BltcMeshCommand.ADDRESS_ALL_DEVICE, 3, (short) TEMP_TO_DEFAULT_TIME_OUT_SEC);
                isSendTempToDefault = true;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Second send of the same command, CMD_INTERVAL_MS after the first, on the
                        // handler thread.
                        meshCommand.temporarilyToDefaultMesh(BltcMeshCommand.ADDRESS_ALL_DEVICE, 3, (short) TEMP_TO_DEFAULT_TIME_OUT_SEC);
                        // Only otaCode 4 with a version exactly equal to "V0.I" takes this branch.
                        // The log line says it waits for a disconnect: the flow pauses
                        // TEMP_TO_DEFAULT_RECONNECT_DELAY_SEC (6 s) and then connects through the
                        // default mesh instead of searching over the current link.
                        if (fwVer != null && otaCode == 4 && fwVer.compareTo("V0.I") == 0) {
                            BltcDebug.DbgLog(TAG, "connectAndGetDeviceList, connect device is V0.I, wait for disconnect");
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkDefaultMesh();
                                }
                            }, TEMP_TO_DEFAULT_RECONNECT_DELAY_SEC * 1000);
                        } else {
                            directConnect();
                        }
                    }
                }, CMD_INTERVAL_MS);
            }
        } else {
            // Coming from the default mesh, nothing needs moving, so a supported device goes
            // straight to the search; otherwise the default-mesh connection is tried again.
            if (fwVer == null || !isSupportMeshPair(fwVer, otaCode)) {
                checkDefaultMesh();
                return;
            } else {
                directConnect();
            }
        }
    }

    private void directConnect() {
        BltcDebug.DbgLog(TAG, "directConnect");
        broadcastForConnectDevice();
    }

    /**
     * Three-stage probe timed on mHandler. At 0 s, an old-device broadcast reports the connected
     * device as strange if its MAC is not stored. At 1 s, that listener is swapped for one that
     * reports any unstored MAC as new. At 2 s, the listener is removed and directConnectPart2
     * continues. Each listener is registered with meshCommand, so it must be removed to stop
     * firing after its stage.
     */
    private void broadcastForConnectDevice() {
        BltcDebug.DbgLog(TAG, "broadcastForConnectDevice");
        final DeviceInfo connectDeviceInfo = TelinkLightApplication.getApp().getConnectDevice();
        BltcDebug.DbgLog(TAG, "search strange connect device");
        final BltcMeshCommand.MeshPairBroadcastListener listenerForOldDevice
                = new BltcMeshCommand.MeshPairBroadcastListener() {
            @Override
            public void broadcastResponse(final int srcAddr, final String mac, final BltcLight.LightType deviceType, final int ownerAddr, final BltcLight.SType status) {
                BltcDebug.DbgLog(TAG, "listenerForOldDevice,mac=" + mac);

                // Only the connected device itself counts in this stage; responses from other MACs
                // are ignored.
                if (connectDeviceInfo.macAddress.equals(mac)
                        && !BltcLights.getInstance().isExist(mac)) {
                    if (mCallback != null) {
                        mCallback.findStrangeDevice(srcAddr,
                                mac, deviceType, ownerAddr, status);
                    }
                }
            }
        };

        final BltcMeshCommand.MeshPairBroadcastListener listenerForNewDevice
                = new BltcMeshCommand.MeshPairBroadcastListener() {
            @Override
            public void broadcastResponse(final int srcAddr, final String mac, final BltcLight.LightType deviceType, final int ownerAddr, final BltcLight.SType status) {
                BltcDebug.DbgLog(TAG, "listenerForNewDevice,mac=" + mac);
                BltcLight light = BltcLights.getInstance().getByMacAddress(mac);
                // A MAC already stored is only logged, never reported as new.
                if (light != null) {
                    BltcDebug.DbgLog(TAG, "listenerForNewDevice,status=" + light.status.name());
                } else {
                    if (mCallback != null) {
                        mCallback.findNewDevice(srcAddr,
                                mac, deviceType, ownerAddr, status);
                    }
                }
            }
        };

        // Both stages use page 0 and range 0; they differ only in the old/new selection and in
        // enableShow.
        BltcMeshCommand.BroadcastSetting setting = meshCommand.new BroadcastSetting();
        setting.isNewDevices = false;
        setting.isOldDevices = true;
        setting.enableShow = false;
        setting.interval = 2;
        setting.times = 1;
        setting.keepTime = BROADCAST_KEEP_TIME;
        setting.page = 0;
        setting.range = 0;
        meshCommand.addMeshPariBroadcastListener(listenerForOldDevice);
        meshCommand.startMeshPairBroadcast(0, setting);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BltcDebug.DbgLog(TAG, "search new connect device");

                BltcMeshCommand.BroadcastSetting setting = meshCommand.new BroadcastSetting();
                setting.isNewDevices = true;
                setting.isOldDevices = false;
                setting.enableShow = true;
                setting.interval = 2;
                setting.times = 1;
                setting.keepTime = BROADCAST_KEEP_TIME;
                setting.page = 0;
                setting.range = 0;
                // Removing the old listener before adding the new one keeps old-device responses
                // from being reported after the switch.
                meshCommand.removeMeshPairBroadcastListener(listenerForOldDevice);
                meshCommand.addMeshPariBroadcastListener(listenerForNewDevice);
                meshCommand.startMeshPairBroadcast(0, setting);
            }
        }, 1 * 1000);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                meshCommand.removeMeshPairBroadcastListener(listenerForNewDevice);
                directConnectPart2();
            }
        }, 2 * 1000);
    }

    /**
     * Same rule as isSupportMeshPair, except that the default minimum is "V0.J". With an unlisted
     * otaCode, a device reporting exactly "V0.I" passes the pairing check but gets no start
     * command, since "V0.I".compareTo("V0.J") < 0.
     */
    private boolean isSupportMeshPairStartCmd(String fwVer, int otaCode) {
        String hopeSupportMinFw = "V0.J";
        switch (otaCode) {
            case 3:
                hopeSupportMinFw = "V0.4";
                break;
            case 6:
                hopeSupportMinFw = "V0.1";
                break;
            case 32:
                hopeSupportMinFw = "V1.2";
                break;
            case 8:
                return true;
        }

        return fwVer.compareTo(hopeSupportMinFw) >= 0;
    }

    private void directConnectPart2() {
        BltcDebug.DbgLog(TAG, "directConnectPart2");
        meshCommand.clearSetDeviceFlag(0);
        String fwVer = getConnectDeviceFwVer();
        int otaCode = getConnectDeviceOtaCode();
        if (fwVer != null && isSupportMeshPairStartCmd(fwVer, otaCode)) {
            // Whether the start command succeeds or fails, the search goes on with broadcast().
            // Only mMeshPairStartSuccessDevice differs, and it later decides whether a stop
            // command is sent and which device has its address set last.
            MeshPairStartCmdRunnable meshPairStartCmdRunnable = new MeshPairStartCmdRunnable(true, new MeshPairStartCmdRunnable.ResultCallback() {
                @Override
                public void onSuccess(int meshAddr, boolean start) {
                    DeviceInfo connectDeviceInfo = TelinkLightApplication.getApp().getConnectDevice();
                    BltcDebug.DbgLog(TAG, "MeshPairStart success, mac=" + connectDeviceInfo.macAddress);
                    mMeshPairStartSuccessDevice = connectDeviceInfo;
                    broadcast();
                }

                @Override
                public void onFail() {
                    BltcDebug.DbgLog(TAG, "MeshPairStart fail");
                    mMeshPairStartSuccessDevice = null;
                    broadcast();
                }
            });
            meshPairStartCmdRunnable.go();
        } else {
            BltcDebug.DbgLog(TAG, fwVer + " not support mesh pair start cmd");
            mMeshPairStartSuccessDevice = null;
            broadcast();
        }
    }

    /**
     * After a temporary switch to the default mesh, the search for unstored devices runs first and
     * chains into the new-device search when it ends; otherwise only the new-device search runs.
     */
    private void broadcast() {
        BltcDebug.DbgLog(TAG, "broadcast,isSendTempToDefault=" + isSendTempToDefault);
        if (isSendTempToDefault) {
            broadcastForOldDevice();
        } else {
            broadcastForNewDevice();
        }
    }

    /**
     * Search whose results feed strangeDeviceMacList. Its end starts the new-device search, so
     * searchDeviceEnd is reported only once both have finished.
     */
    private void broadcastForOldDevice() {
        BltcDebug.DbgLog(TAG, "broadcastForOldDevice");
        searchStrangerDeviceHelper.setEnableDirectConnectDeviceBoradcast(false);
        searchStrangerDeviceHelper.setKeepTime(BROADCAST_KEEP_TIME);
        searchStrangerDeviceHelper.setShow(true);
        searchStrangerDeviceHelper.enableNewDeviceBroadcast(true);
        searchStrangerDeviceHelper.enableOldDeviceBroadcast(false);

        searchStrangerDeviceHelper.start(new MeshPairBroadcastHelper.Callback() {
            @Override
            public void findDevice(final int srcAddr,
                                   final String mac, final BltcLight.LightType deviceType, final int ownerAddr, final BltcLight.SType status) {
                // Stored MACs are skipped. Every other MAC is added to strangeDeviceMacList at
                // most once, but is reported each time it answers.
                if (!BltcLights.getInstance().isExist(mac)) {
                    if (!isStrangeDevice(mac)) {
                        strangeDeviceMacList.add(mac);
                    }
                    if (mCallback != null) {
                        mCallback.findStrangeDevice(srcAddr,
                                mac, deviceType, ownerAddr, status);
                    }
                }
            }

            @Override
            public void sendPageBroadcastCmdEnd() {
            }

            @Override
            public void end() {
                broadcastForNewDevice();
            }
        });
    }

    private void broadcastForNewDevice() {
        BltcDebug.DbgLog(TAG, "broadcastForNewDevice");
        searchNewDeviceHlper.setEnableDirectConnectDeviceBoradcast(false);
        searchNewDeviceHlper.setKeepTime(BROADCAST_KEEP_TIME);
        searchNewDeviceHlper.setShow(true);
        searchNewDeviceHlper.enableNewDeviceBroadcast(true);
        searchNewDeviceHlper.enableOldDeviceBroadcast(false);

        // Every response is passed on without filtering, unlike the other searches. This helper's
        // end is what reports searchDeviceEnd.
        searchNewDeviceHlper.start(new MeshPairBroadcastHelper.Callback() {
            @Override
            public void findDevice(final int srcAddr, final String mac, final BltcLight.LightType deviceType, final int ownerAddr, final BltcLight.SType status) {
                if (mCallback != null) {
                    mCallback.findNewDevice(srcAddr,
                            mac, deviceType, ownerAddr, status);
                }
            }

            @Override
            public void sendPageBroadcastCmdEnd() {
                if (mCallback != null) {
                    mCallback.sendPageBroadcastCmdEnd();
                }
            }

            @Override
            public void end() {
                if (mCallback != null) {
                    mCallback.searchDeviceEnd();
                }
            }
        });
    }

    /**
     * Null when no device is connected or it has no scan record; callers treat null as not
     * supported.
     */
    private String getConnectDeviceFwVer() {
        DeviceInfo connectDeviceInfo = TelinkLightApplication.getApp().getConnectDevice();
        if (connectDeviceInfo != null && connectDeviceInfo.scanRecord != null) {
            return BltcUtil.getFwVerFromAdvertise(connectDeviceInfo.scanRecord);
        }

        return null;
    }

    /**
     * Returns 0 in the same cases, a value that matches no case in the firmware checks.
     */
    private int getConnectDeviceOtaCode() {
        DeviceInfo connectDeviceInfo = TelinkLightApplication.getApp().getConnectDevice();
        if (connectDeviceInfo != null && connectDeviceInfo.scanRecord != null) {
            return BltcUtil.getOtaCodeFromAdvertise(connectDeviceInfo.scanRecord);
        }

        return 0;
    }

    /**
     * One selected device in the set-id step: the light, the address it should get, and whether
     * the device confirmed it.
     */
    private class UpdateMeshLight {
        BltcLight light;
        boolean isSetIdOk = false;
        int newId = 0;
    }

    /**
     * Builds updateMeshLights from the caller's selection, caps it to the free slots, resolves
     * address clashes, and starts the sequential set-id. If nothing remains after capping, it goes
     * straight to setIdDone, which adds nothing and runs the success branch of stopProcess.
     */
    public void addDevice(ArrayList<NewLightsAdapter.BltcNewLight> addDevices) {
        updateMeshLights.clear();
        // get addDevicesDefaultMeshAddr
        for (int idx = 0; idx < addDevices.size(); idx++) {
            UpdateMeshLight newLight = new UpdateMeshLight();
            newLight.light = addDevices.get(idx);
            // Starts from the device's current mesh address.
            newLight.newId = newLight.light.meshAddress;
            // get addr from mac address if > 250
            if (newLight.newId > 250) {
                String[] macArray = newLight.light.macAddress.split(":");
                newLight.newId = Integer.parseInt(macArray[macArray.length - 1], 16);
                if (newLight.newId > 250) {
                    newLight.newId -= 250;
                }
            }
            updateMeshLights.add(newLight);
        }

        // The mesh holds at most 128 lights. For example, with 120 lights stored and 10 selected,
        // availableCnt is 8; entries beyond it are dropped and overMaxSize is reported.
        availableCnt = 128 - BltcLights.getInstance().size();
        // With more free slots than selections, availableCnt shrinks to the selection size, so the
        // later loops bounded by it cover the whole list.
        if (availableCnt > updateMeshLights.size()) {
            availableCnt = updateMeshLights.size();
        } else if (availableCnt < updateMeshLights.size()) {
            // Math.max guards against a negative count. With 130 lights stored, availableCnt is
            // -2, and the sublist from 0 clears the whole list.
            updateMeshLights.subList(Math.max(availableCnt, 0), updateMeshLights.size()).clear();
            if (mCallback != null) {
                mCallback.overMaxSize();
            }
        }

        BltcDebug.DbgLog(TAG, "addDevice, total " + addDevices.size() + ",availableCnt=" + availableCnt);


        if (updateMeshLights.isEmpty()) {
            setIdDone();
            return;
        }
        checkMeshAddress();
        startSetIdWithCheck();
    }

    /**
     * Walks the capped list in order and checks each target address against stored lights with a
     * different MAC and against other pending entries. On a clash it takes the lowest free
     * address. For example, if A and B both target 5 and neither is the start device, A is checked
     * first, finds B and moves to the lowest free address; B then finds no clash and keeps 5.
     */
    private void checkMeshAddress() {
        BltcDebug.DbgLog(TAG, "checkMeshAddress, mMeshPairStartSuccessDevice=" + ((mMeshPairStartSuccessDevice == null || mMeshPairStartSuccessDevice.macAddress == null) ? "null" : mMeshPairStartSuccessDevice.macAddress));
        for (int i = 0; i < availableCnt && i < updateMeshLights.size(); i++) {
            UpdateMeshLight updateMeshLight = updateMeshLights.get(i);
            boolean isConflict = false;
            {   // check conflict in exist devices
                BltcLight light = BltcLights.getInstance().getByMeshAddress(updateMeshLight.newId);
                if (light != null && !light.macAddress.equals(updateMeshLight.light.macAddress)) {
                    BltcDebug.DbgLog(TAG, updateMeshLight.light.macAddress + ", newId=" + updateMeshLight.newId + ", isConflict in exist devices");
                    isConflict = true;
                }
            }

            UpdateMeshLight conflicLight = null;
            {   // check conflict in new devices
                conflicLight = getConflictUpdateMeshLights(updateMeshLight.light.macAddress, updateMeshLight.newId);
                if (conflicLight != null) {
                    isConflict = true;
                    BltcDebug.DbgLog(TAG, updateMeshLight.light.macAddress + ", newId=" + updateMeshLight.newId + ", isConflict in new devices");
                }
            }

            if (isConflict) {
                int newAddr = getFreeMeshAddress(updateMeshLight);
                if (newAddr != NO_FREE_MESH_ADDR) {
                    // If the current entry is the mesh-pair start device and the clash is with
                    // another pending entry, that other entry moves instead, so the start device
                    // keeps its address. A clash with a stored light alone always moves the
                    // current entry.
                    if (conflicLight != null && mMeshPairStartSuccessDevice != null
                            && mMeshPairStartSuccessDevice.macAddress.equals(updateMeshLight.light.macAddress)) {
                        conflicLight.newId = newAddr;
                        BltcDebug.DbgLog(TAG, "Can't change mMeshPairStartSuccessDevice " + mMeshPairStartSuccessDevice.macAddress + " addr");
                        BltcDebug.DbgLog(TAG, "Change conflicLight " + conflicLight.light.macAddress + ", assign new address " + conflicLight.newId);
                    } else {
                        updateMeshLight.newId = newAddr;
                        BltcDebug.DbgLog(TAG, updateMeshLight.light.macAddress + ", assign new address " + updateMeshLight.newId);
                    }
                } else {
                    BltcDebug.DbgLog(TAG, updateMeshLight.light.macAddress + " can not get free address");
                }
            }
        }
    }

    private boolean isConflictInUpdateMeshLights(String macAddress, int meshAddress) {
        return getConflictUpdateMeshLights(macAddress, meshAddress) != null;
    }

    /**
     * Returns the first other pending entry, one with a different MAC, that already targets
     * meshAddress. Entries with newId 0 never count.
     */
    private UpdateMeshLight getConflictUpdateMeshLights(String macAddress, int meshAddress) {
        BltcDebug.DbgLog(TAG, "getConflictUpdateMeshLights,mac=" + macAddress + ",newId=" + meshAddress);
        for (int idx = 0; idx < updateMeshLights.size(); idx++) {
            UpdateMeshLight updateMeshLight = updateMeshLights.get(idx);
            if (!updateMeshLight.light.macAddress.equals(macAddress)
                    && updateMeshLight.newId != 0
                    && updateMeshLight.newId == meshAddress) {
                BltcDebug.DbgLog(TAG, "getConflictUpdateMeshLights " + updateMeshLight.light.macAddress + ", new id conflict,");
                return updateMeshLight;
            }
        }

        BltcDebug.DbgLog(TAG, "getConflictUpdateMeshLights, no conflict");
        return null;
    }

    private UpdateMeshLight getUpdateMeshLightByMac(String macAddress) {
        for (int idx = 0; idx < updateMeshLights.size(); idx++) {
            UpdateMeshLight updateMeshLight = updateMeshLights.get(idx);
            if (updateMeshLight.light.macAddress.equals(macAddress)) {
                return updateMeshLight;
            }
        }

        return null;
    }

    /**
     * Lowest address from 1 to 249 that no stored light uses and no other pending entry targets.
     * The entry's own MAC is excluded, so its current target does not block itself.
     */
    private int getFreeMeshAddress(UpdateMeshLight updateMeshLight) {
        for (int newaddr = 1; newaddr < 250; newaddr++) {
            if (!BltcLights.getInstance().isExist(newaddr)
                    && !isConflictInUpdateMeshLights(updateMeshLight.light.macAddress, newaddr)) {
                return newaddr;
            }
        }

        return NO_FREE_MESH_ADDR;
    }

    private void startSetIdWithCheck() {
        BltcDebug.DbgLog(TAG, "startSetIdWithCheck");
        setIdWithCheck();
    }

    /**
     * Number of entries whose device confirmed the new address; reported to the caller against the
     * list size.
     */
    private int getSetIdOkCnt() {
        int retVal = 0;
        for (int idx = 0; idx < updateMeshLights.size(); idx++) {
            if (updateMeshLights.get(idx).isSetIdOk) {
                retVal++;
            }
        }

        return retVal;
    }

    /**
     * Resets the per-run state before the first device. The done map must be filled before any
     * result arrives, because the all-done check reads it after each one.
     */
    private void setIdWithCheck() {
        initCheckSetIdDone();

        setIdIdx = 0;
        isSetIdBusy = true;
        needStopSetId = false;
        setIdWithCheckV2();
    }

    /**
     * Sets addresses one device at a time: each result callback advances setIdIdx and calls this
     * method again, so the next command goes out only after the previous one has reported. The
     * mesh-pair start device is skipped here and handled last by checkMeshPairStop. A
     * needStopSetId raised by handleTimeOut ends the loop at the next step and still keeps the
     * results so far.
     */
    private void setIdWithCheckV2() {
        if (needStopSetId) {
            BltcDebug.DbgLog(TAG, "setIdWithCheckV2, needStopSetId=" + needStopSetId);
            checkMeshPairStop();
            return;
        }

        final UpdateMeshLight updateMeshLight = updateMeshLights.get(setIdIdx);
        if (mMeshPairStartSuccessDevice != null
                && mMeshPairStartSuccessDevice.macAddress != null
                && mMeshPairStartSuccessDevice.macAddress.equals(updateMeshLight.light.macAddress)) {
            final String macTmp = updateMeshLight.light.macAddress;
            BltcDebug.DbgLog(TAG, macTmp + " is mMeshPairStartSuccessDevice, set id later.");
            setIdIdx++;
            // The skipped device is not marked done; the all-done check ignores it instead.
            if (isAllSetIdDoneExceptMeshPaitStartDevice()) {
                checkMeshPairStop();
            } else {
                setIdWithCheckV2();
            }
            return;
        }

        SetDeviceIdRunnable setDeviceIdRunnable =
                new SetDeviceIdRunnable(updateMeshLight.light.meshAddress, updateMeshLight.newId,
                        updateMeshLight.light.macAddress, new SetDeviceIdRunnable.Callback() {
                    @Override
                    public void onSuccess(int newId) {
                        // Success marks the entry confirmed and reports the running count against
                        // the list size, for example 3 of 5.
                        updateMeshLight.isSetIdOk = true;
                        BltcDebug.DbgLog(TAG, "setIdWithCheck," + updateMeshLight.light.macAddress + " setId success," + getSetIdOkCnt());
                        if (mCallback != null) {
                            mCallback.setIdReslut(getSetIdOkCnt(), updateMeshLights.size());
                        }
                        setIdIdx++;
                        markSetIdDone(updateMeshLight.light.macAddress);
                        if (isAllSetIdDoneExceptMeshPaitStartDevice()) {
                            checkMeshPairStop();
                        } else {
                            setIdWithCheckV2();
                        }
                    }

                    @Override
                    public void onFail(int newId) {
                        BltcDebug.DbgLog(TAG, "setIdWithCheck," + updateMeshLight.light.macAddress + " setId fail");
                        // A failed device is still marked done so the loop can finish. setIdDone
                        // later skips it because isSetIdOk stays false.
                        setIdIdx++;
                        markSetIdDone(updateMeshLight.light.macAddress);
                        if (isAllSetIdDoneExceptMeshPaitStartDevice()) {
                            checkMeshPairStop();
                        } else {
                            setIdWithCheckV2();
                        }
                    }
                });
        setDeviceIdRunnable.go();
    }

    /**
     * Ends the mesh-pair session on the start device when one accepted the start command. Success
     * and failure of that stop command both continue to setConnectDeviceId.
     */
    private void checkMeshPairStop() {
        if (mMeshPairStartSuccessDevice == null) {
            BltcDebug.DbgLog(TAG, "checkMeshPairStop, setIdDone 1");
            setConnectDeviceId();
        } else {
            MeshPairStartCmdRunnable meshPairStartCmdRunnable = new MeshPairStartCmdRunnable(false,
                    new MeshPairStartCmdRunnable.ResultCallback() {
                        @Override
                        public void onSuccess(int meshAddr, boolean start) {
                            BltcDebug.DbgLog(TAG, "MeshPair stop success, meshAddr=" + meshAddr + ",start=" + start + ",mac=" + mMeshPairStartSuccessDevice.macAddress);
                            setConnectDeviceId();
                        }

                        @Override
                        public void onFail() {
                            BltcDebug.DbgLog(TAG, "MeshPair stop fail");
                            setConnectDeviceId();
                        }
                    });
            meshPairStartCmdRunnable.go();
        }
    }

    /**
     * Last set-id step, for whichever device is connected now. If it is not among the pending
     * entries, the add finishes at once; otherwise its address is set, and the add finishes
     * whatever the result.
     */
    private void setConnectDeviceId() {
        DeviceInfo connectDeviceInfo = TelinkLightApplication.getApp().getConnectDevice();
        UpdateMeshLight updateMeshLight = getUpdateMeshLightByMac(connectDeviceInfo.macAddress);
        if (updateMeshLight == null || updateMeshLight.light == null) {
            BltcDebug.DbgLog(TAG, "checkMeshPairStop, setIdDone 2");
            setIdDone();
            return;
        }

        SetDeviceIdRunnable setDeviceIdRunnable = new SetDeviceIdRunnable(updateMeshLight.light.meshAddress,
                updateMeshLight.newId, updateMeshLight.light.macAddress, new SetDeviceIdRunnable.Callback() {
            @Override
            public void onSuccess(int newId) {
                updateMeshLight.isSetIdOk = true;
                if (mCallback != null) {
                    mCallback.setIdReslut(getSetIdOkCnt(), updateMeshLights.size());
                }
                BltcDebug.DbgLog(TAG, "setIdWithCheck," + updateMeshLight.light.macAddress + " setId success," + getSetIdOkCnt());
                markSetIdDone(updateMeshLight.light.macAddress);
                BltcDebug.DbgLog(TAG, "checkMeshPairStop, setIdDone 3");
                setIdDone();
            }

            @Override
            public void onFail(int newId) {
                BltcDebug.DbgLog(TAG, "checkMeshPairStop, setIdDone 4");
                markSetIdDone(updateMeshLight.light.macAddress);
                setIdDone();
            }
        });
        setDeviceIdRunnable.go();
    }

    /**
     * Every pending MAC starts as not done. An exception while filling is logged and that entry is
     * left out of the map.
     */
    private void initCheckSetIdDone() {
        BltcDebug.DbgLog(TAG, "initCheckSetIdDone");
        setIdDoneMap.clear();
        for (int idx = 0; idx < updateMeshLights.size(); idx++) {
            try {
                setIdDoneMap.put(updateMeshLights.get(idx).light.macAddress, false);
            } catch (Exception e) {
                BltcDebug.DbgLog(TAG, "initCheckSetIdDone," + e.toString());
            }
        }
    }

    private void markSetIdDone(String macAddress) {
        setIdDoneMap.put(macAddress, true);
    }

    private boolean isSetIdDone(String macAddress) {
        return setIdDoneMap.get(macAddress).booleanValue();
    }

    /**
     * True when every entry except the mesh-pair start device is marked done; with no start
     * device, every entry must be done.
     */
    private boolean isAllSetIdDoneExceptMeshPaitStartDevice() {
        Iterator iterator = setIdDoneMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (mMeshPairStartSuccessDevice != null && mMeshPairStartSuccessDevice.macAddress != null
                    && entry.getKey().equals(mMeshPairStartSuccessDevice.macAddress)) {
                continue;
            }

            if (!((Boolean) entry.getValue()).booleanValue()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only entries that are both marked done and confirmed get their new address and are saved;
     * failed ones are not added. The success branch of stopProcess then runs.
     */
    private void setIdDone() {
        BltcDebug.DbgLog(TAG, "setIdDone");
        for (int idx = 0; idx < updateMeshLights.size(); idx++) {
            UpdateMeshLight updateMeshLight = updateMeshLights.get(idx);
            if (isSetIdDone(updateMeshLight.light.macAddress)
                    && updateMeshLight.isSetIdOk) {
                updateMeshLight.light.meshAddress = updateMeshLight.newId;
                addLight(updateMeshLight.light);
            }
        }

        isAddSuccess = true;
        stopProcess();
    }

    /**
     * Looks only at the first availableCnt entries. It is true when any of them was found by the
     * strange-device search, and that value goes to setMeshInfo as its last argument.
     */
    private boolean isStrangeDeviceExistInUpdateMeshLights() {
        for (int idx = 0; idx < availableCnt && idx < updateMeshLights.size(); idx++) {
            UpdateMeshLight updateMeshLight = updateMeshLights.get(idx);
            if (isStrangeDevice(updateMeshLight.light.macAddress)) {
                return true;
            }
        }

        return false;
    }


    private boolean isStrangeDevice(final String macAddress) {
        for (int i = 0; i < strangeDeviceMacList.size(); i++) {
            if (strangeDeviceMacList.get(i).equals(macAddress)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Saves a paired light. An unknown MAC is stored as a new light. A known MAC keeps its stored
     * record, which loses its groups, scenes, timers and schedule sets, then takes the new
     * address, firmware and type.
     */
    private void addLight(final BltcLight newLight) {
        newLight.updateJoinDate();
        newLight.updateLastOnlineDate();
        // DL_CCT lights get shapeId 9.
        if (newLight.type == BltcLight.LightType.DL_CCT) {
            newLight.shapeId = 9;
        }

        if (!BltcLights.getInstance().isExist(newLight.macAddress)) {
            BltcDebug.DbgLog(TAG, "Add light " + newLight.name + ",meshAddr=" + newLight.meshAddress);
            DatabaseController.getInstance().addLight(newLight, null);
            BltcLights.getInstance().add(newLight);
        } else {
            BltcLight exist = BltcLights.getInstance().getByMacAddress(newLight.macAddress);
            BltcDebug.DbgLog(TAG, "update exist light " + exist.name);

            //移除原来的light
            final DatabaseController databaseController = DatabaseController.getInstance();
            // Groups, scenes and timers are cleared while exist.meshAddress still holds the old
            // address. This must happen before the address is overwritten below, or entries tied
            // to the old address would remain.
            BltcGroups.getInstance().removeMemberFromAllGroup(exist.meshAddress);
            exist.appScenes.clear();
            exist.scenes.clear();

            // remove timer
            BltcTimers timers = BltcTimers.getInstance();
            // Goes in reverse order so that removing an index does not shift timers not yet
            // checked.
            for (int i = timers.size() - 1; i >= 0; i--) {
                if (timers.getTimer(i).targetMeshAddr == exist.meshAddress) {
                    timers.remove(i);
                }
            }

            // schedule sets
            exist.scheduleSets.clear();

            exist.meshAddress = newLight.meshAddress;
            exist.fwVer = newLight.fwVer;
            exist.type = newLight.type;

            // A stored join date is kept; one is set only when missing.
            if (exist.getJoinDate() == null) {
                exist.updateJoinDate();
            }
            exist.updateLastOnlineDate();

            // The record is removed and added again. After the save, lights are reloaded only to
            // log their count.
            databaseController.removeLight(exist);
            databaseController.addLight(exist, new LightHelper.SaveLightsCompleteCallback() {
                @Override
                public void onComplete() {
                    databaseController.loadLights(new LightHelper.LoadLightsCompleteCallback() {
                        @Override
                        public void onComplete(List<BltcLight> lights) {
                            BltcDebug.DbgLog(TAG, "onUpdateCompleted, after database controller addLight, lights.size=" + lights.size());
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the closing commands to all devices, each one twice, 300 ms apart, then notifies at
     * 1200 ms and calls end(). After a finished add, mesh info goes out at 0 and 600 ms,
     * force-to-normal at 300 and 900 ms, and updateMeshEnd is reported. Otherwise, stop-broadcast
     * goes out at 0 and 600 ms, force-to-normal at 300 and 900 ms, and onStopDone is reported.
     */
    private void stopProcess() {
        BltcDebug.DbgLog(TAG, "stopProcess,isAddSuccess=" + isAddSuccess);
        final Runnable forceNormalRunnable = new Runnable() {
            @Override
            public void run() {
                BltcDebug.DbgLog(TAG, "stopProcess,force to normal");
                meshCommand.forceToNormalMesh(BltcMeshCommand.ADDRESS_ALL_DEVICE, 3);
            }
        };

        if (isAddSuccess) {
            final Mesh mesh = mApplication.getMesh();
            // Read once, before the runnables are posted; both mesh-info sends use the same mesh
            // name, password and flag.
            final boolean isChangeOldDevice = isStrangeDeviceExistInUpdateMeshLights();
            final Runnable setMeshInfoRunnable = new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "stopProcess,set meshinfo");
                    meshCommand.setMeshInfo(BltcMeshCommand.ADDRESS_ALL_DEVICE, mesh.name, mesh.password, 3, isChangeOldDevice);
                }
            };

            mHandler.postDelayed(setMeshInfoRunnable, 0);
            mHandler.postDelayed(forceNormalRunnable, CMD_INTERVAL_MS);
            mHandler.postDelayed(setMeshInfoRunnable, CMD_INTERVAL_MS * 2);
            mHandler.postDelayed(forceNormalRunnable, CMD_INTERVAL_MS * 3);

            Runnable noticeEndRunnable = new Runnable() {
                @Override
                public void run() {
                    updateMeshEnd();
                    end();
                }
            };
            mHandler.postDelayed(noticeEndRunnable, 4 * CMD_INTERVAL_MS);
        } else {
            Runnable stopBroadcastRunnable = new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "stopProcess, stop broadcast");
                    meshCommand.stopMeshPairBroadcast(BltcMeshCommand.ADDRESS_ALL_DEVICE, "", 0, 0);
                }
            };

            mHandler.post(stopBroadcastRunnable);
            mHandler.postDelayed(forceNormalRunnable, 1 * CMD_INTERVAL_MS);
            mHandler.postDelayed(stopBroadcastRunnable, 2 * CMD_INTERVAL_MS);
            mHandler.postDelayed(forceNormalRunnable, 3 * CMD_INTERVAL_MS);
            Runnable noticeEndRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onStopDone();
                    }
                    end();
                }
            };
            mHandler.postDelayed(noticeEndRunnable, 4 * CMD_INTERVAL_MS);
        }
    }

    /**
     * Clears the static isStarted flag before telling the caller, so isStarted() already reads
     * false inside updateMeshEnd.
     */
    private void updateMeshEnd() {
        isStarted = false;
        if (null != mCallback) {
            mCallback.updateMeshEnd();
        }
    }

    /**
     * During set-id it only requests a stop. setIdWithCheckV2 sees the request before its next
     * device and turns it into a normal finish that still saves confirmed devices. At any other
     * time it stops at once.
     */
    public void handleTimeOut() {
        BltcDebug.DbgLog(TAG, "handleTimeOut,isSetIdBusy=" + isSetIdBusy);
        if (isSetIdBusy) {
            needStopSetId = true;
        } else {
            stop();
        }
    }

    /**
     * Polls isStopable every 500 ms and calls stop() once it is true. A separate runnable calls
     * stop() again after 26 s. The first stop() that finds isStopable true clears the handler
     * queue, removing whichever of the two is still posted.
     */
    private void waitStopable() {
        BltcDebug.DbgLog(TAG, "waitStopable");
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                BltcDebug.DbgLog(TAG, "waitStopable, timeout");
                stop();
            }
        };

        final int TIME_OUT_MS = TEMP_TO_DEFAULT_TOTAL_TIMEOUT_SEC * 1000;


        Runnable checkStopable = new Runnable() {
            @Override
            public void run() {
                if (isStopable) {
                    BltcDebug.DbgLog(TAG, "waitStopable, now stopable");
                    stop();
                } else {
                    mHandler.postDelayed(this, 500);
                }
            }
        };

        mHandler.postDelayed(checkStopable, 500);
        mHandler.postDelayed(timeoutRunnable, TIME_OUT_MS);
    }

    /**
     * Cancels all pending steps, stops both connection helpers and both searches (detaching the
     * searches' callbacks), empties the pending list, and runs stopProcess. isAddSuccess picks the
     * branch, and start() sets it false, so a stop before setIdDone sends the stop-broadcast
     * commands and reports onStopDone.
     */
    public void stop() {
        if (!isStopable) {
            waitStopable();
            return;
        }

        DeviceInfo connectDeviceInfo = TelinkLightApplication.getApp().getConnectDevice();
        BltcDebug.DbgLog(TAG, "stop(), connectDevice=" + ((connectDeviceInfo == null) ? "null" : connectDeviceInfo.macAddress)
                + ",mMeshPairStartSuccessDevice=" + ((mMeshPairStartSuccessDevice == null) ? "null" : mMeshPairStartSuccessDevice.macAddress));

        // Must come before stopProcess, which posts its own closing commands; clearing the queue
        // afterwards would drop them.
        mHandler.removeCallbacksAndMessages(null);

        if (null != connectToUserMeshHelper) {
            connectToUserMeshHelper.stop();
        }

        if (null != connectToDefaultMeshHelper) {
            connectToDefaultMeshHelper.stop();
        }

        searchStrangerDeviceHelper.setCallback(null);
        searchStrangerDeviceHelper.stop();

        searchNewDeviceHlper.setCallback(null);
        searchNewDeviceHlper.stop();

        BltcDebug.DbgLog(TAG, "stop");
        // Emptied before stopProcess, so the strange-device check in its success branch finds no
        // entries.
        updateMeshLights.clear();
        stopProcess();
        isStarted = false;
    }

    /**
     * Final teardown, called from stopProcess's closing runnable. It drops pending steps and the
     * callback so that later results are not reported, then calls finalize on the user-mesh helper
     * directly, only printing any Throwable it throws.
     */
    public void end() {
        /**
         * 去除
         */
        mHandler.removeCallbacksAndMessages(null);

        // From here on every mCallback null check fails, so no further events reach the caller.
        mCallback = null;

        if (null != connectToUserMeshHelper) {
            try {
                connectToUserMeshHelper.finalize();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * retry search device
     */
    public void restartSearchDevices() {
        // Runs start() again on the same instance, reusing its handler thread, connection helpers
        // and strangeDeviceMacList, which start() does not clear.
        BltcDebug.DbgLog(TAG, "restartSearchDevices");
        start();
    }
}
