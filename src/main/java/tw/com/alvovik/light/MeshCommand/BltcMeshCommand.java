/*
 * Builds command packets for a mesh of lights, sensors and remotes, and turns the devices' replies
 * back into listener callbacks. Most outgoing methods fill a small byte array, often starting with
 * a sub-code, and pass it with an opcode and a target address to sendCommand, which hands it to
 * TelinkLightService without waiting for any answer. Replies arrive later through performed, which
 * the constructor registers for several event types. performed routes each event by type and then
 * by its leading bytes to a parse method that checks the length, decodes the fields and calls the
 * matching listener list or single-slot callback. One shared instance comes from getInstance, and
 * its listener lists and callbacks are the state that links the request side to the reply side, so
 * a listener has to be in place before the reply it waits for is dispatched.
 */
package tw.com.alvovik.light.MeshCommand;

import android.util.Log;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.GetAlarmNotificationParser;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.bluetooth.light.Opcode;
import com.telink.util.Arrays;
import com.telink.util.Event;
import com.telink.util.EventListener;
import com.telink.util.Strings;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcAdapterMicrowave;
import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.BltcWNSensor;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * Implements EventListener<String> so the application can deliver notification events to
 * performed; the instance unregisters itself only in finalize.
 */
public class BltcMeshCommand implements EventListener<String> {

    /**
     * ALARM_OP_* values go in byte 0 of the alarm parameters sent with opcode 0xE5 and select add,
     * delete, change, enable or disable for the alarm id in byte 1.
     */
    public static final byte ALARM_OP_ADD = 0;
    public static final byte ALARM_OP_DEL = 1;
    public static final byte ALARM_OP_CHANGE = 2;
    public static final byte ALARM_OP_ENABLE = 3;
    public static final byte ALARM_OP_DISABLE = 4;
    /**
     * Action codes for an alarm. getAlarmCmdByte keeps the action in the low bits and sets 0x10
     * and 0x80 above it, and these values (0 to 2) stay clear of those two flag bits.
     */
    public static final byte ALARM_ACTION_OFF = 0;
    public static final byte ALARM_ACTION_ON = 0x1;
    public static final byte ALARM_ACTION_SCENE = 0x2;

    /**
     * Declared as a byte, not an int, because userAllResponseParser switches on the signed byte
     * params[0], and a case label there must fit in -128 to 127; the int 0x87 (135) would not
     * compile as a label.
     */
    public static final byte USER_ALL_RESPONSE_MESH_PAIR_START = (byte) 0x87;

    /**
     * Strip channel-mode codes. STRIP_MODE lists them by channel count, so index i holds the code
     * for i + 1 channels; STRIP_MODE[2] is 0x0C for three channels. geTriacModeName labels codes
     * 1, 2 and 5 with both the strip and the triac names because the values coincide.
     */
    public static final byte STRIP_1CH = 0x01;
    public static final byte STRIP_2CH = 0x02;
    public static final byte STRIP_3CH = 0x0C;
    public static final byte STRIP_4CH = 0x05;
    public static final byte STRIP_5CH = 0x0D;
    public static final byte[] STRIP_MODE = {STRIP_1CH, STRIP_2CH, STRIP_3CH, STRIP_4CH, STRIP_5CH};

    /**
     * TRIAC_GET_MODE (0) is what getTriacMode passes to TriacSetModeRunnable; the other values are
     * written into the mode byte of setTriacMode and sendFireBeeWorkingMode.
     */
    public static final byte TRIAC_GET_MODE = 0x00;
    public static final byte TRIAC_MODE_BR = 0x01;
    public static final byte TRIAC_MODE_CT = 0x02;
    public static final byte TRIAC_MODE_RGBW = 0x05;
    public static final byte TRIAC_MODE_CT_INDEPENDENCE = 0x06;

    /**
     * Values of byte 0 in a USER_ALL_NOTIFY payload that userAllResponseParser dispatches on.
     * Several are one above the sub-code a request sends with opcode 0xEA; getMac sends 0x01 and
     * MAC replies carry 2.
     */
    public static final int USER_ALL_RESPONSE_GET_DEVICE_ID = 8;
    public static final int USER_ALL_RESPONSE_MAC = 2;
    public static final int USER_ALL_RESPONSE_GET_CYCLE_PATTERN = 17;

    public static final int USER_ALL_RESPONSE_SET_DEVICE_ID = 10;

    public static final int USER_ALL_RESPONSE_GET_MESH_INFO = 4;
    public static final int USER_ALL_RESPONSE_SET_MESH_INFO = 6;

    public static final int USER_ALL_RESPONSE_SET_TRIAC_MODE = 125;
    /**
     * Get-table codes 29 to 37 and set-table codes 51 to 59 step by two, one per light id table 1
     * to 5. lightId_SetTable sends 50 + 2 * tableNo for a zero-based tableNo, so codes 50 to 58,
     * each one below the matching set code here.
     */
    public static final int USER_ALL_RESPONSE_GET_ID_TABLE_1 = 29;
    public static final int USER_ALL_RESPONSE_GET_ID_TABLE_2 = 31;
    public static final int USER_ALL_RESPONSE_GET_ID_TABLE_3 = 33;
    public static final int USER_ALL_RESPONSE_GET_ID_TABLE_4 = 35;
    public static final int USER_ALL_RESPONSE_GET_ID_TABLE_5 = 37;
    public static final int USER_ALL_RESPONSE_SET_ID_TABLE_1 = 51;
    public static final int USER_ALL_RESPONSE_SET_ID_TABLE_2 = 53;
    public static final int USER_ALL_RESPONSE_SET_ID_TABLE_3 = 55;
    public static final int USER_ALL_RESPONSE_SET_ID_TABLE_4 = 57;
    public static final int USER_ALL_RESPONSE_SET_ID_TABLE_5 = 59;

    public static final int USER_ALL_RESPONSE_SET_GROUP_ID_TABLE = 61;
    public static final int USER_ALL_RESPONSE_GET_GROUP_ID_TABLE = 39;

    /**
     * timerId_SetTable sends 78 + 2 * tableNo, so tables 0 to 2 go out as 78, 80 and 82, each one
     * below the set codes 79, 81 and 83 declared here.
     */
    public static final int USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_1 = 72;
    public static final int USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_2 = 74;
    public static final int USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_3 = 76;
    public static final int USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_1 = 79;
    public static final int USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_2 = 81;
    public static final int USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_3 = 83;

    public static final int USER_ALL_RESPONSE_GET_SYNC_TABLE_SNO = 85;

    /**
     * Map table reply codes. scene_GetMapTable sends 0x58 (88) and scene_GetMapTable1 0x5C (92);
     * alarmGetMapTable sends 0x5A (90) and alarmGetMapTable1 0x5E (94); each request sub-code is
     * one below its reply code here.
     */
    public static final int USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE = 89;
    public static final int USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_1 = 93;
    public static final int USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_2 = 97;
    public static final int USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE = 91;
    public static final int USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_1 = 95;
    public static final int USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_2 = 99;

    /**
     * getRelayConfig sends sub-code 0x16 (22) and setRelayConfig 0x18 (24), one below these two
     * reply codes.
     */
    public static final int USER_ALL_RESPONSE_GET_RELAY_CONFIG = 23;
    public static final int USER_ALL_RESPONSE_SET_RELAY_CONFIG_RESPONSE = 25;


    public static final int USER_ALL_RESPONSE_SET_CYCLE_PATTERN = 19;

    public static final int USER_ALL_RESPONSE_MOTION = 244;

    /**
     * Event type string made up by this class; the constructor ties it to opcode
     * BLE_GATT_OP_CTRL_DB, and performed matches it like the library's own event names.
     */
    public static final String QUERY_STATUS_NOTIFY = "tw.com.alvovik.BT_Light.MeshCommand.BltcMeshCommand.QUERY_STATUS_NOTIFY";

    /**
     * Light ids per id table. Seven bitmap bytes give 56 bits, so ids 1 to 56 fall in table 1, 57
     * to 112 in table 2, and so on up to table 5, which covers 225 to 255.
     */
    private static final int LIGHT_ID_TABLE_RANGE = 56;

    /**
     * showFlashLight sets bit 0x80 of its count byte only for SHOW_MODE_STEP; any other mode
     * value, this one included, leaves that bit clear.
     */
    public static final int SHOW_MODE_DIRECT = 0;

    public static final int SHOW_MODE_STEP = 1;

    /**
     * Target address that setAllOn uses to reach every device; stopMeshOTACommand sends to the
     * same value written as a literal.
     */
    public static final int ADDRESS_ALL_DEVICE = 0xFFFF;

    /**
     * Per-key function codes for remote keys. remoteKeyGenerateFunctionsParams keeps only the low
     * byte of each entry, which all these values fit.
     */
    public static final int REMOTE_KEY_FUNC_OFF = 0x00;
    public static final int REMOTE_KEY_FUNC_ON = 0x01;
    public static final int REMOTE_KEY_FUNC_ON_OFF = 0x02;
    public static final int REMOTE_KEY_FUNC_SCENE_ON = 0x03;
    public static final int REMOTE_KEY_FUNC_SCENE_ON_OFF = 0x04;

    /**
     * Motion reply sub-codes. parseMotionResponse switches on literals, where 0x0C, 0x10 and 0xFF
     * equal RESPONSE_MOTION_ALARM, RESPONSE_MOTION_MCU_VERSION and RESPONSE_MOTION_CONFIG_COMMIT.
     */
    public static final int RESPONSE_MOTION_PARAMS1 = 1;
    public static final int RESPONSE_MOTION_PARAMS2 = 2;
    public static final int RESPONSE_MOTION_ALARM = 12;
    public static final int RESPONSE_MOTION_CONFIG_COMMIT = 255;
    public static final int RESPONSE_MOTION_MCU_VERSION = 16;

    private static final String TAG = "MeshCommand";

    /**
     * Lazily built shared instance. volatile lets the unlocked first null check in getInstance see
     * a fully constructed object once another thread has published it.
     */
    private static volatile BltcMeshCommand bltcMeshCommand = null;

    /**
     * Byte 0 of scene parameters sent with opcode 0xEE: scene_Add writes 1 before the scene bytes,
     * scene_Remove writes 0 before the scene id.
     */
    private static final byte SCENE_OP_DEL = 0x00;
    private static final byte SCENE_OP_ADD = 0x01;

    /**
     * Double-checked locking: the second null test inside the class lock stops two threads that
     * both saw null from each building an instance. Each instance built, here or through the
     * public constructor, registers itself for the same events.
     */
    public static BltcMeshCommand getInstance() {
        if (bltcMeshCommand == null) {
            synchronized (BltcMeshCommand.class) {
                if (bltcMeshCommand == null) {
                    bltcMeshCommand = new BltcMeshCommand();
                }
            }
        }
        return bltcMeshCommand;
    }


    /**
     * Listener lists are plain ArrayLists. Most add and remove methods lock on the list itself,
     * and most dispatch loops walk the list from the last index down to 0.
     */
    private ArrayList<DeviceTimeResponseListener> deviceTimeResponseListeners = new ArrayList<>();

    private ArrayList<AlarmReceiveListener> alarmReceiveListeners = new ArrayList<>();

    private ArrayList<AlarmReceiveMapTableListener> alarmReceiveMapTableListeners = new ArrayList<>();


    private ArrayList<ReceiveGroupAddressListener> receiveGroupAddressListeners = new ArrayList<>();


    private ArrayList<SetDeviceIdListener> mSetDeviceIdListeners = new ArrayList<>();

    /**
     * Single-slot callbacks such as this one, getPatternCallback, snoReceiveCallBack,
     * lightId_SetTableCallback, groupId_SetTableCallback and meshPairStartResponseCallback hold
     * only the latest registration; a reply goes to whichever is stored when it is parsed.
     */
    private GetMeshCallback getMeshCallback = null;

    private ArrayList<GetMacListener> getMacListeners = new ArrayList<>();

    private ArrayList<FwVerListener> fwVerListeners = new ArrayList<>();

    /**
     * Light id bitmap assembled from get-table replies: tables 1 to 4 write seven bytes each at
     * offset (tableNo - 1) * 7, and table 5 writes four bytes at offset 28, which fills all 32
     * bytes.
     */
    private byte[] lightId_Tables = new byte[32];
    private GroupId_SetTableCallback groupId_SetTableCallback;
    private byte[] groupId_Tables = new byte[2];

    private ArrayList<Scene_GetSceneListener> scene_getSceneListeners = new ArrayList<>();
    private ArrayList<ReceiveSceneMapListener> receivceSceneMapListaners = new ArrayList<>();

    private ArrayList<QueryStatusListener> mQueryStatusListeners = new ArrayList<>();

    private ArrayList<TriacModeListener> mTriacModeListeners = new ArrayList<>();

    private ArrayList<RelayConfigListener> mRelayConfigListeners = new ArrayList<>();

    private ArrayList<OnlineStatusListener> mOnlineStatusListeners = new ArrayList<>();

    private ArrayList<OtaStateListener> mOtaStateListeners = new ArrayList<>();

    private ArrayList<MotionListener> motionListeners = new ArrayList<>();

    private final ArrayList<MMWavePH13Listener> mmWavePH13Listeners = new ArrayList<>();

    private final ArrayList<FirebeeRemoteKeyListener> firebeeRemoteKeyListeners = new ArrayList<>();

    private ArrayList<RemoteKeyListener> remoteKeyListeners = new ArrayList<>();

    private ArrayList<MeshPairBroadcastListener> mBroadcastListeners = new ArrayList<>();

    private ArrayList<AdapterMotionListener> adapterMotionListeners = new ArrayList<>();

