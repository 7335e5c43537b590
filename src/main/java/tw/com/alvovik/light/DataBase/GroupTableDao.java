/*
 * Room access for group_table rows addressed by groupAddr. The two delete methods differ by
 * argument: one matches the entity's primary key, the other removes by group address through SQL.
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
public interface GroupTableDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(GroupTable groupTable);

    @Delete
    void delete(GroupTable groupTable);

    @Update
    void update(GroupTable groupTable);

    @Query("DELETE FROM group_table WHERE groupAddr = :groupAddress")
    void delete(int groupAddress);

    @Query("DELETE FROM group_table")
    void removeAll();

    @Query("select * from group_table")
    List<GroupTable> getAll();

    /**
     * Null when no group has that address.
     */
    @Query("select * from group_table where groupAddr = :groupAddr")
    GroupTable getGroupTable(int groupAddr);
}
