/*
 * Implements MeshDao on top of RoomDatabase for mesh_table. It provides one prepared insert, one
 * update keyed by uid, a delete-all statement and a full-table read mapped to MeshTable objects.
 * Each write runs inside its own transaction, which is ended in a finally block, so a throwing
 * statement is not committed. The adapters and the shared statement are built once in the
 * constructor and reused by every call.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class MeshDao_Impl implements MeshDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MeshTable> __insertionAdapterOfMeshTable;

  private final EntityDeletionOrUpdateAdapter<MeshTable> __updateAdapterOfMeshTable;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public MeshDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeshTable = new EntityInsertionAdapter<MeshTable>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL so SQLite assigns a new key. Any other uid,
        // combined with OR REPLACE, overwrites the row that has that key. For example, uid 0
        // inserts a fresh row, while uid 5 replaces row 5.
        return "INSERT OR REPLACE INTO `mesh_table` (`uid`,`name`,`password`,`factoryName`,`factoryPassword`,`allocDeviceAddress`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshTable value) {
        // Binding positions follow the column list in the query. Null strings are bound as SQL
        // NULL instead of being passed to bindString.
        stmt.bindLong(1, value.uid);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.password == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.password);
        }
        if (value.factoryName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.factoryName);
        }
        if (value.factoryPassword == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.factoryPassword);
        }
        if (value.allocDeviceAddress == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.allocDeviceAddress);
        }
      }
    };
    this.__updateAdapterOfMeshTable = new EntityDeletionOrUpdateAdapter<MeshTable>(__db) {
      @Override
      public String createQuery() {
        // The row is matched on its current uid (parameter 7), and uid is rewritten with the same
        // value. OR ABORT aborts the statement on a constraint failure. A MeshTable whose uid
        // matches no row changes nothing.
        return "UPDATE OR ABORT `mesh_table` SET `uid` = ?,`name` = ?,`password` = ?,`factoryName` = ?,`factoryPassword` = ?,`allocDeviceAddress` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshTable value) {
        stmt.bindLong(1, value.uid);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.password == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.password);
        }
        if (value.factoryName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.factoryName);
        }
        if (value.factoryPassword == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.factoryPassword);
        }
        if (value.allocDeviceAddress == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.allocDeviceAddress);
        }
        stmt.bindLong(7, value.uid);
      }
    };
    // acquire hands out the cached compiled statement when it is free, or a new one otherwise;
    // release returns it for reuse.
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM mesh_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final MeshTable meshTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMeshTable.insert(meshTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final MeshTable meshTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMeshTable.handle(meshTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after the
    // transaction ends, so it is returned even if the delete throws.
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
  public List<MeshTable> getAll() {
    final String _sql = "select * from mesh_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved once by name, and a missing column throws instead of reading
      // the wrong field.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfFactoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "factoryName");
      final int _cursorIndexOfFactoryPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "factoryPassword");
      final int _cursorIndexOfAllocDeviceAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "allocDeviceAddress");
      // The list is presized to the row count, and an empty table yields an empty list, not null.
      final List<MeshTable> _result = new ArrayList<MeshTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MeshTable _item;
        _item = new MeshTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.password = _cursor.getString(_cursorIndexOfPassword);
        _item.factoryName = _cursor.getString(_cursorIndexOfFactoryName);
        _item.factoryPassword = _cursor.getString(_cursorIndexOfFactoryPassword);
        _item.allocDeviceAddress = _cursor.getString(_cursorIndexOfAllocDeviceAddress);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the query are freed in finally, including when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
