/*
 * Asks every mesh device for its OTA state through GetOtaStateHelper. It reports true if any
 * device is acting as MASTER, SLAVE or RELAY, and false otherwise, including for an empty map.
 * Errors go through to the caller's callback unchanged.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.HashMap;
import java.util.Map;

public class CheckOtaBusyHelper {
    private String TAG = "CheckOtaBusyHelper";
    private CheckOtaBusyHelper.Callback mCallback;

    public interface Callback {
        void getOtaBusy(boolean otaBusy);

        void onError(String message);
    }

    public CheckOtaBusyHelper(Callback callback) {
        mCallback = callback;
    }

    public void start() {
        new GetOtaStateHelper(BltcMeshCommand.ADDRESS_ALL_DEVICE, new GetOtaStateHelper.Callback() {
            @Override
            public void receiveOtaState(int targetMeshAddr, HashMap<Integer, BltcMeshCommand.OtaState> otaStateHashMap) {
                // Only results for target 0xFFFF are evaluated. Results for any other target
                // produce no callback at all.
                if (targetMeshAddr == 0xFFFF) {
                    checkIsOtaBusy(otaStateHashMap);
                }
            }

            @Override
            public void onError(String message) {
                if (mCallback != null) {
                    mCallback.onError(message);
                }
            }
        }).start();
    }

    private void checkIsOtaBusy(HashMap<Integer, BltcMeshCommand.OtaState> otaStateHashMap) {
        boolean isOtaBusy = false;
        // Stops at the first busy entry, since one busy device is enough to report true.
        for (Map.Entry<Integer, BltcMeshCommand.OtaState> entry : otaStateHashMap.entrySet()) {
            if (entry.getValue().equals(BltcMeshCommand.OtaState.MASTER) || entry.getValue().equals(BltcMeshCommand.OtaState.SLAVE) || entry.getValue().equals(BltcMeshCommand.OtaState.RELAY)) {
                isOtaBusy = true;
                break;
            }
        }
        // A null callback is accepted, and the result is then dropped.
        if (mCallback != null) mCallback.getOtaBusy(isOtaBusy);
    }
}
