/*
 * Logs in to an existing mesh by name and password, finds which devices on it are not yet in
 * BltcLights, reads each one's MAC address, firmware version and group membership, then saves
 * every known light and group to the database. start() registers event listeners and arms a login
 * time-out. The first login event stops that time-out and starts a status query addressed to all
 * devices. Status replies and online-status notifications both fill syncLights, and the query
 * phase ends once replies have stopped twice in a row for queryStatusTimeOutSecond. Syncing then
 * walks syncLights with syncLightCnt as a shared cursor, chaining MAC, firmware and group commands
 * through MeshCmdQueue, and each success or failure path ends in syncNextLight. Reaching the end
 * of the list, or the login time-out, calls stop(), which detaches the listeners, clears pending
 * handler callbacks and drops the reporter.
 */
package tw.com.alvovik.light.MeshCommand;

import com.telink.bluetooth.light.LightAdapter;
import android.os.Handler;
import android.util.Log;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Lights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcUtil;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

public class SyncExistMesh implements EventListener<String>
{
    private String TAG = this.getClass().getSimpleName();
    private TelinkLightApplication mApplication;
    private Mesh mMesh;
    /**
     * Receives progress for one sync run; stop() sets the reporter to null, and every call site
     * checks for null, so nothing is reported after completion or a login time-out.
     */
    public interface ProgressReporter {
        void onCompleted();
        void onError(final String message);
        void onProgress(final String message);
    }
    private ProgressReporter mProgressReporter;

    /**
     * Created without a Looper argument, so it binds to the thread that constructs this object;
     * the login and query time-outs and the post-login step all run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Cleared on the first login only, so a later login (a reconnect) resends the time but does
     * not restart discovery.
     */
    private boolean isFirstLogIn = true;

    // light waiting to be synced
    private class SyncLight{
        ArrayList<Integer> groupAddrTable;
        String macAddress;
        BltcLight.LightType type;
        int meshAddress;

        public SyncLight(int meshAddr) {
            meshAddress = meshAddr;
        }
    }
    /**
     * Shared singletons: new lights are added to bltcLights during sync, and the final save writes
     * every entry of bltcLights and bltcGroups.
     */
    private BltcMeshCommand meshCommand= BltcMeshCommand.getInstance();
    private BltcLights bltcLights = BltcLights.getInstance();
    private BltcGroups bltcGroups = BltcGroups.getInstance();

    /**
     * Multiplied by 1000 where it is posted, so the login time-out is 20 * 1000 = 20000 ms.
     */
    private final int TIME_OUT_LOG_IN = 20;// second

    /**
     * constructor
     * @param mesh mesh to log in to (name and password)
     */
    public SyncExistMesh(Mesh mesh) {

        mMesh = mesh;
    }

    public void setProgressReporter(ProgressReporter reporter)    {
        mProgressReporter = reporter;
    }

    /**
     * start sync mesh
     */
    public void start() {

        DbgLog(TAG, "start, syncLightCnt=" + syncLightCnt);

        // Listeners are registered before the timer is armed, so a login that arrives quickly
        // still removes the time-out.
        startAutoConnect();
        mHandler.postDelayed(runnableLogInTimeOut, TIME_OUT_LOG_IN * 1000);

    }

    /**
     * Log in time-out timer
     */
    private Runnable runnableLogInTimeOut = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Log in time-out");

