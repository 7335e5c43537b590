/*
 * Persists BltcLight objects and their schedule sets, app scenes and scenes in BtLightDatabase,
 * keyed by each light's mesh address, and rebuilds them on load. The save paths upsert the light
 * row first. They then hand each child list to ScheduleSetHelper, AppSceneHelper and SceneHelper.
 * loadLights reads the rows back and reattaches the children and the group membership. The check
 * methods compare a loaded list with the in-memory BltcLights singleton to confirm a save/load
 * round trip. Most work runs through AsyncTask.execute, so results arrive only through the
 * completion callbacks, on a background thread rather than the caller's.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class LightHelper {
    private String TAG = this.getClass().getSimpleName();
    private BtLightDatabase btLightDatabase;

    public LightHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    /**
     * When no row has this mesh address, the lookup and insert run on the calling thread, and the
     * row and all three child lists are written before the callback fires. When a row exists, the
     * work is handed to updateLight, whose writes and callback happen later on a background
     * thread.
     */
    public void addLight(final BltcLight light, SaveLightsCompleteCallback completeCallback)
    {
        LightTable lightTable = btLightDatabase.lightDao().getLightTable(light.meshAddress);
        if(lightTable == null) {
            LightTable newTable = new LightTable(light);
            btLightDatabase.lightDao().insert(newTable);

            new ScheduleSetHelper(btLightDatabase).updateScheduleSetTables(light.meshAddress,
                    light.scheduleSets);

            new AppSceneHelper(btLightDatabase).updateAppScenTables(light.meshAddress,
                    light.appScenes);

            new SceneHelper(btLightDatabase).updateSceneTables(light.meshAddress, light.scenes);

            if(completeCallback != null)
            {
                completeCallback.onComplete();
            }
        }
        else {
            // A stored row with the same mesh address but a different MAC is only logged. The
            // light's data is still written under that mesh address.
            if(!BltcUtil.isMacMatch(lightTable.macAddress, light.macAddress))
            {
                Log.w(TAG, "Mac address not match, maybe mesh adddress duplicated");
            }

            lightTable.updateTable(light);
            updateLight(light, completeCallback);
        }
    }

    /**
     * Upserts by mesh address in the background. An existing row is updated in place, so its uid
     * is kept; otherwise a new row is inserted. The three child lists for that address are then
     * rewritten, and the callback fires after all of these writes, on the background thread.
     */
    public void updateLight(final BltcLight light, SaveLightsCompleteCallback completeCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LightTable lightTable = btLightDatabase.lightDao().getLightTable(light.meshAddress);
                if(lightTable != null) {
                    lightTable.updateTable(light);
                    btLightDatabase.lightDao().update(lightTable);
                }
                else {
                    LightTable newTable = new LightTable(light);
                    btLightDatabase.lightDao().insert(newTable);
                }

                new ScheduleSetHelper(btLightDatabase).updateScheduleSetTables(light.meshAddress,
                        light.scheduleSets);

                new AppSceneHelper(btLightDatabase).updateAppScenTables(light.meshAddress,
                        light.appScenes);

                new SceneHelper(btLightDatabase).updateSceneTables(light.meshAddress,
                        light.scenes);

                if(completeCallback != null)
                {
                    completeCallback.onComplete();
                }
            }
        });

    }
    /**
     * Does the same upsert as updateLight for each light inside one background task, with a single
     * callback after the whole list. An empty list only triggers the callback. Nothing is deleted
     * here, so rows for lights missing from the list stay in the database.
     */
    public void saveLights(final List<BltcLight> lights, SaveLightsCompleteCallback completeCallback)
    {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                long st = System.currentTimeMillis();

                for(BltcLight light: lights) {
                    LightTable lightTable = btLightDatabase.lightDao().getLightTable(light.meshAddress);
                    if(lightTable != null) {
                        lightTable.updateTable(light);
                        btLightDatabase.lightDao().update(lightTable);
                    }
                    else {
                        LightTable newTable = new LightTable(light);
                        btLightDatabase.lightDao().insert(newTable);
                    }

                    new ScheduleSetHelper(btLightDatabase).updateScheduleSetTables(light.meshAddress,
                            light.scheduleSets);

                    new AppSceneHelper(btLightDatabase).updateAppScenTables(light.meshAddress,
                            light.appScenes);

                    new SceneHelper(btLightDatabase).updateSceneTables(light.meshAddress, light.scenes);

                    BltcDebug.DbgLog(TAG, "saveLights," + light.name + ",joinDate=" + light.getJoinDateString() +
                            ",lastOnlineDate=" + light.getLastOnlineDateString());
                }

                long et = System.currentTimeMillis();
                if(completeCallback != null)
                {
                    completeCallback.onComplete();
                }
            }
        });
    }

    public interface SaveLightsCompleteCallback {

        void onComplete();
    }

    /**
     * Rebuilds every stored light. Each row becomes a BltcLight, and it gets the schedule sets,
     * app scenes and scenes owned by its mesh address, plus the group addresses it belongs to. The
     * list, which may be empty, is passed to the callback on the background thread.
     */
    public void loadLights(LoadLightsCompleteCallback completeCallback)
    {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<LightTable> lightTables = btLightDatabase.lightDao().getAll();

                ArrayList<BltcLight> loadedLights = new ArrayList<>();

                for(LightTable lightTable: lightTables) {
                    BltcLight newLight = new BltcLight(lightTable);
                    List<ScheduleSetTable> scheduleSetTables =
                            btLightDatabase.scheduleSetDao().getByOwner(newLight.meshAddress);
                    ArrayList<BltcScheduleSet> scheduleSetList = new ArrayList<>();
                    for(ScheduleSetTable scheduleSetTable : scheduleSetTables) {
                        scheduleSetList.add(new BltcScheduleSet(scheduleSetTable));
                    }
                    newLight.scheduleSets = scheduleSetList;

                    List<AppSceneTable> appSceneTables =
                            btLightDatabase.appSceneDao().getByOwner(newLight.meshAddress);
                    ArrayList<BltcAppScene> appSceneList = new ArrayList<>();
                    for(AppSceneTable appSceneTable : appSceneTables) {
                        // Each app scene is rebuilt from only the row's name and id.
                        appSceneList.add(new BltcAppScene(appSceneTable.name, appSceneTable.id));
                    }
                    newLight.appScenes = appSceneList;

                    List<SceneTable> sceneTables =
                            btLightDatabase.sceneDao().getByOwner(newLight.meshAddress);
                    ArrayList<BltcScene> sceneList = new ArrayList<>();
                    for(SceneTable sceneTable : sceneTables) {
                        sceneList.add(new BltcScene(sceneTable));
                    }
                    newLight.scenes = sceneList;

                    List<GroupMemberTable> groupMemberTables = btLightDatabase.groupMemberDao().getMembersByMemberAddress(newLight.meshAddress);
                    // groupTable is cleared first, so it holds only the memberships read from the
                    // group member table.
                    newLight.groupTable.clear();
                    for (int i = 0; i < groupMemberTables.size() ; i++) {
                        newLight.groupTable.add(groupMemberTables.get(i).getGroupAddr());
                    }
                    loadedLights.add(newLight);

                    BltcDebug.DbgLog(TAG, "loadLights, name=" + newLight.name + ",otaCode=" + newLight.otaCode +
                            ",joinDate=" + newLight.getJoinDateString() + ",lastOnlineDate=" + newLight.getLastOnlineDateString());
                }

                if(completeCallback != null)
                {
                    completeCallback.onComplete(loadedLights);
                }
            }
        });
    }

    public interface LoadLightsCompleteCallback {
        void onComplete(List<BltcLight> lights);
    }


    /**
     * Returns true only when the loaded list has the same size as BltcLights and every loaded
     * light passes checkLoadLight. For example, 3 loaded lights against 4 in memory fail before
     * any single light is compared.
     */
    public boolean chcekLoadLights(List<BltcLight> loadLights)
    {
        BltcLights allLights = BltcLights.getInstance();

        // size is not equal
        if(loadLights.size() != allLights.size())
        {
            Log.d(TAG ,"Load lights size=" + loadLights.size() + ", BltcLights.size=" +
                    allLights.size() + ", not correct");
            return false;
        }

        for (BltcLight loadLight : loadLights) {
            if(!checkLoadLight(loadLight)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the in-memory light with the same mesh address and compares type, name and MAC. It
     * then compares schedule sets, app scenes and scenes through each helper's checkLoadCorrect.
     * The first stage that differs logs a message and returns false.
     */
    public boolean checkLoadLight(BltcLight loadLight)
    {
        BltcLight source = BltcLights.getInstance().getByMeshAddress(loadLight.meshAddress);
        if(source == null ) {
            Log.d(TAG , "can't get source mDevice");
            return false;
        }

        boolean isLightEqual = true;

        if( loadLight.type != source.type)  {
            isLightEqual = false;
        }

        if(!loadLight.name.equals(source.name))  {
            isLightEqual = false;
        }

        // A missing source MAC matches only a null or empty loaded MAC. Otherwise the loaded MAC
        // must be present and pass BltcUtil.isMacMatch.
        if(source.macAddress == null) {
            if(loadLight.macAddress != null && loadLight.macAddress.length() > 0) {
                isLightEqual = false;
            }

        }
        else {
            if(loadLight.macAddress == null || !BltcUtil.isMacMatch(loadLight.macAddress, source.macAddress)) {
                isLightEqual = false;
            }
        }

        if(!isLightEqual) {
            Log.d(TAG ,"Load mDevice not correct");
            return isLightEqual;
        }

        // Check schedulseset
        isLightEqual = new ScheduleSetHelper(btLightDatabase).
                checkLoadCorrect(loadLight.scheduleSets, source.scheduleSets);

        if(!isLightEqual) {
            Log.d(TAG ,"load scheduleset not correct");
            return false;
        }


        // Check appScene
        isLightEqual = new AppSceneHelper(btLightDatabase).
                checkLoadCorrect(loadLight.appScenes, source.appScenes);

        if(!isLightEqual) {
            Log.d(TAG ,"load appScene not correct");
            return false;
        }

        // Check scene
        isLightEqual = new SceneHelper(btLightDatabase).
                checkLoadCorrect(loadLight.scenes, source.scenes);

        if(!isLightEqual) {
            Log.d(TAG , "load scene not correct");
            return false;
        }

        return true;
    }

    /**
     * Deletes, in the background, the group memberships, app scenes, scenes, schedule sets and
     * timers tied to the light's mesh address, then deletes the light row if one exists. There is
     * no callback, so callers cannot tell when the deletes have finished.
     */
    public void removeLight(final BltcLight light) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.groupMemberDao().deleteByMemberAddress(light.meshAddress);
                btLightDatabase.appSceneDao().deleteByOwner(light.meshAddress);
                btLightDatabase.sceneDao().deleteByOwner(light.meshAddress);
                btLightDatabase.scheduleSetDao().deleteByOwner(light.meshAddress);
                btLightDatabase.timerDao().deleteByTarget(light.meshAddress);
                LightTable lightTable = btLightDatabase.lightDao().getLightTable(light.meshAddress);
                if(lightTable != null) {
                    btLightDatabase.lightDao().delete(lightTable);
                }
            }
        });
    }
}
