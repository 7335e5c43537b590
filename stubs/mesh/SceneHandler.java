// Stand-in for the lights themselves (the simulated mesh of devices): the scenes a light stores.
package mesh;

/**
 * 0xEE add/delete, 0xEF load, 0xC0 get, and the scene map tables (0xEA 0A 58 / 5C). A scene is kept in the 0xC0
 * reply layout: id, brightness, R, G, B, CT, mode, cycle, 0, 0. A light with no scene holds its factory night
 * scenes (ids 1, 9, 17 .. 65: brightness 5, white, CT 0, mode 1).
 */
public class SceneHandler implements OpcodeHandler {
    public boolean handle(Device d, int opcode, byte[] p, Replies out) {
        if (d.scenes.isEmpty()) {
            for (int id = 1; id <= 65; id += 8) {
                d.scenes.put(id, new byte[]{(byte) id, 5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 1, 10, 0, 0});
            }
        }
        switch (opcode) {
            case 0xEE: // 01 id br R G B ct mode cycle: add or replace; 00 id: delete
                if (p.length >= 9 && p[0] == 1) {
                    byte[] s = new byte[10];
                    System.arraycopy(p, 1, s, 0, 8);
                    d.scenes.put(p[1] & 0xFF, s);
                } else if (p.length >= 2 && p[0] == 0) {
                    d.scenes.remove(p[1] & 0xFF);
                }
                return true;
            case 0xEF: { // load a stored scene
                byte[] s = p.length < 1 ? null : d.scenes.get(p[0] & 0xFF);
                if (s == null) return true;
                d.on = true;
                d.brightness = s[1] & 0xFF;
                d.color = (s[2] & 0xFF) << 16 | (s[3] & 0xFF) << 8 | s[4] & 0xFF;
                d.colorTemperature = s[5] & 0xFF;
                d.mode = s[6];
                d.cycleTime = s[7] & 0xFF;
                out.changed(d);
                return true;
            }
            case 0xC0: { // 10 id
                byte[] s = p.length < 2 ? null : d.scenes.get(p[1] & 0xFF);
                if (s != null) out.send(d, 0xC1, s);
                return true;
            }
            case 0xEA: // 0A 58: ids 1..72, 0A 5C: ids 73..136, as bitmaps; reply sub + 1
                if (p.length < 2 || p[0] != 0x0A || p[1] != 0x58 && p[1] != 0x5C) return false;
                out.idTable(d, p[1] + 1, p[1] == 0x58, d.scenes.keySet());
                return true;
            default:
                return false;
        }
    }
}
