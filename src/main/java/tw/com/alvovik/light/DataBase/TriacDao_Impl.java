/*
 * Implements TriacDao over a RoomDatabase for triac_table rows (uid, ownerMeshAddr, triacMode).
 * Single-row insert, delete and update go through entity adapters built in the constructor. The
 * owner-filtered and full-table deletes use shared statements acquired and released on each call.
 * The two reads use pooled queries whose rows are mapped one by one into TriacTable objects. Every
 * write runs in a transaction of its own, so a failure rolls back only that call.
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
public final class TriacDao_Impl implements TriacDao {
    /**
     * Database that owns every adapter and statement here and provides the transaction for each
     * call.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<TriacTable> __insertionAdapterOfTriacTable;

    private final EntityDeletionOrUpdateAdapter<TriacTable> __deletionAdapterOfTriacTable;

    private final EntityDeletionOrUpdateAdapter<TriacTable> __updateAdapterOfTriacTable;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByMeshAddress;

    private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

    public TriacDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTriacTable = new EntityInsertionAdapter<TriacTable>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a uid of 0 into NULL, so a TriacTable with uid 0 is written
                // with NULL for uid while uid 7 is written as 7. With OR REPLACE, a row whose key
                // already exists is overwritten.
                return "INSERT OR REPLACE INTO `triac_table` (`uid`,`ownerMeshAddr`,`triacMode`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TriacTable value) {
                // All three fields are ints bound through bindLong, so there is no null case here,
                // unlike the name column in the timer table.
                stmt.bindLong(1, value.uid);
                stmt.bindLong(2, value.ownerMeshAddr);
                stmt.bindLong(3, value.triacMode);
            }
        };
        this.__deletionAdapterOfTriacTable = new EntityDeletionOrUpdateAdapter<TriacTable>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched by uid alone; the other fields of the passed object are
                // ignored.
                return "DELETE FROM `triac_table` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TriacTable value) {
                stmt.bindLong(1, value.uid);
            }
        };
        this.__updateAdapterOfTriacTable = new EntityDeletionOrUpdateAdapter<TriacTable>(__db) {
            @Override
            public String createQuery() {
                // uid is bound in both SET and WHERE from the same field, so a row keeps its uid
                // and only owner and mode change. If no row has that uid, nothing is updated and
                // no error is raised.
                return "UPDATE OR ABORT `triac_table` SET `uid` = ?,`ownerMeshAddr` = ?,`triacMode` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TriacTable value) {
                stmt.bindLong(1, value.uid);
                stmt.bindLong(2, value.ownerMeshAddr);
                stmt.bindLong(3, value.triacMode);
                stmt.bindLong(4, value.uid);
            }
        };
        this.__preparedStmtOfDeleteByMeshAddress = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every triac row for one owner address, the same filter getByMeshAddress
                // reads with.
                final String _query = "DELETE FROM triac_table WHERE ownerMeshAddr = ?";
                return _query;
            }
        };
        this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM triac_table";
                return _query;
            }
        };
    }

    @Override
    public void insert(final TriacTable TriacTable) {
        // The key a row receives is not returned or written back to the passed object. A caller
        // that inserted with uid 0 must reload the rows to get the stored uid before calling
        // delete or update with it.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfTriacTable.insert(TriacTable);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final TriacTable TriacTable) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfTriacTable.handle(TriacTable);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final TriacTable TriacTable) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfTriacTable.handle(TriacTable);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByMeshAddress(final int meshAddress) {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction and released in finally after
        // endTransaction, so it is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMeshAddress.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, meshAddress);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByMeshAddress.release(_stmt);
        }
    }

    @Override
    public void removeAll() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
        __db.beginTransaction();
        try {
            // Clears the whole triac table in one statement.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfRemoveAll.release(_stmt);
        }
    }

    @Override
    public List<TriacTable> getAll() {
        final String _sql = "select * from triac_table";
        // There are no arguments, so the pooled query is acquired with 0 bindings and released in
        // finally after the cursor closes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfOwnerMeshAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerMeshAddr");
            final int _cursorIndexOfTriacMode = CursorUtil.getColumnIndexOrThrow(_cursor, "triacMode");
            // Presized to the row count; an empty table yields an empty list.
            final List<TriacTable> _result = new ArrayList<TriacTable>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final TriacTable _item;
                final int _tmpOwnerMeshAddr;
                _tmpOwnerMeshAddr = _cursor.getInt(_cursorIndexOfOwnerMeshAddr);
                final int _tmpTriacMode;
                _tmpTriacMode = _cursor.getInt(_cursorIndexOfTriacMode);
                // Objects are built through the two-argument constructor and uid is assigned
                // afterwards, so the stored uid always replaces whatever value the constructor
                // left.
                _item = new TriacTable(_tmpOwnerMeshAddr,_tmpTriacMode);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.uid = _tmpUid;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<TriacTable> getByMeshAddress(final int meshAddress) {
        final String _sql = "select * from triac_table where ownerMeshAddr = ?";
        // One binding slot holds the owner address: e.g. meshAddress 3 returns only rows whose
        // ownerMeshAddr is 3, or an empty list if there are none.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, meshAddress);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are found by name rather than position; a missing one throws
            // IllegalArgumentException before any row is read.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfOwnerMeshAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerMeshAddr");
            final int _cursorIndexOfTriacMode = CursorUtil.getColumnIndexOrThrow(_cursor, "triacMode");
            final List<TriacTable> _result = new ArrayList<TriacTable>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final TriacTable _item;
                final int _tmpOwnerMeshAddr;
                _tmpOwnerMeshAddr = _cursor.getInt(_cursorIndexOfOwnerMeshAddr);
                final int _tmpTriacMode;
                _tmpTriacMode = _cursor.getInt(_cursorIndexOfTriacMode);
                _item = new TriacTable(_tmpOwnerMeshAddr,_tmpTriacMode);
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.uid = _tmpUid;
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query returned to the pool even if mapping a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }
}
