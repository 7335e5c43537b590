/*
 * Room entity holding one scene's settings for one owner address, keyed by a uid that update()
 * derives from both.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import tw.com.alvovik.light.model.BltcScene;

@Entity(tableName = SceneTable.TABLE_NAME)
public class SceneTable
{
    public static final String TABLE_NAME = "scene_table";

    /**
     * No autoGenerate, so uid must be set before insert; the two-argument constructor does this
     * through update().
     */
    @PrimaryKey()
    public int uid;

    public int ownerAddress;
    public int id;
    public int color;
    public int brightness;
    public int colorTemperature;
    public int mode;
    public int cycleTime;

    public SceneTable()
    {

    }

    public SceneTable(int ownerAddress, BltcScene scene)
    {
        update(ownerAddress, scene);
    }

    public void update(int ownerAddress, BltcScene scene)
    {
        // Combines owner and scene into one key: owner 5 with scene id 3 gives 5*100+3 = 503.
        this.uid = ownerAddress*100 + scene.id;
        this.ownerAddress = ownerAddress;
        this.id = scene.id;
        this.color = scene.color;
        this.brightness = scene.brightness;
        this.colorTemperature = scene.colorTemperature;
        this.mode = scene.mode;
        this.cycleTime = scene.cycleTime;
    }

    public void setMode(byte value)
    {
        this.mode = value;
    }

    public byte getMode()
    {
        // Keeps only the low 8 bits and narrows to a byte: mode 200 returns -56, and
        // setMode((byte)-56) stores -56 in the int.
        return (byte)(mode & 0xFF);
    }
}
