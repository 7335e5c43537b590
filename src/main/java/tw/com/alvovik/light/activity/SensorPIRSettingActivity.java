/*
 * Edits a sensor's PIR options: enable switch, keep-on duration, sensitivity and brightness
 * threshold. PresenterSensor is bound to the mesh address from the intent and does all reading and
 * writing. onResume fills the controls from the presenter. The listeners turn user changes back
 * into presenter setter calls. Radio groups are updated with their listeners detached, so that
 * filling the screen does not write the values back.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcWNSensor;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BubbleChatSeekBar;

public class SensorPIRSettingActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
    private final String TAG = "SensorPIRSettingActivity";
    private CheckBox checkPIREnable;
    private RadioGroup sensorKeepTimeRadioGroup;
    private RadioGroup sensorSensitivityRadioGroup;
    private BubbleChatSeekBar sensorBrightnessThresholdSeekbar;
    /**
     * Created along with the activity. Its mesh address is set in onCreate before any getter or
     * setter is used.
     */
    private final PresenterSensor presenterSensor = new PresenterSensor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_pir_setting);

        int meshAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        presenterSensor.setMeshAddr(meshAddr);

        checkPIREnable = (CheckBox) findViewById(R.id.sensor_pir_check);
        checkPIREnable.setOnCheckedChangeListener(this);
        sensorKeepTimeRadioGroup = (RadioGroup) findViewById(R.id.sensor_pir_keep_time_radio_group);
        sensorSensitivityRadioGroup = (RadioGroup) findViewById(R.id.sensor_pir_sensitivity_radio_group);
        sensorKeepTimeRadioGroup.setOnCheckedChangeListener(this);
        sensorSensitivityRadioGroup.setOnCheckedChangeListener(this);
        sensorBrightnessThresholdSeekbar = (BubbleChatSeekBar) findViewById(R.id.sensor_pir_brightness_threshold_seekbar);
        sensorBrightnessThresholdSeekbar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        // brightnessThresholdListener is a field initializer, so it already exists when onCreate
        // runs.
        sensorBrightnessThresholdSeekbar.setOnSeekBarChangeListener(brightnessThresholdListener);
        findViewById(R.id.sensor_pir_image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });
        // Sizes the seek bar's value bubble from dimension resources. The pixel values are
        // truncated to int.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (
                        (int) getResources().getDimension(R.dimen.sensor_bubble_width),
                        (int) getResources().getDimension(R.dimen.sensor_bubble_height)
                );
        sensorBrightnessThresholdSeekbar.setBubbleLayout(layoutParams);

    }

    @Override
    protected void onResume() {
        super.onResume();
        BltcDebug.DbgLog(TAG, "onResume presenterSensor.getLightSensorMode(): " + presenterSensor.getLightSensorMode());
        // The listener is already attached, so this setChecked fires it whenever the state
        // changes. The value just read is then written back through the presenter. The radio
        // groups below are refreshed with their listeners detached.
        checkPIREnable.setChecked(presenterSensor.getLightSensorMode() == BltcWNSensor.SensorMode.LIGHT_SENSOR_PIR);
        // Duration, sensitivity and threshold are refreshed each time the screen resumes, so
        // values changed elsewhere show up here.
        updateKeepOnDuration();
        updateSensitivity();
        updateBrightnessThreshold();
    }

    private final SeekBar.OnSeekBarChangeListener brightnessThresholdListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == sensorBrightnessThresholdSeekbar) {
                // Only user drags are written. updateBrightnessThreshold calls setProgress, which
                // fires this listener again with fromUser false, and the check stops that from
                // looping.
                if (fromUser) {
                    BltcDebug.DbgLog(TAG, "update progress: " + progress);
                    // The presenter's value is read back right away, so the bubble shows what was
                    // stored rather than the raw progress.
                    presenterSensor.setPirBrightnessThreshold(progress);
                    updateBrightnessThreshold();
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

    private void updateBrightnessThreshold() {
        // Posts to the UI thread, so it is also safe to call from a non-UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sensorBrightnessThresholdSeekbar.setProgress(presenterSensor.getPirBrightnessThreshold());
                // The label is the stored threshold with a " lux" suffix, for example 150 becomes
                // "150 lux".
                sensorBrightnessThresholdSeekbar.setBubbleText(presenterSensor.getPirBrightnessThreshold() + " lux");
            }
        });
    }

    /**
     * Maps seconds to a button: 30, 60 and 120 select the 30 s, 1 min and 2 min buttons. Any other
     * value, such as 90, shows 30 s but is not written back, because the listener is detached.
     */
    private void updateKeepOnDuration() {
        int keepOnDuration = presenterSensor.getKeepOnDuration();
        BltcDebug.DbgLog(TAG, "keepOnDuration=" + keepOnDuration);
        sensorKeepTimeRadioGroup.setOnCheckedChangeListener(null);
            switch (presenterSensor.getKeepOnDuration()) {
                case 30:
                    sensorKeepTimeRadioGroup.check(R.id.sensor_pir_30_sec_radio_button);
                    break;
                case 60:
                    sensorKeepTimeRadioGroup.check(R.id.sensor_pir_1_min_radio_button);
                    break;
                case 120:
                    sensorKeepTimeRadioGroup.check(R.id.sensor_pir_2_min_radio_button);
                    break;
                default:
                    sensorKeepTimeRadioGroup.check(R.id.sensor_pir_30_sec_radio_button);
                    break;
            }
        sensorKeepTimeRadioGroup.setOnCheckedChangeListener(this);

    }

    /**
     * Lower numbers mean higher sensitivity: 10 is high, 25 is middle, 35 is low. Unknown values
     * display as low.
     */
    private void updateSensitivity() {
        sensorSensitivityRadioGroup.setOnCheckedChangeListener(null);
            switch (presenterSensor.getSensitivity()) {
                case 10:
                    sensorSensitivityRadioGroup.check(R.id.sensor_pir_sensitivity_high);
                    break;
                case 25:
                    sensorSensitivityRadioGroup.check(R.id.sensor_pir_sensitivity_middle);
                    break;
                case 35:
                    sensorSensitivityRadioGroup.check(R.id.sensor_pir_sensitivity_low);
                    break;
                default:
                    sensorSensitivityRadioGroup.check(R.id.sensor_pir_sensitivity_low);
                    break;
            }
        sensorSensitivityRadioGroup.setOnCheckedChangeListener(this);

    }

    /**
     * @fn setDuration
     * @brief Set the keep-on duration from the checked radio button.
     * @param checkedId : checked radio button id.
     */
    private void setDuration(int checkedId) {
        BltcDebug.DbgLog(TAG, "setDuration: checkedId: " + checkedId);
        switch (checkedId) {
            case R.id.sensor_pir_30_sec_radio_button:
                presenterSensor.setKeepOnDuration(30);
                break;
            case R.id.sensor_pir_1_min_radio_button:
                presenterSensor.setKeepOnDuration(60);
                break;
            case R.id.sensor_pir_2_min_radio_button:
                presenterSensor.setKeepOnDuration(120);
                break;
            default:
                presenterSensor.setKeepOnDuration(30);
                break;
        }
    }

    /**
     * @fn setSensitivity
     * @brief Set the sensitivity from the checked radio button.
     * @param checkedId : checked radio button id.
     */
    private void setSensitivity(int checkedId) {
        switch (checkedId) {
            case R.id.sensor_pir_sensitivity_high:
                presenterSensor.setSensitivity(10);
                break;
            case R.id.sensor_pir_sensitivity_middle:
                presenterSensor.setSensitivity(25);
                break;
            default:
                presenterSensor.setSensitivity(35);
                break;
        }      }

    /**
     * @fn onCheckedChanged
     * @brief Called to notify that a different  button is toggled.
     * @param buttonView : view.
     * @param isChecked : the status of check box.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == checkPIREnable) {
            presenterSensor.setPirEnable(isChecked);
        }
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == sensorKeepTimeRadioGroup) {
            setDuration(checkedId);
        } else if (group == sensorSensitivityRadioGroup) {
            setSensitivity(checkedId);
        }

    }
}
