// Stand-in for the accessories themselves (the simulated mesh of devices): wall switches, remotes, motion sensor, sensor lights.
package mesh;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Switch targets (0xEC, 0xEA 64), motion and sensor-light parameters (0xF4 20), remote keys (0xF4 21), four-key switch
 * keys, mmWave pages and working mode (0xF6). Writes wait in a cache until a commit whose CRC (CRC-16/MODBUS) matches
 * what was received. A device with sleep=S in its settings line is offline and hears nothing until S seconds after
 * the first command that reached it (as if its button was pressed then); settings key=hex words give starting values.
 */
public class AccessoryHandler implements OpcodeHandler {
    /** Switch, four-key switch, remote, 18-key remote, motion sensor, WN198, WN196, WN196 outdoor. */
    static final List<Integer> TYPES = Arrays.asList(20, 38, 12, 28, 13, 32, 34, 35);
    /** Per device: stored values, and writes received since the last clear or commit. */
    private static final Map<Device, Map<String, byte[]>> STATE = new WeakHashMap<>(), CACHES = new WeakHashMap<>();

    public boolean handle(Device d, int opcode, byte[] p, Replies out) {
        if (!TYPES.contains(d.type)) return false;
        if (d.settings.containsKey("sleep")) {
            if (d.settings.put("waking", "1") == null) {
                out.mesh.later(Long.parseLong(d.settings.get("sleep")) * 1000, () -> {
                    d.settings.remove("sleep");
                    out.mesh.refreshStatus();
                });
            }
            return true;
        }
        if (opcode == 0xEC && p.length >= 8) { // switch target: 4 group addresses LE
            put(d, "target", Arrays.copyOf(p, 8));
            return true;
        }
        if (opcode == 0xEA && p.length >= 2 && p[0] == 0x0A && p[1] == 0x64) {
            out.send(d, StandInMesh.USER_ALL, cat(new byte[]{0x65}, get(d, "target", 8)));
            return true;
        }
        if (opcode == 0xF4 && p.length >= 2 && p[0] == 0x20) return sensor(d, p, out);
        if (opcode == 0xF4 && p.length >= 2 && p[0] == 0x21) return remote(d, p, out);
        if (opcode == 0xF6 && p.length >= 1) return firebee(d, p, out);
        return false;
    }

    /** 20 sub: 00 clear, 01/02 parameters, 05 alarm, 08/09/0C/22 reads, FF commit; replies EXPAND F4 sub. */
    private boolean sensor(Device d, byte[] p, Replies out) {
        int sub = p[1] & 0xFF;
        switch (sub) {
            case 0x00:
                cache(d).clear();
                return true;
            case 0x01:
            case 0x02:
            case 0x05:
                cache(d).put(sub == 1 ? "p1" : sub == 2 ? "p2" : "alarm", Arrays.copyOfRange(p, 2, 9));
                return true;
            case 0x08:
            case 0x09:
            case 0x0C:
                reply(d, 0xF4, sub, get(d, sub == 8 ? "p1" : sub == 9 ? "p2" : "alarm", 7), out);
                return true;
            case 0x22: // lux BE, light sensor enable (bit7 off), level, action id
                reply(d, 0xF4, sub, get(d, "adv", 5), out);
                return true;
            case 0xFF: { // flags crcHi crcLo, then on sensor lights: luxHi luxLo enable actionId
                boolean pass = commit(d, crc(p, 3), "p1", "p2");
                if (pass && d.type != 13 && p.length >= 9) put(d, "adv", new byte[]{p[5], p[6], p[7], 0, p[8]});
                if (pass && cache(d).containsKey("alarm")) put(d, "alarm", cache(d).get("alarm"));
                cache(d).clear();
                reply(d, 0xF4, sub, new byte[]{(byte) (pass ? 0 : 1)}, out);
                return true;
            }
            default:
                return false;
        }
    }

