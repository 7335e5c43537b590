/*
 * Stores and reads LightTable rows in the SQLite table light_table through Room, in the same way
 * as the group DAO: the constructor builds adapters that are reused, each write runs in its own
 * transaction that commits only if it completes without throwing, and reads map cursor rows to new
 * objects by column name. Writes, updates and deletes identify a row by uid, but the single-row
 * lookup searches by meshAddress. Four text columns can be null, and null passes through unchanged
 * as SQL NULL in both directions.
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
 * 燈具
 *
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LightDao_Impl implements LightDao {
	// The database that every adapter and statement is bound to, and on which each method opens
	// its transaction.
	private final RoomDatabase __db;

	private final EntityInsertionAdapter<LightTable> __insertionAdapterOfLightTable;

	private final EntityDeletionOrUpdateAdapter<LightTable> __deletionAdapterOfLightTable;

	private final EntityDeletionOrUpdateAdapter<LightTable> __updateAdapterOfLightTable;

	// A reused statement that deletes every light row; it is acquired and released around each
	// call of removeAll.
	private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

	public LightDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfLightTable = new EntityInsertionAdapter<LightTable>(__db) {
			@Override
			public String createQuery() {
				// nullif(?, 0) stores NULL instead of 0 in uid, so an object whose uid is still 0
				// is never written with key 0. For example, uid 0 is sent as NULL and uid 5 is
				// sent as 5. On a key clash, INSERT OR REPLACE overwrites the stored row.
				return "INSERT OR REPLACE INTO `light_table` (`uid`,`type`,`name`,`meshAddress`,`macAddress`,`otaCode`,`chipType`,`shapeId`,`joinDate`,`lastOnlineDate`,`sort`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, LightTable value) {
				stmt.bindLong(1, value.uid);
				stmt.bindLong(2, value.type);
				// name, macAddress, joinDate and lastOnlineDate may be null; each null is bound as
				// SQL NULL because bindString does not accept null.
				if (value.name == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.name);
				}
				stmt.bindLong(4, value.meshAddress);
				if (value.macAddress == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.macAddress);
				}
				stmt.bindLong(6, value.otaCode);
				stmt.bindLong(7, value.chipType);
				stmt.bindLong(8, value.shapeId);
				if (value.joinDate == null) {
					stmt.bindNull(9);
				} else {
					stmt.bindString(9, value.joinDate);
				}
				if (value.lastOnlineDate == null) {
					stmt.bindNull(10);
				} else {
					stmt.bindString(10, value.lastOnlineDate);
				}
				stmt.bindLong(11, value.sort);
			}
		};
		this.__deletionAdapterOfLightTable = new EntityDeletionOrUpdateAdapter<LightTable>(__db) {
			@Override
			public String createQuery() {
				// Deletes by uid only. This differs from getLightTable, which finds rows by
				// meshAddress.
				return "DELETE FROM `light_table` WHERE `uid` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, LightTable value) {
				stmt.bindLong(1, value.uid);
			}
		};
		this.__updateAdapterOfLightTable = new EntityDeletionOrUpdateAdapter<LightTable>(__db) {
			@Override
			public String createQuery() {
				// With OR ABORT, a constraint violation throws, so update skips
				// setTransactionSuccessful and the change rolls back.
				return "UPDATE OR ABORT `light_table` SET `uid` = ?,`type` = ?,`name` = ?,`meshAddress` = ?,`macAddress` = ?,`otaCode` = ?,`chipType` = ?,`shapeId` = ?,`joinDate` = ?,`lastOnlineDate` = ?,`sort` = ? WHERE `uid` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, LightTable value) {
				stmt.bindLong(1, value.uid);
				stmt.bindLong(2, value.type);
				if (value.name == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.name);
				}
				stmt.bindLong(4, value.meshAddress);
				if (value.macAddress == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.macAddress);
				}
				stmt.bindLong(6, value.otaCode);
				stmt.bindLong(7, value.chipType);
				stmt.bindLong(8, value.shapeId);
				if (value.joinDate == null) {
					stmt.bindNull(9);
				} else {
					stmt.bindString(9, value.joinDate);
				}
				if (value.lastOnlineDate == null) {
					stmt.bindNull(10);
				} else {
					stmt.bindString(10, value.lastOnlineDate);
				}
				stmt.bindLong(11, value.sort);
				// Index 12 repeats the uid for the WHERE clause, so the row is found by its stored
				// uid and setting uid to itself leaves the key unchanged; a uid with no row
				// updates nothing.
				stmt.bindLong(12, value.uid);
			}
		};
		this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				final String query = "DELETE FROM light_table";
				return query;
			}
		};
	}

	@Override
	public void insert(final LightTable lightTable) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// Begin, mark successful, end in finally: an exception from the insert skips the
			// success mark, and endTransaction then rolls back.
			__insertionAdapterOfLightTable.insert(lightTable);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void insertLightTables(final List<LightTable> lightTables) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// The whole list is written in one transaction, so if any element throws, none of the
			// list is kept. An empty list writes nothing.
			__insertionAdapterOfLightTable.insert(lightTables);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void delete(final LightTable lightTable) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// The count of deleted rows returned by handle is ignored, so a uid with no stored row
			// produces no error.
			__deletionAdapterOfLightTable.handle(lightTable);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void update(final LightTable lightTable) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			__updateAdapterOfLightTable.handle(lightTable);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void removeAll() {
		__db.assertNotSuspendingTransaction();
		// The statement is acquired before the transaction and released in finally, so it returns
		// for reuse even when the delete throws.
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
	public List<LightTable> getAll() {
		final String _sql = "select * from light_table";
		// A pooled query with no arguments, released after the cursor is closed in the finally
		// block.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// Indexes are looked up once by name before the loop; a column missing from the result
			// throws before any row is mapped.
			final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
			final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
			final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
			final int _cursorIndexOfMeshAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "meshAddress");
			final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
			final int _cursorIndexOfOtaCode = CursorUtil.getColumnIndexOrThrow(_cursor, "otaCode");
			final int _cursorIndexOfChipType = CursorUtil.getColumnIndexOrThrow(_cursor, "chipType");
			final int _cursorIndexOfShapeId = CursorUtil.getColumnIndexOrThrow(_cursor, "shapeId");
			final int _cursorIndexOfJoinDate = CursorUtil.getColumnIndexOrThrow(_cursor, "joinDate");
			final int _cursorIndexOfLastOnlineDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOnlineDate");
			final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
			// The list is sized from the row count. An empty table yields an empty list, never
			// null.
			final List<LightTable> _result = new ArrayList<LightTable>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				final LightTable _item;
				_item = new LightTable();
				_item.uid = _cursor.getInt(_cursorIndexOfUid);
				_item.type = _cursor.getInt(_cursorIndexOfType);
				// getString returns null for a NULL text column, so a name stored as null reads
				// back as null.
				_item.name = _cursor.getString(_cursorIndexOfName);
				_item.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
				_item.macAddress = _cursor.getString(_cursorIndexOfMacAddress);
				_item.otaCode = _cursor.getInt(_cursorIndexOfOtaCode);
				_item.chipType = _cursor.getInt(_cursorIndexOfChipType);
				_item.shapeId = _cursor.getInt(_cursorIndexOfShapeId);
				_item.joinDate = _cursor.getString(_cursorIndexOfJoinDate);
				_item.lastOnlineDate = _cursor.getString(_cursorIndexOfLastOnlineDate);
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
	public LightTable getLightTable(final int meshAddr) {
		// Searches by meshAddress, not uid. The column is not used as a key by any write here, so
		// several rows may share one meshAddress.
		final String _sql = "select * from light_table where meshAddress = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, meshAddr);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
			final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
			final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
			final int _cursorIndexOfMeshAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "meshAddress");
			final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
			final int _cursorIndexOfOtaCode = CursorUtil.getColumnIndexOrThrow(_cursor, "otaCode");
			final int _cursorIndexOfChipType = CursorUtil.getColumnIndexOrThrow(_cursor, "chipType");
			final int _cursorIndexOfShapeId = CursorUtil.getColumnIndexOrThrow(_cursor, "shapeId");
			final int _cursorIndexOfJoinDate = CursorUtil.getColumnIndexOrThrow(_cursor, "joinDate");
			final int _cursorIndexOfLastOnlineDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOnlineDate");
			final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
			final LightTable _result;
			// Only the first row the cursor returns is mapped, so extra rows with the same
			// meshAddress are ignored. If no row matches, the method returns null.
			if(_cursor.moveToFirst()) {
				_result = new LightTable();
				_result.uid = _cursor.getInt(_cursorIndexOfUid);
				_result.type = _cursor.getInt(_cursorIndexOfType);
				_result.name = _cursor.getString(_cursorIndexOfName);
				_result.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
				_result.macAddress = _cursor.getString(_cursorIndexOfMacAddress);
				_result.otaCode = _cursor.getInt(_cursorIndexOfOtaCode);
				_result.chipType = _cursor.getInt(_cursorIndexOfChipType);
				_result.shapeId = _cursor.getInt(_cursorIndexOfShapeId);
				_result.joinDate = _cursor.getString(_cursorIndexOfJoinDate);
				_result.lastOnlineDate = _cursor.getString(_cursorIndexOfLastOnlineDate);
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
