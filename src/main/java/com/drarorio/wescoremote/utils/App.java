/*
 * Application subclass that holds process-wide state and helpers. It keeps the running instance,
 * the shared hood that other classes read, and BASEURL, which onCreate loads from resources. It
 * also offers debug logging tagged with the caller and hex conversions for device data.
 */
package com.drarorio.wescoremote.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.drarorio.wescoremote.R;

import java.math.BigInteger;

public class App extends Application {

    private static App instance;
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static Hood hood;
    public static String BASEURL;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        BASEURL = getString(R.string.BASEURL);
    }

    public App() {

    }

    private App(Context context) {

    }

    public static App get() {
        return instance;
    }

    /**
     * Falls back to a bare App from the private constructor when onCreate has not yet set the
     * instance; such an App never ran onCreate.
     */
    public static synchronized App getInstance(Context context) {
        if (instance == null) {
            instance = new App(context);
        }
        return instance;
    }

    public static void log() {
        log(" ");
    }

    /**
     * Tags each entry with the first stack frame outside App.java, so a call to log() that passes
     * through log(String) is still tagged with the outside caller's file, line and method.
     */
    public static void log(String msg) {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        int depth = 3;
        // skip frames belonging to this class to tag the log with the caller
        while (frames[depth].getFileName().equals("App.java")) {
            depth++;
        }
        String message = "-[" + depth + " " + frames[depth].getFileName() + "(" + frames[depth].getLineNumber() + ") " + frames[depth].getMethodName() + "]";
        Log.d(message, msg);
    }

    public static int hexToBinary(String hexvalue) {
        // Parses the hex, writes the value as binary digits, and reads those digits back as a
        // decimal int, so "A" gives 1010. Eleven or more binary digits exceed the int range and
        // make parseInt throw.
        return Integer.parseInt(new BigInteger(hexvalue, 16).toString(2));
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes != null) {
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                // Masking removes sign extension: byte 0xA0 (-96) becomes 160 and yields "A0". A
                // null array gives "".
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }
        return "";
    }

    public static boolean isBitSet(String hexValue, int n) {
        // Bit 0 is the lowest: "05" with n = 2 gives 5 & 4 = 4, so the result is true.
        int intval = Integer.parseInt(hexValue, 16);
        int mask = 1 << n;
        if ((intval & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        char[] hexData = hex.toCharArray();
        // Each pair of hex digits becomes one char, so "4142" gives "AB"; an odd trailing digit is
        // ignored.
        for (int count = 0; count < hexData.length - 1; count += 2) {
            int first = Character.digit(hexData[count], 16);
            int second = Character.digit(hexData[count + 1], 16);
            int value = first * 16 + second;
            sb.append((char) value);
        }
        return sb.toString();
    }

}
