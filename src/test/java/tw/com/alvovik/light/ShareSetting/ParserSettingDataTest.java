/*
 * Checks that the shared-setting JSON carries a whole setup across. A full setup is built,
 * serialized, wiped from memory, parsed back into the light, group and timer lists and the mesh,
 * and must serialize to the same JSON. Spot checks then cover a light, scenes, group members and
 * both timers. A second test expects null for truncated, incomplete and empty payloads.
 */
package tw.com.alvovik.light.ShareSetting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcUtil;

@RunWith(RobolectricTestRunner.class)
public class ParserSettingDataTest {
    @Test
    public void aSetupWithLightsGroupsScenesAndTimersSurvivesTheRoundTrip() {
        new BltcUtil(RuntimeEnvironment.getApplication());
        Setups.sharer();
        String json = ParserSettingData.getSettingString();
        // Memory is emptied so that everything checked below can only have come back through the
        // JSON.
        Setups.forget();

        ParserSettingData.Setting setting = ParserSettingData.parse(json);
        BltcLights.getInstance().updateFromShareSetting(setting);
        BltcGroups.getInstance().updateFromShareSetting(setting);
        BltcTimers.getInstance().updateFromShareSetting(setting);
        Mesh mesh = new Mesh();
        mesh.name = setting.name;
        mesh.password = setting.pw;
        // The mesh name and password travel in the setting itself and must be set up again for the
        // re-serialized JSON to match.
        TelinkLightApplication.getApp().setupMesh(mesh);

        // Equal strings mean nothing was lost, added or reordered on the way.
        assertEquals(json, ParserSettingData.getSettingString());
        BltcLight desk = BltcLights.getInstance().getByMeshAddress(0x21);
        assertEquals("Desk", desk.name);
        assertEquals(BltcLight.LightType.CCT, desk.type);
        // The sharer stored "A4:C1:38:00:00:21"; only its last four parts come back.
        assertEquals("38:00:00:21", desk.macAddress);
        assertEquals("Reading", BltcSceneController.getAppScene(0x21, 2).name);
        // 33 and 66 are Desk (0x21) and Sofa (0x42).
        assertEquals("[33, 66]", BltcGroups.getInstance().getByMeshAddress(0x8001).getMembersAddresses().toString());
        assertEquals("Movie", BltcSceneController.getAppScene(BltcGroups.getInstance().getByMeshAddress(0x8001).appScenes, 2).name);
        BltcScheduleSet wake = BltcTimers.getInstance().getScheduleSet(BltcTimers.getInstance().getTimer(0x63, 1));
        assertArrayEquals(new boolean[]{false, true, true, true, true, true, false}, wake.weekSelectStart);
        assertEquals(8, wake.stopHour);
        assertEquals(15, wake.stopMinute);
        BltcScheduleSet night = BltcTimers.getInstance().getScheduleSet(BltcTimers.getInstance().getTimer(0x8001, 9));
        // Night was set up disabled and on a date rather than by weekdays, so both flags must come
        // back false.
        assertFalse(night.enable || night.isWeekMode);
        assertEquals(24, night.startDay);
        assertEquals(30, night.startMinute);
    }

    @Test
    public void aMalformedPayloadParsesToNothing() {
        // A payload cut off in the middle of a value.
        assertNull(ParserSettingData.parse("{\"name\":\"Smart_abcd\",\"pw\":\"56"));
        // Well-formed JSON, but it holds only the mesh name and password.
        assertNull(ParserSettingData.parse("{\"name\":\"Smart_abcd\",\"pw\":\"5678\"}"));
        assertNull(ParserSettingData.parse(""));
    }
}
