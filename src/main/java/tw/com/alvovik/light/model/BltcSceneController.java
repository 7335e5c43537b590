/*
 * Keeps the app's cached scene records for mesh lights and groups: per-address lists of named app
 * scenes and, on lights only, scene data keyed by a device scene ID. Addresses below 32768 are
 * lights, whose scene IDs equal their app scene IDs. Group addresses 32769–32784 map app slot n to
 * scene ID (address − 32768) × 8 + n, and getSceneId and getAppSceneId convert in each direction.
 * Group scene data is not stored on the group itself but is copied into, or removed from, each
 * member light's scene list. The sync methods reconcile these caches with scene IDs or scene data
 * reported by devices, dropping entries the device lacks and recreating missing ones under default
 * names.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcUtil;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

/**
 * Every member is static except removeSceneReleationToGroup, which is an instance method but reads
 * no instance state.
 */
public class BltcSceneController {
    private static String TAG = "BltcSceneController";
    /**
     * Upper bound for app scene IDs: getFreeAppSceneId searches 1 to this value, and getSceneId
     * rejects anything above it.
     */
    public static final int APP_SCENE_MAX_COUNT = 5;    //每個燈具/群組 的plus圓圈上限
    /**
     * Negative sentinels. FULL comes from getFreeAppSceneId when slots 1–5 are all taken, and
     * NOT_EXIST from getAppScenePosition when no entry has the ID; both lie outside every valid
     * index and ID.
     */
    public static final int APP_SCENE_FULL = -999;
    public static final int APP_SCENE_NOT_EXIST = -990;

    /**
     * Results of checkSceneName, which returns these exact instances.
     */
    public static final String SCENE_NAME_OK = "scene name is ok";
    public static final String SCENE_NAME_EMPTY = "scene name empty";
    public static final String SCENE_NAME_DULPLICATE = "scene name duplicate";
    public static final String SCENE_NAME_SPACE_AT_START = "space at start";

    /**
     * Returned by getSceneId for app IDs outside 1–5, or for addresses that are neither a light
     * nor a group in 32769–32784.
     */
    public static final int SCENE_ID_ILLEGAL = -1010;

    /**
     * Mutable defaults read at call time by createNightAppScene and setNightScene, so changing
     * them affects only night scenes built afterwards.
     */
    public static int NightAppSceneId = 1;    //預設是安全走道按鈕
    public static int NightSceneCT = 0;

