/*
 * Starts the update path of AboutDeviceActivity in old-firmware mode, but only when the device's
 * OTA code is 4; otherwise the click does nothing.
 */
package tw.com.alvovik.light.activity;

import android.view.View;

class OldFwClickListener implements View.OnClickListener {

    final AboutDeviceActivity activity;

    OldFwClickListener(final AboutDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.mDevice != null && activity.mDevice.otaCode == 4) {
            activity.isOtaOldFw = true;
            activity.prepareDirectOta();
        }
    }
}
