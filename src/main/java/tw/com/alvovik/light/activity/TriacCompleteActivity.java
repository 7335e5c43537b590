/*
 * Shows a setup-complete message whose text depends on the type of the light named in the intent,
 * ignores Back, and one second after creation replaces itself with the light list. The delayed
 * navigation is posted first and cancelled in onDestroy, so it does not fire once the activity is
 * destroyed.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

public class TriacCompleteActivity extends BaseActivity {
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_triac_complete);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startBltcGridLightListActivity();
            }
        },1000);

        // A missing extra gives 0, and a zero address or an unknown light falls through to the
        // generic triac message.
        int meshAddress = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
        TextView textComplete = (TextView) findViewById(R.id.textTriacCompete);
        // Both Adapter0_10V variants share one message; only the Strip case also hides the
        // completion image.
        if (meshAddress != 0 && light != null && light.type == BltcLight.LightType.Triac1_10V) {
            if (textComplete != null) {
                textComplete.setText(getString(R.string.triac_1_10V_setting_complete));
            }
        } else if (meshAddress != 0 && light != null && (light.type == BltcLight.LightType.Adapter0_10V
                || light.type == BltcLight.LightType.Adapter0_10V_Microwave)) {
            if (textComplete != null) {
                textComplete.setText(getString(R.string.adapter_0_10V_setting_complete));
            }
        } else if (meshAddress != 0 && light != null && light.type == BltcLight.LightType.Strip) {
            if (textComplete != null) {
                textComplete.setText(getString(R.string.strip_setting_complete));
            }
            findViewById(R.id.img_complete).setVisibility(View.GONE);
        } else {
            if (textComplete != null) {
                textComplete.setText(getString(R.string.triac_setting_complete));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored; the screen moves on by itself after the delay
        return;
    }

    private void startBltcGridLightListActivity() {
        Intent it = new Intent(this, BltcGridLightListActivity.class);
        // CLEAR_TOP together with SINGLE_TOP returns to an existing light list instance and
        // removes the screens above it, instead of stacking a new one; finish() then closes this
        // screen.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(it);
        finish();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }
}
