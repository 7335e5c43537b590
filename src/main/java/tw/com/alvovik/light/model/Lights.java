package tw.com.alvovik.light.model;

/**
 * Devices seen on the current mesh. A single instance is created on the first getInstance call.
 */
public class Lights extends DataStorageImpl<BltcLight> {

    private static Lights mThis = null;

    private Lights() {

    }

    public static Lights getInstance() {
        if(mThis == null) {
            mThis = new Lights();
        }
        return mThis;
    }
}
