/*
 * Shows a completion screen for one second and then returns to the grid light list. Back presses
 * are swallowed, so the user cannot leave the screen during that delay.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import tw.com.alvovik.light.R;

public class WsSettingCompleteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ws_setting_complete);

        Handler handler = new Handler();
        // After 1000 ms the grid list is brought forward with CLEAR_TOP and SINGLE_TOP, which
        // removes the activities above an existing instance in the task, and then this activity
        // finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startBltcGridLightListActivity();
            }
        }, 1000);
    }

    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
    }

    @Override
    public void onBackPressed() {
        // prevent press back
    }
}
