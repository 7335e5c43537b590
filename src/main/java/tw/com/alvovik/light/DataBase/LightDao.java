/*
 * Room access for light_table, where each light is found by its mesh address. Inserts replace an
 * existing row with the same primary key, so saving a whole list overwrites stored lights in
 * place.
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
public interface LightDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LightTable lightTable);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLightTables(List<LightTable> lightTables);

    @Delete
    void delete(LightTable lightTable);

    @Update
    void update(LightTable lightTable);

    @Query("DELETE FROM light_table")
    void removeAll();

    @Query("select * from light_table")
    List<LightTable> getAll();

    /**
     * Returns null for an address with no stored row.
     */
    @Query("select * from light_table where meshAddress = :meshAddr")
    LightTable getLightTable(int meshAddr);
}
