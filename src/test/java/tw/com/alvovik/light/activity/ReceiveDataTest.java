/*
 * Runs both phones of a setup transfer in one process: the Air shadows of the advertiser, scanner,
 * server and client carry what AdvertiseSetting sends to this app's receive screens. Each test
 * gets a fresh phone. It then either imports a shared setup on first launch, or starts from one
 * stored lamp and checks three failures: no phone found, a broken link and a cut-off payload. Each
 * failure must leave that lamp and the mesh name in memory and in the database.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshFixture.*;

import android.app.Activity;
import android.app.Dialog;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.Phone;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.AdvertiseSetting;
import tw.com.alvovik.light.ShareSetting.Air;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.ShareSetting.Setups;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/** Receive the whole setup from a phone that shares it (the sharing code on the other side). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Air.Advertiser.class, Air.Scanner.class, Air.Server.class, Air.Client.class})
public class ReceiveDataTest {
    private Phone phone;

    @Before
    public void newPhone() throws Exception {
        phone = Setups.newPhone();
    }

    /** The other phone shares its setup (or any payload), then this process becomes the receiving phone. */
    private static String otherPhoneShares(String payload) {
        // With no payload given, the setup comes from a sharing phone built by Setups.sharer; its
        // string is read before Setups.forget runs and is returned so a test can compare the
        // import against it.
        if (payload == null) {
            Setups.sharer();
            payload = ParserSettingData.getSettingString();
            Setups.forget();
        }
        // The listener ignores every callback, because the tests check only what the receiving
        // side shows and stores.
        new AdvertiseSetting(RuntimeEnvironment.getApplication(), new AdvertiseSetting.AdvertisSettingProgressListener() {
            public void onConnected() {
            }

            public void onProgressChanged(int progress) {
            }

            public void onFailed(String reason) {
            }
        }).start(payload);
        return payload;
    }

    private Activity receiveScreenFromSettingsWithAnOldLamp() throws Exception {
        BltcLight old = new BltcLight();
        old.meshAddress = 5;
        old.name = "Old lamp";
        old.macAddress = "A4:C1:38:00:00:05";
        CountDownLatch saved = new CountDownLatch(1);
        // saveLights answers on a callback, so the latch holds the test until the lamp is saved;
        // five seconds without the answer fails the test.
        DatabaseController.getInstance().saveLights(Collections.singletonList(old), saved::countDown);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        Activity settings = settings(phone, grid(phone, 3000));
        item(settings, R.string.receive_data);
        positive(phone);
        // The tests let a search run for 5100 ms; after that, either the found phone is listed or
        // the no-phone prompt is showing.
        return phone.run(5100);
    }

    private void receiveFromTheFoundPhone(Activity receive) {
        GridView sources = receive.findViewById(R.id.grid_source);
        // Exactly one sharing phone must be found; its tile is picked and the left button starts
        // the receive.
        assertEquals(1, sources.getAdapter().getCount());
        tap(sources, 0);
        receive.findViewById(R.id.button_raduis_left).performClick();
        phone.run(1000);
    }

    private void assertTheOldDataIsKept(String shownFailure) throws Exception {
        assertEquals(shownFailure, message());
        assertEquals("Smart_1234", TelinkLightApplication.getApp().getMesh().name);
        assertEquals(1, BltcLights.getInstance().size());
        assertEquals("Old lamp", BltcLights.getInstance().get(0).name);
        String[] stored = new String[2];
        CountDownLatch loaded = new CountDownLatch(2);
        // Both loads answer on callbacks that write into stored, and the latch of two waits for
        // both. If the store held no lamp, get(0) would throw inside the callback, the latch would
        // never reach zero and the await would fail after five seconds.
        DatabaseController.getInstance().loadLights(lights -> { stored[0] = lights.size() + " " + lights.get(0).name; loaded.countDown(); });
        DatabaseController.getInstance().loadMesh(mesh -> { stored[1] = mesh.name; loaded.countDown(); });
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        assertEquals("1 Old lamp", stored[0]);
        assertEquals("Smart_1234", stored[1]);
    }

    @Test
    public void aNewPhoneImportsTheWholeSetupFromTheBuildTypeScreen() {
        String shared = otherPhoneShares(null);
        phone.launch();
        Activity guide = phone.run(3000);
        // Three swipes reach the guide's fourth page, where the do-not-show box and the finish
        // button are used.
        for (int page = 1; page < 4; page++) guide = phone.swipeLeft();
        guide.findViewById(R.id.check_do_not_show_guide).performClick();
        guide.findViewById(R.id.button_text).performClick();
        Activity buildType = phone.run(100);
        buildType.findViewById(R.id.check_import_mesh).performClick();
        buildType.findViewById(R.id.button_confirm).performClick();
        receiveFromTheFoundPhone(phone.run(5100));

        Dialog complete = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.receive_data_complete_title), text(complete, R.id.dialog_bltc_title));
        complete.findViewById(R.id.dialog_bltc_button_positive).performClick();
        assertTrue(phone.run(1000) instanceof BltcGridLightListActivity);
        assertEquals(shared, ParserSettingData.getSettingString());

        // After a restart the app must open on the grid and give back the same setting string, so
        // the import was stored and not only held in memory.
        phone = Setups.restart(phone);
        phone.launch();
        assertTrue(phone.run(3000) instanceof BltcGridLightListActivity);
        assertEquals(shared, ParserSettingData.getSettingString());
    }

    @Test
    public void noPhoneFoundOffersRetryThenCancel() throws Exception {
        // Nothing advertises in this test, so the search finds no phone and the prompt offers a
        // retry.
        Activity receive = receiveScreenFromSettingsWithAnOldLamp();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(receive.getString(R.string.button_retry), text(prompt, R.id.dialog_bltc_button_positive));
        prompt.findViewById(R.id.dialog_bltc_button_positive).performClick();
        phone.run(5100);
        Dialog again = ShadowDialog.getLatestDialog();
        // A second search that again finds nothing shows a new prompt; its negative button must
        // close the receive screen.
        assertTrue(again != prompt && again.isShowing());
        again.findViewById(R.id.dialog_bltc_button_negative).performClick();
        assertTrue(receive.isFinishing());
    }

    @Test
    public void aBrokenTransferKeepsTheOldData() throws Exception {
        otherPhoneShares(null);
        // With Air.breakAfter set before the receive screen opens, the receive must end in the
        // transfer-cancel message and leave the old data.
        Air.breakAfter = 3;
        Activity receive = receiveScreenFromSettingsWithAnOldLamp();
        receiveFromTheFoundPhone(receive);
        assertTheOldDataIsKept(receive.getString(R.string.receive_fail_transfer_cancel));
    }

    @Test
    public void aMalformedPayloadKeepsTheOldData() throws Exception {
        // The JSON stops inside the light array and cannot be parsed, so the receive must report
        // the transfer failure and keep the old data.
        otherPhoneShares("{\"name\":\"Smart_abcd\",\"pw\":\"5678\",\"light\":[{\"id\":33,");
        Activity receive = receiveScreenFromSettingsWithAnOldLamp();
        receiveFromTheFoundPhone(receive);
        assertTheOldDataIsKept(receive.getString(R.string.transfer_fail));
    }
}
