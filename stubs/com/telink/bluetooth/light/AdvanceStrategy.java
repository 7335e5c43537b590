// Stand-in for the mesh SDK's command strategy, written from the app's calls.
package com.telink.bluetooth.light;

/** Every outgoing command passes through the default strategy, which hands it to mCallback to send. */
public abstract class AdvanceStrategy {
    public interface Callback {
        boolean onCommandSampled(byte opcode, int address, byte[] params, Object tag, int delay);
    }

    private static AdvanceStrategy sDefault;
    protected Callback mCallback;

    public static synchronized AdvanceStrategy getDefault() {
        return sDefault;
    }

    /** Stops the old default and starts the new one. */
    public static synchronized void setDefault(AdvanceStrategy strategy) {
        if (sDefault != null) sDefault.onStop();
        sDefault = strategy;
        strategy.onStart();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public abstract boolean postCommand(byte opcode, int address, byte[] params, int delay, Object tag,
                                        boolean noResponse, boolean immediate);

    public abstract void onStart();

    public abstract void onStop();
}
