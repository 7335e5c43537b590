/*
 * Reuses the light setting screen for a whole group, showing only the color picker with the
 * group's name as title. It records whether the parent reported a scene deselection and returns
 * that flag when the user goes back.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tw.com.alvovik.light.util.BltcDebug;

public class BltcGroupColorSettingActivity extends BltcLightSettingActivity {

    private final String TAG = "BltcGroupColorSettingActivity";
    public static final String RESULT_GROUP_SETTING_IS_DESELECT_SCENE = "groups setting color deselect scene";

    /**
     * Set by deSelectScene and passed back in the result extra on back press.
     */
    private boolean isDeselectScene = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after super.onResume, so these visibility settings override whatever the parent sets
     * there, each time the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        super.setEditIconVisibility(View.INVISIBLE);
        super.setBrightnessAndColorTemperatureVisibility(View.INVISIBLE);
        super.setSceneBarVisibility(View.INVISIBLE);
        super.setImageTimerVisibility(View.GONE);
        super.setImageBluetoothVisibility(View.GONE);

        if(colorPickerFragment != null)
            BltcDebug.DbgLog(TAG, "onResume, " + colorPickerFragment.dumpBrCtBarVisibility());

        // The title comes from the "name" extra of the launching intent.
        final String title = getIntent().getStringExtra("name");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textName.setText(title);
            }
        });
    }

    @Override
    public void deSelectScene() {
        isDeselectScene = true;
    }

    @Override
    public void onBackPressed() {

        final Intent intent = new Intent();

        intent.putExtra(RESULT_GROUP_SETTING_IS_DESELECT_SCENE, isDeselectScene);

        // Uses result code 7010 rather than RESULT_OK, and it is set before super.onBackPressed so
        // it is in place when the activity finishes.
        setResult(7010, intent);

        super.onBackPressed();
    }
}
