/*
 * Walks the device list one index at a time and checks that each online device has firmware data
 * and a MAC string of the expected length. It queues a mesh command to fetch whichever is missing,
 * and skips offline and absent entries. A fetch callback re-runs the check on the same index, so
 * the walk stays on a device until both checks pass or the device goes offline. If the command
 * queue is busy, the check waits 500 ms on a Timer and tries again. Reaching the end of the list
 * cancels the Timer.
 */
package tw.com.alvovik.light.MeshCommand;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;

public class CheckDeviceDataHelper {
    private final String TAG = "CheckDeviceDataHelper";
    /**
     * Position in BltcLights. Only nextDevice advances it, so fetch callbacks and deferred checks
     * revisit the same device.
     */
    private int index = 0;
    private Timer mTimer = new Timer();

    public CheckDeviceDataHelper() {
    }

    public void start() {
        BltcDebug.DbgLog(TAG, "CheckDeviceDataHelper, start, device size=" + BltcLights.getInstance().size());
        if (BltcLights.getInstance().size() == 0) stop();
        checkDeviceData();
    }

    private void checkDeviceData() {
        BltcLight device = BltcLights.getInstance().get(index);
        BltcDebug.DbgLog(TAG, "checkDeviceData,index=" + index + "," + ((device == null || device.name == null) ? "null" : device.name));
        if (device == null) {
            nextDevice();
            return;
        }
        if (device.status == ConnectionStatus.OFFLINE) {
            BltcDebug.DbgLog(TAG, device.name + " is off line");
            nextDevice();
            return;
        }
        // A negative otaCode means firmware data is not known yet. Firmware is fetched before the
        // MAC check runs.
        if (device.otaCode < 0) {
            BltcDebug.DbgLog(TAG, "NG fwVer " + device.fwVer);
            getFw(device);
            return;
        }
        if (device.macAddress.length() != 17) {
            BltcDebug.DbgLog(TAG, "NG mac " + device.macAddress);
            getMac(device);
            return;
        }
        nextDevice();
    }

    private void nextDevice() {
        ++index;
        if (index < BltcLights.getInstance().size()) {
            checkDeviceData();
        } else {
            stop();
        }
    }

    private void getFw(final BltcLight device) {
        BltcDebug.DbgLog(TAG, "getFw of " + device.name);
        // A fetch is offered only when the queue is empty, so this helper never puts commands
        // behind others. A busy queue defers the whole check instead.
        if (MeshCmdQueue.getInstance().size() > 0) {
            suspendCheck();
            return;
        }
        GetFwVerRunnable run = new GetFwVerRunnable(device.meshAddress, new GetFwVerRunnable.GetFwVerCallback() {
            @Override
            public void onSuccessed(int deviceAddr, String fwVer, int chipType, int otaCode) {
                device.fwVer = fwVer;
                device.otaCode = otaCode;
                device.chipType = chipType;
                BltcDebug.DbgLog(TAG, "GetFw success, device=" + device.name + ",FwVer=" + device.fwVer + ",otaCode=" + device.otaCode);
                // Checks the same index again rather than moving on, because the MAC check still
                // has to run for this device.
                checkDeviceData();
            }

            @Override
            public void onFail(int deviceAddr) {
                BltcDebug.DbgLog(TAG, "getFw fail, device=" + device.name);
                // After a failure the same device is checked again, which queues another firmware
                // request while it stays online.
                checkDeviceData();
            }
        });
        MeshCmdQueue.getInstance().Offer(run);
    }

    private void getMac(final BltcLight device) {
        BltcDebug.DbgLog(TAG, "GetMac of " + device.name);
        if (MeshCmdQueue.getInstance().size() > 0) {
            suspendCheck();
            return;
        }
        GetMacRunnable run = new GetMacRunnable(device.meshAddress, new GetMacRunnable.GetMacDoneCallBack() {
            @Override
            public void getMacSuccess(int deviceAddr, String macAddress, BltcLight.LightType type, BltcLight.SType stype) {
                device.macAddress = macAddress;
                device.type = type;
                device.sType = stype;
                BltcDebug.DbgLog(TAG, "GetMac success," + device.name + ",mac=" + device.macAddress + ",type=" + device.type.name() + ",sType=" + device.sType.name());
                checkDeviceData();
            }

            @Override
            public void getMacFail(int deviceAddr) {
                BltcDebug.DbgLog(TAG, "GetMac fail, device=" + device.name);
                checkDeviceData();
            }
        });
        MeshCmdQueue.getInstance().Offer(run);
    }

    private void suspendCheck() {
        BltcDebug.DbgLog(TAG, "suspendCheck");
        // Timer tasks run on the Timer's own thread, so the deferred checkDeviceData, and any
        // fetch it starts, begins there after the pause.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkDeviceData();
            }
        }, 500);
    }

    private void stop() {
        BltcDebug.DbgLog(TAG, "Stop");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
