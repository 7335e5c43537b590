/*
 * Keeps one triac mode per mesh address in the app's Room database, going through the triac DAO
 * for every read and write. Saving rewrites the first stored row for an address or adds a new one,
 * loading hands back that row's mode, and removal drops the rows for the address. Every call works
 * synchronously on the calling thread, and the load result reaches its callback before the method
 * returns.
 */
package tw.com.alvovik.light.DataBase;

import java.util.List;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.util.BltcDebug;

public class TriacHelper {
    private String TAG = getClass().getSimpleName();
    private BtLightDatabase btLightDatabase;

    protected TriacHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    /**
     * When several rows share the address, only the first is changed, and its uid goes back with
     * it into insert. A new row carries uid 0, which Room replaces with a generated key.
     */
    protected void saveTriacMode(int ownerMeshAddr, int mode) {
        List<TriacTable> triacTableList = btLightDatabase.triacDao().getByMeshAddress(ownerMeshAddr);
        TriacTable triacTable;

        if (triacTableList != null && triacTableList.size() > 0) {
            triacTable = triacTableList.get(0);
            triacTable.triacMode = mode;
            BltcDebug.DbgLog(TAG, "saveTriacMode, meshAddress=" + ownerMeshAddr + ",triacTableList.size()="+ triacTableList.size() + ",update triacTableList[0].triacMode to "+ mode +","+BltcMeshCommand.geTriacModeName(mode));
        } else {
            triacTable = new TriacTable(ownerMeshAddr, mode);
            BltcDebug.DbgLog(TAG, "saveTriacMode, create new TriacTable");
        }

        btLightDatabase.triacDao().insert(triacTable);
    }

    protected void loadTriacMode(int ownerMeshAddr, LoadTriacModeCallback callback) {
        // This value is reported when the address has no stored row.
        int triacMode = 0;
        List<TriacTable> triacTableList = btLightDatabase.triacDao().getByMeshAddress(ownerMeshAddr);

        if (triacTableList != null && triacTableList.size() > 0) {
            triacMode = triacTableList.get(0).triacMode;
            BltcDebug.DbgLog(TAG, "loadTriacMode,meshAddress="+ ownerMeshAddr + ", triacTableList.size()=" + triacTableList.size() + ", triacTableList[0].triacMode=" + triacMode+","+BltcMeshCommand.geTriacModeName(triacMode));
        }

        if (callback != null) {
            callback.onLoadTriacMode(triacMode);
        }
    }

    protected void removeTriac(int ownerMeshAddr) {
        btLightDatabase.triacDao().deleteByMeshAddress(ownerMeshAddr);
        BltcDebug.DbgLog(TAG,"removeTriac, meshAddress="+ownerMeshAddr);
        List<TriacTable> triacTableList2 = btLightDatabase.triacDao().getAll();
        BltcDebug.DbgLog(TAG, "after removeTriac, triacTable count="+triacTableList2.size());
    }

    public interface LoadTriacModeCallback {
        void onLoadTriacMode(int mode);
    }
}
