/*
 * Declares the Room operations on triac_table, keyed by uid and filtered by ownerMeshAddr:
 * single-row insert (replacing on conflict), delete and update, deletes by owner or of all rows,
 * and reads of all rows or one owner's rows.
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
public interface TriacDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TriacTable TriacTable);

    @Delete
    void delete(TriacTable TriacTable);

    @Update
    void update(TriacTable TriacTable);

    @Query("DELETE FROM triac_table WHERE ownerMeshAddr = :meshAddress")
    void deleteByMeshAddress(int meshAddress);

    @Query("DELETE FROM triac_table")
    void removeAll();

    @Query("select * from triac_table")
    List<TriacTable> getAll();

    @Query("select * from triac_table where ownerMeshAddr = :meshAddress")
    List<TriacTable> getByMeshAddress(int meshAddress);
}
