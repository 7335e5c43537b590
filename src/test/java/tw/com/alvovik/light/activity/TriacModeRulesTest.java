/*
 * Robolectric tests of the working-mode rules for dimmer-type lights, run through the activities
 * against the shared singletons (BltcLights, BltcTimers, BltcGroups) and the DatabaseController
 * store. Lights are placed with known(), and screens are built with open() or reached the way a
 * user would through modeScreen(); tapping a tile reads back the mode the screen would send. One
 * test checks which mode screen each light type opens and the mode behind each tile. One checks
 * which modes give the setting screen a colour picker. One calls clearTriacData directly and
 * checks both the objects in memory and what the database holds afterwards. open() and known() are
 * package-visible so TriacModeTest reuses them.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import tw.com.alvovik.light.MeshFixture;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcTimers;

/** The working-mode rules: the modes each device type offers, the panel a mode shows, what a mode change clears (failure: TriacModeTest). */
@RunWith(RobolectricTestRunner.class)
public class TriacModeRulesTest {
    /**
     * Runs the activity through setup(), so it is created, started and resumed before the test
     * touches its views.
     */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Registers a fixture light in BltcLights with the given stored mode, since the activities
     * look the light up by its mesh address; the same object is returned so a test can see changes
     * made to it in place.
     */
    static BltcLight known(int address, BltcLight.LightType type, int mode) {
        BltcLight light = MeshFixture.light(address, type);
        light.mTriacMode = mode;
        BltcLights.getInstance().add(light);
        return light;
    }

