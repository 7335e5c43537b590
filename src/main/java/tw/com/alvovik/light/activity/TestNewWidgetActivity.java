/*
 * Serves as a test screen whose buttons drive mesh connection, mesh-pair start and stop,
 * temporary-default and force-to-normal mesh commands, and a new-device broadcast search,
 * reporting each outcome through the debug log and a toast. Each click handler builds a fresh
 * helper object (ConnectToSpecificDevice, MeshPairStartCmdRunnable or MeshPairBroadcastHelper),
 * configures it and starts it, and results come back through anonymous callbacks. State is shared
 * with the rest of the app through the BltcMeshCommand singleton, the application's current mesh
 * and connected device, and the static auto-connect switch on BltcGridLightListActivity, which
 * stays off between onStart and onStop.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.telink.bluetooth.light.DeviceInfo;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.MeshPairBroadcastHelper;
import tw.com.alvovik.light.MeshCommand.MeshPairStartCmdRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class TestNewWidgetActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Created while the activity is constructed, so it posts to the main thread; meshPairStart,
     * meshPairStop and tempToDefault all queue their work on it.
     */
    private Handler mHandler = new Handler();
    private Button buttonBroadcast;
    private GridView gridtest;
    SelectTargetAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_new_widget);
        // The callback is set on the shared BltcMeshCommand instance and only logs. onDestroy
        // clears it.
        BltcMeshCommand.getInstance().setMeshPairStartCallback(new BltcMeshCommand.MeshPairStartCallback() {
            @Override
            public void meshPairStartResponse(int meshAddress, boolean start) {
                BltcDebug.DbgLog(TAG, "meshPairStartResponse, meshAddr=" + meshAddress + "," + (start ? "start" : "stop"));
            }
        });

        findViewById(R.id.buttonConnectDefault).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connnectDefault();
            }
        });

        findViewById(R.id.buttonConnectUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connnectUser();
            }
        });

        findViewById(R.id.buttonMeshPairStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                meshPairStart();
            }
        });

        findViewById(R.id.buttonMeshPairStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                meshPairStop();
            }
        });

        findViewById(R.id.buttonTempToDefault).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tempToDefault();
            }
        });

        findViewById(R.id.buttonForceToNormal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forceToNormal();
            }
        });
        findViewById(R.id.testbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("tttt", "onClick: fileNameLight_8258_v0.E_20240514_1152_ct_160hz.bin");
            }
        });

        // Kept as a field because broadcast() disables it while a search runs and the end callback
        // re-enables it.
        buttonBroadcast = (Button) findViewById(R.id.buttonSearchNewLight);
        buttonBroadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                broadcast();
            }
        });

        findViewById(R.id.buttonDumpInAppMacList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The in-app MAC list dump goes to the debug log only; nothing is shown on screen.
                BltcDebug.DbgLog(TAG, BltcDebug.dumpInAppMacList());
            }
        });
    }

    @Override
    protected void onDestroy() {
        BltcMeshCommand.getInstance().setMeshPairStartCallback(null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Auto-connect in the light list is off for as long as this screen is started; onStop
        // turns it back on, so the two calls must stay paired.
        BltcGridLightListActivity.setEnableAutoConnect(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BltcGridLightListActivity.setEnableAutoConnect(true);
    }

    /**
     * Connects with the mesh's factory name and password, a 20 second timeout and the
     * exist-in-app-only flag off; connnectUser differs only in using the user mesh credentials.
     */
    private void connnectDefault() {
        // The shared light service is put into idle mode first, before the new connection helper
        // starts.
        TelinkLightService.Instance().idleMode(true);

        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        ConnectToSpecificDevice connectToSpecificDevice = new ConnectToSpecificDevice();
        connectToSpecificDevice.setMesh(mesh.factoryName, mesh.factoryPassword);
        connectToSpecificDevice.setExistInAppOnly(false);
        connectToSpecificDevice.setTimeOutSec(20);
        connectToSpecificDevice.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback() {
            @Override
            public void onConnected(DeviceInfo deviceInfo) {
                // The callback's deviceInfo argument is ignored, and the details come from the
                // application's current connected device instead. Any exception while reading its
                // scan record or MAC is caught and dropped, and then neither the log line nor the
                // toast appears.
                DeviceInfo device = TelinkLightApplication.getApp().getConnectDevice();
                try {
                    String fwVer = BltcUtil.getFwVerFromAdvertise(device.scanRecord);
                    String str = "Connect to default mesh success," + device.macAddress + ",fwVer=" + fwVer;
                    BltcDebug.DbgLog(TAG, str);
                    BltcUtil.showToastMsg(str);
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailed() {
                BltcDebug.DbgLog(TAG, "Connect to default mesh fail");
                BltcUtil.showToastMsg("Connect to default mesh fail");
            }
        });
        // The same firmware string is the threshold that tempToDefault compares against.
        connectToSpecificDevice.connectToFwAtleast("V0.I");
    }

    /**
     * Same flow as connnectDefault but with the user mesh name and password, so success reports
     * "user mesh".
     */
    private void connnectUser() {
        TelinkLightService.Instance().idleMode(true);

        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        ConnectToSpecificDevice connectToSpecificDevice = new ConnectToSpecificDevice();
        connectToSpecificDevice.setMesh(mesh.name, mesh.password);
        connectToSpecificDevice.setExistInAppOnly(false);
        connectToSpecificDevice.setTimeOutSec(20);
        connectToSpecificDevice.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback() {
            @Override
            public void onConnected(DeviceInfo deviceInfo) {
                // As in connnectDefault, the result is read from the app's connected device, and a
                // failure while reading it suppresses the success message.
                DeviceInfo device = TelinkLightApplication.getApp().getConnectDevice();
                try {
                    String fwVer = BltcUtil.getFwVerFromAdvertise(device.scanRecord);
                    String str = "Connect to user mesh success," + device.macAddress + ",fwVer=" + fwVer;
                    BltcDebug.DbgLog(TAG, str);
                    BltcUtil.showToastMsg(str);
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailed() {
                BltcDebug.DbgLog(TAG, "Connect to user mesh fail");
                BltcUtil.showToastMsg("Connect to user mesh fail");
            }
        });
        connectToSpecificDevice.connectToFwAtleast("V0.I");
    }

    /**
     * The true flag asks the runnable for pair start, while meshPairStop passes false. Results
     * come back through ResultCallback with the mesh address and the start flag.
     */
    private void meshPairStart() {
        MeshPairStartCmdRunnable runnable = new MeshPairStartCmdRunnable(true, new MeshPairStartCmdRunnable.ResultCallback() {
            @Override
            public void onSuccess(int meshAddr, boolean start) {
                String str = "Mesh pair start success, meshAddr=" + meshAddr + ",start=" + start;
                BltcDebug.DbgLog(TAG, str);
                BltcUtil.showToastMsg(str);
            }

            @Override
            public void onFail() {
                BltcDebug.DbgLog(TAG, "Mesh pair start fail");
                BltcUtil.showToastMsg("Mesh pair start fail");
            }
        });
        // The runnable is posted to the main-thread handler rather than run directly, so the
        // command runs after this click handler has returned.
        mHandler.post(runnable);
    }

    private void meshPairStop() {
        MeshPairStartCmdRunnable runnable = new MeshPairStartCmdRunnable(false, new MeshPairStartCmdRunnable.ResultCallback() {
            @Override
            public void onSuccess(int meshAddr, boolean start) {
                String str = "Mesh pair stop success, meshAddr=" + meshAddr + ",start=" + start;
                BltcDebug.DbgLog(TAG, str);
                BltcUtil.showToastMsg(str);
            }

            @Override
            public void onFail() {
                BltcDebug.DbgLog(TAG, "Mesh pair stop fail");
                BltcUtil.showToastMsg("Mesh pair stop fail");
            }
        });
        mHandler.post(runnable);
    }

    /**
     * Sends the temporary-to-default-mesh command to all devices. When the connected device's
     * firmware string sorts at or below "V0.I", it also schedules a reconnect to that same device
     * on the factory mesh 3 seconds later.
     */
    private void tempToDefault() {
        DeviceInfo device = TelinkLightApplication.getApp().getConnectDevice();
        // With no connected device, both values become the text "null". "null".compareTo("V0.I")
        // is positive because 'n' sorts after 'V', so the no-device case takes the else branch and
        // no reconnect is scheduled.
        String fwVer = device != null ? BltcUtil.getFwVerFromAdvertise(device.scanRecord) : "null";
        String mac = device != null ? device.macAddress : "null";
        // This is a plain lexicographic String comparison: "V0.E" gives a negative result and
        // "V0.I" gives zero, and both take this branch, while "V0.J" gives a positive result.
        if (fwVer.compareTo("V0.I") <= 0) {
            BltcUtil.showToastMsg("before tempToDefault,connect device is " + mac + ",fwVer=" + fwVer);
            BltcDebug.DbgLog(TAG, "before tempToDefault,connect device is " + mac + ",fwVer=" + fwVer);

        } else {
            BltcUtil.showToastMsg("tempToDefault, device is " + mac + ",fwVer=" + fwVer);
            BltcDebug.DbgLog(TAG, "tempToDefault, device is " + mac + ",fwVer=" + fwVer);
        }

        // The command is sent whichever branch was taken above, after the log and toast and before
        // any reconnect is scheduled.
        BltcMeshCommand.getInstance().temporarilyToDefaultMesh(BltcMeshCommand.ADDRESS_ALL_DEVICE, 3, 360);

        if (fwVer.compareTo("V0.I") <= 0) {
            // The MAC is copied into a final local so the delayed runnable can use it; it is the
            // address read before the command was sent.
            final String fmac = mac;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "Try reconnect to " + fmac);

                    Mesh mesh = TelinkLightApplication.getApp().getMesh();
                    ConnectToSpecificDevice connectToSpecificDevice = new ConnectToSpecificDevice();
                    // The retry uses a shorter 10 second timeout and the factory credentials, and
                    // it targets the saved MAC through connectToMacAddr instead of a firmware
                    // check.
                    connectToSpecificDevice.setTimeOutSec(10);
                    connectToSpecificDevice.setExistInAppOnly(false);
                    connectToSpecificDevice.setMesh(mesh.factoryName, mesh.factoryPassword);
                    connectToSpecificDevice.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback() {
                        @Override
                        public void onConnected(DeviceInfo deviceInfo) {
                            BltcDebug.DbgLog(TAG, "After tempToDefault, connect original device " + fmac + " success");
                        }

                        @Override
                        public void onFailed() {
                            BltcDebug.DbgLog(TAG, "After tempToDefault, connect original device " + fmac + " fail");
                        }
                    });
                    connectToSpecificDevice.connectToMacAddr(fmac);
                }
            }, 3000);
        }
    }

    /**
     * Sends the force-to-normal-mesh command to all devices; unlike tempToDefault it checks no
     * firmware and schedules no reconnect.
     */
    private void forceToNormal() {
        BltcDebug.DbgLog(TAG, "forceToNormal");
        BltcUtil.showToastMsg("forceToNormal");
        BltcMeshCommand.getInstance().forceToNormalMesh(BltcMeshCommand.ADDRESS_ALL_DEVICE, 3);
    }

    private void broadcast() {
        // Both enabled and clickable are cleared, so the button cannot start another search while
        // this one runs; only end() restores them.
        buttonBroadcast.setEnabled(false);
        buttonBroadcast.setClickable(false);
        final MeshPairBroadcastHelper helper = new MeshPairBroadcastHelper();
        // Direct-connect and new-device broadcasts are turned on and the old-device broadcast is
        // turned off; setShow(true) and the keep time of 150 are passed to the helper as given.
        helper.setEnableDirectConnectDeviceBoradcast(true);
        helper.setKeepTime(150);
        helper.setShow(true);
        helper.enableNewDeviceBroadcast(true);
        helper.enableOldDeviceBroadcast(false);
        helper.start(new MeshPairBroadcastHelper.Callback() {
            @Override
            public void findDevice(int meshAddress, String mac, BltcLight.LightType type, int index, BltcLight.SType stype) {
                String str = "findDevice " + mac;
                BltcDebug.DbgLog(TAG, str);
                BltcUtil.showToastMsg(str);
            }

            @Override
            public void sendPageBroadcastCmdEnd() {

            }

            @Override
            public void end() {
                BltcDebug.DbgLog(TAG, "Broadcast find device end");
                BltcUtil.showToastMsg("Broadcast find device end");
                // The helper is stopped from within its own end callback, before the button is
                // restored.
                helper.stop();

                // The button is changed through runOnUiThread, which works whichever thread
                // delivers end().
                TestNewWidgetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttonBroadcast.setEnabled(true);
                        buttonBroadcast.setClickable(true);
                    }
                });
            }
        });

    }
}
