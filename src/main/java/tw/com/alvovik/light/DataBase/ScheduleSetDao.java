/*
 * Room access for schedule_set_table, whose rows carry an owner mesh address, a name and an
 * alarmIdStart. Sets can be looked up by name alone, by name with owner, or by name with alarm
 * start. Each of these returns a list, since several rows may match. getScheduleSetTable returns a
 * single row instead.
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
public interface ScheduleSetDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ScheduleSetTable scheduleSetTable);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertScheduleSets(List<ScheduleSetTable> members);

    @Delete
    void delete(ScheduleSetTable scheduleSetTable);

    /**
     * Removes each listed row by its primary key.
     */
    @Delete
    void deleteTables(List<ScheduleSetTable> scheduleSetTables);

    @Update
    void update(ScheduleSetTable scheduleSetTable);

    @Query("DELETE FROM schedule_set_table WHERE ownerAddress = :meshAddress")
    void deleteByOwner(int meshAddress);

    @Query("DELETE FROM schedule_set_table")
    void removeAll();

    @Query("select * from schedule_set_table")
    List<ScheduleSetTable> getAll();

    @Query("select * from schedule_set_table where ownerAddress = :meshAddress")
    List<ScheduleSetTable> getByOwner(int meshAddress);

    @Query("select * from schedule_set_table where name = :scheduleSetName")
    List<ScheduleSetTable> getByName(String scheduleSetName);

    @Query("select * from schedule_set_table where name = :scheduleSetName and ownerAddress = :meshAddress")
    List<ScheduleSetTable> getByNameAndOwner(String scheduleSetName, int meshAddress);

    @Query("select * from schedule_set_table where name = :scheduleSetName and alarmIdStart = :alarmIdStart")
    List<ScheduleSetTable> getByNameAndAlarmIdStart(String scheduleSetName, int alarmIdStart);

    /**
     * Uses the same filter as getByNameAndOwner but returns one row: the first match, or null when
     * none match.
     */
    @Query("select * from schedule_set_table where ownerAddress = :meshAddress and name = :scheduleSetName")
    ScheduleSetTable getScheduleSetTable(int meshAddress, String scheduleSetName);
}
