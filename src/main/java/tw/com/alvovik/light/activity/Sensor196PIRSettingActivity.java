/*
 * Shows and edits a motion sensor's settings on one screen, using a PresenterSensor bound to the
 * mesh address from the launching intent as the single store of values. onCreate looks up the
 * widgets and wires the listeners, onResume copies the stored values into the widgets, and each
 * user action writes one value to the presenter and then redraws the affected widget from the
 * presenter. Two detection panels share the screen, and updateDetectMode shows one and hides the
 * other based on the presenter's presence sensitivity. Enter and leave times are stored as whole
 * seconds and edited through a bottom minute/second picker dialog.
 */
package tw.com.alvovik.light.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogTimePickerBottom;
import tw.com.alvovik.light.widget.BubbleChatSeekBar;

public class Sensor196PIRSettingActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private final String TAG = Sensor196PIRSettingActivity.class.getSimpleName();
    /**
     * Bound to a device by setMeshAddr in onCreate, before any getter here is called.
     */
    private final PresenterSensor presenterSensor = new PresenterSensor();
    private CheckBox checkPIREnable;
    private RadioGroup sensorMoveKeepTimeRadioGroup;
    private RadioGroup sensorSensitivityRadioGroup;
    private BubbleChatSeekBar sensorBrightnessThresholdSeekbar;
    private RelativeLayout existModeLayout;
    private RelativeLayout moveModeLayout;
    private ImageView existModeImage;
    private ImageView moveModeImage;
    private LinearLayout enterTimeLayout;
    private LinearLayout leaveTimeLayout;
    private TextView enterTimeText;
    private TextView leaveTimeText;
    private LinearLayout existSettingLayout;
    private LinearLayout moveSettingLayout;

    /**
     * Only user drags are stored. updateBrightnessThreshold calls setProgress from code, which
     * reports fromUser as false, so the redraw does not loop back into the presenter.
     */
    private final SeekBar.OnSeekBarChangeListener brightnessThresholdListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == sensorBrightnessThresholdSeekbar) {
                if (fromUser) {
                    BltcDebug.DbgLog(TAG, "update progress: " + progress);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_sensor196_pir_setting);
        // Without the extra, the address defaults to 0.
        int meshAddress = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        presenterSensor.setMeshAddr(meshAddress);
        checkPIREnable = (CheckBox) findViewById(R.id.sensor_pir_196_check);
        checkPIREnable.setOnCheckedChangeListener(this);
        sensorMoveKeepTimeRadioGroup = (RadioGroup) findViewById(R.id.sensor_pir_196_detect_mode_move_radio_group);
        sensorSensitivityRadioGroup = (RadioGroup) findViewById(R.id.sensor_pir_196_sensitivity_radio_group);
        sensorMoveKeepTimeRadioGroup.setOnCheckedChangeListener(this);
        sensorSensitivityRadioGroup.setOnCheckedChangeListener(this);
        sensorBrightnessThresholdSeekbar = (BubbleChatSeekBar) findViewById(R.id.sensor_pir_196_brightness_threshold_seekbar);
        sensorBrightnessThresholdSeekbar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        sensorBrightnessThresholdSeekbar.setOnSeekBarChangeListener(brightnessThresholdListener);

        findViewById(R.id.sensor_pir_196_image_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The bubble size comes from dimension resources in pixels and is truncated to int for the
        // layout params.
        float bubbleWidth = getResources().getDimension(R.dimen.sensor_bubble_width);
        float bubbleHeight = getResources().getDimension(R.dimen.sensor_bubble_height);
        FrameLayout.LayoutParams bubbleLayoutParams =
                new FrameLayout.LayoutParams((int) bubbleWidth, (int) bubbleHeight);
        sensorBrightnessThresholdSeekbar.setBubbleLayout(bubbleLayoutParams);
        existModeLayout = (RelativeLayout) findViewById(R.id.sensor_pir_196_detect_mode_exist_layout);
        existModeLayout.setOnClickListener(this);
        moveModeLayout = (RelativeLayout) findViewById(R.id.sensor_pir_196_detect_mode_move_layout);
        moveModeLayout.setOnClickListener(this);
        enterTimeLayout = (LinearLayout) findViewById(R.id.sensor_pir_196_detect_mode_exist_enter_time_layout);
        enterTimeLayout.setOnClickListener(this);
        leaveTimeLayout = (LinearLayout) findViewById(R.id.sensor_pir_196_detect_mode_exist_leave_time_layout);
        leaveTimeLayout.setOnClickListener(this);
        existModeImage = (ImageView) findViewById(R.id.sensor_pir_196_detect_mode_exist_image);
        moveModeImage = (ImageView) findViewById(R.id.sensor_pir_196_detect_mode_move_image);
        enterTimeText = (TextView) findViewById(R.id.sensor_pir_196_exist_enter_time_text);
        leaveTimeText = (TextView) findViewById(R.id.sensor_pir_196_exist_leave_time_text);
        existSettingLayout = (LinearLayout) findViewById(R.id.sensor_pir_196_detect_mode_exist_setting_layout);
        moveSettingLayout = (LinearLayout) findViewById(R.id.sensor_pir_196_detect_mode_move_setting_layout);
        // Both detection panels start hidden, and updateDetectMode in onResume reveals one of
        // them.
        hideExistSetting();
        hideMoveSetting();
    }

    @Override
    protected void onResume() {
        // All widgets are reloaded from the presenter on every resume. The listener is already
        // attached, so setChecked also writes the value back when it changes the widget state.
        // The radio groups are refreshed with their listeners detached.
        super.onResume();
        BltcDebug.DbgLog(TAG, "onResume presenterSensor.getSensorMMWaveEnable(): " + presenterSensor.getSensorMMWaveEnable());
        checkPIREnable.setChecked(presenterSensor.getSensorMMWaveEnable());
        updateSensitivity();
        updateBrightnessThreshold();
        updateKeepOnDuration();
        updateDetectMode();
        updateEnterTime();
        updateLeaveTime();
    }

    /**
     * Redraws the seekbar from the presenter rather than from the dragged progress, so the thumb
     * and the lux bubble show the stored value. runOnUiThread runs the action at once when already
     * on the UI thread.
     */
    private void updateBrightnessThreshold() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sensorBrightnessThresholdSeekbar.setProgress(presenterSensor.getPirBrightnessThreshold());
                sensorBrightnessThresholdSeekbar.setBubbleText(presenterSensor.getPirBrightnessThreshold() + " lux");
            }
        });
    }

    private void updateKeepOnDuration() {
        int keepOnDuration = presenterSensor.getKeepOnDuration();
        BltcDebug.DbgLog(TAG, "keepOnDuration=" + keepOnDuration);
        // Detached while checking, so reloading the stored value does not call setDuration and
        // write it back. A stored 60 selects 1 min and 120 selects 2 min. Any other value, such as
        // 45, selects 30 sec without changing what is stored.
        sensorMoveKeepTimeRadioGroup.setOnCheckedChangeListener(null);
        switch (presenterSensor.getKeepOnDuration()) {
            case 60:
                sensorMoveKeepTimeRadioGroup.check(R.id.sensor_pir_196_detect_mode_move_1_min);
                break;
            case 120:
                sensorMoveKeepTimeRadioGroup.check(R.id.sensor_pir_196_detect_mode_move_2_min);
                break;
            default:
                sensorMoveKeepTimeRadioGroup.check(R.id.sensor_pir_196_detect_mode_move_30_sec);
                break;
        }
        sensorMoveKeepTimeRadioGroup.setOnCheckedChangeListener(this);
    }

    private void updateSensitivity() {
        // Same detach pattern as updateKeepOnDuration. 70 maps to middle and 90 to low. Any other
        // value, for example 50, maps to high.
        sensorSensitivityRadioGroup.setOnCheckedChangeListener(null);
        switch (presenterSensor.getMMWaveSensitivity()) {
            case 70:
                sensorSensitivityRadioGroup.check(R.id.sensor_pir_196_sensitivity_middle);
                break;
            case 90:
                sensorSensitivityRadioGroup.check(R.id.sensor_pir_196_sensitivity_low);
                break;
            default:
                sensorSensitivityRadioGroup.check(R.id.sensor_pir_196_sensitivity_high);
                break;
        }
        sensorSensitivityRadioGroup.setOnCheckedChangeListener(this);
    }

    private void updateEnterTime() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Splits the stored seconds for display: 135 gives minute 2 and second 15,
                // formatted through wn196_time_unit.
                int minute = presenterSensor.getEnterTime() / 60;
                int second = (presenterSensor.getEnterTime() % 60);
                BltcDebug.DbgLog(TAG, "updateEnterTime second: " + presenterSensor.getEnterTime());
                enterTimeText.setText(String.format(getString(R.string.wn196_time_unit), minute, second));
            }
        });
    }

    private void updateLeaveTime() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int minute = presenterSensor.getLeaveTime() / 60;
                int second = (presenterSensor.getLeaveTime() % 60);
                leaveTimeText.setText(String.format(getString(R.string.wn196_time_unit), minute, second));
            }
        });
    }

    /**
     * A presence sensitivity of 1 means move mode, and any other value means exist mode. Each
     * call, including the one in onResume, also passes the matching detect mode to the presenter
     * from the stored presence value.
     */
    private void updateDetectMode() {
        switch (presenterSensor.getPresenceSensitivity()) {
            case 1:
                showMoveSetting();
                hideExistSetting();
                presenterSensor.setMMWaveDetectMode(false);
                break;
            default:
                showExistSetting();
                hideMoveSetting();
                presenterSensor.setMMWaveDetectMode(true);
                break;
        }
    }

    /**
     * Inverse of updateKeepOnDuration: any id other than 1 min or 2 min, including the 30 sec
     * button, stores 30 seconds.
     */
    private void setDuration(int checkedId) {
        BltcDebug.DbgLog(TAG, "setDuration: checkedId: " + checkedId);
        switch (checkedId) {
            case R.id.sensor_pir_196_detect_mode_move_1_min:
                presenterSensor.setKeepOnDuration(60);
                break;
            case R.id.sensor_pir_196_detect_mode_move_2_min:
                presenterSensor.setKeepOnDuration(120);
                break;
            default:
                presenterSensor.setKeepOnDuration(30);
                break;
        }
    }

    /**
     * The inverse of updateSensitivity(): any id other than low and middle stores 50 (high). The
     * presence value that setMMWaveSensitivity also sets is kept at 1 in move mode.
     */
    private void setSensitivity(int checkedId) {
        // Read before the sensitivity is written, because setMMWaveSensitivity also changes the
        // presence value, and reading it afterwards would lose whether move mode was active.
        boolean move = presenterSensor.getPresenceSensitivity() == 1;
        switch (checkedId) {
            case R.id.sensor_pir_196_sensitivity_low:
                presenterSensor.setMMWaveSensitivity(90);
                break;
            case R.id.sensor_pir_196_sensitivity_middle:
                presenterSensor.setMMWaveSensitivity(70);
                break;
            default:
                presenterSensor.setMMWaveSensitivity(50);
                break;
        }
        if (move) presenterSensor.setMMWaveDetectMode(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The check ties the call to the enable checkbox only.
        if (buttonView == checkPIREnable) {
            presenterSensor.setPirEnable(isChecked);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both groups are detached inside their update methods, so this routing runs only for
        // selections made by the user.
        if (group == sensorMoveKeepTimeRadioGroup) {
            setDuration(checkedId);
        } else if (group == sensorSensitivityRadioGroup) {
            setSensitivity(checkedId);
        }

    }

    private void showEnterTimeDialog() {
        BltcDialogTimePickerBottom bltcDialogTimePicker = new BltcDialogTimePickerBottom(this, R.style.Theme_App_Dialog_FullScreen, 0xff);
        // The listener is attached before show and reads the pickers on dismiss, so any way of
        // closing the dialog saves the picked time.
        bltcDialogTimePicker.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // at minute 4 the seconds are forced to 0
                if (bltcDialogTimePicker.getMinutePicker() == 4) {
                    bltcDialogTimePicker.setSecondPicker(0);
                }
                // Converts the picks to seconds: 2 min 15 s gives 135, and 4 min with any seconds
                // gives 240 because of the reset above.
                int time = bltcDialogTimePicker.getMinutePicker() * 60 + bltcDialogTimePicker.getSecondPicker();
                BltcDebug.DbgLog(TAG, "enter time dismiss minute: " + bltcDialogTimePicker.getMinutePicker() + " second: " + bltcDialogTimePicker.getSecondPicker() +
                        ", time: " + time);
                presenterSensor.setEnterTime(time);
                updateEnterTime();
            }
        });
        BltcDebug.DbgLog(TAG, "enter time presenterSensor.getEnterTime():" + presenterSensor.getEnterTime());
        // Seeds the pickers from the stored value so the dialog opens on it; for example, 135
        // opens at minute 2 and second 15.
        int minute = (presenterSensor.getEnterTime() / 60);
        int second = (presenterSensor.getEnterTime() % 60);
        BltcDebug.DbgLog(TAG, "enter time minute:" + minute + " second: " + second);
        bltcDialogTimePicker.setMinutePicker(minute);
        bltcDialogTimePicker.setSecondPicker(second);
        bltcDialogTimePicker.show();
    }

    private void showLeaveTimeDialog() {
        // Same flow as showEnterTimeDialog, but the result is stored through setLeaveTime; for
        // example, 3 min 5 s is saved as 185 seconds.
        BltcDialogTimePickerBottom bltcDialogTimePicker = new BltcDialogTimePickerBottom(this, R.style.Theme_App_Dialog_FullScreen, 0xffff);
        bltcDialogTimePicker.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // at minute 4 the seconds are forced to 0
                if (bltcDialogTimePicker.getMinutePicker() == 4) {
                    bltcDialogTimePicker.setSecondPicker(0);
                }
                int time = bltcDialogTimePicker.getMinutePicker() * 60 + bltcDialogTimePicker.getSecondPicker();
                BltcDebug.DbgLog(TAG, "leave time dismiss minute: " + bltcDialogTimePicker.getMinutePicker() + " second: " + bltcDialogTimePicker.getSecondPicker() +
                        ", time: " + time);
                presenterSensor.setLeaveTime(time);
                updateLeaveTime();
            }
        });
        // Seeds the pickers from the stored leave time: 185 opens at minute 3 and second 5.
        int minute = (presenterSensor.getLeaveTime() / 60);
        int second = (presenterSensor.getLeaveTime() % 60);
        bltcDialogTimePicker.setMinutePicker(minute);
        bltcDialogTimePicker.setSecondPicker(second);
        bltcDialogTimePicker.show();
    }

    /**
     * The selected state of the mode image marks the active mode. updateDetectMode calls one show
     * helper and the opposite hide helper.
     */
    private void showExistSetting() {
        existModeImage.setSelected(true);
        existSettingLayout.setVisibility(View.VISIBLE);
    }

    private void hideExistSetting() {
        existModeImage.setSelected(false);
        existSettingLayout.setVisibility(View.GONE);
    }

    private void showMoveSetting() {
        moveModeImage.setSelected(true);
        moveSettingLayout.setVisibility(View.VISIBLE);
    }

    private void hideMoveSetting() {
        moveModeImage.setSelected(false);
        moveSettingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == existModeLayout) {
            // Writes the mode first and then redraws from getPresenceSensitivity, so the panel
            // shown follows what the presenter reports after the write.
            presenterSensor.setMMWaveDetectMode(true);
            updateDetectMode();

        } else if (v == moveModeLayout) {
            presenterSensor.setMMWaveDetectMode(false);
            updateDetectMode();

        } else if (v == enterTimeLayout) {
            showEnterTimeDialog();

        } else if (v == leaveTimeLayout) {
            showLeaveTimeDialog();
        }
    }
}
