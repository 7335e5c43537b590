/*
 * Reuses the triac mode selection screen to pick a sensor working mode. onCreate relabels two
 * options and the title, onClick maps each of three layouts to a mode code in the inherited
 * mSelectedMode, and updateSelected highlights the chosen layout. setTriacMode sends that code to
 * the device at meshAddress through SetFirebeeWorkingModeRunnable while a busy dialog is shown. On
 * a confirmed reply it clears triac data, stores the mode on mDevice and in the database, and
 * opens the completion screen. The fields and dialog used here (mSelectedMode, firstFlag,
 * twoButtonBar, mBusyDialog, mDevice, meshAddress) are inherited from TriacModeSelectActivity.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.SetFirebeeWorkingModeRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;

public class SensorWorkingModeSettingActivity extends TriacModeSelectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.ct_text)).setText(getString(R.string.triac_mode_ct_mix));
        ((TextView) findViewById(R.id.rgb_text)).setText(getString(R.string.triac_mode_ct_independence));
        ((ImageView) findViewById(R.id.rgb_img)).setImageResource(R.drawable.background_triac_ct);
        TextView title=findViewById(R.id.textTriacModeSelectTitle);
        // The null check lets the screen run with a layout that has no title view.
        if (title!=null) title.setText(getString(R.string.triac_set_mode));
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view leave mSelectedMode unchanged.
        switch (v.getId()) {
            // The codes assigned here (BR 1, CT 2, RGBW 6) must be the ones updateSelected tests
            // for, or every option is drawn unselected and the button bar is hidden.
            case R.id.layoutBR:
                mSelectedMode = 1;
                updateSelected();
                break;

            case R.id.layoutCT:
                mSelectedMode = 2;
                updateSelected();
                break;

            case R.id.layoutRGBW:
                mSelectedMode = 6;
                updateSelected();
                break;
        }

    }

    @Override
    protected void updateSelected() {
        // The chosen layout has its background cleared and the other two get the no-select
        // drawable. The button bar appears only once firstFlag is false.
        if (mSelectedMode == 1) {
            layoutBR.setBackground(null);
            layoutCT.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutRGBW.setBackgroundResource(R.drawable.background_triac_no_select);
            if (!firstFlag) twoButtonBar.setVisibility(View.VISIBLE);
        } else if (mSelectedMode == 2) {
            layoutBR.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutCT.setBackground(null);
            layoutRGBW.setBackgroundResource(R.drawable.background_triac_no_select);
            if (!firstFlag) twoButtonBar.setVisibility(View.VISIBLE);
        } else if (mSelectedMode == 6) {
            layoutBR.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutCT.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutRGBW.setBackground(null);
            if (!firstFlag) twoButtonBar.setVisibility(View.VISIBLE);
        } else {
            layoutBR.setBackground(null);
            layoutCT.setBackground(null);
            layoutRGBW.setBackground(null);
            twoButtonBar.setVisibility(View.INVISIBLE);
        }
    }

    protected void setTriacMode(){
        // runOnUiThread lets setTriacMode be called from any thread and still show the dialog
        // safely.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                mBusyDialog.show();
            }
        });
        // The request carries the target mesh address, the chosen mode and the device type code.
        // go() starts it, and the outcome comes back only through the callback, which dismisses
        // the busy dialog on every path.
        new SetFirebeeWorkingModeRunnable(meshAddress,  mSelectedMode, mDevice.type.getTypeCode(), new SetFirebeeWorkingModeRunnable.SetModeCallback(){

            @Override
            public void onSuccess(int meshAddress, byte curMode) {
                // A reply counts as success only when it comes from this screen's device and
                // reports curMode 0. A reply from another address or with any other status is
                // shown as a failure.
                if(meshAddress==SensorWorkingModeSettingActivity.this.meshAddress&&curMode==0){
                    clearTriacData();
                    // startSetCompleteActivity calls finish(), but the following lines still run
                    // in this callback, so the mode is stored after the next screen has been
                    // launched.
                    startSetCompleteActivity();
                    mDevice.mTriacMode = mSelectedMode;
                    DatabaseController.getInstance().saveTriacMode(meshAddress, (byte) mSelectedMode);
                    BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                    BltcDebug.DbgLog(TAG,light.name+",mTriacMode change to "+BltcMeshCommand.geTriacModeName(curMode)+", and save");
                    if (mBusyDialog != null && mBusyDialog.isShowing()) mBusyDialog.dismiss();
                } else {
                    showSetModeFailMessage();
                    if (mBusyDialog != null && mBusyDialog.isShowing()) mBusyDialog.dismiss();
                }
            }

            @Override
            public void onFail(int meshAddress) {
                showSetModeFailMessage();
                if (mBusyDialog != null && mBusyDialog.isShowing()) mBusyDialog.dismiss();
            }
        }).go();
    }

    /**
     * The address is passed on under the same extra key. finish() removes this screen, so pressing
     * back from the completion screen does not return to mode selection.
     */
    protected void startSetCompleteActivity() {
        Intent intent = new Intent(this, SensorSettingCompleteActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", meshAddress);
        startActivity(intent);
        finish();
    }
}
