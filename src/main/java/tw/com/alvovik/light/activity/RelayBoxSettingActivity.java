/*
 * Shows a relay box settings screen by giving the base light-setting screen a relay box fragment
 * bound to the current mesh address, and hides the base screen's scenes icon.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.fragments.RelayBoxFragment;
import tw.com.alvovik.light.util.BltcDebug;

public class RelayBoxSettingActivity extends BltcLightSettingActivity{

    RelayBoxFragment relayBoxFragment;
    private String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setScenesIconHide(true);
    }

    @Override
    protected void setFragment() {
        relayBoxFragment = new RelayBoxFragment();
        // meshAddress is inherited, and it is handed to the fragment before the fragment is
        // attached.
        relayBoxFragment.setMeshAddr(meshAddress);

        startRelayBoxSetting();
    }

    protected void startRelayBoxSetting(){
        BltcDebug.DbgLog(TAG, "startRelayBoxSetting fragment, meshAddr=" + meshAddress);
        // replace drops whatever fragment layout_fragment currently holds and shows the relay box
        // fragment there.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_fragment, relayBoxFragment)
                .commit();
    }

}
