/*
 * Second settings step for XKey remotes. The base screen's key panel is replaced by an
 * XKeyHalfButtons widget, and the selected key is read from that widget. Key selection opens
 * XKeySelectTargetV2Activity, and completion opens XKeySettingCompleteActivity.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.widget.XKeyHalfButtons;

public class XKeySettingTwoV2Activity extends RemoteSettingTwoV2Activity {

    private XKeyHalfButtons xKeyHalfButtonsNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        xKeyHalfButtonsNew = (XKeyHalfButtons)findViewById(R.id.xKeyButtons);
        xKeyHalfButtonsNew.setOnRemoteButtonClickListener(onRemoteButtonClickListener);
        this.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                xKeyHalfButtonsNew.setVisibility(View.VISIBLE);
                remoteButtons.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void startRemoteSettingComplete() {
        Intent intent = new Intent(XKeySettingTwoV2Activity.this, XKeySettingCompleteActivity.class);
        startActivity(intent);
    }


    /**
     * Returns the selection from the visible XKey widget instead of the hidden remoteButtons;
     * startSelectTarget and any inherited caller go through it.
     */
    @Override
    protected int getSelectButtonId() {
        return xKeyHalfButtonsNew.getSelectButtonId();
    }

    /**
     * Passes the three arrays and the widget's selected key under the "remote key ..." extra keys,
     * with request code 2010 for the returned result.
     */
    @Override
    protected void startSelectTarget() {
        Intent intent = new Intent(this,XKeySelectTargetV2Activity.class);
        intent.putExtra("remote key functions", mFunctions);
        intent.putExtra("remote key groups", mGroupIds);
        intent.putExtra("remote key scenes", mSceneIds);
        intent.putExtra("remote current button id", getSelectButtonId());
        startActivityForResult(intent,2010);
    }
}
