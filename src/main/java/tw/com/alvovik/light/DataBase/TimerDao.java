/*
 * Room access for timer_table, where each row points at a target mesh address and carries a name.
 * Rows can be cleared for one target, or for one named timer on one target. Inserts replace on a
 * primary key conflict.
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
public interface TimerDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TimerTable timerTable);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertTimers(List<TimerTable> timerTables);

    @Delete
    void delete(TimerTable timerTable);

    @Update
    void update(TimerTable timerTable);

    @Query("DELETE FROM timer_table WHERE targetMeshAddr = :meshAddress")
    void deleteByTarget(int meshAddress);

    /**
     * Both name and target must match, so the same name on another target stays.
     */
    @Query("DELETE FROM timer_table WHERE name = :timerName AND targetMeshAddr = :targetMeshAddr")
    void deleteByNameAndTargetAddr(String timerName, int targetMeshAddr);

    @Query("DELETE FROM timer_table")
    void removeAll();

    @Query("select * from timer_table")
    List<TimerTable> getAll();
}