    public static int NightSceneBrightness = 5;
    public static int NightSceneColor = -1;    //RGB
    public static byte NightSceneMode = 1;
    /**
     * Loaded from an integer resource once, when the class is initialized.
     */
    public static int NightSceneCycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);

    /**
     * An address below 32768 selects the light registry, otherwise the group registry; the address
     * must resolve to an entry there.
     */
    public static int getAppSceneCount(int meshAddress) {
        if (meshAddress < 32768) {//燈具
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
            return light.appScenes.size();
        } else {//群組
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
            return group.appScenes.size();
        }
    }

    /** 取 未被提用的SceneID
     * @return 可使用的最小ID, APP_SCENE_FULL 本地以滿
     **/
    public static int getFreeAppSceneId(int meshAddress) {
        // A null or empty list means slot 1 is free. Otherwise the first gap wins: with IDs {1, 2,
        // 4} the loop returns 3, and with {1..5} it falls through to APP_SCENE_FULL.
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddress);
        if ((appScenes == null) || (appScenes.size() == 0)) {
            return 1;
        }

        for (int i = 1; i <= APP_SCENE_MAX_COUNT; i++) {
            if (!isAppSceneIdExist(i, appScenes)) {
                return i;
            }
        }
        return APP_SCENE_FULL;
    }

    /**
     * Returns the live list owned by the light or group, so callers that add or remove entries
     * change the cache directly. The address must resolve in its registry.
     */
    private static ArrayList<BltcAppScene> getAppScenes(int meshAddress) {
        if (meshAddress < 32768) {//燈具
            return (BltcLights.getInstance().getByMeshAddress(meshAddress)).appScenes;
        } else {//群組
            return (BltcGroups.getInstance().getByMeshAddress(meshAddress)).appScenes;
        }
    }

    //在Array中是否有這個ID
    public static boolean isAppSceneIdExist(int appSceneId, ArrayList<BltcAppScene> appScenes) {
        // Linear scan by ID; the list must be non-null.
        for (BltcAppScene appScene : appScenes) {
            if (appScene.id == appSceneId) {
                return true;
            }
        }
        return false;
    }

    //AppId到index
    private static int getAppScenePosition(int meshAddress, int appSceneId) {
        // Gives the index of the entry with this ID in the address's list, as needed by
        // ArrayList.set; returns APP_SCENE_NOT_EXIST when the ID is absent.
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddress);
        if ((appScenes == null) || (appScenes.size() == 0)) {
            return APP_SCENE_NOT_EXIST;
        }

        for (int i = 0; i < appScenes.size(); i++) {
            if (appScenes.get(i).id == appSceneId) {
                return i;
            }
        }
        return APP_SCENE_NOT_EXIST;
    }

    /**
     * Matches by exact, case-sensitive name through the list overload; if names repeat, the first
     * match is returned.
     */
    public static BltcAppScene getAppScene(int meshAddress, String appSceneName) {
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddress);
        return getAppScene(appScenes, appSceneName);
    }

    //在 appScenes 中與目標名字比較
    public static BltcAppScene getAppScene(ArrayList<BltcAppScene> appScenes, String appSceneName) {
        // A null list or name yields null rather than a match.
        if ((appScenes == null) || (appSceneName == null)) {
            return null;
        }
        for (BltcAppScene appScene : appScenes) {
            if (appScene.name.equals(appSceneName)) {
                return appScene;
            }
        }
        return null;
    }

    /**
     * Accepts IDs 0 to 8 only; anything outside that range returns null without scanning.
     */
    public static BltcAppScene getAppScene(ArrayList<BltcAppScene> appScenes, int appSceneId) {
        if (appScenes == null) {
            return null;
        }

        if ((appSceneId < 0) || (appSceneId > 8)) {
            return null;
        }

        for (BltcAppScene appScene : appScenes) {
            if (appScene.id == appSceneId) {
                return appScene;
            }
        }
        return null;
    }

    /**
     * Takes a device scene ID, not an app ID, and converts it first with getAppSceneId; for
     * example, group 32769 with scene 10 gives app ID 2. Unlike getAppScenes, a missing light or
     * group gives null here.
     */
    public static BltcAppScene getAppScene(int meshAddress, int sceneId) {
        int appSceneId = getAppSceneId(meshAddress, sceneId);
        if (meshAddress < 32768) {//燈具
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
            if (light == null) {
                return null;
            }
            return getAppScene(light.appScenes, appSceneId);
        } else {//群組
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
            if (group == null) {
                return null;
            }
            return getAppScene(group.appScenes, appSceneId);
        }
    }

    /**
     * Upsert by ID: an existing entry with the same ID is replaced in place and keeps its
     * position; otherwise the scene is appended.
     */
    public static void setAppScene(int meshAddress, BltcAppScene appScene) {

        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddress);
        if (isAppSceneIdExist(appScene.id, appScenes)) {
            appScenes.set(getAppScenePosition(meshAddress, appScene.id), appScene);
        } else {
            appScenes.add(appScene);
        }
        Log.d(TAG, "Set " + appScene.toString() + " to MeshAddress=0x" + Integer.toHexString(meshAddress));
    }

    //AppId到SceneId
    public static int getSceneId(int meshAddress, int appSceneId) {
        // Only app IDs from 1 to APP_SCENE_MAX_COUNT map to a scene ID.
        if (appSceneId > APP_SCENE_MAX_COUNT) {
            Log.d(TAG, "getSceneId, appSceneId=" + appSceneId + ",over range");
            return SCENE_ID_ILLEGAL;
        }
        if (appSceneId < 1) {
            Log.d(TAG, "getSceneId, appSceneId=" + appSceneId + ",too small");
            return SCENE_ID_ILLEGAL;
        }

        // Lights use the app ID unchanged. For groups the formula equals (address − 32768) × 8 +
        // appId, so 32769 slot 1 → 9 and 32770 slot 2 → 18, and each group owns eight consecutive
        // IDs above the light range 1–8.
        if (meshAddress < 32768) {//燈具
            return appSceneId;
        } else if ((meshAddress >= 32769) && (meshAddress <= 32784)) {//群組
            BltcGroups.getInstance();
            return (meshAddress - 32769) * 8 + 9 + (appSceneId - 1);
        }

        return SCENE_ID_ILLEGAL;
    }

    /**
     * Reads from a light's cached scene data; groups and addresses below 1 have no such list and
     * give null.
     */
    public static BltcScene getScene(int meshAddress, int sceneId) {
        ArrayList<BltcScene> scenes = getScenes(meshAddress);
        if (scenes == null) {
            return null;
        }

        return getScene(scenes, sceneId);
    }

    /**
     * The list must be non-null; the first scene with the ID is returned.
     */
    public static BltcScene getScene(ArrayList<BltcScene> scenes, int sceneId) {
        for (BltcScene scene : scenes) {
            if (scene.id == sceneId) {
                return scene;
            }
        }
        return null;
    }

    public static BltcScene getScene(int meshAddress, BltcAppScene appScene) {
        // Works only for lights: the app scene's ID goes through getSceneId, which returns the
        // same number for a light.
        if (meshAddress >= 32768) {
            //this function can't be used to get group scene
            Log.d(TAG, "getScene not worked for group mesh address");
            return null;
        }
        ArrayList<BltcScene> scenes = getScenes(meshAddress);
        if (scenes == null) {
            return null;
        }
        int sceneId = getSceneId(meshAddress, appScene.id);
        return getScene(meshAddress, sceneId);
    }

    /**
     * Scene data is kept per light only. Group addresses and addresses below 1 return null, and
     * any other address must resolve in the light registry.
     */
    private static ArrayList<BltcScene> getScenes(int meshAddress) {
        if (meshAddress >= 32768) {
            return null;
        }
        BltcLights lights = BltcLights.getInstance();
        if (meshAddress < 1) {
            return null;
        }
        BltcLight light = lights.getByMeshAddress(meshAddress);
        return light.scenes;
    }

    //群組時對群組中每個燈具設定
    public static void setScene(int meshAddress, BltcScene scene) {
        // For a light, replaces the cached scene with the same ID or appends it.
        if (meshAddress < 32768) {//燈具
            ArrayList<BltcScene> scenes = getScenes(meshAddress);
            if (scenes == null) {
                Log.d(TAG, "meshAddress=" + Integer.toHexString(meshAddress) + ", get null scenes");
                return;
            }
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
            DbgLog(TAG, "setScene to mDevice " + light.name + ",meshAddress=0x" + Integer.toHexString(meshAddress));

            // Returning right after the replacement touches only the first entry with that ID.
            for (int i = 0; i < scenes.size(); i++) {
                if (scenes.get(i).id == scene.id) {
                    scenes.set(i, scene);
                    Log.d(TAG, "replace scene," + scene.toString());
                    return;
                }
            }
            scenes.add(scene);
            Log.d(TAG, "add scene," + scene.toString() + ",meshAddress=" + meshAddress + ",scenes size=" + scenes.size());
        } else {//群組
            // For a group, the same scene object is stored into every member's list by recursing
            // with each member address, so members share one instance and a later change to it
            // shows on all of them.
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);//得到群組資訊
            DbgLog(TAG, "setScene to Group " + group.name + ",meshAddress=0x" + Integer.toHexString(group.meshAddress) + "color=0x" + Integer.toHexString(scene.color));

            for (int j = 0; j < group.getMemberSize(); j++) {
                setScene(group.getMemberAddr(j), scene);//對群組中每個燈具SET
            }
        }

    }

    /**
     * Removes the first scene with the ID from a light's list; for a group address it recurses
     * over the member addresses with the same scene ID.
     */
    private static void removeScene(int meshAddress, int sceneId) {
        if (meshAddress < 32768) {//燈具
            ArrayList<BltcScene> scenes = getScenes(meshAddress);
            if (scenes == null) {
                return;
            }
            for (BltcScene scene : scenes) {
                if (scene.id == sceneId) {
                    // Removing inside the for-each works only because the loop breaks right
                    // afterwards; continuing would make the iterator throw
                    // ConcurrentModificationException.
                    scenes.remove(scene);
                    Log.d(TAG, "remove scene meshAddress=" + meshAddress + "sceneId=" + sceneId + "scenes.size=" + scenes.size());
                    break;
                }
            }
        } else {//群組
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
            for (int i = 0; i < group.getMemberSize(); i++) {
                removeScene(group.getMemberAddr(i), sceneId);
            }
        }
    }

    /**
     * Finds the app scene by ID, not by reference. It removes the matching scene data first (from
     * the light, or from each member for a group) and then the app scene entry.
     */
    public static void removeAppSceneAndScene(int meshAddress, BltcAppScene appScene) {
        if (appScene == null) {
            DbgLog(TAG, "removeAppSceneAndScene, but got null appScene");
            return;
        }
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddress);
        for (BltcAppScene scene : appScenes) {
            if (scene.id == appScene.id) {//appScene ID 中找到ID
                // Group example: address 32770 with app ID 3 gives scene ID 19, which is then
                // removed from each member light's list.
                int sceneId = getSceneId(meshAddress, appScene.id);
                removeScene(meshAddress, sceneId);//從cache scene 中移除其對應的SceneID
                // The for-each tolerates this removal only because of the break below.
                appScenes.remove(scene);//從cache appScene ID 中移除
                Log.d(TAG, "removeAppSceneAndScene,meshAddress=" + meshAddress + ",appScene.size()=" + appScenes.size());
                if (meshAddress < 32768) {//燈具
                    // Groups have no scene list of their own, so this size is logged only for
                    // lights.
                    Log.d(TAG, "removeAppSceneAndScene,scene.size()=" + BltcSceneController.getScenes(meshAddress).size());
                }
                break;
            }
        }
    }

    /**
     * Renames the first app scene whose name equals the old name. If nothing matches, nothing
     * changes, and the new name is not validated here.
     */
    public static void modifySceneName(int meshAddress, String oldAppSceneName, String newAppSceneName) {
        BltcAppScene appScene = BltcSceneController.getAppScene(meshAddress, oldAppSceneName);
        if (appScene != null) {
            appScene.name = newAppSceneName;
        }
    }

    //搭配字串 用來呈現 appNum
    public static String getDefaultAppSceneName(int appSceneId) {
        // For example, ID 3 yields the resource string followed by "3".
        return BltcUtil.getStringResource(R.string.default_scene_name) + Integer.toString(appSceneId);
    }

    /**
     * Exact-match scan over the address's app scenes.
     */
    private static boolean isAppSceneNameDuplicate(int meshAddress, String appSceneName) {
        for (BltcAppScene scene : getAppScenes(meshAddress)) {
            if (scene.name.equals(appSceneName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks run in the order empty, duplicate, leading space, so a name that is both a duplicate
     * and space-led reports duplicate. Only a leading space is rejected; trailing spaces pass.
     */
    public static String checkSceneName(int meshAddress, String appSceneName) {
        if (appSceneName.length() < 1) {
            return SCENE_NAME_EMPTY;
        }
        if (isAppSceneNameDuplicate(meshAddress, appSceneName)) {
            return SCENE_NAME_DULPLICATE;
        }
        if (appSceneName.charAt(0) == ' ') {
            return SCENE_NAME_SPACE_AT_START;
        }

        return SCENE_NAME_OK;
    }

    //ID and name
    public static BltcAppScene createNightAppScene() {
        // Both the name and the ID come from NightAppSceneId; with the default of 1, the name is
        // the default scene name followed by "1".
        return new BltcAppScene(getDefaultAppSceneName(NightAppSceneId), NightAppSceneId);
    }

    //light color value
    public static BltcScene setNightScene(BltcScene scene, int sceneId) {
        // Overwrites the given scene in place with the night defaults and returns that same
        // object.
        scene.id = sceneId;
        scene.color = NightSceneColor;
        scene.brightness = NightSceneBrightness;
        scene.colorTemperature = NightSceneCT;
        scene.mode = NightSceneMode;
        scene.cycleTime = NightSceneCycleTime;
        return scene;
    }

    /**
     * Appends to the light's lists without checking for existing entries, so calling it twice
     * leaves duplicate IDs.
     */
    public static void appendDefaultNightScene(BltcLight light) {
        BltcAppScene appScene = createNightAppScene();
        light.appScenes.add(appScene);


        // Scene ID 1 is the light's own slot for the night app scene.
        BltcScene scene_0 = setNightScene(new BltcScene(), 1);
        light.scenes.add(scene_0);
        // i × 8 + 1 for i = 1..8 gives 9, 17, …, 65, which are the values getSceneId returns for
        // slot 1 of groups 32769 to 32776. The light therefore also carries night data for the
        // first slot of each of those groups.
        for (int i = 1; i <= 8; i++) {
            //1*8+1, 2*8+1, 3*8+1...8*8+1
            BltcScene scene = setNightScene(new BltcScene(), i * 8 + 1);
            light.scenes.add(scene);
        }

    }

    //從群組每個成員燈具移除群組的scene
    public void removeSceneReleationToGroup(BltcGroup group) {
        // For every app scene of the group and every member, the group scene ID is looked up in
        // that member's cache; only members that hold it get a removal command and a cache
        // removal.
        for (BltcAppScene appScene : group.appScenes) {
            for (int i = 0; i < group.getMemberSize(); i++) {
                int meshAddress = group.getMemberAddr(i);
                //取出對應的scene與id
                BltcScene scene = BltcSceneController.getScene(meshAddress, getSceneId(group.meshAddress, appScene.id));
                if (scene != null) {
                    BltcMeshCommand command = BltcMeshCommand.getInstance();
                    // The mesh command is sent before the local entry is dropped; the group's own
                    // app scene list is left unchanged.
                    command.scene_Remove(meshAddress, scene.id);
                    BltcSceneController.removeScene(meshAddress, scene.id);
                }
            }
        }
    }


    /**
     * Sync the scenes reported by the light into the app cache.
     */
    public static void syncLightScene(BltcLight light, ArrayList<BltcScene> reportScenes) {
        // Sorts the caller's list in place using BltcScene's natural ordering.
        Collections.sort(reportScenes);

        // Stale entries are dropped only while the light is not OFFLINE, so a report from an
        // offline light cannot wipe the cache; the additions below still happen.
        if (light.status != ConnectionStatus.OFFLINE) {
            //先看有沒有要被移除的舊資訊
            for (int i = 0; i < light.appScenes.size(); i++) {
                BltcAppScene appScene = light.appScenes.get(i);
                int sceneId = getSceneId(light.meshAddress, appScene.id);
                boolean exist = false;
                for (BltcScene scene : reportScenes) {
                    if (scene.id == sceneId) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    //刪除 appScene紀錄
                    removeAppSceneAndScene(light.meshAddress, appScene);
                    DbgLog(TAG, "mDevice=" + light.name + ",appScene=" + appScene.name + ", not exist, remove");
                    // removeAppSceneAndScene took the element out of this same list, so stepping
                    // back stops the next element from being skipped.
                    i--;
                }
            }
        }

        //增加report內有，但是cache沒資料的
        for (int i = 0; i < reportScenes.size(); i++) {
            BltcScene scene = reportScenes.get(i);
            // For a light the mapping is identity, so appSceneId equals scene.id.
            int appSceneId = getAppSceneId(light.meshAddress, scene.id);
            BltcAppScene appScene = getAppScene(light.appScenes, scene.id);
            // Only IDs up to getSceneIdMax (8 for a light) become app scenes. Group scene IDs
            // stored on the light, such as 9 or 17, still update its scene data below but get no
            // app scene.
            if ((appScene == null) && (scene.id <= getSceneIdMax(light.meshAddress))) {
                String appSceneName = getDefaultAppSceneName(appSceneId);
                appScene = new BltcAppScene(appSceneName, appSceneId);
                light.appScenes.add(appScene);
                DbgLog(TAG, "Recreate lossing appScene," + appScene.name);
            }

            // Existing scene data is updated field by field rather than replaced, so every holder
            // of this reference, including members sharing an instance through setScene, sees the
            // reported values.
            BltcScene oldScene = getScene(light.scenes, scene.id);
            if (oldScene == null) {
                light.scenes.add(scene);
            } else {
                //replace old scene data with reported scene data.
                oldScene.brightness = scene.brightness;
                oldScene.color = scene.color;
                oldScene.colorTemperature = scene.colorTemperature;
                oldScene.mode = scene.mode;
                oldScene.cycleTime = scene.cycleTime;
            }
        }
    }

    public static boolean isNightAppScene(BltcAppScene appScene) {
        // Matches by ID only, against the current value of NightAppSceneId.
        return appScene.id == NightAppSceneId;
    }

    private static ArrayList<BltcAppScene> sortNightSceneFirst(ArrayList<BltcAppScene> srcAppScenes) {
        // Builds a new list holding the first night app scene, if there is one, followed by every
        // other entry in its original order; any further entries with the night ID are dropped.
        ArrayList<BltcAppScene> sortedAppScenes = new ArrayList<>();
        for (BltcAppScene appScene : srcAppScenes) {
            if (isNightAppScene(appScene)) {
                sortedAppScenes.add(appScene);
                break;
            }
        }
        for (BltcAppScene appScene : srcAppScenes) {
            if (!isNightAppScene(appScene)) {
                sortedAppScenes.add(appScene);
            }
        }
        return sortedAppScenes;
    }


    public static void syncGroupScene(BltcGroup group, ArrayList<BltcScene> groupScenes) {
        Collections.sort(groupScenes);
        // Reconciles the group's app scenes with the reported group scene data; unlike
        // syncLightScene, it never touches any scene data list.
        DbgLog(TAG, "syncGroupScene() start,group" + "=" + group.name + ", appScenes.size" + "=" + group.appScenes.size());

        //check group.appScenes有的,但是裝置裡沒有 => delete from controller
        if (group.appScenes.size() > 0) {
            DbgLog(TAG, "test");
        }
        // Forward loop with i-- after each removal, so the element that shifts into slot i is not
        // skipped.
        for (int i = 0; i < group.appScenes.size(); i++) {//在本地紀錄group中找
            BltcAppScene appScene = group.appScenes.get(i);
            // For example, group 32769 with app ID 2 gives scene ID 10, which must appear in the
            // report for the entry to stay.
            int sceneId = getSceneId(group.meshAddress, appScene.id);//該appScene對應的sceneID

            boolean exist = false;
            for (int j = 0; j < groupScenes.size(); j++) {
                if (sceneId == groupScenes.get(j).id) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {//scene不存在於裝置中,從group紀錄移除
                group.appScenes.remove(appScene);
                i--;
            }
        }

        //check group裡沒有者,但是裝置內有者 -> 以預設名稱新增
        for (int i = 0; i < groupScenes.size(); i++) {
            BltcScene scene = groupScenes.get(i);
            // Inverse mapping: group 32769 with reported scene 10 gives app ID 2. Results of zero
            // or below fall back to 1.
            int appSceneId = getAppSceneId(group.meshAddress, scene.id);
            // This lookup accepts app IDs 0–8 only.
            BltcAppScene appScene = getAppScene(group.appScenes, appSceneId);

            if (appScene == null) {
                String appSceneName = getDefaultAppSceneName(appSceneId);
                appScene = new BltcAppScene(appSceneName, appSceneId);
                group.appScenes.add(appScene);
                DbgLog(TAG, "Recreate lossing appScene" + "," + appScene.name + ",Id=" + appScene.id + ",sceneId=" + scene.id);
            } else {
                DbgLog(TAG, "appScene exist" + "," + appScene.name + ",Id=" + appScene.id + ",sceneId=" + scene.id);
            }
        }
        DbgLog(TAG, "syncGroupScene() end,group" + "=" + group.name + ", appScenes.size" + "=" + group.appScenes.size());
    }


    /**
     * @param group
     * @param sceneIds :list of group scene ID
     */
    public static void syncGroupAppScene(BltcGroup group, List<Integer> sceneIds) {
        // For group 32769 the accepted range is 9–16; IDs outside it belong to other groups or to
        // lights and are ignored in both passes.
        int minSceneId = BltcSceneController.getSceneIdMini(group.meshAddress);
        int maxSceneId = BltcSceneController.getSceneIdMax(group.meshAddress);
        //check group.appScenes有的,但是裝置裡沒有 => delete from controller
        for (int i = group.appScenes.size() - 1; i >= 0; i--) {//在本地紀錄group中找
            BltcAppScene appScene = group.appScenes.get(i);

            boolean exist = false;
            // Each reported value is mapped through getAppSceneId before the comparison, so a
            // report of 12 for group 32769 keeps app ID 4.
            for (int appSceneId : sceneIds) {
                if ((appSceneId >= minSceneId) && (appSceneId <= maxSceneId)) {
                    int sceneId = BltcSceneController.getAppSceneId(group.meshAddress, appSceneId);
                    if (appScene.id == sceneId) {
                        exist = true;
                        break;
                    }
                }
            }

            if (!exist) {//App 裡的scene不存在於裝置中
                group.appScenes.remove(appScene);
            }
        }

        //check group裡沒有者,但是裝置內有者 -> 以預設名稱新增
        for (Integer sceneId : sceneIds) {
            if ((sceneId >= minSceneId) && (sceneId <= maxSceneId)) {
                int appSceneId = BltcSceneController.getAppSceneId(group.meshAddress, sceneId);
                if (!isAppSceneIdExist(appSceneId, group.appScenes)) {
                    String appSceneName = getDefaultAppSceneName(appSceneId);
                    BltcAppScene appScene = new BltcAppScene(appSceneName, appSceneId);
                    group.appScenes.add(appScene);
                }
            }
        }
    }

    /**
     * @param light
     * @param sceneIds :list of light scene ID
     */
    public static void syncLightAppScene(BltcLight light, List<Integer> sceneIds) {
        // For a light the range is 1–8, so reported IDs above 8 are ignored.
        int minSceneId = BltcSceneController.getSceneIdMini(light.meshAddress);
        int maxSceneId = BltcSceneController.getSceneIdMax(light.meshAddress);

        /**
         * check app scene里"有"的,但是scene report中"没有" => delete from controller
         */
        for (int i = light.appScenes.size() - 1; i >= 0; i--) {

            // Walks backwards so removals do not shift unvisited entries; since the light mapping
            // is identity, this is a plain ID membership test.
            BltcAppScene appScene = light.appScenes.get(i);//一台燈個別ID資訊
            boolean exist = false;

            for (int appSceneId : sceneIds) {
                if ((appSceneId >= minSceneId) && (appSceneId <= maxSceneId)) {
                    int sceneId = BltcSceneController.getAppSceneId(light.meshAddress, appSceneId);
                    if (appScene.id == sceneId) {
                        exist = true;
                        break;
                    }
                }
            }

            if (!exist) {
                light.appScenes.remove(appScene);
                DbgLog(TAG, "Not exist in scene map" + ", remove, " + "appSceneId=" + appScene.id);
            }
        }

        //補充 本地紀錄沒有 但在該燈具內有的資訊到紀錄中
        for (Integer sceneId : sceneIds) {
            if ((sceneId >= minSceneId) && (sceneId <= maxSceneId)) {
                int appSceneId = BltcSceneController.getAppSceneId(light.meshAddress, sceneId);
                // A newly added app scene also gets an empty BltcScene with the same ID when the
                // light's cache lacks one; existing scene data is kept as it is.
                if (!isAppSceneIdExist(appSceneId, light.appScenes)) {
                    String appSceneName = getDefaultAppSceneName(appSceneId);//"Scene名字"
                    BltcAppScene appScene = new BltcAppScene(appSceneName, appSceneId);

                    light.appScenes.add(appScene);
                    DbgLog(TAG, light.name + " add appScene " + appScene.name + ", sceneId=" + sceneId);
                    //scene資料不存在時,建立新的scene資料
                    if (BltcSceneController.getScene(light.meshAddress, sceneId) == null) {
                        DbgLog(TAG, light.name + ",  scene data not exist, create new scene data");
                        BltcScene newScene = new BltcScene();
                        newScene.id = sceneId;
                        light.scenes.add(newScene);
                    }
                }
            }
        }
    }

    //轉換 scene ID 成 app scene ID
    public static int getAppSceneId(int meshAddress, int sceneId) {
        // Lights map one to one. Group example: 32770 with scene 19 gives 19 − 16 = 3.
        if (meshAddress < 32768) {//燈具
            return sceneId;
        }
        int appSceneId = sceneId - (meshAddress - 32768) * 8;
        // A result of zero or below, such as a light-range ID passed with a group address, is
        // clamped to 1.
        if (appSceneId > 0) {
            return appSceneId;
        }

        return 1;
    }

    /**
     * Last scene ID owned by the address: 8 for lights, (address − 32768) × 8 + 8 for groups
     * 32769–32784 (32769 → 16), and 0 for anything else.
     */
    public static int getSceneIdMax(int meshAddress) {
        if (meshAddress < 32768) {//燈具
            return 8;
        } else if ((meshAddress >= 32769) && (meshAddress <= 32784)) {//群組
            return (meshAddress - 32768) * 8 + 8;
        }

        return 0;
    }

    /**
     * First scene ID owned by the address: 1 for lights, (address − 32768) × 8 + 1 for groups
     * (32769 → 9), and 0 for other addresses, which makes their range 0–0.
     */
    public static int getSceneIdMini(int meshAddress) {
        if (meshAddress < 32768) {//燈具
            return 1;
        } else if ((meshAddress >= 32769) && (meshAddress <= 32784)) {//群組
            return (meshAddress - 32768) * 8 + 1;
        }

        return 0;
    }

    /**
     * Splits group addresses into blocks of eight: 32777–32784 → 1, 32785–32792 → 2, and
     * everything else, including lights and 32769–32776, → 0.
     */
    public static int getSceneTableIdx(int meshAddress) {
        if ((meshAddress >= 32777) && (meshAddress <= 32784)) {
            return 1;
        } else if ((meshAddress >= 32785) && (meshAddress <= 32792)) {
            return 2;
        }

        return 0;
    }

}