    public BltcMeshCommand() {

        // Registers for every event type that performed handles; the replies to the commands built
        // in this class arrive through these types.
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_TIME", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.USER_ALL_NOTIFY", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.USER_ALL_NOTIFY_EXPAND", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);


        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_SCENE", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_GROUP", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_ALARM", this);


        // Ties opcode BLE_GATT_OP_CTRL_DB to the custom QUERY_STATUS_NOTIFY type so performed can
        // recognise those notifications; queryStatus is the request side and sends
        // BLE_GATT_OP_CTRL_DA.
        NotificationEvent.register(Opcode.BLE_GATT_OP_CTRL_DB, QUERY_STATUS_NOTIFY);
        TelinkLightApplication.getApp().addEventListener(QUERY_STATUS_NOTIFY, this);

        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);

    }

    /**
     * SetTrue:打开所有灯
     * OFF：关闭所有灯
     */
    public void setAllOn(boolean on) {
        // Broadcasts to ADDRESS_ALL_DEVICE through the three-argument overload with a delay of 0.
        setOn(ADDRESS_ALL_DEVICE, on, 0);
    }

    /**
     * 打开或关闭指定的灯
     */
    public void setOn(int meshAddress, boolean on) {
        setOn(meshAddress, on, 0);
    }

    /**
     * 打开或关闭指定的灯
     */
    public void setOn(int meshAddress, boolean on, int delay) {
        // Three parameter bytes: byte 0 is 1 for on and 0 for off, and bytes 1 and 2 stay zero.
        byte[] params = new byte[3];
        if (on) {
            params[0] = 0x01;
        } else {
            params[0] = 0x00;
        }
        sendCommand((byte) 0xD0, meshAddress, params);
    }

    /**
     * 建立单灯和群组的连接关系
     */
    public boolean addGroup(int meshAddress, int groupAddress) {
        // Only device addresses 1 to 255 and group addresses 0x8000 to 0xFFFE are accepted;
        // anything else returns false without sending. 0xFFFF, the all-device address, lies
        // outside the group range.
        if (meshAddress < 1 || meshAddress > 255 ||
                groupAddress < 0x8000 || groupAddress > 0xFFFE) {
            return false;
        } else {
            // Byte 0 is 1 to add, where delGroup sends 0; the group address follows low byte
            // first, so 0x8003 goes out as 0x03, 0x80.
            sendCommand((byte) 0xD7, meshAddress, new byte[]{0x01, (byte) (groupAddress & 0xFF), (byte) (groupAddress >> 8)});
            return true;
        }
    }

    /**
     * 删除单灯与群组之间的连接关系
     */
    public boolean delGroup(int meshAddress, int groupAddress) {
        if (meshAddress < 1 || meshAddress > 255 ||
                groupAddress < 0x8000 || groupAddress > 0xFFFE) {
            return false;
        } else {
            sendCommand((byte) 0xD7, meshAddress, new byte[]{0x00, (byte) (groupAddress & 0xFF), (byte) (groupAddress >> 8)});
            return true;
        }
    }


    public boolean getG8(int meshAddress) {
        // Same 1 to 255 device check as addGroup; the return value tells only whether the command
        // was sent, not whether the device answered.
        if (meshAddress < 1 || meshAddress > 255) {
            return false;
        } else {
            sendCommand((byte) 0xDD, meshAddress, new byte[]{});
            return true;
        }
    }



    /**
     * 设定灯的亮度
     */
    public void setBrightness(int meshAddress, int brightness) {
        // Only the low eight bits of brightness are sent, so 256 goes out as 0.
        byte[] cmd = new byte[]{(byte) brightness};
        sendCommand((byte) 0xD2, meshAddress, cmd);
    }

    /**
     * 设定灯的CCT参数
     */
    public void setColorTemperature(int meshAddress, int colorTemperature) {
        // Sub-code 0x05 and the low byte of colorTemperature under opcode 0xE2, sent straight
        // through TelinkLightService rather than sendCommand, which ends in the same call.
        byte[] cmd = new byte[2];
        cmd[0] = 0x05;
        cmd [1] = (byte)colorTemperature;
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xE2, meshAddress, cmd);
    }

    /**
     * 设定RGB 的顏色
     */
    public void setColor(int meshAddress, int color) {
        // Sub-code 0x04 then red, green and blue taken from bits 23-16, 15-8 and 7-0 of color;
        // 0xFF8000 sends 04 FF 80 00, and any alpha byte above bit 23 is dropped.
        byte[] cmd = new byte[]{0x04, (byte) (color >> 16), (byte) (color >> 8), (byte) color};
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xE2, meshAddress, cmd);
    }


    /**
     * 从mesh中移除一个灯
     */
    public void kickOut(int meshAddress) {
        Log.d(TAG, "kickOut, meshAddress=" + meshAddress);
        // Three zero bytes, the same packet newKickOut builds for a delay of 0 with isFlash true.
        byte[] cmd = new byte[3];
        sendCommand((byte) 0xE3, meshAddress, cmd);
    }


    /**
     * Byte 1 carries only the low byte of the delay, so 300 goes out as 44; byte 2 is 0 when
     * isFlash is true and 1 otherwise.
     */
    public void newKickOut(int meshAddr, int delayScenods, boolean isFlash) {
        byte[] cmd = new byte[3];
        cmd[0] = 0;
        cmd[1] = (byte) (delayScenods & 0xFF);
        if (isFlash == true) {
            cmd[2] = 0;
        } else {
            cmd[2] = 1;
        }
        sendCommand((byte) 0xE3, meshAddr, cmd);
    }


    /**
     * A schedule set is two device alarms: the start alarm under alarmIdStart and the stop alarm
     * under alarmIdStop, sent as two separate 0xE5 commands, start first.
     */
    public void alarmAdd(int meshAddress, BltcScheduleSet scheduleSet) {

        byte[] params;
        {
            params = getAlarmStartParams(ALARM_OP_ADD, scheduleSet);
            alarmAdd(meshAddress, params);
            BltcDebug.DbgLog(TAG, "alarmAdd, send start,params=" + Arrays.bytesToHexString(params, ":"));
        }
        {
            params = getAlarmStopParams(ALARM_OP_ADD, scheduleSet);
            alarmAdd(meshAddress, params);
            BltcDebug.DbgLog(TAG, "alarmAdd, send stop,params=" + Arrays.bytesToHexString(params, ":"));
        }
    }


    /**
     * Sends prepared alarm parameters unchanged, so the op code already in byte 0 decides whether
     * the device adds, changes or deletes.
     */
    public void alarmAdd(int meshAddress,byte[] params){
        sendCommand((byte) 0xE5, meshAddress, params);
    }

    /**
     * 新增一组排程，可以是 Start 也可以使 Stop
     */
    public byte[] getAlarmStartParams(Byte alarmOp, BltcScheduleSet scheduleSet) {
        // Nine-byte alarm layout shared by every alarm builder here: op, alarm id, command byte,
        // month (0 in week mode), day or week bitmap, hour, minute, second, scene id. Each number
        // keeps only its low eight bits.
        byte[] params = new byte[9];
        params[0] = alarmOp;
        params[1] = (byte) (scheduleSet.alarmIdStart & 0xFF);
        params[2] = getAlarmCmdByte((byte) scheduleSet.startAction, scheduleSet);
        if (scheduleSet.isWeekMode) {
            params[3] = 0;
            params[4] = getAlarmWeekRepeat(scheduleSet.weekSelectStart);
        } else {
            // Adds one to the stored month, as setTime does with Calendar.MONTH, so a month field
            // of 0 goes out as 1; in week mode byte 3 is 0 and byte 4 carries the week bitmap
            // instead of the day.
            params[3] = (byte) ((scheduleSet.startMonth + 1) & 0xFF);
            params[4] = (byte) scheduleSet.startDay;
        }
        params[5] = (byte) scheduleSet.startHour;
        params[6] = (byte) scheduleSet.startMinute;
        params[7] = (byte) scheduleSet.startSecond;
        params[8] = (byte) scheduleSet.startSceneId;
        BltcDebug.DbgLog(TAG,"getAlarmStartParams,scheduleSet.startAction=" + scheduleSet.startAction);
        return params;
    }


    /**
     * Builds the layout from a BltcAlarmInfo, then overwrites byte 7, which getAlarmParams filled
     * with the seconds, with 1; getStopAlarmParams writes 0 there instead.
     */
    public byte[] getStartAlarmParams(Byte alarmOp, BltcAlarmInfo alarmInfo) {
        byte[] params = getAlarmParams(alarmOp,alarmInfo);
        params[7] = 1;
        return params;
    }

    public byte[] getStopAlarmParams(Byte alarmOp, BltcAlarmInfo alarmInfo){
        byte[] params = getAlarmParams(alarmOp,alarmInfo);
        params[7] = 0;
        return params;
    }

    /**
     * Same nine-byte layout as getAlarmStartParams, read through BltcAlarmInfo getters, with hour,
     * minute and second masked to their low byte.
     */
    private byte[] getAlarmParams(Byte alarmOp, BltcAlarmInfo alarmInfo) {
        byte[] params = new byte[9];
        params[0] = alarmOp;
        params[1] = (byte)(alarmInfo.id & 0xFF);
        params[2] = getAlarmCmdByte(alarmInfo);
        if(alarmInfo.isWeekMode()){
            params[3] = 0;
            params[4] = getAlarmWeekRepeat(alarmInfo.getWeekSelected());
        } else {
            params[3] = (byte)((alarmInfo.getMonth() + 1) & 0xFF);
            params[4] = (byte)(alarmInfo.getDay() & 0xFF);
        }
        params[5] = (byte)(alarmInfo.getHour() & 0xFF);
        params[6] = (byte)(alarmInfo.getMinute() & 0xFF);
        params[7] = (byte)(alarmInfo.getScenod() & 0xFF);
        params[8] = (byte)alarmInfo.sceneId;

        return params;
    }

    /**
     * 新增一组排程，可以是 Start 也可以使 Stop
     */
    public byte[] getAlarmStopParams(Byte alarmOp, BltcScheduleSet scheduleSet) {
        // Mirror of getAlarmStartParams using the stop fields and alarmIdStop. isWeekMode and
        // enable are single fields of the set, so the start and stop alarms always share week or
        // date mode and the enabled flag.
        byte[] params = new byte[9];
        params[0] = alarmOp;
        params[1] = (byte) (scheduleSet.alarmIdStop & 0xFF);

        params[2] = getAlarmCmdByte((byte) scheduleSet.stopAction, scheduleSet);
        if (scheduleSet.isWeekMode) {
            params[3] = 0;
            params[4] = getAlarmWeekRepeat(scheduleSet.weekSelectStop);

        } else {
            params[3] = (byte) ((scheduleSet.stopMonth + 1) & 0xFF);
            params[4] = (byte) scheduleSet.stopDay;

        }
        params[5] = (byte) scheduleSet.stopHour;
        params[6] = (byte) scheduleSet.stopMinute;
        params[7] = (byte) scheduleSet.stopSecond;
        params[8] = (byte) scheduleSet.stopSceneId;


        return params;
    }

    /**
     * Command byte: action value in the low bits, 0x10 in week mode, 0x80 when enabled. Action 1,
     * week mode and enabled give 0x91.
     */
    private byte getAlarmCmdByte(BltcAlarmInfo alarmInfo){
        byte cmdByte;
        int actionValue = alarmInfo.action.getValue();
        cmdByte = (byte)(actionValue & 0xFF);
        if(alarmInfo.isWeekMode()){
            cmdByte |= 0x10;
        }
        if (alarmInfo.enable) {
            cmdByte |= 0x80;
        }
        return cmdByte;
    }

    /**
     * Same flag rule as the BltcAlarmInfo overload, but the action is passed in so the start and
     * stop alarms of one set can carry different actions; action 2 in date mode while disabled
     * gives 0x02.
     */
    private byte getAlarmCmdByte(byte alarmAction, BltcScheduleSet scheduleSet) {
        byte cmdByte = alarmAction;
        if (scheduleSet.isWeekMode) {
            cmdByte |= 0x10;
        }

        if (scheduleSet.enable) {
            cmdByte |= 0x80;
        }

        return cmdByte;
    }

    /**
     * Sets bit i for each true entry i, so {true, false, true} gives 0x05. Bits for entries from
     * index 8 on are lost when the int result is narrowed back to a byte.
     */
    private byte getAlarmWeekRepeat(boolean[] weekSelect) {
        byte weekRepeat = 0;
        for (int i = 0; i < weekSelect.length; i++) {
            if (weekSelect[i]) {
                weekRepeat |= (1 << i);
            }
        }
        return weekRepeat;
    }


    /**
     * 打开或是关闭排程
     */
    public void alarmSetEnable(int meshAddress, boolean enable, BltcScheduleSet scheduleSet) {
        // Eight bytes with only the op in byte 0 and the alarm id in byte 1; the rest stay zero.
        // The start id is sent first, then the stop id, so both alarms of the set switch together.
        byte[] params = new byte[8];
        java.util.Arrays.fill(params, (byte) 0);
        if (enable == true) {
            params[0] = ALARM_OP_ENABLE;
        } else {
            params[0] = ALARM_OP_DISABLE;
        }
        {
            params[1] = (byte) (scheduleSet.alarmIdStart & 0xFF);
            sendCommand((byte) 0xE5, meshAddress, params);
        }
        {
            params[1] = (byte) (scheduleSet.alarmIdStop & 0xFF);
            sendCommand((byte) 0xE5, meshAddress, params);
        }
    }

    /**
     * 修改排程
     */
    public void alarmChange(int meshAddress, BltcScheduleSet scheduleSet) {
        // Re-sends both full alarm records under ALARM_OP_CHANGE with the set's existing alarm
        // ids, so a change never allocates new ids.
        byte[] params;
        {
            params = getAlarmStartParams(ALARM_OP_CHANGE, scheduleSet);
            sendCommand((byte) 0xE5, meshAddress, params);
            BltcDebug.DbgLog(TAG, "alarmChange, send start,params=" + Arrays.bytesToHexString(params, ":"));
        }
        {
            params = getAlarmStopParams(ALARM_OP_CHANGE, scheduleSet);
            sendCommand((byte) 0xE5, meshAddress, params);
            BltcDebug.DbgLog(TAG, "alarmChange, send stop,params=" + Arrays.bytesToHexString(params, ":"));
        }
    }

    /**
     * 抹除排程
     */
    public void alarmRemove(int meshAddress, BltcScheduleSet scheduleSet) {
        // Deletes the start alarm and then the stop alarm of the set, one 0xE5 command each.
        alarmRemove(meshAddress, scheduleSet.alarmIdStart);
        alarmRemove(meshAddress, scheduleSet.alarmIdStop);
    }

    /**
     * A delete needs only op and id; the id is cut to its low byte, so 257 would address alarm 1.
     */
    public void alarmRemove(int meshAddress, int alarmId) {
        byte[] params = new byte[8];
        java.util.Arrays.fill(params, (byte) 0);
        params[0] = ALARM_OP_DEL;
        params[1] = (byte) (alarmId & 0xFF);
        sendCommand((byte) 0xE5, meshAddress, params);
    }


    /**
     * Debug text only; it calls toString on action, type and status, so a null in any of them
     * throws NullPointerException.
     */
    public String alarmInfoToString(GetAlarmNotificationParser.AlarmInfo alarmInfo) {
        StringBuilder str = new StringBuilder();
        str.append("Alarm,");
        str.append("Id=" + alarmInfo.index);
        str.append(",action=" + alarmInfo.action.toString());
        str.append(",type=" + alarmInfo.type.toString());
        str.append(",status=" + alarmInfo.status.toString());
        str.append(",month=" + alarmInfo.getMonth());
        return str.toString();
    }

    public interface AlarmReceiveListener {
        void onReceive(BltcAlarmInfo alarmInfo, int deviceAddr);
    }

    /**
     * Decodes the EVENT_GET_ALARM payload through BltcAlarmInfo.update and hands the same object
     * to every listener, so a listener that changes it changes what the listeners told after it
     * see.
     */
    public void alarmReceive(byte[] params, int deviceAddr) {
        BltcAlarmInfo alarmInfo = new BltcAlarmInfo();
        alarmInfo.update(params);
        BltcDebug.DbgLog(TAG, "alarmReceive, params=" + Arrays.bytesToHexString(params, ":") +
                ", alarmInfo," + alarmInfo.getDetailString());

        for (int i = alarmReceiveListeners.size() - 1; i >= 0; i--) {
            // A listener may remove others while it is told; those are skipped.
            if (i >= alarmReceiveListeners.size()) continue;
            AlarmReceiveListener listener = alarmReceiveListeners.get(i);
            if (listener != null) {
                listener.onReceive(alarmInfo, deviceAddr);
            }
        }
    }

    /**
     * Duplicates are not filtered, unlike most add methods here, so a listener added twice hears
     * each alarm twice.
     */
    public void alarmReceiveListenerAdd(AlarmReceiveListener listener) {
        synchronized (alarmReceiveListeners) {
            alarmReceiveListeners.add(listener);
        }
    }

    public void alarmReceiveListenerRemove(AlarmReceiveListener listener) {
        synchronized (alarmReceiveListeners) {
            alarmReceiveListeners.remove(listener);
        }
    }

    public void alarmGetMapTable(int meshAddr) {
        // Asks with sub-code 0x5A; map replies with code 91 reach alarmReceiveMapTable, which
        // counts ids from 1.
        sendCommand((byte) 0xEA, meshAddr,new byte[]{0x0A, 0x5A});
    }

    public void alarmGetMapTable1(int meshAddr) {
        // Sub-code 0x5E; map replies with code 95 are decoded with ids counted from 73.
        sendCommand((byte) 0xEA, meshAddr,new byte[]{0x0A, 0x5E});
    }

    public void alarmGetMapTable2(int meshAddr) {
        sendCommand((byte) 0xEA, meshAddr,new byte[]{});
    }

    public interface AlarmReceiveMapTableListener {
        void receiveAlarmIds(byte alarmMapCode, List<Integer> alarmIds);
    }

    public void alarmReceiveMapTableListenerAdd(AlarmReceiveMapTableListener listener){
        alarmReceiveMapTableListeners.add(listener);
    }

    public void alarmReceiveMapTableListenerRemove(AlarmReceiveMapTableListener listener){
        alarmReceiveMapTableListeners.remove(listener);
    }

    /**
     * Turns the alarm bitmap that follows the reply code into alarm ids. The reply code picks the
     * first id, 1, 73 or 137, that BltcUtil.bitMapToIntList counts from, and any other code falls
     * back to 1. Listeners get the code along with the list so they can tell which part of the id
     * range it covers.
     */
    private void alarmReceiveMapTable(byte alarmMapCode, byte[] maps){
        final int NORMAL_START = 1;
        final int GROUP_START = 73;
        final int TARGET_START = 137;
        int basis = NORMAL_START;
        switch (alarmMapCode) {
            case USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE:
                basis = NORMAL_START;
                break;

            case USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_1:
                basis = GROUP_START;
                break;

            case USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_2:
                basis = TARGET_START;
                break;
        }
        ArrayList<Integer> alarmIds = BltcUtil.bitMapToIntList(maps, basis);
        for(int i = alarmReceiveMapTableListeners.size() - 1; i >=0 ; i--){
            if (i >= alarmReceiveMapTableListeners.size()) continue; // left from the AsyncTask thread meanwhile
            AlarmReceiveMapTableListener listener = alarmReceiveMapTableListeners.get(i);
            if(listener != null){
                listener.receiveAlarmIds(alarmMapCode,alarmIds);
            }
        }

        BltcDebug.DbgLog(TAG, "receive alarm map table, result=" + BltcUtil.intListToString(alarmIds));

    }

    /**
     * Opcode 0xE6 with 0x0A and the alarm id's low byte; alarm records delivered as
     * EVENT_GET_ALARM go through alarmReceive.
     */
    public void alarmGet(int meshAddress, int alarmId) {
        byte[] params = new byte[2];
        params[0] = 0x0A;
        params[1] = (byte) (alarmId & 0xFF);
        sendCommand((byte) 0xE6, meshAddress, params);
    }


    /**
     * 设定灯的时间
     */
    public void setTime(int meshAddr, boolean enableFlash) {
        // Eight bytes from the phone's current local time: year low byte then high byte, month 1
        // to 12, day, hour 0 to 23, minute, second, then a flag that is 1 when enableFlash is
        // false and 0 when it is true.
        Calendar cal = Calendar.getInstance();

        byte[] cmd = new byte[8];
        cmd[0] = (byte) (cal.get(Calendar.YEAR) & 0xFF);
        cmd[1] = (byte) ((cal.get(Calendar.YEAR) >> 8) & 0xFF);
        cmd[2] = (byte) ((cal.get(Calendar.MONTH) + 1) & 0xFF);        //月份从1开始
        cmd[3] = (byte) (cal.get(Calendar.DAY_OF_MONTH) & 0xFF);
        cmd[4] = (byte) (cal.get(Calendar.HOUR_OF_DAY) & 0xFF);        //24小时
        cmd[5] = (byte) (cal.get(Calendar.MINUTE) & 0xFF);
        cmd[6] = (byte) (cal.get(Calendar.SECOND) & 0xFF);
        if (enableFlash != true) {
            cmd[7] = 1;
        } else {
            cmd[7] = 0;
        }
        sendCommand((byte) 0xE4, meshAddr, cmd);
    }

    /**
     * Asks for the device clock; EVENT_GET_TIME payloads are decoded by parseGetTimeNotify inside
     * performed.
     */
    public void getTime(int meshAddress) {
        sendCommand((byte) 0xE8, meshAddress, new byte[]{});
    }

    /**
     * Reverses setTime's layout: year = byte 0 + byte 1 * 256, and the month byte minus one gives
     * Calendar's zero-based month, so a month byte of 1 becomes Calendar.JANUARY. Needs seven
     * bytes, which performed checks first. Fields not set here, such as milliseconds, keep the
     * current time's values.
     */
    private Calendar parseGetTimeNotify(byte[] params) {
        int j = 0;
        int year = ((params[j++] & 0xFF) + (params[j++] & 0xFF) * 256);
        int month = params[j++] - 1;    //Calendar月份从0算起,故-1
        byte day = params[j++];
        byte hour = params[j++];
        byte minute = params[j++];
        byte second = params[j++];

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar;

    }

    /**
     * Every registered event is treated as a NotificationEvent. Only the low byte of the source
     * address is kept, so a source of 0x8001 reaches listeners as 1.
     */
    @Override
    public void performed(Event<String> event) {
        NotificationEvent notificationEvent = (NotificationEvent) event;
        NotificationInfo nInfo = notificationEvent.getArgs();
        int srcAddr = nInfo.src & 0xFF;
        byte[] params = nInfo.params;
        switch (notificationEvent.getType()) {
            case "com.telink.bluetooth.light.EVENT_GET_TIME":
                // Time replies shorter than seven bytes are dropped; each time listener then gets
                // one Calendar built from the payload, in order of addition.
                if (!hasLength(params, 7)) {
                    break;
                }
                Calendar calendar = parseGetTimeNotify(params);

                if (deviceTimeResponseListeners.size() > 0) {
                    for (DeviceTimeResponseListener listener : deviceTimeResponseListeners) {
                        listener.timeResponse(srcAddr, calendar);
                    }
                }

                break;
            case "com.telink.bluetooth.light.USER_ALL_NOTIFY":
                userAllResponseParser(params, srcAddr);
                break;
            case "com.telink.bluetooth.light.USER_ALL_NOTIFY_EXPAND":
                userAllResponseExpandParser(params,srcAddr);
                break;

            case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                getDeviceStateResponseParser(srcAddr,params);
                break;

            case "com.telink.bluetooth.light.EVENT_GET_SCENE":
                scene_respondGet(params, srcAddr);
                break;
            case "com.telink.bluetooth.light.EVENT_GET_GROUP":
                // The library parser turns the group reply into a list of group addresses, which
                // receiveGetGroup passes on unchanged.
                List<Integer> groupAddrList = (List<Integer>) notificationEvent.parse();
                receiveGetGroup(srcAddr,groupAddrList);
                break;
            case "com.telink.bluetooth.light.EVENT_GET_ALARM":
                alarmReceive(params,srcAddr);
                break;
            case QUERY_STATUS_NOTIFY:
                // Status replies need seven bytes; an eighth byte, when present, is passed as the
                // last listener argument, and 0 is passed otherwise.
                if (!hasLength(params, 7)) {
                    break;
                }
                BltcDebug.DbgLog(TAG, "QUERY_STATUS_NOTIFY event, deviceAddr=" + srcAddr +
                        ",params[]=" + Arrays.bytesToHexString(params,":"));
                int batteryVoltage = BltcUtil.bytesToInt(new byte[]{params[2],params[1],params[0],
                        (byte)0xFF});
                byte lightType = 0;
                if(params.length >= 8){
                    lightType = params[7];
                }
                // The lock is taken per listener and the index checked again inside it, so a
                // listener removed between steps is skipped instead of being read past the end of
                // the list. Listeners get bytes 3, 4 and 6 as unsigned ints and byte 5 as a signed
                // byte, in argument order.
                for (int i = mQueryStatusListeners.size() - 1; i >= 0; i--) {
                    synchronized (mQueryStatusListeners) {
                        if(i >= mQueryStatusListeners.size()){
                            continue;
                        }
                        QueryStatusListener listener = mQueryStatusListeners.get(i);
                        if(null != listener) {
                            listener.onReceivedStatus(srcAddr,batteryVoltage,
                                    params[3] & 0xFF,params[4] & 0xFF,
                                    params[5],params[6] & 0xFF,lightType);
                        }

                    }
                }
                break;

            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                onlineStatusNotify(notificationEvent);
                break;
            // Any other type is only logged; source and opcode are shown here without the low-byte
            // mask used above.
            default:
                BltcDebug.DbgLog(TAG, "no process, deviceAddr=0x"
                        + Integer.toHexString(nInfo.src) + ". opcode=0x" + Integer.toHexString(nInfo.opcode)
                        + ",params=" + BltcUtil.bytesToHex(params, ':'));
                break;
        }

    }

    /**
     * ReceiveListener for group address
     */
    public interface ReceiveGroupAddressListener {
        void receiveGroupAddr(int deviceAddr, List<Integer> groupAddrList);
    }

    /**
     * Adding a listener that is already in the list has no effect.
     */
    public void addReceiveGroupAddressListener(ReceiveGroupAddressListener listener){
        synchronized (receiveGroupAddressListeners){
            if(receiveGroupAddressListeners.contains(listener)){
                return;
            }
            receiveGroupAddressListeners.add(listener);
        }
    }

    public void removeReceiveGroupAddressListener(ReceiveGroupAddressListener listener){
        receiveGroupAddressListeners.remove(listener);
    }


    /**
     * Hands the same list object to every group listener, newest first.
     */
    private void receiveGetGroup(int deviceAddr, List<Integer> groupAddrList) {
        BltcDebug.DbgLog(TAG, "receiveGetGroup, deviceAddr=" +deviceAddr +
                ",group address list=" + java.util.Arrays.toString(groupAddrList.toArray()));

        for (int i = receiveGroupAddressListeners.size() - 1; i >= 0; i--) {

            // Listeners leave from the AsyncTask thread meanwhile; those gone are skipped.
            if (i >= receiveGroupAddressListeners.size()) continue;
            ReceiveGroupAddressListener listener = receiveGroupAddressListeners.get(i);
            if (listener != null) {
                listener.receiveGroupAddr(deviceAddr,groupAddrList);
            }
        }
    }

    /**
     * DeviceTimeResponseListener
     */

    public interface DeviceTimeResponseListener {
        void timeResponse(int deviceAddr, Calendar calendar);
    }

    /**
     * Registers a time listener with no duplicate check; performed tells these listeners in order
     * of addition with a for-each loop.
     */
    public void DeviceTimeResponseListener(DeviceTimeResponseListener listener) {
        deviceTimeResponseListeners.add(listener);
    }

    /**
     * get mac address
     */

    public void getMac(int meshAddress) {
        // Sub-code 0x01; MAC replies, code 2 (USER_ALL_RESPONSE_MAC), are decoded by
        // userAllResponseMac into owner address, MAC, type and sub-type.
        byte[] cmd = new byte[]{0x0A, 0x01};
        sendCommand((byte) 0xEA, meshAddress, cmd);
    }

    public void softwareResetLight(int meshAddress) {
        sendCommand((byte) 0xEA, meshAddress, new byte[]{});
    }

    /**
     * yodo reset light
     */
    public void yodoSoftwareResetLight(int meshAddress) {
        sendCommand((byte) 0xEA, meshAddress, new byte[]{});
    }

    /**
     * get light model
     */
    public void yodoGetLightModel(int meshAddress) {
        sendCommand((byte) 0xEA, meshAddress, new byte[]{});
    }

    /**
     * set mesh info for yodo
     */
    public void yodoSetMesh(int meshAddress, String meshName, String password) {
        // Ten bytes: 10, 5, the first four ASCII bytes of meshName, then the first four of
        // password. Both strings need at least four characters, or the copy loop throws
        // ArrayIndexOutOfBoundsException before anything is sent.
        byte opcode = 10;
        byte[] params = new byte[10];
        int i;
        params[0] = opcode;
        params[1] = 5;
        byte[] meshNameBytes = meshName.getBytes(StandardCharsets.US_ASCII);
        byte[] passwordBytes = password.getBytes(StandardCharsets.US_ASCII);

        for (i = 0; i < 4; i++) {
            params[2 + i] = meshNameBytes[i];
            params[6 + i] = passwordBytes[i];
        }
        sendCommand((byte) 0xEA, meshAddress, params);
    }

    /**
     * Get Mesh Address from Device ID
     */

    public void getDeviceId(int meshAddress) {
        sendCommand((byte) 0xEA, meshAddress, new byte[]{});
    }

    public interface GetPatternCallback {
        void respondPattern(byte pattern, int cycle);
    }

    GetPatternCallback getPatternCallback;

    /**
     * Sends first and stores the callback second; a reply with code 17 calls the stored callback
     * with the pattern byte and the cycle.
     */
    public void getPattern(int meshAddress, GetPatternCallback getPatternCallback) {
        sendCommand((byte) 0xEA, meshAddress, new byte[]{});
        this.getPatternCallback = getPatternCallback;
    }

    /**
     * The cycle is made unsigned before the call, so byte 0xC8 arrives as 200 rather than -56.
     */
    private void userAllResponseGetPattern(byte pattern, byte cycle) {
        if (getPatternCallback != null) {
            getPatternCallback.respondPattern(pattern, (int) cycle & 0xFF);
        }
    }

    private void userAllResponseGetDeviceId(byte[] deviceIdBytes) {
        // Decodes the address low byte first: bytes 0x34, 0x12 give 0x1234 (4660). The result is
        // only logged.
        int meshAddr = (deviceIdBytes[0] & 0xFF) + ((int) deviceIdBytes[1] & 0xFF) * 256;
        BltcDebug.DbgLog("UserAll",
                String.format("Get Mesh Addr=0x%04X=%d", meshAddr, meshAddr));

    }



    /**
     * set mesh address from device's ID
     */
    public void setDeviceId(int meshAddress, String deviceId, int newAddr) {
        // Ten bytes: 10, 9, the id bytes in reverse order from byte 2, then newAddr low byte and
        // high byte in bytes 8 and 9. A six-byte id such as "01:02:03:04:05:06" fills bytes 2 to 7
        // as 06 05 04 03 02 01, and newAddr 0x0105 adds 05 01.
        byte opcode = 10;
        byte[] id = hexStringToByteArray(deviceId, ":");
        byte[] params = new byte[10];
        int i;
        params[0] = opcode;
        params[1] = 9;

        for (i = 0; i < id.length; i++) {
            params[2 + i] = id[id.length - 1 - i];
        }
        params[8] = (byte) (newAddr & 0xFF);
        params[9] = (byte) (newAddr / 256 & 0xFF);
        sendCommand((byte) 0xEA, meshAddress, params);
    }

    public static interface SetDeviceIdListener {
        void setIdResponse(int source, boolean response);
    }

    /**
     * Logs the list size after each change; duplicates are kept, so a listener added twice is told
     * twice.
     */
    public void addSetDeviceIdListener(SetDeviceIdListener listener) {
        synchronized (mSetDeviceIdListeners) {
            mSetDeviceIdListeners.add(listener);
            BltcDebug.DbgLog(TAG, "addSetDeviceIdListener,size=" + mSetDeviceIdListeners.size());
        }
    }

    public void removeSetDeviceIdListener(SetDeviceIdListener listener) {
        synchronized (mSetDeviceIdListeners) {
            mSetDeviceIdListeners.remove(listener);
            BltcDebug.DbgLog(TAG, "removeSetDeviceIdListener,size=" + mSetDeviceIdListeners.size());
        }
    }

    /**
     * Byte 1 equal to 0 means success. Dispatch holds the list lock throughout; a listener that
     * calls removeSetDeviceIdListener from its callback re-enters the same lock on the same
     * thread, which Java monitors allow.
     */
    private void responseSetDeviceId(byte[] params, int srcAddr) {
        boolean response = params[1] == 0 ? true : false;
        BltcDebug.DbgLog(TAG, "responseSetDeviceId,srcAddr=" + srcAddr + ",success=" + response);
        synchronized (mSetDeviceIdListeners) {
            for (int i = mSetDeviceIdListeners.size() - 1; i >= 0; i--) {
                SetDeviceIdListener listener = mSetDeviceIdListeners.get(i);
                if (listener != null) {
                    listener.setIdResponse(srcAddr, response);
                }
            }
        }
    }



    /**
     * Removes every match of except, which replaceAll treats as a regular expression, then reads
     * two hex digits per byte: "0A:1b" gives {0x0A, 0x1B}. After removal the text must hold an
     * even number of characters, or charAt(i + 1) throws.
     */
    static byte[] hexStringToByteArray(String s, String except) {

        String s2 = s.replaceAll(except, "");
        int len = s2.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s2.charAt(i), 16) << 4)
                    + Character.digit(s2.charAt(i + 1), 16));
        }
        return data;

    }

    /**
     * Guard used by the parsers: false for null and for arrays shorter than length, so a caller
     * can stop before reading any byte.
     */
    private static boolean hasLength(byte[] params, int length) {
        return params != null && params.length >= length;
    }

    /**
     * Dispatches on byte 0, the reply code; each case checks that the bytes it reads exist before
     * copying them out. Since params[0] is a signed byte, every case constant has to fit in -128
     * to 127.
     */
    private void userAllResponseParser(byte[] params, int srcAddr) {
        if (!hasLength(params, 1)) {
            return;
        }
        switch (params[0]) {
            case BltcMeshCommand.USER_ALL_RESPONSE_GET_DEVICE_ID:
                if (!hasLength(params, 3)) {
                    break;
                }
                // Needs bytes 1 and 2, the device address low byte first.
                userAllResponseGetDeviceId(new byte[]{params[1], params[2]});
                break;
            case BltcMeshCommand.USER_ALL_RESPONSE_SET_DEVICE_ID:
                if (!hasLength(params, 2)) {
                    break;
                }
                responseSetDeviceId(params, srcAddr);
                break;
            case BltcMeshCommand.USER_ALL_RESPONSE_GET_CYCLE_PATTERN:
                if (!hasLength(params, 3)) {
                    break;
                }
                userAllResponseGetPattern(params[1], params[2]);
                break;
            case BltcMeshCommand.USER_ALL_RESPONSE_MAC:
                // Needs ten bytes: reply code, six MAC bytes, type, owner address and sub-type.
                if (!hasLength(params, 10)) {
                    break;
                }
                BltcDebug.DbgLog("UserAll", String.format("meshAddr=%d,mac=%02x:%02x:%02x:%02x:%02x:%02x",
                        srcAddr, params[1], params[2], params[3], params[4], params[5], params[6]));
                userAllResponseMac(params, srcAddr);
                break;
            case BltcMeshCommand.USER_ALL_RESPONSE_SET_CYCLE_PATTERN:
                if (!hasLength(params, 2)) {
                    break;
                }
                // Byte 1 equal to 0 means success, as in most set replies in this class.
                if (params[1] == 0) {
                    BltcDebug.DbgLog("UserAll", "Set Pattern, Set Cycle success");
                } else {
                    BltcDebug.DbgLog("UserAll", "Set Pattern, Set Cycle fail");
                }

                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_GET_MESH_INFO:
                if (!hasLength(params, 5)) {
                    break;
                }
                // Passes bytes 1 to 4, which userAllResponseGetMeshInfo turns into text.
                userAllResponseGetMeshInfo(new byte[]{params[1], params[2], params[3], params[4]});
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_SET_MESH_INFO:
                if (!hasLength(params, 2)) {
                    break;
                }
                StringBuilder log = new StringBuilder();
                log.append("Set mesh info");
                if (params[1] == 0) {
                    log.append(" success");
                } else {
                    log.append(" fail");
                }
                BltcDebug.DbgLog("UserAll", log.toString());
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_GET_ID_TABLE_1:
                // Byte 1 is skipped; bytes 2 to 8 are the seven bitmap bytes of this table, so
                // nine bytes are needed.
                if (!hasLength(params, 9)) {
                    break;
                }
                lightId_GeTableResponse(1,
                        new byte[]{params[2], params[3],
                                params[4], params[5],
                                params[6], params[7],
                                params[8]});
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_GET_ID_TABLE_2:
                if (!hasLength(params, 9)) {
                    break;
                }
                lightId_GeTableResponse(2,
                        new byte[]{params[2], params[3],
                                params[4], params[5],
                                params[6], params[7],
                                params[8]});
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_GET_ID_TABLE_3:
                if (!hasLength(params, 9)) {
                    break;
                }
                lightId_GeTableResponse(3,
                        new byte[]{params[2], params[3],
                                params[4], params[5],
                                params[6], params[7],
                                params[8]});
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_GET_ID_TABLE_4:
                if (!hasLength(params, 9)) {
                    break;
                }
                lightId_GeTableResponse(4,
                        new byte[]{params[2], params[3],
                                params[4], params[5],
                                params[6], params[7],
                                params[8]});
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_GET_ID_TABLE_5:
                // Table 5 carries only four bitmap bytes, 2 to 5, which fill offsets 28 to 31 of
                // lightId_Tables.
                if (!hasLength(params, 6)) {
                    break;
                }
                lightId_GeTableResponse(5,
                        new byte[]{params[2], params[3],
                                params[4], params[5]
                        });
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_GET_GROUP_ID_TABLE:
                if (!hasLength(params, 6)) {
                    break;
                }
                // Bytes 2 and 3 are the group bitmap, decoded from base 0x8001.
                groupId_GetTableResponse(
                        new byte[]{params[2], params[3]},
                        new byte[]{params[4], params[5]});
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_SET_ID_TABLE_1:
                if (!hasLength(params, 3)) {
                    break;
                }
                // Byte 1 is the result code and byte 2 a flag; both go to the callback together
                // with the one-based table number taken from the reply code.
                lightId_SetTableResponse(1, params[1], params[2]);
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_SET_ID_TABLE_2:
                if (!hasLength(params, 3)) {
                    break;
                }
                lightId_SetTableResponse(2, params[1], params[2]);
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_SET_ID_TABLE_3:
                if (!hasLength(params, 3)) {
                    break;
                }
                lightId_SetTableResponse(3, params[1], params[2]);
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_SET_ID_TABLE_4:
                if (!hasLength(params, 3)) {
                    break;
                }
                lightId_SetTableResponse(4, params[1], params[2]);
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_SET_ID_TABLE_5:
                if (!hasLength(params, 3)) {
                    break;
                }
                lightId_SetTableResponse(5, params[1], params[2]);
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_SET_GROUP_ID_TABLE:
                if (!hasLength(params, 2)) {
                    break;
                }
                groupId_SetTableResponse(params[1]);
                break;

            //timer id
            case BltcMeshCommand.USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_1:
                // Timer replies interleave the fields: targets in bytes 2, 4 and 6 and alarm bytes
                // in 3, 5 and 7, so eight bytes hold three timers.
                if (!hasLength(params, 8)) {
                    break;
                }
                timerId_GetTableResponse(1, new byte[]{params[2], params[4], params[6]},
                        new byte[]{params[3], params[5], params[7]});
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_2:
                if (!hasLength(params, 8)) {
                    break;
                }
                timerId_GetTableResponse(2, new byte[]{params[2], params[4], params[6]},
                        new byte[]{params[3], params[5], params[7]});
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_3:
                if (!hasLength(params, 8)) {
                    break;
                }
                timerId_GetTableResponse(3, new byte[]{params[2], params[4], params[6]},
                        new byte[]{params[3], params[5], params[7]});
                break;

            case BltcMeshCommand.USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_1:
                if (!hasLength(params, 3)) {
                    break;
                }
                timerId_SetTableResponse(1, params[1], params[2]);
                break;



            case BltcMeshCommand.USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_2:
            case BltcMeshCommand.USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_3:
                break;
            case BltcMeshCommand.USER_ALL_RESPONSE_GET_SYNC_TABLE_SNO: {
                if (!hasLength(params, 5)) {
                    break;
                }
                // Bytes 1 to 4 are the serial number, combined into a long by
                // BltcUtil.bytesToLong.
                byte[] snoBytes = new byte[4];
                for (int i = 0; i < snoBytes.length; i++) {
                    snoBytes[i] = params[i + 1];
                }
                sno_Parse(snoBytes);
            }
            break;
            case BltcMeshCommand.USER_ALL_RESPONSE_SET_RELAY_CONFIG_RESPONSE:
                // This case and the triac and relay cases below do their length checks inside the
                // called method.
                receiveRelaySetConfigResponse(params, srcAddr);
                break;
            case BltcMeshCommand.USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE:
            case BltcMeshCommand.USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_1:
            case BltcMeshCommand.USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_2: {
                // Copies every byte after the code; params holds at least one byte here, so the
                // copied bitmap may be empty.
                byte[] mapBytes = new byte[params.length - 1];
                for (int i = 0; i < mapBytes.length; i++) {
                    mapBytes[i] = params[i + 1];
                }
                scene_ReceiveSceneMapTable(params[0], mapBytes);
            }
            break;

            case BltcMeshCommand.USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE:
            case BltcMeshCommand.USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_1:
            case BltcMeshCommand.USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_2: {
                byte[] mapBytes = new byte[params.length - 1];
                for (int i = 0; i < mapBytes.length; i++) {
                    mapBytes[i] = params[i + 1];
                }
                alarmReceiveMapTable(params[0], mapBytes);
            }
            break;

            case BltcMeshCommand.USER_ALL_RESPONSE_SET_TRIAC_MODE:
                receiveTriacMode(params, srcAddr);
                break;
            case BltcMeshCommand.USER_ALL_RESPONSE_GET_RELAY_CONFIG:
                receiveRelayConfig(params, srcAddr);
                break;

            // Reply to meshPairStart, whose request sub-code 0x86 is one below this code.
            case USER_ALL_RESPONSE_MESH_PAIR_START:
                parseMeshPairStartResponse(params,srcAddr);
                break;

            default:
                BltcDebug.DbgLog("User All", "default " +
                        Arrays.bytesToHexString(params, ":"));
                break;
        }
    }

    /**
     * One callback slot: a second call before the reply replaces the first callback, and the reply
     * goes to the newer one.
     */
    public void getMeshInfo(int meshAddress, GetMeshCallback callback) {
        byte[] params = new byte[0];
        sendCommand((byte) 0xEA, meshAddress, params);
        this.getMeshCallback = callback;
    }

    /**
     * Decodes the four name bytes as UTF-8; if decoding throws, the callback still runs, with an
     * empty string.
     */
    private void userAllResponseGetMeshInfo(byte[] meshBytes) {

        String mesh = "";
        try {
            mesh = new String(meshBytes, "UTF-8");
        } catch (Exception e) {
            BltcDebug.DbgLog(TAG, e.toString());
        }

        if (getMeshCallback != null) {
            getMeshCallback.respondMesh(mesh);
        }
    }

    public static interface GetMeshCallback {
        void respondMesh(String mesh);
    }

    /**
     * Get MAC
     */
    public static interface GetMacListener {
        void receivceMac(int ownerAddr, String mac, BltcLight.LightType type, BltcLight.SType sType);
    }

    /**
     * A listener already in the list is not added again; both outcomes are logged.
     */
    public void addGetMacListener(GetMacListener listener) {
        synchronized (getMacListeners) {
            if (!getMacListeners.contains(listener)) {
                getMacListeners.add(listener);
                BltcDebug.DbgLog(TAG, "addGetMacListener, getMacListeners.size()="
                        + getMacListeners.size());
            } else {
                BltcDebug.DbgLog(TAG, "addGetMacListener, listener already exist");

            }
        }
    }

    public void removeGetMacListener(GetMacListener listener) {
        synchronized (getMacListeners) {
            getMacListeners.remove(listener);
            BltcDebug.DbgLog(TAG, "remove GetMacListener, getMacListeners.size()="
                    + getMacListeners.size());
        }
    }

    /**
     * MAC bytes 1 to 6 arrive in reverse order and are flipped before formatting, so bytes 66 55
     * 44 33 22 11 give the MAC 11:22:33:44:55:66. Byte 7 uses only its low seven bits as the light
     * type code; byte 8 is the owner address and byte 9 the sub-type.
     */
    private void userAllResponseMac(byte[] params, int srcAddr) {

        byte[] tmpBytes1 = new byte[6];
        for (int i = 0; i < tmpBytes1.length; i++) {
            tmpBytes1[i] = params[i + 1];
        }

        byte[] macBytes = BltcUtil.byteArrayReverse(tmpBytes1);

        BltcLight.LightType type = BltcLights.getInstance().getLightType(params[7] & 0x7F);
        String mac = BltcUtil.bytesToHex(macBytes, ':');
        int ownerAddr = params[8] & 0xFF;
        int stype = params[9] & 0xFF;
        BltcLight.SType sType = BltcLights.getInstance().getStype(stype);


        BltcDebug.DbgLog(TAG, "userAllResponseMac, ownerAddr=" + ownerAddr + ",mac=" + mac +
                ",type=" + type.name() + ",sType=" + sType.name());

        // Listeners are told newest first while the list lock is held.
        synchronized (getMacListeners) {
            for (int i = getMacListeners.size() - 1; i >= 0; i--) {
                GetMacListener listener = getMacListeners.get(i);
                if (listener != null) {
                    listener.receivceMac(ownerAddr, mac, type, sType);
                }
            }
        }
    }


    /**
     * Get Firmware Version
     */
    public static interface FwVerListener {
        public void updateFwVer(int deviceAddr, String ver, int customer, int app);
    }


    /**
     * A listener already in the list is not added again.
     */
    public void addFwVerListener(FwVerListener listener) {
        synchronized (fwVerListeners) {
            if (fwVerListeners.contains(listener)) {
                return;
            }
            fwVerListeners.add(listener);
        }
    }

    public void removeFwVerListener(FwVerListener listener) {
        synchronized (fwVerListeners) {
            fwVerListeners.remove(listener);
        }
    }


    /**
     * SNO Get
     */
    public static interface sno_ReceiveCallBack {
        public void sno_Receive(long sno);
    }

    private sno_ReceiveCallBack snoReceiveCallBack;

    /**
     * Sent to address 0 rather than a chosen device; serial replies, code 85, go to the stored
     * callback through sno_Parse.
     */
    public void sno_Get(sno_ReceiveCallBack sno_ReceiveCallBack) {
        byte[] cmd = new byte[0];

        sendCommand((byte) 0xEA, 0, cmd);
        this.snoReceiveCallBack = sno_ReceiveCallBack;
    }

    private void sno_Parse(byte[] bytes) {
        long sno = BltcUtil.bytesToLong(bytes);
        if (this.snoReceiveCallBack != null) {
            this.snoReceiveCallBack.sno_Receive(sno);
        }
    }


    /**
     * lightId table
     */
    public static enum SetTableResult {
        /**
         * Result codes as unsigned byte values; converToSetTableResult maps a received byte onto
         * these and treats any unknown code as FAIL.
         */
        SUCCESS(0), TABLE_USED(0xFE), TABLE_BUSY(0xFD), FAIL(0xFF);
        private final int result;

        SetTableResult(int result) {
            this.result = result;
        }

        public int getValue() {
            return this.result;
        }
    }

    public static interface LightId_SetTableCallback {
        public void lightId_SetTableResponse(final int tableNo, final SetTableResult setTableResult, final int resultFlag);
    }

    private LightId_SetTableCallback lightId_SetTableCallback;


    /**
     * Writes the light id tables from BltcLights. Each light with an address from 1 to 255 goes
     * into the list of its table, and tableBitMap gets bit tableNo - 1 for each table in use. Each
     * used table is then sent in order, every command carrying the full bitmap of used tables,
     * with 0x80 added on the first one sent. Lights 3 and 60 fall in tables 1 and 2, so the bitmap
     * is 0x03 and the commands carry 0x83, then 0x03.
     */
    public void lightId_SetTables(LightId_SetTableCallback lightIdSetTableCallback) {
        // The callback is stored before any table is sent, so the replies to every table find it.
        lightId_SetTableCallback = lightIdSetTableCallback;


        ArrayList<ArrayList<Integer>> lightIdList_Tables = new ArrayList<ArrayList<Integer>>();
        for (int i = 0; i < 5; i++) {
            lightIdList_Tables.add(new ArrayList<Integer>());
        }

        BltcLights lights = BltcLights.getInstance();
        byte tableBitMap = 0;
        for (int i = 0; i < lights.size(); i++) {
            BltcLight bulb = lights.get(i);
            int tableNo = lightId_checkTableNo(bulb.meshAddress);
            // Addresses outside 1 to 255 map to table 0 and are skipped, so with no valid light
            // nothing is sent.
            if ((tableNo <= 0) || (tableNo > 5)) {
                continue;
            }

            tableNo = tableNo - 1;

            tableBitMap |= (byte) (1 << tableNo);

            ArrayList<Integer> array = lightIdList_Tables.get(tableNo);
            array.add(bulb.meshAddress);

        }


        boolean firstTable = true;
        for (int tableNo = 0; tableNo < 5; tableNo++) {
            byte bitMap = (byte) (1 << tableNo);
            if ((bitMap & tableBitMap) > 0) {
                lightId_SetTable(tableNo, tableBitMap,
                        lightIdList_Tables.get(tableNo), firstTable);
                firstTable = false;
            }
        }

    }

    /**
     * Maps an address to its table number 1 to 5 as (id - 1) / 56 + 1, so 56 gives 1, 57 gives 2
     * and 255 gives 5; addresses outside 1 to 255 give 0.
     */
    private int lightId_checkTableNo(int lightId) {
        if ((lightId < 0x01) || (lightId > 0xFF)) {
            return 0;
        }

        return (lightId - 1) / LIGHT_ID_TABLE_RANGE + 1;
    }

    /**
     * tableNo is zero-based here. Each id is set in a seven-byte map counted from tableNo * 56 +
     * 1, so for tableNo 1 the map starts at id 57.
     */
    private void lightId_SetTable(int tableNo, byte existTables_BitMap,
                                  ArrayList<Integer> lightId_List, boolean firstTable) {
        int tableCount = 7;
        byte[] bitMap = new byte[tableCount];

        java.util.Arrays.fill(bitMap, (byte) 0);

        Iterator<Integer> it = lightId_List.iterator();
        while (it.hasNext()) {
            int lightId = it.next();
            BltcUtil.setBitMap(bitMap, lightId, tableNo * LIGHT_ID_TABLE_RANGE + 1);
        }

        // Ten bytes: 0x0A, the table code 50 + 2 * tableNo (50 to 58), the used-table bitmap with
        // the first-table flag, then the seven map bytes; sent to address 0.
        byte[] param = new byte[10];
        param[0] = 0x0A; //length
        param[1] = (byte) (50 + 2 * tableNo);
        param[2] = existTables_BitMap;
        if (firstTable) {
            param[2] |= (byte) 0x80;
        }
        for (int i = 0; i < tableCount; i++) {
            param[3 + i] = bitMap[i];
        }

        sendCommand((byte) 0xEA, 0, param);
        BltcDebug.DbgLog(TAG, "lightId_SetTable,tableNo=" + tableNo +
                ",index=" + existTables_BitMap + ",Params=" + BltcUtil.bytesToHex(param, ','));
        BltcDebug.DbgLog(TAG, "lightId_SetTable,addr list=" + BltcUtil.listToString(lightId_List));


    }

    private SetTableResult converToSetTableResult(byte resultCode) {
        SetTableResult setTableResult;
        switch (resultCode) {
            case 0:
                setTableResult = SetTableResult.SUCCESS;
                break;
            case (byte) 0xFE:
                setTableResult = SetTableResult.TABLE_USED;
                break;
            case (byte) 0xFD:
                setTableResult = SetTableResult.TABLE_BUSY;
                break;
            case (byte) 0xFF:
            default:
                setTableResult = SetTableResult.FAIL;
                break;
        }

        return setTableResult;
    }

    /**
     * Forwards the one-based table number 1 to 5 taken from the reply code, not the zero-based
     * number used when sending.
     */
    private void lightId_SetTableResponse(int tableNo, byte resultCode, byte resultFlag) {

        SetTableResult setTableResult = converToSetTableResult(resultCode);

        if (lightId_SetTableCallback != null) {
            lightId_SetTableCallback.lightId_SetTableResponse(tableNo, setTableResult, resultFlag);
        }


    }

    /**
     * Stores this table's bytes into lightId_Tables and then lists every id set across the whole
     * 32-byte map from id 1, so the log also shows ids from earlier replies; the list is only
     * logged.
     */
    private void lightId_GeTableResponse(int tableNo, byte[] params) {

        if (tableNo == 3) {
            BltcDebug.DbgLog(TAG, "for break point");
        }

        for (int i = 0; i < params.length; i++) {
            lightId_Tables[(tableNo - 1) * 7 + i] = params[i];
        }


        ArrayList<Integer> addrList = BltcUtil.bitMapToIntList(lightId_Tables, 1);
        StringBuilder sb = new StringBuilder();

        for (int j = 0; j < addrList.size(); j++) {
            int lightId = addrList.get(j);
            if (j == 0) {
                sb.append(Integer.toString(lightId));
            } else {
                sb.append("," + Integer.toString(lightId));
            }
        }

        BltcDebug.DbgLog("lightId_GeTableResponse", "receiveLightIdTable " +
                tableNo + ",addr list=" + sb.toString());
    }

    /**
     * Group ID gable
     */


    public static interface GroupId_SetTableCallback {
        public void groupId_SetTableResponse(SetTableResult setTableResult);
    }

    /**
     * Builds the list from every group in BltcGroups and writes it as one table.
     */
    public void groupId_SetTable(GroupId_SetTableCallback groupId_setTableCallback) {
        ArrayList<Integer> groupId_List = new ArrayList<Integer>();
        BltcGroups groups = BltcGroups.getInstance();

        for (int i = 0; i < groups.size(); i++) {
            groupId_List.add(groups.get(i).meshAddress);
        }

        groupId_SetTable(groupId_List, groupId_setTableCallback);

    }

    /**
     * Each group address is set in a two-byte map counted from 0x8001, which gives 16 bits. The
     * command is 0x0A, 60, 0x81 and the two map bytes, padded with two zeros and sent to address
     * 0; the callback is stored after sending.
     */
    private void groupId_SetTable(ArrayList<Integer> groupId_list, GroupId_SetTableCallback groupId_setTableCallback) {

        int tableCount = 2;

        byte[] bitMap = new byte[tableCount];

        Iterator<Integer> it = groupId_list.iterator();
        while (it.hasNext()) {
            int groupId = it.next();
            BltcUtil.setBitMap(bitMap, groupId, 0x8001);
        }

        byte[] cmdParam = new byte[]{0x0A, (byte) 60,
                (byte) 0x81,
                (byte) bitMap[0], (byte) bitMap[1],
                (byte) 0x00, (byte) 0x00

        };

        sendCommand((byte) 0xEA, 0, cmdParam);

        groupId_SetTableCallback = groupId_setTableCallback;

    }

    /**
     * Converts the result byte and passes it to the stored callback, if any.
     */
    private void groupId_SetTableResponse(byte resultCode) {

        SetTableResult setTableResult = converToSetTableResult(resultCode);

        if (groupId_SetTableCallback != null) {
            groupId_SetTableCallback.groupId_SetTableResponse(setTableResult);
        }

    }

    public void groupId_GetTable() {
        byte[] cmd = new byte[0];
        sendCommand((byte) 0xEA, 0, cmd);
    }

    /**
     * Decodes the group bitmap from base 0x8001; the decoded list is only logged.
     */
    private void groupId_GetTableResponse(byte[] groupId_bytes, byte[] groupId_BitMap) {

        ArrayList<Integer> groupAddrList = new ArrayList<Integer>();

        groupAddrList = BltcUtil.bitMapToIntList(groupId_bytes,0x8001);

        BltcDebug.DbgLog(TAG, "groupId_GetTableResponse,GroupMap=" + BltcUtil.bytesToHex(groupId_bytes, ','));
        BltcDebug.DbgLog(TAG, "groupId_GetTableResponse,Group Id list=" + BltcUtil.intListToString(groupAddrList));

    }


    /**
     * timer id table
     */
    public void timerId_SetTable() {
        // Writes the timer table from BltcTimers, three timers per table, each as its target
        // address plus the start alarm id of its schedule set. index is a bitmask of the tables in
        // use: 1 for up to 3 timers, 3 for up to 6 and 7 beyond, and the first table sent adds
        // 0x80. Five timers give index 3: table 0 with three timers and flag 0x83, then table 1
        // with two timers and flag 0x03. An empty list sends nothing.
        BltcTimers timers = BltcTimers.getInstance();
        if (timers.size() == 0) {
            return;
        }

        int maxTableCount = 0;
        if ((timers.size() > 0) && (timers.size() <= 3)) {
            maxTableCount = 1;
        } else if ((timers.size() > 3) && (timers.size() <= 6)) {
            maxTableCount = 3;
        } else {
            maxTableCount = 7;
        }

        int index = maxTableCount;

        ArrayList<Integer> timerIds = new ArrayList<>();
        ArrayList<Integer> alarmIds = new ArrayList<>();
        int tableNo = 0;
        boolean firstTable = true;
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        for (int i = 0; i < timers.size(); i++) {
            BltcTimers.BltcTimer timer = timers.getTimer(i);
            timerIds.add(timer.targetMeshAddr);
            final int alarmId = scheduleSetController.getSchebuleSet(timer).alarmIdStart;
            alarmIds.add(alarmId);
            // A full group of three is sent and new lists started; any remainder goes out after
            // the loop with the same first-table rule.
            if (timerIds.size() == 3) {
                if (firstTable) {
                    firstTable = false;
                    timerId_SetTable(tableNo, (byte) (index | 0x80), timerIds, alarmIds);
                } else {
                    timerId_SetTable(tableNo, (byte) index, timerIds, alarmIds);
                }

                tableNo = tableNo + 1;
                timerIds = new ArrayList<>();
                alarmIds = new ArrayList<>();
            }
        }

        if (timerIds.size() > 0) {
            if (firstTable) {
                firstTable = false;
                timerId_SetTable(tableNo, (byte) (index | 0x80), timerIds, alarmIds);
            } else {
                timerId_SetTable(tableNo, (byte) index, timerIds, alarmIds);
            }
        }
    }

    /**
     * Nine bytes: 0x0A, code 78 + 2 * tableNo, the flag, then up to three pairs of target low byte
     * and alarm id. For a group target (0x8000 or above) bit 7 of the alarm byte is set, so target
     * 0x8002 with alarm 5 becomes 0x02, 0x85. Pairs not given stay zero.
     */
    private void timerId_SetTable(int tableNo, byte flag, ArrayList<Integer> timerTargetsAddr,
                                  ArrayList<Integer> alarmIds) {
        byte[] params = new byte[9];
        params[0] = 0x0A;
        params[1] = (byte) (78 + 2 * tableNo);
        params[2] = flag;
        for (int i = 0; (i < timerTargetsAddr.size()) && i < 3; i++) {
            params[3 + 2 * i] = (byte) (timerTargetsAddr.get(i) & 0xFF);
            params[3 + 2 * i + 1] = (byte) (alarmIds.get(i) & 0xFF);
            if (timerTargetsAddr.get(i) >= 0x8000) {
                params[3 + 2 * i + 1] |= 0x80;
            }
        }
        sendCommand((byte) 0xEA, 0, params);
        BltcDebug.DbgLog(TAG, "timerId_SetTable,table num=" + tableNo + ",params=" + BltcUtil.bytesToHex(params, ','));
    }

    /**
     * The converted result is only logged.
     */
    private void timerId_SetTableResponse(int tableNum, byte result, byte responseFlag) {
        SetTableResult setTableResult = converToSetTableResult(result);
        BltcDebug.DbgLog(TAG, "timerId_SetTableResponse,tableNum="+tableNum+",result=" + setTableResult +
        "(" + setTableResult.getValue() + "),flag=" + responseFlag);
    }

    public void timerId_GetTable() {
        byte[] param1 = new byte[0];
        sendCommand((byte) 0xEA, 0, param1);
        sendCommand((byte) 0xEA, 0, param1);
        sendCommand((byte) 0xEA, 0, param1);
        BltcDebug.DbgLog(TAG,"Get 3 timer id table");


    }

    /**
     * Reverses the packing in timerId_SetTable: a zero target byte marks an empty slot, bit 7 of
     * the alarm byte adds 0x8000 back to the target, and the low seven bits are the alarm id, so
     * 0x02, 0x85 gives target 0x8002 with alarm 5. The timers built here are only logged.
     */
    private void timerId_GetTableResponse(int tableNum, byte[] timerTargentsAddr,
                                          byte[] raw_alarmIds) {
        ArrayList<BltcTimers.BltcTimer> timers = new ArrayList<>();

        for (int i = 0; i < timerTargentsAddr.length; i++) {
            if (timerTargentsAddr[i] > 0) {
                BltcTimers.BltcTimer timer = BltcTimers.getInstance().createBltcTimer("");
                timer.targetMeshAddr = timerTargentsAddr[i];
                if ((raw_alarmIds[i] & 0x80 ) != 0) {
                    timer.targetMeshAddr += 0x8000;
                }
                timer.alarmIdStart = (raw_alarmIds[i] & 0x7F);
                timers.add(timer);
                BltcDebug.DbgLog(TAG, "Get Timer ID Table,raw=(" +
                        BltcUtil.bytesToHex(new byte[] {timerTargentsAddr[i],raw_alarmIds[i]},',') +
                ")" +
                ",targetMeshAddr=" + timer.targetMeshAddr +
                ",alarm ID=" + timer.alarmIdStart);
            }
        }
    }

    /**
     * Eight bytes: scene id, brightness, red, green and blue from color bits 23-16, 15-8 and 7-0,
     * colour temperature, mode and cycle time, each cut to its low byte.
     */
    private byte[] scene_ToParams(int sceneId, BltcScene scene) {
        byte[] params = new byte[]{(byte) sceneId, (byte) scene.brightness,
                (byte) (scene.color >> 16), (byte) (scene.color >> 8), (byte) scene.color,
                (byte) scene.colorTemperature, scene.mode, (byte) scene.cycleTime};
        return params;

    }

    /**
     * Prefixes SCENE_OP_ADD, giving nine bytes in which brightness sits at index 2, as the log
     * line says.
     */
    public void scene_Add(int meshAddr, int sceneId, BltcScene scene) {
        byte[] sceneParams = scene_ToParams(sceneId, scene);
        byte[] params = new byte[sceneParams.length + 1];
        java.util.Arrays.fill(params, (byte) 0);
        params[0] = SCENE_OP_ADD;
        for (int i = 0; i < sceneParams.length; i++) {
            params[i + 1] = sceneParams[i];
        }
        BltcDebug.DbgLog(TAG, "scene_Add,meshAddr=" + meshAddr + ",sceneId=" +sceneId +
        ",params[2]=brightness=" + params[2]);
        sendCommand((byte) 0xEE, meshAddr, params);
    }

    /**
     * A delete needs only the op and the scene id's low byte.
     */
    public void scene_Remove(int meshAddress, int sceneId) {
        byte[] params = new byte[2];
        params[0] = SCENE_OP_DEL;
        params[1] = (byte) (sceneId & 0xFF);
        sendCommand((byte) 0xEE, meshAddress, params);
    }


    public void scene_RemoveAll(int meshAddress){
        sendCommand((byte) 0xEE,meshAddress,new byte[]{});
    }

    public void scene_Load(int meshAddress, int sceneId) {
        // Opcode 0xEF with just the scene id's low byte.
        byte[] params = new byte[1];
        params[0] = (byte) (sceneId & 0xFF);
        sendCommand((byte) 0xEF, meshAddress, params);
    }

    public static interface Scene_GetSceneListener {
        public void receiveScene(int deviceAddr, BltcScene bltcScene);
    }

    public void scene_addGetSceneListener(Scene_GetSceneListener sceneListener) {
        synchronized (scene_getSceneListeners) {
            scene_getSceneListeners.add(sceneListener);
        }
    }

    public void scene_removeGetSceneListener(Scene_GetSceneListener listener) {
        synchronized (scene_getSceneListeners) {
            scene_getSceneListeners.remove(listener);
        }
    }

    /**
     * Opcode 0xC0 with 0x10 and the scene id; scene records delivered as EVENT_GET_SCENE go to
     * scene_respondGet.
     */
    public void scene_Get(int meshAddress, int sceneId) {
        byte[] params = new byte[2];
        params[0] = 0x10;
        params[1] = (byte) (sceneId & 0xFF);
        sendCommand((byte) 0xC0, meshAddress, params);
    }

    /**
     * Needs ten bytes and reads bytes 0 to 7 in scene_ToParams order, without the op byte. Color
     * is rebuilt from bytes 2 to 4 with masks, so the sign extension of a byte such as 0xFF cannot
     * spill into higher bits.
     */
    private void scene_respondGet(byte[] params, int deviceAddr) {
        if (!hasLength(params, 10)) {
            return;
        }
        BltcScene bltcScene = new BltcScene();
        bltcScene.id = params[0];
        bltcScene.brightness = params[1];
        bltcScene.color = (((int) params[2] << 16) & 0xFF0000) |
                (((int) params[3] << 8) & 0xFF00) |
                ((int) params[4] & 0xFF);
        bltcScene.colorTemperature = params[5];
        bltcScene.mode = params[6];
        bltcScene.cycleTime = params[7];

        int reserve = params[9];

        // An exception thrown by a listener is caught and logged; it ends this dispatch, so
        // listeners not yet told miss this scene.
        try {
            synchronized (scene_getSceneListeners) {
                if (scene_getSceneListeners.size() == 0) {
                    return;
                }
                for (int i = scene_getSceneListeners.size() - 1; i >= 0; i--) {
                    Scene_GetSceneListener listener = scene_getSceneListeners.get(i);
                    if (listener != null) {
                        listener.receiveScene(deviceAddr, bltcScene);
                    }
                }

            }
        } catch (Exception e) {
            Log.d(TAG, "scene_respondGet, exception\n" + e.toString());
        }

    }

    public static interface ReceiveSceneMapListener {
        void receiveSceneIdList(byte sceneMapCode, List<Integer> sceneIdList);
    }

    /**
     * A listener already in the list is not added again.
     */
    public void addReceiveSceneMapListener(ReceiveSceneMapListener listener) {
        synchronized (receivceSceneMapListaners) {
            if (receivceSceneMapListaners.contains(listener)) {
                return;
            }
            receivceSceneMapListaners.add(listener);
        }
    }

    public void removeReceiveSceneMapListener(ReceiveSceneMapListener listaner) {
        receivceSceneMapListaners.remove(listaner);
    }

    public void scene_GetMapTable(int meshAddress){
        // Sub-code 0x58; scene map replies with code 89 are decoded from id 1.
        sendCommand((byte) 0xEA, meshAddress, new byte[]{0x0A, 0x58});
    }

    public void scene_GetMapTable1(int meshAddress){
        // Sub-code 0x5C; scene map replies with code 93 are decoded from id 73.
        sendCommand((byte) 0xEA, meshAddress, new byte[]{0x0A, 0x5C});
    }

    public void scene_GetMapTable2(int meshAddress){
        sendCommand((byte) 0xEA, meshAddress, new byte[]{});
    }

    /**
     * Same decoding as alarmReceiveMapTable: the reply code picks base 1, 73 or 137 for
     * BltcUtil.bitMapToIntList, and listeners get the code with the id list.
     */
    private void scene_ReceiveSceneMapTable(byte scenceMapCode, byte[] maps){
        final int NORMAL_START = 1;
        final int GROUP_START = 73;
        final int TARGET_START = 137;

        int basis = NORMAL_START;
        switch (scenceMapCode){
            case USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE:
                basis = NORMAL_START;
                break;

            case USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_1:
                basis = GROUP_START;
                break;

            case USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_2:
                basis = TARGET_START;
                break;
        }
        ArrayList<Integer> sceneIds = BltcUtil.bitMapToIntList(maps,basis);
        for(int i = receivceSceneMapListaners.size() - 1; i >= 0; i--){
            ReceiveSceneMapListener listener = receivceSceneMapListaners.get(i);
            if(listener != null){
                listener.receiveSceneIdList(scenceMapCode,sceneIds);
            }
        }

        BltcDebug.DbgLog(TAG, "receive scene map table, result=" + BltcUtil.intListToString(sceneIds));
    }

    /**
     * Opcode 0xC7 with state type 0; GET_DEVICE_STATE replies that start with 0 are decoded by
     * parseFwVer.
     */
    public void getFwVer(int meshAddr){
        byte[] params = new byte[]{0x00};
        sendCommand((byte) 0xC7,meshAddr,params);
    }

    /**
     * Needs ten bytes with type 0: bytes 1 to 4 are the version as ASCII text, byte 7 the customer
     * number and byte 9 the app number, both unsigned. Bytes 5, 6 and 8 are not read.
     */
    private void parseFwVer(int deviceAddr, byte[] params){
        if(!hasLength(params, 10) || params[0] != 0){
            return;
        }

        byte[] verBytes = new byte[4];
        for(int i = 0; i < verBytes.length; i++){
            verBytes[i] = params[i+1];
        }

        try {
            String version = new String(verBytes, "US-ASCII");
            int customerVer = params[7] & 0xFF;
            int appVer = params[9] & 0xFF;


            for(int i = 0; i < fwVerListeners.size(); i++){
                FwVerListener listener = fwVerListeners.get(i);
                if(listener != null){
                    listener.updateFwVer(deviceAddr,version,customerVer,appVer);
                }
            }
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
            return;
        }

    }


    /**
     * Test of rgb cycle
     */
    public void startRgbCycle(int meshAddress, int speed) {
        // Speeds above 255 are clamped to 255, so 300 sends 0xFF; negative speeds are not clamped
        // and keep only their low byte. The bytes are 0x0A, 0x12, 0 and the speed.
        byte[] cmd = new byte[4];
        final int maxSpeed = 255;
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        byte by_Speed = (byte) (speed & 0xFF);

        cmd[0] = 0x0A;//length
        cmd[1] = 0x12;
        cmd[2] = 0x00;
        cmd[3] = by_Speed;

        sendCommand((byte) 0xEA, meshAddress, cmd);
    }

    /**
     * Common exit for most commands: passes opcode, target and parameters to
     * TelinkLightService.sendCommandNoResponse, so no method here waits for or returns a reply;
     * answers come back through performed.
     */
    public void sendCommand(final byte opcode, final int address, final byte[] param) {
        TelinkLightService.Instance().sendCommandNoResponse(opcode, address, param);
    }

    /**
     * Query status
     */
    public void queryStatus(int meshAddress){
        // Empty payload with opcode BLE_GATT_OP_CTRL_DA; status notifications raised as
        // QUERY_STATUS_NOTIFY are decoded in performed.
        sendCommand(Opcode.BLE_GATT_OP_CTRL_DA.getValue(),meshAddress,new byte[]{});
    }

    public static interface OnlineStatusListener {
        public void onlineStatusChanged(int deviceAddr, ConnectionStatus connectionStatus,
                                        int brightness, BltcLight.LightType lightType, boolean hasMotion);
    }

    /**
     * Each device entry's reserve byte splits into a light type code in bits 0 to 6 and a motion
     * flag in bit 7, so reserve 0x85 gives type code 5 with motion. A null or empty list returns
     * before any listener is called.
     */
    private void onlineStatusNotify(NotificationEvent event) {
        List<OnlineStatusNotificationParser.DeviceNotificationInfo> deviceNotificationInfoList
                = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>)event.parse();
        if(null == deviceNotificationInfoList || deviceNotificationInfoList.size() <= 0){
            return;
        }

        for(OnlineStatusNotificationParser.DeviceNotificationInfo info : deviceNotificationInfoList){
            int deviceAddr = info.meshAddress;
            int brightness = info.brightness;
            BltcLight.LightType lightType = BltcLights.getInstance().getLightType(info.reserve & 0x7F);
            boolean hasMotion = (info.reserve & 0x80) != 0 ? true : false;


            // Listeners are told in order of addition while the list lock is held.
            synchronized (mOnlineStatusListeners){
                for(int i = 0; i < mOnlineStatusListeners.size(); i++ ){
                    mOnlineStatusListeners.get(i).onlineStatusChanged(deviceAddr, info.connectionStatus,
                            brightness,lightType,hasMotion);
                }
            }

        }

    }


    public static interface QueryStatusListener {
        public void onReceivedStatus(int deviceAddr, int batteryVoltage, int lightType, int meshState,
                                     byte brightness, int rcFlag, byte meshFault);
    }

    /**
     * A listener already in the list is logged and not added again.
     */
    public void addQueryStatusListener(QueryStatusListener listener) {
        synchronized (mQueryStatusListeners) {
            if(mQueryStatusListeners.contains(listener)){
                BltcDebug.DbgLog(TAG,"addQueryStatusListener, " +
                        listener.toString() + " exist, no add");
                return;
            }
            mQueryStatusListeners.add(listener);

            BltcDebug.DbgLog(TAG, "dumpQueryStatusListeners after add,mQueryStatusListeners.size=" +
                    mQueryStatusListeners.size());

        }
    }


    public void removeQueryStatusListener(QueryStatusListener listener) {
        synchronized (mQueryStatusListeners) {
            mQueryStatusListeners.remove(listener);
            BltcDebug.DbgLog(TAG,"dumpQueryStatusListeners after remove,size=" + mQueryStatusListeners.size());
        }
    }


    /**
     * Always eight bytes for four groups, each low byte first; groups not given are sent as 0 and
     * those past the fourth are ignored, so {0x8001, 0x8002} gives 01 80 02 80 00 00 00 00.
     */
    public void setRemoteControlGroup(int meshAddress, int[] groups) {
        final byte CMD_REMOTE_CONTROL_GROUP = (byte) 0xEC;
        byte[] params = new byte[8];
        for (int i = 0; i < 4; i++) {
            int group = 0;
            if (i < groups.length) {
                group = groups[i];
            }
            params[2 * i + 0] = (byte) (group & 0xFF);
            params[2 * i + 1] = (byte) ((group >> 8) & 0xFF);
        }
        sendCommand(CMD_REMOTE_CONTROL_GROUP, meshAddress, params);
    }



    public static interface TriacModeListener {
        public void responseTriacMode(int deviceAddr,byte triacMode);
    }

    public void addTriacModeListener(TriacModeListener listener) {
        synchronized (mTriacModeListeners) {
            if (mTriacModeListeners.contains(listener)) {
                return;
            }
            mTriacModeListeners.add(listener);
        }
    }

    public void removeTriacModeListener(TriacModeListener listener) {
        synchronized (mTriacModeListeners) {
            mTriacModeListeners.remove(listener);
        }
    }

    /**
     * Reply code 125: byte 2 carries the mode and byte 1 is not read.
     */
    private void receiveTriacMode(byte[] params, int srcAddr) {
        if (!hasLength(params, 3)) {
            return;
        }

        byte triacMode = params[2];
        for (int i = mTriacModeListeners.size() - 1; i >= 0; i--) {
            TriacModeListener listener = mTriacModeListeners.get(i);
            if (listener != null) {
                listener.responseTriacMode(srcAddr,triacMode);
            }
        }

    }

    /**
     * Labels mode codes for logs. The literals 01, 02 and 05 are octal but equal their decimal
     * values, and 12 and 13 are 0x0C and 0x0D, the STRIP_3CH and STRIP_5CH codes.
     */
    public static String geTriacModeName(int triacMode) {
        String modeName;
        switch (triacMode) {
            case 0:
                modeName = "GET_MODE";
                break;
            case 01:
                modeName = "MODE_BR/STRIP_1CH";
                break;
            case 02:
                modeName = "MODE_CT/STRIP_2CH";
                break;
            case 05:
                modeName = "MODE_RGBW/STRIP_4CH";
                break;
            case 12:
                modeName = "STRIP_3CH";
                break;

            case 13:
                modeName = "STRIP_5CH";
                break;


            default:
                modeName = "unknown";
                break;
        }
        return modeName;
    }

    /**
     * Six bytes: 0x0A, 0x7C, the type code, the mode, and a trailing pair chosen by type: 42 and
     * 50 for Triac0_10V, Adapter0_10V and Adapter0_10V_Microwave, 0 and 0 for Strip, 20 and 10 for
     * any other type. sendFireBeeWorkingMode uses the same per-type pairs.
     */
    public void setTriacMode(int meshAddress, byte triacMode, int type) {
        byte[] params;

        if (type == BltcLight.LightType.Triac0_10V.getTypeCode()) {
            params = new byte[]{0x0A, 0x7C, (byte) type, triacMode, 42, 50};
        } else if (type == BltcLight.LightType.Strip.getTypeCode()) {
            params = new byte[]{0x0A, 0x7C, (byte) type, triacMode, 0, 0};
        } else if (type == BltcLight.LightType.Adapter0_10V.getTypeCode()) {
            params = new byte[]{0x0A, 0x7C, (byte) type, triacMode, 42, 50};
        } else if(type == BltcLight.LightType.Adapter0_10V_Microwave.getTypeCode()){
            params = new byte[]{0x0A, 0x7C, (byte) type, triacMode, 42, 50};
        } else{
            params = new byte[]{0x0A, 0x7C, (byte) type, triacMode, 20, 10};
        }
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xEA, meshAddress, params);
        BltcDebug.DbgLog(TAG, "setTriacMode, triacMode=" + geTriacModeName(triacMode)
                + "=" + triacMode + ",params=" + Arrays.bytesToHexString(params, ":"));

    }

    /**
     * Removes this object from the application's listeners when it is garbage collected; the
     * static field keeps the shared instance reachable.
     */
    @Override
    protected void finalize() throws Throwable {
        BltcDebug.DbgLog(TAG, "finalize, remove telink event listener");
        TelinkLightApplication.getApp().removeEventListener(this);
        super.finalize();
    }


    /**
     * relay setting
     */
    protected void setRelayConfig(int meshAddr, int workMode, int movingDetectThreshold,
                                  int contiginousEventTimeGap) {
        // Six bytes: 0x0A, 0x18, work mode, threshold high byte then low byte, and the time gap's
        // low byte; setRelaySensor's threshold 500 goes out as 0x01, 0xF4.
        byte[] params = new byte[]{0x0A, 0x18, (byte) workMode, (byte) (movingDetectThreshold >> 8),
                (byte) movingDetectThreshold, (byte) contiginousEventTimeGap};
        sendCommand((byte) 0xEA, meshAddr, params);
    }

    public void setRelayManual(int meshAddr) {
        // Work mode 1 with zero threshold and gap; setRelaySensor uses mode 2 with 500 and 10,
        // setRelayLocation mode 3 with zeros.
        setRelayConfig(meshAddr, 0x01, 0, 0);
    }

    public void setRelaySensor(int meshAddr) {
        setRelayConfig(meshAddr, 0x02, 500, 10);
    }

    public void setRelayLocation(int meshAddr) {
        setRelayConfig(meshAddr, 0x03, 0, 0);
    }

    protected void getRelayConfig(int meshAddr) {
        sendCommand((byte) 0xEA, meshAddr, new byte[]{0x0A, 0x16});
    }

    public interface RelayConfigListener {
        void receiveConfig(int deviceAddr, int workMode, int movingDetectThreshold, int contiginousEventTimeGap);

        void receiveSetConfigResponse(int deviceAddr, int result);
    }

    public void addRelayConfigListener(RelayConfigListener listener) {
        synchronized (mRelayConfigListeners) {
            if (mRelayConfigListeners.contains(listener)) {
                return;
            }
            mRelayConfigListeners.add(listener);
        }
    }

    public void removeRelayConfigListener(RelayConfigListener listener) {
        synchronized (mRelayConfigListeners) {
            mRelayConfigListeners.remove(listener);
        }
    }

    /**
     * Reply code 23: byte 1 work mode, bytes 2 and 3 the threshold high byte first (0x01, 0xF4
     * gives 500), byte 4 the gap.
     */
    private void receiveRelayConfig(byte[] params, int srcAddr) {
        if (!hasLength(params, 5)) {
            return;
        }
        int workMode = params[1] & 0xFF;
        int movingDetectThreshold = ((params[2] & 0xFF) << 8) + (params[3] & 0xFF);
        int contiginousEventTimeGap = params[4] & 0xFF;

        for (int i = mRelayConfigListeners.size() - 1; i >= 0; i--) {
            RelayConfigListener listener = mRelayConfigListeners.get(i);
            if (listener != null) {
                listener.receiveConfig(srcAddr, workMode,
                        movingDetectThreshold, contiginousEventTimeGap);
            }
        }

    }

    /**
     * Reply code 25: byte 1 is the result as 0 to 255, passed to every relay listener under the
     * list lock.
     */
    public void receiveRelaySetConfigResponse(byte[] params, int srcAddr) {
        if (!hasLength(params, 2)) {
            return;
        }
        int result = params[1] & 0xFF;
        synchronized (mRelayConfigListeners) {
            for(RelayConfigListener listener : mRelayConfigListeners){
                if(listener != null){
                    listener.receiveSetConfigResponse(srcAddr,result);
                }
            }
        }
    }

    public void addOnlineStatusListener(OnlineStatusListener listener) {
        synchronized (mOnlineStatusListeners) {
            if (mOnlineStatusListeners.contains(listener)) {
                return;
            }
            mOnlineStatusListeners.add(listener);
        }
    }

    public void removeOnlineStatusListener(OnlineStatusListener listener) {
        synchronized (mOnlineStatusListeners) {
            mOnlineStatusListeners.remove(listener);
        }
    }

    /**
     * Hands the request to TriacSetModeRunnable with TRIAC_GET_MODE and starts it with go(); the
     * callback belongs to that class.
     */
    public void getTriacMode(final int targetAddr, byte type,
                             TriacSetModeRunnable.SetModeCallback callback) {

        new TriacSetModeRunnable(targetAddr, TRIAC_GET_MODE, type, callback).go();
    }


    /**
     * OTA
     */
    public interface OtaStateListener{
        void updateOtaState(int deviceAddr, OtaState otaState);
    }

    /**
     * Codes as they appear in byte 1 of an OTA state reply; UNKNOW stands for any value outside 0
     * to 4.
     */
    public enum OtaState{
        IDLE(0),
        SLAVE(1),
        MASTER(2),
        RELAY(3),
        COMPLETE(4),
        UNKNOW(255);

        private int code;

        OtaState(int value){
            code = value;
        }

        public int getCode() {
            return code;
        }
    }


    /**
     * Opcode 0xC7 with state type 5; GET_DEVICE_STATE replies that start with 5 go to
     * parseOtaState.
     */
    public void getOtaState(int meshAddr){
        sendCommand((byte) 0xC7,meshAddr,new byte[]{0x05});
    }

    /**
     * Routes GET_DEVICE_STATE payloads by byte 0, the state type requested with opcode 0xC7: 0 to
     * parseFwVer, 5 to parseOtaState; other types are ignored.
     */
    private void getDeviceStateResponseParser(int deviceAddr,byte[] params){
        if (!hasLength(params, 1)) {
            return;
        }
        byte stateType = params[0];
        switch (stateType){
            case 0:
                parseFwVer(deviceAddr,params);
                break;

            case 5:
                parseOtaState(deviceAddr,params);
                break;

        }

    }


    /**
     * Byte 1 values 0 to 4 map to their states and anything else to UNKNOW; listeners are told in
     * order of addition under the list lock.
     */
    private void parseOtaState(int deviceAddr, byte[] params){
        if (!hasLength(params, 2) || params[0] != 5) {
            return;
        }
        OtaState otaState = OtaState.UNKNOW;

        switch (params[1]){
            case 0:
                otaState = OtaState.IDLE;
                break;
            case 1:
                otaState = OtaState.SLAVE;
                break;
            case 2:
                otaState = OtaState.MASTER;
                break;
            case 3:
                otaState = OtaState.RELAY;
                break;
            case 4:
                otaState = OtaState.COMPLETE;
                break;
        }

        BltcDebug.DbgLog(TAG,"parseOtaState, device=" + deviceAddr + ", otaState=" + otaState.name() +
                ",code=" + otaState.getCode());

        synchronized (mOtaStateListeners){
            for(int i = 0; i < mOtaStateListeners.size(); i++){
                OtaStateListener listener = mOtaStateListeners.get(i);
                if(listener != null){
                    listener.updateOtaState(deviceAddr,otaState);
                }
            }
        }

    }

    public void addOtaStateListener(OtaStateListener otaStateListener){
        synchronized (mOtaStateListeners){
            if(mOtaStateListeners.contains(otaStateListener)){
                return;
            }
            mOtaStateListeners.add(otaStateListener);
        }
    }

    public void removeOtaStateListener(OtaStateListener otaStateListener){
        synchronized (mOtaStateListeners){
            mOtaStateListeners.remove(otaStateListener);
        }
    }

    public void stopMeshOTACommand(){
        // Sent to 0xFFFF, every device, with opcode 0xC6 and the bytes 0xFE, 0xFF.
        TelinkLightService.Instance().sendCommandNoResponse((byte)0xC6,0xFFFF,new byte[]{(byte)0xFE,(byte)0xFF});
    }

    /**
     * Motion
     */

    protected void motionClearSensorCache(int meshAddr) {
        // Motion commands use opcode 0xF4 with 0x20 first and a sub-code second; sub-code 0x00
        // here.
        byte[] params = new byte[]{0x20, 0x00};
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    protected void motionSetParams1(int meshAddr, int mMode, int targetId,
                                    int reportPeriod, int mLightCheckInterval) {
        byte[] params = new byte[0];
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    /**
     * Seven bytes, numbers high byte first: mode, target address, BltcMotionSensor.REPORT_TIME and
     * the sensor's eventTime; target 0x8001 gives 0x80, 0x01.
     */
    protected byte[] motionGenerateParams1(BltcMotionSensor motionSensor) {
        int report = BltcMotionSensor.REPORT_TIME;
        return new byte[]{motionSensor.getMode(),
                (byte) (motionSensor.targetAddress >> 8), (byte) motionSensor.targetAddress,
                (byte) (report >> 8), (byte) report,
                (byte) (motionSensor.eventTime >> 8), (byte) motionSensor.eventTime};
    }

    /**
     * Same layout as motionGenerateParams1, with the report time taken from the sensor instead of
     * a constant.
     */
    protected byte[] sensorGenerateParams1(BltcWNSensor wnSensor) {
        return new byte[]{wnSensor.getMode(),
                (byte) (wnSensor.targetAddress >> 8), (byte) wnSensor.targetAddress,
                (byte) (wnSensor.reportTime >> 8), (byte) wnSensor.reportTime,
                (byte) (wnSensor.eventTime >> 8), (byte) wnSensor.eventTime};
    }

    /**
     * Nine bytes: 0x20, sub-code 0x01 and the seven generated bytes. An exception while building
     * or sending is logged instead of thrown.
     */
    protected void motionSetParams1(BltcMotionSensor motionSensor) {
        byte[] cmd = new byte[9];
        cmd[0] = 0x20;
        cmd[1] = 0x01;
        try {
            byte[] params = motionGenerateParams1(motionSensor);
            for (int i = 0; i < params.length; i++) {
                cmd[i + 2] = params[i];
            }
            sendCommand((byte) 0xF4, motionSensor.meshAddress, cmd);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    protected void sensorSetParams1(BltcWNSensor wnSensor) {
        byte[] cmd = new byte[9];
        cmd[0] = 0x20;
        cmd[1] = 0x01;
        try {
            byte[] params = sensorGenerateParams1(wnSensor);
            for (int i = 0; i < params.length; i++) {
                cmd[i + 2] = params[i];
            }
            sendCommand((byte) 0xF4, wnSensor.meshAddress, cmd);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    protected void motionSetParams2(int meshAddr, int reportPeriod, int lightLevelMax,
                                    int lightLevelMin, int pirEventIntervalTime) {
        byte[] params = new byte[0];
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    /**
     * Seven bytes: sensitivity, then luxOff, luxOn and BltcMotionSensor.BATTERY_REPORT_TIME, each
     * high byte first.
     */
    protected byte[] motionGenerateParams2(BltcMotionSensor motionSensor) {
        int battery = BltcMotionSensor.BATTERY_REPORT_TIME;
        return new byte[]{(byte) motionSensor.sensitivity,
                (byte) (motionSensor.luxOff >> 8), (byte) motionSensor.luxOff,
                (byte) (motionSensor.luxOn >> 8), (byte) motionSensor.luxOn,
                (byte) (battery >> 8), (byte) battery};
    }

    /**
     * Same layout as motionGenerateParams2, with maxLimit, minLimit and the sensor's own battery
     * report time.
     */
    protected byte[] sensorGenerateParams2(BltcWNSensor wnSensor) {
        return new byte[]{(byte) wnSensor.sensitivity,
                (byte) (wnSensor.maxLimit >> 8), (byte) wnSensor.maxLimit,
                (byte) (wnSensor.minLimit >> 8), (byte) wnSensor.minLimit,
                (byte) (wnSensor.batteryReportTime >> 8), (byte) wnSensor.batteryReportTime};
    }

    /**
     * Nine bytes: 0x20, sub-code 0x02 and the seven generated bytes; exceptions are logged.
     */
    protected void motionSetParams2(BltcMotionSensor motionSensor) {
        byte[] cmd = new byte[9];
        cmd[0] = 0x20;
        cmd[1] = 0x02;

        try {
            byte[] params = motionGenerateParams2(motionSensor);
            for (int i = 0; i < params.length; i++) {
                cmd[i + 2] = params[i];
            }
            sendCommand((byte) 0xF4, motionSensor.meshAddress, cmd);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    protected void sensorSetParams2(BltcWNSensor wnSensor) {
        byte[] cmd = new byte[9];
        cmd[0] = 0x20;
        cmd[1] = 0x02;

        try {
            byte[] params = sensorGenerateParams2(wnSensor);
            for (int i = 0; i < params.length; i++) {
                cmd[i + 2] = params[i];
            }
            sendCommand((byte) 0xF4, wnSensor.meshAddress, cmd);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * The mode byte gets 0x01 when the on alarm is enabled and 0x02 for the off alarm, so both
     * give 0x03; on hour, minute, second and off hour, minute, second follow under sub-code 0x05.
     */
    protected void motionSetAlarm(int meshAddr, boolean alarm_on_enable,
                               int alarm_on_hour, int alarm_on_minute, int alarm_on_second,
                               boolean alarm_off_enable,
                               int alarm_off_hour, int alarm_off_minute, int alarm_off_second) {

        int alarmMode = 0;
        if (alarm_on_enable) {
            alarmMode |= 0x01;
        }
        if (alarm_off_enable) {
            alarmMode |= 0x02;
        }


        byte[] params = new byte[]{0x20, 0x05,
                (byte) alarmMode,
                (byte) alarm_on_hour, (byte) alarm_on_minute, (byte) alarm_on_second,
                (byte) alarm_off_hour, (byte) alarm_off_minute, (byte) alarm_off_second};
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    /**
     * Seven bytes for sub-code 0x05. The alarms are enabled only when the light sensor is on and
     * in TIMER mode. Byte 3 is 0 in TIMER mode and 1 otherwise, and byte 6 is byte 3 plus one, so
     * 1 or 2; these two sit where the explicit overload puts the on and off seconds.
     */
    protected byte[] motionGenerateParamsAlarm(BltcMotionSensor motionSensor) {
        byte[] params = new byte[7];
        int alarmEnable = 0;
        if (motionSensor.getLightSensorEnable()
                && motionSensor.getLightSensorMode() == BltcMotionSensor.LightSensorMode.TIMER) {
            alarmEnable = 1;
        }
        // both the on and the off alarm follow the same enable state
        params[0] = (byte) (alarmEnable | (alarmEnable != 0 ? 0x02 : 0x00));
        params[1] = (byte) motionSensor.hourOn;
        params[2] = (byte) motionSensor.minuteOn;
        if (motionSensor.getLightSensorMode() == BltcMotionSensor.LightSensorMode.TIMER) {
            params[3] = 0;
        } else {
            params[3] = 1;
        }
        params[4] = (byte) motionSensor.hourOff;
        params[5] = (byte) motionSensor.minuteOff;
        params[6] = (byte) (params[3] + 1);
        return params;
    }

    protected void motionSetAlarm(BltcMotionSensor motionSensor) {
        byte[] cmd = new byte[9];
        cmd[0] = 0x20;
        cmd[1] = 0x05;
        try {
            byte[] params = motionGenerateParamsAlarm(motionSensor);
            for (int i = 0; i < params.length; i++) {
                cmd[i + 2] = params[i];
            }
            sendCommand((byte) 0xF4, motionSensor.meshAddress, cmd);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    protected void motionGetParams1(int meshAddr){
        // Read requests use sub-codes 0x08, 0x09, 0x0C and 0x22; parseMotionResponse routes the
        // replies by the same values.
        byte[] params = new byte[]{0x20, 0x08};
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    protected void motionGetParams2(int meshAddr){
        byte[] params = new byte[]{0x20, 0x09};
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    protected void motionGetAlarm(int meshAddr){
        byte[] params = new byte[]{0x20, 0x0C};
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    protected void motionGetAdvanceCfg(int meshAddr){
        byte[] params = new byte[]{0x20, 0x22};
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    public void motionGetMcuVersion(int meshAddr){
        byte[] params = new byte[0];
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    public void motionGetLux(int meshAddr){
        byte[] params = new byte[0];
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    public interface MotionListener{
        void receiveLux(int deviceAddress, int sensorId, int lux);
        void receiveParams1(int deviceAddr,byte mode, int targetAddress,int lightDuration,int timeInterval);
        void receiveParams2(int deviceAddr, int maxLightLevel,int minLightLevel,int eventGapTimer,int motionAlarmTimer);
        void receiveAlarmTime(int deviceAddr, boolean alarmOnEnable, int alarmOnHour, int alarmOnMinute, int alarmOnSecond,
                              boolean alarmOffEnable, int alarmOffHour, int alarmOffMinute, int alarmOffSecond);
        void receiveAdvance(int deviceAddr, int alarmType, int lightMode,int level,int sceneId);
        void receiveConfigCommit(int deviceAddr, boolean result);
    }

    public void motionListenerAdd(MotionListener motionListener) {
        synchronized (motionListeners) {
            if(motionListeners.contains(motionListener)){
                return;
            }
            motionListeners.add(motionListener);
        }
    }

    public void motionListenerRemove(MotionListener motionListener) {
        synchronized (motionListeners) {
            motionListeners.remove(motionListener);
        }
    }

    /**
     * Nine bytes under sub-code 0xFF: a flag byte with 0x01 for skipConfig and 0x80 for forceSkip
     * (both give 0x81), crc and light threshold each high byte first, 0x05 or 0x85 for
     * memoryEnable true or false, then brightness.
     */
    protected void sensorConfigCommit(int meshAddr,
            int crc, int lightThreshold, boolean memoryEnable, int brightness, boolean skipConfig,boolean forceSkip
    ){
        byte[] params = new byte[9];
        params[0] = 0x20;
        params[1] = (byte)0xFF;
        params[2] = 0;
        if(skipConfig){
            params[2] = 0x01;
        }
        if (forceSkip) {
            params[2] |= 0x80;
        }
        params[3] = (byte)((crc >> 8) & 0xFF);
        params[4] = (byte)(crc & 0xFF);

        params[5] = (byte)((lightThreshold >> 8) & 0xFF);
        params[6] = (byte)(lightThreshold & 0xFF);
        params[7] = (byte) (memoryEnable ? 0x05 : 0x85);
        params[8] = (byte) brightness;
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    /**
     * Five-byte form of sensorConfigCommit: the same flag byte and crc without threshold, memory
     * and brightness. Motion replies with sub-code 0xFF are handled by parseMotionConfigCommit.
     */
    protected void motionConfigCommit(int meshAddr,
            int crc, boolean skipConfig,boolean forceSkip
    ){
        byte[] params = new byte[5];
        params[0] = 0x20;
        params[1] = (byte)0xFF;
        params[2] = 0;
        if(skipConfig){
            params[2] = 0x01;
        }
        if (forceSkip) {
            params[2] |= 0x80;
        }

        params[3] = (byte)((crc >> 8) & 0xFF);
        params[4] = (byte)(crc & 0xFF);

        sendCommand((byte) 0xF4, meshAddr, params);
    }


    /**
     * MWPH13
     */

    protected void getMMWavePH13Page1(int meshAddr){
        // Opcode 0xF6 with 0xAB; notify-mesh replies carrying 0xAB in byte 1 go to
        // parseMMWavePH13Page1Read, and those with 0xAC, from page 2, to parseMMWavePH13Page2Read.
        byte[] params = new byte[]{(byte) 0xAB};
        sendCommand((byte) 0xF6, meshAddr, params);
    }
    protected void getMMWavePH13Page2(int meshAddr){
        byte[] params = new byte[]{(byte) 0xAC};
        sendCommand((byte) 0xF6, meshAddr,params);
    }

    /**
     * Nine bytes: 0x2B then the eight page 1 bytes; exceptions are logged.
     */
    protected void setMMWavePH13Page1(BltcWNSensor mmWavePH13){
        byte[] cmd = new byte[9];
        cmd[0] = 0x2B;
        try {
            byte[] params = parseMMWavePH13Page1Params(mmWavePH13);
            for (int i = 0; i < params.length; i++) {
                cmd[i + 1] = params[i];
            }
            sendCommand((byte) 0xF6, mmWavePH13.meshAddress, cmd);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Config byte bits: 0x01 enable, 0x02 autoDailyMode, 0x04 anyTime, 0x08 optionBit3, 0x20
     * pirMode, 0x40 gatewayControl, 0x80 notify, with 0x10 left clear; enable plus notify gives
     * 0x81. The target address follows low byte first, then five single-byte settings.
     */
    protected byte[] parseMMWavePH13Page1Params(BltcWNSensor mmWavePH13){

        byte config0 = 0;
        config0 |= mmWavePH13.enable ? 0x01 : 0x00;
        config0 |= mmWavePH13.autoDailyMode ? 0x02 : 0x00;
        config0 |= mmWavePH13.anyTime ? 0x04 : 0x00;
        config0 |= mmWavePH13.optionBit3 ? 0x08 : 0x00;
        config0 |= mmWavePH13.pirMode ? 0x20 : 0x00;
        config0 |= mmWavePH13.gatewayControl ? 0x40 : 0x00;
        config0 |= mmWavePH13.notify ? ((byte)0x80) : 0x00;


        byte addr_lsb = (byte) (mmWavePH13.targetAddress & 0xFF);
        byte addr_msb = (byte) (mmWavePH13.targetAddress >> 8);

        byte triggerSens = (byte) mmWavePH13.triggerSensitivity;
        byte presenceSens = (byte)mmWavePH13.presenceSensitivity;
        byte detection_time = (byte)mmWavePH13.detectTime;
        byte latency = (byte)mmWavePH13.latency;
        byte actionId = (byte)mmWavePH13.actionId;


        return new byte[] {
                config0,
                addr_lsb,
                addr_msb,
                triggerSens,
                presenceSens,
                detection_time,
                latency,
                actionId};
    }

    /**
     * Nine bytes: 0x2C then the eight page 2 bytes; exceptions are logged.
     */
    protected void setMMWavePH13Page2(BltcWNSensor mmWavePH13){
        byte[] cmd = new byte[9];
        cmd[0] = 0x2C;
        try {
            byte[] params = parseMMWavePH13Page2Params(mmWavePH13);
            for (int i = 0; i < params.length; i++) {
                cmd[i + 1] = params[i];
            }
            sendCommand((byte) 0xF6, mmWavePH13.meshAddress, cmd);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Eight bytes: pirEventLux and eventTime each high byte first, then minRange, maxRange, rFGain
     * and hpf as single bytes.
     */
    protected byte[] parseMMWavePH13Page2Params(BltcWNSensor mmWavePH13){

        byte lux_msb = (byte)(mmWavePH13.pirEventLux >> 8);
        byte lux_lsb = (byte)(mmWavePH13.pirEventLux & 0xFF );
        byte event_msb = (byte)(mmWavePH13.eventTime >> 8);
        byte event_lsb = (byte)(mmWavePH13.eventTime & 0xFF);

        byte minRange = (byte) mmWavePH13.minRange;
        byte maxRange = (byte) mmWavePH13.maxRange;
        byte rf_gain = (byte) mmWavePH13.rFGain;
        byte hpf = (byte) mmWavePH13.hpf;
        return new byte[]{
                lux_msb,lux_lsb,event_msb,event_lsb,
                minRange,maxRange,
                rf_gain,
                hpf
        };


    }

    /**
     * 0x6D, six zero bytes, then crcCode high byte first in bytes 7 and 8; the 0x6D
     * acknowledgement is read by parseMMWavePH13Page3ARC.
     */
    protected void setMMWavePH13Page3(int meshAddr, int crcCode){

        byte[] cmd = new byte[9];
        java.util.Arrays.fill(cmd,(byte)0);
        cmd[0] = 0x6D;
        cmd[7] = (byte)((crcCode >> 8) & 0xFF);
        cmd[8] = (byte)(crcCode & 0xFF);

        try {

            sendCommand((byte) 0xF6, meshAddr, cmd);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    protected void getFirebeeWorkingMode(int meshAddr){
        // 0xA7 asks for the working mode; notify-mesh replies with 0xA7 go to
        // parseFireBeeWorkingMode.
        byte[] cmd = new byte[]{(byte) 0xA7};
        sendCommand((byte) 0xF6, meshAddr, cmd);
    }

    public void mmWavePH13ListenerAdd(MMWavePH13Listener listener){
        synchronized (mmWavePH13Listeners){
            if(mmWavePH13Listeners.contains(listener)){
                return;
            }
            mmWavePH13Listeners.add(listener);
        }
    }

    public void mmWavePH13ListenerRemove(MMWavePH13Listener listener){
        synchronized (mmWavePH13Listeners){
            mmWavePH13Listeners.remove(listener);
        }
    }

    /**
     * Firebee Remote Key
     */

    public void getFirebeeRemoteKey12(int meshAddr){
        // 0xA0 to 0xA3 request the key pairs named 12, 34, 56 and 78; replies carrying the same
        // byte go to parseFireBeeRemoteKey and from there to the matching receiveParamsKey method.
        byte[] cmd = new byte[]{(byte) 0xA0};
        sendCommand((byte) 0xF6, meshAddr, cmd);
    }

    public void getFirebeeRemoteKey34(int meshAddr){
        byte[] cmd = new byte[]{(byte) 0xA1};
        sendCommand((byte) 0xF6, meshAddr,cmd);
    }

    public void getFirebeeRemoteKey56(int meshAddr){
        byte[] cmd = new byte[]{(byte) 0xA2};
        sendCommand((byte) 0xF6, meshAddr,cmd);
    }

    public void getFirebeeRemoteKey78(int meshAddr){
        byte[] cmd = new byte[]{(byte) 0xA3};
        sendCommand((byte) 0xF6, meshAddr,cmd);
    }

    public void getFirebeeRemoteKeyMM(int meshAddr){
        byte[] cmd = new byte[0];
        sendCommand((byte) 0xF6, meshAddr,cmd);
    }



    public void firebeeRemoteKeyListenerListenerAdd(FirebeeRemoteKeyListener listener){
        synchronized (this.firebeeRemoteKeyListeners){
            if(firebeeRemoteKeyListeners.contains(listener)){
                return;
            }
            firebeeRemoteKeyListeners.add(listener);
        }
    }

    public void firebeeRemoteKeyListenerRemove(FirebeeRemoteKeyListener listener){
        synchronized (this.firebeeRemoteKeyListeners){
            firebeeRemoteKeyListeners.remove(listener);
        }
    }

    /**
     *Remote Key
     */

    protected void remoteKeyClearCacheData(int meshAddress){
        // Remote key commands use opcode 0xF4 with 0x21 first and a sub-code second; sub-code 0x00
        // here.
        sendCommand((byte) 0xF4, meshAddress, new byte[]{0x21, 0x00});
    }

    /**
     * Ten bytes: 0x21, sub-code 0x01 and eight function bytes from
     * remoteKeyGenerateFunctionsParams.
     */
    protected void remoteKeySetFunction(int meshAddr, int[] keyFunctions){
        byte[] cmd = new byte[10];
        cmd[0] = 0x21;
        cmd[1] = 0x01;
        byte[] keyFuncyionParams = remoteKeyGenerateFunctionsParams(keyFunctions);
        for( int i = 0; i < keyFuncyionParams.length; i++){
            cmd[i + 2] = keyFuncyionParams[i];
        }
        sendCommand((byte) 0xF4, meshAddr, cmd);
    }

    /**
     * Copies at most eight entries, each cut to its low byte, and leaves the rest 0, so {1, 3}
     * gives 01 03 00 00 00 00 00 00.
     */
    protected byte[] remoteKeyGenerateFunctionsParams(int[] keyFunctions){
        final int CONFIG_LENGTH = 8;
        byte[] byteFuntions = new byte[CONFIG_LENGTH];
        java.util.Arrays.fill(byteFuntions, (byte) 0);
        for(int i = 0; (i < keyFunctions.length) && (i < CONFIG_LENGTH); i++){
            byteFuntions[i] = (byte) (keyFunctions[i] & 0xFF);
        }
        return byteFuntions;
    }

    protected void remoteKeySetGroup(int meshAddr, int[] groupIds){
        byte[] cmd = new byte[10];
        java.util.Arrays.fill(cmd,(byte)0);
        cmd[0] = 0x21;
        cmd[1] = 0x02;
        byte[] groupParams = remoteKeyGenerateGroupsParams(groupIds);
        for( int i = 0; i < groupParams.length; i++){
            cmd[i + 2] = groupParams[i];
        }
        sendCommand((byte) 0xF4, meshAddr, cmd);
    }

    /**
     * Keeps only the low byte of each group address, so 0x8003 becomes 0x03; parseRemoteKeyGroupId
     * adds 0x8000 back when reading.
     */
    protected byte[] remoteKeyGenerateGroupsParams(int[] groupIds){
        final int CONFIG_LENGTH = 8;
        byte[] groups = new byte[CONFIG_LENGTH];
        java.util.Arrays.fill(groups, (byte) 0);
        for(int i = 0; (i < groupIds.length) && (i < CONFIG_LENGTH); i++){
            groups[i] = (byte) (groupIds[i] & 0xFF);
        }
        return groups;
    }

    protected void remoteKeySetScene(int meshAddr, int[] sceneIds){
        byte[] cmd = new byte[10];
        java.util.Arrays.fill(cmd,(byte)0);
        cmd[0] = 0x21;
        cmd[1] = 0x03;
        byte[] sceneParams = remoteKeyGenerateScenesParams(sceneIds);
        for( int i = 0; i < sceneParams.length; i++){
            cmd[i + 2] = sceneParams[i];
        }
        sendCommand((byte) 0xF4, meshAddr, cmd);
    }

    /**
     * Same eight-slot rule for scene ids, which fit a byte.
     */
    protected byte[] remoteKeyGenerateScenesParams(int[] sceneIds){
        final int CONFIG_LENGTH = 8;
        byte[] scenes = new byte[CONFIG_LENGTH];
        java.util.Arrays.fill(scenes,(byte)0);
        for(int i = 0; (i < sceneIds.length) && (i < CONFIG_LENGTH); i++){
            scenes[i] = (byte) (sceneIds[i] & 0xFF);
        }
        return scenes;
    }

    protected void remoteKeyGetFunction(int meshAddr){
        // Sub-codes 0x04, 0x05 and 0x06 read functions, groups and scenes; parseRemoteKeyConfig
        // routes the replies by the same values.
        byte[] cmd = new byte[]{0x21, 0x04};
        sendCommand((byte) 0xF4, meshAddr, cmd);
    }

    protected void remoteKeyGetGroup(int meshAddr){
        byte[] cmd = new byte[]{0x21, 0x05};
        sendCommand((byte) 0xF4, meshAddr, cmd);
    }

    protected void remoteKeyGetScene(int meshAddr){
        byte[] cmd = new byte[]{0x21, 0x06};
        sendCommand((byte) 0xF4, meshAddr, cmd);
    }

    /**
     * Five bytes: 0x21, 0xFF, 1 when skipConfig and 0 otherwise, then crcCode high byte first;
     * replies with sub-code 0xFF are read by parseRemoteConfigCommit.
     */
    protected void remoteKeyConfigCommit(int meshAddr, int crcCode,boolean skipConfig){
        byte[] cmd = new byte[5];
        cmd[0] = 0x21;
        cmd[1] = (byte) 0xFF;
        cmd[2] = 0;
        if(skipConfig){
            cmd[2] = 1;
        }
        cmd[3] = (byte) ((crcCode >> 8) & 0xFF);
        cmd[4] = (byte) (crcCode & 0xFF);
        sendCommand((byte) 0xF4, meshAddr, cmd);
    }

    /**
     * Handles expanded notifies whose byte 0 is 0xF7, routing by byte 1, the same sub-codes the
     * get and commit requests send.
     */
    private void parseRemoteKeyConfig(byte[] params, int srcAddr){
        if (!hasLength(params, 2)) {
            return;
        }

        BltcDebug.DbgLog(TAG, "parseRemoteKeyConfig,srcAddr=" + srcAddr +
        ",params=" + BltcUtil.bytesToHex(params,':'));

        switch (params[1]){
            case 0x04:
                parseRemoteKeyFunction(params,srcAddr);
                break;
            case 0x05:
                parseRemoteKeyGroupId(params,srcAddr);
                break;
            case 0x06:
                parseRemoteKeySceneId(params,srcAddr);
                break;
            case (byte)0xFF:
                parseRemoteConfigCommit(params,srcAddr);
                break;
        }

    }

    /**
     * RemoteKey Listener
     */
    public interface RemoteKeyListener{
        void onReceiveFunction(int deviceAddr, int[] functions);
        void onReceivGroupId(int deviceAddr, int[] groupId);
        void onReceiveSceneId(int deviceAddr, int[] sceneId);
        void onReceiveConfigCommit(int deviceAddr, boolean result);
    }

    public void addRemoteKeyListener(RemoteKeyListener listener){
        synchronized (remoteKeyListeners){
            if(remoteKeyListeners.contains(listener)){
                return;
            }
            remoteKeyListeners.add(listener);
        }
    }

    public void removeRemoteKeyListener(RemoteKeyListener listener){
        synchronized (remoteKeyListeners){
            remoteKeyListeners.remove(listener);
        }
    }

    /**
     * Bytes from index 2 fill up to eight function slots as unsigned values; a shorter reply
     * leaves the remaining slots 0 and extra bytes are ignored. The lock is taken per listener
     * with the index rechecked, as in the status dispatch.
     */
    private void parseRemoteKeyFunction(byte[] params,int srcAddr){

        final int NUMBER = 8;
        int[] functions = new int[NUMBER];
        java.util.Arrays.fill(functions,0);
        if(params.length >= 2) {
            for(int i = 2; i < params.length; i++){
                if((i -2) >= NUMBER){
                    break;
                }
                functions[i-2] = (0xFF & params[i]);
            }
        }

        for (int i = remoteKeyListeners.size() - 1; i >= 0; i--) {
            synchronized (remoteKeyListeners) {
                if(i >= remoteKeyListeners.size()){
                    continue;
                }
                RemoteKeyListener listener = remoteKeyListeners.get(i);
                if(null != listener) {
                    listener.onReceiveFunction(srcAddr,functions);
                }

            }
        }
    }
    /**
     * Same as parseRemoteKeyFunction but adds 0x8000 to each byte read, so 0x03 is reported as
     * 0x8003; slots past the end of a short reply stay 0, while a zero byte in the reply becomes
     * 0x8000.
     */
    private void parseRemoteKeyGroupId(byte[] params, int srcAddr){

        final int NUMBER = 8;
        final int ADD = 0x8000;
        int[] ids = new int[NUMBER];
        java.util.Arrays.fill(ids,0);


        if(params.length >= 2) {
            for(int i = 2; i < params.length; i++){
                if((i -2) >= NUMBER){
                    break;
                }
                ids[i-2] = (0xFF & params[i]) + ADD;
            }
        }

        for (int i = remoteKeyListeners.size() - 1; i >= 0; i--) {
            synchronized (remoteKeyListeners) {
                if(i >= remoteKeyListeners.size()){
                    continue;
                }
                RemoteKeyListener listener = remoteKeyListeners.get(i);
                if(null != listener) {
                    listener.onReceivGroupId(srcAddr,ids);
                }

            }
        }
    }

    private void parseRemoteKeySceneId(byte[] params, int srcAddr){

        final int NUMBER = 8;
        int[] ids = new int[NUMBER];
        java.util.Arrays.fill(ids,0);


        if(params.length >= 2) {
            for(int i = 2; i < params.length; i++){
                if((i -2) >= NUMBER){
                    break;
                }
                ids[i-2] = (0xFF & params[i]);
            }
        }

        for (int i = remoteKeyListeners.size() - 1; i >= 0; i--) {
            synchronized (remoteKeyListeners) {
                if(i >= remoteKeyListeners.size()){
                    continue;
                }
                RemoteKeyListener listener = remoteKeyListeners.get(i);
                if(null != listener) {
                    listener.onReceiveSceneId(srcAddr,ids);
                }

            }
        }
    }

    /**
     * Byte 2 equal to 0 means success.
     */
    private void parseRemoteConfigCommit(byte[] params, int srcAddr){
        if (!hasLength(params, 3)) {
            return;
        }
        boolean result;
        if(params[2] == 0){
            result = true;
        } else {
            result = false;
        }

        BltcDebug.DbgLog(TAG, "parseRemoteConfigCommit, srcAddr=" + srcAddr +
                "" + params[2] + "" + result);


        for (int i = remoteKeyListeners.size() - 1; i >= 0; i--) {
            synchronized (remoteKeyListeners) {
                if(i >= remoteKeyListeners.size()){
                    continue;
                }
                RemoteKeyListener listener = remoteKeyListeners.get(i);
                if(null != listener) {
                    listener.onReceiveConfigCommit(srcAddr,result);
                }

            }
        }
    }

    /**
     * firebee rc
     */
    protected void sendFireBeeRemoteKey12(int meshAddress, int[] functions,
                                          int[] groupIds, int[] sceneIds){
        // Nine bytes: 0x20 and the eight bytes for the keys at indexes 0 and 1. The 34, 56 and 78
        // variants use 0x21 to 0x23 with indexes 2-3, 4-5 and 6-7, so the arrays need at least
        // eight entries for the last one.
        byte[] cmd = new byte[9];
        cmd[0] = 0x20;
        byte[] params = parseFireBeeRemoteKeyParams(functions[0],groupIds[0],sceneIds[0],
                functions[1],groupIds[1],sceneIds[1]);

        System.arraycopy(params, 0, cmd, 1, params.length);

        sendCommand((byte) 0xF6, meshAddress, cmd);
    }

    protected void sendFireBeeRemoteKey34(int meshAddress, int[] functions,
                                          int[] groupIds, int[] sceneIds){
        byte[] cmd = new byte[9];
        cmd[0] = 0x21;
        byte[] params = parseFireBeeRemoteKeyParams(functions[2],groupIds[2],sceneIds[2],
                functions[3],groupIds[3],sceneIds[3]);

        System.arraycopy(params, 0, cmd, 1, params.length);

        sendCommand((byte) 0xF6, meshAddress, cmd);
    }

    protected void sendFireBeeRemoteKey56(int meshAddress, int[] functions,
                                          int[] groupIds, int[] sceneIds){
        byte[] cmd = new byte[9];
        cmd[0] = 0x22;
        byte[] params = parseFireBeeRemoteKeyParams(functions[4],groupIds[4],sceneIds[4],
                functions[5],groupIds[5],sceneIds[5]);

        System.arraycopy(params, 0, cmd, 1, params.length);

        sendCommand((byte) 0xF6, meshAddress, cmd);
    }

    protected void sendFireBeeRemoteKey78(int meshAddress, int[] functions,
                                          int[] groupIds, int[] sceneIds){
        byte[] cmd = new byte[9];
        cmd[0] = 0x23;
        byte[] params = parseFireBeeRemoteKeyParams(functions[6],groupIds[6],sceneIds[6],
                functions[7],groupIds[7],sceneIds[7]);

        System.arraycopy(params, 0, cmd, 1, params.length);

        sendCommand((byte) 0xF6, meshAddress, cmd);
    }

    /**
     * 0x64, six zeros, then crcCode high byte first; 0x64 acknowledgements are read by
     * parseRcSetKeyCommitARC.
     */
    protected void sendFirebeeWsSetKeyCommit(int meshAddr, int crcCode){
        byte[] cmd = new byte[]{0x64, 0, 0, 0, 0, 0, 0, (byte) (crcCode >> 8), (byte) crcCode};
        sendCommand((byte) 0xF6, meshAddr, cmd);
    }

    /**
     * Two four-byte key records: function, group address low byte then high byte, scene id; group
     * 0x8003 gives 0x03, 0x80.
     */
    protected byte[] parseFireBeeRemoteKeyParams(int function1, int groupId1, int sceneId1,
                                                 int function2, int groupId2, int sceneId2){
        return new byte[]{
                (byte)function1,
                (byte)(groupId1 & 0xFF),
                (byte)((groupId1 >> 8) & 0xFF),
                (byte)sceneId1,

                (byte)function2,
                (byte)(groupId2 & 0xFF),
                (byte)((groupId2 >> 8) & 0xFF),
                (byte)sceneId2
        };
    }

    /**
     *FireBee Working Mode
     */
    protected void sendFireBeeWorkingMode(int meshAddr,int workingMode,int type, boolean sureSet){
        // Five bytes: 0x27, type code, mode, and the same per-type trailing pair as setTriacMode.
        byte[] cmd;
        if (type == BltcLight.LightType.Triac0_10V.getTypeCode()) {
            cmd = new byte[]{(byte) 0x27, (byte) type, (byte) workingMode,
                    (byte) 42, (byte) 50};
        } else if(type == BltcLight.LightType.Strip.getTypeCode()) {
            cmd = new byte[]{(byte) 0x27, (byte) type, (byte)workingMode, 0, 0};
        } else if(type == BltcLight.LightType.Adapter0_10V.getTypeCode()){
            cmd = new byte[]{(byte) 0x27, (byte) type, (byte) workingMode,
                    (byte) 42, (byte) 50};
        } else if(type == BltcLight.LightType.Adapter0_10V_Microwave.getTypeCode()) {
            cmd = new byte[]{(byte) 0x27, (byte) type, (byte)workingMode, 42, 50};
        } else {
            cmd = new byte[]{(byte) 0x27, (byte) type, (byte)workingMode, 20, 10};
        }


        // sureSet turns 0x27 into 0x67, the code parseNotifyMesh routes to
        // parseFireBeeWorkingModeAck.
        if(sureSet){
            cmd[0] |= (byte) 0x40;
        }

        sendCommand((byte) 0xF6, meshAddr, cmd);

    }


    /**
     * Mesh Pair
     */

    public void temporarilyToDefaultMesh(int meshAddr, int recoverTimer, int wakeupTime/*second*/){
        // Four bytes: 0x01, the recover timer's low byte, then wakeupTime high byte first; 300
        // seconds gives 0x01, 0x2C.
        byte[] cmd = new byte[]{0x01, (byte) recoverTimer, (byte) (wakeupTime >> 8), (byte) wakeupTime};
        sendCommand((byte) 0xF4, meshAddr, cmd);
    }

    /**
     * Only the low byte of wakeupTime fits, so values above 255 seconds wrap, and 300 sends 44.
     */
    public void forceToNormalMesh(int meshAddr, int wakeupTime/*second*/){
        int opcode = 0x02;
        byte[] cmd = new byte[2];
        cmd[0] = (byte)opcode;
        cmd[1] = (byte) (wakeupTime & 0xFF);
        sendCommand((byte) 0xF4, meshAddr, cmd);
    }


    public static interface MeshPairBroadcastListener {
        void broadcastResponse(int deviceAddr, String mac, BltcLight.LightType type,int ownerAddr, BltcLight.SType sType);
    }

    /**
     * Not a static class, so it is created through an instance, as in
     * BltcMeshCommand.getInstance().new BroadcastSetting(); every field starts at false or 0.
     */
    public class BroadcastSetting{
        public boolean isNewDevices;
        public boolean isOldDevices;
        public boolean enableShow;
        public int interval;
        public int times;
        public int keepTime;
        public int page;
        public int range;

    }

    /**
     * Eight bytes: 0x03, flags (0x01 new devices, 0x02 old devices, 0x80 show), interval, times,
     * keepTime high byte first, page and range, each cut to a byte. New and old devices with show
     * give flags 0x83.
     */
    public void startMeshPairBroadcast(int meshAddr, BroadcastSetting setting){
        byte[] cmd = new byte[8];
        cmd[0] = 0x03;
        cmd[1] = 0;
        if(setting.isNewDevices){
            cmd[1] |= 0x01;
        }
        if(setting.isOldDevices){
            cmd[1] |= 0x02;
        }
        if(setting.enableShow){
            cmd[1] |= 0x80;
        }
        cmd[2] = (byte)setting.interval;
        cmd[3] = (byte)setting.times;
        cmd[4] = (byte)((setting.keepTime >> 8) & 0xFF);
        cmd[5] = (byte)(setting.keepTime & 0xFF);
        cmd[6] = (byte)setting.page;
        cmd[7] = (byte)setting.range;


        sendCommand((byte) 0xF4, meshAddr, cmd);
        BltcDebug.DbgLog(TAG, "MeshPairBroadcast cmd, targetAddr=" + meshAddr +
        " params=" + BltcUtil.bytesToHex(cmd,':')
        );

    }

    /**
     * Nine bytes: 0x04, interval, times and six MAC bytes in reverse order, left zero for an empty
     * mac; "11:22:33:44:55:66" is sent as 66 55 44 33 22 11. The MAC has to be six bytes long to
     * fit.
     */
    public void stopMeshPairBroadcast(int meshAddr, String mac, int interval, int times) {
        byte[] cmd = new byte[9];
        java.util.Arrays.fill(cmd,(byte)0);
        cmd[0] = 0x04;
        cmd[1] = (byte) interval;
        cmd[2] = (byte) times;
        if(!Strings.isEmpty(mac)){
            byte[] macBytes = BltcUtil.byteArrayReverse(hexStringToByteArray(mac,":"));
            for (int i = 0; i < macBytes.length; i++ ){
                cmd[i + 3] = macBytes[i];
            }
        }
        sendCommand((byte) 0xF4, meshAddr, cmd);
    }

    /**
     * Ten bytes: 0x06, the count with bit 0x80 set for SHOW_MODE_STEP, the on and off durations,
     * then zeros. The count shares its byte with that flag, so a count of 128 or more sets the
     * same bit.
     */
    public void showFlashLight(int meshAddr,
                               int showMode,
                               int showTimes,
                               int onDuration,
                               int offDuration, String customerFlag) {
        byte[] cmd = new byte[10];
        java.util.Arrays.fill(cmd,(byte)0);

        cmd[0] = 0x06;
        cmd[1] = (byte) (showTimes & 0xFF);
        if(showMode == SHOW_MODE_STEP){
            cmd[1] |= 0x80;
        }
        cmd[2] = (byte) onDuration;
        cmd[3] = (byte) offDuration;


        sendCommand((byte) 0xF4, meshAddr, cmd);
    }

    public void showFlashLightDefault(int meshAddr,String customerFlag){
        // Direct mode, three flashes, 8 on and 8 off.
        showFlashLight(meshAddr,SHOW_MODE_DIRECT,3,8,8,customerFlag);

    }

    /**
     * Rejects and logs unless meshName has exactly ten characters and password exactly four. Sends
     * the last four characters of meshName, the four password bytes, the duration's low byte and 1
     * or 0 for needResetOldMesh under opcode 0xF5; for "ABCDEFGHIJ" the name bytes are "GHIJ".
     * Returns true once sent and false on rejection or an encoding error.
     */
    public boolean setMeshInfo(int srcAddr,String meshName,
                               String password,int duration,boolean needResetOldMesh){
        byte[] cmd = new byte[10];
        if((meshName.length() != 10) || (password.length() != 4)){
            BltcDebug.DbgLog(TAG,"setMeshInfo fail, meshName=" + meshName);
            return false;
        }

        try {
            byte[] meshNameBytes = new byte[4];
            byte[] passwordBytes = new byte[4];
            java.util.Arrays.fill(meshNameBytes,(byte)0);
            java.util.Arrays.fill(passwordBytes,(byte)0);
            byte[] meshNameFull = meshName.substring(meshName.length() - 4,meshName.length())
                    .getBytes("US-ASCII");
            byte[] passwordFull = password.getBytes("US-ASCII");


            for(int i = 0; i < meshNameFull.length; i++){
               cmd[i] = meshNameFull[i];
               cmd[i + 4] = passwordFull[i];
            }
        }catch (Exception e){
            Log.d(TAG,e.toString());
            return false;
        }
        cmd[8] = (byte)duration;
        cmd[9] = 0;
        if(needResetOldMesh){
            cmd[9] = 1;
        }

        try {
            BltcDebug.DbgLog(TAG, "setMeshInfo, meshName=" + meshName);
        } catch (Exception e){
            BltcDebug.DbgLog(TAG,e.toString());
        }

        sendCommand((byte) 0xF5, srcAddr, cmd);
        return true;
    }



    /**
     * Routes USER_ALL_NOTIFY_EXPAND payloads by byte 0: 0xF0 and 0xF1 go to both the add-device
     * parser and parseNotifyMesh, 0xF4 to the motion parser, 0xF5 to parseNotifyMesh alone and
     * 0xF7 to the remote key parser; other values are dropped.
     */
    private void userAllResponseExpandParser(byte[] params, int srcAddr){
        if (!hasLength(params, 1)) {
            return;
        }
        switch (params[0]){
            case (byte)0xF0:
            case (byte)0xF1:
                parseMeshAddDeviceResponse(params,srcAddr);
                parseNotifyMesh(params,srcAddr);
                break;
            case (byte)0xF4:
                parseMotionResponse(params,srcAddr);
                break;
            case (byte)0xF7:
                parseRemoteKeyConfig(params,srcAddr);
                break;
            case (byte)0xF5:
                parseNotifyMesh(params,srcAddr);
                break;
        }
    }

    /**
     * Routes 0xF4 notifies by byte 1, the sub-code of the matching read or commit request.
     * Listeners in this and the other motion parsers are called without taking the list lock.
     */
    private void parseMotionResponse(byte[] params, int srcAddr){
        if (!hasLength(params, 2)) {
            return;
        }

        BltcDebug.DbgLog(TAG, "parseMotionResponse,srcAddr=" + srcAddr +
                ",params=" + BltcUtil.bytesToHex(params,':'));

        switch (params[1]){
            case 0x08:
                parseMotionSensorParams1(params, srcAddr);
                break;

            case 0x09:
                parseMotionSensorParams2(params, srcAddr);
                break;
            case 0x0C:
                parseMotionAlarmTime(params,srcAddr);
                break;
            case 0x22:
                parseMotionSensorAdvance(params,srcAddr);
                break;
            case (byte)0xFF:
                parseMotionConfigCommit(params,srcAddr);
                break;
            case 0x10:
                // Bytes 2 to 5 as ASCII text, only logged.
                final int LENGTH = 4;
                if (!hasLength(params, 2 + LENGTH)) {
                    break;
                }
                byte[] mcuVersion = new byte[LENGTH];
                for(int i = 0; i < LENGTH; i++){
                    mcuVersion[i] = params[2 + i];
                }
                try {
                    BltcDebug.DbgLog(TAG, "GET_MCU_VERSION," + new String(mcuVersion,"US-ASCII"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case 0x11:
                if (!hasLength(params, 5)) {
                    break;
                }
                // Byte 2 is the sensor id and bytes 3 and 4 the lux value high byte first, so
                // 0x01, 0x2C gives 300.
                int actualSensorId = 0xFF & params[2];
                int lux = ((0xFF & params[3]) * 256) +(0xFF & params[4]);
                BltcDebug.DbgLog(TAG, "GET_LIGHT_SENSOR_LUX,sensorId=" + actualSensorId +
                "" + lux);

                for (int i = motionListeners.size() - 1; i >= 0; i--) {
                    motionListeners.get(i).receiveLux(srcAddr,actualSensorId, lux);
                }


                break;
        }
    }

    /**
     * Byte 2 is the mode, passed as the raw byte; bytes 3-4, 5-6 and 7-8 are the target, report
     * period and check interval, each high byte first, in the order motionGenerateParams1 writes.
     */
    private void parseMotionSensorParams1(byte[] params, int srcAddr){
        if (!hasLength(params, 9)) {
            return;
        }

        byte mode = params[2];

        int mMode = ((int) params[2] & 0xFF);
        int targetId = ((int) params[3] & 0xFF) * 256 + ((int) params[4] & 0xFF);
        int reportPeriod = ((int) params[5] & 0xFF) * 256 + ((int) params[6] & 0xFF);
        int mLightCheckInterval = ((int) params[7] & 0xFF) * 256 + ((int) params[8] & 0xFF);

        BltcDebug.DbgLog(TAG, "parseMotionSensorParams1,srcAddr=" + srcAddr + ",mMode=0x" + Integer.toHexString(mMode) +
                ",targetId=" + targetId +",eventTime="+mLightCheckInterval);


        for (int i = motionListeners.size() - 1; i >= 0; i--) {
            motionListeners.get(i).receiveParams1(
                    srcAddr,mode, targetId, reportPeriod, mLightCheckInterval);
        }
    }

    /**
     * Laid out like motionGenerateParams2: one single byte, then three values each high byte
     * first.
     */
    private void parseMotionSensorParams2(byte[] params, int srcAddr){
        if (!hasLength(params, 9)) {
            return;
        }
        int minBrightness = ((int) params[2] & 0xFF);
        int lightLevelMax = ((int) params[3] & 0xFF) * 256 + ((int) params[4] & 0xFF);
        int lightLevelMin = ((int) params[5] & 0xFF) * 256 + ((int) params[6] & 0xFF);
        int pirEventInterval = ((int) params[7] & 0xFF) * 256 + ((int) params[8] & 0xFF);

        BltcDebug.DbgLog(TAG, "parseMotionSensorParams2,srcAddr=" + srcAddr +
                ""+ minBrightness +""+lightLevelMax + "" + lightLevelMin +",batReportTime=" + pirEventInterval);


        for (int i = motionListeners.size() - 1; i >= 0; i--) {
            motionListeners.get(i).receiveParams2(
                    srcAddr,minBrightness, lightLevelMax, lightLevelMin, pirEventInterval);
        }
    }


    /**
     * Mode bit 0x01 enables the on alarm and 0x02 the off alarm, as motionSetAlarm writes them;
     * the six times are bytes 3 to 8.
     */
    private void parseMotionAlarmTime(byte[] params, int srcAddr){
        if (!hasLength(params, 9)) {
            return;
        }
        byte alarmMode = params[2];
        boolean alarmOnEnable = (alarmMode & 0x01) > 0 ? true : false;
        boolean alarmOffEnable = (alarmMode & 0x02) > 0 ? true : false;
        int alarmOnHour = 0xFF & params[3];
        int alarmOnMinute = 0xFF & params[4];
        int alarmOnSecond = 0xFF & params[5];
        int alarmOffHour = 0xFF & params[6];
        int alarmOffMinute = 0xFF & params[7];
        int alarmOffSecond = 0xFF & params[8];

        BltcDebug.DbgLog(TAG, "parseMotionAlarmTime,srcAddr=" + srcAddr +
                ",enableOn=" + alarmOnEnable + ",hourOn=" + alarmOnHour + ",minuteOn=" + alarmOnMinute +
                ",secondOn=" + alarmOnSecond + ",enableOff=" + alarmOffEnable +
                ",hourOff=" + alarmOffHour + ",minuteOff=" + alarmOffMinute +
                ",secondOff=" + alarmOffSecond
                );

        for (int i = motionListeners.size() - 1; i >= 0; i--) {
            motionListeners.get(i).receiveAlarmTime(srcAddr,alarmOnEnable,
                    alarmOnHour, alarmOnMinute, alarmOnSecond, alarmOffEnable,
                    alarmOffHour, alarmOffMinute, alarmOffSecond);
        }
    }

    /**
     * Bytes 2 and 3 form a 16-bit value high byte first; bytes 4 to 6 are single unsigned bytes.
     */
    private void parseMotionSensorAdvance(byte[] params, int srcAddr){
        if (!hasLength(params, 7)) {
            return;
        }
        int alarmType = (0xFF & params[2]) * 256 + (0xFF & params[3]);
        int lightMode = (0xFF & params[4]);
        int level = (0xFF & params[5]);
        int sceneId = (0xFF & params[6]);

        BltcDebug.DbgLog(TAG, "parseMotionSensorAdvance,srcAddr=" + srcAddr +
                ""+alarmType+",advanceCfg="+lightMode+",fadeTime="+level +
                ",actionId="+sceneId);

        for (int i = motionListeners.size() - 1; i >= 0; i--) {
            motionListeners.get(i).receiveAdvance(srcAddr,alarmType, lightMode, level, sceneId);
        }

    }

    /**
     * Byte 2 equal to 0 means success.
     */
    private void parseMotionConfigCommit(byte[] params, int srcAddr){
        if (!hasLength(params, 3)) {
            return;
        }
        boolean result;
        if(params[2] == 0){
            result = true;
        } else {
            result = false;
        }

        BltcDebug.DbgLog(TAG, "parseMotionConfigCommit, srcAddr=" + srcAddr +
                "" + params[2] + "" + result);


        for (int i = motionListeners.size() - 1; i >= 0; i--) {
            motionListeners.get(i).receiveConfigCommit(srcAddr,result);
        }
    }

    /**
     * Same ten-byte layout as the MAC reply: reversed MAC in bytes 1 to 6, type in the low seven
     * bits of byte 7, owner in byte 8, sub-type in byte 9. 0xF0 reports to the pair broadcast
     * listeners; 0xF1 is only logged.
     */
    private void parseMeshAddDeviceResponse(byte[] params,int srcAddr){
        if (!hasLength(params, 10)) {
            return;
        }

        byte[] tmpBytes1 = new byte[6];
        for (int i = 0; i < tmpBytes1.length; i++) {
            tmpBytes1[i] = params[i + 1];
        }

        byte[] macBytes = BltcUtil.byteArrayReverse(tmpBytes1);

        BltcLight.LightType type = BltcLights.getInstance().getLightType(params[7] & 0x7F);
        String mac = BltcUtil.bytesToHex(macBytes, ':');
        int ownerAddr = params[8] & 0xFF;
        int stype = params[9] & 0xFF;
        BltcLight.SType sType = BltcLights.getInstance().getStype(stype);

        if(params[0] == (byte)0xF0) {
            parseBroadcast(srcAddr, mac, type, ownerAddr, sType);
        } else if (params[0] == (byte)0xF1){
            paraseCancelPair(srcAddr, mac,type,ownerAddr,sType);
        }
    }

    private void parseBroadcast(int deviceAddr,String mac ,
                                BltcLight.LightType type,int ownerAddr, BltcLight.SType sType){

        // A failure while building the log line is caught, so the listeners are still told.
        try {
            BltcDebug.DbgLog(TAG,"parseBroadcast, srcAddr=" + deviceAddr + ",mac=" +
                    mac + ",type=" + type.name() + ":" + type.getTypeCode() +
                   ",sType=" + sType.name() + ":" + sType.getCode()
            );
        }catch (Exception e){
            BltcDebug.DbgLog(TAG,e.toString());
        }

        // Listeners are told newest first under the list lock.
        synchronized (mBroadcastListeners){
            for(int i = mBroadcastListeners.size() - 1; i >= 0; i--){
                MeshPairBroadcastListener listener = mBroadcastListeners.get(i);
                if(listener != null) {
                    listener.broadcastResponse(deviceAddr,mac, type,ownerAddr, sType);
                }
            }
        }
    }

    private void paraseCancelPair(int deviceAddr,String mac,
                                  BltcLight.LightType type,int ownerAddr, BltcLight.SType sType){
        BltcDebug.DbgLog(TAG,"paraseCancelPair");
    }

    /**
     * Routes by byte 1, which for most branches equals the first byte of the matching 0xF6
     * request: 0xA8 and 0x68 adapter motion, 0xAB, 0xAC and 0x6D the mmWave pages, 0x9F to 0xA3
     * FireBee keys, 0x64 the key commit, 0xA7 and 0x67 the working mode.
     */
    private void parseNotifyMesh(byte[] params, int srcAddr){
        if (!hasLength(params, 2)) {
            return;
        }
        switch (params[1]){
            case (byte)0xA8:
                parseRichWavePIR(params,srcAddr);
                break;
            case (byte)0x68:
                parseRichWavePIRARC(params,srcAddr);
                break;
            case (byte)0xAB:
                parseMMWavePH13Page1Read(params,srcAddr);
                break;
            case (byte)0xAC:
                parseMMWavePH13Page2Read(params,srcAddr);
                break;
            case (byte)0x6D:
                parseMMWavePH13Page3ARC(params,srcAddr);
                break;


            case (byte)0x9F:
            case (byte)0xA0:
            case (byte)0xA1:
            case (byte)0xA2:
            case (byte)0xA3:
                parseFireBeeRemoteKey(params,srcAddr);
                break;

            case (byte)0x64:
                parseRcSetKeyCommitARC(params,srcAddr);
                break;

            case (byte)0xA7:
                parseFireBeeWorkingMode(params,srcAddr);
                break;

            case (byte)0x67:
                parseFireBeeWorkingModeAck(params,srcAddr);
                break;
        }
    }

    /**
     * The mode is byte 3 here but byte 2 in the acknowledgement; both reach the triac mode
     * listeners through responseTriacMode.
     */
    private void parseFireBeeWorkingMode(byte[] params, int srcAddr) {
        if (!hasLength(params, 4)) {
            return;
        }

        byte triacMode = params[3];
        for (int i = mTriacModeListeners.size() - 1; i >= 0; i--) {
            TriacModeListener listener = mTriacModeListeners.get(i);
            if(listener != null){
                listener.responseTriacMode(srcAddr,triacMode);
            }
        }
    }

    private void parseFireBeeWorkingModeAck(byte[] params, int srcAddr) {
        if (!hasLength(params, 3)) {
            return;
        }

        byte triacMode = params[2];
        for (int i = mTriacModeListeners.size() - 1; i >= 0; i--) {
            TriacModeListener listener = mTriacModeListeners.get(i);
            if(listener != null){
                listener.responseTriacMode(srcAddr,triacMode);
            }
        }
    }



    /**
     * Byte 2 mode, bytes 3-4 delay high byte first, byte 5 maximum level, bytes 6-7 minimum level
     * high byte first, byte 8 light threshold.
     */
    private void parseRichWavePIR(byte[] params, int srcAddr) {
        if (!hasLength(params, 9)) {
            return;
        }

        final byte pirMode = params[2];
        final int lightDelayTime = (0xFF & params[3]) * 256 + (0xFF & params[4]);
        final byte lightLevelMax = params[5];
        final int lightLevelMin = (0xFF & params[6]) * 256 + (0xFF & params[7]);
        final byte pirEventLightThreshold = params[8];
        for (int i = adapterMotionListeners.size() - 1; i >= 0; i--) {
            AdapterMotionListener listener = adapterMotionListeners.get(i);
            if(listener != null){
                listener.receiveParams(srcAddr,pirMode,lightDelayTime,
                        lightLevelMax,lightLevelMin,pirEventLightThreshold
                );
            }
        }
    }

    /**
     * Reply to adapterMotionSetParams (0x68): byte 2 is the result, passed as a signed byte.
     */
    private void parseRichWavePIRARC(byte[] params, int srcAddr) {
        if (!hasLength(params, 3)) {
            return;
        }

        byte result = params[2];
        for (int i = adapterMotionListeners.size() - 1; i >= 0; i--) {
            AdapterMotionListener listener = adapterMotionListeners.get(i);
            if(listener != null){
                listener.receiveSetParams(srcAddr,result);
            }
        }
    }



    /**
     * MMWave
     */

    public interface MMWavePH13Listener{
        void receiveParamsPage1(int srcAddr,int config, int targetAddr,
                     int triggerSens, int presenceSens, int detect_time,
                     int latency, int conditionId);

        void receiveParamsPage2(int srcAddr,int pirEventIlluminance, int PirEventTime,
                                int min, int max, int rf_gain, int hpf);

        void receiveParamsPage3(int srcAddr,boolean restore);
    }

    /**
     * Byte 2 holds the config bits laid out as parseMMWavePH13Page1Params sets them, bytes 3 and 4
     * the target read high byte first, then five single-byte settings in bytes 5 to 9.
     */
    private void parseMMWavePH13Page1Read(byte[] params, int srcAddr){
        if (!hasLength(params, 10)) {
            return;
        }

        int config = 0xFF & params[2];
        int targetAddr = ((0xFF & params[3]) * 256) + (0xFF & params[4]);
        int triggerSens = 0xFF & params[5];
        int presenceSens = 0xFF & params[6];
        int detectTime = 0xFF & params[7];
        int latency = 0xFF & params[8];
        int actionId = 0xFF & params[9];


        for (int i = mmWavePH13Listeners.size() - 1; i >= 0; i--) {
            mmWavePH13Listeners.get(i).receiveParamsPage1(
                    srcAddr,config,targetAddr,triggerSens, presenceSens,detectTime,latency,actionId);
        }
    }

    /**
     * Bytes 2-3 and 4-5 are the illuminance and event time high byte first, the order
     * parseMMWavePH13Page2Params writes; bytes 6 to 9 are single bytes.
     */
    private void parseMMWavePH13Page2Read(byte[] params, int srcAddr){
        if (!hasLength(params, 10)) {
            return;
        }

        int pirEventIlluninance = ((0xFF & params[2]) * 256) + (0xFF & params[3]);
        int pirEventTime = ((0xFF & params[4]) * 256) + (0xFF & params[5]);
        int min = 0xFF & params[6];
        int max = 0xFF & params[7];
        int rfgain = 0xFF & params[8];
        int hpf = 0xFF & params[9];




        for (int i = mmWavePH13Listeners.size() - 1; i >= 0; i--) {
            mmWavePH13Listeners.get(i).receiveParamsPage2(
                    srcAddr,pirEventIlluninance,pirEventTime,min,max,rfgain,hpf);
        }
    }

    /**
     * Byte 2 equal to 0 is reported as true.
     */
    private void parseMMWavePH13Page3ARC(byte[] params, int srcAddr){
        if (!hasLength(params, 3)) {
            return;
        }

        BltcDebug.DbgLog(TAG, "" +
                Arrays.bytesToHexString(params,":")
        );
        boolean result = params[2] == 0 ? true : false;

        for (int i = mmWavePH13Listeners.size() - 1; i >= 0; i--) {
            mmWavePH13Listeners.get(i).receiveParamsPage3(
                    srcAddr,result);
        }
    }

    /**
     * FireBee Remote Key
     */
    public interface FirebeeRemoteKeyListener{

        void receiveParamsKey12(int srcAddr, int function1, int groupId1, int sceneId1,
                           int function2, int groupId2, int sceneId2);
        void receiveParamsKey34(int srcAddr, int function1, int groupId1, int sceneId1,
                           int function2, int groupId2, int sceneId2);
        void receiveParamsKey56(int srcAddr, int function1, int groupId1, int sceneId1,
                           int function2, int groupId2, int sceneId2);
        void receiveParamsKey78(int srcAddr, int function1, int groupId1, int sceneId1,
                           int function2, int groupId2, int sceneId2);
        void receiveParamsKeyMM(int srcAddr, int function1, int groupId1, int sceneId1,
                           int function2, int groupId2, int sceneId2);
        void receiveParamsCommit(int srcAddr, boolean success);
    }

    /**
     * Two key records in bytes 2 to 9 with group addresses read high byte first; byte 1 picks
     * which listener method is called, and every listener gets the same values.
     */
    private void parseFireBeeRemoteKey(byte[] params, int srcAddr){
        if (!hasLength(params, 10)) {
            return;
        }
        int function1 = 0xFF & params[2];
        int groupId1 = ((0xFF & params[3]) * 256 + (0xFF & params[4]));
        int sceneId1 = ((0xFF & params[5]));
        int function2 = 0xFF & params[6];
        int groupId2 = ((0xFF & params[7]) * 256 + (0xFF & params[8]));
        int sceneId2 = ((0xFF & params[9]));

        for (int i = firebeeRemoteKeyListeners.size() - 1; i >= 0; i--) {
            switch (params[1]){
                case (byte)0xA0:
                    firebeeRemoteKeyListeners.get(i).receiveParamsKey12(
                            srcAddr,function1,groupId1,sceneId1,
                            function2,groupId2,sceneId2
                    );
                    break;

                case (byte)0xA1:
                    firebeeRemoteKeyListeners.get(i).receiveParamsKey34(
                            srcAddr,function1,groupId1,sceneId1,
                            function2,groupId2,sceneId2
                    );
                    break;

                case (byte)0xA2:
                    firebeeRemoteKeyListeners.get(i).receiveParamsKey56(
                            srcAddr,function1,groupId1,sceneId1,
                            function2,groupId2,sceneId2
                    );
                    break;

                case (byte)0xA3:
                    firebeeRemoteKeyListeners.get(i).receiveParamsKey78(
                            srcAddr,function1,groupId1,sceneId1,
                            function2,groupId2,sceneId2
                    );
                    break;

                case (byte)0x9F:
                    firebeeRemoteKeyListeners.get(i).receiveParamsKeyMM(
                            srcAddr,function1,groupId1,sceneId1,
                            function2,groupId2,sceneId2
                    );
                    break;
            }

        }
    }

    /**
     * Byte 2 equal to 0 means the key commit succeeded.
     */
    private void parseRcSetKeyCommitARC(byte[] params,int srcAddr){
        if (!hasLength(params, 3)) {
            return;
        }
        BltcDebug.DbgLog(TAG, "parseRcSetKeyCommitARC params: " +
                Arrays.bytesToHexString(params,":")
        );
        boolean success = params[2] == 0 ?true:false;
        for (int i = firebeeRemoteKeyListeners.size() - 1; i >= 0; i--) {
            firebeeRemoteKeyListeners.get(i).receiveParamsCommit(
                    srcAddr,success);
        }
    }

    /**
     * A listener already in the list is not added again.
     */
    public void addMeshPariBroadcastListener(MeshPairBroadcastListener listener) {
        synchronized (mBroadcastListeners) {
            if (!mBroadcastListeners.contains(listener)) {
                mBroadcastListeners.add(listener);
            }
        }
    }

    public void removeMeshPairBroadcastListener(MeshPairBroadcastListener listener){
        synchronized (mBroadcastListeners){
            mBroadcastListeners.remove(listener);
        }
    }

    /**
     * Joins each listener's toString with no separator, reading the list without its lock.
     */
    public String dumpMeshPairBroadcastListener() {
        StringBuilder sb = new StringBuilder();
        sb.append("MeshPairBroadcastListeners,");
        for(int i = 0;i < mBroadcastListeners.size(); i++){
            sb.append(mBroadcastListeners.get(i).toString());
        }

        return sb.toString();
    }

    /**
     * Mesh Pair Start
     */

    public void meshPairStart(int meshAddr, boolean enable){
        // Three bytes: 0x0A, 0x86 and 1 or 0; replies with code 0x87 go to the callback set by
        // setMeshPairStartCallback.
        byte[] cmd = new byte[3];
        java.util.Arrays.fill(cmd,(byte)0);
        cmd[0] = 0x0A;
        cmd[1] = (byte) 0x86;
        if(enable){
            cmd[2] = 0x01;
        } else {
            cmd[2] = 0x00;
        }

        sendCommand((byte) 0xEA, meshAddr,cmd);
    }

    private MeshPairStartCallback meshPairStartResponseCallback;
    public interface MeshPairStartCallback{
        public void meshPairStartResponse(int sourceAddr, boolean isSuccess);
    }

    public void setMeshPairStartCallback(MeshPairStartCallback meshPairStartCallback){
        this.meshPairStartResponseCallback = meshPairStartCallback;
    }

    /**
     * Success here is byte 1 equal to 1, unlike the set replies above, where 0 means success.
     */
    private void parseMeshPairStartResponse(byte[] params, int srcAddr){
        if (!hasLength(params, 2)) {
            return;
        }
        boolean isSuccess = params[1] == 1;

        if(meshPairStartResponseCallback != null){
            meshPairStartResponseCallback.meshPairStartResponse(srcAddr,isSuccess);
        }
    }

    /**
     * device set clear flag
     */
    public void clearSetDeviceFlag(int meshAddr){
        // Two bytes, 0x12 and 0x01, under opcode 0xF4.
        byte[] cmd = new byte[2];
        java.util.Arrays.fill(cmd,(byte)0);
        cmd[0] = 0x12;
        cmd[1] = 0x01;
        sendCommand((byte) 0xF4, meshAddr, cmd);
    }

    /**
     * Sub-code 0x07 then five channel values, each cut to a byte, under opcode 0xE2 as setColor
     * and setColorTemperature use.
     */
    public void set5ch(int mesh,int r,int g,int b,int c, int w) {
        byte[] buf = new byte[6];
        buf[0] = 0x07;
        buf[1] = (byte) r;
        buf[2] = (byte) g;
        buf[3] = (byte) b;
        buf[4] = (byte) c;
        buf[5] = (byte) w;
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xE2, mesh, buf);
    }

    /**
     * Sub-code 0x06 and the value's low byte under opcode 0xE2.
     */
    public void setMotor(int mesh, int ll) {
        byte[] buf = new byte[2];
        buf[0] = 0x06;
        buf[1] = (byte) ll;
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xE2, mesh, buf);
    }

    public interface AdapterMotionListener{
        void receiveParams(int srcAddr,int pirMode,int lightDelayTime,int lightLevelMax,
                             int lightLevelMin,int pirEventLightThreshold);
        void receiveSetParams(int srcAddr, int setResult);
    }

    protected void adapterMotionGetParams(int meshAddr){
        // 0xA8 asks for the adapter motion settings; notify-mesh replies with 0xA8 go to
        // parseRichWavePIR.
        sendCommand((byte) 0xF6, meshAddr,new byte[]{(byte) 0xA8});
    }
    /**
     * Seven bytes: 0x35 with PIR on or 0x34 with it off, two zeros, sensitivity, keep-on duration
     * high byte first, and a final zero; a duration of 300 gives 0x01, 0x2C.
     */
    protected byte[] adapterMotionGenerateParams(BltcAdapterMicrowave adapterMicrowave){
        byte pirMode = (byte) (adapterMicrowave.getPirEnable() ? 0x35 : 0x34);

        int eventTime = adapterMicrowave.getKeepOnDuration();
        return new byte[] {pirMode, 0, 0, (byte) adapterMicrowave.getSensitivity(),
                (byte) (eventTime >> 8), (byte) eventTime, 0};
    }

    /**
     * Eight bytes with 0x68 first; 0x68 acknowledgements reach parseRichWavePIRARC. Exceptions are
     * logged.
     */
    protected void adapterMotionSetParams(BltcAdapterMicrowave adapterMicrowave){
        byte[] cmd = new byte[8];
        cmd[0] = 0x68;
        try {
            byte[] params = adapterMotionGenerateParams(adapterMicrowave);
            for (int i = 0; i < params.length; i++) {
                cmd[i + 1] = params[i];
            }
            sendCommand((byte) 0xF6, adapterMicrowave.meshAddress, cmd);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

    }

    public void adapterMotionListenerAdd(AdapterMotionListener listener) {
        synchronized (adapterMotionListeners) {
            if(adapterMotionListeners.contains(listener)){
                return;
            }
            adapterMotionListeners.add(listener);
        }
    }

    public void adapterMotionListenerRemove(AdapterMotionListener listener) {
        synchronized (adapterMotionListeners) {
            adapterMotionListeners.remove(listener);
        }
    }

    /**
     * Holds one command's target, opcode and parameters together with timing and retry fields that
     * start at 0.
     */
    private class SendCmdPacket {
        int meshAddress;
        byte opcode;
        byte[] params;
        long putInBufferTick = 0L;
        long firstSendTick = 0L;
        int retryCnt = 0;

        @Override
        public String toString() {
            // %X prints the opcode byte as unsigned, so 0xEA shows as EA rather than a negative
            // number.
            return String.format("MeshAdr=%d,opcode=0x%X,params=0x", meshAddress, opcode)
                    + BltcUtil.bytesToHex(params, ',');
        }
    }

}
