// Stand-in for the mesh SDK's radio side, written from the app's calls.
package com.telink.bluetooth.light;

/**
 * The one seam through which LightAdapter reaches devices. By default each adapter gets the stand-in
 * mesh (mesh.StandInMesh); LightAdapter.setRadio installs another.
 */
public interface MeshRadio {
    /** Answers of the radio; any thread, LightAdapter moves them to the main thread. */
    interface Callback {
        /** One advertisement seen while scanning (macAddress, meshName, meshAddress, productUUID, scanRecord, deviceName). */
        void onAdvertise(DeviceInfo device);

        /** The link asked for by connect came up, or the link went down. */
        void onLink(boolean up);

        /** Answer to login: the node logged in to (macAddress, meshAddress, firmwareRevision, scanRecord), null if refused. */
        void onLogin(DeviceInfo node);

        /** A notification from the mesh through the logged-in node; src is the replying device's address. */
        void onNotify(int opcode, int src, byte[] params);

        /** Answer to updateMesh. */
        void onMeshUpdated(boolean ok);

        void onOtaProgress(int percent);

        void onOtaEnd(boolean ok);
    }

    void setCallback(Callback callback);

    void startScan();

    void stopScan();

    /** Starts a link to the device; false if it cannot start. */
    boolean connect(String mac);

    /** Drops the link or the link attempt; reports nothing. */
    void disconnect();

    /** 16-byte zero-padded mesh name and password. */
    void login(byte[] meshName, byte[] password);

    /** Asks the mesh for online status now (it comes back through onNotify). */
    void refreshStatus();

    /** Sends a mesh command; address 0 = the connected node, 0x8000+ a group, 0xFFFF all. */
    boolean send(byte opcode, int address, byte[] params);

    /** On the logged-in node: takes the new address, then the new name and password. */
    void updateMesh(int meshAddress, byte[] meshName, byte[] password);

    /** Writes firmware to the logged-in node. */
    void startOta(byte[] firmware);
}
