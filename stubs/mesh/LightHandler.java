// Stand-in for the lights themselves (the simulated mesh of devices): switching, status, identity and pairing.
package mesh;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

/**
 * On/off, brightness, colour, status query, MAC, version, clock, group list, kick-out, the mesh-pair commands
 * and the mesh info a pairing ends with.
 */
public class LightHandler implements OpcodeHandler {
    public boolean handle(Device d, int opcode, byte[] p, Replies out) {
        switch (opcode) {
            case 0xD0: // on/off
                d.on = p[0] != 0;
                out.changed(d);
                return true;
            case 0xD2: // brightness 0..100
                d.brightness = p[0] & 0xFF;
                out.changed(d);
                return true;
            case 0xE2: // 05 CT, 06 motor, 07 five channels, any other sub RGB
                if (p.length < 2) return false;
                if (p[0] == 5) {
                    d.colorTemperature = p[1] & 0xFF;
                    d.mode = 1;
                } else if (p[0] == 6) { // only a motor light (workingMode 9..11) moves; its red byte is the motor
                    if (d.workingMode >= 9 && d.workingMode <= 11) d.color = (p[1] & 0xFF) << 16 | d.color & 0xFFFF;
                } else if (p.length >= 4 && (d.workingMode < 9 || d.workingMode > 11)) {
                    d.color = (p[1] & 0xFF) << 16 | (p[2] & 0xFF) << 8 | p[3] & 0xFF;
                    d.mode = 0;
                    if (p[0] == 7 && p.length >= 6) {
                        d.colorTemperature = p[4] & 0xFF;
                        d.cycleTime = p[5] & 0xFF;
                        d.mode = 3;
                    }
                }
                return true;
            case 0xDA: // status query
                out.send(d, StandInMesh.QUERY_STATUS, new byte[]{(byte) (d.color >> 16), (byte) (d.color >> 8),
                        (byte) d.color, (byte) d.colorTemperature, (byte) d.cycleTime, (byte) d.mode, (byte) d.brightness,
                        (byte) d.workingMode});
                return true;
            case 0xEA:
                return p.length >= 2 && p[0] == 0x0A && userAll(d, p[1] & 0xFF, p, out);
            case 0xC7: // device state: 00 version (05, the OTA state, is OtaHandler's)
                if (p.length == 0 || p[0] == 0) {
                    byte[] r = new byte[10];
                    d.fwVerInto(r, 1);
                    r[7] = (byte) d.chipType;
                    r[9] = (byte) d.otaCode;
                    out.send(d, StandInMesh.DEVICE_STATE, r);
                }
                return true;
            case 0xE3: // kick out: back to the factory mesh, settings cleared
                d.setMesh(Device.FACTORY_NAME, Device.FACTORY_PASSWORD);
                d.forgetStored();
                out.restart(d);
                return true;
            case 0xE4: { // clock: year LE, month 1-12, day, h, m, s
                Calendar c = Calendar.getInstance();
                c.set((p[0] & 0xFF) | (p[1] & 0xFF) << 8, p[2] - 1, p[3], p[4], p[5], p[6]);
                d.clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                return true;
            }
            case 0xE8: {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis() + d.clockOffset);
                int y = c.get(Calendar.YEAR);
                out.send(d, StandInMesh.GET_TIME, new byte[]{(byte) y, (byte) (y >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                        (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                        (byte) c.get(Calendar.SECOND)});
                return true;
            }
            case 0xDD: // group list: low bytes, 0xFF for an empty slot
                out.send(d, StandInMesh.GET_GROUP, d.groupBytes());
                return true;
            case 0xF4:
                return p.length >= 1 && meshPair(d, p, out);
            case 0xF5: // mesh info: name tail(4), password(4), duration, 01 = also devices from another mesh
                if (d.idSet && (d.home == null || p[9] == 1)) {
                    d.home = new String[]{"Smart_" + new String(p, 0, 4, StandardCharsets.US_ASCII),
                            new String(p, 4, 4, StandardCharsets.US_ASCII)};
                }
                return true;
            default:
                return false;
        }
    }

    /** 0xEA 0A sub: the reply is USER_ALL with [0] = sub + 1. */
    private boolean userAll(Device d, int sub, byte[] p, Replies out) {
        switch (sub) {
            case 0x01: // MAC: [1..6] MAC LSB first, [7] type, [8] own address, [9] sType
                out.send(d, StandInMesh.USER_ALL, d.macRecord(2));
                return true;
            case 0x09: // set id: the device with this MAC (LSB first) takes the new address (LE)
                if (!Arrays.equals(Arrays.copyOfRange(p, 2, 8), d.macBytes())) return true;
                d.meshAddress = (p[8] & 0xFF) | (p[9] & 0xFF) << 8;
                d.idSet = true;
                out.send(d, StandInMesh.USER_ALL, new byte[]{0x0A, 0});
                return true;
            case 0x12: // RGB cycle, seconds in [3]
                d.mode = d.mode | 0x80;
                d.cycleTime = p[3] & 0xFF;
                out.send(d, StandInMesh.USER_ALL, new byte[]{0x13, 0});
                return true;
            case 0x86: // mesh-pair coordinator on/off
                out.send(d, StandInMesh.USER_ALL, new byte[]{(byte) 0x87, 1});
                return true;
            default:
                return false;
        }
    }

    /** 0xF4 sub: 01 to the factory mesh for a while, 02 back, 03 pair broadcast, 04 stop, 06 blink, 12 clear id flag. */
    private boolean meshPair(Device d, byte[] p, Replies out) {
        switch (p[0]) {
            case 0x01:
                if (!d.inMesh(Device.FACTORY_NAME, Device.FACTORY_PASSWORD)) {
                    d.home = new String[]{d.meshName, d.password};
                    d.setMesh(Device.FACTORY_NAME, Device.FACTORY_PASSWORD);
                }
                return true;
            case 0x02:
                if (d.home != null) d.setMesh(d.home[0], d.home[1]);
                d.home = null;
                d.idSet = false;
                return true;
            case 0x03: { // flags (01 new, 02 from another mesh), page (0: the node), range of addresses
                boolean fresh = d.home == null && d.inMesh(Device.FACTORY_NAME, Device.FACTORY_PASSWORD);
                int page = p[6] & 0xFF, first = (page - 1) * 64 + 1;
                if (((p[1] & 1) != 0 && fresh || (p[1] & 2) != 0 && !fresh)
                        && (page == 0 || d.meshAddress >= first && d.meshAddress < first + (p[7] & 0xFF))) {
                    out.send(d, StandInMesh.EXPAND, d.macRecord(0xF0));
                }
                return true;
            }
            case 0x04:
            case 0x06:
                return true;
            case 0x12:
                d.idSet = false;
                return true;
            default:
                return false;
        }
    }
}
