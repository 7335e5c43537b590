/*
 * Shows a mesh motion-sensor device's settings and lets the user change them: whether motion
 * sensing is on, how long the light stays on, and a five-step sensitivity. On every resume,
 * AdapterMotionGetSettingHelper runs behind a busy dialog. When it succeeds, the device's
 * BltcAdapterMicrowave is read from BltcAdapterMicrowaves and its values are copied into the
 * checkbox, the radio group and the sensitivity icons. From then on, the listeners write each user
 * edit straight into that object. Confirm starts AdapterMotionUpdateSettingHelper and closes the
 * screen on success; a failure or an offline light shows a warning dialog instead.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.AdapterMotionGetSettingHelper;
import tw.com.alvovik.light.MeshCommand.AdapterMotionUpdateSettingHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAdapterMicrowave;
import tw.com.alvovik.light.model.BltcAdapterMicrowaves;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class AdapterMotionSensorSettingActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private CheckBox checkBoxMotion;
    private RadioGroup  radioGroupOnDuration;
    protected BltcTwoButtonBarWhite twoButtonBar;
    /**
     * Mesh address taken from the launching intent; both helpers are keyed by it, and their
     * callbacks ignore reports for any other address.
     */
    private int mDeviceAddr;
    private Handler handler;
    /**
     * Null until the first fetch succeeds, so every input handler checks it and drops edits made
     * before the settings arrive.
     */
    private BltcAdapterMicrowave adapterMicrowave;
    protected BltcLight light;
    private final String TAG = "AdapterMotionSensorSettingActivity";
    private LinearLayout lowLayout,lowestLayout,middleLayout,highestLayout,highLayout;
    private ImageView imgHigh,imgHighest,imgLow,imgLowest,imgMiddle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adapter_motion_sensor_setting);
        // Falls back to 0 when the extra is missing.
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        // Supplies the connection status checked on confirm and the name shown in the failure
        // warning.
        light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);

        checkBoxMotion = findViewById(R.id.checkBoxLight);
        checkBoxMotion.setOnCheckedChangeListener(this);

        lowLayout = findViewById(R.id.radio_low_layout);
        lowLayout.setOnClickListener(this);
        imgLow =  findViewById(R.id.radioButtonLow);

        lowestLayout = findViewById(R.id.radio_lowest_layout);
        lowestLayout.setOnClickListener(this);
        imgLowest =  findViewById(R.id.radioButtonLowest);

        middleLayout = findViewById(R.id.radio_middle_layout);
        middleLayout.setOnClickListener(this);
        imgMiddle =  findViewById(R.id.radioButtonMiddle);


        highestLayout = findViewById(R.id.radio_highest_layout);
        highestLayout.setOnClickListener(this);
        imgHighest =  findViewById(R.id.radioButtonHighest);

        highLayout = findViewById(R.id.radio_high_layout);
        highLayout.setOnClickListener(this);
        imgHigh =  findViewById(R.id.radioButtonHigh);

        radioGroupOnDuration = findViewById(R.id.radioGroupOnDuration);
        radioGroupOnDuration.setOnCheckedChangeListener(this);
        // Created on the thread running onCreate, which is the main thread, so helper callbacks
        // can post work back to it.
        handler = new Handler();
        findViewById(R.id.imageBack9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        twoButtonBar = findViewById(R.id.twoButtonBarMotionSettingTwo);
        twoButtonBar.setLeftButtonName(getResources().getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getResources().getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void  clickLeft() {

                // An offline light gets the warning at once instead of starting an update.
                if (light.status == ConnectionStatus.OFFLINE) {
                    showSetFailMessage();
                    return;
                }
                updateMotionSetting();
            }

            @Override
            public void clickRight() {
                AdapterMotionSensorSettingActivity.this.onBackPressed();
            }
        });
    }
    /**
     * The settings are fetched on every resume, not only on creation, and each fetch shows its own
     * busy dialog.
     */
    protected void onResume() {
        super.onResume();
        getMotionSetting();
    }

    private void updateMotionSetting() {
        final BltcBusyDialog busyDialog = new BltcBusyDialog(AdapterMotionSensorSettingActivity.this);
        busyDialog.show();
        // The helper receives only the address; the edited values live on the BltcAdapterMicrowave
        // object that the listeners changed.
        AdapterMotionUpdateSettingHelper recover = new AdapterMotionUpdateSettingHelper(mDeviceAddr, new AdapterMotionUpdateSettingHelper.Callback() {
            @Override
            public void onSuccess(int deviceAddr) {
                // A report for another device returns before the dismiss, so the busy dialog stays
                // up until this device answers.
                if (deviceAddr != mDeviceAddr) return;
                busyDialog.dismiss();
                // Closing the screen is posted to the main-thread handler rather than called
                // directly inside the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AdapterMotionSensorSettingActivity.this.onBackPressed();
                    }
                });
            }

            @Override
            public void onFail(int deviceAddr) {
                if (deviceAddr != mDeviceAddr) return;
                busyDialog.dismiss();
                showSetFailMessage();
            }
        });
        recover.start();
    }
    private void getMotionSetting() {
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        AdapterMotionGetSettingHelper helper = new AdapterMotionGetSettingHelper(mDeviceAddr, new AdapterMotionGetSettingHelper.Callback() {
            @Override
            public void onSuccess(int deviceAddr) {
                if (deviceAddr != mDeviceAddr) return;
                busyDialog.dismiss();
                // The object is looked up only after the helper reports success, by the same mesh
                // address.
                adapterMicrowave = BltcAdapterMicrowaves.getInstance().getByMeshAddress(mDeviceAddr);
                // If this changes the checkbox state, onCheckedChanged fires and writes the value
                // back into adapterMicrowave; the object is assigned on the line above, so that
                // write is not skipped by the null check.
                checkBoxMotion.setChecked(adapterMicrowave.getPirEnable());
                updateKeepOnDuration();
                updateSensitivity();
            }

            @Override
            public void onFail(int deviceAddr) {
                if (deviceAddr != mDeviceAddr) return;
                busyDialog.dismiss();
                showSetFailMessage();
            }
        });
        helper.start();
    }

    private void updateKeepOnDuration() {
        final int keepOnDuration = adapterMicrowave.getKeepOnDuration();
        BltcDebug.DbgLog(TAG,"keepOnDuration="+keepOnDuration);
        // Maps stored seconds to a radio button; 30, 60 and 120 each have their own button.
        switch(keepOnDuration){
            case 30:
                radioGroupOnDuration.check(R.id.radioButton30Second);
                break;
            case 60:
                radioGroupOnDuration.check(R.id.radioButton1Minute);
                break;
            case 120:
                radioGroupOnDuration.check(R.id.radioButton2Minute);
                break;
                // Any other value, for example 90, shows the 30-second button; if that changes the
                // checked button, onCheckedChanged calls setDuration, which then stores 30 in the
                // model.
                default:
                    radioGroupOnDuration.check(R.id.radioButton30Second);
                    break;
        }
    }

    private void updateSensitivity() {
        final int sensitivity = adapterMicrowave.getSensitivity();
        // The icon updates are wrapped in runOnUiThread, so this method can be called from any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exactly one icon gets the selected drawable: 7 selects lowest, 9 middle, 11
                // highest and 13 high.
                switch(sensitivity){
                    case 7:
                        imgLow.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgLowest.setBackgroundResource(R.drawable.icon_white_circle_selected);
                        imgMiddle.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgHighest.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgHigh.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        break;
                    case 9:
                        imgLow.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgLowest.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgMiddle.setBackgroundResource(R.drawable.icon_white_circle_selected);
                        imgHighest.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgHigh.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        break;
                    case 11:
                        imgLow.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgLowest.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgMiddle.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgHighest.setBackgroundResource(R.drawable.icon_white_circle_selected);
                        imgHigh.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        break;
                    case 13:
                        imgLow.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgLowest.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgMiddle.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgHighest.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgHigh.setBackgroundResource(R.drawable.icon_white_circle_selected);
                        break;
                    // Every other value selects imgLow, including the 5 that lowLayout stores and
                    // any out-of-range number such as 3.
                    default:
                        imgLow.setBackgroundResource(R.drawable.icon_white_circle_selected);
                        imgLowest.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgMiddle.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgHighest.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        imgHigh.setBackgroundResource(R.drawable.icon_white_circle_no_select);
                        break;
                }
            }
        });
    }

    /**
     * Reverse of updateKeepOnDuration: converts the checked radio id to seconds and stores them on
     * the model.
     */
    private void setDuration(int selected) {
        // Radio changes made before the settings are fetched are not stored.
        if (adapterMicrowave == null) return;
        switch (selected) {
            case R.id.radioButton30Second:
                adapterMicrowave.setKeepOnDuration(30);
                break;
            case R.id.radioButton1Minute://one min
                adapterMicrowave.setKeepOnDuration(60);
                break;
            case R.id.radioButton2Minute://two min
                adapterMicrowave.setKeepOnDuration(120);
                break;
            // An unknown id, such as the -1 a RadioGroup reports when its check is cleared, stores
            // 30.
            default:
                adapterMicrowave.setKeepOnDuration(30);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Handles only the motion checkbox, and only once the device object exists.
        if (buttonView == checkBoxMotion && adapterMicrowave != null) {
            adapterMicrowave.setPirEnable(isChecked);
        }
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
           if (group == radioGroupOnDuration) {
            setDuration(checkedId);
        }

    }
    private void showSetFailMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When isShowing is false, no dialog is built.
                if (!isShowing) return;
                BltcDialogMessage dialogMessage = new BltcDialogMessage(AdapterMotionSensorSettingActivity.this);
                dialogMessage.setTitle(getString(R.string.warnning_title));
                // The warning text is formatted with the light's name.
                dialogMessage.setMessage(String.format(getString(R.string.triac_remove_disconnect_warning_message), light.name));
                dialogMessage.setButtonName(getString(R.string.button_i_know));
                dialogMessage.show();
            }
        });

    }

    @Override
    public void onClick(View v) {
       // Before the settings load, clicks change nothing, not even the icons.
       if (adapterMicrowave == null) return;
       // Each layout stores a fixed code (low 5, lowest 7, middle 9, highest 11, high 13);
       // updateSensitivity reads these same codes back.
       if(v == lowLayout){
           adapterMicrowave.setSensitivity(5);
       }else if(v == lowestLayout){
           adapterMicrowave.setSensitivity(7);

       }else if(v ==  middleLayout){
           adapterMicrowave.setSensitivity(9);
       }else if(v == highestLayout){
           adapterMicrowave.setSensitivity(11);
       }else if(v == highLayout){
           adapterMicrowave.setSensitivity(13);
       }
       // The icons are redrawn from the stored value, so the highlight follows the model rather
       // than the tapped view.
       updateSensitivity();
    }
}
