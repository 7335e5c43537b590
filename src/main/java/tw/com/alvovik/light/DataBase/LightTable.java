/*
 * Room entity that holds one light's persisted attributes in light_table. Its fields are filled
 * from a BltcLight by updateTable, which both the copy constructor and LightHelper's upsert paths
 * call.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.util.BltcDebug;

@Entity(tableName = LightTable.TABLE_NAME)
public class LightTable {
    public static final String TABLE_NAME = "light_table";

    /**
     * Room treats a uid of 0 on a new object as unset and lets the database assign the key.
     * LightHelper finds rows by meshAddress, not by uid.
     */
    @PrimaryKey(autoGenerate = true)
    public int uid;

    public int type;
    public String name;
    public int meshAddress;
    public String macAddress;
    public int otaCode;
    public int chipType;
    public int shapeId;

    public String joinDate;
    public String lastOnlineDate;

    public int sort;

    List<BltcScheduleSet> scheduleSets;
    List<BltcAppScene> appScenes;
    List<BltcScene> scenes;

    public LightTable(){}

    public LightTable(BltcLight light) {
        updateTable(light);
    }

    public void updateTable(BltcLight light) {
        // Stores the type's numeric code and both dates in their string forms, not the objects
        // themselves.
        this.type = light.type.getTypeCode();
        this.name = light.name;
        this.meshAddress = light.meshAddress;
        this.macAddress = light.macAddress;
        this.otaCode = light.otaCode;
        this.chipType = light.chipType;
        this.shapeId = light.shapeId;
        this.joinDate = light.getJoinDateString();
        this.lastOnlineDate = light.getLastOnlineDateString();
        this.sort = light.sort;

        // A null MAC, or one with no ':', is only logged; the value is still stored as given.
        if(macAddress == null || macAddress.lastIndexOf(':') < 0) {
            BltcDebug.DbgLog("LightTable", "abnormal mac string");
        }
    }
}
