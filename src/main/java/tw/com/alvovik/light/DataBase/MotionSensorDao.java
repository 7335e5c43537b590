/*
 * Declares the Room data-access interface for motion sensors, with no query methods.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Dao;

@Dao
public interface MotionSensorDao {
}
