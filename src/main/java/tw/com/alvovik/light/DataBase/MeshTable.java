/*
 * Room entity for a stored mesh's names and passwords. update copies the four credential fields
 * from a Mesh model onto an existing row, so it can be written back under the same uid.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import tw.com.alvovik.light.model.Mesh;

@Entity(tableName = MeshTable.TABLE_NAME)
public class MeshTable {
    public static final String TABLE_NAME = "mesh_table";

    /**
     * Room assigns the key on insert when it is left at 0.
     */
    @PrimaryKey(autoGenerate = true)
    public int uid;

    public String name;
    public String password;
    public String factoryName;
    public String factoryPassword;
    public String allocDeviceAddress;

    public MeshTable() {}

    /**
     * uid and allocDeviceAddress are left as they are.
     */
    public void update(Mesh mesh) {
        this.name = mesh.name;
        this.password = mesh.password;
        this.factoryName = mesh.factoryName;
        this.factoryPassword = mesh.factoryPassword;
    }
}
