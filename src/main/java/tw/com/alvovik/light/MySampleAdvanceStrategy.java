/*
 * Replaces the library's command strategy so that postCommand hands each command straight to the
 * registered callback's onCommandSampled and returns its result, or returns false when no callback
 * is set; the response and guarantee flags are ignored, and onStart and onStop do nothing.
 */
package tw.com.alvovik.light;

import com.telink.bluetooth.light.AdvanceStrategy;

public class MySampleAdvanceStrategy extends AdvanceStrategy {

    public static final String TAG = "AdvanceStrategy";

    @Override
    public boolean postCommand(byte opcode, int dstAddress, byte[] params,
                               int period, Object tag, boolean response, boolean guarantee ) {
        if (this.mCallback != null) {
            return this.mCallback.onCommandSampled(opcode, dstAddress, params, tag, period);
        }

        return false;
    }


    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
    }
}
