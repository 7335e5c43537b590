/*
 * XKey variant of the remote guide screen. It sets its own layout and back button, records the
 * remote address from the intent, and registers for the application's online-status event. It
 * sends the next step to XKeySettingTwoV2Activity instead of the base screen.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;

public class XKeyGuideActivity extends RemoteGuideActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x_key_guide);

        mRemoteAddr = this.getIntent().getIntExtra("BltcRemoteAddress",0);

        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        
        imageBack = (ImageView)findViewById(R.id.imageBack7);
        imageBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(v == imageBack)
                {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Overrides the base hand-off so the next step is the XKey settings screen, passing the same
     * remote address under BltcRemoteAddress.
     */
    @Override
    protected void startRemoteSettingTwoV2() {
        Intent intent = new Intent(this, XKeySettingTwoV2Activity.class);
        intent.putExtra("BltcRemoteAddress", mRemoteAddr);
        startActivity(intent);
    }
}
