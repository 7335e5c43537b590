/*
 * Holds a database handle and a log tag for motion sensor persistence, with no operations that use
 * them.
 */
package tw.com.alvovik.light.DataBase;

public class MotionSensorHelper {
    private String TAG = this.getClass().getSimpleName();
    private BtLightDatabase btLightDatabase;

    public MotionSensorHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }
}
