/*
 * Round-trips sensor and remote parameters through the shared BltcMeshCommand: an encoder's bytes
 * are fed back as a notification from device 5, the parser calls a listener, and the listener's
 * line is compared with what was written. It also checks CRC-16 values, the CRC that the
 * key-update helpers hold, and that a commit reply passes only when its byte is zero. Listeners
 * record into heard, which JUnit creates fresh with each test instance.
 */
package tw.com.alvovik.light.MeshCommand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.NotificationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcWNSensor;
import tw.com.alvovik.light.util.BltcUtil;

/** The accessories' parameter encoders against the app's reply parsers, and the CRCs their commits carry. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryParamsTest {
    /**
     * getInstance gives one shared command object, so a listener added in a test stays registered
     * until it is removed.
     */
    private final BltcMeshCommand bmc = BltcMeshCommand.getInstance();
    /** What the app's listeners were told, one line each. */
    private final List<String> heard = new ArrayList<>();

    /** An EXPAND notification from device 5: class byte, sub-code, data. */
    private void reply(int cls, int sub, byte... data) {
        // Builds params as class, sub-code, then data: reply(0xF4, 0x08, {a, b}) gives {F4, 08, a,
        // b} from source address 5, which the p1 lines show as their 5.
        NotificationInfo info = new NotificationInfo();
        info.src = 5;
        info.params = new byte[data.length + 2];
        info.params[0] = (byte) cls;
        info.params[1] = (byte) sub;
        System.arraycopy(data, 0, info.params, 2, data.length);
        bmc.performed(new NotificationEvent(this, "com.telink.bluetooth.light.USER_ALL_NOTIFY_EXPAND", info));
    }

    /**
     * Records only parameter pages, alarm times and commits; lux and advance replies are ignored.
     */
    private final BltcMeshCommand.MotionListener motion = new BltcMeshCommand.MotionListener() {
        public void receiveLux(int a, int id, int lux) {
        }

        public void receiveParams1(int a, byte mode, int target, int report, int event) {
            // The target is printed in hex, so 0x8003 appears as 8003 and 33 as 21.
            heard.add("p1 " + a + " " + mode + " " + Integer.toHexString(target) + " " + report + " " + event);
        }

        public void receiveParams2(int a, int sensitivity, int max, int min, int battery) {
            heard.add("p2 " + sensitivity + " " + max + " " + min + " " + battery);
        }

        public void receiveAlarmTime(int a, boolean on, int hOn, int mOn, int sOn, boolean off, int hOff, int mOff, int sOff) {
            heard.add("alarm " + on + " " + hOn + ":" + mOn + ":" + sOn + " " + off + " " + hOff + ":" + mOff + ":" + sOff);
        }

        public void receiveAdvance(int a, int lux, int mode, int level, int id) {
        }

        public void receiveConfigCommit(int a, boolean pass) {
            heard.add("motion commit " + pass);
        }
    };

    @Test
    public void crcIsModbusAndAnEmptyBufferPassesTheLog() {
        // 0x4B37 is the standard CRC-16/MODBUS check value for the ASCII digits 1 to 9; an empty
        // buffer leaves the initial 0xFFFF untouched.
        assertEquals(0x4B37, BltcUtil.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xFFFF, BltcUtil.crc16(new byte[0]));
    }

    @Test
    public void motionAndSensorParametersReadBackAsWritten() {
        bmc.motionListenerAdd(motion);
        BltcMotionSensor m = new BltcMotionSensor();
        m.setMode((byte) 0x01);
        m.targetAddress = 0x8003;
        m.eventTime = 60;
        m.sensitivity = 2;
        // luxOff and luxOn come back as the second page's max and min, 300 and 100.
        m.luxOff = 300;
        m.luxOn = 100;
        m.hourOn = 18;
        m.minuteOn = 30;
        m.hourOff = 6;
        m.minuteOff = 15;
        m.setLightSensorEnable(true);
        m.setLightSensorMode(BltcMotionSensor.LightSensorMode.TIMER);
        // Sub-codes 0x08, 0x09 and 0x0C of class 0xF4 carry the first page, the second page and
        // the alarm times, matching the p1, p2 and alarm lines.
        reply(0xF4, 0x08, bmc.motionGenerateParams1(m));
        reply(0xF4, 0x09, bmc.motionGenerateParams2(m));
        reply(0xF4, 0x0C, bmc.motionGenerateParamsAlarm(m));
        BltcWNSensor s = new BltcWNSensor();
        s.targetAddress = 33;
        // EVENT_TIME_2_MINUTE reads back as 120 in the event slot, and SENSITIVITY_HIGH reads back
        // as 10 in the second page.
        s.eventTime = BltcWNSensor.EVENT_TIME_2_MINUTE;
        s.sensitivity = BltcWNSensor.SENSITIVITY_HIGH;
        s.maxLimit = 150;
        s.minLimit = 50;
        reply(0xF4, 0x08, bmc.sensorGenerateParams1(s));
        reply(0xF4, 0x09, bmc.sensorGenerateParams2(s));
        // Removing the listener keeps later tests' 0xF4 replies from reaching this registration.
        bmc.motionListenerRemove(motion);
        // Values the test never set, such as 43200 for report and battery, are pinned here as they
        // read back.
        assertEquals(Arrays.asList("p1 5 " + m.getMode() + " 8003 43200 60", "p2 2 300 100 43200", "alarm true 18:30:0 true 6:15:1",
                "p1 5 " + s.getMode() + " 21 3 120", "p2 10 150 50 43200"), heard);
    }

    @Test
    public void mmWavePagesReadBackAsWrittenButTheTargetGoesOutLowByteFirst() {
        BltcWNSensor s = new BltcWNSensor();
        s.enable = true;
        s.pirMode = true;
        s.anyTime = false;
        s.optionBit3 = false;
        s.notify = false;
        // The page1 line leaves the target out, so 0x8002 is checked in the raw bytes as 02 80,
        // low byte first.
        s.targetAddress = 0x8002;
        s.pirEventLux = 300;
        s.eventTime = 120;
        bmc.mmWavePH13ListenerAdd(new BltcMeshCommand.MMWavePH13Listener() {
            public void receiveParamsPage1(int a, int cfg, int target, int trig, int pres, int detect, int latency, int id) {
                // cfg prints in hex: the five flags set above read back as 21.
                heard.add("page1 " + Integer.toHexString(cfg) + " " + trig + " " + pres + " " + detect + " " + latency);
            }

            public void receiveParamsPage2(int a, int lux, int event, int min, int max, int rf, int hpf) {
                heard.add("page2 " + lux + " " + event + " " + min + " " + max + " " + rf);
            }

            public void receiveParamsPage3(int a, boolean pass) {
                heard.add("page3 " + pass);
            }
        });
        // Bytes 1 and 2 of page 1 hold the target; class 0xF5 sub-codes 0xAB and 0xAC then feed
        // pages 1 and 2 back.
        byte[] page1 = bmc.parseMMWavePH13Page1Params(s);
        assertArrayEquals(new byte[]{0x02, (byte) 0x80}, Arrays.copyOfRange(page1, 1, 3));
        reply(0xF5, 0xAB, page1);
        reply(0xF5, 0xAC, bmc.parseMMWavePH13Page2Params(s));
        // A single data byte of 1 on sub-code 0x6D reports page 3 as failed.
        reply(0xF5, 0x6D, (byte) 1);
        assertEquals(Arrays.asList("page1 21 " + s.triggerSensitivity + " 1 1 19", "page2 300 120 2 60 150", "page3 false"), heard);
    }

    private static int crcOf(Object helper) throws Exception {
        // Reads the helper's private crcResult by reflection, so that it can be compared with a
        // CRC the test computes itself.
        Field f = helper.getClass().getDeclaredField("crcResult");
        f.setAccessible(true);
        return f.getInt(helper);
    }

    private static byte[] cat(byte[]... parts) {
        // Grows the result by each part's length and copies the part into the new tail, so
        // cat({1}, {2, 3}) gives {1, 2, 3}.
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            all = Arrays.copyOf(all, all.length + p.length);
            System.arraycopy(p, 0, all, all.length - p.length, p.length);
        }
        return all;
    }

    @Test
    public void keyCommitsCarryTheCrcOfTheKeySetsAndPassOnlyOnZero() throws Exception {
        int[] groups = {0x8001, 0x8002, 0x8003, 0x8004}, functions = {1, 2, 3, 4}, scenes = {8, 17, 0, 3};
        // The remote helper's CRC covers the functions, then the groups, then the scenes, each in
        // its encoder's bytes.
        RemoteKeyUpdateSettingHelper remote = new RemoteKeyUpdateSettingHelper(5, groups, functions, scenes, null);
        assertEquals(BltcUtil.crc16(cat(bmc.remoteKeyGenerateFunctionsParams(functions), bmc.remoteKeyGenerateGroupsParams(groups),
                bmc.remoteKeyGenerateScenesParams(scenes))), crcOf(remote));
        WsKeyUpdateSettingHelper ws = new WsKeyUpdateSettingHelper(5, groups, functions, scenes, null);
        // The WS helper's CRC covers 8 zero bytes, then two key records pairing function, group
        // and scene for keys 1-2 and 3-4, then 16 zero bytes.
        assertEquals(BltcUtil.crc16(cat(new byte[8], bmc.parseFireBeeRemoteKeyParams(1, 0x8001, 8, 2, 0x8002, 17),
                bmc.parseFireBeeRemoteKeyParams(3, 0x8003, 0, 4, 0x8004, 3), new byte[16])), crcOf(ws));

        bmc.addRemoteKeyListener(new BltcMeshCommand.RemoteKeyListener() {
            public void onReceiveFunction(int a, int[] f) {
                heard.add("functions " + Arrays.toString(f));
            }

            public void onReceivGroupId(int a, int[] g) {
                heard.add("groups " + Arrays.toString(g));
            }

            public void onReceiveSceneId(int a, int[] s) {
            }

            public void onReceiveConfigCommit(int a, boolean pass) {
                heard.add("remote commit " + pass);
            }
        });
        bmc.motionListenerAdd(motion);
        // Four functions and four groups come back padded to eight, with 0 and 0x8000 (32768)
        // filling the unused slots.
        reply(0xF7, 0x04, bmc.remoteKeyGenerateFunctionsParams(functions));
        reply(0xF7, 0x05, bmc.remoteKeyGenerateGroupsParams(groups));
        // Commit replies use sub-code 0xFF: byte 0 passes and byte 1 fails, both for class 0xF7
        // remotes and for class 0xF4 motion sensors.
        reply(0xF7, 0xFF, (byte) 0);
        reply(0xF7, 0xFF, (byte) 1);
        reply(0xF4, 0xFF, (byte) 1);
        bmc.motionListenerRemove(motion);
        assertEquals(Arrays.asList("functions [1, 2, 3, 4, 0, 0, 0, 0]",
                "groups [32769, 32770, 32771, 32772, 32768, 32768, 32768, 32768]",
                "remote commit true", "remote commit false", "motion commit false"), heard);
    }
}
