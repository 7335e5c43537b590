/*
 * Tests BltcSceneController's rules for the scenes of light 7, which @Before registers with the
 * default night scene. They cover the scenes pairing adds, app scene id allocation and its mapping
 * to device scene ids, and name checks. They also cover how syncLightScene drops scenes the lamp
 * no longer reports.
 */
package tw.com.alvovik.light.model;

import static org.junit.Assert.assertEquals;

import com.telink.bluetooth.light.ConnectionStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.alvovik.light.util.BltcUtil;

/** The rules under a light's scenes: id allocation, the night scene, name checks, syncing with the lamp. */
@RunWith(RobolectricTestRunner.class)
public class LightSceneRulesTest {
    private BltcLight light;

    @Before
    public void pairedLight() {
        new BltcUtil(RuntimeEnvironment.getApplication());
        light = new BltcLight();
        light.meshAddress = 7;
        light.name = "Lamp7";
        // Pairing gives the light the night app scene before it is registered.
        BltcSceneController.appendDefaultNightScene(light);
        BltcLights.getInstance().add(light);
    }

    @Test
    public void aPairedLightHoldsTheNightSceneForItselfAndEachGroupSlot() {
        assertEquals(1, light.appScenes.size());
        assertEquals("Scene1", light.appScenes.get(0).name);
        assertEquals(true, light.appScenes.get(0).isNightAppScene());
        ArrayList<Integer> ids = new ArrayList<>();
        for (BltcScene s : light.scenes) ids.add(s.id);
        // Scene ids step by 8: 1 for the light itself, and 8n+1 for group 0x8000+n with n from 1
        // to 8.
        assertEquals(Arrays.asList(1, 9, 17, 25, 33, 41, 49, 57, 65), ids);
        assertEquals(5, light.scenes.get(0).brightness);
        assertEquals(1, light.scenes.get(0).mode);
    }

    @Test
    public void freeIdsAreTheLowestUnusedUpToFiveAndMapToLightAndGroupSceneIds() {
        // Id 1 is the night scene, so 2 is the lowest free id. Ids go up to 5, after which
        // APP_SCENE_FULL comes back, and removing S3 frees 3.
        assertEquals(2, BltcSceneController.getFreeAppSceneId(7));
        for (int id = 2; id <= 5; id++) BltcSceneController.setAppScene(7, new BltcAppScene("S" + id, id));
        assertEquals(BltcSceneController.APP_SCENE_FULL, BltcSceneController.getFreeAppSceneId(7));
        BltcSceneController.removeAppSceneAndScene(7, BltcSceneController.getAppScene(7, "S3"));
        assertEquals(3, BltcSceneController.getFreeAppSceneId(7));

        // A light's scene id is its app scene id, and a group's is 8n plus it, so 0x8002 with app
        // scene 2 gives 18. App scene ids outside 1 to 5, and address 0x8000, are illegal.
        assertEquals(4, BltcSceneController.getSceneId(7, 4));
        assertEquals(9, BltcSceneController.getSceneId(0x8001, 1));
        assertEquals(18, BltcSceneController.getSceneId(0x8002, 2));
        assertEquals(BltcSceneController.SCENE_ID_ILLEGAL, BltcSceneController.getSceneId(7, 6));
        assertEquals(BltcSceneController.SCENE_ID_ILLEGAL, BltcSceneController.getSceneId(7, 0));
        assertEquals(BltcSceneController.SCENE_ID_ILLEGAL, BltcSceneController.getSceneId(0x8000, 1));
    }

    @Test
    public void namesMustBeNonEmptyUniqueAndNotStartWithASpace() {
        assertEquals(BltcSceneController.SCENE_NAME_EMPTY, BltcSceneController.checkSceneName(7, ""));
        assertEquals(BltcSceneController.SCENE_NAME_DULPLICATE, BltcSceneController.checkSceneName(7, "Scene1"));
        assertEquals(BltcSceneController.SCENE_NAME_SPACE_AT_START, BltcSceneController.checkSceneName(7, " Late"));
        // The duplicate check is case-sensitive, so scene1 passes beside Scene1.
        assertEquals(BltcSceneController.SCENE_NAME_OK, BltcSceneController.checkSceneName(7, "scene1"));
    }

    @Test
    public void scenesTheLampNoLongerHoldsGoUnlessTheLightIsOffline() {
        BltcSceneController.setAppScene(7, new BltcAppScene("Read", 2));
        BltcScene night = new BltcScene();
        night.id = 1;
        light.status = ConnectionStatus.OFFLINE;
        // The lamp reports only scene 1. While the light is offline the Read scene is kept; once
        // it is online the scene is dropped, leaving the night scene.
        BltcSceneController.syncLightScene(light, new ArrayList<>(Arrays.asList(night)));
        assertEquals(2, light.appScenes.size());
        light.status = ConnectionStatus.ON;
        BltcSceneController.syncLightScene(light, new ArrayList<>(Arrays.asList(night)));
        assertEquals(1, light.appScenes.size());
        assertEquals(1, light.appScenes.get(0).id);
    }
}
