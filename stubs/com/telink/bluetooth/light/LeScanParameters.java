// Stand-in for the mesh SDK's scan parameters, written from the app's calls.
package com.telink.bluetooth.light;

public class LeScanParameters extends Parameters {
    public static LeScanParameters create() {
        return new LeScanParameters();
    }

    /** Report only advertisers of this mesh name. */
    public void setMeshName(String name) {
        set(PARAM_MESH_NAME, name);
    }

    /** The name devices advertise once kicked out of a mesh; the mesh-name filter already leaves them out. */
    public void setOutOfMeshName(String name) {
    }

    /** LE_SCAN_TIMEOUT follows after this many seconds if the scan still runs. */
    public void setTimeoutSeconds(int seconds) {
        set(PARAM_TIMEOUT_SECONDS, seconds);
    }

    /** true: stop after the first report. */
    public void setScanMode(boolean single) {
        set(PARAM_SCAN_MODE, single);
    }

    /** Report only this MAC. */
    public void setScanMac(String mac) {
        set(PARAM_SCAN_MAC, mac);
    }
}
