/*
 * Edits a sensor's automatic dimming: a checkbox turns it on or off, and a seekbar sets the lux
 * threshold. Both are stored through a PresenterSensor bound to the mesh address from the
 * launching intent. onCreate wires the widgets and onResume loads the current state. Each user
 * change is written to the presenter, and then the seekbar is redrawn from the stored value.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcWNSensor;
import tw.com.alvovik.light.widget.BubbleChatSeekBar;

public class SensorAutoDimmingSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private String TAG = SensorAutoDimmingSettingActivity.class.getSimpleName();

    private PresenterSensor presenterSensor = new PresenterSensor();
    private CheckBox checkAutoDimEnable;
    private BubbleChatSeekBar brightnessThresholdSeekbar;

    /**
     * Only user drags are handled. Programmatic setProgress calls report fromUser as false, so
     * redraws and clamping do nothing here.
     */
    private final SeekBar.OnSeekBarChangeListener brightnessThresholdListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(seekBar == brightnessThresholdSeekbar) {
                if (fromUser) {
                    // keep the threshold within 50..2450 lux
                    if(progress < 50) {
                        progress = 50;
                        brightnessThresholdSeekbar.setProgress(progress);
                    } else if(progress > 2450) {
                        progress = 2450;
                        brightnessThresholdSeekbar.setProgress(progress);
                    }
                    presenterSensor.setAutoDimBrightThreshold(progress);
                    updateLuxUI();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_sensor_auto_dimming_setting);
        // The address defaults to 0 when the extra is missing.
        int meshAddress = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        presenterSensor.setMeshAddr(meshAddress);
        checkAutoDimEnable = (CheckBox) findViewById(R.id.sensor_auto_dimming_check);
        brightnessThresholdSeekbar = (BubbleChatSeekBar) findViewById(R.id.sensor_auto_dimming_brightness_threshold_seekbar);
        checkAutoDimEnable.setOnCheckedChangeListener(this);
        brightnessThresholdSeekbar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        brightnessThresholdSeekbar.setOnSeekBarChangeListener(brightnessThresholdListener);

        float bubbleWidth = getResources().getDimension(R.dimen.sensor_bubble_width);
        float bubbleHeight = getResources().getDimension(R.dimen.sensor_bubble_height);
        FrameLayout.LayoutParams bubbleLayoutParams =
                new FrameLayout.LayoutParams((int) bubbleWidth, (int) bubbleHeight);
        brightnessThresholdSeekbar.setBubbleLayout(bubbleLayoutParams);
        findViewById(R.id.sensor_auto_dimming_image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked only when the light sensor mode is LIGHT_SENSOR_AUTO_DIM. The listener is
        // already attached, so if this changes the box's state it also calls setAutoDimEnable with
        // the loaded value.
        checkAutoDimEnable.setChecked(presenterSensor.getLightSensorMode() == BltcWNSensor.SensorMode.LIGHT_SENSOR_AUTO_DIM);
        updateLuxUI();
    }

    /**
     * Redraws both the thumb and the bubble text from the stored threshold; for example, 300 shows
     * "300 lux". runOnUiThread runs the action at once when already on the UI thread.
     */
    private void updateLuxUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                brightnessThresholdSeekbar.setProgress(presenterSensor.getAutoDimBrightThreshold());
                brightnessThresholdSeekbar.setBubbleText(presenterSensor.getAutoDimBrightThreshold() + " lux");
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The check ties the call to the auto dimming checkbox only.
        if(buttonView == checkAutoDimEnable) {
            presenterSensor.setAutoDimEnable(isChecked);
        }
    }
}
