// Stand-in for the lights themselves (the simulated mesh of devices): firmware-update state and the mesh-wide update.
package mesh;

/**
 * 0xC7 05: the device's OTA state (settings word otaState: 0 idle, 1 slave, 2 master, 3 relay, 4 complete).
 * 0xC6 to the connected node starts a mesh OTA from it (StandInMesh.meshOta); 0xC6 FE FF stops it.
 */
public class OtaHandler implements OpcodeHandler {
    public boolean handle(Device d, int opcode, byte[] p, Replies out) {
        if (opcode == 0xC7 && p.length > 0 && p[0] == 5) {
            out.send(d, StandInMesh.DEVICE_STATE, new byte[]{5, (byte) state(d)});
            return true;
        }
        if (opcode != 0xC6) return false;
        if (p.length >= 2 && p[0] == (byte) 0xFE && p[1] == (byte) 0xFF) setState(d, 0);
        else if (d == out.mesh.node()) out.mesh.meshOta(d);
        return true;
    }

    static int state(Device d) {
        return Integer.parseInt(d.settings.getOrDefault("otaState", "0"));
    }

    static void setState(Device d, int state) {
        d.settings.put("otaState", String.valueOf(state));
    }
}
