/*
 * Waits for one remote to come online, then moves on to its setting screen. The remote's mesh
 * address comes from the intent, and the activity subscribes to the application's online-status
 * notifications. When a notification reports that address in any status other than OFFLINE, it
 * opens the two-button remote setting screen with the same address and finishes itself. The
 * listener is removed in onDestroy.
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

public class RemoteGuideActivity extends BaseActivity implements EventListener<String>{

    private final String TAG = this.getClass().getSimpleName();
    protected int mRemoteAddr;
    protected ImageView imageBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_guide);

        // If the caller passes no address, this defaults to 0, and the activity then waits for a
        // device at mesh address 0.
        mRemoteAddr = getIntent().getIntExtra("BltcRemoteAddress", 0x00);
        // The application keeps this listener until onDestroy removes it.
        TelinkLightApplication.getApp().addEventListener(NotificationEvent.ONLINE_STATUS, RemoteGuideActivity.this);

        imageBack = (ImageView)findViewById(R.id.imageBack7);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == imageBack){
                    onBackPressed();
                }
            }
        });

    }

    @Override
    public void performed(Event<String> event) {
        // Only online-status events are handled, so other event types reaching this listener are
        // ignored.
        if (event.getType() == NotificationEvent.ONLINE_STATUS) {
            List<OnlineStatusNotificationParser.DeviceNotificationInfo> notificationInfoList =
                    (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) ((NotificationEvent) event).parse();
            // One notification can carry several devices, so every entry is checked against the
            // remote's address.
            for(OnlineStatusNotificationParser.DeviceNotificationInfo info: notificationInfoList){
                int meshAddress = info.meshAddress;
                if(meshAddress == mRemoteAddr && info.connectionStatus != ConnectionStatus.OFFLINE){
                    startRemoteSettingTwoV2();
                    // finish only schedules the close, so the loop still goes on through the rest
                    // of the list.
                    finish();
                }
            }
        }
    }

    protected void startRemoteSettingTwoV2(){
        Intent intent = new Intent(this, RemoteSettingTwoV2Activity.class);
        // The address goes on under the same extra key this activity reads it from.
        intent.putExtra("BltcRemoteAddress" , mRemoteAddr);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the base teardown so that no event reaches this activity
        // after it is destroyed.
        TelinkLightApplication.getApp().removeEventListener(this);
        super.onDestroy();
    }

}
