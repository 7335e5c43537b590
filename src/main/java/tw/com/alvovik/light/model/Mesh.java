package tw.com.alvovik.light.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The current mesh's name and password, and the factory ones new devices come with.
 */
public class Mesh implements Serializable {
    public String name;
    public String password;
    public String factoryName;
    public String factoryPassword;
    public OtaDevice otaDevice;

    /**
     * True while a mesh OTA target is remembered.
     */
    public boolean isOtaProcessing() {
        return otaDevice != null && !TextUtils.isEmpty(otaDevice.mac);
    }
}
