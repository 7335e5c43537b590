/*
 * Receives a text payload pushed by a Bluetooth LE peripheral and hands it to a caller-supplied
 * callback. start() opens a GATT connection and arms a ten-second connect timeout. Once connected,
 * service discovery finds one target characteristic and turns on its notifications. Each
 * notification's bytes are appended to a shared buffer until one whose text is "EOM" (any case)
 * arrives; the buffer then becomes a String for onComplete. A timeout, or a disconnect after some
 * bytes arrived, goes to onFail, and stop() closes the connection, drops the callback and cancels
 * the timer.
 */
package tw.com.alvovik.light.ShareSetting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import tw.com.alvovik.light.util.BltcDebug;

/**
 * One instance serves one transfer from one device address. The GATT callbacks run on a Bluetooth
 * stack thread and the timeout on the Timer thread, while start() and stop() run on the caller's
 * thread; all of them share byteBuf, isCompleted, m_gatt and mCompleteCallback.
 */
public class ReceiveSetting
{
    private final String TAG = this.getClass().getSimpleName();
    private  Context mContext;
    private  String mDeviceAddress;
    private boolean mConnected = false;
    /**
     * Holds the decoded text of every notification, including the EOM marker.
     */
    private ArrayList<String> msgArray = new ArrayList<String>();
    /**
     * Payload bytes collected across notifications, kept as raw bytes until EOM. Its size lets the
     * disconnect handler tell a transfer in progress from one not yet begun.
     */
    private ArrayList<Byte> byteBuf=new ArrayList<>();
    private ReceiveSetting.ReceiveCompleteCallback mCompleteCallback;
    private Timer mTimer;
    /**
     * Covers only the connect phase, because reaching the connected state cancels the timer.
     */
    private final int CONNECT_TIME_OUT_MS=10000;
    private BluetoothGatt m_gatt;
    /**
     * Set when EOM arrives and reset by start(). A disconnect after it is ignored; a disconnect
     * before it either fails or reconnects.
     */
    private boolean isCompleted=false;
    public ReceiveSetting(Context context, String deviceAddress,ReceiveSetting.ReceiveCompleteCallback completeCallback)
    {
        mContext = context;
        mDeviceAddress = deviceAddress;
        mCompleteCallback=completeCallback;
        mTimer=new Timer();
    }

    public void start()
    {
        final BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        // Cleared before connecting so bytes from an earlier run cannot end up at the front of the
        // new payload.
        byteBuf.clear();
        Log.e(TAG, "start, device:" + device+",byteBuf hashCode="+System.identityHashCode(byteBuf)+",size()="+byteBuf.size());
        // autoConnect false asks for a direct connection attempt; every GATT event for this
        // connection goes to m_callback.
        m_gatt =  device.connectGatt(mContext, false, m_callback);
        // If the connected state is not reached within CONNECT_TIME_OUT_MS, TimeoutTask reports
        // CONNECT_TIME_OUT through onFail.
        mTimer.schedule(new ReceiveSetting.TimeoutTask(), CONNECT_TIME_OUT_MS);
        isCompleted=false;
    }


