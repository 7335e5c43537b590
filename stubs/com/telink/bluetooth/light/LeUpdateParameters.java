// Stand-in for the mesh SDK's update-mesh parameters, written from the app's calls.
package com.telink.bluetooth.light;

public class LeUpdateParameters extends Parameters {
    public void setOldMeshName(String name) {
        set(PARAM_OLD_MESH_NAME, name);
    }

    public void setOldPassword(String password) {
        set(PARAM_OLD_PASSWORD, password);
    }

    public void setNewMeshName(String name) {
        set(PARAM_NEW_MESH_NAME, name);
    }

    public void setNewPassword(String password) {
        set(PARAM_NEW_PASSWORD, password);
    }

    /** Each device's meshAddress is the address it gets. */
    public void setUpdateDeviceList(DeviceInfo... devices) {
        set(PARAM_DEVICE_LIST, devices);
    }
}
