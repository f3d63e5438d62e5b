/*
 * Keeps one GATT client connection to a hood, driven by the callback object. Connecting starts
 * service discovery. Discovery stores the connection and RX, queues TX and configuration for
 * notifications, and starts the chain that enables them one by one. Notifications go to
 * App.hood.evaluateResponse, tagged TX or CF. Disconnecting clears App.hood's connected flag and
 * restarts scanning. writeRX needs discovery to have set gatt and RX first.
 */
package com.drarorio.wescoremote.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connection to a 2018 hood (help number "01"): commands go raw to its RX characteristic, and what
 * it notifies on TX and configuration is evaluated by App.hood like a write to its GATT server.
 */
public class HoodPeripheralDelegate18 {

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic RX;
    /**
     * Consumed front to back by subscribeNext; a null entry is a characteristic the service lacks
     * and is skipped.
     */
    private final List<BluetoothGattCharacteristic> pendingSubscriptions = new ArrayList<>();
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the hood itself to send notifications.
     */
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                App.log("[18] STATE_CONNECTED");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                App.log("[18] STATE_DISCONNECTED");
                App.hood.isConnected = false;
                App.hood.startScanning();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Without the 2018 service nothing is stored, and isConnected keeps its previous
            // value.
            BluetoothGattService service = gatt.getService(UUID.fromString(Hood.uuidService2018));
            if (service == null) {
                App.log("[18] Service not found.");
                return;
            }
            HoodPeripheralDelegate18.this.gatt = gatt;
            RX = service.getCharacteristic(UUID.fromString(Hood.uuidRX2018));
            // getCharacteristic gives null for an absent characteristic, so the queue may hold
            // nulls.
            pendingSubscriptions.add(service.getCharacteristic(UUID.fromString(Hood.uuidTX2018)));
            pendingSubscriptions.add(service.getCharacteristic(UUID.fromString(Hood.uuidKonfig2018)));
            subscribeNext();
            // Reflects only whether RX exists; it does not wait for the subscriptions to finish.
            App.hood.isConnected = RX != null;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each finished descriptor write, whatever its status, moves on to the next queued
            // characteristic.
            subscribeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            // UUID.toString yields lowercase hex, so a match needs the Hood constant in that same
            // form; notifications from any other characteristic are ignored.
            if (uuid.equals(Hood.uuidTX2018)) {
                App.hood.evaluateResponse(App.hood.TX, characteristic.getValue());
            } else if (uuid.equals(Hood.uuidKonfig2018)) {
                App.hood.evaluateResponse(App.hood.CF, characteristic.getValue());
            }
        }
    };

    /**
     * Enables notifications one characteristic at a time: the hood is told through its client
     * configuration descriptor, and the next one waits for that write to complete.
     */
    private void subscribeNext() {
        while (!pendingSubscriptions.isEmpty()) {
            BluetoothGattCharacteristic characteristic = pendingSubscriptions.remove(0);
            if (characteristic == null) {
                continue;
            }
            // Registers delivery on the phone only; the descriptor write below is what makes the
            // hood send.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                // Waits for onDescriptorWrite. A characteristic without the descriptor gets local
                // registration only, and the loop moves straight on to the next one.
                return;
            }
        }
    }

    public void writeRX(String command) {
        RX.setValue(command);
        RX.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // writeCharacteristic's true means only that the write was started, not that the hood
        // confirmed it.
        App.log("[18] " + (gatt.writeCharacteristic(RX) ? "SUCCESS" : "FAILED"));
    }
}
