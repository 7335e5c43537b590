/*
 * Controls the relay box owned by one mesh node through an on/off checkbox and three mode
 * checkboxes that act as a single choice. setMeshAddr finds or creates the BltcRelayBox registered
 * under the address. onStart, onClick and the online-status listener all use that box, so
 * setMeshAddr has to run before the fragment starts. Online status reports for the owner address
 * are handled 100 ms later on a background HandlerThread, which then refreshes the on checkbox on
 * the UI thread. The status listener and the thread are created in onCreateView and released in
 * onDestroyView.
 */
package tw.com.alvovik.light.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcRelayBox;
import tw.com.alvovik.light.model.BltcRelayBoxes;
import tw.com.alvovik.light.util.BltcDebug;

public class RelayBoxFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private CheckBox checkBoxRelayOn;
    private CheckBox checkBoxManual;
    private CheckBox checkBoxSensor;
    private CheckBox checkBoxLocation;
    private String TAG = getClass().getSimpleName();
    /**
     * Used as the target of every relay command; set only through setMeshAddr.
     */
    private int meshAddr;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Shared model object from BltcRelayBoxes; onClick writes its relayMode directly.
     */
    private BltcRelayBox mRelayBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_relay_box, container, false);
        checkBoxRelayOn = rootView.findViewById(R.id.relay_box_on);
        checkBoxManual = rootView.findViewById(R.id.checkBoxManual);
        checkBoxSensor = rootView.findViewById(R.id.checkBoxSensor);
        checkBoxLocation = rootView.findViewById(R.id.checkBoxLocation);

        checkBoxRelayOn.setOnCheckedChangeListener(this);
        checkBoxManual.setOnClickListener(this);
        checkBoxSensor.setOnClickListener(this);
        checkBoxLocation.setOnClickListener(this);

        // If setMeshAddr ran before the view was created, the on checkbox starts from the stored
        // state.
        if (mRelayBox != null) {
            updateOnStatus(mRelayBox.isOn());
        }
        // A new thread is created per view and is quit in onDestroyView, so the delayed status
        // updates never run on the UI thread.
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);

        BltcMeshCommand.getInstance().addOnlineStatusListener(onlineStatusListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        BltcMeshCommand.getInstance().removeOnlineStatusListener(onlineStatusListener);
        // Pending delayed updates are dropped before the thread quits, so none touches a destroyed
        // view.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quit();
        super.onDestroyView();
    }

    private void updateOnStatus(final boolean on) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // updateOnStatus is called from the handler thread, so the checkbox has to be changed on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkBoxRelayOn != null) {
                    // Detaching the listener keeps setChecked from firing onCheckedChanged, which
                    // would send setOn back to the relay.
                    checkBoxRelayOn.setOnCheckedChangeListener(null);
                    checkBoxRelayOn.setChecked(on);
                    checkBoxRelayOn.setOnCheckedChangeListener(RelayBoxFragment.this);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This fires on any change of checked state except one made by updateOnStatus, and
        // each change sends setOn.
        if (buttonView == checkBoxRelayOn) {
            setRelayOn();
        }
    }

    // Relay modes: 1 = manual, 2 = sensor, 3 = location
    @Override
    public void onClick(View v) {
        // Each mode box is forced checked even when the click had just unchecked it, so exactly
        // one of the three stays checked. The command is sent even if that mode was already
        // selected.
        if (v == checkBoxManual) {
            checkBoxManual.setChecked(true);
            checkBoxSensor.setChecked(false);
            checkBoxLocation.setChecked(false);
            BltcMeshCommand.getInstance().setRelayManual(meshAddr);
            if (mRelayBox != null)
                mRelayBox.relayMode = 1;
        } else if (v == checkBoxSensor) {
            checkBoxManual.setChecked(false);
            checkBoxSensor.setChecked(true);
            checkBoxLocation.setChecked(false);
            BltcMeshCommand.getInstance().setRelaySensor(meshAddr);
            if (mRelayBox != null)
                mRelayBox.relayMode = 2;
        } else if (v == checkBoxLocation) {
            checkBoxManual.setChecked(false);
            checkBoxSensor.setChecked(false);
            checkBoxLocation.setChecked(true);
            BltcMeshCommand.getInstance().setRelayLocation(meshAddr);
            if (mRelayBox != null)
                mRelayBox.relayMode = 3;
        }
    }

    private void setRelayOn(){
        // Sends the checkbox state as it stands when the listener fires.
        BltcMeshCommand.getInstance().setOn(meshAddr, checkBoxRelayOn.isChecked());
    }

    public void setMeshAddr(int meshAddr) {
        this.meshAddr = meshAddr;
        // A newly created box is added to the shared BltcRelayBoxes, so later lookups for this
        // owner address return the same object.
        mRelayBox = BltcRelayBoxes.getInstance().getByOwnerAddr(meshAddr);
        if (mRelayBox == null) {
            mRelayBox = new BltcRelayBox();
            mRelayBox.ownerAddress = meshAddr;
            BltcRelayBoxes.getInstance().add(mRelayBox);
        }
        BltcDebug.DbgLog(TAG, "mRelayBox ownerAddr=" + mRelayBox.ownerAddress + ",relayMode=" + mRelayBox.relayMode + ",on=" + mRelayBox.isOn());
        BltcLight light = BltcLights.getInstance().getByMeshAddress(mRelayBox.ownerAddress);
        if (light != null && light.name != null) {
            BltcDebug.DbgLog(TAG, "owner=" + light.name);
        }
    }

    private BltcMeshCommand.OnlineStatusListener onlineStatusListener = new BltcMeshCommand.OnlineStatusListener() {
        @Override
        public void onlineStatusChanged(final int meshAddress, final ConnectionStatus status,
                                        final int brightness, BltcLight.LightType type, boolean isDimmerLow) {
            // Reports for other nodes are ignored. The status and brightness passed in are not
            // used; the state comes from mRelayBox.isOn() when the delayed task runs.
            if (meshAddress != mRelayBox.ownerAddress) return;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateOnStatus(mRelayBox.isOn());
                }
            }, 100);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        updateRelayModeView();
    }

    public void updateRelayModeView() {
        // All three boxes are cleared first, then one is checked by relayMode. A mode outside 1..3
        // leaves all three unchecked.
        checkBoxManual.setChecked(false);
        checkBoxSensor.setChecked(false);
        checkBoxLocation.setChecked(false);
        switch (mRelayBox.relayMode) {
            case 1:
                checkBoxManual.setChecked(true);
                break;
            case 2:
                checkBoxSensor.setChecked(true);
                break;
            case 3:
                checkBoxLocation.setChecked(true);
                break;

        }

    }

}
