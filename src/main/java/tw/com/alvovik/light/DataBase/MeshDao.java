/*
 * Room access for mesh_table. Insert replaces on a key conflict, and there is no single-row query,
 * so callers read getAll and pick from the list.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface MeshDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MeshTable meshTable);

    @Update
    void update(MeshTable meshTable);

    @Query("DELETE FROM mesh_table")
    void removeAll();

    @Query("select * from mesh_table")
    List<MeshTable> getAll();
}
