/*
 * Keeps the state of a Bluetooth LE appliance in public fields and sends it text commands. A
 * low-latency scan reads advertisements named HOOD_PER. Long manufacturer data from the selected
 * address is decoded into level, curve, hours and flag fields. Short data carries a two-character
 * number that triggers a GATT client connection, and advertisers of either service UUID are
 * collected into parallel device and Peripheral lists. A local GATT server receives writes on TX
 * and CF, which evaluateResponse decodes into the same fields, so either source may overwrite the
 * other. Commands go through connectAndSend into the static command; service discovery writes it
 * to RX, clears it and schedules a disconnect that resumes scanning, while devices numbered "01"
 * go through HoodPeripheralDelegate18 instead.
 */
package com.drarorio.wescoremote.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.drarorio.wescoremote.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * One instance owns the scanner, the GATT server and the single GATT client handle in mGatt; the
 * scan, server and client callbacks all feed back into its fields.
 */
public class Hood {
    private BluetoothGattServer mGattServer;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mGatt;
    public BluetoothLeScanner mLEScanner;
    public List<ScanFilter> filters;
    public ScanSettings settings;
    private Handler mHandler;
    /**
     * Delay in milliseconds, 100000 ms or 100 s, after which the timer armed by scanLeDevice
     * checks whether to start the scan again.
     */
    private static final long SCAN_PERIOD = 100000;

    private Context ctx;
    private Preferences prefs;
    /**
     * The scan callback looks only at advertisements whose device name equals this exact string;
     * any other name, or a null name, is ignored.
     */
    private static String defaultDeviceName = "HOOD_PER";

    /**
     * TX and CF are the server characteristics made by createService and matched by reference in
     * the server callback and in evaluateResponse; RX is the remote characteristic found in
     * onServicesDiscovered that writeAfterDelay writes to.
     */
    BluetoothGattCharacteristic TX, RX, CF;

    /**
     * Level and curve are filled from broadcasts and from server writes, and keep their previous
     * value when a digit fails to parse; operatingHours comes only from broadcasts.
     */
    public int stufe;
    public int kennlinie;
    public int operatingHours;

    public String displayDeviceName;
    public int color;

    private Handler timer = new Handler();
    private static String code = "1234";
    /**
     * Pending encoded command, static so it is shared by all instances; non-null means
     * onServicesDiscovered should write it, and writeAfterDelay sets it back to null after one
     * write attempt.
     */
    private static String command;

    private static String prefsKeyColor = "UIColor";
    private static String prefsKeyAddr = "ConnectedDeviceAddress";
    /**
     * Preference keys read from string resources in the constructor; fatFilterSaturationShown and
     * coalFilterSaturationShown treat a stored "1" under them as true.
     */
    private static String prefsFatFilter;
    private static String prefsCoalFilter;

    /**
     * Current operating state, set either from bits of the broadcast data or from letters at fixed
     * positions in a TX write; the toggle methods also set some of them before the device
     * confirms.
     */
    public boolean hasActiveIllumination = false;
    public boolean hasActiveTrailing = false;
    public boolean hasActiveCirculation = false;
    public boolean hasActiveLiftUp = false;
    public boolean hasActiveLiftDown = false;
    public boolean hasActiveEffect = false;
    public boolean hasActiveRGB = false;
    public boolean hasActiveCeilingLight = false;
    public boolean hasFatFilterSaturation = false;
    public boolean hasCoalFilterSaturation = false;
    public boolean hasAutomatic = false;
    public boolean hasActiveAutoRunReset = false;

    /**
     * Installed equipment and supported functions, set from a broadcast or from a CF write;
     * toggleOnOff and toggleTrailing branch on hasAutoTrailing.
     */
    public boolean hasEffectLight = false;
    public boolean hasCirculation = false;
    public boolean hasRGB = false;
    public boolean hasCeilingLight = false;
    public boolean hasLift = false;
    public boolean hasDimmer = false;
    public boolean hasDimmerEffekt = false;
    public boolean hasAutoTrailing = false;
    public boolean hasIntensive = false;

    /**
     * In this class it is set only when onServicesDiscovered stores a writable RX for a pending
     * command, and cleared when the delayed disconnect runs; connectAndSend writes directly while
     * it is true.
     */
    boolean isConnected = false;

