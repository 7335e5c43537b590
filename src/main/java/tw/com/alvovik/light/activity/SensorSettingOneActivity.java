/*
 * First step of sensor setup for the device given by the BltcExtraDeviceAddress extra; it waits
 * for a swipe on the content area or a tap on back. A left swipe checks whether the device is
 * awake in BltcLights. If it is, step two opens and this screen closes. If it is not, the sensor
 * guide opens on top. The swipe detector and its listener are the only path forward from this
 * screen.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

public class SensorSettingOneActivity extends BaseActivity {
    // defined constant
    private String TAG = getClass().getSimpleName();

    // member
    private ConstraintLayout layoutContent;

    private ImageView imageBack;
    private ImageView imageEdit;
    private int mDeviceAddr = 0;
    private Handler mHandler;
    private LiteSwipeDetector swipeDetector;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_setting_one);

        mHandler = new Handler();

        // get device address
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);

        layoutContent = (ConstraintLayout) findViewById(R.id.sensor_setting_one_content_layout);
        // The listener is attached before swipeDetector is constructed; this works because no
        // touch event reaches it until onCreate has returned, by which time the detector exists.
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeDetector.detectSwipe(event);
            }
        });

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        imageBack = (ImageView) findViewById(R.id.sensor_setting_one_image_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == imageBack){
                    onBackPressed();
                }
            }
        });
    }

    /**
     * A device counts as awake when BltcLights knows its address and its status is anything other
     * than OFFLINE; an unknown address counts as asleep.
     */
    private boolean isDeviceWakeUp(){
        BltcLight device = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        if (device == null) {
            return false;
        }

        ConnectionStatus status = device.status;
        return status != ConnectionStatus.OFFLINE;
    }


    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            // Only an awake device moves on. This screen then finishes, so going back from step
            // two skips it. Otherwise the guide opens on top and this screen stays underneath.
            if(isDeviceWakeUp()){
                startSettingTwo();
                finish();
            } else{
                startSensorGuide();
            }
        }

        @Override
        public void toRight() {
        }
    };

    private void startSettingTwo(){
        BltcLight light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);

        Intent intent = new Intent(this, SensorSettingTwoActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void startSensorGuide(){
        Intent intent = new Intent(this, SensorGuideActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }


    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(SensorSettingOneActivity.this, BltcGridLightListActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing grid list instance and closes the
        // screens above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
