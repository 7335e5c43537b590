/*
 * Stores, changes and reads the group_member rows that link a group address to a member address
 * with a sort value, implementing GroupMemberDao on a RoomDatabase. The constructor prepares
 * insert, delete and update adapters for whole entities, plus three reusable bulk-delete
 * statements, all bound to the same database. Each write method runs its adapter or statement
 * between beginTransaction and endTransaction, so a thrown error rolls the change back. Each read
 * method binds its arguments to a pooled query and walks the cursor, rebuilding each
 * GroupMemberTable from its three constructor columns and setting uid afterwards; it then closes
 * the cursor and releases the query in a finally block.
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
public final class GroupMemberDao_Impl implements GroupMemberDao {
  // The database every adapter and statement below is bound to; every transaction in this class
  // begins and ends on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GroupMemberTable> __insertionAdapterOfGroupMemberTable;

  private final EntityDeletionOrUpdateAdapter<GroupMemberTable> __deletionAdapterOfGroupMemberTable;

  private final EntityDeletionOrUpdateAdapter<GroupMemberTable> __updateAdapterOfGroupMemberTable;

  // These pooled statements are acquired before use and released afterwards, so the next call can
  // reuse the compiled SQL.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByGroupAddress;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByMemberAddress;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public GroupMemberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Each adapter only supplies SQL and binds values; the transaction around it is opened by the
    // calling method.
    this.__insertionAdapterOfGroupMemberTable = new EntityInsertionAdapter<GroupMemberTable>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE overwrites a row whose uid already exists. nullif(?, 0) turns an unset
        // uid of 0 into NULL so SQLite picks a new key, e.g. new GroupMemberTable(5, 7, 1) with
        // uid 0 gets a fresh uid rather than key 0.
        return "INSERT OR REPLACE INTO `group_member` (`uid`,`groupAddr`,`memberAddr`,`sort`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMemberTable value) {
        // Bind indexes follow the column order of the INSERT: uid, groupAddr, memberAddr, sort.
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getGroupAddr());
        stmt.bindLong(3, value.getMemberAddr());
        stmt.bindLong(4, value.getSort());
      }
    };
    this.__deletionAdapterOfGroupMemberTable = new EntityDeletionOrUpdateAdapter<GroupMemberTable>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on uid alone, so the groupAddr, memberAddr and sort of the passed
        // object don't affect which row goes.
        return "DELETE FROM `group_member` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMemberTable value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfGroupMemberTable = new EntityDeletionOrUpdateAdapter<GroupMemberTable>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT rewrites every column of the row whose uid matches; if no row has that
        // uid nothing changes, and a constraint failure aborts the statement.
        return "UPDATE OR ABORT `group_member` SET `uid` = ?,`groupAddr` = ?,`memberAddr` = ?,`sort` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMemberTable value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getGroupAddr());
        stmt.bindLong(3, value.getMemberAddr());
        stmt.bindLong(4, value.getSort());
        // The fifth parameter is the WHERE uid, so uid is bound both as the new value and as the
        // key, and the row keeps its uid.
        stmt.bindLong(5, value.getUid());
      }
    };
    // These three statements take at most one argument and remove every matching row, not one
    // entity.
    this.__preparedStmtOfDeleteByGroupAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_member WHERE groupAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByMemberAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_member WHERE memberAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_member";
        return _query;
      }
    };
  }

  @Override
  public void insert(final GroupMemberTable groupMemberTable) {
    // Checks first that this blocking call isn't made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // If setTransactionSuccessful is never reached, e.g. because the adapter throws,
    // endTransaction in finally rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupMemberTable.insert(groupMemberTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertGroupMembers(final List<GroupMemberTable> members) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction, so a failure on any element also undoes the
      // elements before it.
      __insertionAdapterOfGroupMemberTable.insert(members);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final GroupMemberTable groupMemberTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the uid-keyed DELETE; a uid that matches no row deletes nothing.
      __deletionAdapterOfGroupMemberTable.handle(groupMemberTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final GroupMemberTable groupMemberTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the uid-keyed UPDATE, so the object must carry the uid of the stored row, as
      // objects returned by the read methods do.
      __updateAdapterOfGroupMemberTable.handle(groupMemberTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByGroupAddress(final int groupAddress) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts, and released in finally
    // after endTransaction, so it returns to the pool even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByGroupAddress.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, groupAddress);
    __db.beginTransaction();
    try {
      // Removes every row with this group address, whether that is none, one or many.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByGroupAddress.release(_stmt);
    }
  }

  @Override
  public void deleteByMemberAddress(final int memberAddress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMemberAddress.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, memberAddress);
    __db.beginTransaction();
    try {
      // Removes this member address from every group it appears in.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByMemberAddress.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      // With no WHERE clause, the table is emptied.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<GroupMemberTable> getAll() {
    final String _sql = "select * from group_member";
    // The second argument is the number of bind parameters, 0 here.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name before the loop; a missing column throws instead
      // of reading the wrong data.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfGroupAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "groupAddr");
      final int _cursorIndexOfMemberAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "memberAddr");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      // getCount sizes the list up front; an empty table gives an empty list, never null.
      final List<GroupMemberTable> _result = new ArrayList<GroupMemberTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMemberTable _item;
        final int _tmpGroupAddr;
        _tmpGroupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        final int _tmpMemberAddr;
        _tmpMemberAddr = _cursor.getInt(_cursorIndexOfMemberAddr);
        final int _tmpSort;
        _tmpSort = _cursor.getInt(_cursorIndexOfSort);
        // The constructor takes only groupAddr, memberAddr and sort, so uid is read separately and
        // set afterwards; without it every item would carry uid 0, and delete or update would bind
        // 0 as the key.
        _item = new GroupMemberTable(_tmpGroupAddr,_tmpMemberAddr,_tmpSort);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both even if reading a column
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GroupMemberTable> getMembersOfGroup(final int groupAddress) {
    final String _sql = "select * from group_member where groupAddr= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // groupAddress is bound as a long to the single placeholder.
    _statement.bindLong(_argIndex, groupAddress);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfGroupAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "groupAddr");
      final int _cursorIndexOfMemberAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "memberAddr");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      final List<GroupMemberTable> _result = new ArrayList<GroupMemberTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMemberTable _item;
        final int _tmpGroupAddr;
        _tmpGroupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        final int _tmpMemberAddr;
        _tmpMemberAddr = _cursor.getInt(_cursorIndexOfMemberAddr);
        final int _tmpSort;
        _tmpSort = _cursor.getInt(_cursorIndexOfSort);
        _item = new GroupMemberTable(_tmpGroupAddr,_tmpMemberAddr,_tmpSort);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GroupMemberTable getMemberTable(final int groupAddress, final int memberAddress) {
    final String _sql = "select * from group_member where groupAddr= ? and memberAddr= ? ";
    // Two placeholders, bound in order: index 1 takes groupAddress and index 2 takes
    // memberAddress.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupAddress);
    _argIndex = 2;
    _statement.bindLong(_argIndex, memberAddress);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfGroupAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "groupAddr");
      final int _cursorIndexOfMemberAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "memberAddr");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      final GroupMemberTable _result;
      // Only the first matching row is read, so any further rows with the same pair are ignored;
      // with no match the method returns null.
      if(_cursor.moveToFirst()) {
        final int _tmpGroupAddr;
        _tmpGroupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        final int _tmpMemberAddr;
        _tmpMemberAddr = _cursor.getInt(_cursorIndexOfMemberAddr);
        final int _tmpSort;
        _tmpSort = _cursor.getInt(_cursorIndexOfSort);
        _result = new GroupMemberTable(_tmpGroupAddr,_tmpMemberAddr,_tmpSort);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GroupMemberTable> getMembersByMemberAddress(final int memberAddress) {
    // Finds the rows for one member address across every group, e.g. memberAddr 7 in groups 5 and
    // 6 yields two items.
    final String _sql = "select * from group_member where memberAddr= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, memberAddress);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfGroupAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "groupAddr");
      final int _cursorIndexOfMemberAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "memberAddr");
      final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
      final List<GroupMemberTable> _result = new ArrayList<GroupMemberTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMemberTable _item;
        final int _tmpGroupAddr;
        _tmpGroupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        final int _tmpMemberAddr;
        _tmpMemberAddr = _cursor.getInt(_cursorIndexOfMemberAddr);
        final int _tmpSort;
        _tmpSort = _cursor.getInt(_cursorIndexOfSort);
        _item = new GroupMemberTable(_tmpGroupAddr,_tmpMemberAddr,_tmpSort);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