    /**
     * Nulling mCompleteCallback makes any late timeout, EOM or disconnect event skip the callback.
     * Nulling m_gatt sends a later disconnect event down the "m_gatt is null" branch instead of
     * reconnecting.
     */
    public void stop()
    {
        Log.d(TAG, "stop,byteBuf hashCode="+System.identityHashCode(byteBuf)+",size()="+byteBuf.size());
        if(m_gatt != null)
        {
            m_gatt.close();
            m_gatt=null;
        }
        mCompleteCallback=null;
        if(mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Runs once on the Timer thread unless the timer is cancelled first.
     */
    private class TimeoutTask extends TimerTask
    {

        @Override
        public void run()
        {
            connectTimeOutRunnable.run();
        }
    }

    private Runnable connectTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // The field is copied to a local first, so a concurrent stop() that clears it between
            // the null check and the call cannot cause a NullPointerException.
            ReceiveSetting.ReceiveCompleteCallback callback = mCompleteCallback;
            if(callback != null)
            {
                callback.onFail(ReceiveCompleteCallback.CONNECT_TIME_OUT);
            }
        }
    };
    private final BluetoothGattCallback m_callback = new BluetoothGattCallback(){
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status)
        {
            // Only logs the value, read as a string from offset 0; nothing else uses it.
            BluetoothGattDescriptor descriptor=characteristic.getDescriptor(characteristic.getUuid());
            BluetoothGattCharacteristic c=descriptor.getCharacteristic();
            String data=c.getStringValue(0);
            Log.d(TAG, "characteristic:"+data);

        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Decoded here only to test for the end marker. The payload itself is decoded once at
            // the end, so a multi-byte character split across two notifications still comes out
            // whole.
            String msg=new String(characteristic.getValue());
            msgArray.add(msg);
            // Example: notifications "ab", "cd", "eom" leave byteBuf holding a,b,c,d, and the
            // third one completes the transfer with "abcd".
            if(!msg.equalsIgnoreCase("EOM"))
            {
                byte[] bytes = characteristic.getValue();
                for (int i = 0; i < bytes.length; i++) {
                    byteBuf.add(bytes[i]);
                }
            }
            else
            {
                BltcDebug.DbgLog(TAG, "Receive EOM,byteBuf hashCode="+System.identityHashCode(byteBuf)+",size()="+byteBuf.size());
                isCompleted=true;
                // Starts empty, so if the copy below throws, onComplete still receives "".
                String completeMsg=new String();
                byte []bytes=new byte[byteBuf.size()];
                try
                {
                    for(int i=0; i<byteBuf.size(); i++) {
                        bytes[i] = byteBuf.get(i);
                    }
                    completeMsg = new String(bytes);
                    Log.d(TAG, "receive complete");
                }
                catch (Exception e)
                {
                    Log.d(TAG,e.toString());
                }
                ReceiveSetting.ReceiveCompleteCallback callback = mCompleteCallback;
                if(callback != null)
                {
                    // An empty result is only logged; the callback is still invoked with it.
                    if(completeMsg.length() == 0)
                    {
                        BltcDebug.DbgLog(TAG, "completeMsg abnormal !!");
                    }
                    callback.onComplete(completeMsg);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            Log.d(TAG, "onDescriptorRead:"+descriptor.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Only logs. Permission bits are turned into names, e.g. 0x11 gives
            // "Permissions=0x11,READ,WRITE".
            String tmpStr = new String(descriptor.getValue());
            int perms = descriptor.getPermissions();
            String permString = "descriptor UUID="+descriptor.getUuid().toString();
            permString += ",Permissions=0x" + Integer.toHexString(perms);
            if ((perms & BluetoothGattCharacteristic.PERMISSION_READ) > 0)
                permString += ",READ";
            if ((perms & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) > 0)
                permString += ",READ_ENCRYPTED";
            if ((perms & BluetoothGattCharacteristic.PERMISSION_WRITE) > 0)
                permString += ",WRITE";
            if ((perms & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) > 0)
                permString += ",WRITE_ENCRYPTED";

            Log.d(TAG , "onDescriptorWrite: status="+statusToString(status)+","+permString);
        }

        // Names the two common status codes and prints any other as a decimal number, e.g. 8
        // becomes "8".
        private String statusToString(int status) {
            if(status ==BluetoothGatt.GATT_SUCCESS)
                return "GATT_SUCCESS";
            if(status == BluetoothGatt.GATT_FAILURE)
                return "GATT_FAILURE";
            return Integer.toString(status);
        }
        private String stateToString(int state) {
            switch(state) {
                case BluetoothProfile.STATE_DISCONNECTED: return "DISCONNECTED";
                case BluetoothProfile.STATE_CONNECTING: return "CONNECTING";
                case BluetoothProfile.STATE_CONNECTED: return "CONNECTED";
                case BluetoothProfile.STATE_DISCONNECTING: return "DISCONNECTING";
                default: return Integer.toString(state);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG , "onConnectionStateChange:"+gatt.getDevice().toString()+",status="+statusToString(status)+",newState="+stateToString(newState));
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery leads to onServicesDiscovered, where notifications are
                // enabled.
                gatt.discoverServices();
                // Once connected, the connect timeout must no longer fire.
                if (mTimer != null) {
                    mTimer.cancel();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // handle lost connection
                Log.i(TAG, "Disconnected from GATT server.");
                // m_gatt is null only after stop(), so this disconnect is the expected result of
                // closing.
                if(m_gatt==null) {
                    Log.i(TAG, "Disconnected and m_gatt is null");
                }
                else {

                    if(!isCompleted) {
                        // Some bytes received means the link dropped mid-transfer, so the transfer
                        // fails. No bytes yet means nothing is lost, so the same GATT object
                        // reconnects.
                        if (byteBuf.size() > 0) {
                            ReceiveSetting.ReceiveCompleteCallback callback = mCompleteCallback;
                            if (callback != null) {
                                // Same text as DISCONNECTED_WHILE_RECEIVE.
                                callback.onFail("Disconnected while receive");
                            }
                        } else {
                            Log.d(TAG, "onConnectionStateChange, STATE_DISCONNECTED, try connect again");
                            m_gatt.connect();
                        }
                    }
                }
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered,status="+status);
            // Every characteristic of every service is checked against one fixed UUID, compared
            // case-insensitively because the literal mixes upper and lower case.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = m_gatt.getServices();
                if(services==null)
                {
                    BltcDebug.DbgLog(TAG, "get null gatt services");
                }
                for (BluetoothGattService service : services) {
                    for(BluetoothGattCharacteristic charac : service.getCharacteristics()){
                        Log.i(TAG, "Service UUID Found: "+charac.getUuid().toString());
                        if(charac.getUuid().toString().equalsIgnoreCase("08590f7e-dB05-467e-8757-72f6faeb13d4")) {
                            Log.i(TAG, "Target chara Found: "+charac.getUuid().toString());

                            List<BluetoothGattDescriptor> descriptors = charac.getDescriptors();
                            for(BluetoothGattDescriptor descriptor: descriptors)
                            {
                                Log.i(TAG, "Descriptor UUID Found: "+descriptor.getUuid().toString());
                            }
                            // Client Characteristic Configuration descriptor, enables notifications
                            BluetoothGattDescriptor descriptor =charac.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            // Writing ENABLE_NOTIFICATION_VALUE asks the peripheral to start
                            // sending notifications; its result is reported to onDescriptorWrite.
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            m_gatt.writeDescriptor(descriptor);
                            charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            // Enables local delivery of this characteristic's notifications to
                            // onCharacteristicChanged. The descriptor write above is also needed
                            // for the peripheral to send them.
                            m_gatt.setCharacteristicNotification(charac, true);
                        }
                    }
                }
            }
        }
    };

    /**
     * onComplete receives the whole payload assembled at EOM. onFail receives a reason text,
     * either the timeout text or the disconnect text.
     */
    public interface ReceiveCompleteCallback
    {
        final static String CONNECT_TIME_OUT="Connect time out",DISCONNECTED_WHILE_RECEIVE="Disconnected while receive";
        void onComplete(final String completeMsg);
        void onFail(final String failReason);
    }

}
