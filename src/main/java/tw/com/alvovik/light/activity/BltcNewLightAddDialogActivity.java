/*
 * Adds the lights whose MAC addresses arrive in the launching intent to the app's mesh, working
 * through the list one MAC at a time. For the MAC at mMacListIdx it scans for devices that still
 * use the factory mesh name. When a listed device is seen, it asks the light service to move that
 * device to the app's mesh name and password at a free mesh address. Scan, scan-timeout, status
 * and error events return through performed: a completed update stores the light, a failed update
 * is retried up to a limit, and a separate timer skips lights that stall. MACs already held in
 * StrangeLights are stored directly without a scan, and when the list is exhausted the success
 * count is returned to the caller.
 */
package tw.com.alvovik.light.activity;

import com.telink.bluetooth.light.LightAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.MeshEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.LeUpdateParameters;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcMotionSensors;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcDialogMessage;

/**
 * 新增燈具
 */
public class BltcNewLightAddDialogActivity extends BaseActivity
        implements EventListener<String> {
    private String TAG = getClass().getSimpleName();
    /**
     * Intent extra key under which finishAddLight hands mChangedLightCount back to the caller.
     */
    public static final String resultUpdateSuccessCount = "UPDATE_SUCCESS_COUNT";
    private TelinkLightApplication mApplication;
    /**
     * The three arrays below are sized to this list in onCreate and share its positions, so slot i
     * of each belongs to mMacList.get(i).
     */
    private ArrayList<String> mMacList;  // 掃描得到的燈+選擇要增加的燈mac
    private boolean[] isUpdateing;  // 判斷mac對應的燈是否更新Mesh中
    private int[] timeOutRetryCnt;  // mac對應燈掃描逾時次數
    private int[] updateMeshRetryCnt;  // mac對應燈更新Mesh重試次數
    /**
     * Runs the delayed scan starts and the delayed finish; onDestroy clears it and mHandlerTimeout
     * so no posted step runs after the activity is gone.
     */
    private Handler mHandler = new Handler();
    private Handler mHandlerTimeout = new Handler();  // 在一定時間內會把未完成的燈判斷為失敗而後中止流程
    private DeviceInfo mCurrentDeviceInfo;  // 增加燈時掃描到的裝置訊息
    private TextView mTvProgress;

    /**
     * Created lazily, only when the light-count limit in updateMesh is reached; onDestroy
     * dismisses it if it exists.
     */
    private BltcDialogMessage dialogMessage;

    /**
     * Advances only when a light completes or runs out of retries or timeouts; each read of
     * mMacList through it is preceded by a check against mMacList.size().
     */
    private int mMacListIdx;  // mMacList的index
    private int mChangedLightCount = 0;  // 增加燈成功個數
    /**
     * Keeps a later onStart call from registering the listeners again and restarting the scan from
     * the current index.
     */
    private boolean mFlowStarted = false;  // 新增流程是否已開始
    private StrangeLights strangeLights = StrangeLights.getInstance();  // 存放未紀錄於database的燈
    private BltcLights bltcLights = BltcLights.getInstance();

    /**
     * With a limit of 3, failures seen at counts 0, 1 and 2 each trigger a rescan; the fourth
     * failure sees 3 and moves to the next MAC.
     */
    private static final int UPDATE_MESH_MAX_RETRY_CNT = 3;  // 更新Mesh重試上限值
    private final int UPDATE_MESH_TIME_OUT_MS = 10000;  // 更新Mesh逾時
    /**
     * Compared against timeOutRetryCnt: a value of 1 allows one rescan after the first timeout and
     * skips the light on the second.
     */
    private final int UPDATE_MESH_TIME_OUT_MAX_CNT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //  載入Layout
        setContentView(R.layout.activity_bltc_new_light_add_dialog);
        //  設定點其他區域不退出Activity
        setFinishOnTouchOutside(false);
        //  設定Activity背景透明
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //  從Intent取得需要掃描的mac列表
        mMacList = (ArrayList<String>) getIntent().getExtras().get("MAC_LIST");
        mMacListIdx = 0;
        //  初始化
        isUpdateing = new boolean[mMacList.size()];
        Arrays.fill(isUpdateing, false);
        updateMeshRetryCnt = new int[mMacList.size()];
        Arrays.fill(updateMeshRetryCnt, 0);
        timeOutRetryCnt = new int[mMacList.size()];
        Arrays.fill(updateMeshRetryCnt, 0);

        //  設定Layout元件
        mTvProgress = findViewById(R.id.tv_progress);
        // Progress text is two lines, an added count and a selected count; onUpdateCompleted and
        // finishAddLight rebuild it in the same format.
        String addedTitle = getString(R.string.new_light_added_count) + "0";
        String selectedTitle = getString(R.string.new_light_selected_count) + Integer.toString(mMacList.size());
        mTvProgress.setText(addedTitle + "\n" + selectedTitle);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();  // 不要顯示actionbar
        }
    }

    @Override
    protected void onDestroy() {
        // mApplication is assigned in onStart, which runs before onDestroy.
        mApplication.removeEventListener(this);
        mHandler.removeCallbacksAndMessages(null);
        mHandlerTimeout.removeCallbacksAndMessages(null);
        if (dialogMessage != null) {
            dialogMessage.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mApplication = TelinkLightApplication.getApp();
        mApplication = (TelinkLightApplication) getApplication();
        // Returns early on later onStart calls, so the listeners are registered and the first scan
        // is started only once per activity instance.
        if (mFlowStarted) {
            return;
        }
        mFlowStarted = true;
        // These are the four event types that performed dispatches; they are registered before the
        // first scan so that no result from it is missed.
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);

        // 檢查是否有未記錄於database的燈
        if(mMacListIdx < mMacList.size()) {
            checkAddStrangerLight();
        }
        // 開始掃描第一顆燈
        if(mMacListIdx < mMacList.size())
            startScanWithMac(mMacList.get(mMacListIdx), 0);
    }

    /**
     * 停止目前Mesh掃描開始新的Mesh掃描
     *
     * @param delay
     */
    private void startScan(int delay) {
        // Idle mode is requested before the delayed scan starts. This scan sets no MAC filter,
        // unlike startScanWithMac.
        TelinkLightService.Instance().idleMode(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With no mesh configured, nothing is scanned and no timeout is armed, so the flow
                // stops at this point.
                if (mApplication.isEmptyMesh()) {
                    BltcDebug.DbgLog(TAG, "Mesh is empty");
                    return;
                }
                Mesh mesh = mApplication.getMesh();
                LeScanParameters params = LeScanParameters.create();
                params.setMeshName(mesh.factoryName); // 掃描具有之網路資訊
                params.setOutOfMeshName("kick");
                params.setTimeoutSeconds(10);
                params.setScanMode(true);
                TelinkLightService.Instance().startScan(params);
                BltcDebug.DbgLog(TAG, "Start scan, mesh=" + mesh.factoryName);
                // The update-mesh timer is armed only once the scan has actually started, that is,
                // after the delay.
                startUpdateMeshTimeoutDetect();
            }
        }, delay);

    }

    /**
     * 停止目前Mesh掃描開始新的mac掃描
     *
     * @param delay
     */
    private void startScanWithMac(final String mac, int delay) {
        // Requests idle mode at once; the scan itself runs delay milliseconds later on mHandler,
        // along with the arming of its timeout.
        TelinkLightService.Instance().idleMode(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mApplication.isEmptyMesh()) {
                    BltcDebug.DbgLog(TAG, "Mesh is empty");
                    return;
                }
                Mesh mesh = mApplication.getMesh();
                LeScanParameters params = LeScanParameters.create();
                // Scans for devices still advertising the factory mesh name, since updateMesh
                // moves them from the factory credentials to the app's credentials.
                params.setMeshName(mesh.factoryName);
                params.setOutOfMeshName("kick");
                params.setTimeoutSeconds(10);
                params.setScanMode(true);
                params.setScanMac(mac);
                TelinkLightService.Instance().startScan(params);
                BltcDebug.DbgLog(TAG, "Start scan with mac, mesh=" + mesh.factoryName + ",mMacListIdx=" + mMacListIdx + ",mac=" + mac);
                // Each scan arms a UPDATE_MESH_TIME_OUT_MS timer. It is cleared on update
                // completion, on update failure, on a scan result for an unlisted MAC and on a
                // scan timeout.
                startUpdateMeshTimeoutDetect();
            }
        }, delay);

    }

    @Override
    public void performed(Event<String> event) {
        // The type string chooses the handler, and each cast assumes the event for that type is of
        // the matching event class.
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                this.onLeScan((LeScanEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                this.onLeScanTimeout((LeScanEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_ERROR":
                this.onMeshEventError((MeshEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                this.onDeviceStatusChanged((DeviceEvent) event);
                break;
            default:
                break;
        }
    }

    private void onMeshEventError(MeshEvent event) {
        // Errors are only logged; the flow goes on through the update-mesh timer or the scan
        // timeout.
        BltcDebug.DbgLog(TAG, "Mesh event error");
    }

    private void onDeviceStatusChanged(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();
        // Only update-completed and update-failure statuses move the flow forward; any other
        // status leaves it waiting.
        switch (deviceInfo.status) {
            case LightAdapter.STATUS_UPDATE_MESH_COMPLETED:  // 更新Mesh完成
                BltcDebug.DbgLog(TAG, "STATUS_UPDATE_MESH_COMPLETED, mac=" + deviceInfo.macAddress + ",meshID=" + Integer.toString(deviceInfo.meshAddress));
                // Clears the timer armed for this light before onUpdateCompleted starts the next
                // one, so a stale timeout cannot skip or rescan.
                stopUpdateMeshTimeoutDetect();
                onUpdateCompleted(deviceInfo);
                break;
            case LightAdapter.STATUS_UPDATE_MESH_FAILURE:  // 更新Mesh失敗
                setIsUpdateing(deviceInfo.macAddress, false);

                // 更新Mesh完成失敗, 重新掃描開始
                int i = getUpdateMeshRetryCnt(deviceInfo.macAddress);
                if (i < UPDATE_MESH_MAX_RETRY_CNT) {  // 燈更新Mesh並未達重試上限，重試
                    BltcDebug.DbgLog(TAG, "Update mesh fail,mac=" + deviceInfo.macAddress + ",retry cnt=" + i + ",try again");
                    if(mMacListIdx < mMacList.size()) {
                        setUpdateMeshRetryCnt(deviceInfo.macAddress,i+1);
                        startScanWithMac(mMacList.get(mMacListIdx), 1000);  // 重新搜尋同一個mac裝置
                    }else {
                        BltcDebug.DbgLog(TAG, "Update mesh failure, and mMacList run out");
                        finishAddLight();
                    }
                } else {  // 燈更新Mesh已達重試上限，下一個
                    BltcDebug.DbgLog(TAG, "Update mesh fail,mac=" + deviceInfo.macAddress + ",retry cnt=" + i + ", try next");
                    // The light is given up; the next MAC is checked against StrangeLights before
                    // it is scanned.
                    mMacListIdx++;
                    if(mMacListIdx < mMacList.size()) {
                        checkAddStrangerLight();  // 檢查是否有未記錄於database的燈
                        startScanWithMac(mMacList.get(mMacListIdx), 1000);
                    }else {
                        finishAddLight();
                    }
                }
                // Runs after startScanWithMac has only posted its runnable, and the new timer is
                // armed inside that runnable 1 s later, so this clears only the earlier timer.
                stopUpdateMeshTimeoutDetect();
                break;

            case 41:
                BltcDebug.DbgLog(TAG, "Scan mesh timeout");
                break;

        }
    }

    private void onLeScan(LeScanEvent event) {
        DeviceInfo deviceInfo = event.getArgs();
        BltcDebug.DbgLog(TAG, "onLeScen,MAC=" + deviceInfo.macAddress + ",meshName=" + deviceInfo.meshName);
        // Matches any MAC in the list, not only the current target, so a device found out of order
        // is updated too; its completion still advances mMacListIdx by one.
        if (isExistInMacList(deviceInfo.macAddress)) {  // 若是欲加入的燈
            mCurrentDeviceInfo = deviceInfo;
            updateMesh(deviceInfo);
        } else {  // 若不是欲加入的燈
            if(mMacListIdx < mMacList.size()) {
                // The timer is cleared here because startScanWithMac arms a new one for the fresh
                // scan.
                stopUpdateMeshTimeoutDetect();
                startScanWithMac(mMacList.get(mMacListIdx),0);  // 繼續搜尋目前目標mac
            } else {
                BltcDebug.DbgLog(TAG, "onLeScan, not in mMacList, and no other device need to update mesh");
                finishAddLight();
            }
        }
    }

    /**
     * 取得欲加入mac列表的index
     * @param mac
     * @return
     */
    private int getMacListPosition(String mac) {
        // Linear search that returns the first position whose entry matches under
        // BltcUtil.isMacMatch.
        for (int i = 0 ; i < mMacList.size() ; i++) {
            if (BltcUtil.isMacMatch(mMacList.get(i),mac))
                return i;
        }
        return 0;  // 不應該執行到這
    }

    private boolean checkIsUpdating(String mac){
        int i = getMacListPosition(mac);
        return isUpdateing[i];
    }

    /**
     * The updating flag, like the retry count below, is stored in the slot of the MAC's position
     * in mMacList.
     */
    private void setIsUpdateing(String mac, boolean status){
        int i = getMacListPosition(mac);
        isUpdateing[i] = status;
    }

    private int getUpdateMeshRetryCnt(String mac){
        int i = getMacListPosition(mac);
        return updateMeshRetryCnt[i];
    }

    private void setUpdateMeshRetryCnt(String mac, int cnt){
        int i = getMacListPosition(mac);
        updateMeshRetryCnt[i] = cnt;
    }

    /**
     * 開始偵測燈更新Mesh的狀況
     */
    private void startUpdateMeshTimeoutDetect(){
        // Fires UPDATE_MESH_TIME_OUT_MS (10 s) after arming unless stopUpdateMeshTimeoutDetect
        // removes it first.
        mHandlerTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clamps the index to the last entry once mMacListIdx has passed the end; for
                // example, a list of 3 with index 3 uses slot 2.
                int i = (mMacListIdx < mMacList.size()) ? mMacListIdx : mMacList.size() - 1;
                int cnt = timeOutRetryCnt[i];
                // timeOutRetryCnt is also raised by onLeScanTimeout, so a scan timeout and this
                // timer share the single rescan allowed per light.
                if (cnt < UPDATE_MESH_TIME_OUT_MAX_CNT) {  // 逾時次數未達上限，重新掃描同一顆燈
                    BltcDebug.DbgLog(TAG, "UpdateMesh time out cnt=" + cnt + ", try again");
                    timeOutRetryCnt[i] = cnt+1;
                    startScanWithMac(mMacList.get(i), 1000);

                } else {  // 逾時次數已達上限，跳下一顆
                    // The light is skipped without changing mChangedLightCount, so it is not
                    // counted as added.
                    mMacListIdx++;
                    if(mMacListIdx < mMacList.size()) {  // 跳下一顆後還有燈沒有處理
                        BltcDebug.DbgLog(TAG, "UpdateMesh time out cnt=" + cnt + ", try next");
                        checkAddStrangerLight();  // 檢查是否有未紀錄於database的燈
                        startScanWithMac(mMacList.get(mMacListIdx), 1000);
                    }else{  // 跳下一顆但沒有了
                        BltcDebug.DbgLog(TAG, "UpdateMesh time out, no next, finish");
                        // Removes any timer armed in the meantime so that nothing fires while the
                        // delayed finish is pending.
                        mHandlerTimeout.removeCallbacksAndMessages(null);
                        finishAddLight();
                    }
                }
            }
        }, UPDATE_MESH_TIME_OUT_MS);
    }

    /**
     * 停止偵測燈更新Mesh的狀況
     */
    private void stopUpdateMeshTimeoutDetect(){
        BltcDebug.DbgLog(TAG, "Stop update mesh time out detect, clear handler callbacks");
        mHandlerTimeout.removeCallbacksAndMessages(null);
    }

    private void updateMesh(DeviceInfo deviceInfo) {
        // The address from getFreeMeshAddr is replaced by the stored address when the MAC is
        // already known, so a light added again keeps its address.
        Mesh mesh = mApplication.getMesh();
        int newAddr = getFreeMeshAddr(deviceInfo);
        BltcLight sameMacLight = bltcLights.getByMacAddress(deviceInfo.macAddress);
        if (null != sameMacLight) {
            newAddr = sameMacLight.meshAddress;
        } else if(BltcLights.getInstance().size() >= 128){
            if (dialogMessage == null) {
                dialogMessage = new BltcDialogMessage(this);
            }
            if (dialogMessage.isShowing()) {
                return;
            }
            dialogMessage.setTitle(getString(R.string.title_light_full));
            dialogMessage.setMessage(getString(R.string.message_light_full));
            dialogMessage.setButtonName(getString(R.string.button_confirm));
            dialogMessage.show();
            dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View v) {
                    finishAddLight();
                }
            });
            return;
        }
        LeUpdateParameters params = Parameters.createUpdateParameters();
        // Old credentials are the factory name and password the device uses now, and new ones are
        // the app mesh's; the device changes from the first set to the second.
        params.setOldMeshName(mesh.factoryName);
        params.setOldPassword(mesh.factoryPassword);
        params.setNewMeshName(mesh.name);
        params.setNewPassword(mesh.password);
        // mCurrentDeviceInfo is the same object onLeScan passed in, so the chosen address travels
        // in the update list and comes back in the completion event.
        mCurrentDeviceInfo.meshAddress = newAddr;
        params.setUpdateDeviceList(mCurrentDeviceInfo);
        TelinkLightService.Instance().updateMesh(params);
        setIsUpdateing(mCurrentDeviceInfo.macAddress, true);
        BltcDebug.DbgLog(TAG, "addDevice, mesh=" + mesh.name + ",MAC=" + mCurrentDeviceInfo.macAddress + ",meshAddr=" + Integer.toString(mCurrentDeviceInfo.meshAddress));
    }

    private int getFreeMeshAddr(DeviceInfo deviceInfo) {
        this.mApplication.getMesh();
        // Keeps the advertised address if it lies in 1 to 250 and is free in both BltcLights and
        // strangeLights; otherwise the lowest free address is taken. For example, if advertised
        // address 5 is taken and 1 to 3 are used, the result is 4.
        int meshAddr = deviceInfo.meshAddress; //第一個可用的新燈meshAddress, 此 address 如果可用則直接抓為新地址; 若已被其他燈佔用, 則找到第一個未被佔用的 meshAddress
        BltcDebug.DbgLog(TAG, "getFreeMeshAddr, default meshAddress=" + deviceInfo.meshAddress + ",MAC=" + deviceInfo.macAddress);

        // productUUID 為 25 的裝置沿用原本的 meshAddress
        if (deviceInfo.productUUID == 25) {
            return meshAddr;

        } else {
            // 檢查 meshAddr 是否可用
            if (meshAddr > 0 && meshAddr <= 0xfa) { // 1 <= meshAddr <= 250
                // Both collections are checked, so an address held by a light not yet in the
                // database is not given out again.
                if (!BltcLights.getInstance().isExist(meshAddr) && !this.strangeLights.isExist(meshAddr)) {
                    //使用原始產生的
                    BltcDebug.DbgLog(TAG, "getFreeMeshAddr, Default mesh address " + meshAddr + " is free to use");
                    return meshAddr;
                } else {
                    BltcLight existLight = BltcLights.getInstance().getByMeshAddress(meshAddr);
                    BltcDebug.DbgLog(TAG, "getFreeMeshAddr, " + meshAddr + " is exist, name=" + (existLight != null ? existLight.name : null));
                }
            } else {
                BltcDebug.DbgLog(TAG, "getFreeMeshAddr, out of usable meshAddress range");
            }
            // 預設 meshAddress 不可用, 找第一個未被佔用的
            for (meshAddr = 1; meshAddr <= 0xfa; meshAddr++) {
                if (!BltcLights.getInstance().isExist(meshAddr) && !this.strangeLights.isExist(meshAddr)) {
                    BltcDebug.DbgLog(TAG, "getFreeMeshAddr, allocate meshAddress " + Integer.toString(meshAddr));
                    return meshAddr;
                }
            }
            // 全部都在使用中....
        }
        return meshAddr;
    }

    private boolean isExistInMacList(String mac) {
        // True as soon as any listed MAC matches under BltcUtil.isMacMatch.
        for(String tmpMac : mMacList) {
            if (BltcUtil.isMacMatch(tmpMac,mac))
                return true;
        }
        return false;
    }

    private void onLeScanTimeout(LeScanEvent event) {
        BltcDebug.DbgLog(TAG, "onLeScenTimeout");
        // Checks in order: all lights done, index past the end, first timeout for the current MAC,
        // otherwise skip it. For example, index 0 timing out twice first rescans with its count at
        // 1 and then moves on to index 1.
        stopUpdateMeshTimeoutDetect();
        // 正常來說, 應該不會進來, 上面就處理完了.
        if (mChangedLightCount >= mMacList.size()) {
            BltcDebug.DbgLog(TAG, "LeScan time out, total " + Integer.toString(mMacList.size()) + "lights add complete");
            finishAddLight();
        }else if (mMacListIdx >= mMacList.size()) {  //mMacList全部處理完，理論上不會發生(上面應該就結束)
            BltcDebug.DbgLog(TAG, "LeScan time out, mMacList all tried");
            finishAddLight();
        }else if (timeOutRetryCnt[mMacListIdx] < 1)
        {
            BltcDebug.DbgLog(TAG, "LeScan time out, start scan again, mMacList[" + mMacListIdx + "]=" + mMacList.get(mMacListIdx));
            // The same counter the update-mesh timer reads, so this retry uses up the timer's one
            // rescan as well.
            timeOutRetryCnt[mMacListIdx]++;
            startScanWithMac(mMacList.get(mMacListIdx), 0);  // 再嘗試掃描一次相同的mac
        }else {
            mMacListIdx++;
            if (mMacListIdx >= mMacList.size()) {  //mMacList已經試完，結束
                BltcDebug.DbgLog(TAG, "LeScan time out, no next");
                finishAddLight();
            }else
            {
                BltcDebug.DbgLog(TAG, "LeScan time out, start scan next, mMacList[" + mMacListIdx + "]=" + mMacList.get(mMacListIdx));
                checkAddStrangerLight();
                startScanWithMac(mMacList.get(mMacListIdx), 0);  // 掃描下一個mac
            }
        }
    }

    private void onUpdateCompleted(DeviceInfo deviceInfo){
        // 將更新Mesh完成的燈存入app的資料庫
        if (!bltcLights.isExist(deviceInfo.macAddress)) {
            BltcLight light = new BltcLight();
            light.macAddress = deviceInfo.macAddress;
            light.meshAddress = deviceInfo.meshAddress;
            light.fwVer = deviceInfo.firmwareRevision;
            light.type = bltcLights.getLightType(deviceInfo.productUUID);
            // Masking with 0xFF keeps the OTA code in 0 to 255.
            light.otaCode = BltcUtil.getOtaCodeFromAdvertise(deviceInfo.scanRecord) & 0xFF;
            light.chipType = BltcUtil.getChipTypeFromAdvertise(deviceInfo.scanRecord);
            light.sType = BltcUtil.getSTypeFromAdvertise(deviceInfo.scanRecord);
            light.updateJoinDate();
            light.updateLastOnlineDate();
            if (light.type == BltcLight.LightType.DL_CCT) {
                light.shapeId = 9;
            }

            String deviceName = BltcLights.getInstance().getDefaultName(light);
            String tempName  = deviceName;
            int cnt = 0;
            // Appends -1, -2 and so on until the name is unused; if the default name and its -1
            // form both exist, the light gets the -2 form.
            while (bltcLights.isNameExist(tempName)) {
                cnt ++;
                tempName = deviceName + "-" + cnt;
            }
            deviceName = tempName;

            light.name = deviceName;

            bltcLights.add(light);
            // The default night scene is attached before the light is written to the database.
            BltcSceneController.appendDefaultNightScene(light);

            DatabaseController.getInstance().addLight(light, null);

            BltcDebug.DbgLog(TAG, "Update mesh completed, macAddress=" + light.macAddress + ",meshAddress=" + Integer.toString(light.meshAddress));

            // Motion and Adapter0_10V_Microwave types are also registered as a BltcMotionSensor
            // under the same mesh address.
            if (light.type == BltcLight.LightType.Motion
                    || light.type == BltcLight.LightType.Adapter0_10V_Microwave) {
                BltcMotionSensor motionSensor = new BltcMotionSensor();
                motionSensor.meshAddress = light.meshAddress;
                BltcMotionSensors.getInstance().add(motionSensor);
            }

        } else {
            BltcDebug.DbgLog(TAG, "onUpdateCompleted, macAddress "+ deviceInfo.macAddress +" exist in mDevice list");
            // 已存在的燈: 清除原有的群組、場景及排程, 更新資訊後從資料庫刪除再重新加入
            BltcLight light = BltcLights.getInstance().getByMacAddress(deviceInfo.macAddress);
            DatabaseController dbCtrl = DatabaseController.getInstance();
            // Groups, scenes, timers and schedules are cleared while light.meshAddress still holds
            // the old value, because timer and group removal match on it; the new address is
            // written only afterwards.
            BltcGroups.getInstance().removeMemberFromAllGroup(light.meshAddress);

            light.appScenes.clear(); // APP場景清除
            light.scenes.clear();

            BltcTimers timers = BltcTimers.getInstance();
            // Walks backwards so that remove(i) does not shift entries that have not been visited
            // yet.
            for (int i = timers.size() - 1; i >= 0; i--) { // timer 場景清除
                if (timers.getTimer(i).targetMeshAddr == light.meshAddress) {
                    timers.remove(i);
                }
            }
            light.scheduleSets.clear();

            light.meshAddress = deviceInfo.meshAddress;
            light.fwVer = deviceInfo.firmwareRevision;
            light.type = bltcLights.getLightType(deviceInfo.productUUID);
            // Advertising-derived fields are refreshed only when a scan record is present;
            // otherwise the stored values are kept.
            if (deviceInfo.scanRecord.length > 0) {
                light.otaCode = BltcUtil.getOtaCodeFromAdvertise(deviceInfo.scanRecord) & 0xFF;
                light.chipType = BltcUtil.getChipTypeFromAdvertise(deviceInfo.scanRecord);
                light.sType = BltcUtil.getSTypeFromAdvertise(deviceInfo.scanRecord);
            }
            light.updateJoinDate();
            light.updateLastOnlineDate();
            // The row is removed and then added again; once the save completes, the lights are
            // reloaded only so the database contents can be logged.
            dbCtrl.removeLight(light);
            dbCtrl.addLight(light, new LightHelper.SaveLightsCompleteCallback() {
                @Override
                public void onComplete() {
                    dbCtrl.loadLights(new LightHelper.LoadLightsCompleteCallback() {
                        @Override
                        public void onComplete(List<BltcLight> lights) {
                            BltcDebug.DbgLog(TAG, "onUpdateCompleted, after database controller addLight, lights.size=" + lights.size());
                            for (int i = 0 ; i < lights.size() ; i++) {
                                BltcDebug.DbgLog(TAG, lights.get(i).name + ":" + lights.get(i).meshAddress + ",mac=" +lights.get(i).macAddress);
                            }
                        }
                    });
                }
            });
        }

        // Both branches count as one success. For example, with 3 selected the third success
        // reaches 3 and finishes, and otherwise the next MAC is checked and scanned.
        mChangedLightCount++;
        String addedTitle = getString(R.string.new_light_added_count) + Integer.toString(mChangedLightCount);
        String selectedTitle = getString(R.string.new_light_selected_count) + Integer.toString(mMacList.size());
        mTvProgress.setText(addedTitle + "\n" + selectedTitle);
        if (mChangedLightCount >= mMacList.size()) {
            finishAddLight();
        } else {
            mMacListIdx++;
            if (mMacListIdx < mMacList.size()) {
                checkAddStrangerLight();
                startScanWithMac(mMacList.get(mMacListIdx),0);
            } else {
                finishAddLight();
            }
        }
    }

    private void finishAddLight() {
        // The final count is shown for 2 s before the result is returned.
        BltcDebug.DbgLog(TAG, "Add new lights finish, changed lights count=" + Integer.toString(mChangedLightCount));
        String addedTitle = getString(R.string.new_light_added_count) + Integer.toString(mChangedLightCount);
        String selectedTitle = getString(R.string.new_light_selected_count) + Integer.toString(mMacList.size());
        mTvProgress.setText(addedTitle + "\n" + selectedTitle);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The count is put into the launching intent, which is returned with result code
                // 100 as the result data.
                getIntent().putExtra(resultUpdateSuccessCount, mChangedLightCount);
                BltcNewLightAddDialogActivity.this.setResult(100, getIntent());
                finish();
            }
        }, 2000);
    }

    /**
     * 從StrangeLights取得目前等待新增的mac對應的燈，加入BltcLights
     */
    private void checkAddStrangerLight() {
        // Needs mMacListIdx below mMacList.size(), which every caller checks. A match is removed
        // from StrangeLights and completed with only its mesh address, MAC and type code, without
        // a scan.
        String mac = mMacList.get(mMacListIdx);
        if(strangeLights.isExist(mac)) {
            BltcLight strangeLight = strangeLights.getByMacAddress(mac);
            strangeLights.remove(strangeLight);
            DeviceInfo strangeDeviceInfo = new DeviceInfo();
            strangeDeviceInfo.meshAddress = strangeLight.meshAddress;
            strangeDeviceInfo.macAddress = strangeLight.macAddress;
            strangeDeviceInfo.productUUID = strangeLight.type.getTypeCode();
            // onUpdateCompleted advances the index and calls back into this method, so consecutive
            // MACs found in StrangeLights are completed in one chain before the next scan.
            onUpdateCompleted(strangeDeviceInfo);
        }
    }
}
