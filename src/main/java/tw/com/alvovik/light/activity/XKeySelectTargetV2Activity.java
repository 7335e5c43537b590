/*
 * Runs the base target-selection screen with the same panel swap: the XKeyHalfButtons widget
 * replaces remoteButtons, and imageView21 is set to the XKey artwork. The selection overrides
 * delegate to the widget, and choosing an action opens XKeySelectActionActivity.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.widget.XKeyHalfButtons;

public class XKeySelectTargetV2Activity extends RemoteSelectTargetV2Activity {

    private ImageView imageView21;
    private XKeyHalfButtons xKeyHalfButtonsNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageView21 = (ImageView)findViewById(R.id.imageView21);
        xKeyHalfButtonsNew = (XKeyHalfButtons)findViewById(R.id.xKeyButtons);
        xKeyHalfButtonsNew.setOnRemoteButtonClickListener(onRemoteButtonClickListener);
        this.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                imageView21.setImageResource(R.drawable.x_key_button1);
                xKeyHalfButtonsNew.setVisibility(View.VISIBLE);
                remoteButtons.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void setSelectButtonId(int buttonId) {
        xKeyHalfButtonsNew.setSelectButtonId(buttonId);
    }

    @Override
    protected void updateButtonView() {
        xKeyHalfButtonsNew.updateButtonView();
    }

    @Override
    protected int getSelectButtonId() {
        return xKeyHalfButtonsNew.getSelectButtonId();
    }

    /**
     * Sends the three arrays and the widget's current selection, not the position argument, under
     * the "remote key ..." extra keys. It uses request code 3010, so the result comes back to this
     * activity with that code.
     */
    @Override
    protected void startSelectAction(int position) {
        Intent intent = new Intent(this,XKeySelectActionActivity.class);
        intent.putExtra("remote key functions", mFunctions);
        intent.putExtra("remote key groups", mGroupIds);
        intent.putExtra("remote key scenes", mSceneIds);
        intent.putExtra("remote current button id", getSelectButtonId());
        startActivityForResult(intent,3010);
    }
}
