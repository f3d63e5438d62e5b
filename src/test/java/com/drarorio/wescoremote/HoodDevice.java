package com.drarorio.wescoremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarorio.wescoremote.activities.MainActivity;
import com.drarorio.wescoremote.activities.MenuActivity;
import com.drarorio.wescoremote.utils.App;
import com.drarorio.wescoremote.utils.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Plays the phone's Bluetooth stack and the hood through Robolectric's shadows: scan results,
 * GATT connection and discovery, notifications and writes to the app's GATT server.
 */
public final class HoodDevice {

    public static final String SERVICE = "52017769-797c-4cdd-9ff7-628b4eae5c9f";
    public static final String SERVICE_2018 = "eb0ebe81-7dd6-489c-b0fc-2ede8e9c37fe";
    static final String RX = "58f49d41-c83e-4e5d-afe6-f3257c56effa";
    static final String RX_2018 = "00a12d11-2172-4aae-869e-777e169ea742";
    static final String TX_2018 = "69d54653-9e77-440a-8bf7-008f31665cd7";
    static final String TX = "204c70ff-3227-4c46-a862-59d9f201b272";
    static final String CF = "51a6bb05-25ce-40a4-b184-c91afbb4327e";

    /**
     * Holds only static helpers.
     */
    private HoodDevice() {
    }

    /** A phone with Bluetooth LE switched on, then the app's own start of its launcher screen. */
    public static ActivityController<MainActivity> start(boolean locationGranted) {
        return start(locationGranted, true);
    }

    /** As start(locationGranted), on a phone that reports Bluetooth LE or not. */
    public static ActivityController<MainActivity> start(boolean locationGranted, boolean bluetoothLe) {
        Application app = RuntimeEnvironment.getApplication();
        // Drops the shared hood so each test starts the app without the previous test's state.
        App.hood = null;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        shadowOf(adapter()).setEnabled(true);
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // setup takes the screen through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A restart with this hood selected before; its first status broadcast is then seen. */
    public static ActivityController<MainActivity> startPaired(String address, String status) {
        // Saved before the screen starts, so the app finds a selected hood at startup.
        new Preferences(RuntimeEnvironment.getApplication()).save("ConnectedDeviceAddress", address);
        ActivityController<MainActivity> controller = start(true);
        advertise(address, "HOOD_PER", SERVICE, status, -60);
        return controller;
    }

    /**
     * A status broadcast: level (two decimal digits), then one hex digit each for the auto-run
     * reset, filter, special effect, active light, curve (two digits), dimmer and equipment
     * groups, and the operating hours (four hex digits).
     */
    public static String status(String level, char autoRunReset, char filter, char effects, char lights,
                                String curve, char dimmer, char equipment, String hours) {
        // Twelve fixed hex digits come before the level, and "00" sits between curve and dimmer.
        // Every single field must be a hex digit. Example:
        // status("03",'0','0','0','1',"02",'6','F',"01F4") gives "A1B2C3D4E5F603000102006F01F4",
        // 28 digits or 14 bytes.
        return "A1B2C3D4E5F6" + level + autoRunReset + filter + effects + lights + curve + "00" + dimmer
                + equipment + hours;
    }

    /** Taps a screen's entry and starts the screen it asks for, as Android would. */
    public static <T extends Activity> T open(Activity from, View entry, Class<T> type) {
        return openController(from, entry, type).get();
    }

    /** As open, keeping the started screen's controller to drive its lifecycle. */
    public static <T extends Activity> ActivityController<T> openController(Activity from, View entry, Class<T> type) {
        entry.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test when the tap starts a different screen than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the intent so the started screen receives its extras.
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static MenuActivity openMenu(MainActivity main) {
        return open(main, main.findViewById(R.id.buttonMenu), MenuActivity.class);
    }

    public static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** The hood's advertisement: its name, first service UUID and manufacturer data (hex). */
    public static BluetoothDevice advertise(String address, String name, String service, String data, int rssi) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Flags structure: length 2, type 0x01, value 0x06 (LE general discoverable, BR/EDR not
        // supported).
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        if (service != null) {
            UUID uuid = UUID.fromString(service);
            // Length 17 covers the type byte plus 16 UUID bytes; type 0x07 is the complete list of
            // 128-bit service UUIDs.
            record.write(17);
            record.write(0x07);
            // Advertising data is little-endian: the low half goes first, each half from its
            // lowest byte up.
            for (long half : new long[] {uuid.getLeastSignificantBits(), uuid.getMostSignificantBits()}) {
                for (int i = 0; i < 8; i++) {
                    record.write((int) (half >>> (8 * i)));
                }
            }
        }
        if (data != null) {
            byte[] bytes = hex(data);
            // Length counts the type byte and the two company bytes; 14 data bytes give 17.
            record.write(bytes.length + 3);
            record.write(0xFF);
            // Two-byte company identifier, low byte first.
            record.write(new byte[] {0x59, 0x00}, 0, 2);
            record.write(bytes, 0, bytes.length);
        }
        // Type 0x09 is the complete local name, and its length counts the type byte. name must not
        // be null.
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        // Iterates a copy, so a callback that stops or restarts the scan cannot change the list
        // being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    /** The selected hood of the tests. */
    public static final String HOOD = "00:11:22:33:44:55";

    public static BluetoothDevice hood() {
        return adapter().getRemoteDevice(HOOD);
    }

    public static BluetoothGatt latestGatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last one is the app's most recent connection attempt. Null when the app never
        // connected.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /**
     * The older hood answers the app's connection: it offers its service with RX, lets the app's
     * timers run and returns the text written to RX, or null when nothing was written.
     */
    public static String receiveCommand(BluetoothDevice device) {
        BluetoothGatt gatt = latestGatt(device);
        if (gatt == null) {
            return null;
        }
        // The older hood offers only its RX characteristic, with no notifying TX.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(RX),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the connection, which makes the app discover services and write its command.
        shadowOf(gatt).notifyConnection(device.getAddress());
        // The first 100 ms let discovery and the write run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Read before the longer idle, which lets the app's timers disconnect.
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return written == null ? null : new String(written, StandardCharsets.UTF_8);
    }

    /** The hood writes a status (TX) or configuration (CF) message to the app's GATT server. */
    public static void writeToApp(BluetoothDevice device, String characteristicUuid, String message) {
        // Reads the app's private server field by name, so renaming that field breaks these tests.
        BluetoothGattServer server = ReflectionHelpers.getField(App.hood, "mGattServer");
        BluetoothGattCharacteristic characteristic = server.getService(UUID.fromString(SERVICE_2018))
                .getCharacteristic(UUID.fromString(characteristicUuid));
        // Request id 1, no prepared write, no response needed, offset 0.
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, 1, characteristic, false, false, 0,
                message.getBytes(StandardCharsets.US_ASCII));
    }

    /** Whether a TextView under root shows exactly this text. */
    public static boolean showsText(View root, String text) {
        // Exact match only. The search goes depth-first through every child.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static byte[] hex(String hex) {
        // Two digits per byte; an odd last digit is ignored and a non-hex pair throws. Example:
        // "01F4" gives {0x01, (byte) 0xF4}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
