/*
 * Shows a completion screen for 1000 ms, then returns to the light list, and the back key is
 * ignored meanwhile.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import tw.com.alvovik.light.R;

public class RemoteSettingCompleteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_setting_complete);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startBltcGridLightListActivity();
            }
        },1000);
    }

    @Override
    public void onBackPressed() {
        //無條件不能按返回
    }

    private void startBltcGridLightListActivity(){
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing light list forward and closes the screens
        // above it, and finish removes this one too.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
