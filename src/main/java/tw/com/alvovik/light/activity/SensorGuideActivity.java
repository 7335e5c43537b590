/*
 * Shows a guide screen for a sensor and waits until the sensor is reported as anything other than
 * OFFLINE. PresenterSensor is bound to the mesh address taken from the intent and given a status
 * callback. On the first status that is not OFFLINE, the callback opens SensorSettingTwoActivity,
 * detaches itself and closes this screen.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class SensorGuideActivity extends BaseActivity {

    private String TAG = this.getClass().getSimpleName();

    private ImageView imageBack;

    private int mDeviceAddr = 0;

    PresenterSensor presenterSensor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_guide);
        // Defaults to 0 when the launching intent has no address extra.
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);

        imageBack = (ImageView) findViewById(R.id.sensor_guide_image_back);

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBack) {
                    onBackPressed();
                }
            }
        });

        presenterSensor = new PresenterSensor();
        presenterSensor.setMeshAddr(mDeviceAddr);
        // The callback interface is PresenterMotion.Callback, even though it is set on a
        // PresenterSensor.
        presenterSensor.setCallback(new PresenterMotion.Callback() {
            @Override
            public void onlineStatusChanged(ConnectionStatus status) {
                // OFFLINE updates are ignored, so the guide stays open until the device is seen.
                if (status != ConnectionStatus.OFFLINE) {
                    BltcDebug.DbgLog(TAG, presenterSensor.toString() + "," + status.name());
                    startSensorSettingTwo();

                    // Removing the callback and dropping the presenter makes the hand-off happen
                    // only once, even if more status updates arrive.
                    presenterSensor.setCallback(null);
                    presenterSensor = null;
                    finish();
                }
            }
        });
    }

    /**
     * @fn startSensorSettingTwo
     * @brief Start the second sensor setting activity.
     */
    private void startSensorSettingTwo() {
        Intent intentSelectTargetType = new Intent(this, SensorSettingTwoActivity.class);
        intentSelectTargetType.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intentSelectTargetType);
    }
}
