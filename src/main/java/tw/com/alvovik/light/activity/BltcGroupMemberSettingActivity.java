/*
 * Reuses the light setting screen for a single group member. onStart hides its edit icon, scene
 * bar, timer and Bluetooth icons, so they are hidden again each time the screen becomes visible.
 * deSelectScene only records that a scene was deselected, and back returns that flag to the caller
 * with result code 7010. On resume, SC and CCT lights push their working mode and motor position
 * into the two-colour fragment.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcGroupMemberSettingActivity extends BltcLightSettingActivity {

    public static final String RESULT_GROUP_SETTING_IS_DESELECT_SCENE = "groups setting color deselect scene";

    private boolean isDeselectScene = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        super.setEditIconVisibility(View.INVISIBLE);
        super.setSceneBarVisibility(View.INVISIBLE);
        super.setImageTimerVisibility(View.GONE);
        super.setImageBluetoothVisibility(View.GONE);
    }

    @Override
    public void deSelectScene() {
        // Only sets the flag; the inherited deSelectScene is not called.
        isDeselectScene = true;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(RESULT_GROUP_SETTING_IS_DESELECT_SCENE, isDeselectScene);

        // The caller must check for 7010. The result is set before super.onBackPressed so it is in
        // place when the activity finishes.
        setResult(7010, intent);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateLightValueToUi();
    }

    private void updateLightValueToUi() {
        // Does nothing until both the fragment and the light are available, and for any type other
        // than SC or CCT.
        if (twoColorFragment == null || light == null)
            return;

        if (light.type != BltcLight.LightType.SC && light.type != BltcLight.LightType.CCT)
            return;

        twoColorFragment.setWorkingMode(light.workingMode);
        int motorMaxValue = BltcUtil.getIntegerResource(R.integer.MOTOR_MAX_VALUE);
        int motorProgressMaxValue = BltcUtil.getIntegerResource(R.integer.MOTOR_PROGRESS_MAX_VALUE);
        // A motorX at or above MOTOR_MAX_VALUE is replaced on the light object itself by
        // MOTOR_PROGRESS_MAX_VALUE; smaller values pass unchanged.
        if (light.motorX >= motorMaxValue)
            light.motorX = motorProgressMaxValue;

        twoColorFragment.setMotorX(light.motorX);
    }

}
