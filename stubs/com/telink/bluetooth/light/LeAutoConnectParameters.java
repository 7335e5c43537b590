// Stand-in for the mesh SDK's auto-connect parameters, written from the app's calls.
package com.telink.bluetooth.light;

public class LeAutoConnectParameters extends Parameters {
    public void setMeshName(String name) {
        set(PARAM_MESH_NAME, name);
    }

    public void setPassword(String password) {
        set(PARAM_MESH_PASSWORD, password);
    }

    /** Enable notifications right after login. */
    public void autoEnableNotification(boolean enable) {
        set(PARAM_AUTO_ENABLE_NOTIFICATION, enable);
    }

    /** Connect only to this MAC. */
    public void setConnectMac(String mac) {
        set(PARAM_CONNECT_MAC, mac);
    }
}
