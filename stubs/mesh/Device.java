// Stand-in for the lights themselves (the simulated mesh of devices): one device and its state.
package mesh;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One device of the settings file; handlers read and change its public state. */
public class Device {
    public static final String FACTORY_NAME = "Smart_mesh", FACTORY_PASSWORD = "8888";

    /** "AA:BB:CC:DD:EE:FF", upper case. */
    public final String mac;
    public final int type, sType, otaCode, chipType;
    public String fwVer, meshName, password;
    public int meshAddress;
    public boolean on = true;
    public int brightness = 100, colorTemperature = 100, color = 0xFFFFFF, mode = 1, cycleTime, workingMode;
    /** Group addresses (0x8001..), at most 8. */
    public final List<Integer> groups = new ArrayList<>();
    public final Map<Integer, byte[]> scenes = new HashMap<>(), alarms = new HashMap<>();
    /** Device clock minus phone clock, ms. */
    public long clockOffset;
    /** Extra key=value words of its settings line, for other device families. */
    public final Map<String, String> settings = new HashMap<>();
    /** Mesh pairing: the mesh it left for the factory mesh (null: none), and whether it took a new id. */
    public String[] home;
    public boolean idSet;

    /** Line: MAC type sType fwVer otaCode chipType meshName password meshAddress [key=value ...]; groups=8001,8002. */
    Device(String line) {
        String[] w = line.trim().split("\\s+");
        mac = w[0].toUpperCase();
        type = Integer.decode(w[1]);
        sType = Integer.decode(w[2]);
        fwVer = w[3];
        otaCode = Integer.decode(w[4]);
        chipType = Integer.decode(w[5]);
        meshName = w[6];
        password = w[7];
        meshAddress = Integer.decode(w[8]);
        for (int i = 9; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            settings.put(w[i].substring(0, eq), w[i].substring(eq + 1));
        }
        if (settings.containsKey("groups")) {
            for (String g : settings.get("groups").split(",")) groups.add(Integer.parseInt(g, 16));
        }
        workingMode = Integer.decode(settings.getOrDefault("workingMode", "0")); // 9..11: a motor light
    }

    /** The devices of a settings file; '#' starts a comment. */
    static List<Device> load(String path) throws IOException {
        List<Device> list = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.replaceAll("#.*", "").trim();
                if (!line.isEmpty()) list.add(new Device(line));
            }
        }
        return list;
    }

    public boolean inMesh(String name, String pw) {
        return meshName.equals(name) && password.equals(pw);
    }

    public void setMesh(String name, String pw) {
        meshName = name;
        password = pw;
    }

    /** MAC bytes least significant first, as on the wire. */
    public byte[] macBytes() {
        String[] h = mac.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(h[5 - i], 16);
        return b;
    }

    /** Flags record, then the 30-byte manufacturer record: [18..21] fw version, [25] OTA code, [27] chip, [28] sType. */
    public byte[] scanRecord() {
        byte[] r = new byte[3 + 31];
        r[0] = 2;
        r[1] = 1;
        r[2] = 6;
        r[3] = 30;
        r[4] = (byte) 0xFF;
        fwVerInto(r, 5 + 18);
        r[5 + 25] = (byte) otaCode;
        r[5 + 27] = (byte) chipType;
        r[5 + 28] = (byte) sType;
        return r;
    }

    /** Up to 4 ASCII bytes of the firmware version, into r from index at. */
    public void fwVerInto(byte[] r, int at) {
        byte[] v = fwVer.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, r, at, Math.min(4, v.length));
    }

    /** 10-byte MAC record: [0] head, [1..6] MAC LSB first, [7] type, [8] own address, [9] sType. */
    public byte[] macRecord(int head) {
        byte[] r = new byte[10];
        r[0] = (byte) head;
        System.arraycopy(macBytes(), 0, r, 1, 6);
        r[7] = (byte) (type & 0x7F);
        r[8] = (byte) meshAddress;
        r[9] = (byte) sType;
        return r;
    }

    /** Group list: low bytes of the addresses, 0xFF for an empty slot (8 slots). */
    public byte[] groupBytes() {
        byte[] r = new byte[8];
        for (int i = 0; i < 8; i++) r[i] = i < groups.size() ? (byte) (int) groups.get(i) : (byte) 0xFF;
        return r;
    }

    /** Forgets its groups, scenes and alarms. */
    public void forgetStored() {
        groups.clear();
        scenes.clear();
        alarms.clear();
    }

    /** Its online-status record: address, online, brightness (0 = off), type code (bit 7, the flag, always clear). */
    public byte[] statusRecord() {
        return new byte[]{(byte) meshAddress, (byte) (settings.containsKey("sleep") ? 0 : 1), (byte) (on ? Math.max(1, brightness) : 0), (byte) (type & 0x7F)};
    }
}
