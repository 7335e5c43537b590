/*
 * Edits a motion sensor's enable flag, keep-on duration and sensitivity through a PresenterMotion
 * bound to the device address from the intent. onResume loads the current values into the checkbox
 * and the two radio groups. Every later change flows through the two onCheckedChanged overloads
 * into setEnableMotionSensor, setDuration or setSensitivity, which write to the presenter.
 * Durations 30, 60 and 120 map to their buttons, and sensitivities 10, 25 and 50 map to High,
 * Middle and Low.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class MotionSensorSettingActivity extends BaseActivity implements
        RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener {
    //region 私有變數
    private final String TAG = MotionSensorSettingActivity.class.getSimpleName();
    private int mDeviceAddr;
    //endregion

    //region 控制物件
    private CheckBox checkBoxMotion;
    private RadioGroup radioGroupOnDuration;
    private RadioGroup radioGroupSensitivity;
    /**
     * setMeshAddr in onCreate binds this presenter to the device before onResume first reads from
     * it.
     */
    private PresenterMotion presenterMotion = new PresenterMotion();
    //endregion


    //region 覆寫方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_sensor_setting);
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        presenterMotion.setMeshAddr(mDeviceAddr);
        checkBoxMotion = (CheckBox) findViewById(R.id.checkBoxLight);
        checkBoxMotion.setOnCheckedChangeListener(this);

        radioGroupOnDuration = (RadioGroup) findViewById(R.id.radioGroupOnDuration);
        radioGroupSensitivity = (RadioGroup) findViewById(R.id.radioGroupSensitive);
        radioGroupOnDuration.setOnCheckedChangeListener(this);
        radioGroupSensitivity.setOnCheckedChangeListener(this);

        findViewById(R.id.imageBack9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }    //onCreate

    @Override
    protected void onResume() {
        super.onResume();
        /*讀取上次設定*/
        checkBoxMotion.setChecked(presenterMotion.getMotionSensorEnable());
        updateKeepOnDuration();
        updateSensitivity();
    }    //onResume
    //endregion

    private void updateKeepOnDuration() {
        int keepOnDuration = presenterMotion.getKeepOnDuration();
        BltcDebug.DbgLog(TAG, "keepOnDuration=" + keepOnDuration);
        switch (presenterMotion.getKeepOnDuration()) {
            case 30:
                radioGroupOnDuration.check(R.id.radioButton30Second);
                break;
            case 60:
                radioGroupOnDuration.check(R.id.radioButton1Minute);
                break;
            case 120:
                radioGroupOnDuration.check(R.id.radioButton2Minute);
                break;
            // A stored value other than 30, 60 or 120, such as 45, is shown as 30 seconds. If that
            // changes the checked button, the listener then stores 30.
            default:
                radioGroupOnDuration.check(R.id.radioButton30Second);
        }
    }    //updateKeepOnDuration

    private void updateSensitivity() {
        switch (presenterMotion.getSensitivity()) {
            // A lower number is labelled a higher sensitivity: 10 is High and 50 is Low.
            case 10:
                radioGroupSensitivity.check(R.id.radioButtonHigh);
                break;
            case 25:
                radioGroupSensitivity.check(R.id.radioButtonMiddle);
                break;
            case 50:
                radioGroupSensitivity.check(R.id.radioButtonLow);
                break;
            // Unknown stored sensitivities are shown as Low.
            default:
                radioGroupSensitivity.check(R.id.radioButtonLow);
        }
    }    //updateSensitivity

    private void setDuration(int checkedRadioButtonId) {
        switch (checkedRadioButtonId) {
            case R.id.radioButton30Second:
                presenterMotion.setKeepOnDuration(30);
                break;
            case R.id.radioButton1Minute:
                presenterMotion.setKeepOnDuration(60);
                break;
            case R.id.radioButton2Minute:
                presenterMotion.setKeepOnDuration(120);
                break;
            // An unknown button id stores 30 seconds, the same fallback used for display.
            default:
                presenterMotion.setKeepOnDuration(30);
        }
    }    //setDuration

    private void setSensitivity(int checkedRadioButtonId) {
        switch (checkedRadioButtonId) {
            case R.id.radioButtonHigh:
                presenterMotion.setSensitivity(10);
                break;
            case R.id.radioButtonMiddle:
                presenterMotion.setSensitivity(25);
                break;
            case R.id.radioButtonLow:
                presenterMotion.setSensitivity(50);
                break;
            // An unknown id stores 50, the Low value, which mirrors the fallback in
            // updateSensitivity.
            default:
                presenterMotion.setSensitivity(50);
        }
    }    //setSensitivity


    //region 覆寫方法
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the motion checkbox is handled, and any other button that reaches this listener is
        // ignored.
        if (compoundButton == checkBoxMotion) {
            presenterMotion.setEnableMotionSensor(isChecked);
        }
    }    //onCheckedChanged


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Both radio groups share this listener, so the group reference decides whether the
        // checked id is a duration or a sensitivity.
        if (radioGroup == radioGroupOnDuration) {
            setDuration(checkedId);
        } else if (radioGroup == radioGroupSensitivity) {
            setSensitivity(checkedId);
        }
    }    //onCheckedChanged
    //endregion
}
