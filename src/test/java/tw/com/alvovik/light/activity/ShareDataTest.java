/*
 * Shares the stored setup from system settings while the app's ReceiveSetting takes it from
 * Air.SHARER in the same process over the Air shadows. The receiver must get exactly the current
 * setting string, sent in more than 20 packets. After that the complete dialog shows and both
 * advertising and the server stop. A second share is then started and cancelled from its dialog,
 * which must stop both again.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshFixture.*;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.Setups;
import tw.com.alvovik.light.ShareSetting.Air;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.ShareSetting.ReceiveSetting;

/** Share the setup from system settings; the other phone receives it with the app's ReceiveSetting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Air.Advertiser.class, Air.Scanner.class, Air.Server.class, Air.Client.class})
public class ShareDataTest {
    @Test
    public void shareGoesToOneHundredPercentAndCompleteAndCancelStopsIt() throws Exception {
        Phone phone = Setups.newPhone();
        Setups.storeTheSetup();
        Activity settings = settings(phone, grid(phone, 3000));
        item(settings, R.string.share_data);
        Dialog wait = positive(phone);
        assertTrue(wait.isShowing() && Air.isAdvertising());

        String[] received = new String[1];
        new ReceiveSetting(settings, Air.SHARER, new ReceiveSetting.ReceiveCompleteCallback() {
            public void onComplete(String completeMsg) {
                received[0] = completeMsg;
            }

            public void onFail(String failReason) {
                received[0] = failReason;
            }
        }).start();
        phone.run(500);
        assertFalse(wait.isShowing());
        assertEquals("100%...", message());
        // The callback writes either the message or the failure reason into received, so equality
        // with the setting string rules out a failure.
        assertEquals(ParserSettingData.getSettingString(), received[0]);
        assertTrue(Air.packets.size() > 20);
        phone.run(1000);
        assertEquals(settings.getString(R.string.share_data_complete_title), text(ShadowDialog.getLatestDialog(), R.id.dialog_bltc_title));
        assertFalse(Air.isAdvertising() || Air.isServerOpen());

        // The first positive closes the complete dialog; the next two start a new share and then
        // cancel it.
        positive(phone);
        item(settings, R.string.share_data);
        positive(phone);
        assertTrue(Air.isAdvertising() && Air.isServerOpen());
        positive(phone);
        assertFalse(Air.isAdvertising() || Air.isServerOpen());
    }
}
