/*
 * Edits a motion sensor's day-and-night rule: whether the light sensor is enabled, whether it
 * switches by timer or by lux readings, the on and off times, and the on and off lux thresholds.
 * The device address from the intent is handed to a PresenterMotion, which holds every value, and
 * the views only read from it and write to it. onResume copies the presenter's state into the
 * views. Each user action writes to the presenter first and then calls an update method to refresh
 * the matching view. The time pickers refuse an on time equal to the off time.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogTimePicker;
import tw.com.alvovik.light.widget.BubbleChatSeekBar;

public class MotionDayAndNightSettingActivity
        extends BaseActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private CheckBox checkBoxLight;
    private RadioButton radioButtonTime;
    private RadioButton radioButtonLux;
    private TextView textOnTime;
    private TextView textOffTime;
    private BubbleChatSeekBar brightnessBarOn;
    private BubbleChatSeekBar brightnessBarOff;

    private String TAG = MotionDayAndNightSettingActivity.class.getSimpleName();
    private int mDeviceAddr;
    /**
     * Single holder of the sensor settings shared by all handlers; onCreate gives it the mesh
     * address before onResume reads any value.
     */
    private PresenterMotion presenterMotion = new PresenterMotion();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_day_and_night_setting);

        final Intent intent = getIntent();
        // A missing extra yields address 0.
        this.mDeviceAddr = intent.getIntExtra(
                "BltcExtraDeviceAddress", 0);
        presenterMotion.setMeshAddr(this.mDeviceAddr);

        //init views
        {
            checkBoxLight = (CheckBox) findViewById(R.id.checkBoxLight);
            radioButtonTime = (RadioButton) findViewById(R.id.radioButtonTime);
            textOnTime = (TextView) findViewById(R.id.textOnTime);
            textOffTime = (TextView) findViewById(R.id.textOffTime);
            radioButtonLux = (RadioButton) findViewById(R.id.radioButtonLux);
            brightnessBarOn = (BubbleChatSeekBar) findViewById(R.id.brightnessBarOn);
            brightnessBarOff = (BubbleChatSeekBar) findViewById(R.id.brightnessBarOff);


            // The check box listener is attached here, but the radio buttons get theirs only at
            // the end of onResume.
            checkBoxLight.setOnCheckedChangeListener(this);
            textOnTime.setOnClickListener(this);
            textOffTime.setOnClickListener(this);

            brightnessBarOn.setOnSeekBarChangeListener(onLuxChangedListener);
            brightnessBarOff.setOnSeekBarChangeListener(offLuxChangedListener);

            brightnessBarOn.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
            brightnessBarOff.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);


            // The back image behaves like the system back button.
            findViewById(R.id.imageBack9).setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check box listener is already attached, so if this changes the box, onCheckedChanged
        // writes the same value back to the presenter.
        checkBoxLight.setChecked(presenterMotion.getLightSensorEnable());
        updateRadioButton();
        updateOnTimeUI();
        updateOffTimeUI();

        // onResume runs on the UI thread, so runOnUiThread in the update methods runs at once.
        // Because the radio listeners are attached only after these calls, the setChecked calls on
        // the first resume don't fire onCheckedChanged, which would rewrite the mode and pop up
        // the lux hint.
        radioButtonTime.setOnCheckedChangeListener(null);
        radioButtonLux.setOnCheckedChangeListener(null);
        updateLuxUI();
        radioButtonTime.setOnCheckedChangeListener(this);
        radioButtonLux.setOnCheckedChangeListener(this);
    }

    private void updateOnTimeUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int hour = presenterMotion.getOnHour();
                int minute = presenterMotion.getOnMinute();

                // Hour and minute are not zero-padded, so 7:05 shows as "7 : 5".
                textOnTime.setText(hour + " : " + minute);
            }
        });
    }

    private void updateOffTimeUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int hour = presenterMotion.getOffHour();
                int minute = presenterMotion.getOffMinute();

                textOffTime.setText(hour + " : " + minute);
            }
        });
    }

    private void updateLuxUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                brightnessBarOn.setProgress(presenterMotion.getLuxOn());
                brightnessBarOff.setProgress(presenterMotion.getLuxOff());
                // The bubble shows the number followed by lux, so 120 becomes "120lux".
                brightnessBarOn.setBubbleText(presenterMotion.getLuxOn() + "lux");
                brightnessBarOff.setBubbleText(presenterMotion.getLuxOff() + "lux");
            }
        });
    }

    private void updateRadioButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                BltcMotionSensor.LightSensorMode mode = presenterMotion.getLightSensorMode();

                // Sets both radio buttons explicitly for the two known modes; any other mode
                // leaves them as they are.
                switch (mode) {
                    case TIMER:
                        radioButtonTime.setChecked(true);
                        radioButtonLux.setChecked(false);
                        break;
                    case LIGHT_SENSOR_EVENT:
                        radioButtonTime.setChecked(false);
                        radioButtonLux.setChecked(true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by identity, and only the two time labels are handled.
        if (v == textOnTime) {
            setOnTime();
            return;
        }
        if (v == textOffTime) {
            setOffTime();
            return;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == checkBoxLight) {
            presenterMotion.setLightSensorEnable(isChecked);
            return;
        }

        // The radio handlers act only on the button that becomes checked, so the callback for the
        // other button being unchecked is ignored.
        if (buttonView == radioButtonTime && isChecked) {
            BltcDebug.DbgLog(TAG, "radioButtonTime, isChecked=" + isChecked);
            presenterMotion.setLightSensorMode(BltcMotionSensor.LightSensorMode.TIMER);
            updateRadioButton();
            return;
        }

        if (buttonView == radioButtonLux && isChecked) {
            BltcDebug.DbgLog(TAG, "radioButtonLux, isChecked=" + isChecked);
            presenterMotion.setLightSensorMode(BltcMotionSensor.LightSensorMode.LIGHT_SENSOR_EVENT);
            // The lux hint dialog appears each time the user selects lux mode.
            updateRadioButton();

            //pop an dialog to teach user how to set illuminance
            showLuxHint();
        }
    }

    private void setOnTime() {
        // An on time equal to the stored off time is refused with a message, and the old on time
        // is kept. For example, with the off time at 22:30, picking 22:30 shows the dialog, while
        // 22:31 is saved and shown.
        BltcDialogTimePicker.OnTimeSetListener callBack = new BltcDialogTimePicker.OnTimeSetListener() {
            @Override
            public void onTimeSet(BltcDialogTimePicker view, int hourOfDay, int minute) {

                if ((hourOfDay == presenterMotion.getOffHour())
                        && minute == presenterMotion.getOffMinute()) {
                    showTimeIllegalMessage();
                } else {
                    presenterMotion.setOnHour(hourOfDay);
                    presenterMotion.setOnMinute(minute);
                    updateOnTimeUI();
                }
            }
        };

        // The picker opens at the current on time, and the callback above runs when a time is
        // chosen.
        BltcDialogTimePicker timePicker = new BltcDialogTimePicker(
                this,
                callBack,
                presenterMotion.getOnHour(),
                presenterMotion.getOnMinute());

        String setTitle = getString(R.string.motion_on_time);
        timePicker.setTitle(setTitle);
        timePicker.show();
    }

    private void setOffTime() {

        // Mirrors setOnTime: an off time equal to the stored on time is refused and the old off
        // time is kept.
        BltcDialogTimePicker.OnTimeSetListener callBack = new BltcDialogTimePicker.OnTimeSetListener() {
            @Override
            public void onTimeSet(BltcDialogTimePicker view, int hourOfDay, int minute) {

                if ((hourOfDay == presenterMotion.getOnHour())
                        && minute == presenterMotion.getOnMinute()) {
                    showTimeIllegalMessage();
                } else {
                    presenterMotion.setOffHour(hourOfDay);
                    presenterMotion.setOffMinute(minute);
                    updateOffTimeUI();
                }
            }
        };

        // Opens at the current off time.
        BltcDialogTimePicker timePicker = new BltcDialogTimePicker(
                this,
                callBack,
                presenterMotion.getOffHour(),
                presenterMotion.getOffMinute());

        String setTitle = getString(R.string.motion_off_time_setting);
        timePicker.setTitle(setTitle);
        timePicker.show();
    }

    /**
     * Returns false only when the on and off hours and minutes all match.
     */
    private boolean isTimeSettingLegal() {
        if (presenterMotion.getOnHour() == presenterMotion.getOffHour() &&
                presenterMotion.getOnMinute() == presenterMotion.getOffMinute()) {
            return false;
        } else {
            return true;
        }
    }

    private void showTimeIllegalMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns without a dialog while the inherited isShowing flag is false.
                if (!isShowing) {
                    return;
                }

                BltcDialogMessage dialogMessage = new BltcDialogMessage(MotionDayAndNightSettingActivity.this);
                dialogMessage.setTitle(getString(R.string.timer_setting_illegal_title));
                dialogMessage.setMessage(getString(R.string.timer_setting_illegal_message));
                dialogMessage.setButtonName(getString(R.string.button_confirm));
                dialogMessage.show();
            }
        });
    }

    private void showLuxHint() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing) {
                    return;
                }

                BltcDialogMessage dialogMessage = new BltcDialogMessage(MotionDayAndNightSettingActivity.this);
                dialogMessage.setTitle(getString(R.string.motion_lux_setting_hint_title));
                // Lets the hint message span up to eight lines, with the dialog height wrapping
                // its content.
                dialogMessage.setMessageMaxLines(8);
                dialogMessage.setMessage(getString(R.string.motion_lux_setting_hint_message));
                dialogMessage.setMessageHeightWarpContent();
                dialogMessage.setButtonName(getString(R.string.button_confirm));
                dialogMessage.show();
            }
        });
    }

    /**
     * Each bar has its own listener, which also checks the bar's identity, stores only user-made
     * changes and then refreshes both bars and their bubble texts. The start and stop tracking
     * callbacks do nothing.
     */
    private SeekBar.OnSeekBarChangeListener onLuxChangedListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == brightnessBarOn) {
                // Changes not made by the user are ignored, so progress set from code is never
                // stored.
                if (fromUser) {
                    presenterMotion.setLuxOn(progress);
                    updateLuxUI();
                }
            }
        }
    };

    /**
     * Same as the on listener, but stores the off lux threshold.
     */
    private SeekBar.OnSeekBarChangeListener offLuxChangedListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == brightnessBarOff) {
                if (fromUser) {
                    presenterMotion.setLuxOff(progress);
                    updateLuxUI();
                }
            }
        }
    };
}
