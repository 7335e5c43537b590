// Stand-in for the mesh SDK's device state, written from the app's calls.
package com.telink.bluetooth.light;

/** ON: reachable and lit; OFF: reachable and dark; OFFLINE: not reachable. */
public enum ConnectionStatus {
    OFF, ON, OFFLINE
}
