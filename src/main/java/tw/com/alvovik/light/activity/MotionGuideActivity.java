/*
 * Waits for a motion or WN sensor to come online and then moves to its second setting page.
 * onCreate reads the device address from the intent, wires the back button and registers a
 * PresenterMotion callback for that address. The first status other than OFFLINE launches the
 * type-specific page, detaches the callback and finishes this screen.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;

public class MotionGuideActivity extends BaseActivity {
    private String TAG = getClass().getSimpleName();
    private int mDeviceAddr = 0;
    // region 控制器
    PresenterMotion presenterMotion;
    private ImageView imageBack;
    //endregion


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_guide);
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);

        //region 控制器
        imageBack = (ImageView) findViewById(R.id.imageBack2);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBack) {
                    onBackPressed();
                }
            }
        });
        //endregion
        //region PresenterMotion
        presenterMotion = new PresenterMotion();
        presenterMotion.setMeshAddr(mDeviceAddr);
        // The callback is cleared and the presenter dropped after the first online report, so
        // later status changes cannot open the next page a second time.
        presenterMotion.setCallback(new PresenterMotion.Callback() {
            @Override
            public void onlineStatusChanged(ConnectionStatus status) {
                if (status != ConnectionStatus.OFFLINE) {
                    BltcDebug.DbgLog(TAG, presenterMotion.toString() + "," + status.name());
                    // startMotionSettingTwo reads the address from presenterMotion, so it has to
                    // run before the presenter is set to null.
                    startMotionSettingTwo();
                    presenterMotion.setCallback(null);
                    presenterMotion = null;
                    finish();
                }
            }
        });  //Callback
        //endregion
    }  //onCreate

    private void startMotionSettingTwo() {
        Intent intent = new Intent(this, MotionSettingTwoActivity.class);
        BltcLight light = BltcLights.getInstance().getByMeshAddress(presenterMotion.getMesAddress());
        // WN198, WN196 and WN196_Out use SensorSettingTwoActivity, and every other type keeps
        // MotionSettingTwoActivity. The address passed on is the one read from the intent.
        if (light.type == BltcLight.LightType.WN198 || light.type == BltcLight.LightType.WN196||light.type == BltcLight.LightType.WN196_Out)
            intent = new Intent(this, SensorSettingTwoActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }  //startMotionSettingTwo
}
