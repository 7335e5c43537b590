// Stand-in for the lights themselves (the simulated mesh of devices): what devices send back for one command.
package mesh;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Collects the notifications a command causes; the mesh sends them once every addressed device has had it. */
public class Replies {
    /** The mesh the command travels in. */
    public final StandInMesh mesh;
    final List<Object[]> notes = new ArrayList<>();
    final Set<Device> changed = new LinkedHashSet<>();
    boolean linkLost;

    Replies(StandInMesh mesh) {
        this.mesh = mesh;
    }

    /** A notification from d (src = its address now) with this notify opcode. */
    public void send(Device d, int opcode, byte[] params) {
        notes.add(new Object[]{d.meshAddress, opcode, params});
    }

    /** d's on/off or brightness changed: an online-status notification follows. */
    public void changed(Device d) {
        changed.add(d);
    }

    /**
     * An id table from d: USER_ALL [0] = sub, then the ids as a bitmap (bit j of byte i = id base + 8i + j);
     * first: ids 1..72 (9 bytes), else ids 73..136 (8 bytes).
     */
    public void idTable(Device d, int sub, boolean first, Collection<Integer> ids) {
        int base = first ? 1 : 73;
        byte[] r = new byte[first ? 10 : 9];
        r[0] = (byte) sub;
        for (int id : ids) {
            if (id >= base && id < base + 8 * (r.length - 1)) r[1 + (id - base) / 8] |= 1 << (id - base) % 8;
        }
        send(d, StandInMesh.USER_ALL, r);
    }

    /** d restarts: if it is the connected node, the link drops. */
    public void restart(Device d) {
        if (d == mesh.node()) linkLost = true;
    }
}
