/*
 * Implements TimerDao over a RoomDatabase for timer_table rows (name, targetMeshAddr, id,
 * alarmIdStart, timerId). The constructor builds one adapter or shared statement per write
 * operation, each holding fixed SQL. The public methods bind a TimerTable or plain arguments into
 * these and run them inside a transaction of their own. Entity writes (insert, delete, update) go
 * through the adapters, the filtered and full-table deletes through shared statements acquired and
 * released on each call, and getAll reads every row through a pooled query and a cursor.
 */
package tw.com.alvovik.light.DataBase;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class TimerDao_Impl implements TimerDao {
    /**
     * Database that every adapter and statement is bound to; it also supplies the transaction
     * calls each method wraps its work in.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<TimerTable> __insertionAdapterOfTimerTable;

    private final EntityDeletionOrUpdateAdapter<TimerTable> __deletionAdapterOfTimerTable;

    private final EntityDeletionOrUpdateAdapter<TimerTable> __updateAdapterOfTimerTable;

    /**
     * Shared statements keep one compiled statement for reuse; each call must acquire one and
     * release it afterwards, so a concurrent call gets a separate statement instead of binding
     * into one in use.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByTarget;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByNameAndTargetAddr;

    private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

    public TimerDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTimerTable = new EntityInsertionAdapter<TimerTable>(__db) {
            @Override
            public String createQuery() {
                // With INSERT OR REPLACE, a TimerTable whose values collide with an existing row
                // on a unique or primary key overwrites that row instead of failing.
                return "INSERT OR REPLACE INTO `timer_table` (`name`,`targetMeshAddr`,`id`,`alarmIdStart`,`timerId`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TimerTable value) {
                // A null name is bound as SQL NULL; the int fields go through bindLong, which
                // holds any int unchanged.
                if (value.name == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.name);
                }
                stmt.bindLong(2, value.targetMeshAddr);
                stmt.bindLong(3, value.id);
                stmt.bindLong(4, value.alarmIdStart);
                stmt.bindLong(5, value.timerId);
            }
        };
        this.__deletionAdapterOfTimerTable = new EntityDeletionOrUpdateAdapter<TimerTable>(__db) {
            @Override
            public String createQuery() {
                // Only id is matched, so delete removes the row with the object's id whatever its
                // other fields hold; if no row matches, nothing is removed.
                return "DELETE FROM `timer_table` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TimerTable value) {
                stmt.bindLong(1, value.id);
            }
        };
        this.__updateAdapterOfTimerTable = new EntityDeletionOrUpdateAdapter<TimerTable>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation throw, which skips
                // setTransactionSuccessful in the calling method, so the transaction rolls back.
                return "UPDATE OR ABORT `timer_table` SET `name` = ?,`targetMeshAddr` = ?,`id` = ?,`alarmIdStart` = ?,`timerId` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TimerTable value) {
                if (value.name == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.name);
                }
                stmt.bindLong(2, value.targetMeshAddr);
                stmt.bindLong(3, value.id);
                stmt.bindLong(4, value.alarmIdStart);
                stmt.bindLong(5, value.timerId);
                // The sixth placeholder is the WHERE id, bound from the same field as the SET id,
                // so the row keeps its id; e.g. a TimerTable with id 5 rewrites only the row whose
                // id is 5.
                stmt.bindLong(6, value.id);
            }
        };
        this.__preparedStmtOfDeleteByTarget = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM timer_table WHERE targetMeshAddr = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteByNameAndTargetAddr = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // In SQL nothing equals NULL, so with name bound as NULL this statement deletes no
                // rows.
                final String _query = "DELETE FROM timer_table WHERE name = ? AND targetMeshAddr = ?";
                return _query;
            }
        };
        this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM timer_table";
                return _query;
            }
        };
    }

    @Override
    public void insert(final TimerTable timerTable) {
        // Rejects the call while a suspending transaction is active, then runs the write in its
        // own transaction: if insert throws, setTransactionSuccessful is skipped and
        // endTransaction rolls the write back.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfTimerTable.insert(timerTable);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertTimers(final List<TimerTable> timerTables) {
        __db.assertNotSuspendingTransaction();
        // The whole list is inserted in one transaction, so either every row is stored or, on a
        // failure, none is; an empty list commits nothing.
        __db.beginTransaction();
        try {
            __insertionAdapterOfTimerTable.insert(timerTables);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final TimerTable timerTable) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfTimerTable.handle(timerTable);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final TimerTable timerTable) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the affected row count, which is dropped here, so updating an object
            // whose id has no row does nothing and raises no error.
            __updateAdapterOfTimerTable.handle(timerTable);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByTarget(final int meshAddress) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTarget.acquire();
        int _argIndex = 1;
        // Arguments are bound before the transaction starts. The statement is released in finally,
        // after endTransaction, so it goes back to the shared slot even when the delete throws.
        _stmt.bindLong(_argIndex, meshAddress);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByTarget.release(_stmt);
        }
    }

    @Override
    public void deleteByNameAndTargetAddr(final String timerName, final int targetMeshAddr) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByNameAndTargetAddr.acquire();
        int _argIndex = 1;
        // A null timerName is bound as NULL, so the call then removes nothing. Otherwise rows must
        // match both name and address: e.g. ("T1", 3) leaves a "T1" row on address 4 in place.
        if (timerName == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, timerName);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, targetMeshAddr);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByNameAndTargetAddr.release(_stmt);
        }
    }

    @Override
    public void removeAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
        __db.beginTransaction();
        try {
            // Clears every row of timer_table in one statement and touches no other table.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfRemoveAll.release(_stmt);
        }
    }

    @Override
    public List<TimerTable> getAll() {
        final String _sql = "select * from timer_table";
        // The query has no arguments, so the pooled RoomSQLiteQuery is acquired with 0 bindings;
        // the finally block releases it after the cursor closes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up once by name before the loop; a missing column throws
            // IllegalArgumentException before any row is read.
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfTargetMeshAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "targetMeshAddr");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAlarmIdStart = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStart");
            final int _cursorIndexOfTimerId = CursorUtil.getColumnIndexOrThrow(_cursor, "timerId");
            // The list is presized to the row count; an empty table yields an empty list, never
            // null.
            final List<TimerTable> _result = new ArrayList<TimerTable>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final TimerTable _item;
                _item = new TimerTable();
                // getString yields null for a NULL name; the int columns come back through getInt.
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.targetMeshAddr = _cursor.getInt(_cursorIndexOfTargetMeshAddr);
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
                _item.timerId = _cursor.getInt(_cursorIndexOfTimerId);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query returned to the pool even if reading a row threw.
            _cursor.close();
            _statement.release();
        }
    }
}
