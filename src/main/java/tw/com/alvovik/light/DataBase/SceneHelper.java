/*
 * Keeps scene_table in step with in-memory BltcScene lists and checks loaded scenes against a
 * source list. updateSceneTables looks each scene up by owner address and scene id, updating the
 * row when found and inserting a new one otherwise. deleteMemberScene removes a member's rows for
 * the scene ids that BltcSceneController.getSceneId derives from a group's app scenes. All
 * database access goes through the DAOs of the BtLightDatabase given to the constructor.
 */
package tw.com.alvovik.light.DataBase;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;

public class SceneHelper
{
    private String TAG = this.getClass().getSimpleName();
    private BtLightDatabase btLightDatabase;

    public SceneHelper(BtLightDatabase db)
    {
        btLightDatabase = db;
    }

    /**
     * Null entries are skipped. Each scene costs one lookup and one write, each in its own
     * transaction, so a failure partway leaves the earlier scenes already saved.
     */
    public void updateSceneTables(int meshAddress, List<BltcScene> scenes)
    {
        SceneTable sceneTable;
        for (BltcScene scene : scenes) {
            if (scene == null) {
                continue;
            }
            sceneTable = btLightDatabase.sceneDao().getSceneTable(meshAddress, scene.id);
            if (sceneTable != null) {
                sceneTable.update(meshAddress, scene);
                btLightDatabase.sceneDao().update(sceneTable);
            }else{
                SceneTable newTable = new SceneTable(meshAddress, scene);
                btLightDatabase.sceneDao().insert(newTable);
            }
        }
    }

    /**
     * Returns true only when both lists have the same size and each loaded scene has a source
     * scene with the same id whose color, colorTemperature, brightness, mode and cycleTime all
     * match. Two empty lists pass; the first mismatch logs and returns false.
     */
    public boolean checkLoadCorrect(ArrayList<BltcScene> loadScenes, ArrayList<BltcScene> sourceScenes)
    {
        boolean b = true;

        if (loadScenes.size() != sourceScenes.size()){
            Log.d(TAG, "load scenes size not correct");
            return false;
        }

        for (BltcScene scene : loadScenes){
            BltcScene sourceScene = BltcSceneController.getScene(sourceScenes, scene.id);
            if (sourceScene == null) {
                b = false;
            } else if (scene.color != sourceScene.color) {
                b = false;
            } else if (scene.colorTemperature != sourceScene.colorTemperature) {
                b = false;
            } else if (scene.brightness != sourceScene.brightness) {
                b = false;
            } else if (scene.mode != sourceScene.mode) {
                b = false;
            } else if (scene.cycleTime != sourceScene.cycleTime) {
                b = false;
            }
            if (!b){
                Log.d(TAG, "load scene not correct");
                return false;
            }
        }
        return b;
    }

    public void deleteMemberScene(BltcGroup group, int memberMeshAddress)
    {
        List<SceneTable> listDeleteSceneTables = new ArrayList<>();
        // 取得SceneTable和AppSceneTable
        btLightDatabase.appSceneDao().getAll();
        btLightDatabase.sceneDao().getAll();
        // 收集成員中屬於此群組場景的SceneTable
        if (group.appScenes.size()>0) {
            // Walks the app scenes from last to first; rows are only collected here and deleted
            // after the loop, so the list being walked is never changed.
            for (int i = group.appScenes.size()-1; i>=0; i--) {
                BltcAppScene appScene = group.appScenes.get(i);
                int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
                // The member's row is found by its own mesh address plus the scene id derived from
                // the group address and app scene id; a missing row is simply skipped.
                SceneTable sceneTable = btLightDatabase.sceneDao().getSceneTable(memberMeshAddress, sceneId);
                if (sceneTable != null) {
                    listDeleteSceneTables.add(sceneTable);
                }
            }
        }
        // 刪除收集到的場景
        for (SceneTable sceneTable : listDeleteSceneTables){
            btLightDatabase.sceneDao().delete(sceneTable);
        }

        // 除錯用,檢查DB內容
        btLightDatabase.appSceneDao().getAll();
        btLightDatabase.sceneDao().getAll();

        BltcDebug.DbgLog(TAG, "deleteMemberScene");
    }
}
