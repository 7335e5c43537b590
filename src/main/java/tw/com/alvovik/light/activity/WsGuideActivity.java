/*
 * Waits for one mesh device to report itself online, reads its working mode, and then moves on to
 * the second setting screen. The device's address comes from the launching intent. Online-status
 * notifications from the application's event bus drive the flow. The listener is registered in
 * onCreate and removed in onDestroy. Each matching notification calls loadWsWorkingMode, and a
 * flag keeps that to one request at a time.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.List;

import tw.com.alvovik.light.MeshCommand.GetFirebeeWorkingModeHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.widget.BltcBusyDialog;

public class WsGuideActivity extends BaseActivity implements EventListener<String> {

    private final String TAG = getClass().getSimpleName();

    /**
     * Mesh address of the device being set up; it is 0 if the launching intent carries no
     * EXTRA_WS_ADDRESS.
     */
    protected int mWsAddr;

    /**
     * True while a working-mode request is in flight or after one has succeeded; only a failure
     * clears it, so the next online notification can retry.
     */
    private boolean mLoadingWorkingMode;

    protected ImageView imageBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ws_guide);

        Intent intent = getIntent();
        mWsAddr = intent.getIntExtra(WsSettingOneActivity.EXTRA_WS_ADDRESS, 0);

        TelinkLightApplication.getApp().addEventListener(NotificationEvent.ONLINE_STATUS, this);

        imageBack = findViewById(R.id.ws_guide_image_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBack) {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public void performed(Event<String> event) {
        String eventType = event.getType();
        // Only online-status events are handled; this listener ignores any other event type it
        // receives.
        if (eventType == NotificationEvent.ONLINE_STATUS) {
            NotificationEvent notificationEvent = (NotificationEvent) event;
            List<OnlineStatusNotificationParser.DeviceNotificationInfo> notifyList = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) notificationEvent.parse();
            for (OnlineStatusNotificationParser.DeviceNotificationInfo notification : notifyList) {
                // A notification for another device, or one saying this device is offline, is
                // skipped. Several matching entries in one list call loadWsWorkingMode more than
                // once, but the flag turns each call after the first into a no-op.
                if (notification.meshAddress == mWsAddr && notification.connectionStatus != ConnectionStatus.OFFLINE) {
                    loadWsWorkingMode();
                }
            }
        }
    }

    protected void loadWsWorkingMode() {
        if (mLoadingWorkingMode) return;
        mLoadingWorkingMode = true;
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        GetFirebeeWorkingModeHelper getWorkingModeHelper = new GetFirebeeWorkingModeHelper(mWsAddr, new GetFirebeeWorkingModeHelper.Callback() {
            @Override
            public void onSuccess(int meshAddr, int workingMode) {
                // Replies for other addresses are ignored and leave the busy dialog showing.
                if (meshAddr != mWsAddr) return;
                busyDialog.dismiss();
                startWsSettingTwo(workingMode);
                // The flag stays set after success, so a late online notification that arrives
                // before this activity is destroyed starts no second request.
                finish();
            }

            @Override
            public void onFail(int meshAddr) {
                if (meshAddr != mWsAddr) return;
                busyDialog.dismiss();
                mLoadingWorkingMode = false;
            }
        });
        getWorkingModeHelper.start();
    }

    protected void startWsSettingTwo(int workingMode) {
        Intent intent = new Intent(this, WsSettingTwoActivity.class);
        intent.putExtra(WsSettingOneActivity.EXTRA_WS_ADDRESS, mWsAddr);
        intent.putExtra(WsSettingOneActivity.EXTRA_WS_WORKING_MODE, workingMode);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        TelinkLightApplication.getApp().removeEventListener(this);
        super.onDestroy();
    }
}
