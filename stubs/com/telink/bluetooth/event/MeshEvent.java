// Stand-in for the mesh SDK's mesh event, written from the app's calls (it only casts to it).
package com.telink.bluetooth.event;

import com.telink.util.Event;

public class MeshEvent extends Event<String> {
    public MeshEvent(Object sender, String type) {
        super(sender, type);
    }
}
