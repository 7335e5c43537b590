/*
 * Defines the app's Room database over ten entity tables and hands out one shared instance built
 * with a chain of migrations that carries any stored schema from version 1 up to 8. getInstance
 * records the caller's context and builds the database once under a class lock. When the file is
 * first opened, Room runs whichever migrations bridge its version to 8. Most steps only add
 * columns or a table through SQL. The 1→2 and 2→3 steps also rewrite timer rows on a background
 * thread through the DAOs of the shared instance, so that work runs after the schema change
 * returns.
 */
package tw.com.alvovik.light.DataBase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The version here must equal the end of the last registered migration; Room opens an older file
 * by chaining the steps, e.g. a version 5 file runs 5→6, 6→7 and 7→8 in order.
 */
@Database(entities = {LightTable.class, MeshTable.class, GroupTable.class, GroupMemberTable.class,
        SceneTable.class, MotionSensorTable.class, TimerTable.class, AppSceneTable.class,
        ScheduleSetTable.class, TriacTable.class},
        version = 8)
public abstract class BtLightDatabase extends RoomDatabase {
    // Set by getInstance and also read from the background runnables in the migrations below,
    // which reach the DAOs through it.
    private static BtLightDatabase INSTANCE;

    // Room supplies the implementation of each DAO accessor; they are protected, so only code in
    // this package can reach them.
    protected abstract LightDao lightDao();

    protected abstract MeshDao meshDao();

    protected abstract GroupTableDao groupTableDao();

    protected abstract GroupMemberDao groupMemberDao();

    protected abstract SceneDao sceneDao();

    protected abstract MotionSensorDao motionSensorDao();

    protected abstract TimerDao timerDao();

    protected abstract AppSceneDao appSceneDao();

    protected abstract ScheduleSetDao scheduleSetDao();

    protected abstract TriacDao triacDao();

    private static String TAG = "BtLightDatabase";
    private static final String dbFileName = "BtLight.db";
    private static final String dbFileNameBack = "BtLight_backUp.db";
    // Overwritten on every getInstance call, so it holds the most recent context passed in, not
    // the first.
    private static Context mContext;

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite needs a default to add a NOT NULL column to existing rows, so every old timer
            // starts at 0 until fillUpAlarmIdStart copies the real value.
            database.execSQL(
                "ALTER TABLE timer_table ADD COLUMN alarmIdStart INTEGER NOT NULL DEFAULT 0");
            // The fill runs asynchronously, so it finishes after migrate returns and the schema
            // change is committed.
            fillUpAlarmIdStart();
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE timer_table ADD COLUMN timerId INTEGER NOT NULL DEFAULT 0");

