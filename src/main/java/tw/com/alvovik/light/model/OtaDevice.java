package tw.com.alvovik.light.model;

import java.io.Serializable;

/**
 * The device remembered across an interrupted mesh OTA.
 */
public class OtaDevice implements Serializable {
    public String meshName;
    public String meshPwd;
    public String mac;
}
