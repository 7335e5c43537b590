/*
 * Edits the color, cool-white, warm-white and brightness values of a lighting target through a
 * FiveChannelFragment, and the mesh address chooses the target: 65535 stands for every RGBTW
 * light, 32768 to 65534 for a group, and lower values for a single light. onCreate seeds defaults,
 * setFragment attaches the fragment and loads the light's values into it, and onResume refreshes
 * it from saved all-light settings or from the group. updateSettingToTarget copies the fragment's
 * values back into the light, into the group and its RGBTW members, or into every RGBTW light.
 * onBackPressed hands brightness and a deselect-scene flag back to the caller.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.fragments.FiveChannelFragment;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.util.BltcDebug;

public class FiveChannelSettingActivity extends BltcLightSettingActivity {
    /**
     * Result extra key under which onBackPressed returns isDeselectScene.
     */
    public static final String RESULT_GROUP_SETTING_IS_DESELECT_SCENE = "groups setting color deselect scene";
    private final String TAG = FiveChannelSettingActivity.class.getSimpleName();
    /**
     * Only deSelectScene sets this, and only for group addresses; it is reported to the caller on
     * back.
     */
    private boolean isDeselectScene = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both the all-lights address and any group address start as RGBTW with color 0, cw 100
        // and ww 0. These are written before super.onCreate, so the superclass's creation steps
        // already see them.
        if (this.meshAddress == 0xFFFF) {
            light.type = BltcLight.LightType.RGBTW;
            light.color = 0;
            light.cw = 100;
            light.ww = 0;
        } else if (meshAddress >= 32768) {
            light.type = BltcLight.LightType.RGBTW;
            light.color = 0;
            light.cw = 100;
            light.ww = 0;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setFragment() {
        fragmentManager =getSupportFragmentManager();
        // Reuses a FiveChannelFragment already in the container, as after the activity is
        // recreated, instead of always building a new one; the instanceof test also rules out
        // null.
        Fragment mFragment = fragmentManager.findFragmentById(R.id.layout_fragment);
        if (mFragment != null && mFragment instanceof FiveChannelFragment) {
            fiveChannelFragment = (FiveChannelFragment) mFragment;
            BltcDebug.DbgLog(TAG,"find FiveChannelFragment,"+fiveChannelFragment.toString());
        } else {
            fiveChannelFragment = new FiveChannelFragment();
            BltcDebug.DbgLog(TAG,"new FiveChannelFragment,"+fiveChannelFragment);
        }
        // The fragment gets the address and the light's current values before the transaction
        // commits, so it starts from the seeded state.
        fiveChannelFragment.meshAddress = this.meshAddress;
        fiveChannelFragment.setBrightness(light.brightness);
        fiveChannelFragment.setColor(light.color);
        fiveChannelFragment.setCW(light.cw);
        fiveChannelFragment.setWW(light.ww);

        fragmentManager.beginTransaction()
                .replace(R.id.layout_fragment, fiveChannelFragment)
                .commit();

        // group address range
        if (this.meshAddress >= 32768) {
            // 65535 also falls in this range, so the all-lights screen hides the same controls as
            // a group.
            setImageEditLightVisibility(View.INVISIBLE);
            setSceneBarVisibility(View.GONE);
            setLayoutButtonVisibility(View.GONE);
        }

        // Any user change in the fragment clears the active scene through deSelectScene.
        fiveChannelFragment.setOnChangedCallback(new FiveChannelFragment.OnChangedCallback() {

            @Override
            public void onChanged(int color, int ww, int cw, int brightnessValue) {
                deSelectScene();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Intent intent = getIntent();
        // -1 marks a missing "Brightness" extra; a passed value overrides the stored brightness.
        int brightness = intent.getIntExtra("Brightness", -1);

        if (this.light.meshAddress == 65535) {
            // Loads the persisted all-RGBTW values into light, the counterpart of
            // saveDummyRgbtwAllSetting in onPause.
            MiscSetting.loadDummyRgbtwAllSetting(this, this.light);

            if (brightness != -1) {
                this.light.brightness = brightness;
            }

            updateUi(
                    light.color,
                    light.cw,
                    light.ww,
                    light.mode,
                    light.brightness,
                    light.workingMode);

            BltcDebug.DbgLog(TAG,"onResume, color=0x"+ Integer.toHexString(light.color)
                    +",cw="+light.cw+",ww="+light.ww+",bri="+light.brightness);
        }
        else {
            // Groups show their own stored values, and group.mode fills both the mode and
            // workingMode arguments. A single light gets no refresh here.
            if (this.light.meshAddress >= 32768) {
                BltcGroup group = BltcGroups.getInstance().getByMeshAddress(light.meshAddress);

                if (brightness != -1) {
                    group.brightness = brightness;
                }

                updateUi(
                        group.rgbtwColor,
                        group.cw,
                        group.ww,
                        group.mode,
                        group.brightness,
                        group.mode);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the all-lights target is persisted on pause; groups and single lights stay in the
        // in-memory models.
        if (this.light.meshAddress == 65535) {
            MiscSetting.saveDummyRgbtwAllSetting(this, this.light);
        }
    }

    @Override
    protected void updateUi(int color, int cw, int ww, byte mode, int brightness, byte workingMode) {
        if (fiveChannelFragment != null) {
            fiveChannelFragment.setColor(color);
            fiveChannelFragment.setBrightness(brightness);
            fiveChannelFragment.setCW(cw);
            fiveChannelFragment.setWW(ww);

            BltcDebug.DbgLog(TAG,"updateUi,color=0x"+ Integer.toHexString(fiveChannelFragment.getColor())
                    +",cw="+fiveChannelFragment.getCW()
                    +",ww="+ fiveChannelFragment.getWW()
                    +",bri="+fiveChannelFragment.getBrightness());
        }
    }

    @Override
    protected void updateSettingToTarget() {
        if (fiveChannelFragment == null) {
            return;
        }
        // Copies the fragment values into light and pushes them to every RGBTW light. onPause saves
        // them with saveDummyRgbtwAllSetting.
        if (this.meshAddress == 65535) {
            light.color = fiveChannelFragment.getColor();
            light.ww = fiveChannelFragment.getWW();
            light.cw = fiveChannelFragment.getCW();
            light.brightness = fiveChannelFragment.getBrightness();

            updateSettingToAllRGBTW();

            BltcDebug.DbgLog(TAG,"updateSettingToTarget,color=0x"+ Integer.toHexString(light.color)
                    +",cw="+light.cw+",ww="+light.ww+",bri="+light.brightness);
        } else if (meshAddress >= 32768)
        {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(this.meshAddress);
            group.brightness = fiveChannelFragment.getBrightness();
            group.rgbtwColor = fiveChannelFragment.getColor();
            group.cw=fiveChannelFragment.getCW();
            group.ww=fiveChannelFragment.getWW();

            updateSettingToRgbtwMember();
        }
        else
        {
            // A single light takes the values only when it is RGBTW; any other type is just
            // logged.
            if (this.light.type == BltcLight.LightType.RGBTW) {
                this.light.brightness = fiveChannelFragment.getBrightness();
                this.light.color = fiveChannelFragment.getColor();
                this.light.cw=fiveChannelFragment.getCW();
                this.light.ww=fiveChannelFragment.getWW();
            } else {
                BltcDebug.DbgLog(TAG,"Wrong light type");
            }
        }
    }

    /**
     * Walks the whole light list and overwrites color, ww, cw and brightness on every RGBTW light
     * with the values in light; lights of other types are left alone.
     */
    private void updateSettingToAllRGBTW() {
        for (int i=0; i<BltcLights.getInstance().size(); i++) {
            BltcLight mLight = BltcLights.getInstance().get(i);
            if (mLight.type == BltcLight.LightType.RGBTW) {
                mLight.color = this.light.color;
                mLight.ww=this.light.ww;
                mLight.cw=this.light.cw;
                mLight.brightness = this.light.brightness;
            }
        }
    }

    /**
     * Resolves each member address of the group to a light and copies the group's values onto it.
     * Addresses with no known light, or with a non-RGBTW light, are skipped.
     */
    private void updateSettingToRgbtwMember() {
        BltcGroup group = BltcGroups.getInstance().getByMeshAddress(this.meshAddress);
        int size = group.getMemberSize();

        for (int i=0; i<size; i++) {
            int addr = group.getMemberAddr(i);
            BltcLight mLight = BltcLights.getInstance().getByMeshAddress(addr);
            if (mLight != null &&
                    mLight.type == BltcLight.LightType.RGBTW) {
                mLight.brightness = group.brightness;
                mLight.color = group.rgbtwColor;
                mLight.ww = group.ww;
                mLight.cw = group.cw;

                BltcDebug.DbgLog(TAG,"updateSettingToRgbtwMember," + mLight.name +",color=0x"+Integer.toHexString(mLight.color));
            }
        }
    }

    @Override
    public void deSelectScene() {
        // Single lights use the superclass behavior; addresses 32768 to 65534 only raise
        // isDeselectScene for the caller, and 65535 does neither.
        if (this.meshAddress < 32768) {
            super.deSelectScene();
        }
        else {
            if (this.meshAddress >= 32768 &&
                    this.meshAddress < 65535) {
                isDeselectScene = true;
            }
        }
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        intent.putExtra(RESULT_GROUP_SETTING_IS_DESELECT_SCENE, isDeselectScene);

        // Reads the fragment's brightness here, so the caller gets the latest slider value even
        // without a call to updateSettingToTarget.
        if (fiveChannelFragment != null) {
            light.brightness = fiveChannelFragment.getBrightness();
        }
        // Uses the same "Brightness" key that onResume reads.
        intent.putExtra("Brightness", light.brightness);

        // 7010 is the result code the caller receives with this intent.
        setResult(7010, intent);
        super.onBackPressed();
    }
}