    /** Edit, "Set working mode", the warning's button: the mode screen the light's type opens. */
    private static TriacModeSelectActivity modeScreen(BltcLight.LightType type, int address, int mode) {
        // The light must be registered first, as the edit screen is opened with only its mesh
        // address.
        known(address, type, mode);
        Activity edit = open(TriacEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TriacEditActivity.class).putExtra("meshAddress", address));
        MeshFixture.item(edit, R.string.triac_set_mode);
        // Confirms the warning shown after the menu item; the edit screen then starts the mode
        // screen, whose intent is captured next.
        MeshFixture.positive();
        Intent next = shadowOf(edit).getNextStartedActivity();
        try {
            // The class comes from the started intent rather than from the test, so the cast also
            // checks that each type's screen is a TriacModeSelectActivity or a subclass; an
            // unknown class fails the test as an AssertionError.
            return (TriacModeSelectActivity) open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks one mode tile and returns the mode the screen then holds as selected, which is what
     * it would send on confirming.
     */
    private static byte tap(TriacModeSelectActivity screen, int tile) {
        screen.findViewById(tile).performClick();
        return screen.mSelectedMode;
    }

    @Test
    public void eachTypeOffersItsModesAndOpensOnTheStoredOne() throws Exception {
        MeshFixture.joined();
        TriacModeSelectActivity triac = modeScreen(BltcLight.LightType.Triac0_10V, 40, 2);
        assertEquals(TriacModeSelectActivity.class, triac.getClass());
        // Stored mode 2 belongs to the CT tile, which opens without a background while the
        // unselected BR tile has one; the button bar stays hidden until a tile is tapped.
        assertNull(triac.layoutCT.getBackground());
        assertNotNull(triac.layoutBR.getBackground());
        assertTrue(triac.twoButtonBar.getVisibility() != View.VISIBLE);
        assertEquals(1, tap(triac, R.id.layoutBR));
        assertEquals(View.VISIBLE, triac.twoButtonBar.getVisibility());
        assertEquals(2, tap(triac, R.id.layoutCT));
        assertEquals(5, tap(triac, R.id.layoutRGBW));

        // A Triac1_10V light hides the RGBW tile, so mode 5 is not offered to it.
        assertEquals(View.INVISIBLE, modeScreen(BltcLight.LightType.Triac1_10V, 41, 1).layoutRGBW.getVisibility());

        TriacModeSelectActivity adapter = modeScreen(BltcLight.LightType.Adapter0_10V_Microwave, 42, 6);
        // An adapter opens its own subclass, and its third tile selects 6 where the triac's
        // selects 5.
        assertEquals(AdapterModeSelectActivity.class, adapter.getClass());
        assertNull(adapter.layoutRGBW.getBackground());
        assertEquals(1, tap(adapter, R.id.layoutBR));
        assertEquals(2, tap(adapter, R.id.layoutCT));
        assertEquals(6, tap(adapter, R.id.layoutRGBW));

        TriacModeSelectActivity strip = modeScreen(BltcLight.LightType.Strip, 43, 12);
        assertEquals(StripModeSelectActivity.class, strip.getClass());
        // Stored mode 12 sits on the third channel tile, so index 2 opens without a background;
        // the tiles map in order to modes 1, 2, 12, 5 and 13.
        assertNull(strip.layoutCh[2].getBackground());
        int[] modes = {1, 2, 12, 5, 13};
        for (int i = 0; i < modes.length; i++) assertEquals(modes[i], tap(strip, strip.layoutChId[i]));
    }

    @Test
    public void modesOneTwoAndSixShowTheTwoColourPanelTheOthersThePicker() throws Exception {
        MeshFixture.joined();
        // Each mode gets a fresh light and screen, as the address is advanced after every use.
        int address = 50;
        for (int mode : new int[]{1, 2, 6, 5, 12, 13}) {
            known(address, BltcLight.LightType.Strip, mode);
            Activity setting = open(TriacSettingActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), TriacSettingActivity.class).putExtra("meshAddress", address++));
            // Runs the work posted to the main looper so the panel for the mode is in place before
            // the lookup.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The picker is expected only for modes 5, 12 and 13, while modes 1, 2 and 6 give the
            // two-colour panel; the message names the failing mode.
            assertEquals("mode " + mode, mode == 5 || mode >= 12, setting.findViewById(R.id.color_picker) != null);
        }
    }

    @Test
    public void aModeChangeClearsTheLightsTimersScenesAndGroups() throws Exception {
        MeshFixture.joined();
        BltcLight triac = known(60, BltcLight.LightType.Triac0_10V, 1);
        // A second light at 61 lets the shared group keep a member once 60 is removed.
        known(61, BltcLight.LightType.SC, 0);
        // Adds a non-night app scene with id 2 and a scene whose id comes from getSceneId, so the
        // clearing can be seen to drop them.
        BltcAppScene reading = new BltcAppScene("Reading", 2);
        triac.appScenes.add(reading);
        BltcScene scene = new BltcScene();
        scene.id = BltcSceneController.getSceneId(60, 2);
        triac.scenes.add(scene);
        BltcTimers.getInstance().add(MeshFixture.timer(triac, "Wake"));
        CountDownLatch saved = new CountDownLatch(1);
        // The light is saved and awaited before the groups are, so the later read-back starts from
        // its stored state.
        DatabaseController.getInstance().addLight(triac, saved::countDown);
        MeshFixture.await(saved);
        BltcGroup alone = group(0x8001, 60), shared = group(0x8002, 60, 61);

        TriacModeSelectActivity select = open(TriacModeSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TriacModeSelectActivity.class).putExtra("meshAddress", 60));
        // Calls the clearing directly, skipping the device confirmation that TriacModeTest drives.
        select.clearTriacData();

        assertTrue(BltcTimers.getTimersOfTarget(60).isEmpty());
        assertTrue(triac.scheduleSets.isEmpty());
        // Only the night app scene is kept.
        assertEquals(1, triac.appScenes.size());
        assertTrue(BltcSceneController.isNightAppScene(triac.appScenes.get(0)));
        // A group whose only member was 60 is emptied and loses its scenes, while the shared group
        // keeps 61 and its night scene.
        assertEquals(0, alone.getMemberSize());
        assertTrue(alone.appScenes.isEmpty());
        assertEquals(List.of(61), shared.getMembersAddresses());
        assertEquals(1, shared.appScenes.size());

        // Gives the database writes started by clearTriacData time to finish before reading back.
        Thread.sleep(500);
        List<Object> stored = new ArrayList<>();
        // The latch takes one count per load. The casts below take the results in the order the
        // loads were issued: timers, then lights, then groups.
        CountDownLatch loaded = new CountDownLatch(3);
        DatabaseController.getInstance().loadTimers(t -> { stored.add(t); loaded.countDown(); });
        DatabaseController.getInstance().loadLights(l -> { stored.add(l); loaded.countDown(); });
        DatabaseController.getInstance().loadGroups(g -> { stored.add(g); loaded.countDown(); });
        MeshFixture.await(loaded);
        assertTrue(((List<?>) stored.get(0)).isEmpty());
        BltcLight storedTriac = ((List<BltcLight>) stored.get(1)).get(0);
        assertEquals(1, storedTriac.appScenes.size());
        assertTrue(storedTriac.scheduleSets.isEmpty());
        // No stored group still lists 60 as a member.
        for (BltcGroup g : (List<BltcGroup>) stored.get(2)) assertTrue(!g.getMembersAddresses().contains(60));
    }

    /**
     * Builds a group holding the given members and a night app scene, registers it in BltcGroups
     * and waits until it is saved.
     */
    private static BltcGroup group(int address, int... members) {
        BltcGroup group = new BltcGroup();
        group.meshAddress = address;
        group.name = "G" + address;
        for (int m : members) group.addMemberAddr(m);
        group.appScenes.add(BltcSceneController.createNightAppScene());
        BltcGroups.getInstance().add(group);
        CountDownLatch saved = new CountDownLatch(1);
        DatabaseController.getInstance().saveGroup(group, saved::countDown);
        MeshFixture.await(saved);
        return group;
    }
}
