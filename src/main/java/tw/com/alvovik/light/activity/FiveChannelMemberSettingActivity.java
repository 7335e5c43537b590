/*
 * Reuses the five-channel settings screen but, on every resume, hides the edit-light image, scene
 * bar and layout button.
 */
package tw.com.alvovik.light.activity;

import android.view.View;

public class FiveChannelMemberSettingActivity extends FiveChannelSettingActivity {


    @Override
    protected void onResume() {
        super.onResume();
        setImageEditLightVisibility(View.INVISIBLE);
        setSceneBarVisibility(View.GONE);
        setLayoutButtonVisibility(View.GONE);
    }
}
