package tw.com.alvovik.light.model;

import com.telink.bluetooth.light.ConnectionStatus;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import tw.com.alvovik.light.DataBase.LightTable;

/**
 * One mesh device. Fields mirror BltcGroup; type, status and the lists are never null.
 */
public class BltcLight implements Serializable, Cloneable {

    // Type codes from the rows of BltcLights.lightIconTable (WN198/WN196/WN196_Out: the "motion new" rows).
    public enum LightType {
        UNKNOWN(0), SC(1), CCT(2), RGB(3), RGBW(4), RGBWW(5), Dimmer(6), FIXTURE(10), Remote(12),
        Motion(13), Repeater(16), Relay(17), Relay_2port(18), Relay_4port(19), Switch(20), CO_TH(21),
        DL_CCT(23), Triac0_10V(24), Triac1_10V(26), RGBTW(27), Remote18Key(28), Adapter0_10V(29),
        Adapter0_10V_Microwave(30), Strip(31), WN198(32), WN196(34), WN196_Out(35), Switch1_4Key(38);

        private final int typeCode;

        LightType(int typeCode) {
            this.typeCode = typeCode;
        }

        public int getTypeCode() {
            return typeCode;
        }
    }

    // Board sub-types: the firmware's codes are not in the project, so these are distinct codes in initStypeMap order.
    public enum SType {
        UNKNOW(0), BM021(1), BM026_PA_OUTDOOR(2), BM026_NON_PA(3), GW_PA(4), GW_NON_PA(5), RC_BOARD_PA(6),
        RC_BOARD_NON_PA(7), E3_8266_BOARD(8), BM027_PA(9), BM027_NON_PA(10), BM020(11), BM023(12), BM025(13),
        BM026_PA(14), BM028_PA(15), BM028_NON_PA(16), BM032_NON_PA(17), BM035(18);

        private final int code;

        SType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public String name;
    public int meshAddress;
    public String macAddress;
    public LightType type = LightType.UNKNOWN;
    public SType sType;
    public ConnectionStatus status = ConnectionStatus.OFFLINE;
    public String fwVer;
    /** Negative until the firmware info has been read (CheckDeviceDataHelper fills it then). */
    public int otaCode = -1;
    public int chipType;
    public int shapeId;
    public int sort;

    public int color = BltcGroup.DEFAULT_COLOR;
    public int brightness = BltcGroup.DEFAULT_BRIGHTNESS;
    public int colorTemperature = BltcGroup.DEFAULT_COLO_TEMPERATURE;
    public int cycleTime = 0;
    public int ww = 0;
    public int cw = 100;
    public int motorX = 0;
    public byte mode = 1;
    /**
     * 9 to 11 mean a motor light.
     */
    public byte workingMode;
    public int mTriacMode;
    public boolean isDimmerLow;

    /**
     * Addresses of the groups this light belongs to.
     */
    public ArrayList<Integer> groupTable = new ArrayList<>();
    public ArrayList<BltcScheduleSet> scheduleSets = new ArrayList<>();
    public ArrayList<BltcAppScene> appScenes = new ArrayList<>();
    public ArrayList<BltcScene> scenes = new ArrayList<>();

    private Date joinDate;
    private Date lastOnlineDate;

    public BltcLight() {
    }

    /**
     * Reverses LightTable.updateTable. The child lists are filled by the caller.
     */
    public BltcLight(LightTable t) {
        type = BltcLights.getInstance().getLightType(t.type);
        name = t.name;
        meshAddress = t.meshAddress;
        macAddress = t.macAddress;
        otaCode = t.otaCode;
        chipType = t.chipType;
        shapeId = t.shapeId;
        sort = t.sort;
        joinDate = parseDate(t.joinDate);
        lastOnlineDate = parseDate(t.lastOnlineDate);
    }

    /**
     * Shallow copy, like BltcGroup.clone: the lists are shared.
     */
    @Override
    protected BltcLight clone() throws CloneNotSupportedException {
        return (BltcLight) super.clone();
    }

    /**
     * Takes the values of a status query reply.
     */
    public void updateStatus(int color, int colorTemperature, int cycleTime, byte mode, int brightness, byte workingMode) {
        this.color = color;
        this.colorTemperature = colorTemperature;
        this.cycleTime = cycleTime;
        this.mode = mode;
        this.brightness = brightness;
        this.workingMode = workingMode;
    }

    public boolean isSupportMotor() {
        return workingMode >= 9 && workingMode <= 11;
    }

    public void updateJoinDate() {
        joinDate = new Date();
    }

    public void updateLastOnlineDate() {
        lastOnlineDate = new Date();
    }

    /**
     * Null when the light was never joined.
     */
    public Date getJoinDate() {
        return joinDate;
    }

    public String getJoinDateString() {
        return formatDate(joinDate);
    }

    public String getLastOnlineDateString() {
        return formatDate(lastOnlineDate);
    }

    private static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    private static Date parseDate(String s) {
        if (s == null) return null;
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
