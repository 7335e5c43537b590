/*
 * Lets the user view and pick the target a sensor controls, then return to the caller.
 * PresenterSensor is bound to the mesh address from the intent. showSetting turns its target
 * address into a display name each time the screen resumes. The right button opens
 * SelectTargetTypeActivity for a result. A nonzero address returned with result code 13002 is
 * stored as the new target, the action id is reset, and the view is refreshed. The left button
 * returns RESULT_OK and the back image returns RESULT_CANCELED, both with an empty intent.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class SensorSceneSettingActivity extends AppCompatActivity {
    /**
     * Request code used to recognise the target picker's reply in onActivityResult.
     */
    public static final int REQUEST_CODE_SENSOR_TARGET_ADDRESS = 13003;
    private final String TAG = this.getClass().getSimpleName();

    private PresenterSensor presenterSensor = new PresenterSensor();

    private int mDeviceAddr;

    private TextView textTargetName;

    private BltcTwoButtonBarWhite twoButtonBar;
    private ImageView imageBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_scene_setting);
        BltcDebug.DbgLog(TAG, "onCreate");

        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        presenterSensor.setMeshAddr(mDeviceAddr);

        imageBack = (ImageView) findViewById(R.id.sensor_scene_setting_image_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResultCanceled();
            }
        });

        textTargetName = (TextView) findViewById(R.id.sensor_scene_setting_current_text);

        twoButtonBar = (BltcTwoButtonBarWhite) findViewById(R.id.sensor_scene_setting_two_button);
        twoButtonBar.setLeftButtonName(getString(R.string.button_save));
        twoButtonBar.setRightButtonName(getString(R.string.setting));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        int settingIconColor = ContextCompat.getColor(this, R.color.remote_select);
        ImageView functionSetttingImage = (ImageView) findViewById(R.id.sensor_scene_setting_function_setting_on_image);
        // Tints the function-setting icon with the remote_select color, whatever color the image
        // itself has.
        ImageViewCompat.setImageTintList(functionSetttingImage, ColorStateList.valueOf(settingIconColor));
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSetting();
    }

    /**
     * @fn showSetting
     * @brief Show the target of the sensor.
     * @details  Initial the view base on setting value.
     */
    private void showSetting() {
        BltcDebug.DbgLog(TAG, "showSetting, mDeviceAddr=" + mDeviceAddr + ", presenterSensor.getTargetAddress()=" + presenterSensor.getTargetAddress() + ",presenterSensor.getActionId()=" + presenterSensor.getActionId());
        // Address ranges decide the label: 0 means no target, values below 0x8000 are lights,
        // 0xFFFF means all, and other values are looked up as groups. For example, 0x0003 looks up
        // a light and 0x8002 looks up a group.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int target = presenterSensor.getTargetAddress();

                if (target < 0) {
                    textTargetName.setText(getString(R.string.sensor_select_na));
                }
                if (target > 0xFFFF) {
                    textTargetName.setText(getString(R.string.sensor_select_na));
                }

                /* No target */
                if (target == 0) {
                    textTargetName.setText(getString(R.string.sensor_select_na));
                    return;
                }

                /* Light or group? */
                else if (target < 0x8000) {
                    BltcLight curLight = BltcLights.getInstance().getByMeshAddress(target);
                    // A missing light, or one without a name, is shown as not available rather
                    // than leaving stale text.
                    if ((curLight == null) || (curLight.name == null)) {
                        textTargetName.setText(getString(R.string.sensor_select_na));
                    } else {
                        textTargetName.setText(curLight.name);
                    }
                } else if (target == 0xFFFF) { // 0xFFFF - All
                    textTargetName.setText(BltcUtil.getStringResource(R.string.target_all));
                } else {
                    BltcGroup curGroup = BltcGroups.getInstance().getByMeshAddress(target);
                    /* Group name not dfined in APP? */
                    if ((curGroup == null) || (curGroup.name == null)) {
                        // A group the app has no name for gets a default name derived from its
                        // address, not the not-available text.
                        textTargetName.setText(BltcGroups.getInstance().getGroupDefaultName(target));
                    } else {
                        textTargetName.setText(curGroup.name);
                    }
                }
            }
        });
    }

    /**
     * @fn onTwoButtonClickListener
     * @brief  Click functions.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            setResult();
        }

        @Override
        public void clickRight() {
            startSelectTargetType();
        }
    };

    /**
     * @fn setResult
     * @brief Set result and return to previous activity.
     */
    private void setResult() {
        Intent data = new Intent();
        BltcDebug.DbgLog(TAG, "setResult");
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    /**
     * @fn setResultCanceled
     * @brief Set result canceled and return to previous activity.
     */
    private void setResultCanceled() {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        super.onBackPressed();
    }

    /**
     * @fn startSelectTargetType
     * @brief Start activity to select the target type.
     */
    private void startSelectTargetType() {
        Intent intentSelectTargetType = new Intent(this, SelectTargetTypeActivity.class);
        // Passes the sensor's type code so the picker can adapt to the device type.
        intentSelectTargetType.putExtra("BltcDeviceType", presenterSensor.getType().getTypeCode());
        startActivityForResult(intentSelectTargetType, REQUEST_CODE_SENSOR_TARGET_ADDRESS);
    }

    /**
     * @fn onActivityResult
     * @brief Receive the selected target address.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SENSOR_TARGET_ADDRESS) {
            // Only result code 13002 is treated as a selection. Any other code, including a
            // cancel, leaves the current target unchanged.
            if (resultCode == 13002) {
                int targetAddr = data.getIntExtra("Extra ws target address", 0);
                // Address 0 means no target, so it is logged and ignored.
                if (targetAddr == 0) {
                    Log.d(TAG, "Target address " + targetAddr + " illegal");
                } else {
                    presenterSensor.setTargetAddress(targetAddr);
                    // A new target starts with action id 0. Android delivers this result before
                    // onResume, so showSetting runs here and again on resume.
                    presenterSensor.setActionId(0);
                    showSetting();
                    BltcDebug.DbgLog(TAG, "Target address update to " + targetAddr);
                }
            }
        }
    }
}
