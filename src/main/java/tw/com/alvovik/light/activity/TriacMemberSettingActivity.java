/*
 * Reuses the triac setting screen for group members, hiding the edit icon, scene bar, timer and
 * Bluetooth images, and reports back whether a scene was deselected. The flag set by deSelectScene
 * is returned to the caller as a boolean extra with result code 7010 when Back is pressed.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.view.View;

import tw.com.alvovik.light.util.BltcDebug;

public class TriacMemberSettingActivity extends TriacSettingActivity {
    private final String TAG = getClass().getSimpleName();
    private boolean isDeselectScene = false;
    public static final String RESULT_GROUP_SETTING_IS_DESELECT_SCENE = "groups setting color deselect scene";

    @Override
    protected void onStart() {
        super.onStart();
        super.setEditIconVisibility(View.INVISIBLE);
        super.setSceneBarVisibility(View.INVISIBLE);
        super.setImageTimerVisibility(View.GONE);
        super.setImageBluetoothVisibility(View.GONE);
        BltcDebug.DbgLog(TAG, "onStart,getEditIconVisibility()=" + super.getEditIconVisibility());
    }

    @Override
    protected void onResume() {
        super.onResume();
        BltcDebug.DbgLog(TAG, "onResume,getEditIconVisibility()=" + super.getEditIconVisibility());
    }

    @Override
    public void deSelectScene() {
        // The parent implementation is not called; the deselection is only recorded here and
        // returned on Back.
        isDeselectScene = true;
    }

    @Override
    public void onBackPressed() {
        Intent it = new Intent();
        it.putExtra(RESULT_GROUP_SETTING_IS_DESELECT_SCENE, isDeselectScene);
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(7010, it);
        super.onBackPressed();
    }
}