    /** 21 sub: 00 clear, 01/02/03 functions/groups/scenes ×8, 04/05/06 reads, FF commit; replies EXPAND F7 sub. */
    private boolean remote(Device d, byte[] p, Replies out) {
        int sub = p[1] & 0xFF;
        String[] keys = {"f", "g", "s"};
        if (sub == 0) {
            cache(d).clear();
        } else if (sub <= 3) {
            cache(d).put(keys[sub - 1], Arrays.copyOfRange(p, 2, 10));
        } else if (sub <= 6) {
            reply(d, 0xF7, sub, get(d, keys[sub - 4], 8), out);
        } else if (sub == 0xFF) {
            boolean pass = commit(d, crc(p, 3), keys);
            cache(d).clear();
            reply(d, 0xF7, sub, new byte[]{(byte) (pass ? 0 : 1)}, out);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 0xF6: 20-23 key pairs (group LE), A0-A3 their reads (group BE, as the app reads them), 64 key commit;
     * 2B/2C mmWave pages (target LE), AB/AC reads (target BE), 6D commit;
     * 27/67 working mode set, A7 read (settings word workMode, as for 0xEA 7C).
     */
    private boolean firebee(Device d, byte[] p, Replies out) {
        int sub = p[0] & 0xFF;
        if (sub >= 0x20 && sub <= 0x23 || sub == 0x2B || sub == 0x2C) {
            cache(d).put(Integer.toHexString(sub), Arrays.copyOfRange(p, 1, 9));
        } else if (sub >= 0xA0 && sub <= 0xA3 || sub == 0xAB || sub == 0xAC) {
            byte[] b = get(d, Integer.toHexString(sub & 0x7F), 8).clone();
            if (sub != 0xAC) swap(b, 1, 2);
            if (sub < 0xAB) swap(b, 5, 6);
            reply(d, 0xF5, sub, b, out);
        } else if (sub == 0x64 || sub == 0x6D) {
            boolean pass = sub == 0x64 ? commit(d, crc(p, 7), "mm", "20", "21", "22", "23")
                    : commit(d, crc(p, 7), "2b", "2c", "tail");
            cache(d).clear();
            reply(d, 0xF5, sub, new byte[]{(byte) (pass ? 0 : 1)}, out);
        } else if ((sub == 0x27 || sub == 0x67) && p.length >= 3) {
            d.settings.put("workMode", Integer.toString(p[2]));
            if (sub == 0x67) reply(d, 0xF5, sub, new byte[]{0}, out);
        } else if (sub == 0xA7) {
            reply(d, 0xF5, sub, new byte[]{(byte) d.type, Byte.parseByte(d.settings.getOrDefault("workMode", "1"))}, out);
        } else {
            return false;
        }
        return true;
    }

    /** True if crc matches the cached (else stored) blocks in this order; then the cached ones are stored. */
    private static boolean commit(Device d, int crc, String... keys) {
        byte[] all = new byte[0];
        for (String k : keys) all = cat(all, cache(d).containsKey(k) ? cache(d).get(k) : get(d, k, k.equals("tail") ? 6 : k.startsWith("p") ? 7 : 8));
        if (crc16(all) != crc) return false;
        for (String k : keys) if (cache(d).containsKey(k)) put(d, k, cache(d).get(k));
        return true;
    }

    /** CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF. */
    static int crc16(byte[] b) {
        int crc = 0xFFFF;
        for (byte x : b) {
            crc ^= x & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? crc >> 1 ^ 0xA001 : crc >> 1;
        }
        return crc;
    }

    private static int crc(byte[] p, int at) {
        return p.length > at + 1 ? (p[at] & 0xFF) << 8 | p[at + 1] & 0xFF : -1;
    }

    private static void reply(Device d, int cls, int sub, byte[] data, Replies out) {
        out.send(d, StandInMesh.EXPAND, cat(new byte[]{(byte) cls, (byte) sub}, data));
    }

    /** Stored values: the settings line's hex word for the key, else zeros. */
    private static byte[] get(Device d, String key, int len) {
        return STATE.computeIfAbsent(d, x -> new HashMap<>()).computeIfAbsent(key, k -> {
            String hex = d.settings.get(k);
            return hex == null ? new byte[len] : Arrays.copyOfRange(new BigInteger("1" + hex, 16).toByteArray(), 1, 1 + len);
        });
    }

    private static void put(Device d, String key, byte[] value) {
        STATE.computeIfAbsent(d, x -> new HashMap<>()).put(key, value);
    }

    private static Map<String, byte[]> cache(Device d) {
        return CACHES.computeIfAbsent(d, x -> new HashMap<>());
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void swap(byte[] b, int i, int j) {
        byte t = b[i];
        b[i] = b[j];
        b[j] = t;
    }
}
