// Stand-in for the lights themselves (the simulated mesh of devices): dimmers' working mode, relay boxes, adapter microwave.
package mesh;

import java.util.Arrays;
import java.util.List;

/**
 * Triac, 0-10 V, adapter, strip and WN working mode (0xEA 0A 7C type mode a b, reply 7D; mode 0 reads; a new mode
 * clears the device's groups, scenes and alarms), relay config (0xEA 0A 16 read, 0A 18 mode thrHi thrLo gap, replies
 * 17/19) and the adapter microwave's motion settings (0xF6 A8 read, 68 + 7 bytes set, EXPAND F5 replies).
 * State lives in the device's settings: workMode, relayMode, threshold, gap, motion (14 hex digits).
 */
public class DimmerRelayHandler implements OpcodeHandler {
    private static final List<Integer> MODE_TYPES = Arrays.asList(24, 26, 29, 30, 31, 32, 34, 35),
            RELAY_TYPES = Arrays.asList(17, 18, 19);
    private static final int ADAPTER_MICROWAVE = 30;

    public boolean handle(Device d, int opcode, byte[] p, Replies out) {
        if (opcode == 0xEA && p.length >= 2 && p[0] == 0x0A) {
            int sub = p[1] & 0xFF;
            if (sub == 0x7C && p.length >= 4 && MODE_TYPES.contains(d.type)) {
                int mode = p[3] & 0xFF;
                if (mode != 0 && mode != get(d, "workMode", 1)) {
                    d.settings.put("workMode", Integer.toString(mode));
                    d.forgetStored();
                }
                out.send(d, StandInMesh.USER_ALL, new byte[]{0x7D, (byte) d.type, (byte) get(d, "workMode", 1)});
                return true;
            }
            if ((sub == 0x16 || sub == 0x18 && p.length >= 6) && RELAY_TYPES.contains(d.type)) {
                if (sub == 0x18) {
                    d.settings.put("relayMode", Integer.toString(p[2] & 0xFF));
                    d.settings.put("threshold", Integer.toString((p[3] & 0xFF) << 8 | p[4] & 0xFF));
                    d.settings.put("gap", Integer.toString(p[5] & 0xFF));
                    out.send(d, StandInMesh.USER_ALL, new byte[]{0x19, 0});
                } else {
                    int t = get(d, "threshold", 0);
                    out.send(d, StandInMesh.USER_ALL, new byte[]{0x17, (byte) get(d, "relayMode", 1), (byte) (t >> 8),
                            (byte) t, (byte) get(d, "gap", 0)});
                }
                return true;
            }
        }
        if (opcode == 0xF6 && p.length >= 1 && d.type == ADAPTER_MICROWAVE) {
            if (p[0] == (byte) 0xA8) {
                byte[] r = new byte[9];
                r[0] = (byte) 0xF5;
                r[1] = (byte) 0xA8;
                String m = d.settings.getOrDefault("motion", "35000005001E00");
                for (int i = 0; i < 7; i++) r[2 + i] = (byte) Integer.parseInt(m.substring(2 * i, 2 * i + 2), 16);
                out.send(d, StandInMesh.EXPAND, r);
                return true;
            }
            if (p[0] == 0x68 && p.length >= 8) {
                StringBuilder m = new StringBuilder();
                for (int i = 1; i < 8; i++) m.append(String.format("%02X", p[i] & 0xFF));
                d.settings.put("motion", m.toString());
                out.send(d, StandInMesh.EXPAND, new byte[]{(byte) 0xF5, 0x68, 0});
                return true;
            }
        }
        return false;
    }

    private static int get(Device d, String key, int otherwise) {
        return d.settings.containsKey(key) ? Integer.decode(d.settings.get(key)) : otherwise;
    }
}
