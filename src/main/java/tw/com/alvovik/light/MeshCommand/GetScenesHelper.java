/*
 * Collects the scenes stored on one light for a given group. It queues a map request for the
 * light's scene tables and narrows the returned ids to the range that belongs to the group. It
 * then queues one scene read per id. Each read, whether it succeeds or fails, marks its id as
 * processed, and once every id is marked the scenes gathered are handed to the callback; a failed
 * map read is reported with GET_SCENE_MAP_FAIL instead.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.util.BltcDebug;

public class GetScenesHelper {

    public static final String GET_SCENE_MAP_FAIL = "get scene map fail";
    public static final String MESHADDRESS_INCORRECT = "meshAddress incorrect";

    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();
    private ArrayList<BltcScene> scenes = new ArrayList<>();
    private List<Integer> mSceneIds;
    private HashMap<Integer, Boolean> processedMap = new HashMap<>();
    private final String TAG = this.getClass().getSimpleName();
    private int mLightAddr;
    private int mGroupAddr;
    public Callback mCallback;

    public GetScenesHelper(int meshAddress, Callback callback, int groupAddr) {
        this.mLightAddr = meshAddress;
        this.mCallback = callback;
        this.mGroupAddr = groupAddr;
    }

    public void start() {
        // Only light addresses below 0x8000 are accepted; any higher address fails at once with
        // MESHADDRESS_INCORRECT.
        if (mLightAddr < 0x8000) {
            getSceneTable();
        } else {
            if (mCallback != null) {
                mCallback.onFail(MESHADDRESS_INCORRECT);
            }
        }
    }

    private void getSceneTable() {
        // All three flags are set, but the map runnable only reads the first two.
        boolean isGetMap[] = {true, true, true};
        GetSceneMapRunnable getMapRunnable = new GetSceneMapRunnable(mLightAddr, isGetMap, getSceneMapCallback);
        MeshCmdQueue.getInstance().Offer(getMapRunnable);
    }


    private GetSceneMapRunnable.GetSceneMapCallback getSceneMapCallback
            = new GetSceneMapRunnable.GetSceneMapCallback() {

        @Override
        public void getSceneMapTableSuccess(int meshAddr, List<Integer> scenesId) {
            // Map results for other addresses are ignored.
            if (mLightAddr != meshAddr) return;

            mSceneIds = filterSceneIds(scenesId);
            getScenes();
        }

        @Override
        public void getSceneMapTableFail(int meshAddr) {
            if (mCallback != null) {
                mCallback.onFail(GET_SCENE_MAP_FAIL);
            }
        }
    };

    private ArrayList<Integer> filterSceneIds(List<Integer> sceneIds) {

        int sceneMin, sceneMax;
        // Group addresses 0x8001 to 0x8010 each get a block of eight ids after the shared 1 to 8.
        // For example, 0x8003 gives (0x8003-0x8001)*8+9 = 25, so ids 25 to 32; any other value,
        // including 0, uses 1 to 8.
        if (mGroupAddr < 0x8001 || mGroupAddr > 0x8010) {  // scene ids 1 ~ 8
            sceneMin = 1;
            sceneMax = 8;
        } else {  // 8 scene ids per group, starting at 9
            sceneMin = (mGroupAddr - 0x8001) * 8 + 9;
            sceneMax = sceneMin + 7;
        }


        ArrayList<Integer> ids = new ArrayList<>();

        for (int id : sceneIds) {
            if (id >= sceneMin && id <= sceneMax) {
                ids.add(id);
            }
        }

        BltcDebug.DbgLog(TAG, "filterSceneIds"
                + ", meshAddr=" + mLightAddr
                + ",groupAddr=" + mGroupAddr
                + ",sceneId=" + sceneMin + "~" + sceneMax);

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            stringBuilder.append(Integer.toString(ids.get(i)) + ",");
        }
        BltcDebug.DbgLog(TAG, "filterSceneIds, ids=" + stringBuilder.toString());

        return ids;
    }

    private void getScenes() {

        // With no matching ids, checkEnd's loop has nothing to wait for, and the empty scene list
        // is reported at once.
        if (mSceneIds.isEmpty()) {
            checkEnd();
            return;
        }

        for (final int sceneId : mSceneIds) {

            GetSceneRunnable getSceneRunnable = new GetSceneRunnable(mLightAddr, sceneId,
                    new GetSceneRunnable.GetSceneDoneCallback() {
                        @Override
                        public void getSceneSuccess(int deviceAddr, BltcScene bltcScene) {
                            scenes.add(bltcScene);
                            processedMap.put(bltcScene.id, true);
                            BltcDebug.DbgLog(TAG, "getSceneSuccess, " +
                                    "meshAddress=" + deviceAddr +
                                    ",received scenes size=" + scenes.size());
                            checkEnd();
                        }

                        @Override
                        public void getSceneFail(int deviceAddr, int sid) {
                            // A failed read still counts as processed, and that scene is left out
                            // of the reported list.
                            processedMap.put(sid, true);
                            BltcDebug.DbgLog(TAG, "getSceneFail, " +
                                    "meshAddress=" + deviceAddr +
                                    ",sceneId=" + sid);
                            checkEnd();
                        }
                    });
            MeshCmdQueue.getInstance().Offer(getSceneRunnable);
            // Each id starts as unprocessed so that checkEnd waits for its result.
            processedMap.put(sceneId, false);
        }
    }

    /**
     * Reports only when every id in mSceneIds has a true entry; a missing or false entry means a
     * read is still outstanding.
     */
    private void checkEnd() {

        for (int mSceneId : mSceneIds) {
            Boolean isSceneProcess = processedMap.get(mSceneId);
            if (isSceneProcess == null || !isSceneProcess) {
                return;
            }
        }

        if (mCallback != null) {
            mCallback.getScenes(mLightAddr, scenes);
        }
    }

    /**
     * getScenes receives the gathered list, and onFail receives one of the message constants.
     */
    public interface Callback {
        public void getScenes(int meshAddress, ArrayList<BltcScene> scenes);

        public void onFail(String msg);
    }
}
