/*
 * Runs the base action-selection screen but replaces its key panel with an XKeyHalfButtons widget.
 * The widget gets the inherited click listener and is shown while the base remoteButtons is
 * hidden. The three selection overrides delegate to it, so base logic reads and sets the selection
 * on the visible widget.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.view.View;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.widget.XKeyHalfButtons;

public class XKeySelectActionActivity extends RemoteSelectActionActivity{
    private XKeyHalfButtons xKeyHalfButtonsNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        xKeyHalfButtonsNew = (XKeyHalfButtons)findViewById(R.id.xKeyButtons);
        xKeyHalfButtonsNew.setOnRemoteButtonClickListener(onRemoteButtonClickListener);
        // onCreate runs on the UI thread, so this runnable executes immediately, before onCreate
        // returns.
        this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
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
}
