/*
 * Keeps app scene rows and the scene rows behind them in step. updateAppScenTables and
 * updateAppSceneAndScene do an upsert keyed by owner address and app scene id: they look the row
 * up, then update it if found or insert it if not. updateAppSceneAndScene then writes matching
 * scene rows through SceneHelper, directly for one lamp and once per member for a group.
 * removeAppSceneAndScene deletes those scene rows first and then the app scene row. Every DAO call
 * runs on the caller's thread except deleteByOwner, which queues the delete on AsyncTask's
 * executor and returns at once.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;

public class AppSceneHelper {
    private String TAG = this.getClass().getSimpleName();
    private BtLightDatabase btLightDatabase;
    public AppSceneHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }
    /**
     * Each scene is looked up and then written as a separate DAO call, with no transaction around
     * the pair; an empty list changes nothing.
     */
    public void updateAppScenTables(int ownerAddress, List<BltcAppScene> appScenes) {
        for(BltcAppScene appScene : appScenes) {
            AppSceneTable appSceneTable = btLightDatabase.appSceneDao().getAppScene(ownerAddress, appScene.id);
            if(appSceneTable != null) {
                appSceneTable.update(ownerAddress, appScene);
                btLightDatabase.appSceneDao().update(appSceneTable);
            } else {
                appSceneTable = new AppSceneTable(ownerAddress, appScene);
                btLightDatabase.appSceneDao().insert(appSceneTable);
            }
        }
    }
    /**
     * The lists are compared by size, then each loaded scene is found by name in the source list
     * and must have the same id, so order does not matter. For example, loaded [A:1, B:2] against
     * source [B:2, A:1] gives true, while source [A:1, B:3] gives false.
     */
    public boolean checkLoadCorrect(ArrayList<BltcAppScene> loadAppScenes, ArrayList<BltcAppScene> sourceAppScenes) {
        boolean result = true;
        if(loadAppScenes.size() != sourceAppScenes.size()) {
            Log.d(TAG, "loadAppScenes size not correct");
            return false;
        }
        for(BltcAppScene loadAppScene : loadAppScenes) {
            BltcAppScene appScene = BltcSceneController.getAppScene(sourceAppScenes, loadAppScene.name);
            if(appScene == null || loadAppScene.id != appScene.id) {
                result = false;
                break;
            }
        }
        if(!result) {
            Log.d(TAG, "load AppScene not correct");
        }
        return result;

    }


    public void deleteByOwner(final int ownerAddress) {
        // The method returns before the delete runs, so a read made right after the call may still
        // see the owner's rows.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.appSceneDao().deleteByOwner(ownerAddress);
            }
        });
    }
    public void updateAppSceneAndScene(int ownerAddress, BltcAppScene appScene) {
        AppSceneTable appSceneTable = btLightDatabase.appSceneDao().getAppScene(ownerAddress, appScene.id);
        if(appSceneTable == null) {
            appSceneTable = new AppSceneTable(ownerAddress, appScene);
            btLightDatabase.appSceneDao().insert(appSceneTable);
            BltcDebug.DbgLog(TAG, "updateAppSceneAndScene,insert appSceneTable, name=" + appSceneTable.name + ",id=" + appSceneTable.id);
        } else {
            appSceneTable.update(ownerAddress,appScene);
            btLightDatabase.appSceneDao().update(appSceneTable);
            BltcDebug.DbgLog(TAG, "updateAppSceneAndScene,update appSceneTable, name=" + appSceneTable.name + ",id=" + appSceneTable.id);
        }

        SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
        // addresses below 32768 belong to single lamps, the rest to groups
        if(ownerAddress < 32768) {
            List<BltcScene> bltcScenes = new ArrayList<>();
            // For a single lamp, the scene is fetched by the lamp address and the app scene id as
            // given.
            BltcScene scene = BltcSceneController.getScene(ownerAddress, appScene.id);
            bltcScenes.add(scene);
            sceneHelper.updateSceneTables(ownerAddress, bltcScenes);
        } else {
            BltcGroups groups = BltcGroups.getInstance();
            BltcGroup group = groups.getByMeshAddress(ownerAddress);
            // For a group, each member gets its own scene row, whose id getSceneId derives from
            // the group's mesh address and the app scene id.
            for(int i = 0; i < group.getMemberSize(); i++) {
                int memberAddr = group.getMemberAddr(i);

                List<BltcScene> bltcScenes = new ArrayList<>();
                BltcScene scene = BltcSceneController.getScene(memberAddr, BltcSceneController.getSceneId(group.meshAddress, appScene.id));
                bltcScenes.add(scene);
                sceneHelper.updateSceneTables(memberAddr, bltcScenes);
                BltcDebug.DbgLog(TAG, "updateAppSceneAndScene, update member scene table, group=" + group.name + ",memberAddr=" + memberAddr + ",scene.id=" + scene.id);
            }
        }

    }
    public void removeAppSceneAndScene(int ownerAddress, BltcAppScene appScene) {
        if(ownerAddress < 32768) {
            // The stored scene id is derived from the owner address and the app scene id before
            // the lookup.
            int sceneId = BltcSceneController.getSceneId(ownerAddress, appScene.id);
            SceneTable sceneTable = btLightDatabase.sceneDao().getSceneTable(ownerAddress, sceneId);
            if(sceneTable != null) {
                btLightDatabase.sceneDao().delete(sceneTable);
            } else {
                btLightDatabase.sceneDao().getAll();
                Log.d(TAG, "sceneTable is null");
            }
        } else {
            BltcGroups groups = BltcGroups.getInstance();
            BltcGroup group = groups.getByMeshAddress(ownerAddress);
            for(int i = 0; i < group.getMemberSize(); i++) {
                int memberAddr = group.getMemberAddr(i);
                // This id depends only on the group address and the app scene id, so it is the
                // same for every member; only the member address in the lookup changes.
                int sceneId = BltcSceneController.getSceneId(ownerAddress, appScene.id);
                SceneTable sceneTable = btLightDatabase.sceneDao().getSceneTable(memberAddr, sceneId);
                if(sceneTable != null) {
                    btLightDatabase.sceneDao().delete(sceneTable);
                }
            }
        }

        // The app scene row is removed last, after its scene rows; if it is already gone, nothing
        // more happens.
        AppSceneTable appSceneTable = btLightDatabase.appSceneDao().getAppScene(ownerAddress, appScene.id);
        if(appSceneTable != null) {
            btLightDatabase.appSceneDao().delete(appSceneTable);
        }
    }
}