    /**
     * Address of the selected device, loaded from preferences and saved again by
     * toggleConnectionForDevice; an empty string means none is selected, as isPaired checks.
     */
    public String deviceAddress;
    /**
     * Devices and their Peripheral objects are appended together in the scan callback, so the same
     * index refers to the same device in both lists.
     */
    public ArrayList<BluetoothDevice> mLeDevices;
    public ArrayList<Peripheral> arrayListPeripherals;
    /**
     * Selected device; its number picks the connection path, and "00" is the number every
     * Peripheral starts with in the scan callback, so scanLeDevice keeps scanning while the
     * selected one still has it.
     */
    public Peripheral peripheral;

    /**
     * Receives the raw string of a decoded broadcast, which is the manufacturer hex, or of a TX or
     * CF write.
     */
    public interface OnBroadcastReceivedListener {
        void onBroadcastReceived(String hexString);
    }

    public OnBroadcastReceivedListener onBroadcastReceivedListener;

    // UUIDs
    private static String uuidService = "52017769-797c-4cdd-9ff7-628b4eae5c9f";
    private static String uuidTX = "204c70ff-3227-4c46-a862-59d9f201b272";
    private static String uuidRX = "58f49d41-c83e-4e5d-afe6-f3257c56effa";
    private static String uuidKonfig = "51a6bb05-25ce-40a4-b184-c91afbb4327e";

    // UUID Service 2018
    static String uuidService2018 = "eb0ebe81-7dd6-489c-b0fc-2ede8e9c37fe";
    static String uuidTX2018 = "69d54653-9e77-440a-8bf7-008f31665cd7";
    static String uuidRX2018 = "00a12d11-2172-4aae-869e-777e169ea742";
    static String uuidKonfig2018 = "5028feb8-ff3a-4c41-97f2-44d76d01edd9";

    /**
     * Created anew for each connection to a device numbered "01"; connectAndSend hands writes to
     * it while isConnected is true.
     */
    private HoodPeripheralDelegate18 hoodPeripheralDelegate18;


