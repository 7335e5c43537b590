/*
 * Sends a JSON settings string from this phone to one connecting Bluetooth LE client. The phone
 * advertises as a connectable peripheral and opens a GATT server after advertising succeeds. When
 * the client enables notifications, the bytes go out in 19-byte notifications followed by an "EOM"
 * marker. Each successful notification triggers the next one, and each failed one is retried.
 * Connection, progress and failure are reported through AdvertisSettingProgressListener; call
 * start first and stop when done.
 */
package tw.com.alvovik.light.ShareSetting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcUtil;

public class AdvertiseSetting {

    private static final String TAG = "ContentValues";

    private static final long SCAN_PERIOD = 10000; // scan 10 seconds

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Standard Client Characteristic Configuration descriptor; a client write of the enable value
     * to it is what starts the transfer in onDescriptorWriteRequest.
     */
    private static final java.util.UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final java.util.UUID CHARACTERISTIC_USER_DESCRIPTION_UUID = java.util.UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * UUID of the single read/notify characteristic whose value carries each outgoing chunk.
     */
    private static final java.util.UUID BATTERY_LEVEL_UUID = java.util.UUID.fromString("08590f7e-dB05-467e-8757-72f6faeb13d4");

    /**
     * Used both as the advertised service UUID and as the GATT service UUID, so a scanner that
     * finds this UUID finds the service holding the data.
     */
    private static final java.util.UUID Transfer_UUID = java.util.UUID.fromString("e20a39f4-73f5-4bc4-a12f-17d1ad07a961");

    /**
     * Byte offset into advertisData of the chunk now being notified; it moves forward only after a
     * notification succeeds, so a retry resends the same bytes.
     */
    private int dataIdx = 0;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothAdvertiser;
    AdvertiseCallback mAdvertiseCallback = new SampleAdvertiseCallback();
    private BluetoothManager bluetoothManager;
    private BluetoothGattServer bluetoothGattServer;
    BluetoothGattCharacteristic notifyChara;
    /**
     * Chunk size shared by the packet count in start and the slicing in outputData, so the
     * progress total stays in step with the chunks actually sent.
     */
    private final int NOTIFY_PACKET_DATA_SIZE = 19;

    /**
     * UTF-8 bytes of the JSON passed to start; outputData slices these.
     */
    private byte[] advertisData;


    private Context mContext;

    private AdvertisSettingProgressListener mProgressListener;
    /**
     * Packets acknowledged so far and the total expected (data chunks plus EOM); drive both
     * progress percentages and isSendingData.
     */
    private int sentPacketCnt = 0;
    private int sentPacketMax = 0;

