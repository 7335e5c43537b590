/*
 * Stands in for the radio between a sharing phone and a receiving phone, both running in the same
 * Robolectric process, by shadowing the LE advertiser, the LE scanner, the GATT server and the
 * GATT client. They share static state: the live advertisement, the sharer's server, the
 * receiver's client and the log of delivered packets. Starting to advertise arms a connection
 * interceptor on the sharer's device, so a later GATT connect links the client to the server. Each
 * delivery is posted to the main looper, so it only happens when the test lets that looper run.
 * Call reset before each test.
 */
package tw.com.alvovik.light.ShareSetting;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part only: what the two phones' radios carry between the sharing phone's advertising and GATT server
 * and the receiving phone's scan and GATT client (both phones' app code runs whole on Robolectric's shadows).
 * Use with {@code @Config(shadows = {Air.Advertiser.class, Air.Scanner.class, Air.Server.class, Air.Client.class})}.
 */
public final class Air {
    /** The sharing phone's and the receiving phone's Bluetooth addresses. */
    public static final String SHARER = "5A:00:00:00:00:0B", RECEIVER = "5A:00:00:00:00:0A";
    /** Every notify packet the sharing phone sent, in order. */
    public static final List<byte[]> packets = new ArrayList<>();
    /**
     * Set by startAdvertising and cleared by stopAdvertising; while it is non-null, a scan that
     * starts hears the sharer.
     */
    static AdvertiseData advertised;
    /**
     * The last GATT server given a service. Only the sharing phone opens one.
     */
    static BluetoothGattServer server;
    /**
     * The receiver's GATT client while the link is up; null once the link breaks or the client
     * closes, and queued notifications are then dropped.
     */
    static BluetoothGatt client;
    /** After this many packets the link breaks (-1: never). */
    public static int breakAfter = -1;

    /** Nothing in the air: for each test. */
    public static void reset() {
        // These fields are static and outlive a test in this JVM, so any of them left over would
        // reach into the next test.
        packets.clear();
        advertised = null;
        server = null;
        client = null;
        breakAfter = -1;
    }

    public static boolean isAdvertising() {
        return advertised != null;
    }

    public static boolean isServerOpen() {
        return server != null && !shadowOf(server).isClosed();
    }

    /**
     * Radio callbacks come after the call that caused them has returned, as on a device, and only
     * as the main looper is idled.
     */
    private static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** The advertisement as a scanning phone hears it: flags, then the complete list of 128-bit service UUIDs. */
    private static ScanResult heard() {
        ByteArrayOutputStream uuids = new ByteArrayOutputStream();
        // Each UUID goes out as 16 bytes, lowest byte first: the eight bytes of the least
        // significant half from its low end up, then those of the most significant half.
        for (ParcelUuid u : advertised.getServiceUuids()) {
            long lo = u.getUuid().getLeastSignificantBits(), hi = u.getUuid().getMostSignificantBits();
            for (int i = 0; i < 16; i++) uuids.write((int) ((i < 8 ? lo >>> (8 * i) : hi >>> (8 * (i - 8))) & 0xFF));
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Two AD structures, each a length byte counting its type byte plus its data: flags
        // (length 2, type 1, value 6), then the UUID list (type 7). For one UUID the second length
        // byte is 17.
        record.write(new byte[]{2, 1, 6, (byte) (uuids.size() + 1), 7}, 0, 5);
        record.write(uuids.toByteArray(), 0, uuids.size());
        return new ScanResult(device(SHARER), ScanRecord.parseFromBytes(record.toByteArray()), -50, System.nanoTime());
    }

    /** The link comes up: both sides learn of it, the client discovers its own copy of the server's services. */
    private static void link(BluetoothGatt gatt) {
        // With no open server the connect goes unanswered and the client never hears of a
        // connection.
        if (!isServerOpen()) return;
        client = gatt;
        for (BluetoothGattService s : server.getServices()) {
            // The client gets fresh objects with the same UUIDs, properties and permissions, so
            // values set on its side never touch the server's characteristics.
            BluetoothGattService copy = new BluetoothGattService(s.getUuid(), s.getType());
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                BluetoothGattCharacteristic cc = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
                for (BluetoothGattDescriptor d : c.getDescriptors()) cc.addDescriptor(new BluetoothGattDescriptor(d.getUuid(), d.getPermissions()));
                copy.addCharacteristic(cc);
            }
            shadowOf(gatt).addDiscoverableService(copy);
        }
        shadowOf(server).notifyConnection(device(RECEIVER));
        shadowOf(gatt).notifyConnection(SHARER);
    }

