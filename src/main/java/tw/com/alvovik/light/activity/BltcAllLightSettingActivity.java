/*
 * Reuses the single-light settings screen for the all-lights case, adding an RGBTW button and
 * hiding the edit icon, scene bar, timer and Bluetooth images. When the light's mesh address is
 * 0xFFFF, its settings are loaded from MiscSetting on resume, pushed into the UI, and saved back
 * on pause. The RGBTW button opens FiveChannelSettingActivity for that same address. The
 * brightness it returns is written to the light, the color picker and the saved setting.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.MiscSetting;

public class BltcAllLightSettingActivity extends BltcLightSettingActivity {
    private final String TAG = this.getClass().getSimpleName();
    public static final int REQUEST_CODE_ALL_5_CH = 12345;

    private Button buttonRgbtw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        buttonRgbtw = (Button) findViewById(R.id.button_rgbtw);
        buttonRgbtw.setVisibility(View.VISIBLE);

        buttonRgbtw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRgbtwSetting();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied after super.onResume, so these visibility settings are the last ones set on each
        // resume.
        super.setEditIconVisibility(View.INVISIBLE);
        super.setSceneBarVisibility(View.GONE);

        super.setImageTimerVisibility(View.GONE);
        super.setImageBluetoothVisibility(View.GONE);

        // The stored setting is loaded only for the 0xFFFF address; any other address keeps
        // whatever state the parent screen holds.
        if (light.meshAddress == 0xFFFF) {
            MiscSetting.loadDummyLightAllSetting(this, light);
            updateUi(light.color, light.colorTemperature, light.cycleTime, light.mode, light.brightness, light.workingMode);
            updateMotorX(light.motorX);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (light.meshAddress == 0xFFFF) {
            MiscSetting.saveDummyLightAllSetting(this, light);
        }
    }


    /**
     * Used to set the RGB TW colors.
     */
    private void startRgbtwSetting() {
        Intent i = new Intent(this, FiveChannelSettingActivity.class);
        i.putExtra("meshAddress", 0xFFFF);
        // Sent under the key "Brightness", the same key that onActivityResult reads back from the
        // result.
        i.putExtra("Brightness", super.getColorPickerBrightness());
        this.startActivityForResult(i, REQUEST_CODE_ALL_5_CH);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_ALL_5_CH:
                // -1 is the fallback when the result carries no Brightness extra, and in that case
                // the light is left unchanged.
                int brightness = data.getIntExtra("Brightness", -1);
                if (brightness != -1) {
                    light.brightness = brightness;
                    super.setColorPickerBrightness(brightness);
                    // onPause stored the setting before the panel opened; onResume loads it next.
                    MiscSetting.saveDummyLightAllSetting(this, light);
                }
                break;
        }
    }

}
