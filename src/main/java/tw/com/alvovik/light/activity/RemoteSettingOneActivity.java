/*
 * Acts as the first remote setup screen for the remote whose mesh address comes in the intent. A
 * left swipe moves forward. If the remote is known and not offline, its firmware version is queued
 * as a mesh query while a busy dialog shows, and otherwise the guide screen opens. A version below
 * "V1.1" offers a direct OTA, and a successful OTA repeats the query. A newer version opens
 * RemoteSettingTwoV2Activity and closes this screen. Back always goes to the light list.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.GetFwVerRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class RemoteSettingOneActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The same key receives the address here and forwards it to the guide and step-two screens.
     */
    public final static String EXTRA_REMOTE_ADDRESS = "BltcRemoteAddress";

    private final String TAG = getClass().getSimpleName();
    private ImageView imageBack,imageEdit;
    private ConstraintLayout layoutContent;

    /**
     * Holds 0 when the intent has no address.
     */
    protected int mRemoteAddr;
    private LiteSwipeDetector swipeDetector;

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            // A left swipe checks whether the remote is reachable before asking it for its
            // firmware version.
            if(isRemoteWakeup()){
                prepareStartSettingTwo();
            }else {
                startRemoteGuide();
            }
        }

        @Override
        public void toRight() {

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_setting_one);

        mRemoteAddr = getIntent().getIntExtra(EXTRA_REMOTE_ADDRESS,0);

        imageBack = (ImageView) findViewById(R.id.imageBack4);
        imageBack.setOnClickListener(this);

        imageEdit = (ImageView) findViewById(R.id.imageEdit2);
        imageEdit.setOnClickListener(this);

        layoutContent = (ConstraintLayout) findViewById(R.id.layoutContent);
        // The listener reads swipeDetector only when a touch arrives, after onCreate has assigned
        // it. The detector's result decides whether the event is consumed.
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeDetector.detectSwipe(event);
            }
        });

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    private boolean isRemoteWakeup(){
        BltcLight light = BltcLights.getInstance().getByMeshAddress(mRemoteAddr);
        // The remote counts as awake only if the light list has it and its status is not OFFLINE,
        // so an unknown address counts as asleep.
        if(light!=null && light.status != ConnectionStatus.OFFLINE){
            return true;
        }
        return false;
    }

    protected void startRemoteGuide(){
        Intent intent = new Intent(this,RemoteGuideActivity.class);
        intent.putExtra(EXTRA_REMOTE_ADDRESS, mRemoteAddr);
        startActivity(intent);
    }

    /**
     * 開始進入remote 設定畫面2 之前需要先詢問remote firmware 版本
     */
    private void prepareStartSettingTwo(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 開始配置之前
                BltcBusyDialog busyDialog = new BltcBusyDialog(RemoteSettingOneActivity.this);
                busyDialog.show();

                // The busy dialog is passed into the success path so it is dismissed there. A
                // failed query dismisses it and falls back to the guide.
                GetFwVerRunnable runnable = new GetFwVerRunnable(mRemoteAddr, new GetFwVerRunnable.GetFwVerCallback() {
                    @Override
                    public void onSuccessed(int mesh_addr, String str_fw_version, int chipType, int crc16) {
                        getFwVerOnSuccess(mesh_addr,str_fw_version,chipType,crc16,busyDialog);
                    }

                    @Override
                    public void onFail(int meshAdrr) {
                        busyDialog.dismiss();
                        // 遠端遙控器取得 firmware version 失敗
                        startRemoteGuide();
                    }
                });
                // The query is queued rather than sent at once, and its result arrives only
                // through the callback.
                MeshCmdQueue.getInstance().Offer(runnable);
            }
        });
    }

    protected void getFwVerOnSuccess(int mesh_addr,String str_fw_version,int chipType,int crc16,BltcBusyDialog busyDialog){
        // A reply for another address is ignored, and the dialog stays up.
        if(mesh_addr != mRemoteAddr){
            return;
        }
        busyDialog.dismiss();
        // String compareTo is lexicographic, so "V1.0" asks for an update while "V1.1" or "V1.2"
        // proceeds.
        if (str_fw_version.compareTo("V1.1") < 0) {
            //遠端遙控器 firmware 版本低於 V1.1 必須 OTA
            showRemoteFwNeedUpdate();
        } else {
            startRemoteSettingTwo();
            // Finishing here keeps back on step two from returning to this screen.
            finish();
        }
    }

    private void showRemoteFwNeedUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BltcDialogMessage dialog = new BltcDialogMessage(RemoteSettingOneActivity.this);
                dialog.setButtonName(getString(R.string.button_confirm));
                dialog.setTitle(getString(R.string.warnning_title));
                dialog.setMessage(getString(R.string.remote_upgrade_fw_request));
                dialog.show();
                // Only the positive button starts the OTA, so dismissing the dialog leaves the
                // user on this screen.
                dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        //開始 Direct Ota
                        startDirectOta();
                    }
                });
            }
        });
    }

    /**
     * Passes the bin file matched to this remote and its MAC address, under request code 6020,
     * which onActivityResult checks.
     */
    private void startDirectOta(){
        Intent intent = new Intent(this,OtaProgressActivity.class);
        BltcLight light = BltcLights.getInstance().getByMeshAddress(mRemoteAddr);

        //檢查該產品所有的binFileData與資料是否一致
        intent.putExtra("Extra bin file data", BinFilesData.getInstance().getMatchBinFile(light));
        intent.putExtra("Extra direct OTA mac address", light.macAddress);
        startActivityForResult(intent, 6020);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case 6020:
                if(resultCode == RESULT_OK){
                    // Remote firmware direct ota ok
                    BltcDebug.DbgLog(TAG,"Remote DirectOTA result ok");
                    // After a successful OTA the version is queried again, so the updated firmware
                    // is checked before moving on. A failed OTA is only logged.
                    prepareStartSettingTwo();
                }else {
                    BltcDebug.DbgLog(TAG,"Remote DirectOTA fail, result code="+resultCode);
                }
                break;
        }
    }

    protected void startRemoteSettingTwo(){
        Intent intent = new Intent(this,RemoteSettingTwoV2Activity.class);
        intent.putExtra(EXTRA_REMOTE_ADDRESS, mRemoteAddr);
        startActivity(intent);

        // The slide animation marks a forward step.
        overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
    }
    @Override
    public void onClick(View v) {
        if(v==imageBack){
            onBackPressed();
        }else if(v==imageEdit){
            startRemoteEdit();
        }
    }

    protected void startRemoteEdit(){
        Intent intent = new Intent(this, RemoteEditActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mRemoteAddr);

        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back never returns to the previous screen but jumps to the light list.
        startBltcGridLightListActivity();
    }

    private void startBltcGridLightListActivity(){
        // The flags clear any screens above an existing light list, and finish drops this screen.
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
