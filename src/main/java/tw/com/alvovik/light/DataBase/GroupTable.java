/*
 * One group_table row per group address, holding the group's name, brightness, color settings,
 * motor positions and sort value copied from a BltcGroup. The three lists marked @Ignore are not
 * stored as columns of this table.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.List;

import tw.com.alvovik.light.model.BltcGroup;

@Entity(tableName = GroupTable.TABLE_NAME)
public class GroupTable {
    public static final String TABLE_NAME = "group_table";

    @PrimaryKey
    public int groupAddr;
    public String name;
    public int brightness;
    public int colorTemperature;
    public int color;
    public int mode;
    public int cycleTime;
    public int ww;
    public int cw;
    public int motorX;
    public int motorY;
    public int motorZ;
    public int sort;

    @Ignore
    public List<AppSceneTable> appSceneTables;
    @Ignore
    public List<GroupMemberTable> memberTables;
    @Ignore
    public List<ScheduleSetTable> scheduleSetTables;

    /**
     * Lets a row be built empty and filled in field by field.
     */
    public GroupTable() {
    }

    public GroupTable(BltcGroup group) {
        updateTable(group);
    }

    /**
     * Overwrites every stored column from the group, but leaves the three ignored lists untouched.
     */
    public void updateTable(BltcGroup group) {
        groupAddr = group.meshAddress;
        name = group.name;
        brightness = group.brightness;
        colorTemperature = group.colorTemperature;
        color = group.color;
        // byteValue() keeps only the low 8 bits, so a mode of 200 would be stored as -56.
        mode = group.mode.byteValue();
        cycleTime = group.cycleTime;
        ww = group.ww;
        cw = group.cw;
        motorX = group.motorX;
        motorY = group.motorY;
        motorZ = group.motorZ;
        sort = group.sort;
    }
}