            // Reached only if no STATUS_LOGIN event removed this runnable within TIME_OUT_LOG_IN
            // seconds.
            if (mProgressReporter != null) {
                mProgressReporter.onError(BltcUtil.getStringResource(R.string.message_not_found_device));
            }
            // Leaves auto connect, so that the next attempt sets up its own mesh (see autoConnect).
            TelinkLightService.Instance().idleMode(true);
            // stop() also removes every pending handler callback, so no query or sync step can run
            // after this.
            stop();
        }
    };


    /**
     * start auto connect
     */
    private void startAutoConnect() {
        DbgLog(TAG, "startAutoConnect");

        // mApplication is first set here rather than in the constructor; stop() uses it, and
        // stop() is reached only after start() has run.
        mApplication = TelinkLightApplication.getApp();

        // Six event types are registered, but performed() acts only on online status, status
        // changed and service connected; the rest are received and ignored.
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        mApplication.addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE",this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE",this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ERROR",this);

        autoConnect();
    }

    private void autoConnect() {

        if(TelinkLightService.Instance()!= null)
        {
            // When the service reports mode 8 the login setup is skipped and only the notify
            // refresh below is configured.
            if(TelinkLightService.Instance().getMode() != 8){
                // An empty mesh returns before any connect or refresh setup.
                if(mApplication.isEmptyMesh()){
                    Log.d(TAG, "Empty mesh");
                    return;
                }

                // The light list is cleared and the mesh applied to the application before the
                // connect parameters are built from the same mesh name and password.
                Lights.getInstance().clear();

                if(mApplication!=null)
                {
                    mApplication.setupMesh(mMesh);
                }

                LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
                connectParams.setMeshName(mMesh.name);
                connectParams.setPassword(mMesh.password);
                connectParams.autoEnableNotification(true);

                // connect
                TelinkLightService.Instance().autoConnect(connectParams);
                if (mProgressReporter != null)
                    mProgressReporter.onProgress("嘗試登入已存在的mesh網路");
            }

            // Asks connected devices to refresh their notifications twice, 1000 ms apart; this
            // runs on every call except the empty-mesh return, including each repeat triggered by
            // EVENT_SERVICE_CONNECTED.
            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
            refreshNotifyParams.setRefreshRepeatCount(2);
            refreshNotifyParams.setRefreshInterval(1000);

            // auto refresh notify parameter
            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }


    /**
     * Dispatches by event type string; types not listed fall through without action.
     */
    @Override
    public void performed(Event<String> event) {

        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                this.onOnlineStatusNotify((NotificationEvent)event);
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                this.onDeviceStatusChanged((DeviceEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
                Log.d(TAG, "SERVIC_CONNECTED");
		        // Retries the connect once the light service is connected, so a start() that ran
		        // before the service existed still gets a login attempt.
		        this.autoConnect();
                break;
        }
    }

    /**
     * Device status notification
     */
    private void onDeviceStatusChanged(DeviceEvent event) {

        DeviceInfo mDeviceInfo = event.getArgs();

        Log.d(TAG, "onDeviceStatusChanged,mesh addr=" + mDeviceInfo.meshAddress + ",MAC=" + mDeviceInfo.macAddress +
                ",status=" + mDeviceInfo.status);


        // Only STATUS_LOGIN changes state; connecting and logout are just logged.
        switch (mDeviceInfo.status) {
            // connecting
            case LightAdapter.STATUS_CONNECTING:
                Log.d(TAG, "Mesh connecting");
                break;

            // logged in
            case LightAdapter.STATUS_LOGIN:
                // remove time out check
                mHandler.removeCallbacks(runnableLogInTimeOut);
                // start query lights
                mHandler.postDelayed(new Runnable() {
                    // Runs 200 ms after a login on the handler thread; the time is sent to all
                    // devices at every login, while discovery starts only once.
                    @Override
                    public void run() {
                        // set time parameter to mesh
                        meshCommand.setTime(BltcMeshCommand.ADDRESS_ALL_DEVICE, false);

                        if (isFirstLogIn) {
                            isFirstLogIn = false;

                            // collect the lights to sync
                            queryAllLightTrycnt = 0;
                            // The retry count is reset first so the query gets its full
                            // queryAllLightMaxCnt rounds.
                            queryAllLight();

                            if (mProgressReporter != null)
                                mProgressReporter.onProgress("登入成功,收集需同步資料的燈");
                        }
                    }
                }, 200);
                break;

            // logged out
            case LightAdapter.STATUS_LOGOUT:
                Log.d(TAG, "Mesh disconnect");
                break;

            default:
                break;
        }
    }
    /**
     * Online status notification
     */
    private synchronized void onOnlineStatusNotify(NotificationEvent event) {

        // event.parse() is cast to a list of device notification infos; a null or empty result
        // means nothing to add.
        List<OnlineStatusNotificationParser.DeviceNotificationInfo> notificationInfoList = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) event.parse();

        if (notificationInfoList == null || notificationInfoList.size() <= 0)
            return;

        int mesh;
        int brightness;
        for (OnlineStatusNotificationParser.DeviceNotificationInfo notificationInfo : notificationInfoList) {
            mesh = notificationInfo.meshAddress;
            brightness = notificationInfo.brightness;
            // check exist in syncLights or BltcLights
            if (isExistInSyncLights(mesh) || bltcLights.getByMeshAddress(mesh) != null)
                continue;

            // Offline devices are skipped; online unknown ones are queued. This listener stays
            // registered until stop(), so a device reported after the query phase is still synced
            // if it is queued before the cursor passes the end of syncLights.
            if (notificationInfo.connectionStatus == ConnectionStatus.OFFLINE) {
                DbgLog(TAG, "onOnlineStatusNotify, OFFLINE, no need sync, meshAddress=" + mesh + ", syncLights.size=" + syncLights.size());
            }
            else {
                DbgLog(TAG, "onOnlineStatusNotify,add " + mesh + " to syncLights, syncLights.size=" + syncLights.size());
                DbgLog(TAG, "onOnlineStatusNotify,syncLightCnt=" + syncLightCnt);

                addToSyncLights(mesh);
            }
        }
    }


    /**
     * Counts query time-outs; with queryAllLightMaxCnt at 2 the status query is sent twice before
     * syncing begins.
     */
    private int queryAllLightTrycnt = 0;
    private final int queryAllLightMaxCnt = 2;
    /**
     * Set once when querying ends; after that, status replies no longer re-arm the query time-out.
     */
    private boolean isQueryDone = false;
    /**
     * Holds each discovered address once, in discovery order, which is also the order in which
     * lights are synced.
     */
    ArrayList<SyncLight> syncLights = new ArrayList<>();
    /**
     * query all lights
     */
    private void queryAllLight() {
        // Sends a status query addressed to 0xFFFF and listens for the replies, each of which
        // reaches queryStatusListener.
        meshCommand.queryStatus(0xFFFF);
        meshCommand.addQueryStatusListener(queryStatusListener);

        // add time-out-check
        mHandler.postDelayed(runnableQueryStatusTimeOut, queryStatusTimeOutSecond * 1000);
    }
    // query status time-out check
    private Runnable runnableQueryStatusTimeOut = new Runnable() {
        @Override
        public void run() {
            // Trace with a max of 2: the first time-out makes the count 1, which is below 2, so
            // the query is sent again; the second makes it 2, so the query phase ends and syncing
            // starts.
            queryAllLightTrycnt++;
            Log.d(TAG, "Query all mDevice status time out,Max cnt=" + queryAllLightMaxCnt + ",try cnt=" + queryAllLightTrycnt);

            if (queryAllLightTrycnt < queryAllLightMaxCnt) {
                Log.d(TAG, "Query all mDevice going, syncLightCnt=" + syncLightCnt);
                queryAllLight();
            } else {
                DbgLog(TAG, "Query all mDevice done, start sync, syncLightCnt=" + syncLightCnt);
                isQueryDone = true;
                startSync();
            }
        }
    };
    /**
     * Three seconds of silence ends one query round.
     */
    private int queryStatusTimeOutSecond = 3;// second


    private BltcMeshCommand.QueryStatusListener queryStatusListener = new BltcMeshCommand.QueryStatusListener() {
        @Override
        public void onReceivedStatus(int meshAddr, int color, int ct, int cycleTime, byte mode, int lum, byte workingMode) {
            Log.d(TAG, "queryStatusListener start, syncLightCnt=" + syncLightCnt + ",queryStatusListener=" + queryStatusListener.toString());

            // The time-out is re-armed on every reply during the query phase, so that phase only
            // ends once the mesh has been silent for queryStatusTimeOutSecond.
            if (!isQueryDone) {
                // reset time out count
                mHandler.removeCallbacks(runnableQueryStatusTimeOut);
                mHandler.postDelayed(runnableQueryStatusTimeOut, queryStatusTimeOutSecond * 1000);
            }

            // Known lights only have their status refreshed; this also happens after the query
            // phase, because the listener is removed only in stop().
            BltcLight mDevice = bltcLights.getByMeshAddress(meshAddr);
            if (mDevice != null) {
                // update mDevice
                mDevice.updateStatus(color, ct, cycleTime, mode, lum, workingMode);
                return;
            }

            if (isExistInSyncLights(meshAddr))
                return;

            Log.d(TAG, "queryStatusListener end, syncLightCnt=" + syncLightCnt + ",queryStatusListener=" + queryStatusListener.toString());
            // Unknown addresses that are not queued yet are appended for syncing.
            addToSyncLights(meshAddr);
        }
    };

    /**
     * add to sync list
     */
    private void addToSyncLights(int meshAddress) {
        DbgLog(TAG, "addToSyncLights start, syncLightCnt=" + syncLightCnt);
        // Addresses can come from both status replies and online notifications; this check keeps
        // each address in syncLights only once.
        if (isExistInSyncLights(meshAddress)) {
            DbgLog(TAG, "addToSyncLights, " + meshAddress + " is exist in syncLights");
            return;
        }


        syncLights.add(new SyncLight(meshAddress));
        Log.d(TAG, "addToSyncLights,add " + meshAddress + " to syncLights, syncLights.size=" + syncLights.size());
        // Reports the running total of lights found so far.
        if (mProgressReporter != null)
            mProgressReporter.onProgress("收集需同步資料的燈,共" + syncLights.size() + "顆燈");
        DbgLog(TAG, "addToSyncLights end, syncLightCnt=" + syncLightCnt);
    }

    /**
     * check exist in sync lights by address
     *
     * @return if exist, return true, else false
     */
    private boolean isExistInSyncLights(int meshAddr) {
        if (syncLights.size() == 0) {
            return false;
        }

        // Linear scan from the end, skipping null entries; returns true on the first matching mesh
        // address.
        for (int i = syncLights.size() - 1; i >= 0; --i) {
            SyncLight light = syncLights.get(i);

            if (light != null && light.meshAddress == meshAddr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a log line of queued addresses; for addresses 1 and 2 it returns "dump
     * syncLights,1,2".
     */
    private String dumpSyncLights() {
        StringBuilder builder = new StringBuilder();
        builder.append("dump syncLights");

        for (SyncLight light : syncLights) {
            builder.append("," + light.meshAddress);
        }
        return builder.toString();
    }

    /**
     * Cursor into syncLights; it is advanced only by syncNextLight, so the light it points to is
     * the one currently being synced.
     */
    private int syncLightCnt = 0;
    /**
     * Each light's chain ends at its first failure, so a light adds at most one to failCnt.
     */
    private int failCnt = 0;
    /**
     * start sync action
     */
    private void startSync() {
        // Trace with three queued lights: cursors 0, 1 and 2 each start a MAC read; after the
        // third syncNextLight the cursor is 3, which is not below 3, so saving starts. With no
        // lights found, saving starts as soon as querying ends.
        if (syncLightCnt >= syncLights.size()) {
            // save to database


            DbgLog(TAG, "startSync, BltcLights, size=" + bltcLights.size() + ",BltcGroups, size=" + bltcGroups.size());
            DatabaseController dbController = DatabaseController.getInstance();


            // Saves every light in bltcLights, including ones that were known before this sync,
            // and then every group.
            for (int i = 0; i < bltcLights.size(); i++) {
                BltcLight light = bltcLights.get(i);
                if (light != null)
                    dbController.addLight(light, null);
                else
                    Log.d(TAG, "abnormal, mDevice is null");
            }

            for (int i = 0; i < bltcGroups.size(); i++) {
                BltcGroup group = bltcGroups.get(i);
                if (group != null)
                    dbController.saveGroup(group, null);
                else
                    Log.d(TAG, "abnormal, group is null");
            }

            if (mProgressReporter != null)
                mProgressReporter.onCompleted();

            // Called after onCompleted so that the reporter is still set when completion is
            // reported.
            stop();
        }
        else {
            // start get mac
            SyncLight syncLight = syncLights.get(syncLightCnt);
            // The MAC read is asynchronous; its result arrives in getMacDoneCallBack, which
            // continues the chain for this light.
            GetMacRunnable getMacRunnable = new GetMacRunnable(syncLight.meshAddress, getMacDoneCallBack);

            MeshCmdQueue cmdQueue = MeshCmdQueue.getInstance();
            cmdQueue.Offer(getMacRunnable);

            if (mProgressReporter != null)
                mProgressReporter.onProgress("同步第" + (syncLightCnt+1) + "顆燈,失敗" + failCnt + "顆燈");

            DbgLog(TAG, "startSync,syncLightCnt=" + syncLightCnt + ",failCnt=" + failCnt + ",meshAdr=" + syncLight.meshAddress);
        }
    }


    /**
     * start get mDevice's fw
     */
    private void getFw(int meshAddr) {
        // start get fw
        GetFwVerRunnable getFwVerRunnable = new GetFwVerRunnable(meshAddr, getFwVerCallback);

        // Queued like the MAC read; the result arrives in getFwVerCallback.
        MeshCmdQueue cmdQueue = MeshCmdQueue.getInstance();
        cmdQueue.Offer(getFwVerRunnable);
    }
    private GetMacRunnable.GetMacDoneCallBack getMacDoneCallBack = new GetMacRunnable.GetMacDoneCallBack() {
        @Override
        public void getMacSuccess(int deviceAddr, String mac, BltcLight.LightType type, BltcLight.SType sType) {
            // A new BltcLight is built from the MAC reply before checking whether that MAC is
            // already known.
            BltcLight mDevice = new BltcLight();
            mDevice.meshAddress = deviceAddr;
            mDevice.macAddress = mac;
            mDevice.type = type;
            mDevice.sType = sType;

            // find an unused name: default, default-1, default-2, ...
            String defaultName = bltcLights.getDefaultName(mDevice);
            // Example: if "X" and "X-1" already exist, the loop tries "X-1" and then "X-2", and
            // the light is named "X-2".
            int cnt = 0;
            String name = defaultName;
            while (bltcLights.isNameExist(name)) {
                cnt++;
                name = defaultName + "-" + cnt;
            }
            mDevice.name = name;


            // DL_CCT lights get shape id 9; other types keep shapeId as constructed.
            if (mDevice.type == BltcLight.LightType.DL_CCT) {
                mDevice.shapeId = 9;
            }

            DbgLog(TAG, "getMacSuccess,syncLightCnt=" + syncLightCnt + ". mDevice,meshAdr=" + mDevice.meshAddress + ",name=" + mDevice.name + ",mac=" + mDevice.macAddress);

            // A MAC already in bltcLights keeps its existing entry and the new object is dropped,
            // but firmware and groups are still read for this mesh address.
            if (bltcLights.isExist(mac)) {
                DbgLog(TAG, "device exist");
                DbgLog(TAG, dumpSyncLights());
            }
            else {
                DbgLog(TAG, "device add");
                bltcLights.add(mDevice);
            }

            // get fw
            getFw(deviceAddr);
        }

        @Override
        public void getMacFail(int deviceAddr) {
            // continue execute
            failCnt++;
            DbgLog(TAG, "getMacFail,deviceAddr=" + deviceAddr + ",syncLightCnt=" + syncLightCnt + ",failCnt=" + failCnt);
            syncNextLight();
        }
    };


    private GetFwVerRunnable.GetFwVerCallback getFwVerCallback = new GetFwVerRunnable.GetFwVerCallback() {
        @Override
        public void onSuccessed(int deviceAddr, String fwVer, int chipType, int otaCode) {
            // retrieve mDevice in bltcLights, and set chipType, fw
            DbgLog(TAG, "GetFw success deviceAddr=" + deviceAddr);
            // Looked up by mesh address, so the firmware reaches whichever BltcLight holds that
            // address; if none is found the chain still continues, and checkSyncGroup then moves
            // to the next light.
            BltcLight mDevice = bltcLights.getByMeshAddress(deviceAddr);
            if (mDevice != null) {
                mDevice.fwVer = fwVer;
                mDevice.chipType = chipType;
                mDevice.otaCode = otaCode;
            }
            else
            {
                DbgLog(TAG, deviceAddr + ", not exist in BltcLights");
            }

            // check if group able
            checkSyncGroup(deviceAddr);
        }

        @Override
        public void onFail(int deviceAddr) {
            // continue execute
            failCnt++;
            DbgLog(TAG, "getFwFail,deviceAddr=" + deviceAddr + ",syncLightCnt=" + syncLightCnt + ",failCnt=" + failCnt + ",meshAddr=" + deviceAddr);
            syncNextLight();
        }
    };


    /**
     * get mDevice's group
     */
    private void checkSyncGroup(int meshAddr) {
        BltcLight mDevice = bltcLights.getByMeshAddress(meshAddr);

        // Group membership is read only for lights that BltcLights considers group-able; any other
        // light ends its chain here.
        if (mDevice != null && bltcLights.isGroupAble(mDevice)) {
            syncGroup(mDevice);
        }
        else {
            DbgLog(TAG, "Not group able, meshAddr=" + meshAddr + ",bltcLights.size()=" + bltcLights.size());
            syncNextLight();
        }
    }

    /**
     * get mDevice's group (G8)
     */
    private void syncGroup(final BltcLight bltcLight) {
        // A new callback is built per light so that it captures the BltcLight whose groups are
        // being read.
        GetG8Runnable.GetG8DoneCallback getG8DoneCallback = new GetG8Runnable.GetG8DoneCallback() {
            @Override
            public void getG8Success(int deviceAddr, List<Integer> groupAddressList) {
                // Applies the returned group addresses to this light's group settings in
                // bltcGroups.
                bltcGroups.updateGroupSetting(bltcLight, groupAddressList);

                DbgLog(TAG, "getG8Success,meshAddr=" + deviceAddr + ",bltcLights.size()=" + bltcLights.size());
                syncNextLight();
            }

            @Override
            public void getG8Fail(int deviceAddr) {
                // continue execute
                failCnt++;
                DbgLog(TAG, "getG8Fail,syncLightCnt=" + syncLightCnt + ",failCnt=" + failCnt + ",meshAddr=" + deviceAddr);
                syncNextLight();
            }
        };
        GetG8Runnable getG8Runnable = new GetG8Runnable(bltcLight.meshAddress, getG8DoneCallback);

        MeshCmdQueue cmdQueue = MeshCmdQueue.getInstance();
        cmdQueue.Offer(getG8Runnable);
    }

    /**
     * Every success and failure path calls this, so only one light's command chain is in progress
     * at a time and the next one starts only after the current one finishes.
     */
    private void syncNextLight() {
        syncLightCnt++;
        startSync();
    }

    /**
     * stop action
     */
    private void stop() {
            // remove EventListener
        mApplication.removeEventListener(this);
        // remove mHandler callbacks
        mHandler.removeCallbacksAndMessages(null);
        // Detaches the status listener added in queryAllLight, so status replies stop updating
        // BltcLights after the run ends.
        meshCommand.removeQueryStatusListener(queryStatusListener);
        mProgressReporter = null;
        DbgLog(TAG, "stop, remove event listener and mHandler callbacks");

    }

    /**
     * Logs when this object is finalized by the garbage collector.
     */
    @Override
    protected void finalize() throws Throwable {
        DbgLog(TAG, toString() + " finalize");
        super.finalize();
    }
}
