/*
 * Implements SceneDao on a RoomDatabase for the scene_table rows. Each write method runs one
 * prepared statement on scene_table, and each read method runs a query and copies every cursor row
 * into a new SceneTable. The constructor builds the insert, delete and update adapters and two
 * shared DELETE statements once, and the write methods reuse them. Every write sits between
 * beginTransaction, setTransactionSuccessful and endTransaction, so an exception skips the success
 * mark and the work is rolled back. Read methods borrow a pooled RoomSQLiteQuery, bind arguments
 * by 1-based position, and close the cursor and release the query in finally.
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
public final class SceneDao_Impl implements SceneDao {
  // Database that every adapter and shared statement below is bound to; all transactions begin and
  // end on it.
  private final RoomDatabase __db;

  // Because the SQL is INSERT OR REPLACE, inserting a SceneTable whose uid already exists replaces
  // that row instead of failing, so insert also works as an upsert.
  private final EntityInsertionAdapter<SceneTable> __insertionAdapterOfSceneTable;

  // Deletion matches only on uid; the other fields of the passed SceneTable are ignored.
  private final EntityDeletionOrUpdateAdapter<SceneTable> __deletionAdapterOfSceneTable;

  // Update matches the row by uid; if no row has that uid, nothing changes.
  private final EntityDeletionOrUpdateAdapter<SceneTable> __updateAdapterOfSceneTable;

  // Shared statements are compiled once and handed out through acquire and release, so repeated
  // calls reuse the same SQL.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByOwner;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public SceneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSceneTable = new EntityInsertionAdapter<SceneTable>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind positions 1 to 8 used in bind below; reordering one
        // without the other stores values in the wrong columns.
        return "INSERT OR REPLACE INTO `scene_table` (`uid`,`ownerAddress`,`id`,`color`,`brightness`,`colorTemperature`,`mode`,`cycleTime`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SceneTable value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        stmt.bindLong(3, value.id);
        stmt.bindLong(4, value.color);
        stmt.bindLong(5, value.brightness);
        stmt.bindLong(6, value.colorTemperature);
        stmt.bindLong(7, value.mode);
        stmt.bindLong(8, value.cycleTime);
      }
    };
    this.__deletionAdapterOfSceneTable = new EntityDeletionOrUpdateAdapter<SceneTable>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `scene_table` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SceneTable value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfSceneTable = new EntityDeletionOrUpdateAdapter<SceneTable>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `scene_table` SET `uid` = ?,`ownerAddress` = ?,`id` = ?,`color` = ?,`brightness` = ?,`colorTemperature` = ?,`mode` = ?,`cycleTime` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SceneTable value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        stmt.bindLong(3, value.id);
        stmt.bindLong(4, value.color);
        stmt.bindLong(5, value.brightness);
        stmt.bindLong(6, value.colorTemperature);
        stmt.bindLong(7, value.mode);
        stmt.bindLong(8, value.cycleTime);
        // uid is bound twice from the same value, at position 1 to set it and at position 9 to
        // select the row, so this statement never moves a row to a different key.
        stmt.bindLong(9, value.uid);
      }
    };
    this.__preparedStmtOfDeleteByOwner = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM scene_table WHERE ownerAddress = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM scene_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SceneTable sceneTable) {
    // endTransaction commits only if setTransactionSuccessful ran first; if the adapter throws,
    // that call is skipped and the insert is rolled back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSceneTable.insert(sceneTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertScenes(final List<SceneTable> sceneTables) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so if any element fails, none of this call's
      // earlier inserts remain.
      __insertionAdapterOfSceneTable.insert(sceneTables);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SceneTable sceneTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Delete is keyed by uid alone, so a SceneTable rebuilt with the same owner and scene id
      // deletes the stored row.
      __deletionAdapterOfSceneTable.handle(sceneTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SceneTable sceneTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Unlike insert, this does not add a missing row; callers look the row up first, as
      // SceneHelper does.
      __updateAdapterOfSceneTable.handle(sceneTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByOwner(final int ownerAddr) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOwner.acquire();
    int _argIndex = 1;
    // The argument is bound before the transaction starts; release in finally returns the shared
    // statement even when the delete throws.
    _stmt.bindLong(_argIndex, ownerAddr);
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
      // No WHERE clause, so every scene row of every owner is removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<SceneTable> getAll() {
    final String _sql = "select * from scene_table";
    // The second argument is the number of ? placeholders, here 0; the pooled query must be
    // released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name before the loop; a missing column throws here
      // rather than reading the wrong data later.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfBrightness = CursorUtil.getColumnIndexOrThrow(_cursor, "brightness");
      final int _cursorIndexOfColorTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "colorTemperature");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfCycleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "cycleTime");
      // Capacity is the row count, so an empty table yields an empty list, never null.
      final List<SceneTable> _result = new ArrayList<SceneTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SceneTable _item;
        _item = new SceneTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        _item.brightness = _cursor.getInt(_cursorIndexOfBrightness);
        _item.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SceneTable> getByOwner(final int ownerAddr) {
    final String _sql = "select * from scene_table where ownerAddress= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Position 1 is the only placeholder, matching ownerAddress exactly.
    _statement.bindLong(_argIndex, ownerAddr);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfBrightness = CursorUtil.getColumnIndexOrThrow(_cursor, "brightness");
      final int _cursorIndexOfColorTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "colorTemperature");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfCycleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "cycleTime");
      final List<SceneTable> _result = new ArrayList<SceneTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SceneTable _item;
        _item = new SceneTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        _item.brightness = _cursor.getInt(_cursorIndexOfBrightness);
        _item.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SceneTable getSceneTable(final int ownerAddr, final int sceneId) {
    final String _sql = "select * from scene_table where ownerAddress= ? and id= ?";
    // Two placeholders: position 1 is ownerAddr and position 2 is sceneId, bound in that order
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ownerAddr);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sceneId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfOwnerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerAddress");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfBrightness = CursorUtil.getColumnIndexOrThrow(_cursor, "brightness");
      final int _cursorIndexOfColorTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "colorTemperature");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfCycleTime = CursorUtil.getColumnIndexOrThrow(_cursor, "cycleTime");
      final SceneTable _result;
      // Only the first matching row is read; if no row matches, the method returns null, which
      // callers use to choose between insert and update.
      if(_cursor.moveToFirst()) {
        _result = new SceneTable();
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.color = _cursor.getInt(_cursorIndexOfColor);
        _result.brightness = _cursor.getInt(_cursorIndexOfBrightness);
        _result.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
        _result.mode = _cursor.getInt(_cursorIndexOfMode);
        _result.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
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
