// Stand-in for the lights themselves (the simulated mesh of devices): group membership and alarms (timers).
package mesh;

import java.util.Arrays;
import java.util.Calendar;

/**
 * 0xD7 join/leave a group (at most 8), answered with the whole group list; 0xE5 alarm store/delete/change/
 * enable/disable; 0xE6 alarm read; 0xEA 0A 5A / 0A 5E alarm id tables. A stored, enabled alarm fires at its
 * time on the device clock: 1 on, 0 off, 2 the scene (given to the handlers as 0xEF).
 */
public class GroupAlarmHandler implements OpcodeHandler {
    /** Notify opcode of an alarm read (NotificationEvent types it as EVENT_GET_ALARM). */
    static final int GET_ALARM = 0xE7;

    public boolean handle(Device d, int opcode, byte[] p, Replies out) {
        switch (opcode) {
            case 0xD7: { // 01 add / 00 delete, group address LE
                if (p.length < 3) return false;
                Integer g = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
                if (p[0] == 0) d.groups.remove(g);
                else if (!d.groups.contains(g) && d.groups.size() < 8) d.groups.add(g);
                out.send(d, StandInMesh.GET_GROUP, d.groupBytes());
                return true;
            }
            case 0xE5: { // op id cmd mon day hh mm x scene; op 0 add, 1 delete, 2 change, 3 enable, 4 disable
                if (p.length < 2) return false;
                int id = p[1] & 0xFF;
                byte[] a = d.alarms.get(id);
                if ((p[0] == 0 || p[0] == 2) && p.length >= 9) {
                    d.alarms.put(id, Arrays.copyOfRange(p, 2, 9));
                    schedule(d, out.mesh);
                } else if (p[0] == 1) {
                    d.alarms.remove(id);
                } else if (a != null && (p[0] == 3 || p[0] == 4)) {
                    a[0] = (byte) (p[0] == 3 ? a[0] | 0x80 : a[0] & 0x7F);
                    schedule(d, out.mesh);
                }
                return true;
            }
            case 0xE6: { // 0A id -> A5 id cmd mon day hh mm x scene count (00 in [0]: no such alarm)
                if (p.length < 2) return false;
                byte[] r = new byte[10], a = d.alarms.get(p[1] & 0xFF);
                r[1] = p[1];
                if (a != null) {
                    r[0] = (byte) 0xA5;
                    System.arraycopy(a, 0, r, 2, 7);
                }
                r[9] = (byte) d.alarms.size();
                out.send(d, GET_ALARM, r);
                return true;
            }
            case 0xEA: // 0A 5A: ids 1..72 -> 5B; 0A 5E: ids 73..136 -> 5F; bit j of byte i = id base + 8i + j
                if (p.length < 2 || p[0] != 0x0A || (p[1] != 0x5A && p[1] != 0x5E)) return false;
                out.idTable(d, p[1] + 1, p[1] == 0x5A, d.alarms.keySet());
                return true;
            default:
                return false;
        }
    }

    /** While d holds an enabled alarm, looks at its clock each second; in a new minute it runs the alarms due. */
    private static void schedule(Device d, StandInMesh mesh) {
        if (d.settings.containsKey("alarmMinute")) return;
        d.settings.put("alarmMinute", "");
        mesh.later(1000, new Runnable() {
            public void run() {
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis() + d.clockOffset);
                String minute = String.valueOf(now.getTimeInMillis() / 60000);
                boolean due = !minute.equals(d.settings.put("alarmMinute", minute)), any = false;
                for (byte[] a : d.alarms.values()) {
                    if ((a[0] & 0x80) == 0) continue;
                    any = true;
                    boolean week = (a[0] & 0x10) != 0;
                    if (!due || (week ? (a[2] & 1 << now.get(Calendar.DAY_OF_WEEK) - 1) == 0
                            : a[1] != now.get(Calendar.MONTH) + 1 || a[2] != now.get(Calendar.DAY_OF_MONTH))
                            || a[3] != now.get(Calendar.HOUR_OF_DAY) || a[4] != now.get(Calendar.MINUTE)) continue;
                    int action = a[0] & 0x0F;
                    StandInMesh.apply(d, action == 2 ? 0xEF : 0xD0, action == 2 ? new byte[]{a[6]} : new byte[]{(byte) action, 0, 0}, new Replies(mesh));
                    mesh.refreshStatus();
                }
                if (any) mesh.later(1000, this);
                else d.settings.remove("alarmMinute");
            }
        });
    }
}
