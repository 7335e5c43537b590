/*
 * Stores and reads GroupTable rows in the SQLite table group_table through Room. The constructor
 * compiles one adapter or shared statement per kind of write, and each write method runs it inside
 * its own transaction, which commits only if the statement returns without throwing. Reads bind a
 * pooled query, copy each cursor row into a new GroupTable by column name, and close the cursor
 * and release the query in finally blocks. Every delete, update and single-row lookup matches on
 * groupAddr, so that column serves as the row's identity here.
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
 * 群組
 *
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupTableDao_Impl implements GroupTableDao {
	// The database that every adapter and shared statement is bound to; each method opens and ends
	// its transactions on it.
	private final RoomDatabase __db;

	// Writes all 13 columns, and on a key clash it replaces the stored row instead of failing.
	private final EntityInsertionAdapter<GroupTable> __insertionAdapterOfGroupTable;

	// Matches on groupAddr alone, so the other fields of the object passed in play no part in
	// which row is removed.
	private final EntityDeletionOrUpdateAdapter<GroupTable> __deletionAdapterOfGroupTable;

	// Rewrites every column of the row whose groupAddr matches the object's own groupAddr.
	private final EntityDeletionOrUpdateAdapter<GroupTable> __updateAdapterOfGroupTable;

	// A compiled statement for delete(int) that is reused across calls; it is acquired before each
	// use and released afterwards.
	private final SharedSQLiteStatement __preparedStmtOfDelete;

	// A reused statement with no arguments that empties group_table.
	private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

	// Builds all adapters and statements up front so that each call only binds values and
	// executes.
	public GroupTableDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfGroupTable = new EntityInsertionAdapter<GroupTable>(__db) {
			@Override
			public String createQuery() {
				// Placeholder i receives the value bound at index i in bind, so adding a column
				// means changing the column list, the count of question marks and bind together.
				return "INSERT OR REPLACE INTO `group_table` (`groupAddr`,`name`,`brightness`,`colorTemperature`,`color`,`mode`,`cycleTime`,`ww`,`cw`,`motorX`,`motorY`,`motorZ`,`sort`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, GroupTable value) {
				stmt.bindLong(1, value.groupAddr);
				// A null name is bound as SQL NULL because bindString does not accept null; getAll
				// and getGroupTable read it back as null.
				if (value.name == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.name);
				}
				stmt.bindLong(3, value.brightness);
				stmt.bindLong(4, value.colorTemperature);
				stmt.bindLong(5, value.color);
				stmt.bindLong(6, value.mode);
				stmt.bindLong(7, value.cycleTime);
				stmt.bindLong(8, value.ww);
				stmt.bindLong(9, value.cw);
				stmt.bindLong(10, value.motorX);
				stmt.bindLong(11, value.motorY);
				stmt.bindLong(12, value.motorZ);
				stmt.bindLong(13, value.sort);
			}
		};
		this.__deletionAdapterOfGroupTable = new EntityDeletionOrUpdateAdapter<GroupTable>(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM `group_table` WHERE `groupAddr` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, GroupTable value) {
				stmt.bindLong(1, value.groupAddr);
			}
		};
		this.__updateAdapterOfGroupTable = new EntityDeletionOrUpdateAdapter<GroupTable>(__db) {
			@Override
			public String createQuery() {
				// With OR ABORT, a constraint violation aborts the statement and throws, so update
				// never marks its transaction successful and the change rolls back.
				return "UPDATE OR ABORT `group_table` SET `groupAddr` = ?,`name` = ?,`brightness` = ?,`colorTemperature` = ?,`color` = ?,`mode` = ?,`cycleTime` = ?,`ww` = ?,`cw` = ?,`motorX` = ?,`motorY` = ?,`motorZ` = ?,`sort` = ? WHERE `groupAddr` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, GroupTable value) {
				stmt.bindLong(1, value.groupAddr);
				if (value.name == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.name);
				}
				stmt.bindLong(3, value.brightness);
				stmt.bindLong(4, value.colorTemperature);
				stmt.bindLong(5, value.color);
				stmt.bindLong(6, value.mode);
				stmt.bindLong(7, value.cycleTime);
				stmt.bindLong(8, value.ww);
				stmt.bindLong(9, value.cw);
				stmt.bindLong(10, value.motorX);
				stmt.bindLong(11, value.motorY);
				stmt.bindLong(12, value.motorZ);
				stmt.bindLong(13, value.sort);
				// Index 14 feeds the WHERE clause with the same groupAddr that index 1 sets, so a
				// row is found by its current address and cannot be moved to a new one; if no row
				// matches, nothing changes.
				stmt.bindLong(14, value.groupAddr);
			}
		};
		this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				// Has the same effect as the deletion adapter but is keyed by a bare int, so
				// callers need no GroupTable object.
				final String query = "DELETE FROM group_table WHERE groupAddr = ?";
				return query;
			}
		};
		this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				final String query = "DELETE FROM group_table";
				return query;
			}
		};
	}

	@Override
	public void insert(final GroupTable groupTable) {
		// The steps run in the order begin, mark successful, end in finally: if the insert throws,
		// setTransactionSuccessful is skipped and endTransaction rolls the write back.
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__insertionAdapterOfGroupTable.insert(groupTable);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void delete(final GroupTable groupTable) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// handle returns the number of rows deleted, and that count is ignored here; a
			// groupAddr with no stored row is a silent no-op.
			__deletionAdapterOfGroupTable.handle(groupTable);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void update(final GroupTable groupTable) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__updateAdapterOfGroupTable.handle(groupTable);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void delete(final int groupAddress) {
		__db.assertNotSuspendingTransaction();
		// The address is bound before the transaction begins. Releasing the statement in finally
		// returns it for reuse even when execution throws.
		final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
		int _argIndex = 1;
		_stmt.bindLong(_argIndex, groupAddress);
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfDelete.release(_stmt);
		}
	}

	@Override
	public void removeAll() {
		__db.assertNotSuspendingTransaction();
		// Deletes every row in one statement and one transaction; an empty table is not an error.
		final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
		__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfRemoveAll.release(_stmt);
		}
	}

	@Override
	public List<GroupTable> getAll() {
		final String _sql = "select * from group_table";
		// A pooled query with no arguments; it is released only after the cursor is closed.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// Indexes are looked up once by name, so the column order in the table does not
			// matter; a missing column throws before any row is read.
			final int _cursorIndexOfGroupAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "groupAddr");
			final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
			final int _cursorIndexOfBrightness = CursorUtil.getColumnIndexOrThrow(_cursor, "brightness");
			final int _cursorIndexOfColorTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "colorTemperature");
			final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
			final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
			final int _cursorIndexOfCycleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "cycleTime");
			final int _cursorIndexOfWw = CursorUtil.getColumnIndexOrThrow(_cursor, "ww");
			final int _cursorIndexOfCw = CursorUtil.getColumnIndexOrThrow(_cursor, "cw");
			final int _cursorIndexOfMotorX = CursorUtil.getColumnIndexOrThrow(_cursor, "motorX");
			final int _cursorIndexOfMotorY = CursorUtil.getColumnIndexOrThrow(_cursor, "motorY");
			final int _cursorIndexOfMotorZ = CursorUtil.getColumnIndexOrThrow(_cursor, "motorZ");
			final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
			// The list is sized from the row count. An empty table gives an empty list, never
			// null.
			final List<GroupTable> _result = new ArrayList<GroupTable>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				final GroupTable _item;
				_item = new GroupTable();
				_item.groupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
				_item.name = _cursor.getString(_cursorIndexOfName);
				_item.brightness = _cursor.getInt(_cursorIndexOfBrightness);
				_item.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
				_item.color = _cursor.getInt(_cursorIndexOfColor);
				_item.mode = _cursor.getInt(_cursorIndexOfMode);
				_item.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
				_item.ww = _cursor.getInt(_cursorIndexOfWw);
				_item.cw = _cursor.getInt(_cursorIndexOfCw);
				_item.motorX = _cursor.getInt(_cursorIndexOfMotorX);
				_item.motorY = _cursor.getInt(_cursorIndexOfMotorY);
				_item.motorZ = _cursor.getInt(_cursorIndexOfMotorZ);
				_item.sort = _cursor.getInt(_cursorIndexOfSort);
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public GroupTable getGroupTable(final int groupAddr) {
		// Binding groupAddr as argument 1 fills the single placeholder; the query is acquired with
		// room for exactly one argument.
		final String _sql = "select * from group_table where groupAddr = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, groupAddr);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final int _cursorIndexOfGroupAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "groupAddr");
			final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
			final int _cursorIndexOfBrightness = CursorUtil.getColumnIndexOrThrow(_cursor, "brightness");
			final int _cursorIndexOfColorTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "colorTemperature");
			final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
			final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
			final int _cursorIndexOfCycleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "cycleTime");
			final int _cursorIndexOfWw = CursorUtil.getColumnIndexOrThrow(_cursor, "ww");
			final int _cursorIndexOfCw = CursorUtil.getColumnIndexOrThrow(_cursor, "cw");
			final int _cursorIndexOfMotorX = CursorUtil.getColumnIndexOrThrow(_cursor, "motorX");
			final int _cursorIndexOfMotorY = CursorUtil.getColumnIndexOrThrow(_cursor, "motorY");
			final int _cursorIndexOfMotorZ = CursorUtil.getColumnIndexOrThrow(_cursor, "motorZ");
			final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
			final GroupTable _result;
			// Only the first row is read. If no row has this groupAddr, the method returns null,
			// so callers must check for it.
			if(_cursor.moveToFirst()) {
				_result = new GroupTable();
				_result.groupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
				_result.name = _cursor.getString(_cursorIndexOfName);
				_result.brightness = _cursor.getInt(_cursorIndexOfBrightness);
				_result.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
				_result.color = _cursor.getInt(_cursorIndexOfColor);
				_result.mode = _cursor.getInt(_cursorIndexOfMode);
				_result.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
				_result.ww = _cursor.getInt(_cursorIndexOfWw);
				_result.cw = _cursor.getInt(_cursorIndexOfCw);
				_result.motorX = _cursor.getInt(_cursorIndexOfMotorX);
				_result.motorY = _cursor.getInt(_cursorIndexOfMotorY);
				_result.motorZ = _cursor.getInt(_cursorIndexOfMotorZ);
				_result.sort = _cursor.getInt(_cursorIndexOfSort);
			} else {
				_result = null;
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}
}
