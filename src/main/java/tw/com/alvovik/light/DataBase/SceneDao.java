/*
 * Room access for scene_table rows, grouped by an owner address and picked out by owner plus scene
 * id. Insert replaces on a primary key conflict, and deleteByOwner removes every scene of one
 * owner at once.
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
public interface SceneDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SceneTable sceneTable);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertScenes(List<SceneTable> sceneTables);

    @Delete
    void delete(SceneTable sceneTable);

    @Update
    void update(SceneTable sceneTable);

    @Query("DELETE FROM scene_table WHERE ownerAddress = :ownerAddr")
    void deleteByOwner(int ownerAddr);

    @Query("DELETE FROM scene_table")
    void removeAll();

    @Query("select * from scene_table")
    List<SceneTable> getAll();

    @Query("select * from scene_table where ownerAddress= :ownerAddr")
    List<SceneTable> getByOwner(int ownerAddr);

    /**
     * Null when that owner has no scene with that id.
     */
    @Query("select * from scene_table where ownerAddress= :ownerAddr and id= :sceneId")
    SceneTable getSceneTable(int ownerAddr, int sceneId);
}
