/*
 * Holds a guide screen until the switch whose mesh address came in the intent reports online, then
 * opens SwitchSettingTwoActivity for it and closes. It registers for online-status events on the
 * application in onCreate and unregisters in onDestroy. performed parses each event into
 * per-device records and checks them against mSwitchAddr.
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

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;

public class SwitchGuideActivity extends BaseActivity implements EventListener {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Stays 0 when the intent has no address extra, and then only a record for mesh address 0 can
     * move the screen on.
     */
    private int mSwitchAddr = 0;
    private ImageView imageBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_guide);
        mSwitchAddr = this.getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        // Paired with removeEventListener in onDestroy, so a destroyed screen receives no more
        // status events.
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        imageBack=findViewById(R.id.imageBack2);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v==imageBack) onBackPressed();
            }
        });
    }



    @Override
    public void performed(Event event) {
        if ("com.telink.bluetooth.light.EVENT_ONLINE_STATUS".equals(event.getType())) {
            NotificationEvent notificationEvent = (NotificationEvent) event;
            // The cast to NotificationEvent relies on the type check above. The parsed list is
            // cast without checks to per-device records.
            List<OnlineStatusNotificationParser.DeviceNotificationInfo> infos = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) notificationEvent.parse();
            for (OnlineStatusNotificationParser.DeviceNotificationInfo info : infos) {
                if (info.meshAddress == mSwitchAddr) {
                    // Any status other than OFFLINE counts as online, so the first such record for
                    // this switch moves on to the next setup step.
                    if (info.connectionStatus != ConnectionStatus.OFFLINE) {
                        startSwitchSettingTwo();
                        finish();
                    }
                }
            }
        }
    }

    private void startSwitchSettingTwo(){
        Intent intent = new Intent(this, SwitchSettingTwoActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mSwitchAddr);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        TelinkLightApplication.getApp().removeEventListener(this);
        super.onDestroy();
    }

}
