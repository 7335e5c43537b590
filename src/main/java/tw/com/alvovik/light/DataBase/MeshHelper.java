/*
 * Saves and loads the mesh configuration through MeshDao, treating the first row of mesh_table as
 * the only mesh. saveMesh and loadMesh run on a background thread and report through their
 * callbacks. meshTableToMesh turns a row back into a Mesh, and checkLoadMesh compares a loaded
 * Mesh with the application's current one.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.Mesh;

// mesh save/load
public class MeshHelper {
    private String TAG = this.getClass().getSimpleName();
    private BtLightDatabase btLightDatabase;

    public MeshHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    /**
     * Updates the first existing row in place, so a single mesh row is reused, or inserts a row
     * when the table is empty. Any further rows are left as they are. The callback runs after the
     * write, on the background thread.
     */
    public void saveMesh(final Mesh mesh, SaveMeshCompleteCallback callback)
    {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<MeshTable> meshTables = btLightDatabase.meshDao().getAll();

                if(meshTables != null && meshTables.size() != 0) {
                    MeshTable meshTable = meshTables.get(0);
                    meshTable.update(mesh);
                    btLightDatabase.meshDao().update(meshTable);
                }
                else {
                    MeshTable meshTable = new MeshTable();
                    meshTable.update(mesh);
                    btLightDatabase.meshDao().insert(meshTable);
                }

                if(callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Passes the first row to the callback as a Mesh, or null when the table is empty. Without a
     * callback the table is still read, but the result is dropped.
     */
    public void loadMesh(LoadMeshCompleteCallback loadMeshCompleteCallback)
    {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<MeshTable> meshTables = btLightDatabase.meshDao().getAll();
                if(loadMeshCompleteCallback != null) {
                    if(meshTables.size() > 0) {
                        loadMeshCompleteCallback.onComplete(meshTableToMesh(meshTables.get(0)));
                    } else {
                        loadMeshCompleteCallback.onComplete(null);
                    }

                }
            }
        });
    }

    /**
     * Copies only name, password, factoryName and factoryPassword; allocDeviceAddress stays in the
     * row.
     */
    public Mesh meshTableToMesh(MeshTable meshTable) {
        Mesh mesh = new Mesh();
        mesh.name = meshTable.name;
        mesh.password = meshTable.password;
        mesh.factoryName = meshTable.factoryName;
        mesh.factoryPassword = meshTable.factoryPassword;

        return mesh;
    }

    // check save and load mesh
    public boolean checkLoadMesh(Mesh loadMesh) {
        // Compares against the mesh held by TelinkLightApplication. A null on either side counts
        // as a mismatch and is not logged. Otherwise all four string fields must be equal, and the
        // result is logged.
        Mesh saveMesh = TelinkLightApplication.getApp().getMesh();

        boolean isMeshEqual = true;
        if(loadMesh == null || saveMesh == null) {
            isMeshEqual = false;
        }
        else {
            if(!saveMesh.name.equals(loadMesh.name)) {
                isMeshEqual = false;
            }
            if(!saveMesh.password.equals(loadMesh.password)) {
                isMeshEqual = false;
            }
            if(!saveMesh.factoryName.equals(loadMesh.factoryName)) {
                isMeshEqual = false;
            }
            if(!saveMesh.factoryPassword.equals(loadMesh.factoryPassword)) {
                isMeshEqual = false;
            }

            if(isMeshEqual)
                Log.d(TAG, "mesh save/load ok");
            else
                Log.d(TAG, "mesh save/load NG");
        }

        return isMeshEqual;
    }

    public interface LoadMeshCompleteCallback {
        void onComplete(Mesh mesh);
    }

    public interface SaveMeshCompleteCallback {
        void onComplete();
    }
}
