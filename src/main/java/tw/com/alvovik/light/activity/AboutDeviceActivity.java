/*
 * Shows one mesh light's firmware version, type, subtype, chip type, OTA code and MAC, and offers
 * a direct over-the-air update when a matching bin file carries a newer version. The light is
 * picked by the mesh address in the intent. onStart puts a firmware-version query, plus a MAC
 * query when data is missing, on MeshCmdQueue. Their callbacks write into the shared BltcLight and
 * refresh the labels on the UI thread. The update path runs prepareDirectOta, then
 * connectToDevice, then startDirectOta, which launches OtaProgressActivity, with the busy dialog
 * masking each step.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.Parameters;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.GetFwVerRunnable;
import tw.com.alvovik.light.MeshCommand.GetMacRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogInfo;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class AboutDeviceActivity extends BaseActivity {

    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Mesh address read from the intent; it selects the light and filters replies for other
     * addresses in the query callbacks.
     */
    private int mDeviceAddr;
    /**
     * Package-private so OldFwClickListener can read the OTA code; looked up again on every
     * onStart.
     */
    BltcLight mDevice;

    private String strFwVer,strDeviceType,strChipType,strOtaCode;

    private TextView textFwVer,textDeviceType,textStype,textChipType,textOtaCode,textMacAddr;

    private Button buttonUpdate;

    /**
     * Set by checkIsNeedUpdate; startDirectOta refuses to launch the update while it is null.
     */
    private BinFilesData.BinFileData mBinFileData;
    /**
     * Created on first use in connectToDevice and reused afterwards; onDestroy clears its
     * callback.
     */
    private ConnectToSpecificDevice connectToSpecificDevice;

    /**
     * Set to null in onDestroy, which is why every callback checks for null before dismissing it.
     */
    private BltcBusyDialog mBusyDialog;

    private ImageView imageBack;

    /**
     * Set to true by OldFwClickListener just before it calls prepareDirectOta.
     */
    boolean isOtaOldFw = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_device);
        // Defaults to 0 when the extra is missing; if no light has that address, onStart finishes
        // the activity.
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);

        textFwVer = (TextView) findViewById(R.id.textFwVer);
        textDeviceType = (TextView) findViewById(R.id.textDeviceType);
        textStype = (TextView) findViewById(R.id.textStype);
        textChipType = (TextView) findViewById(R.id.textChipType);
        textOtaCode = (TextView) findViewById(R.id.textOtaCode);
        textMacAddr = (TextView) findViewById(R.id.textMacAddr);
        buttonUpdate = (Button) findViewById(R.id.buttonUpdate);
        mBusyDialog = new BltcBusyDialog(this);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        BltcDebug.DbgLog(TAG, "onStart");

        // Looked up in onStart rather than onCreate, so returning to the screen picks up the
        // light's current entry in the shared list.
        mDevice = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        if (mDevice == null) {
            BltcDebug.DbgLog(TAG, "mDevice is null");
            finish();
            return;
        } else {
            BltcDebug.DbgLog(TAG, "mDevice=" + mDevice.toString());
        }

        // An offline light gets no query at all, only the warning, whose confirm button leaves the
        // screen.
        if (mDevice.status == ConnectionStatus.OFFLINE) {
            showGetFwVerFailWarnning();
        } else {
            // Cached values are shown first, so the labels are filled while the query is still
            // pending.
            updateData(mDevice);
            mBusyDialog.show();
            // Cancelable, so the user can dismiss the wait; prepareDirectOta later makes it
            // non-cancelable.
            mBusyDialog.setCancelable(true);

            GetFwVerRunnable getFwVerRunnable = new GetFwVerRunnable(mDeviceAddr,new GetFwVerRunnable.GetFwVerCallback() {
                @Override
                public void onSuccessed(int meshAddr, String ver, int chipType, int otaCode) {
                    // A reply for another mesh address is ignored.
                    if (meshAddr != mDeviceAddr)
                        return;
                    final BltcLight light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
                    light.fwVer = ver;
                    light.chipType = chipType;
                    // The database is written only when the OTA code differs from the stored one;
                    // the new version and chip type are saved along with it only then.
                    if (light.otaCode != otaCode) {
                        light.otaCode = otaCode;
                        DatabaseController.getInstance().updateLight(light, null);
                    }

                    // The callback can run off the UI thread, so the view update is posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateData(light);
                        }
                    });

                    if (mBusyDialog != null && mBusyDialog.isShowing())
                        mBusyDialog.dismiss();

                    // checkIsNeedUpdate posts its own work to the UI thread, so it may be called
                    // from here directly.
                    checkIsNeedUpdate();
                }

                @Override
                public void onFail(int meshAddr) {
                    BltcDebug.DbgLog(TAG, "GetFwVer fail");
                    if (mBusyDialog != null && mBusyDialog.isShowing())
                        mBusyDialog.dismiss();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showGetFwVerFailWarnning();
                        }
                    });
                }
            });
            MeshCmdQueue.getInstance().Offer(getFwVerRunnable);

            // The MAC query is queued only when the subtype is missing or UNKNOW or the MAC is
            // empty; otherwise the cached values are kept.
            boolean needGetMac = mDevice.sType == null
                    || mDevice.sType.equals(BltcLight.SType.UNKNOW)
                    || mDevice.macAddress == null
                    || mDevice.macAddress.length() == 0;
            if (needGetMac) {

                GetMacRunnable getMacRunnable = new GetMacRunnable(mDeviceAddr, new GetMacRunnable.GetMacDoneCallBack() {
                    @Override
                    public void getMacSuccess(int deviceAddr, String macAddr, BltcLight.LightType type, BltcLight.SType sType) {
                        if(deviceAddr == mDeviceAddr){
                            final BltcLight light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
                            light.macAddress = macAddr;
                            light.type = type;
                            light.sType = sType;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateData(light);
                                }
                            });
                        }
                    }

                    @Override
                    public void getMacFail(int deviceAddr) {
                        // A failure is only logged; the labels keep the cached values.
                        BltcDebug.DbgLog(TAG, "GetMacAddr fail");
                    }
                });
                MeshCmdQueue.getInstance().Offer(getMacRunnable);
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A null field leaves that label's previous text in place, while chip type and OTA code are
     * always rewritten in hex, e.g. 26 becomes "0x1a".
     */
    private void updateData(final BltcLight light) {
        if (light == null) {
            return;
        }

        if (light.fwVer != null) {
            textFwVer.setText(light.fwVer);
        }

        if (light.type != null) {
            // The microwave variant of the 0-10V adapter is shown under the plain Adapter0_10V
            // name.
            if (light.type == BltcLight.LightType.Adapter0_10V_Microwave) {
                textDeviceType.setText(BltcLight.LightType.Adapter0_10V.name());
            } else {
                textDeviceType.setText(light.type.name());
            }
        }

        if (light.sType != null) {
            textStype.setText(light.sType.name());
        }

        textChipType.setText("0x" + Integer.toHexString(light.chipType));
        textOtaCode.setText("0x" + Integer.toHexString(light.otaCode));

        if (light.macAddress != null) {
            textMacAddr.setText(light.macAddress);
        }
    }

    private void showGetFwVerFailWarnning() {
        // Skipped while the screen is not visible, since a dialog cannot be shown then.
        if (!isShowing) {
            BltcDebug.DbgLog(TAG, "activity is not showing, do not show get FW ver fail warnning");
            return;
        }

        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.attention_title));
        dialogMessage.setMessage(getString(R.string.can_not_get_fw_ver));
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.show();
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // Confirming the warning leaves the screen, because nothing can be shown without a
                // version.
                onBackPressed();
            }
        });

        BltcDebug.DbgLog(TAG, "showGetFwVerFailWarnning, isLogIn=" + TelinkLightService.Instance().isLogin());
    }

    private void checkIsNeedUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing)
                    return;

                // Uses mDevice, which is the same object the version callback just updated through
                // the shared list lookup.
                mBinFileData = BinFilesData.getInstance().getMatchBinFile(mDevice);

                // String.compareTo compares text character by character, e.g. "V2.1" against a bin
                // file "V2.3" gives a negative result and wires the button; an equal or higher
                // version takes the else branch.
                if (mBinFileData != null
                        && mBinFileData.ver != null
                        && mDevice.fwVer.compareTo(mBinFileData.ver) < 0) {

                    buttonUpdate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BltcDebug.DbgLog(TAG, "Execute direct OTA");
                            prepareDirectOta();
                        }
                    });
                } else {
                    // Without a newer bin file the button is switched off and the no-upgrade
                    // message is shown.
                    buttonUpdate.setEnabled(false);
                    buttonUpdate.setClickable(false);

                    BltcDialogMessage dialogMessage = new BltcDialogMessage(AboutDeviceActivity.this);
                    dialogMessage.setTitle(getString(R.string.attention_title));
                    dialogMessage.setMessage(getString(R.string.device_no_need_updgrade));
                    dialogMessage.setButtonName(getString(R.string.button_confirm));
                    dialogMessage.show();
                }
            }
        });
    }

    /**
     * 点击升级之前，调用此方法，该方法包含了连接逻辑到真正开始升级，都通过Mask遮挡BusyDialog
     */
    final void prepareDirectOta() {
        // Made non-cancelable so the user cannot dismiss the mask while the MAC is fetched or the
        // connection is made.
        mBusyDialog.show();
        mBusyDialog.setCancelable(false);

        // A MAC is required both to connect to the device and to tell OtaProgressActivity which
        // device to update.
        if (mDevice.macAddress == null || mDevice.macAddress.length() == 0) {

            // 需要查询出macAddress
            GetMacRunnable getMacRunnable = new GetMacRunnable(mDeviceAddr, new GetMacRunnable.GetMacDoneCallBack() {
                @Override
                public void getMacSuccess(int deviceAddr, String macAddr, BltcLight.LightType type, BltcLight.SType sType) {
                    mDevice.macAddress = macAddr;
                    if (mBusyDialog != null && mBusyDialog.isShowing()) {
                        mBusyDialog.setCancelable(true);
                        // The dialog is dismissed here, and connectToDevice shows it again if a
                        // new connection is needed.
                        mBusyDialog.dismiss();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectToDevice();
                        }
                    });
                }

                @Override
                public void getMacFail(int deviceAddr) {
                     if (mBusyDialog != null && mBusyDialog.isShowing()) {
                         mBusyDialog.setCancelable(true);
                         mBusyDialog.dismiss();
                     }
                     // No failure dialog is shown when the screen is not visible.
                     if (!isShowing)
                         return;
                     Log.d(TAG, "Can't get mac , direct OTA not execute");
                     runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             BltcDialogInfo dialogInfo = new BltcDialogInfo(AboutDeviceActivity.this);
                             dialogInfo.setTitle(getString(R.string.attention_title));
                             dialogInfo.setMessage(getString(R.string.can_not_get_mac_address));
                             dialogInfo.show();
                         }
                     });
                }
            });
             MeshCmdQueue.getInstance().Offer(getMacRunnable);
        } else {
            connectToDevice();
        }
    }

    private void connectToDevice() {
        // If the app is already connected to this device's MAC, the update starts at once with no
        // new connection.
        DeviceInfo connectedDevice = TelinkLightApplication.getApp().getConnectDevice();

        if (connectedDevice != null
                && connectedDevice.macAddress != null
                && BltcUtil.isMacMatch(connectedDevice.macAddress, mDevice.macAddress)) {
            startDirectOta();
        } else {
            mBusyDialog.show();
            mBusyDialog.setCancelable(false);

            // Auto-connect in the light list is switched off while this single device is targeted;
            // onFailed and onDestroy switch it back on.
            BltcGridLightListActivity.setEnableAutoConnect(false);

            if (connectToSpecificDevice == null)
                connectToSpecificDevice = new ConnectToSpecificDevice();
            connectToSpecificDevice.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback() {
                @Override
                public void onConnected(DeviceInfo deviceInfo) {
                    if (mBusyDialog != null && mBusyDialog.isShowing()) {
                        mBusyDialog.setCancelable(true);
                        mBusyDialog.dismiss();
                    }
                    // The update screen is opened only after the connection succeeds.
                    startDirectOta();

                    try {
                        connectToSpecificDevice.finalize();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }

                @Override
                public void onFailed() {
                    if (mBusyDialog != null && mBusyDialog.isShowing()) {
                        mBusyDialog.setCancelable(true);
                        mBusyDialog.dismiss();
                    }
                    // Shows the move_to_the_device message once the connection attempt fails.
                    showConnectFailMessage();

                    BltcGridLightListActivity.setEnableAutoConnect(true);

                    try {
                        connectToSpecificDevice.finalize();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
            // The timeout must be set before connectToMacAddr starts the attempt.
            connectToSpecificDevice.setTimeOutSec(30);
            connectToSpecificDevice.connectToMacAddr(mDevice.macAddress);
        }
    }

    private void startDirectOta() {
        // Both guards only log and return, so the update quietly does not start.
        if (mBinFileData == null) {
            Log.d(TAG, "BinFileData is null, can't OTA");
            return;
        }
        if (mDevice.macAddress == null) {
            Log.d(TAG, "MacAddress of device is null, can't OTA");
            return;
        }
        Intent intent = new Intent(this, OtaProgressActivity.class);
        // The bin file data travels as an intent extra together with the target MAC.
        intent.putExtra("Extra bin file data", mBinFileData);
        intent.putExtra("Extra direct OTA mac address", mDevice.macAddress);
        // Request code 6020 is matched in onActivityResult, where the result is only logged.
        startActivityForResult(intent, 6020);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 6020:
                if (resultCode == RESULT_OK) {
                    BltcDebug.DbgLog(TAG, "OtaProgressActivity result ok");
                } else {
                    BltcDebug.DbgLog(TAG, "OtaProgressActivity result code=" + resultCode);
                }
            break;
        }

    }

    private void startScan() {
        BltcDebug.DbgLog(TAG, "startScan");
        // The service is put in idle mode before the scan, which is limited to this mesh's name
        // and to 10 seconds.
        TelinkLightService.Instance().idleMode(true);
        LeScanParameters params = Parameters.createScanParameters();
        params.setMeshName(TelinkLightApplication.getApp().getMesh().name);
        params.setTimeoutSeconds(10);
        TelinkLightService.Instance().startScan(params);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back arrow and the fail warning both route here, so every exit path finishes the
        // activity.
        finish();
    }

    private void showConnectFailMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check runs inside the posted task, so a screen hidden after posting gets no
                // dialog.
                if (!isShowing)
                    return;
                BltcDialogMessage dialogMessage = new BltcDialogMessage(AboutDeviceActivity.this);
                dialogMessage.setTitle(getString(R.string.attention_title));
                dialogMessage.setMessage(getString(R.string.move_to_the_device));
                dialogMessage.setButtonName(getString(R.string.button_confirm));
                dialogMessage.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mBusyDialog != null) {
            // Dismissed so its window does not outlive the activity; the null makes later
            // callbacks skip it.
            mBusyDialog.dismiss();
            mBusyDialog = null;
        }
        if (connectToSpecificDevice != null) {
            // Detaching the callback keeps a late connection result from reaching this destroyed
            // activity.
            connectToSpecificDevice.setCallback(null);
        }
        // Auto-connect is restored on every exit, including after a successful connection, where
        // onConnected does not restore it.
        BltcGridLightListActivity.setEnableAutoConnect(true);

        super.onDestroy();
    }

    private void enableOldFw() {
    }

    private void startDirectOtaOldFw() {
    }
}
