/*
 * Builds, checks and clears the SQLite schema behind the app's Room database, and hands out its
 * data access objects. createOpenHelper wraps a RoomOpenHelper delegate whose hooks create, drop
 * and validate nine tables and record a schema identity string in room_master_table. Room runs
 * these hooks when the database file is created, migrated destructively or opened. Opening sets
 * mDatabase and starts the invalidation tracker, which is built over the same nine table names.
 * clearAllTables empties every table in one transaction, then checkpoints and vacuums. Each DAO
 * accessor lazily creates a single instance bound to this database and caches it in a volatile
 * field.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Supplies the concrete open helper, invalidation tracker, table clearing and DAO getters that
 * BtLightDatabase declares. Every DAO is constructed with this instance as its database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BtLightDatabase_Impl extends BtLightDatabase {
  // Cached DAO, null until its getter first runs. It is volatile so that a thread reading a
  // non-null value outside the lock in the getter sees a fully constructed object. The nine fields
  // below follow the same rule.
  private volatile GroupTableDao _groupTableDao;

  private volatile GroupMemberDao _groupMemberDao;

  private volatile ScheduleSetDao _scheduleSetDao;

  private volatile AppSceneDao _appSceneDao;

  private volatile SceneDao _sceneDao;

  private volatile LightDao _lightDao;

  private volatile MeshDao _meshDao;

  private volatile TimerDao _timerDao;

  private volatile TriacDao _triacDao;

  private volatile MotionSensorDao _motionSensorDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 8 is given to the delegate. The two strings after the delegate are the
    // identity hash and the legacy hash. RoomOpenHelper compares them with the value stored in
    // room_master_table to spot a schema that changed without a version change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS turns each statement into a no-op when the table is already there. Column
        // names, types and NOT NULL flags here must agree exactly with the TableInfo entries in
        // onValidateSchema, or the next open fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_table` (`groupAddr` INTEGER NOT NULL, `name` TEXT, `brightness` INTEGER NOT NULL, `colorTemperature` INTEGER NOT NULL, `color` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `cycleTime` INTEGER NOT NULL, `ww` INTEGER NOT NULL, `cw` INTEGER NOT NULL, `motorX` INTEGER NOT NULL, `motorY` INTEGER NOT NULL, `motorZ` INTEGER NOT NULL, `sort` INTEGER NOT NULL, PRIMARY KEY(`groupAddr`))");
        // AUTOINCREMENT makes SQLite assign uid values that are not reused after rows are deleted.
        // Nothing here makes a groupAddr and memberAddr pair unique, so the same pair can be
        // stored more than once.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_member` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupAddr` INTEGER NOT NULL, `memberAddr` INTEGER NOT NULL, `sort` INTEGER NOT NULL)");
        // uid is an INTEGER PRIMARY KEY without AUTOINCREMENT. Inserting a row whose uid already
        // exists therefore conflicts with the stored row. weekSelectStart and weekSelectStop are
        // the only nullable columns besides name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `schedule_set_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `name` TEXT, `enable` INTEGER NOT NULL, `isWeekMode` INTEGER NOT NULL, `alarmIdStart` INTEGER NOT NULL, `alarmIdStop` INTEGER NOT NULL, `sceneId` INTEGER NOT NULL, `weekSelectStart` TEXT, `weekSelectStop` TEXT, `startMonth` INTEGER NOT NULL, `startDay` INTEGER NOT NULL, `startHour` INTEGER NOT NULL, `startMinute` INTEGER NOT NULL, `stopMonth` INTEGER NOT NULL, `stopDay` INTEGER NOT NULL, `stopHour` INTEGER NOT NULL, `stopMinute` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_scene_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `name` TEXT, `id` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scene_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `id` INTEGER NOT NULL, `color` INTEGER NOT NULL, `brightness` INTEGER NOT NULL, `colorTemperature` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `cycleTime` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        // The two date columns are stored as nullable TEXT. Any conversion between these strings
        // and date values happens outside this class.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `light_table` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT, `meshAddress` INTEGER NOT NULL, `macAddress` TEXT, `otaCode` INTEGER NOT NULL, `chipType` INTEGER NOT NULL, `shapeId` INTEGER NOT NULL, `joinDate` TEXT, `lastOnlineDate` TEXT, `sort` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mesh_table` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `password` TEXT, `factoryName` TEXT, `factoryPassword` TEXT, `allocDeviceAddress` TEXT)");
        // The primary key is id, the third column. Primary key position does not depend on column
        // order, which is why the TableInfo for id below marks it as key position 1.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `timer_table` (`name` TEXT, `targetMeshAddr` INTEGER NOT NULL, `id` INTEGER NOT NULL, `alarmIdStart` INTEGER NOT NULL, `timerId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `triac_table` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ownerMeshAddr` INTEGER NOT NULL, `triacMode` INTEGER NOT NULL)");
        // Room's bookkeeping table is created alongside the entity tables. dropAllTables leaves it
        // in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row id is fixed, so INSERT OR REPLACE always overwrites one single row instead of
        // adding rows. The string written here must equal the first hash passed to RoomOpenHelper
        // below, or the stored identity no longer matches the expected one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dcf78db210138455be22512d74e1acfe')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // These statements run on a destructive migration, which discards all stored rows. IF
        // EXISTS keeps a missing table from raising an error.
        _db.execSQL("DROP TABLE IF EXISTS `group_table`");
        _db.execSQL("DROP TABLE IF EXISTS `group_member`");
        _db.execSQL("DROP TABLE IF EXISTS `schedule_set_table`");
        _db.execSQL("DROP TABLE IF EXISTS `app_scene_table`");
        _db.execSQL("DROP TABLE IF EXISTS `scene_table`");
        _db.execSQL("DROP TABLE IF EXISTS `light_table`");
        _db.execSQL("DROP TABLE IF EXISTS `mesh_table`");
        _db.execSQL("DROP TABLE IF EXISTS `timer_table`");
        _db.execSQL("DROP TABLE IF EXISTS `triac_table`");
        // mCallbacks is the callback list inherited from the base database and is null when none
        // were registered. Callbacks are told only after every table is gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // This hook runs once for a newly created file, after createAllTables. Registered
        // callbacks can then seed data into the fresh tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set and the tracker initialized before user callbacks run. Work a
        // callback does in onOpen then goes through a live database whose change tracking is
        // already in place.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // This runs before any migration step. It removes full-text-search sync triggers so that
        // migrations can alter tables without those triggers firing.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each table check follows one pattern: build the expected columns, read the real table,
        // compare, and stop at the first mismatch. In Column("groupAddr", "INTEGER", true, 1,
        // ...), true means NOT NULL and 1 means first primary-key column. The name column uses
        // false and 0: nullable and not part of the key. The map capacity of 13 equals the column
        // count.
        final HashMap<String, TableInfo.Column> _columnsGroupTable = new HashMap<String, TableInfo.Column>(13);
        _columnsGroupTable.put("groupAddr", new TableInfo.Column("groupAddr", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("brightness", new TableInfo.Column("brightness", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("colorTemperature", new TableInfo.Column("colorTemperature", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("cycleTime", new TableInfo.Column("cycleTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("ww", new TableInfo.Column("ww", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("cw", new TableInfo.Column("cw", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("motorX", new TableInfo.Column("motorX", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("motorY", new TableInfo.Column("motorY", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("motorZ", new TableInfo.Column("motorZ", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupTable.put("sort", new TableInfo.Column("sort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets declare that the expected table has no foreign keys and no indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupTable = new TableInfo("group_table", _columnsGroupTable, _foreignKeysGroupTable, _indicesGroupTable);
        // TableInfo.read inspects the live schema of the named table, so the comparison sees the
        // file as it is stored, not as it was declared.
        final TableInfo _existingGroupTable = TableInfo.read(_db, "group_table");
        if (!_infoGroupTable.equals(_existingGroupTable)) {
          // Returning false makes Room refuse to open the database with this message. It names the
          // table and entity and prints both the expected and found descriptions. Tables after the
          // first mismatch are not checked.
          return new RoomOpenHelper.ValidationResult(false, "group_table(tw.com.alvovik.light.DataBase.GroupTable).\n"
                  + " Expected:\n" + _infoGroupTable + "\n"
                  + " Found:\n" + _existingGroupTable);
        }
        // uid is key position 1 and matches the AUTOINCREMENT column. The other three columns are
        // all NOT NULL integers.
        final HashMap<String, TableInfo.Column> _columnsGroupMember = new HashMap<String, TableInfo.Column>(4);
        _columnsGroupMember.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMember.put("groupAddr", new TableInfo.Column("groupAddr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMember.put("memberAddr", new TableInfo.Column("memberAddr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroupMember.put("sort", new TableInfo.Column("sort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupMember = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupMember = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupMember = new TableInfo("group_member", _columnsGroupMember, _foreignKeysGroupMember, _indicesGroupMember);
        final TableInfo _existingGroupMember = TableInfo.read(_db, "group_member");
        if (!_infoGroupMember.equals(_existingGroupMember)) {
          return new RoomOpenHelper.ValidationResult(false, "group_member(tw.com.alvovik.light.DataBase.GroupMemberTable).\n"
                  + " Expected:\n" + _infoGroupMember + "\n"
                  + " Found:\n" + _existingGroupMember);
        }
        // Eighteen columns. Only name, weekSelectStart and weekSelectStop are nullable, and these
        // are the same columns that lack NOT NULL in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsScheduleSetTable = new HashMap<String, TableInfo.Column>(18);
        _columnsScheduleSetTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("ownerAddress", new TableInfo.Column("ownerAddress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("enable", new TableInfo.Column("enable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("isWeekMode", new TableInfo.Column("isWeekMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("alarmIdStart", new TableInfo.Column("alarmIdStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("alarmIdStop", new TableInfo.Column("alarmIdStop", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("sceneId", new TableInfo.Column("sceneId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("weekSelectStart", new TableInfo.Column("weekSelectStart", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("weekSelectStop", new TableInfo.Column("weekSelectStop", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("startMonth", new TableInfo.Column("startMonth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("startDay", new TableInfo.Column("startDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("startHour", new TableInfo.Column("startHour", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("startMinute", new TableInfo.Column("startMinute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("stopMonth", new TableInfo.Column("stopMonth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("stopDay", new TableInfo.Column("stopDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("stopHour", new TableInfo.Column("stopHour", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScheduleSetTable.put("stopMinute", new TableInfo.Column("stopMinute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScheduleSetTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScheduleSetTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScheduleSetTable = new TableInfo("schedule_set_table", _columnsScheduleSetTable, _foreignKeysScheduleSetTable, _indicesScheduleSetTable);
        final TableInfo _existingScheduleSetTable = TableInfo.read(_db, "schedule_set_table");
        if (!_infoScheduleSetTable.equals(_existingScheduleSetTable)) {
          return new RoomOpenHelper.ValidationResult(false, "schedule_set_table(tw.com.alvovik.light.DataBase.ScheduleSetTable).\n"
                  + " Expected:\n" + _infoScheduleSetTable + "\n"
                  + " Found:\n" + _existingScheduleSetTable);
        }
        // Four columns. uid is the key, and id is an ordinary NOT NULL integer with no uniqueness
        // rule.
        final HashMap<String, TableInfo.Column> _columnsAppSceneTable = new HashMap<String, TableInfo.Column>(4);
        _columnsAppSceneTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSceneTable.put("ownerAddress", new TableInfo.Column("ownerAddress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSceneTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppSceneTable.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppSceneTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppSceneTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppSceneTable = new TableInfo("app_scene_table", _columnsAppSceneTable, _foreignKeysAppSceneTable, _indicesAppSceneTable);
        final TableInfo _existingAppSceneTable = TableInfo.read(_db, "app_scene_table");
        if (!_infoAppSceneTable.equals(_existingAppSceneTable)) {
          return new RoomOpenHelper.ValidationResult(false, "app_scene_table(tw.com.alvovik.light.DataBase.AppSceneTable).\n"
                  + " Expected:\n" + _infoAppSceneTable + "\n"
                  + " Found:\n" + _existingAppSceneTable);
        }
        // Eight columns with uid as key. Every column is a NOT NULL integer, which matches the
        // CREATE statement with no nullable fields.
        final HashMap<String, TableInfo.Column> _columnsSceneTable = new HashMap<String, TableInfo.Column>(8);
        _columnsSceneTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTable.put("ownerAddress", new TableInfo.Column("ownerAddress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTable.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTable.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTable.put("brightness", new TableInfo.Column("brightness", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTable.put("colorTemperature", new TableInfo.Column("colorTemperature", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTable.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSceneTable.put("cycleTime", new TableInfo.Column("cycleTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSceneTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSceneTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSceneTable = new TableInfo("scene_table", _columnsSceneTable, _foreignKeysSceneTable, _indicesSceneTable);
        final TableInfo _existingSceneTable = TableInfo.read(_db, "scene_table");
        if (!_infoSceneTable.equals(_existingSceneTable)) {
          return new RoomOpenHelper.ValidationResult(false, "scene_table(tw.com.alvovik.light.DataBase.SceneTable).\n"
                  + " Expected:\n" + _infoSceneTable + "\n"
                  + " Found:\n" + _existingSceneTable);
        }
        // Eleven columns. The four TEXT columns are nullable, matching the CREATE statement above.
        final HashMap<String, TableInfo.Column> _columnsLightTable = new HashMap<String, TableInfo.Column>(11);
        _columnsLightTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLightTable.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLightTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLightTable.put("meshAddress", new TableInfo.Column("meshAddress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLightTable.put("macAddress", new TableInfo.Column("macAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLightTable.put("otaCode", new TableInfo.Column("otaCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLightTable.put("chipType", new TableInfo.Column("chipType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLightTable.put("shapeId", new TableInfo.Column("shapeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLightTable.put("joinDate", new TableInfo.Column("joinDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLightTable.put("lastOnlineDate", new TableInfo.Column("lastOnlineDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLightTable.put("sort", new TableInfo.Column("sort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLightTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLightTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLightTable = new TableInfo("light_table", _columnsLightTable, _foreignKeysLightTable, _indicesLightTable);
        final TableInfo _existingLightTable = TableInfo.read(_db, "light_table");
        if (!_infoLightTable.equals(_existingLightTable)) {
          return new RoomOpenHelper.ValidationResult(false, "light_table(tw.com.alvovik.light.DataBase.LightTable).\n"
                  + " Expected:\n" + _infoLightTable + "\n"
                  + " Found:\n" + _existingLightTable);
        }
        // Except for the uid key, every column is nullable TEXT.
        final HashMap<String, TableInfo.Column> _columnsMeshTable = new HashMap<String, TableInfo.Column>(6);
        _columnsMeshTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshTable.put("password", new TableInfo.Column("password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshTable.put("factoryName", new TableInfo.Column("factoryName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshTable.put("factoryPassword", new TableInfo.Column("factoryPassword", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMeshTable.put("allocDeviceAddress", new TableInfo.Column("allocDeviceAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeshTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeshTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeshTable = new TableInfo("mesh_table", _columnsMeshTable, _foreignKeysMeshTable, _indicesMeshTable);
        final TableInfo _existingMeshTable = TableInfo.read(_db, "mesh_table");
        if (!_infoMeshTable.equals(_existingMeshTable)) {
          return new RoomOpenHelper.ValidationResult(false, "mesh_table(tw.com.alvovik.light.DataBase.MeshTable).\n"
                  + " Expected:\n" + _infoMeshTable + "\n"
                  + " Found:\n" + _existingMeshTable);
        }
        final HashMap<String, TableInfo.Column> _columnsTimerTable = new HashMap<String, TableInfo.Column>(5);
        _columnsTimerTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimerTable.put("targetMeshAddr", new TableInfo.Column("targetMeshAddr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // id is the only key column, at position 1, even though it is the third entry in this map.
        _columnsTimerTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimerTable.put("alarmIdStart", new TableInfo.Column("alarmIdStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTimerTable.put("timerId", new TableInfo.Column("timerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimerTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimerTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTimerTable = new TableInfo("timer_table", _columnsTimerTable, _foreignKeysTimerTable, _indicesTimerTable);
        final TableInfo _existingTimerTable = TableInfo.read(_db, "timer_table");
        if (!_infoTimerTable.equals(_existingTimerTable)) {
          return new RoomOpenHelper.ValidationResult(false, "timer_table(tw.com.alvovik.light.DataBase.TimerTable).\n"
                  + " Expected:\n" + _infoTimerTable + "\n"
                  + " Found:\n" + _existingTimerTable);
        }
        // Three columns, all NOT NULL integers. uid is the key.
        final HashMap<String, TableInfo.Column> _columnsTriacTable = new HashMap<String, TableInfo.Column>(3);
        _columnsTriacTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTriacTable.put("ownerMeshAddr", new TableInfo.Column("ownerMeshAddr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTriacTable.put("triacMode", new TableInfo.Column("triacMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTriacTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTriacTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTriacTable = new TableInfo("triac_table", _columnsTriacTable, _foreignKeysTriacTable, _indicesTriacTable);
        final TableInfo _existingTriacTable = TableInfo.read(_db, "triac_table");
        if (!_infoTriacTable.equals(_existingTriacTable)) {
          return new RoomOpenHelper.ValidationResult(false, "triac_table(tw.com.alvovik.light.DataBase.TriacTable).\n"
                  + " Expected:\n" + _infoTriacTable + "\n"
                  + " Found:\n" + _existingTriacTable);
        }
        // Reached only when all nine tables matched their expected descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "dcf78db210138455be22512d74e1acfe", "3a3d3061094b6e7a23690affd03cdf48");
    // The Room configuration's context and database name are passed straight through, with the
    // delegate-backed callback attached so the hooks above run.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration decides which SQLite implementation backs the helper. This
    // class only supplies its configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: no full-text-search shadow tables and no views are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the nine tables named here report changes to observers, so these names must match the
    // tables created above.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "group_table","group_member","schedule_set_table","app_scene_table","scene_table","light_table","mesh_table","timer_table","triac_table");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database was configured to allow
    // main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All nine deletes share one transaction. If any of them fails, endTransaction rolls the
      // whole batch back and no table is left half cleared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `group_table`");
      _db.execSQL("DELETE FROM `group_member`");
      _db.execSQL("DELETE FROM `schedule_set_table`");
      _db.execSQL("DELETE FROM `app_scene_table`");
      _db.execSQL("DELETE FROM `scene_table`");
      _db.execSQL("DELETE FROM `light_table`");
      _db.execSQL("DELETE FROM `mesh_table`");
      _db.execSQL("DELETE FROM `timer_table`");
      _db.execSQL("DELETE FROM `triac_table`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction commits here only if setTransactionSuccessful was reached. The cleanup
      // after it runs even when a delete threw.
      super.endTransaction();
      // A FULL checkpoint copies write-ahead-log pages into the main file before the VACUUM that
      // follows. Closing the cursor right away releases it, since its result is not used.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction. If the caller still holds an outer transaction,
      // the rows are deleted but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected GroupTableDao groupTableDao() {
    // Double-checked locking: the unlocked read handles the common case once the DAO exists. The
    // second check inside the lock stops two threads from each building an instance.
    if (_groupTableDao != null) {
      return _groupTableDao;
    } else {
      synchronized(this) {
        if(_groupTableDao == null) {
          // The DAO receives this database, so it works against the same open helper instance that
          // this class creates.
          _groupTableDao = new GroupTableDao_Impl(this);
        }
        return _groupTableDao;
      }
    }
  }

  @Override
  protected GroupMemberDao groupMemberDao() {
    // Same lazy pattern as groupTableDao. At most one GroupMemberDao_Impl is created for each
    // database instance.
    if (_groupMemberDao != null) {
      return _groupMemberDao;
    } else {
      synchronized(this) {
        if(_groupMemberDao == null) {
          _groupMemberDao = new GroupMemberDao_Impl(this);
        }
        return _groupMemberDao;
      }
    }
  }

  @Override
  protected ScheduleSetDao scheduleSetDao() {
    // Same lazy pattern. Locking on this means first calls to different getters are serialized
    // with one another too.
    if (_scheduleSetDao != null) {
      return _scheduleSetDao;
    } else {
      synchronized(this) {
        if(_scheduleSetDao == null) {
          _scheduleSetDao = new ScheduleSetDao_Impl(this);
        }
        return _scheduleSetDao;
      }
    }
  }

  @Override
  protected AppSceneDao appSceneDao() {
    // Same lazy pattern. Once set, the cached field is returned without taking the lock.
    if (_appSceneDao != null) {
      return _appSceneDao;
    } else {
      synchronized(this) {
        if(_appSceneDao == null) {
          _appSceneDao = new AppSceneDao_Impl(this);
        }
        return _appSceneDao;
      }
    }
  }

  @Override
  protected SceneDao sceneDao() {
    // Same lazy pattern, caching one SceneDao_Impl.
    if (_sceneDao != null) {
      return _sceneDao;
    } else {
      synchronized(this) {
        if(_sceneDao == null) {
          _sceneDao = new SceneDao_Impl(this);
        }
        return _sceneDao;
      }
    }
  }

  @Override
  protected LightDao lightDao() {
    // Same lazy pattern, caching one LightDao_Impl.
    if (_lightDao != null) {
      return _lightDao;
    } else {
      synchronized(this) {
        if(_lightDao == null) {
          _lightDao = new LightDao_Impl(this);
        }
        return _lightDao;
      }
    }
  }

  @Override
  protected MeshDao meshDao() {
    // Same lazy pattern, caching one MeshDao_Impl.
    if (_meshDao != null) {
      return _meshDao;
    } else {
      synchronized(this) {
        if(_meshDao == null) {
          _meshDao = new MeshDao_Impl(this);
        }
        return _meshDao;
      }
    }
  }

  @Override
  protected TimerDao timerDao() {
    // Same lazy pattern, caching one TimerDao_Impl.
    if (_timerDao != null) {
      return _timerDao;
    } else {
      synchronized(this) {
        if(_timerDao == null) {
          _timerDao = new TimerDao_Impl(this);
        }
        return _timerDao;
      }
    }
  }

  @Override
  protected TriacDao triacDao() {
    // Same lazy pattern, caching one TriacDao_Impl.
    if (_triacDao != null) {
      return _triacDao;
    } else {
      synchronized(this) {
        if(_triacDao == null) {
          _triacDao = new TriacDao_Impl(this);
        }
        return _triacDao;
      }
    }
  }

  @Override
  protected MotionSensorDao motionSensorDao() {
    // Same lazy pattern. The first caller to enter the lock creates the MotionSensorDao_Impl, and
    // every later caller gets that instance.
    if (_motionSensorDao != null) {
      return _motionSensorDao;
    } else {
      synchronized(this) {
        if(_motionSensorDao == null) {
          _motionSensorDao = new MotionSensorDao_Impl(this);
        }
        return _motionSensorDao;
      }
    }
  }
}
