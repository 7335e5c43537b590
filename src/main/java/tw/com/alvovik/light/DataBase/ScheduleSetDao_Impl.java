/*
 * Stores and reads schedule-set rows of the `schedule_set_table` SQLite table through a Room
 * database. The constructor builds three entity adapters (insert-or-replace, delete by uid, update
 * by uid) and two reusable delete statements, all bound to the same database. Each write method
 * runs its adapter or statement inside a begin, mark-successful, end transaction, so an exception
 * before the success mark rolls the change back. Each read method binds its arguments into a
 * pooled query and copies all 18 columns of each row into a new ScheduleSetTable, looking the
 * columns up by name. It then closes the cursor and releases the query in a finally block.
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

/**
 * Implements ScheduleSetDao over one RoomDatabase. Every field is final and set once in the
 * constructor, so all methods share the same adapters and statements for the life of the object.
 * The column list and bind positions are written out by hand in several places below, so adding or
 * renaming a column means editing the insert SQL, both bind methods and every read method
 * together.
 */
@SuppressWarnings("unchecked")
public final class ScheduleSetDao_Impl implements ScheduleSetDao {

    /**
     * The database that owns every adapter and statement below. Transactions begun on it enclose
     * whatever those statements execute, which is what makes each write method all-or-nothing.
     */
    private final RoomDatabase db;
    /**
     * Writes whole rows. It is used by both the single-object insert and the list insert, and its
     * SQL replaces any existing row that conflicts.
     */
    private final EntityInsertionAdapter<ScheduleSetTable> insertionAdapter;
    /**
     * Removes rows by uid only. Both delete(ScheduleSetTable) and deleteTables use it, the second
     * calling it once per list element.
     */
    private final EntityDeletionOrUpdateAdapter<ScheduleSetTable> deletionAdapter;
    /**
     * Rewrites every column of the row whose uid matches the object's uid.
     */
    private final EntityDeletionOrUpdateAdapter<ScheduleSetTable> updateAdapter;
    /**
     * Reusable compiled statement for deleting all rows of one owner address. It is acquired and
     * released around each call to deleteByOwner.
     */
    private final SharedSQLiteStatement deleteByOwnerStatement;
    /**
     * Reusable compiled statement that empties the table. It is acquired and released around each
     * call to removeAll.
     */
    private final SharedSQLiteStatement removeAllStatement;