    /** The link breaks: each side that is still open learns of it. */
    public static void breakLink() {
        if (isServerOpen()) shadowOf(server).getGattServerCallback().onConnectionStateChange(device(RECEIVER), 0, BluetoothProfile.STATE_DISCONNECTED);
        if (client != null && !shadowOf(client).isClosed()) shadowOf(client).getGattCallback().onConnectionStateChange(client, 0, BluetoothProfile.STATE_DISCONNECTED);
        // Clearing client makes notifications still queued drop out at delivery instead of
        // reaching a dead link.
        client = null;
    }

    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            advertised = data;
            // When the receiver connects to the sharer's address, the link comes up on a later
            // turn of the looper.
            shadowOf(device(SHARER)).setGattConnectionInterceptor(gatt -> later(() -> link(gatt)));
            later(() -> callback.onStartSuccess(settings));
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            // Only the static advertisement is cleared: scans started from now on hear nothing.
            advertised = null;
        }
    }

    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            // The result is added only if advertising is live when the scan starts; advertising
            // that begins later is not heard by this scan.
            if (advertised != null) addScanResult(heard());
            super.startScan(filters, settings, callback);
        }
    }

    @Implements(BluetoothGattServer.class)
    public static class Server extends ShadowBluetoothGattServer {
        @RealObject
        BluetoothGattServer real;

        @Implementation
        protected boolean addService(BluetoothGattService service) {
            server = real;
            return super.addService(service);
        }

        @Implementation
        protected void close() {
            super.close();
            // A server closed while linked breaks the link on a later turn, so the client is told
            // of the disconnect.
            if (client != null) later(Air::breakLink);
        }

        /** The packet goes over the air to the linked client, then the stack tells the server it was sent. */
        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm, byte[] value) {
            // Copied now, so a caller that reuses its array for the next packet cannot change one
            // still queued.
            byte[] packet = value.clone();
            later(() -> {
                // A packet whose link broke before delivery is neither logged nor delivered.
                if (client == null) return;
                packets.add(packet);
                // The client's own copy of the characteristic, found by service and characteristic
                // UUID, is the one updated and passed to its callback.
                BluetoothGattCharacteristic cc = client.getService(c.getService().getUuid()).getCharacteristic(c.getUuid());
                cc.setValue(packet);
                shadowOf(client).getGattCallback().onCharacteristicChanged(client, cc, packet);
                // With breakAfter 3, the third packet reaches the client and then both sides see a
                // disconnect; the server never gets onNotificationSent for that packet. At -1 this
                // never matches, since the log holds at least one packet here.
                if (packets.size() == breakAfter) breakLink();
                else if (!isClosed()) getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
            });
            // Success is reported at once; the packet itself goes out later.
            return BluetoothStatusCodes.SUCCESS;
        }
    }

    @Implements(BluetoothGatt.class)
    public static class Client extends ShadowBluetoothGatt {
        /** The descriptor write goes over the air to the server as a write request. */
        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor d) {
            boolean done = super.writeDescriptor(d);
            // The value is taken at write time, so later changes to the descriptor do not alter
            // the request.
            byte[] value = d.getValue().clone();
            later(() -> {
                if (!isServerOpen()) return;
                BluetoothGattDescriptor sd = server.getService(d.getCharacteristic().getService().getUuid())
                        .getCharacteristic(d.getCharacteristic().getUuid()).getDescriptor(d.getUuid());
                // The server's own descriptor, found by UUIDs, is the one handed over in a write
                // request with request id 1 and offset 0 that asks for a response.
                shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(device(RECEIVER), 1, sd, false, true, 0, value);
            });
            return done;
        }

        @Implementation
        protected void close() {
            super.close();
            // If the link already broke, the server was told then, so it gets no second
            // disconnect.
            if (client == null) return;
            client = null;
            later(() -> {
                if (isServerOpen()) shadowOf(server).getGattServerCallback().onConnectionStateChange(device(RECEIVER), 0, BluetoothProfile.STATE_DISCONNECTED);
            });
        }
    }
}
