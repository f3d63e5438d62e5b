package com.drarorio.wescoremote.utils;

import android.bluetooth.BluetoothDevice;

/**
 * A hood found by the scan: its device, its help number ("00" until a short broadcast gives one)
 * and its last signal strength in dBm.
 */
public class Peripheral {

    public BluetoothDevice device;
    public String number;
    /**
     * Normally negative; nearer zero means a stronger signal, as with -20 against -60.
     */
    public int rssi;

    public Peripheral(BluetoothDevice device, String number, int rssi) {
        this.device = device;
        this.number = number;
        this.rssi = rssi;
    }
}
