/*
 * Room data access for the app_scene_table rows, addressed by an owner address and a scene id.
 * Both insert forms replace a row whose primary key already exists, while delete and update match
 * rows by the entity's primary key. The owner queries read or drop all scenes of one owner
 * together.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AppSceneDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AppSceneTable appSceneTable);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAppScenes(List<AppSceneTable> appSceneTables);

    @Delete
    void delete(AppSceneTable appSceneTable);

    @Update
    void update(AppSceneTable appSceneTable);

    @Query("DELETE FROM app_scene_table WHERE ownerAddress = :ownerAddress")
    void deleteByOwner(int ownerAddress);

    @Query("DELETE FROM app_scene_table")
    void removeAll();

    @Query("select * from app_scene_table")
    List<AppSceneTable> getAll();

    @Query("select * from app_scene_table where ownerAddress= :ownerAddress")
    List<AppSceneTable> getByOwner(int ownerAddress);

    /**
     * Returns null when no row matches that owner and id pair.
     */
    @Query("select * from app_scene_table where ownerAddress = :ownerAddress and id = :id")
    AppSceneTable getAppScene(int ownerAddress, int id);
}
