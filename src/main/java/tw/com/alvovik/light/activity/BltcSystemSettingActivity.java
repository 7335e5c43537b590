/*
 * Settings menu for the whole lamp system. onCreate fills a list with localized labels, and
 * onItemClick routes a tap by comparing the tapped label with each stored string. Most entries
 * open another screen. Remove-all asks for confirmation, warns about the first offline lamp, then
 * broadcasts a kick-out and empties the in-memory lights, groups and timers and the database.
 * Share-data starts an AdvertiseSetting carrying the serialized settings, and its listener
 * callbacks drive the wait, progress and complete dialogs. stopShareData runs on cancel, on
 * completion and in onDestroy. Dialog helpers return early when the inherited isShowing flag is
 * false.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.AdvertiseSetting;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInfo;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogSimpleMessage;

/**
 * 所有燈的設定
 */
public class BltcSystemSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Log tag taken from the runtime class name.
     */
    private String TAG = getClass().getSimpleName();

    private ListView listSetting;
    private BltcMenuAdapter adapter;

    /**
     * Menu labels in display order; onItemClick maps a tapped row back to its action by string
     * equality with the label fields.
     */
    private List<String> editAction = new ArrayList<String>();

    private String stringSetupGuide;
    private String stringHelp;
    private String stringShareData;
    private String stringAbout;
    private String stringTestPage;
    private String stringRemoveAllDevices;
    private String stringPasswordManage;
    private String stringReceiveData;
    private String stringMeshOta;
    private String stringOrganizeLamps;
    private ImageView imageBack;

    /**
     * These two dialogs are created once and reused for every share session, so their title,
     * message and listener are set again before each show.
     */
    private BltcDialogMessage waitConnectDialog;
    private BltcDialogMessage progressDialog;
    private BltcDialogSimpleMessage dialogComplete;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity (the main
     * thread), so its postDelayed runnables run on the UI thread.
     */
    private Handler mHandler = new Handler();

    private String stringMakeStrangerLight = "Make Stranger Light";
    /** 設定資料分享 */
    private AdvertiseSetting advertiseSetting;
    /** 分享資料中 */
    private boolean isAdvertising = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_system_setting);

        stringSetupGuide = getString(R.string.setup_guide);
        stringHelp = getString(R.string.looking_for_help);
        stringShareData = getString(R.string.share_data);
        stringAbout = getString(R.string.about_app);
        stringTestPage = "Test Page";
        stringRemoveAllDevices = getString(R.string.light_edit_remove_all_devices);
        stringPasswordManage = getString(R.string.password_manage);
        stringReceiveData = getString(R.string.receive_data);
        stringMeshOta = getString(R.string.mesh_ota);
        stringOrganizeLamps = getString(R.string.organize_lamps);

        // The order of these adds is the order of rows on screen. A label left out of the list can
        // never reach its branch in onItemClick.
        editAction.add(stringSetupGuide);
        editAction.add(stringHelp);
        editAction.add(stringPasswordManage);
        editAction.add(stringRemoveAllDevices);
        editAction.add(stringShareData);
        editAction.add(stringReceiveData);
        editAction.add(stringMeshOta);
        editAction.add(stringOrganizeLamps);
        editAction.add(stringAbout);

        listSetting = (ListView) findViewById(R.id.list_light_edit);
        adapter = new BltcMenuAdapter(this, editAction);
        listSetting.setAdapter(adapter);
        listSetting.setOnItemClickListener(this);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        waitConnectDialog = new BltcDialogMessage(this);
        progressDialog = new BltcDialogMessage(this);
        dialogComplete = new BltcDialogSimpleMessage(this);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed and advertising is stopped before super.onDestroy, so neither
        // outlives the screen; stopShareData handles the case where no share ever started.
        if (waitConnectDialog != null) waitConnectDialog.dismiss();
        if (progressDialog != null) progressDialog.dismiss();
        stopShareData();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Compares the tapped label with each field in turn, and the first match wins; a label
        // that matches none does nothing.
        if (adapter.getItem(position).equals(stringSetupGuide)) {
            startGuidePage();
        } else if (adapter.getItem(position).equals(stringHelp)) {
            startCustomServiceWeb();
        } else if (adapter.getItem(position).equals(stringShareData)) {
            prepareShareData();
        } else if (adapter.getItem(position).equals(stringReceiveData)) {
            prepareReceiveData();
        } else if (adapter.getItem(position).equals(stringTestPage)) {
            startTestPage();
        } else if (adapter.getItem(position).equals(stringAbout)) {
            startAboutPage();
        } else if (adapter.getItem(position).equals(stringRemoveAllDevices)) {
            showRemoveAllWarning();
        } else if (adapter.getItem(position).equals(stringPasswordManage)) {
            startPasswordManage();
        } else if (adapter.getItem(position).equals(stringMeshOta)) {
            startMeshOta();
        } else if (adapter.getItem(position).equals(stringOrganizeLamps))
        {
            startOrganizeLamps();
        }
    }

    private void prepareReceiveData() {
        showReceiveDataConfirmDialog();
    }

    private void showAndroid5Warning() {
        if (!isShowing) return;
        BltcDialogMessage messageDialog = new BltcDialogMessage(this);
        messageDialog.setTitle(getString(R.string.warnning_title));
        messageDialog.setMessage(getString(R.string.loliloop_above_warnning_message));
        messageDialog.setButtonName(getString(R.string.button_i_know));
        messageDialog.show();
    }

    private void showReceiveDataConfirmDialog() {
        // Like the other dialog helpers, does nothing when isShowing is false, so no dialog opens
        // on a screen that is not showing.
        if (!isShowing) return;
        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.attention_title));
        dialogConfirm.setMessage(getString(R.string.receive_data_confirm_message));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                startReceiveData();
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });
        dialogConfirm.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    private void restoreAllLightDefault() {
        /** 燈的色彩設定為白光 */
        BltcMeshCommand.getInstance().setColor(BltcMeshCommand.ADDRESS_ALL_DEVICE, (byte) 0xFFFF);
        /** 燈的亮度設定100% */
        BltcMeshCommand.getInstance().setBrightness(BltcMeshCommand.ADDRESS_ALL_DEVICE, (byte) 100);
        /** 色溫值設定100 */
        BltcMeshCommand.getInstance().setColorTemperature(BltcMeshCommand.ADDRESS_ALL_DEVICE, (byte) 100);
    }

    private void startGuideWeb() {
        Uri uri = Uri.parse("http://www.vendor.example/en-us/faq");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void startCustomServiceWeb() {
        getResources().getConfiguration().locale.getLanguage();
        Uri uri = Uri.parse(getString(R.string.service_web_uri));

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void startTestPage() {
        Intent intent = new Intent(this, TestNewWidgetActivity.class);
        startActivity(intent);
    }

    private void startAboutPage() {
        Intent intent = new Intent(this, BltcAboutActivity.class);
        startActivity(intent);
    }

    /**
     * finish() takes this menu off the back stack, so leaving the guide returns to the screen
     * beneath this one rather than to this menu.
     */
    private void startGuidePage() {
        Intent intent = new Intent(this, BltcGuidePage1.class);
        // false tells the guide page not to show its checkbox when it is opened from settings.
        intent.putExtra("is_show_guide_page_checkbox", false);
        startActivity(intent);
        finish();
    }

    private void startReceiveData() {
        Intent intent = new Intent(this, BltcReceiveDataActivity.class);
        startActivity(intent);
    }

    private void showRemoveAllWarning() {
        if (!isShowing) return;
        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.attention_title));
        dialogConfirm.setMessage(getString(R.string.message_remove_all_devices));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                checkAllOnLine();
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });
        dialogConfirm.show();
    }

    private void checkAllOnLine() {
        BltcLights lights = BltcLights.getInstance();
        // Scans lamps in list order and stops at the first OFFLINE one. For example, with A online
        // and B and C offline, only B is named; confirming still removes everything. Only when no
        // lamp is offline does removal start with no second prompt.
        for (int i = 0; i < lights.size(); i++ ) {
            BltcLight light = lights.get(i);
            if (light.status.equals(ConnectionStatus.OFFLINE)) {
                showOffLineWarning(i);
                return;
            }
        }
        removeAllDevices();
    }

    private void showOffLineWarning(int i) {
        if (!isShowing) return;
        BltcLight light = BltcLights.getInstance().get(i);
        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.target_offline_title));
        // The target_offline_message resource is a format string; the lamp's name fills its
        // placeholder.
        dialogConfirm.setMessage(String.format(getString(R.string.target_offline_message), light.name));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                removeAllDevices();
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });
        dialogConfirm.show();
    }

    /**
     * Order: broadcast the kick-out to every address, show the 3-second removing dialog, then
     * clear local state. The clearing does not wait for the lamps to answer, so the lists are
     * empty even if some lamps missed the command.
     */
    private void removeAllDevices() {
        /** kick out all devices */
        BltcMeshCommand.getInstance().newKickOut(BltcMeshCommand.ADDRESS_ALL_DEVICE, 0x03, true);

        /** show removing dialog */
        showRemoveAllRunningDialog(3);

        /** 清空燈列表 */
        BltcLights allDevices = BltcLights.getInstance();
        // Removing index 0 until size() is 0 depends on remove() shrinking the list; if it ever
        // did not, this loop would never end. The same holds for groups and timers below.
        while (allDevices.size() > 0) {
            allDevices.remove(0);
        }
        /** 清空群組列表 */
        BltcGroups allGroups = BltcGroups.getInstance();
        while (allGroups.size() > 0) {
            allGroups.remove(0);
        }
        /** 清空定時設定 */
        BltcTimers allTimers = BltcTimers.getInstance();
        while (allTimers.size() > 0) {
            allTimers.remove(0);
        }

        /** 清空所有DB裝置 */
        DatabaseController db = DatabaseController.getInstance();
        // The database is cleared last, after the three in-memory lists.
        db.removeAllDevices();
    }

    /**
     * Shows an info dialog with no button and closes it after second * 1000 ms; with the value 3
     * used by removeAllDevices, that is 3000 ms.
     */
    private void showRemoveAllRunningDialog(final int second) {
        if (!isShowing) return;
        final BltcDialogInfo finalDialog = new BltcDialogInfo(this);
        finalDialog.setTitle(getString(R.string.title_remove_all_running));
        finalDialog.setMessage(getString(R.string.message_remove_all_running));
        finalDialog.show();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The isShowing check skips dismiss when the dialog is already closed by the time
                // the delayed runnable runs.
                if (finalDialog != null && finalDialog.isShowing()) {
                    finalDialog.dismiss();
                }
            }
        }, second * 1000);
    }

    private void startPasswordManage() {
        Intent intent = new Intent(this, BltcPasswordManageActivity.class);
        startActivity(intent);
    }

    private void startMeshOta() {
        // Without a mesh login, OTA is refused. A warning is shown and
        // BltcGridLightListActivity.autoConnect() starts a connection, and the user must tap the
        // entry again once connected.
        if (TelinkLightService.Instance().isLogin() == false) {
            showCanNotMeshOtaDialog();
            BltcGridLightListActivity.autoConnect();
            return;
        }
        // updateNotification on the service adapter runs before the bin-selection screen opens.
        TelinkLightService.Instance().getAdapter().updateNotification();
        Intent intent = new Intent(this, OtaSelectBinActivity.class);
        startActivity(intent);
    }

    private void startOrganizeLamps() {
        // Reports RESULT_OK to whoever started this activity, then closes through onBackPressed;
        // this is the only entry here that sets a result.
        setResult(RESULT_OK);
        onBackPressed();
    }

    private void showCanNotMeshOtaDialog() {
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.warnning_title));
        dialog.setMessage(getString(R.string.mesh_ota_no_connect));
        dialog.setButtonName(getString(R.string.button_confirm));
        dialog.show();
    }

    private void showShareDataDialog() {
        if (!isShowing) return;
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.attention_title));
        dialog.setMessage(getString(R.string.share_data_confirm_message));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.show();
        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // The wait dialog is shown before advertising starts, so onConnected or the first
                // progress callback can dismiss it.
                showWaitConnectDialog();
                startShareData();
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });
    }

    private void showWaitConnectDialog() {
        if (!isShowing) return;
        waitConnectDialog.setTitle(getString(R.string.attention_title));
        waitConnectDialog.setMessage(getString(R.string.share_data_wait_connnect_message));
        waitConnectDialog.setButtonName(getString(R.string.button_cancel));
        waitConnectDialog.show();
        waitConnectDialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                stopShareData();
            }
        });
    }

    private void prepareShareData() {
        showShareDataDialog();
    }

    private void startShareData()
    {
        // The settings are serialized by ParserSettingData. The AdvertiseSetting is built once,
        // with mShareSettingProgressListener, and reused for later shares.
        String settingString = ParserSettingData.getSettingString();
        if (advertiseSetting == null) advertiseSetting = new AdvertiseSetting(this, mShareSettingProgressListener);
        advertiseSetting.start(settingString);
        isAdvertising = true;
    }

    private void stopShareData() {
        Log.d(TAG, "Stop share data");
        // advertiseSetting is still null when no share has started, as when onDestroy runs first;
        // the check covers that, and isAdvertising is cleared either way.
        if (advertiseSetting != null) advertiseSetting.stop();
        isAdvertising = false;
    }

    private void showShareCompleteDialog() {
        // runOnUiThread moves the dialog work onto the UI thread whichever thread calls this;
        // isShowing is checked inside the runnable, at the time it runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing) return;
                BltcDebug.DbgLog(TAG, "showShareCompleteDialog");
                dialogComplete.setTitle(getString(R.string.share_data_complete_title));
                dialogComplete.setButtonName(getString(R.string.button_i_know));
                dialogComplete.show();
            }
        });
    }

    /**
     * Callbacks from AdvertiseSetting: connection closes the wait dialog and shows 0%, progress
     * updates the same dialog, and failure closes all three dialogs and reports the error.
     */
    AdvertiseSetting.AdvertisSettingProgressListener mShareSettingProgressListener = new AdvertiseSetting.AdvertisSettingProgressListener() {

        @Override
        public void onConnected() {
            BltcDebug.DbgLog(TAG, "分享資料,已被另一隻手機連接");
            if (waitConnectDialog != null && waitConnectDialog.isShowing()) {
                waitConnectDialog.dismiss();
            }
            showProgressDialog(0);
        }

        @Override
        public void onProgressChanged(int progress) {
            if (waitConnectDialog != null && waitConnectDialog.isShowing()) {
                waitConnectDialog.dismiss();
            }
            // Below 100 the percent is simply updated. At 100 or more the final value is shown,
            // and 1000 ms later the progress dialog closes, the complete dialog opens and
            // advertising stops. For example, 100 shows "100%..." for one second, then the
            // complete dialog.
            if (progress < 100) showProgressDialog(progress);
            else {
                showProgressDialog(progress);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                        showShareCompleteDialog();
                        stopShareData();
                    }
                }, 1000);
            }
        }

        @Override
        public void onFailed(final String message) {
            // All three share dialogs are closed first, so only the failure dialog stays open.
            if (dialogComplete != null && dialogComplete.isShowing()) dialogComplete.dismiss();
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            if (waitConnectDialog != null && waitConnectDialog.isShowing()) waitConnectDialog.dismiss();
            // The message text picks the dialog: the literal "Disconnected while sending" gives a
            // receiver-disconnected message, the not_support_share_data string gives a title-only
            // notice, and any other text gives a generic transfer-failed notice built on the UI
            // thread.
            if (message.equals("Disconnected while sending")) {
                BltcDialogMessage dialogMessage = new BltcDialogMessage(BltcSystemSettingActivity.this);
                dialogMessage.setTitle(getString(R.string.transfer_fail));
                dialogMessage.setMessage(getString(R.string.receiver_disconnect));
                dialogMessage.setButtonName(getString(R.string.button_i_know));
                dialogMessage.show();
            } else if (message.equals(getString(R.string.not_support_share_data))) {
                BltcDialogSimpleMessage messageDialog = new BltcDialogSimpleMessage(BltcSystemSettingActivity.this);
                messageDialog.setTitle(getString(R.string.not_support_share_data));
                messageDialog.setButtonName(getString(R.string.button_i_know));
                messageDialog.show();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BltcDialogSimpleMessage messageDialog = new BltcDialogSimpleMessage(BltcSystemSettingActivity.this);
                        messageDialog.setTitle(getString(R.string.transfer_fail));
                        messageDialog.setButtonName(getString(R.string.button_i_know));
                        messageDialog.show();
                    }
                });
            }
        }
    };

    /**
     * One progressDialog is reused: each call rewrites its text, for example 40 gives "40%...",
     * and show() runs only when it is not already showing, so repeated calls update it in place.
     */
    private void showProgressDialog(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing) return;
                BltcDebug.DbgLog(TAG, "showProgressDialog, progress=" + progress);
                progressDialog.setTitle(getString(R.string.wait_transfer_data_title));
                progressDialog.setMessage(progress + "%...");
                progressDialog.setButtonName(getString(R.string.button_cancel));
                // The listener is set again on every update so Cancel always stops advertising,
                // even after the dialog was used by an earlier share.
                progressDialog.setOnButtonClickListener(progressDialogClickListener);
                if (!progressDialog.isShowing()) progressDialog.show();
            }
        });
    }

    BltcDialogMessage.OnButtonClickListener progressDialogClickListener = new BltcDialogMessage.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {
            // Cancel stops advertising; the dialog closes through its own handling or through the
            // onFailed and completion paths.
            stopShareData();
        }
    };

    private void makeStrangerLight() {
        String[] lightMacList = {
                "Repeater_78D",
                "CCT_E41",
                "CCT_6A9",
                "CCT_E45",
                "CCT_E47",
                "CCT_E4A",
                "CCT_E4B",
                "CCT_E49",
                "CCT_64F",
                "CCT_681",
                "CCT_66C",
                "CCT_68A",
                "CCT_69F",
                "CCT_66D",
                "CCT_6A8",
                "Triac0~10V_78E",
        };
        // Each listed name is looked up in BltcLights. Names not found are logged and skipped. A
        // found lamp is removed from the database, then from the in-memory list at the position
        // found from its meshAddress.
        for (int i = 0; i < lightMacList.length; i ++) {
            BltcLight light = BltcLights.getInstance().get(lightMacList[i]);
            if (light == null) {
                BltcDebug.DbgLog(TAG, "製造陌生燈, 沒找到 " + lightMacList[i]);
                continue;
            } else {
                int position = BltcLights.getInstance().getPosition(light.meshAddress);
                DatabaseController.getInstance().removeLight(light);
                BltcLights.getInstance().remove(position);
                BltcDebug.DbgLog(TAG, light.name + ",已變成陌生燈");
            }
        }
    }
}
