/*
 * Routes the XKey remote's first settings step to the XKey screens. A firmware-version reply for
 * this remote leads to XKeySettingTwoV2Activity, and the guide and edit hooks open the XKey guide
 * and edit screens.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.widget.BltcBusyDialog;

public class XKeySettingOneActivity extends RemoteSettingOneActivity {

    @Override
    protected void getFwVerOnSuccess(int deviceAddr, String ver, int chipType, int otaCode, BltcBusyDialog busyDialog) {
        // Replies for other addresses are ignored. Calling finish() after starting the next screen
        // removes this one from the back stack.
        if (deviceAddr != mRemoteAddr) return;
        busyDialog.dismiss();
        startRemoteSettingTwo();
        finish();
    }

    @Override
    protected void startRemoteGuide() {
        Intent intent = new Intent(this,XKeyGuideActivity.class);
        intent.putExtra("BltcRemoteAddress", mRemoteAddr);
        startActivity(intent);
    }

    @Override
    protected void startRemoteSettingTwo() {
        Intent intent = new Intent(this,XKeySettingTwoV2Activity.class);
        intent.putExtra("BltcRemoteAddress", mRemoteAddr);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    protected void startRemoteEdit() {
        Intent intent = new Intent(this,XKeyEditActivity.class);
        // This hand-off passes the address under BltcExtraDeviceAddress rather than
        // BltcRemoteAddress.
        intent.putExtra("BltcExtraDeviceAddress",mRemoteAddr);
        startActivity(intent);
    }

}
