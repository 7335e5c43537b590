/*
 * Second step of sensor setup for the mesh device passed in BltcExtraDeviceAddress: it loads the
 * device's sensor settings, lets the user pick PIR or auto-dimming and a target, and writes the
 * result back. onCreate starts the load. The load runs SensorGetSettingHelper and, for types other
 * than WN198, chains to MMWavePH13GetSettingHelper before refreshing the checkboxes from
 * presenterSensor. Checkbox changes and the picked target address are stored in presenterSensor.
 * Save chains SensorUpdateSettingHelper and MMWavePH13UpdateSettingHelper in an order set by
 * device type and mmWave state, then opens the completion screen. Any failed load or save shows a
 * wake-up warning.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.MeshCommand.MMWavePH13GetSettingHelper;
import tw.com.alvovik.light.MeshCommand.MMWavePH13UpdateSettingHelper;
import tw.com.alvovik.light.MeshCommand.SensorGetSettingHelper;
import tw.com.alvovik.light.MeshCommand.SensorUpdateSettingHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcWNSensor;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class SensorSettingTwoActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LiteSwipeDetector swipeDetector;
    public static final String EXTRA_MOTION_TARGET_ADDRESS = "Extra motion target address";
    /**
     * Request code shared by both pickers; onActivityResult accepts only this code paired with the
     * custom RESULT_MOTION_TARGET_ADDRESS, not RESULT_OK.
     */
    public static final int REQUEST_CODE_MOTION_TARGET_ADDRESS = 13001;
    public static final int RESULT_MOTION_TARGET_ADDRESS = 13002;
    private final String TAG = getClass().getSimpleName();

    // member
    private TextView textMotionName;
    private TextView textTargetName;
    private ImageView imageBack;
    private ImageView imageSetting;
    private CheckBox checkPIREnable;
    private CheckBox checkAutoDimEnable;
    private BltcTwoButtonBarWhite twoButtonBarWhite;
    private ConstraintLayout layoutContent;
    private int mDeviceAddr = 0;
    /**
     * Holds the settings being edited for mDeviceAddr; the checkboxes write into it, and the
     * screen reads it back after each load helper succeeds.
     */
    private PresenterSensor presenterSensor = new PresenterSensor();
    /**
     * Two separate busy dialogs: bltcBusyDialog covers the initial load and busyDialog covers
     * saving, so each flow dismisses only its own.
     */
    private BltcBusyDialog bltcBusyDialog;
    private BltcBusyDialog busyDialog;
    private BltcLight device;

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_setting_two);

        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        presenterSensor.setMeshAddr(mDeviceAddr);
        device = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);

        imageBack = (ImageView) findViewById(R.id.sensor_image_back);
        imageSetting = (ImageView) findViewById(R.id.sensor_image_setting);
        imageBack.setOnClickListener(this);
        imageSetting.setOnClickListener(this);

        // text view
        textMotionName = (TextView) findViewById(R.id.sensor_name_text);
        textTargetName = (TextView) findViewById(R.id.sensor_current_target_text);
        checkPIREnable = (CheckBox) findViewById(R.id.sensor_check_pir);
        checkAutoDimEnable = (CheckBox) findViewById(R.id.sensor_check_auto_dim);
        twoButtonBarWhite = (BltcTwoButtonBarWhite) findViewById(R.id.sensor_two_button_layout);

        // listener
        checkPIREnable.setOnCheckedChangeListener(this);
        checkAutoDimEnable.setOnCheckedChangeListener(this);
        twoButtonBarWhite.setOnTwoButtonClickListener(onTwoButtonClickListener);

        // set button name
        twoButtonBarWhite.setLeftButtonName(getString(R.string.button_save));
        twoButtonBarWhite.setRightButtonName(getString(R.string.button_set));


        layoutContent = (ConstraintLayout) findViewById(R.id.sensor_layout_content);
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeDetector.detectSwipe(event);
            }
        });
        // Built after the touch listener above is attached, which is fine because no touch is
        // dispatched before onCreate returns.
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        bltcBusyDialog = new BltcBusyDialog(this);
        busyDialog = new BltcBusyDialog(this);
        // 載入 Motion Sensor 設定值
        loadMotionSensorSetting();
    }

    // ---- call back for two button ----- //
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        // The left button (Save) writes the settings to the device; the right button (Set) opens
        // scene selection, which returns a target address.
        @Override
        public void clickLeft() {
            updateMotionSetting();
        }

        @Override
        public void clickRight() {
            startMotionTargetType();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again after returning from a picker, since onActivityResult is
        // delivered before onResume, so the name, target and checkboxes mirror presenterSensor.
        // setChecked here also fires onCheckedChanged, which writes the same mode back.
        textMotionName.setText(presenterSensor.getName());
        updateTargetName();
        checkPIREnable.setChecked(presenterSensor.getLightSensorMode() == BltcWNSensor.SensorMode.LIGHT_SENSOR_PIR);
        checkAutoDimEnable.setChecked(presenterSensor.getLightSensorMode() == BltcWNSensor.SensorMode.LIGHT_SENSOR_AUTO_DIM);
        BltcDebug.DbgLog(TAG, "onResume,checkAutoDimEnable.isChecked()=" + checkAutoDimEnable.isChecked());
    }

    /**
     * Opens the target type picker with the same request code, so its result goes through the same
     * onActivityResult branch as the scene picker.
     */
    private void startSelectTargetType() {
        Intent intent = new Intent(this, MotionTargetTypeActivity.class);
        startActivityForResult(intent, REQUEST_CODE_MOTION_TARGET_ADDRESS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A target address of 0 is rejected; this also covers a result without the extra, because
        // 0 is the default.
        if (requestCode == REQUEST_CODE_MOTION_TARGET_ADDRESS && resultCode == RESULT_MOTION_TARGET_ADDRESS) {
            int targetAddress = data.getIntExtra(EXTRA_MOTION_TARGET_ADDRESS, 0);
            if (targetAddress == 0) {
                Log.d(TAG, "Target address " + targetAddress + " illegal");
                return;
            }
            setTarget(targetAddress);
            BltcDebug.DbgLog(TAG, "Target address update to " + targetAddress);
        }
    }

    private void setTarget(int targetAddress) {
        presenterSensor.setTargetAddress(targetAddress);
        updateTargetName();
    }

    private void updateTargetName() {
        // Posted through runOnUiThread so it can be called from any thread; a null target name is
        // shown as empty text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String name = presenterSensor.getTargetName();
                if (name == null) name = "";
                textTargetName.setText(name);
                textTargetName.setTextColor(ContextCompat.getColor(getApplicationContext(),
                        R.color.switch_target_name));
            }
        });
    }

    /**
     * The write order depends on device type and mmWave state. A WN198 runs only the sensor write.
     * Other types with mmWave enabled clear the sensor flag, write sensor settings, then write
     * mmWave settings. Other types with mmWave disabled write mmWave first, then sensor settings.
     * On success every path ends in startSettingComplete.
     */
    private void updateMotionSetting() {
        busyDialog.show();

        if (presenterSensor.getType() == BltcLight.LightType.WN198) {
            updateMotion();
        } else {
            if (presenterSensor.getSensorMMWaveEnable()) {
                // The sensor flag is cleared before the sensor write, so the device receives the
                // sensor as disabled while mmWave is on.
                presenterSensor.setSensorEnable(false);
                updateMotion();
            } else {
                updateMMWavePH13();
            }
        }
    }

    private void updateMotion() {
        new SensorUpdateSettingHelper(mDeviceAddr, new SensorUpdateSettingHelper.Callback() {
            @Override
            public void onSuccess(int meshAddr) {
                // Callbacks for other mesh addresses are ignored, so a reply from another device
                // cannot close this dialog or move the flow on.
                if (meshAddr != mDeviceAddr) return;
                if (presenterSensor.getType() == BltcLight.LightType.WN198) {
                    busyDialog.dismiss();
                    startSettingComplete();
                } else {
                    // On other types, this step runs first when mmWave is enabled, so the mmWave
                    // write follows. When mmWave is disabled, the mmWave write already ran and the
                    // flow completes here.
                    if (presenterSensor.getSensorMMWaveEnable()) {
                        updateMMWavePH13();
                    } else {
                        busyDialog.dismiss();
                        startSettingComplete();
                    }
                }
            }

            @Override
            public void onFail(int meshAddr) {
                if (meshAddr != mDeviceAddr) return;
                busyDialog.dismiss();
                showSetTargetFailWarning();
            }
        }).start();
    }

    private void updateMMWavePH13() {
        new MMWavePH13UpdateSettingHelper(mDeviceAddr, new MMWavePH13UpdateSettingHelper.Callback() {
            @Override
            public void onSuccess(int meshAddr) {
                if (meshAddr != mDeviceAddr) return;
                // Mirror of updateMotion. With mmWave enabled this is the second write and it
                // finishes the flow. With mmWave disabled it is the first write and hands off to
                // updateMotion.
                if (presenterSensor.getSensorMMWaveEnable()) {
                    busyDialog.dismiss();
                    startSettingComplete();
                } else {
                    updateMotion();
                }
            }

            @Override
            public void onFail(int meshAddr) {
                if (meshAddr != mDeviceAddr) return;
                // Any failed write dismisses the save dialog and shows the wake-up warning; this
                // screen stays open, so Save can be pressed again.
                busyDialog.dismiss();
                showSetTargetFailWarning();
            }
        }).start();
    }

    private void startSettingComplete() {
        Intent intent = new Intent(this, SensorSettingCompleteActivity.class);
        startActivity(intent);
        // Finishing here removes the form, so going back from the completion screen does not
        // return to it.
        finish();
    }

    private void startMotionSettingList() {
        Intent intent = new Intent(this, SensorSettingListActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }

    private void startMotionTargetType() {
        Intent intent = new Intent(this, SensorSceneSettingActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivityForResult(intent, REQUEST_CODE_MOTION_TARGET_ADDRESS);
    }

    @Override
    public void onClick(View v) {
        if (v == imageBack) {
            onBackPressed();
        } else if (v == imageSetting) {
            startMotionSettingList();
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // PIR and auto-dim are mutually exclusive. Checking one unchecks the other, which
        // re-enters this method with isChecked false and clears that mode in presenterSensor too.
        // Unchecking a box leaves the other one unchanged.
        if (buttonView == checkPIREnable) {
            presenterSensor.setPirEnable(isChecked);
            if (isChecked) {
                checkAutoDimEnable.setChecked(false);
            }
        } else if (buttonView == checkAutoDimEnable) {
            presenterSensor.setAutoDimEnable(isChecked);
            if (isChecked) {
                checkPIREnable.setChecked(false);
            }
        }
    }

    private void loadMotionSensorSetting() {
        bltcBusyDialog.show();
        // Reads the sensor settings first. WN198 devices stop here and refresh the UI; other types
        // go on to loadWN196Detail while bltcBusyDialog stays shown.
        new SensorGetSettingHelper(mDeviceAddr, new SensorGetSettingHelper.Callback() {
            @Override
            public void onSuccess(int meshAddr) {
                if (meshAddr != mDeviceAddr) return;
                if (device.type == BltcLight.LightType.WN198) {
                    bltcBusyDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTargetName();
                            checkPIREnable.setChecked(presenterSensor.getLightSensorMode() == BltcWNSensor.SensorMode.LIGHT_SENSOR_PIR);
                            checkAutoDimEnable.setChecked(presenterSensor.getLightSensorMode() == BltcWNSensor.SensorMode.LIGHT_SENSOR_AUTO_DIM);
                            BltcDebug.DbgLog(TAG, "loadMotionSensorSetting,checkAutoDimEnable.isChecked()=" + checkAutoDimEnable.isChecked());
                        }
                    });
                } else {
                    loadWN196Detail();
                }
            }

            @Override
            public void onFail(int meshAddr) {
                if (meshAddr != mDeviceAddr) return;
                bltcBusyDialog.dismiss();
                showSetTargetFailWarning();
            }
        }).start();
    }

    /**
     * Load detail if light type is WN196
     */
    private void loadWN196Detail() {
        new MMWavePH13GetSettingHelper(mDeviceAddr, new MMWavePH13GetSettingHelper.Callback() {
            @Override
            public void onSuccess(int meshAddr) {
                if (meshAddr != mDeviceAddr) return;
                bltcBusyDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTargetName();
                        // When the sensor is disabled, the PIR box shows the mmWave enable flag
                        // and auto-dim is forced off.
                        if (presenterSensor.getSensorEnable()) {
                            checkPIREnable.setChecked(presenterSensor.getLightSensorMode() == BltcWNSensor.SensorMode.LIGHT_SENSOR_PIR);
                            checkAutoDimEnable.setChecked(presenterSensor.getLightSensorMode() == BltcWNSensor.SensorMode.LIGHT_SENSOR_AUTO_DIM);
                        } else {
                            checkPIREnable.setChecked(presenterSensor.getSensorMMWaveEnable());
                            checkAutoDimEnable.setChecked(false);
                        }
                    }
                });
            }

            @Override
            public void onFail(int meshAddr) {
                if (meshAddr != mDeviceAddr) return;
                bltcBusyDialog.dismiss();
                showSetTargetFailWarning();
            }
        }).start();
    }

    private void showSetTargetFailWarning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when isShowing is false; the message fills the check_wake_up format
                // string with the sensor name.
                if (!isShowing) return;
                BltcDialogMessage dialog = new BltcDialogMessage(SensorSettingTwoActivity.this);
                dialog.setTitle(getString(R.string.warnning_title));
                dialog.setMessage(String.format(getString(R.string.check_wake_up), presenterSensor.getName()));
                dialog.setButtonName(getString(R.string.button_i_know));
                dialog.show();
            }
        });
    }

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {
            // A right swipe goes back, using the reverse of the slide step one used to open this
            // screen.
            onBackPressed();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }

        @Override
        public void toLeft() {

        }
    };


    //跳轉回首頁
    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(SensorSettingTwoActivity.this, BltcGridLightListActivity.class);
        // Reuses an existing grid list instance and clears every screen above it, then finishes
        // this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops anything still queued on mHandler so that it cannot run after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