    /**
     * The constructor builds the adapters and statements but runs no SQL. Each one only returns
     * its query text from createQuery, and the library compiles that text when the statement is
     * first needed.
     */
    public ScheduleSetDao_Impl(final RoomDatabase db) {
        this.db = db;
        this.insertionAdapter = new EntityInsertionAdapter<ScheduleSetTable>(db) {
            @Override
            public String createQuery() {
                // The column order here fixes the bind indexes used in bind below: uid is 1, name
                // is 3, stopMinute is 18. With OR REPLACE, a row that violates a primary-key or
                // unique constraint is deleted and this one is inserted in its place. Inserting an
                // object whose key already exists therefore overwrites that row instead of
                // throwing.
                return "INSERT OR REPLACE INTO `schedule_set_table` (`uid`,`ownerAddress`,`name`,`enable`,`isWeekMode`,`alarmIdStart`,`alarmIdStop`,`sceneId`,`weekSelectStart`,`weekSelectStop`,`startMonth`,`startDay`,`startHour`,`startMinute`,`stopMonth`,`stopDay`,`stopHour`,`stopMinute`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final ScheduleSetTable value) {
                // Each index must match the position of its column in the INSERT list above.
                // Shifting one column shifts every later value into the wrong column without any
                // error, because most of the values are plain integers.
                stmt.bindLong(1, value.uid);
                stmt.bindLong(2, value.ownerAddress);
                // Only name and the two weekSelect strings can be null here. For them bindNull
                // stores SQL NULL, while every int field is a primitive and always binds as a
                // number.
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                stmt.bindLong(4, value.enable);
                stmt.bindLong(5, value.isWeekMode);
                stmt.bindLong(6, value.alarmIdStart);
                stmt.bindLong(7, value.alarmIdStop);
                stmt.bindLong(8, value.sceneId);
                // weekSelectStart and weekSelectStop follow the same null rule as name. A null is
                // written as NULL and comes back as null from getString in the read methods.
                if (value.weekSelectStart == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.weekSelectStart);
                }
                if (value.weekSelectStop == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.weekSelectStop);
                }
                // The eight date and time fields go to positions 11 through 18 in start-then-stop
                // order. No range check is made, so whatever ints the object holds are stored; for
                // example, startHour 25 is written as 25.
                stmt.bindLong(11, value.startMonth);
                stmt.bindLong(12, value.startDay);
                stmt.bindLong(13, value.startHour);
                stmt.bindLong(14, value.startMinute);
                stmt.bindLong(15, value.stopMonth);
                stmt.bindLong(16, value.stopDay);
                stmt.bindLong(17, value.stopHour);
                stmt.bindLong(18, value.stopMinute);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ScheduleSetTable>(db) {
            @Override
            public String createQuery() {
                // Only uid takes part in the match, so any other field of the passed object is
                // ignored. An object with uid 5 deletes row 5 even if its name or owner differ
                // from what is stored. A uid with no row deletes nothing and raises no error.
                return "DELETE FROM `schedule_set_table` WHERE `uid` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final ScheduleSetTable value) {
                // The single placeholder is the uid. The adapter's handle and handleMultiple both
                // run this bind for each entity.
                stmt.bindLong(1, value.uid);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<ScheduleSetTable>(db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation abort this statement and throw, so the
                // surrounding transaction in update ends without being marked successful and is
                // rolled back. The WHERE placeholder is the 19th, after the 18 SET values.
                return "UPDATE OR ABORT `schedule_set_table` SET `uid` = ?,`ownerAddress` = ?,`name` = ?,`enable` = ?,`isWeekMode` = ?,`alarmIdStart` = ?,`alarmIdStop` = ?,`sceneId` = ?,`weekSelectStart` = ?,`weekSelectStop` = ?,`startMonth` = ?,`startDay` = ?,`startHour` = ?,`startMinute` = ?,`stopMonth` = ?,`stopDay` = ?,`stopHour` = ?,`stopMinute` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final ScheduleSetTable value) {
                // Positions 1 to 18 mirror the insert binding exactly, so both bind methods must
                // be changed together.
                stmt.bindLong(1, value.uid);
                stmt.bindLong(2, value.ownerAddress);
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                stmt.bindLong(4, value.enable);
                stmt.bindLong(5, value.isWeekMode);
                stmt.bindLong(6, value.alarmIdStart);
                stmt.bindLong(7, value.alarmIdStop);
                stmt.bindLong(8, value.sceneId);
                if (value.weekSelectStart == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.weekSelectStart);
                }
                if (value.weekSelectStop == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.weekSelectStop);
                }
                stmt.bindLong(11, value.startMonth);
                stmt.bindLong(12, value.startDay);
                stmt.bindLong(13, value.startHour);
                stmt.bindLong(14, value.startMinute);
                stmt.bindLong(15, value.stopMonth);
                stmt.bindLong(16, value.stopDay);
                stmt.bindLong(17, value.stopHour);
                stmt.bindLong(18, value.stopMinute);
                // uid is bound twice, at 1 in SET and at 19 in WHERE, both from the same field, so
                // the key is rewritten with its own value. For uid 12 the statement becomes SET
                // uid = 12 ... WHERE uid = 12. If no row has uid 12, nothing changes and no
                // exception is raised.
                stmt.bindLong(19, value.uid);
            }
        };
        this.deleteByOwnerStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // The one placeholder is filled by deleteByOwner with its int argument, compared
                // against ownerAddress.
                final String _query = "DELETE FROM schedule_set_table WHERE ownerAddress = ?";
                return _query;
            }
        };
        this.removeAllStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // With no WHERE clause this removes every row in the table. The table itself and
                // its schema remain.
                final String _query = "DELETE FROM schedule_set_table";
                return _query;
            }
        };
    }

    @Override
    public void insert(final ScheduleSetTable scheduleSetTable) {
        // The assertion comes before any transaction starts. endTransaction in the finally block
        // commits only if setTransactionSuccessful was reached, and rolls back if insert threw.
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // A single row is written with the replace-on-conflict SQL, so calling this twice with
            // the same key leaves one row holding the second object's values.
            insertionAdapter.insert(scheduleSetTable);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void insertScheduleSets(final List<ScheduleSetTable> members) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            insertionAdapter.insert(members);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void delete(final ScheduleSetTable scheduleSetTable) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            deletionAdapter.handle(scheduleSetTable);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteTables(final List<ScheduleSetTable> scheduleSetTables) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            deletionAdapter.handleMultiple(scheduleSetTables);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void update(final ScheduleSetTable scheduleSetTable) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            updateAdapter.handle(scheduleSetTable);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteByOwner(final int meshAddress) {
        db.assertNotSuspendingTransaction();
        // acquire hands back the shared compiled statement, or a fresh one if another caller is
        // using it. Every acquire must be paired with release, which the finally block below
        // provides.
        final SupportSQLiteStatement _stmt = deleteByOwnerStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, meshAddress);
        db.beginTransaction();
        try {
            // executeUpdateDelete returns the number of rows removed, which is ignored here. An
            // owner with no rows removes zero rows and raises no error.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteByOwnerStatement.release(_stmt);
        }
    }

    @Override
    public void removeAll() {
        // Same shape as deleteByOwner but with nothing to bind. The statement is acquired before
        // the transaction and released after it ends.
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = removeAllStatement.acquire();
        db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            removeAllStatement.release(_stmt);
        }
    }

    @Override
    public List<ScheduleSetTable> getAll() {
        final String _sql = "select * from schedule_set_table";
        // Takes a pooled query object sized for zero arguments, which matches the zero
        // placeholders in the SQL. It must be handed back with release, done in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        db.assertNotSuspendingTransaction();
        // Runs the query with copying turned off and no cancellation signal, and returns a cursor
        // that the finally block closes.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop, so the order in which
            // select * returns columns does not matter. A column missing from the table makes
            // getColumnIndexOrThrow throw before any row is read.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable");
            final int _cursorIndexOfIsWeekMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isWeekMode");
            final int _cursorIndexOfAlarmIdStart = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStart");
            final int _cursorIndexOfAlarmIdStop = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStop");
            final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
            final int _cursorIndexOfWeekSelectStart = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStart");
            final int _cursorIndexOfWeekSelectStop = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStop");
            final int _cursorIndexOfStartMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "startMonth");
            final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "startDay");
            final int _cursorIndexOfStartHour = CursorUtil.getColumnIndexOrThrow(_cursor, "startHour");
            final int _cursorIndexOfStartMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "startMinute");
            final int _cursorIndexOfStopMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMonth");
            final int _cursorIndexOfStopDay = CursorUtil.getColumnIndexOrThrow(_cursor, "stopDay");
            final int _cursorIndexOfStopHour = CursorUtil.getColumnIndexOrThrow(_cursor, "stopHour");
            final int _cursorIndexOfStopMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMinute");
            // The list is pre-sized from the cursor's row count. An empty table yields an empty
            // list, never null.
            final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
            // Each row becomes its own new ScheduleSetTable, so the returned objects share no
            // state with one another or with the cursor.
            while (_cursor.moveToNext()) {
                final ScheduleSetTable _item;
                _item = new ScheduleSetTable();
                _item.uid = _cursor.getInt(_cursorIndexOfUid);
                _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
                // getString returns null for a NULL stored by bindNull, so name and the two
                // weekSelect fields round-trip null.
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.enable = _cursor.getInt(_cursorIndexOfEnable);
                _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
                _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
                _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
                _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
                _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
                _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
                _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
                _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
                _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
                _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
                _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
                _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
                _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
                _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released in finally, so both happen even
            // if column lookup or mapping throws part way.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ScheduleSetTable> getByOwner(final int meshAddress) {
        final String _sql = "select * from schedule_set_table where ownerAddress = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The single int argument fills the one placeholder at index 1, and the query was acquired
        // with an argument count of 1 to match.
        _statement.bindLong(_argIndex, meshAddress);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable");
            final int _cursorIndexOfIsWeekMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isWeekMode");
            final int _cursorIndexOfAlarmIdStart = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStart");
            final int _cursorIndexOfAlarmIdStop = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStop");
            final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
            final int _cursorIndexOfWeekSelectStart = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStart");
            final int _cursorIndexOfWeekSelectStop = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStop");
            final int _cursorIndexOfStartMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "startMonth");
            final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "startDay");
            final int _cursorIndexOfStartHour = CursorUtil.getColumnIndexOrThrow(_cursor, "startHour");
            final int _cursorIndexOfStartMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "startMinute");
            final int _cursorIndexOfStopMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMonth");
            final int _cursorIndexOfStopDay = CursorUtil.getColumnIndexOrThrow(_cursor, "stopDay");
            final int _cursorIndexOfStopHour = CursorUtil.getColumnIndexOrThrow(_cursor, "stopHour");
            final int _cursorIndexOfStopMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMinute");
            // The rows here all share the requested ownerAddress. Their order is unspecified
            // because the SQL has no ORDER BY.
            final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ScheduleSetTable _item;
                _item = new ScheduleSetTable();
                _item.uid = _cursor.getInt(_cursorIndexOfUid);
                _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.enable = _cursor.getInt(_cursorIndexOfEnable);
                _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
                _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
                _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
                _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
                _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
                _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
                _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
                _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
                _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
                _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
                _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
                _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
                _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
                _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ScheduleSetTable> getByName(final String scheduleSetName) {
        final String _sql = "select * from schedule_set_table where name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Text arguments need this null branch because bindString is only called with a non-null
        // value, while the int arguments in the other queries are bound directly.
        if (scheduleSetName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, scheduleSetName);
        }
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable");
            final int _cursorIndexOfIsWeekMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isWeekMode");
            final int _cursorIndexOfAlarmIdStart = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStart");
            final int _cursorIndexOfAlarmIdStop = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStop");
            final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
            final int _cursorIndexOfWeekSelectStart = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStart");
            final int _cursorIndexOfWeekSelectStop = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStop");
            final int _cursorIndexOfStartMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "startMonth");
            final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "startDay");
            final int _cursorIndexOfStartHour = CursorUtil.getColumnIndexOrThrow(_cursor, "startHour");
            final int _cursorIndexOfStartMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "startMinute");
            final int _cursorIndexOfStopMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMonth");
            final int _cursorIndexOfStopDay = CursorUtil.getColumnIndexOrThrow(_cursor, "stopDay");
            final int _cursorIndexOfStopHour = CursorUtil.getColumnIndexOrThrow(_cursor, "stopHour");
            final int _cursorIndexOfStopMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMinute");
            // Several rows can share one name, which is why this returns a list rather than a
            // single object.
            final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ScheduleSetTable _item;
                _item = new ScheduleSetTable();
                _item.uid = _cursor.getInt(_cursorIndexOfUid);
                _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.enable = _cursor.getInt(_cursorIndexOfEnable);
                _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
                _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
                _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
                _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
                _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
                _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
                _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
                _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
                _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
                _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
                _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
                _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
                _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
                _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ScheduleSetTable> getByNameAndOwner(final String scheduleSetName,
                                                    final int meshAddress) {
        final String _sql = "select * from schedule_set_table where name = ? and ownerAddress = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (scheduleSetName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, scheduleSetName);
        }
        // The index is reset to 2 for the second placeholder. The query was acquired with an
        // argument count of 2, so both positions must be bound before it runs.
        _argIndex = 2;
        _statement.bindLong(_argIndex, meshAddress);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable");
            final int _cursorIndexOfIsWeekMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isWeekMode");
            final int _cursorIndexOfAlarmIdStart = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStart");
            final int _cursorIndexOfAlarmIdStop = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStop");
            final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
            final int _cursorIndexOfWeekSelectStart = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStart");
            final int _cursorIndexOfWeekSelectStop = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStop");
            final int _cursorIndexOfStartMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "startMonth");
            final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "startDay");
            final int _cursorIndexOfStartHour = CursorUtil.getColumnIndexOrThrow(_cursor, "startHour");
            final int _cursorIndexOfStartMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "startMinute");
            final int _cursorIndexOfStopMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMonth");
            final int _cursorIndexOfStopDay = CursorUtil.getColumnIndexOrThrow(_cursor, "stopDay");
            final int _cursorIndexOfStopHour = CursorUtil.getColumnIndexOrThrow(_cursor, "stopHour");
            final int _cursorIndexOfStopMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMinute");
            // Because the SQL does not restrict the result to one row, duplicates of a name under
            // one owner all come back.
            final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ScheduleSetTable _item;
                _item = new ScheduleSetTable();
                _item.uid = _cursor.getInt(_cursorIndexOfUid);
                _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.enable = _cursor.getInt(_cursorIndexOfEnable);
                _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
                _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
                _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
                _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
                _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
                _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
                _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
                _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
                _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
                _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
                _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
                _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
                _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
                _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ScheduleSetTable> getByNameAndAlarmIdStart(final String scheduleSetName,
                                                           final int alarmIdStart) {
        final String _sql = "select * from schedule_set_table where name = ? and alarmIdStart = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (scheduleSetName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, scheduleSetName);
        }
        _argIndex = 2;
        // alarmIdStart is compared as an integer at placeholder 2. Only the start alarm id is
        // checked; alarmIdStop plays no part in this lookup.
        _statement.bindLong(_argIndex, alarmIdStart);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable");
            final int _cursorIndexOfIsWeekMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isWeekMode");
            final int _cursorIndexOfAlarmIdStart = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStart");
            final int _cursorIndexOfAlarmIdStop = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStop");
            final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
            final int _cursorIndexOfWeekSelectStart = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStart");
            final int _cursorIndexOfWeekSelectStop = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStop");
            final int _cursorIndexOfStartMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "startMonth");
            final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "startDay");
            final int _cursorIndexOfStartHour = CursorUtil.getColumnIndexOrThrow(_cursor, "startHour");
            final int _cursorIndexOfStartMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "startMinute");
            final int _cursorIndexOfStopMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMonth");
            final int _cursorIndexOfStopDay = CursorUtil.getColumnIndexOrThrow(_cursor, "stopDay");
            final int _cursorIndexOfStopHour = CursorUtil.getColumnIndexOrThrow(_cursor, "stopHour");
            final int _cursorIndexOfStopMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMinute");
            // Returns a possibly empty list of full rows, mapped the same way as in the other list
            // queries.
            final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ScheduleSetTable _item;
                _item = new ScheduleSetTable();
                _item.uid = _cursor.getInt(_cursorIndexOfUid);
                _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.enable = _cursor.getInt(_cursorIndexOfEnable);
                _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
                _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
                _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
                _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
                _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
                _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
                _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
                _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
                _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
                _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
                _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
                _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
                _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
                _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ScheduleSetTable getScheduleSetTable(final int meshAddress, final String scheduleSetName) {
        final String _sql = "select * from schedule_set_table where ownerAddress = ? and name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, meshAddress);
        _argIndex = 2;
        // A null name binds NULL, and since name = NULL never matches, the method then returns
        // null.
        if (scheduleSetName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, scheduleSetName);
        }
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "enable");
            final int _cursorIndexOfIsWeekMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isWeekMode");
            final int _cursorIndexOfAlarmIdStart = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStart");
            final int _cursorIndexOfAlarmIdStop = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmIdStop");
            final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
            final int _cursorIndexOfWeekSelectStart = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStart");
            final int _cursorIndexOfWeekSelectStop = CursorUtil.getColumnIndexOrThrow(_cursor, "weekSelectStop");
            final int _cursorIndexOfStartMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "startMonth");
            final int _cursorIndexOfStartDay = CursorUtil.getColumnIndexOrThrow(_cursor, "startDay");
            final int _cursorIndexOfStartHour = CursorUtil.getColumnIndexOrThrow(_cursor, "startHour");
            final int _cursorIndexOfStartMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "startMinute");
            final int _cursorIndexOfStopMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMonth");
            final int _cursorIndexOfStopDay = CursorUtil.getColumnIndexOrThrow(_cursor, "stopDay");
            final int _cursorIndexOfStopHour = CursorUtil.getColumnIndexOrThrow(_cursor, "stopHour");
            final int _cursorIndexOfStopMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMinute");
            final ScheduleSetTable _result;
            // Only the first matching row is read and any further matches are ignored. Without
            // ORDER BY, which row counts as first is not defined, so duplicates of an owner and
            // name pair give an unpredictable pick.
            if (_cursor.moveToFirst()) {
                _result = new ScheduleSetTable();
                _result.uid = _cursor.getInt(_cursorIndexOfUid);
                _result.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.enable = _cursor.getInt(_cursorIndexOfEnable);
                _result.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
                _result.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
                _result.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
                _result.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
                _result.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
                _result.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
                _result.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
                _result.startDay = _cursor.getInt(_cursorIndexOfStartDay);
                _result.startHour = _cursor.getInt(_cursorIndexOfStartHour);
                _result.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
                _result.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
                _result.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
                _result.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
                _result.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
            } else {
                // When no row matches, the method returns null rather than throwing or returning
                // an empty object, so callers must check for null.
                _result = null;
            }
            return _result;
        } finally {
            // As in the list queries, the cursor and pooled query are released in finally, whether
            // a row was found or not.
            _cursor.close();
            _statement.release();
        }
    }
}