    // BLE
    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        // Each write to a server characteristic is routed by reference comparison: TX and CF go to
        // evaluateResponse with the raw bytes, and any other characteristic is only logged.
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // This string is used only in the log line for an unknown characteristic;
            // evaluateResponse converts the bytes again itself.
            String broadcast = App.hexToString(App.bytesToHex(value));
            if (characteristic == TX) {
                evaluateResponse(characteristic, value);
            } else if (characteristic == CF) {
                evaluateResponse(characteristic, value);
            } else {
                App.log("[??] " + broadcast + " / " + characteristic.getUuid());
            }
        }
    };

    /**
     * Decodes advertisements from HOOD_PER devices; inside it the locals deviceAddress and
     * peripheral shadow the fields, so the fields are reached as Hood.this.deviceAddress and
     * Hood.this.peripheral.
     */
    public ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String deviceName = device.getName();
            final String deviceAddress = device.getAddress();

            if (deviceName != null) {

                if (deviceName.equals(defaultDeviceName)) {

//get UUID
                    List<ParcelUuid> uuids = Objects.requireNonNull(result.getScanRecord()).getServiceUuids();

//get Manufacturer
                    SparseArray<byte[]> manufacturerSpecificData = result.getScanRecord().getManufacturerSpecificData();
                    // Advertisements without manufacturer data are dropped before any decoding or
                    // list update; only the first manufacturer entry is read.
                    if (manufacturerSpecificData == null || manufacturerSpecificData.size() == 0 || manufacturerSpecificData.valueAt(0) == null) {
                        return;
                    }
                    int manuID = manufacturerSpecificData.keyAt(0);
                    final String manuHex = App.bytesToHex(manufacturerSpecificData.get(manuID));


                    // Each result gets a fresh Peripheral with number "00"; a short broadcast
                    // below overwrites the number.
                    Peripheral peripheral = new Peripheral(device, "00", result.getRssi());


                    Log.i("_manufacturerData", "onScanResult: " + manufacturerSpecificData);
                    Log.i("_manuID", "onScanResult: " + manuID);
                    Log.i("_bytesToHex", "onScanResult: " + App.bytesToHex(manufacturerSpecificData.get(manuID)));


                    // More than six hex characters is a status broadcast, six or fewer an
                    // identifying one. Status is decoded only for the selected address and at
                    // least 24 characters, since index 23 is the last fixed field read.
                    if (manuHex.length() > 6) {
                        if (deviceAddress == null) {
                            App.log("[??] device address is null");
                        } else {
                            if (deviceAddress.equals(Hood.this.deviceAddress) && manuHex.length() >= 24) {
                                // Indices count hex characters, two per byte; level and curve are
                                // read as decimal, so "03" gives 3 while "0A" fails to parse and
                                // keeps the old value.
                                stufe = parseIntOrDefault(manuHex.substring(12, 14), 10, stufe);
                                String tmpManuHex_FilterProzent = manuHex.substring(15, 16);
                                String tmpManuHex_SpecialEffecte = manuHex.substring(16, 17);
                                String tmpManuHex_ActiveLights = manuHex.substring(17, 18);
                                kennlinie = parseIntOrDefault(manuHex.substring(18, 20), 10, kennlinie);
                                String tmpManuHex_DimmerFunctions = manuHex.substring(22, 23);
                                String tmpManuHex_InstalledEquipment = manuHex.substring(23, 24);

                                // Hours need four more characters and are read as hexadecimal, so
                                // "01F4" gives 500; a shorter broadcast or a bad value gives 0.
                                if (manuHex.length() >= 28) {
                                    String hours = manuHex.substring(24, 28);
                                    operatingHours = parseIntOrDefault(hours, 16, 0);
                                } else {
                                    operatingHours = 0;
                                }

                                // Each flag is App.isBitSet on one hex character with a bit index
                                // from 0 to 3, so one character carries up to four flags; lights,
                                // effects, filters, dimmer functions and equipment each have their
                                // own character.
                                hasActiveIllumination = App.isBitSet(tmpManuHex_ActiveLights, 0);
                                hasActiveTrailing = App.isBitSet(tmpManuHex_ActiveLights, 1);
                                hasActiveCirculation = App.isBitSet(tmpManuHex_ActiveLights, 2);
                                hasActiveLiftUp = App.isBitSet(tmpManuHex_ActiveLights, 3);
                                hasActiveLiftDown = App.isBitSet(tmpManuHex_SpecialEffecte, 0);
                                hasActiveEffect = App.isBitSet(tmpManuHex_SpecialEffecte, 1);
                                hasActiveRGB = App.isBitSet(tmpManuHex_SpecialEffecte, 2);

                                hasFatFilterSaturation = App.isBitSet(tmpManuHex_SpecialEffecte, 3);
                                hasCoalFilterSaturation = App.isBitSet(tmpManuHex_FilterProzent, 0);
                                hasAutomatic = App.isBitSet(tmpManuHex_FilterProzent, 3);
                                hasActiveAutoRunReset = App.isBitSet(manuHex.substring(14, 15), 0);

                                hasEffectLight = App.isBitSet(tmpManuHex_InstalledEquipment, 0);
                                hasCirculation = App.isBitSet(tmpManuHex_InstalledEquipment, 1);
                                hasRGB = App.isBitSet(tmpManuHex_InstalledEquipment, 2);
                                hasLift = App.isBitSet(tmpManuHex_InstalledEquipment, 3);
                                hasDimmerEffekt = App.isBitSet(tmpManuHex_DimmerFunctions, 0);
                                hasDimmer = App.isBitSet(tmpManuHex_DimmerFunctions, 1);
                                hasAutoTrailing = App.isBitSet(tmpManuHex_DimmerFunctions, 2);
                                hasIntensive = App.isBitSet(tmpManuHex_DimmerFunctions, 3);

                                // The listener is called after all fields are updated, so it can
                                // read them directly.
                                if (onBroadcastReceivedListener != null) {
                                    onBroadcastReceivedListener.onBroadcastReceived(manuHex);
                                }
                                App.log("[BC] Broadcast discovered: " + manuHex);
                            }
                        }
                    } else {
                        // A short non-empty broadcast carries a two-character number at its start,
                        // such as "01"; when it comes from the selected address, that number picks
                        // the connection path in connectToDevice.
                        if (manuHex.length() > 0) {
                            //get help number
                            peripheral.number = manuHex.substring(0, 2);
                            Log.i("_hoodNumber", "onScanResult: " + peripheral.number);

                            if (deviceAddress.equals(Hood.this.deviceAddress)) {
                                connectToDevice(peripheral);
                            }
                        }
                    }

                    // Only the first advertised service UUID is compared, against the original and
                    // the 2018 service; devices that match enter the selectable lists.
                    if (uuids != null && !uuids.isEmpty()) {
                        if (uuids.get(0).toString().equals(uuidService) || uuids.get(0).toString().equals(uuidService2018)) {

                            peripheral.rssi = result.getRssi();
                            Log.i("_rssi", "onScanResult: " + peripheral.rssi);

                            // A new device is appended to both lists; a known one only copies this
                            // result's RSSI onto its stored Peripheral, so each list keeps the
                            // first Peripheral object seen.
                            if (!mLeDevices.contains(device)) {

                                //adding device in preList
                                mLeDevices.add(device);
                                arrayListPeripherals.add(peripheral);

                                // For the selected address the first Peripheral becomes the field
                                // that scanLeDevice and connectAndSend use.
                                if (Objects.equals(deviceAddress, Hood.this.deviceAddress)) {
                                    App.log("[+] DeviceName: " + deviceName + " / " + uuids.get(0) + " / " + result.toString());
                                    Hood.this.peripheral = peripheral;

                                } else {
                                    App.log("[•] DeviceName: " + deviceName + " / " + uuids.get(0) + " / " + result.toString());
                                }

                            } else {
                                //update RSSI
                                arrayListPeripherals.get(mLeDevices.indexOf(device)).rssi = peripheral.rssi;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged, not decoded.
            for (ScanResult sr : results) {
                App.log("ScanResult - Results: " + sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            App.log("[BC] Scan Failed with error code: " + errorCode);
            // The scan is stopped and flushed, then restarted after 3 seconds.
            if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                mLEScanner.stopScan(mScanCallback);
                mLEScanner.flushPendingScanResults(mScanCallback);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        App.log("NEU SCANNEN");
                        mLEScanner.startScan(filters, settings, mScanCallback);
                    }
                }, 3000);
            }
        }
    };

    /**
     * Client callback for devices not numbered "01": connect, discover services, write the pending
     * command once, then disconnect.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A disconnect restarts scanning, so a broadcast can trigger the next connection.
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    App.log("[RX] STATE_DISCONNECTED");
                    scanLeDevice(true);
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    App.log("[RX] STATE_CONNECTED");
                    gatt.discoverServices();
                    break;
                default:
                    App.log("STATE_OTHER: " + newState);
            }
        }

        // Only the service matching uuidService is used; mGatt is set to that connection, and each
        // of its characteristics is checked against uuidRX.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {
                if (service.getUuid().toString().equals(uuidService)) {

                    mGatt = gatt;

                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().toString().equals(uuidRX)) {

                            int properties = characteristic.getProperties();

                            // With a pending command, RX must allow a write before isConnected is
                            // set and the write is scheduled; without one, RX is still kept and
                            // the link is dropped again so scanning resumes.
                            if (command != null) {
                                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                    isConnected = true;
                                    RX = characteristic;
                                    writeAfterDelay();
                                } else {
                                    App.log("    [ ] Characteristic: " + characteristic.getUuid());
                                }
                            } else {
                                App.log("      Setting RX.");
                                RX = characteristic;
                                disconnect();
                            }
                        } else {
                            App.log("Wrong RX");
                        }
                    }
                }
            }
        }

        // Write results are only logged; nothing waits for them, since writeAfterDelay has already
        // scheduled the disconnect.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                App.log("[RX] WRITE SUCCESS: " + characteristic.getStringValue(0));
            } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                App.log("[RX] Write not Permitted!");
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                App.log("[RX] Operation failed");
            } else if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
                App.log("[RX] GATT_INVALID_ATTRIBUTE_LENGTH");
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
                App.log("[RX] GATT_INSUFFICIENT_ENCRYPTION");
            } else {
                App.log("[RX] UNHANDLED STATUS: " + status);
            }
        }
    };

    // INIT
    public Hood(Context ctx) {
        // Preferences are read first so color and deviceAddress exist even without Bluetooth LE;
        // then come the adapter and the GATT server, and finally resume, which starts scanning if
        // the adapter is on.
        App.log();
        this.ctx = ctx;
        this.mHandler = new Handler();
        this.mLeDevices = new ArrayList<>();
        this.arrayListPeripherals = new ArrayList<>();
        prefsFatFilter = this.ctx.getString(R.string.main_filter_fat);
        prefsCoalFilter = this.ctx.getString(R.string.main_filter_coal);

        /* Preferences */
        prefs = new Preferences(this.ctx);
        String loadedColor = prefs.load(prefsKeyColor);
        // Any stored value other than "1" gives color 0.
        if (loadedColor.equals("1")) {
            this.color = 1;
        } else {
            this.color = 0;
        }
        App.log("Hood: Set color to " + loadedColor + " / " + this.color);
        this.deviceAddress = prefs.load(prefsKeyAddr);
        App.log("Hood: Selected device address: " + this.deviceAddress);
        this.displayDeviceName = this.ctx.getString(R.string.defaul_device_name);

        // Returning early here leaves mLEScanner and the adapter null; startScanning retries the
        // setup later.
        if (!this.ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this.ctx, this.ctx.getString(R.string.toast_bluetooth_100), Toast.LENGTH_SHORT).show();
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) this.ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = Objects.requireNonNull(bluetoothManager).getAdapter();
        if (this.mBluetoothAdapter == null) {
            Toast.makeText(this.ctx, this.ctx.getString(R.string.toast_bluetooth_102), Toast.LENGTH_SHORT).show();
            return;
        }

        // Opening the server and adding the service from createService lets remote devices write
        // to TX and CF; without a server those writes never arrive, but scanning still starts.
        this.mGattServer = bluetoothManager.openGattServer(this.ctx, mGattServerCallback);
        if (this.mGattServer != null) {
            this.mGattServer.addService(createService());
        } else {
            Toast.makeText(this.ctx, this.ctx.getString(R.string.toast_bluetooth_101), Toast.LENGTH_SHORT).show();
        }
        this.resume();
    }


    // CREATE SERVICE
    private BluetoothGattService createService() {
        // The service uses the 2018 service UUID with the original TX and configuration
        // characteristic UUIDs; each call replaces the TX and CF fields, so the reference checks
        // follow the service added last.
        final UUID serviceId = UUID.fromString(uuidService2018);
        final BluetoothGattService service = new BluetoothGattService(serviceId,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Both characteristics accept writes without response and have no read or notify property.
        TX = new BluetoothGattCharacteristic(UUID.fromString(uuidTX),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        CF = new BluetoothGattCharacteristic(UUID.fromString(uuidKonfig),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        App.log("[TX] " + TX);
        App.log("[CF] " + CF);
        service.addCharacteristic(TX);
        service.addCharacteristic(CF);
        return service;
    }

    /**
     * Converts the written bytes to a string and decodes it by fixed character positions; TX and
     * CF are told apart by reference.
     */
    void evaluateResponse(BluetoothGattCharacteristic characteristic, byte[] value) {
        String str = App.hexToString(App.bytesToHex(value));
        if (characteristic == TX) {
            App.log("[TX] " + str);
            // A TX string needs at least 15 characters, as index 14 is the last one read; shorter
            // strings are logged but change nothing and reach no listener.
            if (str.length() < 15) {
                return;
            }
            // Position 4 is one decimal digit for the level, so "3" gives 3 and a letter keeps the
            // old level. Positions 5 to 14 are single letters, and each flag is true only for its
            // exact letter.
            stufe = parseIntOrDefault(str.substring(4, 5), 10, stufe);
            hasActiveIllumination = str.substring(5, 6).equals("L");
            hasActiveTrailing = str.substring(6, 7).equals("N");
            hasActiveCirculation = str.substring(7, 8).equals("M");
            hasActiveLiftUp = str.substring(8, 9).equals("H");
            // Lift up and lift down share position 8, so at most one is true: "H" sets up, "R"
            // sets down, and anything else clears both.
            hasActiveLiftDown = str.substring(8, 9).equals("R");
            hasActiveEffect = str.substring(9, 10).equals("E");
            hasActiveRGB = str.substring(10, 11).equals("B");
            hasFatFilterSaturation = str.substring(11, 12).equals("F");
            hasCoalFilterSaturation = str.substring(12, 13).equals("K");
            hasAutomatic = str.substring(14, 15).equals("A");
        } else if (characteristic == CF) {
            App.log("[CF] " + str);
            // A CF string needs at least 12 characters, as index 11 is the last one read.
            if (str.length() < 12) {
                return;
            }
            hasEffectLight = str.substring(4, 5).equals("E");
            hasCirculation = str.substring(5, 6).equals("M");
            hasRGB = str.substring(6, 7).equals("R");
            hasLift = str.substring(7, 8).equals("L");
            hasDimmer = str.substring(8, 9).equals("D");
            hasAutoTrailing = str.substring(9, 10).equals("N");
            hasIntensive = str.substring(10, 11).equals("I");
            // The curve here is one decimal digit at position 11, unlike the two-digit broadcast
            // field.
            kennlinie = parseIntOrDefault(str.substring(11, 12), 10, kennlinie);
        } else {
            App.log("[??] " + str);
        }
        // Reached for TX and CF strings that were long enough, and for any other characteristic
        // passed in.
        if (onBroadcastReceivedListener != null) {
            onBroadcastReceivedListener.onBroadcastReceived(str);
        }
    }

    /**
     * Parses in the given radix and returns fallback when the text is not a number in that radix;
     * "1F" gives the fallback in radix 10 and 31 in radix 16.
     */
    private static int parseIntOrDefault(String s, int radix, int fallback) {
        try {
            return Integer.parseInt(s, radix);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public void setOnBroadcastReceivedListener(OnBroadcastReceivedListener listener) {
        onBroadcastReceivedListener = listener;
    }

    /**
     * Needs an enabled adapter; fetches the scanner, rebuilds low-latency settings and an empty
     * filter list, then starts scanning. Called by the constructor, by startScanning and by every
     * delayed disconnect.
     */
    private void resume() {
        if (this.mBluetoothAdapter != null && this.mBluetoothAdapter.isEnabled()) {
            this.mLEScanner = this.mBluetoothAdapter.getBluetoothLeScanner();
            this.settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            this.filters = new ArrayList<>();
            this.scanLeDevice(true);
        } else {
            App.log("Adapter nil or not enabled!");
        }
    }

    /**
     * A true argument arms one timeout and starts scanning unless the selected device already has
     * a number other than "00"; false stops the scan. Both branches need mLEScanner to be set.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Runs SCAN_PERIOD later and restarts the scan only when a selected device exists and
            // still has number "00"; if the scan is still running, onScanFailed handles the
            // already-started error.
            this.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (peripheral != null && peripheral.number.equals("00")) {
                        App.log("[BC] Scan timed out.");
                        mLEScanner.startScan(filters, settings, mScanCallback);
                    }
                }
            }, SCAN_PERIOD);
            if (peripheral == null || peripheral.number.equals("00")) {
                App.log("[BC] Start scanning");
                this.mLEScanner.startScan(this.filters, this.settings, this.mScanCallback);
            }
        } else {
            this.mLEScanner.stopScan(this.mScanCallback);
        }
    }

    /**
     * Stops scanning and opens a client connection: number "01" uses a fresh
     * HoodPeripheralDelegate18 over LE transport, and any other number uses this class's callback
     * over automatic transport with high connection priority.
     */
    private void connectToDevice(Peripheral peripheral) {
        scanLeDevice(false);
        if (this.mGatt == null) {
            App.log("[RX] New connect: " + peripheral.device);
            if (peripheral.number.equals("01")) {
                hoodPeripheralDelegate18 = new HoodPeripheralDelegate18();
                this.mGatt = peripheral.device.connectGatt(this.ctx, false, hoodPeripheralDelegate18.gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                this.mGatt = peripheral.device.connectGatt(this.ctx, false, this.gattCallback, BluetoothDevice.TRANSPORT_AUTO);
                if (this.mGatt != null) {
                    this.mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                scanLeDevice(false);
            }
        } else {
            App.log("[RX] Reconnect: " + peripheral.device);
            // The earlier handle is closed before mGatt is replaced, so no client is left open.
            this.mGatt.close();
            if (peripheral.number.equals("01")) {
                hoodPeripheralDelegate18 = new HoodPeripheralDelegate18();
                this.mGatt = peripheral.device.connectGatt(this.ctx, false, hoodPeripheralDelegate18.gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                this.mGatt = peripheral.device.connectGatt(this.ctx, false, this.gattCallback, BluetoothDevice.TRANSPORT_AUTO);
                if (this.mGatt != null) {
                    this.mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                scanLeDevice(false);
            }
        }
    }

    /**
     * Waits 100 ms, writes command to RX with the default write type and clears command whether or
     * not the write was accepted, then schedules the disconnect. RX and mGatt must already be set
     * by onServicesDiscovered.
     */
    private void writeAfterDelay() {
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (command != null) {
                    if (RX.setValue(command)) {
                        App.log("[RX] value okay, writing ´" + command + "´...");
                        RX.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        boolean result = mGatt.writeCharacteristic(RX);
                        App.log("[RX] " + (result ? "SUCCESS" : "FAILED"));
                    } else {
                        App.log("[RX] set value failed.");
                    }
                    // Because command is cleared here, a failed write is not retried; the next
                    // connectAndSend has to supply a new command.
                    command = null;
                    disconnect();
                }
            }
        }, 100);
    }

    public boolean isPaired() {
        return !deviceAddress.equals("");
    }

    /**
     * True only when the value stored under the fat filter key is "1"; setDialogShown stores that
     * value.
     */
    public boolean fatFilterSaturationShown() {
        return prefs.load(prefsFatFilter).equals("1");
    }

    public boolean coalFilterSaturationShown() {
        return prefs.load(prefsCoalFilter).equals("1");
    }

    /**
     * Saves any text under the given key; saving "1" under the main_filter_fat or main_filter_coal
     * string makes the matching check return true.
     */
    public void setDialogShown(String prefsFilter, String shown) {
        prefs.save(prefsFilter, shown);
    }

    /**
     * Removing the pending run first collapses repeated calls: only one disconnect runs, 200 ms
     * after the latest call.
     */
    private void disconnect() {
        timer.removeCallbacks(disconnectAfterDelay);
        timer.postDelayed(disconnectAfterDelay, 200);
    }

    private Runnable disconnectAfterDelay = new Runnable() {
        @Override
        public void run() {
            App.log("[RX] Disconnect after 200ms delay...");
            // isConnected is cleared so the next connectAndSend goes through connectToDevice;
            // resume then starts scanning again for the next broadcast.
            isConnected = false;
            mGatt.disconnect();
            mGatt.close();
            Hood.this.resume();
        }
    };

    /**
     * Drops and closes any client connection; the scan and the stored address are left to the
     * caller.
     */
    private void unpair() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
    }


    /*
     * PUBLIC
     *
     */

    public void connectAndSend(String commandString) {
        try {
            // The stored code prefix is put before the command text and the result is URL-encoded
            // as UTF-8, so letters and digits pass unchanged and a space becomes "+". The "01"
            // path below writes the raw commandString instead.
            command = URLEncoder.encode(code + commandString, "utf-8");
            // While connected the command is written at once; otherwise a connection is opened,
            // and onServicesDiscovered writes the stored command after discovery.
            if (isConnected) {
                if (peripheral.number.equals("01")) {
                    hoodPeripheralDelegate18.writeRX(commandString);
                } else {
                    writeAfterDelay();
                }
            } else {
                // Without a selected Peripheral the command stays stored until a later connection
                // picks it up.
                if (peripheral != null) {
                    App.log("Paired device with mac: " + peripheral.device);
                    connectToDevice(peripheral);
                } else {
                    App.log("No device connected.");
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            App.log("Unsupported Encoding.");
        }
    }

    /**
     * With a scanner already present this only calls scanLeDevice(true).
     */
    public void startScanning() {
        if (this.mLEScanner != null) {
            this.scanLeDevice(true);
        } else {
            Toast.makeText(this.ctx, this.ctx.getString(R.string.toast_bluetooth_not_activated), Toast.LENGTH_SHORT).show();
            // Covers a constructor that returned early or Bluetooth that was off. Adapter, scanner
            // and GATT server are set up again, and scanning starts only if a scanner is now
            // available.
            BluetoothManager bluetoothManager = (BluetoothManager) this.ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            this.mBluetoothAdapter = Objects.requireNonNull(bluetoothManager).getAdapter();
            this.mLEScanner = this.mBluetoothAdapter != null ? this.mBluetoothAdapter.getBluetoothLeScanner() : null;
            this.settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            this.filters = new ArrayList<>();

            // A scanner comes only from an adapter, so the adapter is there too.
            if (this.mLEScanner != null) {
                this.mGattServer = bluetoothManager.openGattServer(this.ctx, mGattServerCallback);
                if (this.mGattServer != null) {
                    this.mGattServer.addService(createService());
                } else {
                    Toast.makeText(this.ctx, "Bluetooth nicht aktiviert. (101)", Toast.LENGTH_SHORT).show();
                }
                this.resume();
                this.scanLeDevice(true);
            }
        }
    }

    /**
     * Stops the scan only; a timeout runnable posted by scanLeDevice stays queued and may start
     * the scan again.
     */
    public void stopScanning() {
        if (this.mLEScanner != null) {
            this.mLEScanner.stopScan(this.mScanCallback);
        }
    }

    /**
     * Flips between 0 and 1 and saves the new value as "1" or "0"; any other value of color is
     * left unchanged.
     */
    public void toggleColor() {
        if (this.color == 0) {
            this.color = 1;
            prefs.save(prefsKeyColor, "1");
        } else if (this.color == 1) {
            this.color = 0;
            prefs.save(prefsKeyColor, "0");
        }
    }

    /**
     * At level 0 nothing is sent and only the trailing flag is cleared. Otherwise, with auto
     * trailing, calls alternate between the off command and the auto trailing command; without it,
     * the off command is sent every time. The flag is set before the device reports back.
     */
    public void toggleOnOff() {
        if (stufe == 0) {
            App.log("[A] Hood level is 0.");
            hasActiveTrailing = false;
        } else {
            if (hasAutoTrailing) {
                if (hasActiveTrailing) {
                    App.log("[B]");
                    connectAndSend(ctx.getString(R.string.cmd_off));
                    hasActiveTrailing = false;
                } else {
                    App.log("[C]");
                    connectAndSend(ctx.getString(R.string.cmd_nachlauf_auto));
                    hasActiveTrailing = true;
                }
            } else {
                App.log("[D]");
                connectAndSend(ctx.getString(R.string.cmd_off));
                hasActiveTrailing = false;
            }
        }
    }

    /**
     * Sends cmd_abluft while circulation is active and cmd_umluft otherwise; the flag itself
     * changes only when the next status arrives.
     */
    public void toggleAirStream() {
        if (hasActiveCirculation) {
            connectAndSend(ctx.getString(R.string.cmd_abluft));
        } else {
            connectAndSend(ctx.getString(R.string.cmd_umluft));
        }
    }

    /**
     * Acts only above level 0. With auto trailing, an already active trailing is only logged;
     * without auto trailing, calls switch between cmd_nachlauf and cmd_nachlauf_aus.
     */
    public void toggleTrailing() {
        if (stufe > 0) {
            if (hasAutoTrailing) {
                if (hasActiveTrailing) {
                    App.log("[1]");
                } else {
                    App.log("[2]");
                    connectAndSend(ctx.getString(R.string.cmd_nachlauf));
                    hasActiveTrailing = true;
                }
            } else {
                if (hasActiveTrailing) {
                    App.log("[3]");
                    connectAndSend(ctx.getString(R.string.cmd_nachlauf_aus));
                    hasActiveTrailing = false;
                } else {
                    App.log("[4]");
                    connectAndSend(ctx.getString(R.string.cmd_nachlauf));
                    hasActiveTrailing = true;
                }
            }
        } else {
            App.log("[5] Hood level is 0.");
        }
    }

    /**
     * Chooses the stop or start learning command from hasActiveAutoRunReset, which only broadcasts
     * set.
     */
    public void toggleLearning() {
        if (hasActiveAutoRunReset) {
            connectAndSend(ctx.getString(R.string.cmd_conf_learning_stopp));
        } else {
            connectAndSend(ctx.getString(R.string.cmd_conf_learning_start));
        }
    }

    /**
     * Choosing the already selected address forgets it: peripheral and address are cleared, the
     * empty address is saved and App.hood closes its connection. Any other device becomes the
     * saved selection; only number "01" connects at once, and others connect on a later short
     * broadcast or on connectAndSend.
     */
    public void toggleConnectionForDevice(Peripheral peripheral) {
        if (peripheral.device.getAddress().equals(deviceAddress)) {
            this.peripheral = null;
            this.deviceAddress = "";
            prefs.save(prefsKeyAddr, "");
            App.hood.unpair();
        } else {
            this.peripheral = peripheral;
            this.deviceAddress = peripheral.device.getAddress();
            prefs.save(prefsKeyAddr, this.deviceAddress);
            if (peripheral.number.equals("01")) {
                connectToDevice(peripheral);
            }
        }
    }
}
