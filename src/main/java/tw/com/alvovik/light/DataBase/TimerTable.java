/*
 * Room entity storing one device timer. The constructor copies a BltcTimer and derives the primary
 * key from the target address and the alarm start.
 */
package tw.com.alvovik.light.DataBase;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import tw.com.alvovik.light.model.BltcTimers;

@Entity(tableName = TimerTable.TABLE_NAME)
public class TimerTable {
    public static final String TABLE_NAME = "timer_table";

    public String name;
    public int targetMeshAddr;

    /**
     * targetMeshAddr * 100 + alarmIdStart (see MIGRATION_2_3); the timer's own id is timerId.
     */
    @PrimaryKey
    public int id;

    public int alarmIdStart;
    public int timerId;

    public TimerTable() {}

    public TimerTable(BltcTimers.BltcTimer timer) {
        this.name = timer.name;
        this.targetMeshAddr = timer.targetMeshAddr;
        this.alarmIdStart = timer.alarmIdStart;
        this.timerId = timer.id;
        // Example: targetMeshAddr 5 and alarmIdStart 3 give id 503. Two timers with the same pair
        // share this key, so a REPLACE insert of the second overwrites the first.
        this.id = targetMeshAddr * 100 + alarmIdStart;
    }

    @NonNull
    @Override
    public String toString() {
        return "TimerTable name=" + name + " targetMeshAddr=" + targetMeshAddr + " id(PrimaryKey)=" + id
                + " alarmIdStart=" + alarmIdStart + " timerId=" + timerId;
    }
}