            // Re-key every timer: the old id becomes timerId, the new id is derived from mesh address and alarm start
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    List<TimerTable> timerTables = INSTANCE.timerDao().getAll();
                    // Rows are cleared first and written back with new ids, so the old and the new
                    // rows never coexist.
                    INSTANCE.timerDao().removeAll();
                    for (TimerTable timerTable : timerTables) {
                        timerTable.timerId = timerTable.id;
                        // The mesh address fills the hundreds and up, and alarmIdStart fills the
                        // last two digits while it is below 100. For example, mesh 5 with
                        // alarmIdStart 3 gives id 503, and the old id is kept in timerId.
                        timerTable.id = timerTable.targetMeshAddr * 100 + timerTable.alarmIdStart;
                        INSTANCE.timerDao().insert(timerTable);
                        Log.d("MIGRATION_2_3", timerTable.toString());
                    }
                }
            });
        }
    };

    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Room checks this table against the TriacTable entity after migrating, so the column
            // names, types and constraints must match it exactly.
            database.execSQL("CREATE TABLE IF NOT EXISTS triac_table ( " +
                    " uid INTEGER " + " PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    " ownerMeshAddr INTEGER NOT NULL DEFAULT 0, " +
                    " triacMode INTEGER NOT NULL DEFAULT 0)");

            // This background pass only logs the current timer rows; it changes no data.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    List<TimerTable> timerTables = INSTANCE.timerDao().getAll();
                    for (TimerTable timerTable : timerTables) {
                        Log.d(TAG, "MIGRATION_3_4, " + timerTable.toString());
                    }
                }
            });
        }
    };

    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(final SupportSQLiteDatabase database) {
            // Existing groups take these defaults, e.g. brightness 50 and colour temperature 50,
            // and mode and cycleTime 0.
            database.execSQL("ALTER TABLE group_table ADD COLUMN brightness INTEGER NOT NULL DEFAULT 50");
            database.execSQL("ALTER TABLE group_table ADD COLUMN colorTemperature INTEGER NOT NULL DEFAULT 50");
            database.execSQL("ALTER TABLE group_table ADD COLUMN color INTEGER NOT NULL DEFAULT 4286611584");
            database.execSQL("ALTER TABLE group_table ADD COLUMN mode INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE group_table ADD COLUMN cycleTime INTEGER NOT NULL DEFAULT 0");
        }
    };

    static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(final SupportSQLiteDatabase database) {
            // All existing lights get 0 for the three new fields until the app writes real values.
            database.execSQL("ALTER TABLE light_table ADD COLUMN otaCode INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE light_table ADD COLUMN chipType INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE light_table ADD COLUMN shapeId INTEGER NOT NULL DEFAULT 0");
        }
    };

    static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(final SupportSQLiteDatabase database) {
            // Both date columns are nullable with no default, so existing lights get NULL for
            // joinDate and lastOnlineDate.
            String varcharLength = Integer.toString(19);
            database.execSQL("ALTER TABLE group_table ADD COLUMN ww INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE group_table ADD COLUMN cw INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE group_table ADD COLUMN motorX INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE group_table ADD COLUMN motorY INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE group_table ADD COLUMN motorZ INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE light_table ADD COLUMN joinDate Varchar(" + varcharLength + ")");
            database.execSQL("ALTER TABLE light_table ADD COLUMN lastOnlineDate Varchar(" + varcharLength + ")");
        }
    };

    static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(final SupportSQLiteDatabase database) {
            // Every existing group, light and member row starts at sort 0, so they share one order
            // value until the app renumbers them.
            database.execSQL("ALTER TABLE group_table ADD COLUMN sort INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE light_table ADD COLUMN sort INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE group_member ADD COLUMN sort INTEGER NOT NULL DEFAULT 0");
        }
    };

    // Uses double-checked locking: the outer null test skips the lock once the instance exists,
    // and the inner test stops a second thread that waited on the lock from building a second
    // database. The context is stored before the check, even when the instance already exists.
    public static BtLightDatabase getInstance(Context context) {
        mContext = context;
        if (INSTANCE == null) {
            synchronized (BtLightDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the database from holding on to the calling
                    // activity. build() does not open the file; migrations run on first access
                    // through a DAO.
                    INSTANCE =
                            Room.databaseBuilder(context.getApplicationContext(),
                                    BtLightDatabase.class, dbFileName)
                                    .addMigrations(MIGRATION_1_2)
                                    .addMigrations(MIGRATION_2_3)
                                    .addMigrations(MIGRATION_3_4)
                                    .addMigrations(MIGRATION_4_5)
                                    .addMigrations(MIGRATION_5_6)
                                    .addMigrations(MIGRATION_6_7)
                                    .addMigrations(MIGRATION_7_8)
                                    .build();
                }
            }
        }
        return INSTANCE;
    }

    private static void test() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("test", "timerTables.size()=" +
                        INSTANCE.timerDao().getAll().size());
            }
        });
    }

    private static String getAppDatapath() {
        try {
            PackageManager m = mContext.getPackageManager();
            String s = mContext.getPackageName();
            PackageInfo p = m.getPackageInfo(s, 0);
            return p.applicationInfo.dataDir;
        } catch (Exception e) {
            Log.d("getAppDatapath",e.toString());
            return "";
        }
    }

    private static void backupDb() {
        try {
            File databaseInputFile = mContext.getDatabasePath(dbFileName).getAbsoluteFile();
            InputStream inputStream = new FileInputStream(databaseInputFile);
            String backPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS) + "/" +
                            dbFileNameBack;

            OutputStream output = new FileOutputStream(backPath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            inputStream.close();
        } catch (Exception e) {
            Log.d("BackupDb", e.toString());
        }
    }

    private static void restoreDb() {
        try {
            String backPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) + "/" +
                    dbFileNameBack;
            File backFile = new File(backPath);
            InputStream inputStream = new FileInputStream(backFile);

            File databaseInputFile = mContext.getDatabasePath(dbFileName).getAbsoluteFile();
            OutputStream outputStream = new FileOutputStream(databaseInputFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            Log.d("BackupDb", e.toString());
        }
    }

    // Reads every timer and looks up schedule sets that share its name. It copies alarmIdStart
    // from the first match and updates the timer, all on the AsyncTask executor.
    private static void fillUpAlarmIdStart() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<TimerTable> timerTables = INSTANCE.timerDao().getAll();
                for (TimerTable table : timerTables) {
                    List<ScheduleSetTable> setTables = INSTANCE.scheduleSetDao().getByName(table.name);
                    // A timer whose name matches no schedule set keeps the 0 given by the column
                    // default.
                    if (setTables.size() > 0) {
                        table.alarmIdStart = setTables.get(0).alarmIdStart;
                        INSTANCE.timerDao().update(table);
                    }
                }
                Log.d("Test", "test");
            }
        });
    }
}