    /**
     * Advertising starts asynchronously; the GATT server is opened only from the success callback,
     * so no service exists until advertising is actually running.
     */
    private class SampleAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);

            if (mAdvertiseCallback != null) {
                mProgressListener.onFailed("Advertising failed:" + errorCode);
            }
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.d(TAG, "Advertising successfully started");
            initServices(mContext);

        }
    }


    /**
     * Only stores the context and listener; no Bluetooth work happens until start.
     */
    public AdvertiseSetting(Context context, AdvertisSettingProgressListener progressListener){
        mContext = context;
        mProgressListener = progressListener;
    }

    /**
     * Returns false on encoding failure or when no LE advertiser is available; true only means
     * advertising was requested, with the outcome reported later through the callback and
     * listener.
     */
    public boolean start(String jsonSetting){
        try{
            advertisData = jsonSetting.getBytes("UTF-8");
            dataIdx = 0;
            sentPacketCnt = 0;
            // Ceiling of length/19 plus one EOM packet, e.g. 40 bytes gives 2, then 3 for the
            // 2-byte remainder, then 4; an empty string gives 1 (just EOM).
            sentPacketMax = advertisData.length / NOTIFY_PACKET_DATA_SIZE;
            if( (advertisData.length % NOTIFY_PACKET_DATA_SIZE) > 0 )
                sentPacketMax++;
            sentPacketMax++;   // add the EOM packet
            Log.d(TAG, "jsonSetting.length=" + jsonSetting.length() + ",advertisData.length=" + advertisData.length + ",sendPacketMax=" + sentPacketMax);
        }catch (Exception e){
            Log.d(TAG, "convert jsonSetting to byte array error\n" + e.toString());
            return false;
        }

        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Android returns null here when the device cannot act as an LE advertiser, which is the
        // failure case handled below.
        mBluetoothAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

        if (mBluetoothAdvertiser == null) { // if mBluetoothAdvertiser support is null, then stop the service.
            if(mProgressListener != null) {
                mProgressListener.onFailed(mContext.getString(R.string.not_support_share_data));
            }
            Log.e("Advert", "the device not support peripheral mMode");
            return false;

        }else{
            Log.e("Advert", "the device get advertiser");

            return startAdvertising();
        }
    }

    /**
     * Fetches the advertiser again if it is missing, builds the settings and payload, and hands
     * them to the system; any exception while doing so yields false.
     */
    public boolean startAdvertising(){
        if(mBluetoothAdvertiser == null){
            mBluetoothAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        }
        if (mBluetoothAdvertiser != null) {
            try{
                // advSettings
                AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
                // A timeout of 0 keeps advertising until stopAdvertising is called in stop.
                builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                        .setTimeout(0);
                // Must be connectable, otherwise the client could never reach the GATT server that
                // carries the data.
                builder.setConnectable(true);
                AdvertiseSettings settings = builder.build();

                // advData
                AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
                // The payload holds the service UUID and TX power but not the device name.
                dataBuilder.addServiceUuid(new ParcelUuid(Transfer_UUID))
                        .setIncludeDeviceName(false);
                dataBuilder.setIncludeTxPowerLevel(true);
                AdvertiseData data = dataBuilder.build();

                mBluetoothAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);

                return true;
            }catch (Exception e){
                Log.v(TAG, "Fail to setup BleService");
                return false;
            }

        }else{
            Log.d(TAG, "Can not get BluetoothLeAdvertiser");
            return false;
        }
    }

    /**
     * Opens the GATT server and registers one primary service with one notify characteristic; the
     * characteristic is kept in notifyChara for outputData to fill.
     */
    private void initServices(Context context) {
        // The callback passed here drives the whole transfer; if opening fails nothing is sent and
        // no listener call is made.
        bluetoothGattServer = bluetoothManager.openGattServer(context, mGattServerCallback);
        if (bluetoothGattServer == null) {
            Log.d(TAG, "Server failed to  started");
            return;
        }else{
            Log.d(TAG, "Server prepared");
        }

        // remove previous service
        BluetoothGattService transferService = bluetoothGattServer.getService(Transfer_UUID);
        // Drops any service already registered under Transfer_UUID so the server never holds two
        // copies.
        if( transferService != null ) {
            bluetoothGattServer.removeService(transferService);
        }

        notifyChara = new BluetoothGattCharacteristic(BATTERY_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor client = new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Starts with notifications disabled; the client turns them on by writing this descriptor.
        client.setValue(new byte[]{0x00, 0x00});
        notifyChara.addDescriptor(client);

        BluetoothGattDescriptor userDesc = new BluetoothGattDescriptor(CHARACTERISTIC_USER_DESCRIPTION_UUID,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyChara.addDescriptor(userDesc);



        BluetoothGattService battService = new BluetoothGattService(Transfer_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battService.addCharacteristic(notifyChara);

        // Registration completes asynchronously; its result only reaches onServiceAdded, which
        // logs it.
        bluetoothGattServer.addService(battService);
    }

    /**
     * Handles server events; retryCnt counts consecutive failed notifications and is shared across
     * all calls on this callback.
     */
    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        private int retryCnt = 0;
        private static final int RETRY_MAX = 8;
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "onConnectionStateChange: gatt server disconnected");
                // A disconnect before every packet is acknowledged is reported as a failure,
                // including a disconnect after start but before the client subscribed.
                if( isSendingData() ){
                    mProgressListener.onFailed(AdvertisSettingProgressListener.DISCONNECT_WHILE_SENDING);
                }
            }else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "onConnectionStateChange: gatt server connecting");
            }else if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "onConnectionStateChange: gatt server connected");
                mProgressListener.onConnected();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.d(TAG, "onConnectionStateChange: gatt server disconnected");
            }else{
                Log.d(TAG, "onConnectionStateChange: gatt server connection state changed, new state " + Integer.toString(newState));
            }
            super.onConnectionStateChange(device, status, newState);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            if( status == BluetoothGatt.GATT_SUCCESS)
                Log.d(TAG, "onServiceAdded success");
            else
                Log.d(TAG, "onServiceAdded fail, status=" + status);
            super.onServiceAdded(status, service);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicReadRequest: requestId" + Integer.toString(requestId) + "offset" + Integer.toString(offset));
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            // Answers with the characteristic's current value, which is the chunk last set by
            // outputData.
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

            Log.d(TAG, "onCharacteristicWriteRequest: data = " + value.toString());
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // Accepts any write and echoes the value back without storing it.
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }


        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            if( status == BluetoothGatt.GATT_SUCCESS ) {
                Log.d(TAG, "onNotificationSent success");

                // Advance past the acknowledged chunk and send the next one before counting it, so
                // progress reflects packets confirmed sent; e.g. after EOM is acknowledged the
                // count reaches the total and progress reports 100.
                dataIdx += NOTIFY_PACKET_DATA_SIZE;
                outputData(device);

                sentPacketCnt++;
                updateProgress();
                retryCnt = 0;
            }else{
                Log.d(TAG, "onNotificationSent fail, status = " + Integer.toString(status));
                // dataIdx is unchanged, so the same chunk is resent; after 8 consecutive failures
                // the transfer stops and the listener gets onFailed.
                if( retryCnt < RETRY_MAX) {
                    outputData(device);
                    retryCnt++;
                    Log.d(TAG, "Retry send packet");
                }else{
                    Log.d(TAG, "Over retry max times");
                    if(mProgressListener != null){
                        mProgressListener.onFailed("Over retry max times");
                    }
                }
            }

            super.onNotificationSent(device, status);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            Log.d(TAG, "onDescriptorReadRequest: requestId = " + Integer.toString(requestId));
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            // Returns the descriptor's stored value; for the configuration descriptor that is the
            // initial 0x00 0x00 set in initServices.
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue());
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Log.d(TAG, "onDescriptorWriteRequest: requestId = " + Integer.toString(requestId) + " ,descriptor UUID=" + descriptor.getUuid().toString() + ", value=" + BltcUtil.bytesToHex(value, ','));
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            // The response is sent before the value is inspected, and the value is not stored on
            // the descriptor.
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            if( descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID) ){

                // Compares the first two bytes with the platform's enable-notification value; each
                // enable restarts the transfer from byte 0.
                if( ((value[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]) && (value[1] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[1])) ) {
                    Log.d(TAG, "onDescriptorWriteRequest,Enable Notification");
                    startOutputData(device);
                }else if( ((value[0] == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[0]) && (value[1] == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[1])) ) {
                    Log.d(TAG, "onDescriptorWriteRequest,Disable Notification");
                }else{
                    Log.d(TAG, "Unknow value");
                }


            }else{
                Log.d(TAG, "Unknow descriptor");

            }
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            Log.d(TAG, "onExecuteWrite: requestId = " + Integer.toString(requestId) );
            super.onExecuteWrite(device, requestId, execute);

        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            Log.d(TAG, "onMtuChanged: mtu = " + Integer.toString(mtu) );
        }

    };

    /**
     * Resets position and count and sends the first chunk; later chunks are sent only from
     * onNotificationSent.
     */
    private void startOutputData(BluetoothDevice device){

        Log.d(TAG, "Start output data, dataIdx=" + dataIdx + ",advertisData.Length()=" + advertisData.length);
        dataIdx = 0;
        sentPacketCnt = 0;
        outputData(device);

    }

    /**
     * Chooses a full chunk, a final partial chunk, or EOM by dataIdx; for 40 bytes the offsets 0,
     * 19, 38 and 57 send 19, 19, 2 bytes and then EOM, and at 76 nothing is sent.
     */
    private void outputData(BluetoothDevice device){

        // Past length+19 the EOM has already been sent and acknowledged, so there is nothing left
        // to send.
        if( dataIdx >= advertisData.length + NOTIFY_PACKET_DATA_SIZE ){
            // data output finish
            return;
        }

        // Strict less-than sends a chunk that ends exactly at the array end through the last-data
        // branch; for 38 bytes offset 19 sends bytes 19 to 38 there, then offset 38 sends EOM.
        if( dataIdx+NOTIFY_PACKET_DATA_SIZE < advertisData.length ) {
            byte[] sub = Arrays.copyOfRange(advertisData, dataIdx, dataIdx + NOTIFY_PACKET_DATA_SIZE);
            notifyChara.setValue(sub);
            bluetoothGattServer.notifyCharacteristicChanged(device, notifyChara, false);
            Log.d(TAG, "outputData," + dataIdx + "~" + (dataIdx+NOTIFY_PACKET_DATA_SIZE) + ",sub=" + Arrays.toString(sub));
        }else if( dataIdx < advertisData.length ){
            // last data
            byte[] sub = Arrays.copyOfRange(advertisData, dataIdx, advertisData.length);
            notifyChara.setValue(sub);
            Log.d(TAG, "outputData," + dataIdx + "~" + (dataIdx+NOTIFY_PACKET_DATA_SIZE) + ",sub=" + Arrays.toString(sub));
            bluetoothGattServer.notifyCharacteristicChanged(device, notifyChara, false);
        }else{
            // send "EOM" 3 bytes
            notifyChara.setValue("EOM");
            // The 3-byte "EOM" marker follows the data so the client knows the message is
            // complete.
            Log.d(TAG, "outputData, EOM");
            bluetoothGattServer.notifyCharacteristicChanged(device, notifyChara, false);
        }
    }

    /**
     * Integer percentage of acknowledged packets, e.g. 3 of 4 gives 75; sentPacketMax is at least
     * 1 once start has succeeded.
     */
    private void updateProgress() {

        int progress = sentPacketCnt * 100 / sentPacketMax;
        Log.d(TAG, "updateProgress,sentPacketCnt=" + sentPacketCnt + ",sentPacketMax=" + sentPacketMax + ",progress=" + progress);
        if(mProgressListener != null){
            mProgressListener.onProgressChanged(progress);
        }
    }

    /**
     * True from start until every expected packet, EOM included, has been acknowledged.
     */
    private boolean isSendingData(){
        if( (sentPacketMax > 0) && (sentPacketCnt < sentPacketMax) )
            return true;
        else
            return false;
    }

    /**
     * Removes the service, closes and clears the server, then stops advertising; each step is
     * skipped if that object was never created, so calling stop twice is harmless.
     */
    public void stop(){
        Log.d(TAG, "stop");

        if (bluetoothGattServer != null) {
            BluetoothGattService transferService = bluetoothGattServer.getService(Transfer_UUID);
            if( transferService != null ) {
                bluetoothGattServer.removeService(transferService);
            }
        }

        if (bluetoothGattServer != null) {
            bluetoothGattServer.close();
            bluetoothGattServer = null;
        }

        if(mBluetoothAdvertiser != null){
            mBluetoothAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Callbacks for the owner of an AdvertiseSetting; onFailed receives either a readable message
     * or DISCONNECT_WHILE_SENDING.
     */
    public interface AdvertisSettingProgressListener{
        static final String DISCONNECT_WHILE_SENDING = "Disconnected while sending";

        void onConnected();
        void onProgressChanged(int progress);
        void onFailed(String reason);
    }


}
