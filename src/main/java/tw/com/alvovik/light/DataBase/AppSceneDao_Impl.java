/*
 * Implements AppSceneDao over app_scene_table using Room's SQLite helpers. The constructor builds
 * reusable statements: an insert adapter that replaces conflicting rows, delete and update
 * adapters keyed by uid, and two shared DELETE statements. Each write runs in its own transaction,
 * ended in finally, so it commits only if setTransactionSuccessful was reached and rolls back
 * otherwise. Each read runs a RoomSQLiteQuery through DBUtil.query and maps the four columns of
 * each row onto a new AppSceneTable. Every method first asserts that it is not called while a
 * suspending transaction is in progress.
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
public final class AppSceneDao_Impl implements AppSceneDao {
  // The database that all adapters and statements bind to and that every transaction here is
  // started on.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AppSceneTable> __insertionAdapterOfAppSceneTable;

  private final EntityDeletionOrUpdateAdapter<AppSceneTable> __deletionAdapterOfAppSceneTable;

  private final EntityDeletionOrUpdateAdapter<AppSceneTable> __updateAdapterOfAppSceneTable;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByOwner;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public AppSceneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE deletes a row whose key clashes and writes the new one, so insert also
    // works as an upsert.
    this.__insertionAdapterOfAppSceneTable = new EntityInsertionAdapter<AppSceneTable>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `app_scene_table` (`uid`,`ownerAddress`,`name`,`id`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSceneTable value) {
        // Binding indexes start at 1 and follow the column order of the query: uid, ownerAddress,
        // name, id.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        // A null name is bound as SQL NULL, because Android's bindString rejects null.
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.id);
      }
    };
    // Rows are matched by uid alone; the other fields of the passed object do not affect which row
    // is deleted.
    this.__deletionAdapterOfAppSceneTable = new EntityDeletionOrUpdateAdapter<AppSceneTable>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `app_scene_table` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSceneTable value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfAppSceneTable = new EntityDeletionOrUpdateAdapter<AppSceneTable>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT makes a constraint violation abort the statement with an exception,
        // which then rolls back the surrounding transaction.
        return "UPDATE OR ABORT `app_scene_table` SET `uid` = ?,`ownerAddress` = ?,`name` = ?,`id` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSceneTable value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.id);
        // uid is bound twice, once as the new value and once as the WHERE key, so an update never
        // moves a row to a different uid.
        stmt.bindLong(5, value.uid);
      }
    };
    // A shared statement is compiled once and handed out by acquire and taken back by release; its
    // parameter is bound anew on each call.
    this.__preparedStmtOfDeleteByOwner = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM app_scene_table WHERE ownerAddress = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM app_scene_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AppSceneTable appSceneTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
      // back.
      __insertionAdapterOfAppSceneTable.insert(appSceneTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAppScenes(final List<AppSceneTable> appSceneTables) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so either every row is written or none is.
      __insertionAdapterOfAppSceneTable.insert(appSceneTables);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AppSceneTable appSceneTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count from handle is discarded, so a scene whose uid matches no row
      // deletes nothing and raises no error.
      __deletionAdapterOfAppSceneTable.handle(appSceneTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AppSceneTable appSceneTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAppSceneTable.handle(appSceneTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByOwner(final int ownerAddress) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally, so it goes back to
    // the shared slot even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOwner.acquire();
    _stmt.bindLong(1, ownerAddress);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByOwner.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      // This has no WHERE clause, so it deletes every app scene regardless of owner.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<AppSceneTable> getAll() {
    final String _sql = "select * from app_scene_table";
    // The second argument is the number of bind parameters, which is 0 for this query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, so the column order of SELECT * does not
      // matter; a missing column throws.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // The list is sized to the row count, so an empty table gives an empty list, never null.
      final List<AppSceneTable> _result = new ArrayList<AppSceneTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppSceneTable _item;
        _item = new AppSceneTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query object is released only after the cursor is closed, whether the mapping
      // succeeded or threw.
      _statement.release();
    }
  }

  @Override
  public List<AppSceneTable> getByOwner(final int ownerAddress) {
    final String _sql = "select * from app_scene_table where ownerAddress= ?";
    // One bind parameter, the owner address, which is bound at index 1 just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ownerAddress);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<AppSceneTable> _result = new ArrayList<AppSceneTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppSceneTable _item;
        _item = new AppSceneTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AppSceneTable getAppScene(final int ownerAddress, final int id) {
    final String _sql = "select * from app_scene_table where ownerAddress = ? and id = ?";
    // Two bind parameters: ownerAddress at index 1 and id at index 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ownerAddress);
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final AppSceneTable _result;
      // Only the first matching row is mapped; if no row matches, the method returns null instead
      // of throwing.
      if(_cursor.moveToFirst()) {
        _result = new AppSceneTable();
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.id = _cursor.getInt(_cursorIndexOfId);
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
