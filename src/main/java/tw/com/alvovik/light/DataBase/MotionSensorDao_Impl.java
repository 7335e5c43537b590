/*
 * Implements the empty MotionSensorDao and keeps only the database reference passed to its
 * constructor.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.RoomDatabase;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MotionSensorDao_Impl implements MotionSensorDao {
  private final RoomDatabase __db;

  public MotionSensorDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
