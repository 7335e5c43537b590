/*
 * Runs one mesh pairing session: onStart starts a pairing controller search, the controller's
 * callback feeds unpaired devices into a checkable list, and the confirm button hands the checked
 * ones back to the controller to be added. Callback work that touches the list or dialogs is
 * posted through runOnUiThread. A handler timeout is armed when the controller reports its
 * broadcast step done, or on refresh. When it fires, the controller handles the timeout and a
 * warning appears whose button ends the session. Back or cancel stops the controller and waits for
 * onStopDone, and ending always re-enables auto connect, idles the service, sets result 101 and
 * finishes.
 */
package tw.com.alvovik.light.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.light.DeviceInfo;

import java.util.ArrayList;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.MeshPairAddLightDialog;

public class MeshPairNewLightSelectActivity extends BaseActivity {
    private final String    TAG = MeshPairNewLightSelectActivity.class.getSimpleName();
    private Button          buttonConfirm;
    private ImageView       imageRefresh;
    private ImageView       imageBack;
    private TextView        textTitle;

    private ListView                   listViewNewDevice;
    private BltcBusyDialog             mBusyDialog;
    private NewLightsAdapter           newLightsAdapter;
    private Handler                    mHandler;
    private BltcDialogMessage          mDialogMessage;
    private MeshPairAddLightDialog     meshPairAddLightDialog;
    private MeshPairController         meshPairController;
    /**
     * Dispatches by comparing the clicked view with the three fields, so each view must be
     * assigned in onCreate before it can match.
     */
    private View.OnClickListener    onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == buttonConfirm) {
                addSelectedLight();
            } else if(v == imageRefresh) {
                refreshNewLights();
            } else if(v == imageBack) {
                onBackPressed();
            }
        }
    };

    /**
     * Receives every discovery, progress and end event from the controller; it shares
     * newLightsAdapter, mHandler, the dialogs and runnableAddLightTimeOut with the activity.
     */
    private MeshPairController.Callback meshPairCallback = new MeshPairController.Callback() {
        @Override
        public void findStrangeDevice(final int srcAddr, final String mac, final BltcLight.LightType type, final int ownerAddr, BltcLight.SType stype) {
            // type may be null, and the catch keeps a failed log line from aborting the discovery
            // handling below.
            try {
                BltcDebug.DbgLog(TAG, "findStrangeDevice,mac=" + mac + ",type=" + type.name());
            }catch (Exception e) {
                BltcDebug.DbgLog(TAG, "findStrangeDevice," + e.toString());
            }
            // devices already known to the app are not offered again
            if(BltcLights.getInstance().isExist(mac)) {
                BltcDebug.DbgLog(TAG, "findStrangeDevice, is exist, skip");
                return;
            }
            if(mac == null){
                BltcDebug.DbgLog(TAG, "findStrangeDevice, mac is null, skip");
                return;
            }
            // A MAC reported more than once during a search is listed only once.
            if(newLightsAdapter.isExistMac(mac)) {
                BltcDebug.DbgLog(TAG, "findStrangeDevice, mac " + mac + " is exist in new lights list");
                return;
            }
            // Types that BltcLights reports as not available are never offered.
            if(BltcLights.getInstance().isNotAvailable(type)) {
                BltcDebug.DbgLog(TAG, "findStrangeDevice," + type.name() + " is not available");
                return;
            }
            // BltcNewLight is an inner class of the adapter, so it is created through the adapter
            // instance.
            final NewLightsAdapter.BltcNewLight nl = newLightsAdapter.new BltcNewLight();
            nl.macAddress = mac;
            nl.meshAddress = srcAddr;
            nl.type = type;
            nl.sType = stype;
            nl.name = getNewLightDefaultName(nl);
            BltcDebug.DbgLog(TAG, "findStrangeDevice, new light " + nl.name + ",srcAddr="+srcAddr+",mac="+ nl.macAddress+",type="+nl.type.name());
            // The MAC is checked again on the UI thread because two callbacks for the same MAC can
            // both pass the earlier check before either posted run adds it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(newLightsAdapter.isExistMac(nl.macAddress)) {
                        return;
                    }
                    // The name is recomputed here because lights added between the background
                    // computation and this run may now hold the same name.
                    nl.name = getNewLightDefaultName(nl);
                    newLightsAdapter.addLight(nl);
                    newLightsAdapter.notifyListDataChanged();
                }
            });
        }

        // Same flow as findStrangeDevice, except a MAC already stored in BltcLights is skipped
        // only for the Remote type; other stored lights are still listed.
        @Override
        public void findNewDevice(final int srcAddr, final String mac, final BltcLight.LightType type, final int ownerAddr, BltcLight.SType stype) {
            try {
                BltcDebug.DbgLog(TAG, "findNewDevice,mac=" + mac + ",type=" + type.name());
            }catch (Exception e) {
                BltcDebug.DbgLog(TAG, "findNewDevice," + e.toString());
            }
            if(mac == null){
                BltcDebug.DbgLog(TAG, "findNewDevice, mac is null");
                return;
            }
            if(newLightsAdapter.isExistMac(mac)) {
                BltcDebug.DbgLog(TAG, "findNewDevice, mac " + mac + " is exist in new lights list");
                return;
            }
            if(BltcLights.getInstance().isNotAvailable(type)) {
                BltcDebug.DbgLog(TAG, "findNewDevice," + type.name() + " is not available");
                return;
            }
            if(type == BltcLight.LightType.Remote) {
                if(BltcLights.getInstance().isExist(mac)) {
                    BltcDebug.DbgLog(TAG, "findNewDevice,Remote " + mac + " is exist in App");
                    return;
                }
            }
            final NewLightsAdapter.BltcNewLight nl = newLightsAdapter.new BltcNewLight();
            nl.macAddress = mac;
            nl.meshAddress = srcAddr;
            nl.type = type;
            nl.sType = stype;
            nl.name = getNewLightDefaultName(nl);
            BltcDebug.DbgLog(TAG, "findNewDevice, new light " + nl.name + ",srcAddr="+srcAddr+",mac="+ nl.macAddress+",type="+nl.type.name());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(newLightsAdapter.isExistMac(nl.macAddress)) {
                        return;
                    }
                    nl.name = getNewLightDefaultName(nl);
                    newLightsAdapter.addLight(nl);
                    newLightsAdapter.notifyListDataChanged();
                }
            });
        }

        // Reuses a stored light's name when its MAC is already known. Otherwise it takes the
        // default name from BltcLights and appends -1, -2 and so on until the name is unused both
        // in this list and in the stored lights.
        private String getNewLightDefaultName(NewLightsAdapter.BltcNewLight newLight) {
            BltcLight light = BltcLights.getInstance().getByMacAddress(newLight.macAddress);
            if(light != null) {
                return light.name;
            }
            int defIndex = 0;
            String defaultName = BltcLights.getInstance().getDefaultName(newLight);
            String newLightName = defaultName;
            // Example: with default X, where X and X-1 are taken, the loop tries X-1 at index 1,
            // then stops at X-2 at index 2.
            while(newLightsAdapter.isExistName(newLightName) || BltcLights.getInstance().isNameExist(newLightName)) {
                defIndex++;
                newLightName = defaultName + "-" + defIndex;
            }
            return newLightName;
        }

        // Ends the search phase. The busy dialog goes away, and with no lights found the timeout
        // and keep-screen-on flag are also released. With lights found both stay active while the
        // user chooses.
        @Override
        public void searchDeviceEnd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mBusyDialog != null) {
                        mBusyDialog.dismiss();
                    }
                    if(newLightsAdapter.getCount() == 0) {
                        mHandler.removeCallbacks(runnableAddLightTimeOut);
                        BltcDebug.DbgLog(TAG, "clearFlags, FLAG_KEEP_SCREEN_ON");
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        }

        // Forwards the add progress to the progress dialog; the log line prints the list size in
        // place of totalCnt.
        @Override
        public void setIdReslut(final int successCnt, final int totalCnt) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "setIdReslut, successCnt=" + successCnt + ",totalCnt=" + newLightsAdapter.newLightsSize());
                    meshPairAddLightDialog.updateProgress(successCnt, totalCnt);
                }
            });
        }

        // The timeout is removed first so it cannot fire after adding has finished.
        @Override
        public void updateMeshEnd() {
            mHandler.removeCallbacks(runnableAddLightTimeOut);
            BltcDebug.DbgLog(TAG, "UpdateMeshEnd");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If overMaxSize was reported during the add, the user must acknowledge the
                    // full message before the session ends.
                    if(isShowLightFullMessage) {
                        showLightFullMessageThanEnd();
                    } else {
                        meshPairAddLightDialog.dismiss();
                        endMeshPair();

                    }
                }
            });

        }

        // Shows a toast and asks the controller to stop; the session is not ended here directly.
        @Override
        public void onError(String errMessage) {
            BltcUtil.showToastMsg(getString(R.string.mesh_pair_error));
            BltcDebug.DbgLog(TAG, "onError, " + errMessage);
            stopMeshPair();
        }

        // Set by overMaxSize and read only by updateMeshEnd; it is never reset, which is fine
        // because each session ends by finishing the activity.
        private boolean isShowLightFullMessage = false;
        @Override
        public void overMaxSize() {
            isShowLightFullMessage = true;
        }

        // Handles the end of a stop. It dismisses the busy dialog and releases the keep-screen-on
        // flag.
        @Override
        public void onStopDone() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "onStopDone");
                    mBusyDialog.dismiss();
                    BltcDebug.DbgLog(TAG, "clearFlags, FLAG_KEEP_SCREEN_ON");
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // When the timeout warning is on screen, ending is left to its button so the
                    // user sees the warning before the activity closes.
                    if(!isShowTimeOutWarning()) {
                        endMeshPair();
                    }
                }
            });
        }

        // Arms the add-light timeout from an integer resource in seconds. Example: a value of 30
        // posts runnableAddLightTimeOut after 30000 ms.
        @Override
        public void sendPageBroadcastCmdEnd() {
            BltcDebug.DbgLog(TAG, "sendPageBroadcastCmdEnd");
            int lightTimeOutSecond = BltcUtil.getIntegerResource(R.integer.ADD_LIGHT_TIME_OUT_SECOND);
            mHandler.postDelayed(runnableAddLightTimeOut, lightTimeOutSecond * 1000);
        }
    };

    /**
     * Reacts only to a light becoming checked. It either rejects the check because of the light
     * limit or makes the device flash so the user can find it.
     */
    private NewLightsAdapter.OnNewLightCheckChangedListener onNewLightCheckChangedListener = new NewLightsAdapter.OnNewLightCheckChangedListener() {
        @Override
        public void onCheckChanged(final int meshAddr, final String macAddr, boolean isChecked) {
            // nothing to do when a light is unchecked
            if(!isChecked) {
                return;
            }
            // The checked count plus the stored lights may not exceed 128. Example: 120 stored
            // with 9 checked gives 129, so the full message is shown.
            if((newLightsAdapter.getCheckedCnt() + BltcLights.getInstance().size()) > 128) {
                showLightFullMessage(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        // With meshAddr 65535 every check is cleared; otherwise only the entry
                        // with this MAC is unchecked, found by macAddr.
                        if(meshAddr == 65535) {
                            newLightsAdapter.clearAllChecked();
                        } else {
                            NewLightsAdapter.BltcNewLight newLight = newLightsAdapter.getNewLightByMacAddr(macAddr);
                            if(newLight != null) {
                                newLight.isChecked = false;
                            } else {
                                BltcDebug.DbgLog(TAG, "meshAddr="+meshAddr+",macAddr="+macAddr+",got null");
                            }
                        }
                        newLightsAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                // No flash command is sent for meshAddr 65535.
                if(meshAddr != 65535) {
                    DeviceInfo currentLight = TelinkLightApplication.getApp().getConnectDevice();
                    // When the checked MAC is the directly connected device, address 0 is passed
                    // instead of its mesh address; the MAC is sent in both cases.
                    if(currentLight != null && currentLight.macAddress != null && macAddr.equals(currentLight.macAddress)) {
                        BltcMeshCommand.getInstance().showFlashLightDefault(0, macAddr);
                    }else {
                        BltcMeshCommand.getInstance().showFlashLightDefault(meshAddr, macAddr);
                        BltcDebug.DbgLog(TAG, "send show cmd to "+macAddr);
                    }
                }
            }
        }
    };

    /**
     * Only builds the controller, adapter, dialogs, handler and listeners; searching starts in
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_new_light_select);
        meshPairController = new MeshPairController(meshPairCallback);
        newLightsAdapter = new NewLightsAdapter(this);
        newLightsAdapter.setOnCheckChangedListener(onNewLightCheckChangedListener);
        listViewNewDevice = (ListView) findViewById(R.id.list_new_device);
        listViewNewDevice.setAdapter(newLightsAdapter);

        mBusyDialog = new BltcBusyDialog(this);
        buttonConfirm = (Button) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(onClickListener);
        imageRefresh = (ImageView) findViewById(R.id.image_refresh);
        imageRefresh.setOnClickListener(onClickListener);
        imageBack = (ImageView)findViewById(R.id.image_back_select_new_light);
        imageBack.setOnClickListener(onClickListener);

        meshPairAddLightDialog = new MeshPairAddLightDialog(this);
        mHandler = new Handler();
        textTitle = (TextView) findViewById(R.id.textTitle);
        // A long press on the title opens the scan status dialog; returning false leaves the event
        // unconsumed.
        textTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showScanResultDialog();
                return false;
            }
        });
    }

    /**
     * Builds a status message from the list count and the connected device's MAC, or a "none"
     * marker when nothing is connected. Any exception while building it is logged, and the dialog
     * then shows what was appended.
     */
    private void showScanResultDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BltcDialogMessage mDialogMessage = new BltcDialogMessage(MeshPairNewLightSelectActivity.this);
                mDialogMessage.setTitle("目前狀態");
                int scanQty = newLightsAdapter.getCount();
                if(scanQty > 0) {
                    // exclude the directly connected light from the count
                    scanQty = scanQty - 1;
                }
                DeviceInfo connectLight = TelinkLightApplication.getApp().getConnectDevice();
                StringBuilder sb = new StringBuilder();
                try {
                    if(connectLight != null) {
                        sb.append("掃描結果:" + scanQty);
                        sb.append(" 直連燈:" + connectLight.macAddress);
                        sb.append(" Mesh加燈:是");
                    } else {
                        sb.append("掃描結果:" + scanQty);
                        sb.append(" 直連燈:無");
                        sb.append(" Mesh加燈:是");
                    }
                } catch (Exception e) {
                    BltcDebug.DbgLog(TAG, "showScanResultDialog,"+e.toString());
                }
                mDialogMessage.setMessage(sb.toString());
                mDialogMessage.setButtonName(getString(R.string.button_i_know));
                mDialogMessage.show();
            }
        });
    }

    /**
     * The list is cleared on every start, and auto connect in the grid list screen is turned off
     * for the session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        newLightsAdapter.clearData();
        newLightsAdapter.notifyDataSetChanged();
        BltcDebug.DbgLog(TAG, "onStart");
        BltcGridLightListActivity.setEnableAutoConnect(false);
        // When the timeout warning is still showing, the search is not restarted, so the warning's
        // button stays the only way forward.
        if(!isShowTimeOutWarning()) {
            startSearchLight();
            showCancelableBusyDialog();
        }
    }

    /**
     * The screen is kept on while searching and adding; the flag is cleared in searchDeviceEnd
     * when nothing was found, or in onStopDone.
     */
    private void startSearchLight() {
        meshPairController.start();
        BltcDebug.DbgLog(TAG, "Add flag, FLAG_KEEP_SCREEN_ON");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Leaving the screen stops a running session, so no search continues in the background.
     */
    @Override
    protected void onStop() {
        BltcDebug.DbgLog(TAG, "onStop");
        super.onStop();
        if(MeshPairController.isStarted()) {
            BltcDebug.DbgLog(TAG, "onStop, stop meshPair");
            stopMeshPair();
        }
    }

    /**
     * Shows the full message and ends the session only from its button, after the add progress
     * dialog is dismissed.
     */
    private void showLightFullMessageThanEnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BltcDialogMessage mDialogMessage = new BltcDialogMessage(MeshPairNewLightSelectActivity.this);
                mDialogMessage.setTitle(getString(R.string.title_light_full));
                mDialogMessage.setMessage(getString(R.string.message_light_full));
                mDialogMessage.setButtonName(getString(R.string.button_confirm));
                mDialogMessage.show();
                mDialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        meshPairAddLightDialog.dismiss();
                        endMeshPair();
                    }
                });
            }
        });
    }
    /**
     * Same dialog as above, but the caller supplies the button action; the check listener uses it
     * to undo the rejected check.
     */
    private void showLightFullMessage(final BltcDialogMessage.OnButtonClickListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BltcDialogMessage mDialogMessage = new BltcDialogMessage(MeshPairNewLightSelectActivity.this);
                mDialogMessage.setTitle(getString(R.string.title_light_full));
                mDialogMessage.setMessage(getString(R.string.message_light_full));
                mDialogMessage.setButtonName(getString(R.string.button_confirm));
                mDialogMessage.show();
                mDialogMessage.setOnButtonClickListener(listener);
            }
        });
    }

    /**
     * Stops the controller and swaps the cancelable busy dialog for a non-cancelable stopping
     * dialog. The activity then waits for onStopDone, so it does not finish here.
     */
    @Override
    public void onBackPressed(){
        BltcDebug.DbgLog(TAG, "onBackPressed");
        stopMeshPair();
        mBusyDialog.dismiss();
        showStoppingBusyDialog();
    }

    /**
     * Stops the controller if it is still running and dismisses every dialog this activity may
     * hold.
     */
    @Override
    protected void onDestroy() {
        BltcDebug.DbgLog(TAG, "onDestroy");
        if(MeshPairController.isStarted()) {
            stopMeshPair();
        }
        if(mBusyDialog != null) {
            mBusyDialog.dismiss();
        }
        if(null != meshPairAddLightDialog){
            meshPairAddLightDialog.dismiss();
        }
        if(mDialogMessage != null) {
            mDialogMessage.dismiss();
        }
        // Clears the add timeout, any delayed addDevice and the stopping fallback, so none of them
        // run against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Collects the checked entries in list order and hands them to the controller; progress then
     * arrives through setIdReslut and completion through updateMeshEnd.
     */
    private void addSelectedLight() {
        BltcDebug.DbgLog(TAG, "addSelectedLight");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<NewLightsAdapter.BltcNewLight> newLights = new ArrayList<>();
                for(int i=0; i<newLightsAdapter.newLightsSize(); i++) {
                    NewLightsAdapter.BltcNewLight newLight = newLightsAdapter.getNewLight(i);
                    if (null != newLight && newLight.isChecked) {
                        newLights.add(newLight);
                    }
                }
                // With nothing checked, confirm acts like back and stops the session.
                if(newLights.size() == 0) {
                    onBackPressed();
                    return;
                }
                meshPairAddLightDialog.show();
                meshPairAddLightDialog.updateProgress(0, newLights.size());
                // start adding after a short delay so the progress dialog is shown first
                Runnable updateTask = new Runnable() {
                    @Override
                    public void run() {
                        meshPairController.addDevice(newLights);
                    }
                };
                mHandler.postDelayed(updateTask, 1000);
            }
        });
    }

    /**
     * Asks the controller to stop; completion comes back through onStopDone.
     */
    private void stopMeshPair() {
        meshPairController.stop();
    }

    /**
     * Ending re-enables auto connect, which onStart turned off, puts the service into idle mode,
     * returns result code 101 with the launching intent and closes the screen.
     */
    private void endMeshPair() {
        meshPairController.end();
        BltcGridLightListActivity.setEnableAutoConnect(true);
        TelinkLightService.Instance().idleMode(true);
        setResult(101, getIntent());
        finish();
    }

    /**
     * Cancels the pending timeout, empties the list, restarts the search, shows the cancelable
     * busy dialog and re-arms the timeout from the same seconds resource, so the new search gets a
     * full timeout window.
     */
    private void refreshNewLights() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(runnableAddLightTimeOut);
                newLightsAdapter.clearData();
                newLightsAdapter.notifyListDataChanged();
                meshPairController.restartSearchDevices();
                showCancelableBusyDialog();
                int lightTimeOutSecond = BltcUtil.getIntegerResource(R.integer.ADD_LIGHT_TIME_OUT_SECOND);
                mHandler.postDelayed(runnableAddLightTimeOut, lightTimeOutSecond * 1000);
                BltcDebug.DbgLog(TAG, "Add flag, FLAG_KEEP_SCREEN_ON");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Shared by every post and removeCallbacks call, so all of them refer to this one instance.
     */
    private Runnable runnableAddLightTimeOut = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "runnableAddLightTimeOut");
            meshPairController.handleTimeOut();
            showAddLightTimeOutWarning();
        }
    };

    /**
     * Does nothing but log when isShowing is false. Otherwise it reuses the single mDialogMessage
     * field, which isShowTimeOutWarning and onDestroy also read.
     */
    private void showAddLightTimeOutWarning() {
        if(!isShowing) {
            BltcDebug.DbgLog(TAG, "showAddLightTimeOutWarning, isShowing="+isShowing);
            return;
        }
        if(mDialogMessage == null) {
            mDialogMessage = new BltcDialogMessage(this);
        }
        mDialogMessage.setTitle(getString(R.string.warnning_title));
        mDialogMessage.setMessage(getString(R.string.mesh_pair_add_light_time_out));
        mDialogMessage.setButtonName(getString(R.string.button_i_know));
        mDialogMessage.show();
        // Not cancelable, so its button, which ends the session, is the only way to close it.
        mDialogMessage.setCancelable(false);
        mDialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                endMeshPair();
            }
        });
    }

    /**
     * Returns false before the warning has ever been created, and afterwards reports whether that
     * dialog is currently on screen.
     */
    private boolean isShowTimeOutWarning() {
        if(mDialogMessage == null) {
            return false;
        }
        return mDialogMessage.isShowing();
    }

    /**
     * Cancelling this busy dialog does not stop anything directly; it opens the stop confirmation
     * first.
     */
    private void showCancelableBusyDialog() {
        mBusyDialog.show();
        mBusyDialog.setCancelable(true);
        mBusyDialog.setCanceledListener(new BltcBusyDialog.CanceledListener() {
            @Override
            public void onUserCanceled(){
                showConfirmStopDialog ();
            }
        });
    }
    /**
     * The stopping dialog cannot be cancelled and has no cancel listener, so the user cannot
     * reopen the stop confirmation while the stop is under way.
     */
    private void showStoppingBusyDialog() {
        mBusyDialog.show();
        mBusyDialog.setCancelable(false);
        mBusyDialog.setCanceledListener(null);
        mBusyDialog.setMessage(getString(R.string.mesh_pair_stopping_msg));
        final Runnable runnableBusyTimeOut = new Runnable() {
            @Override
            public void run() {
                mBusyDialog.dismiss();
            }
        };
        // A fallback dismisses the dialog after 10000 ms in case no stop completion arrives. Any
        // earlier dismissal, including onStopDone's, removes that pending runnable through the
        // dismiss listener.
        mHandler.postDelayed(runnableBusyTimeOut, 10000);
        mBusyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mHandler.removeCallbacks(runnableBusyTimeOut);
            }
        });
    }

    /**
     * Confirming runs the same path as back, while declining shows the cancelable busy dialog
     * again so the search continues.
     */
    private void showConfirmStopDialog() {
        BltcDialogConfirm mDialogConfirm = new BltcDialogConfirm(this);
        mDialogConfirm.setTitle(getString(R.string.warnning_title));
        mDialogConfirm.setMessage(getString(R.string.mesh_pair_stop_confirm_message));
        mDialogConfirm.setButtonName(getString(R.string.button_confirm),getString(R.string.button_cancel));
        mDialogConfirm.setCancelable(false);
        mDialogConfirm.show();
        mDialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                onBackPressed();
            }

            @Override
            public void onNegativeButtonClick(View view) {
                showCancelableBusyDialog();
            }
        });
    }

}
