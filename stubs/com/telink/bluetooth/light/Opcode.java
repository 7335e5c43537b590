// Stand-in for the mesh SDK's opcode list, written from the app's calls.
package com.telink.bluetooth.light;

public enum Opcode {
    /** Query status. */
    BLE_GATT_OP_CTRL_DA(0xDA),
    /** Its notification. */
    BLE_GATT_OP_CTRL_DB(0xDB);

    private final byte value;

    Opcode(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }
}
