package tw.com.alvovik.light.DataBase;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = TriacTable.TABLE_NAME)
public class TriacTable {
    public static final String TABLE_NAME = "triac_table";

    /**
     * The constructor leaves this at 0, so Room assigns the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public int uid;

    @ColumnInfo(name = "mesh_addr")
    public int ownerMeshAddr;

    @ColumnInfo(name = "triac_mode")
    public int triacMode;

    public TriacTable(int ownerMeshAddr,int triacMode){
        this.ownerMeshAddr = ownerMeshAddr;
        this.triacMode = triacMode;
    }
}
