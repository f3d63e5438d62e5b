/*
 * Counts app launches and reports each one, with device and app details, to a tracking endpoint;
 * it also builds a plain-text dump of device and system properties. The constructor must run
 * first: it loads or creates a lasting install id (CBIN) and increments a launch counter, both
 * stored in Preferences. track then sends those values, plus the stored latitude and longitude, as
 * form parameters through an asynchronous HTTP client and only logs the reply. getInfosAboutDevice
 * is static and needs no instance.
 */
package com.drarorio.wescoremote.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

public class Analytics {

    /**
     * When true, the response callbacks log the reply; the constructor sets it to true, so every
     * instance logs.
     */
    private Boolean verbose = false;
    private String encryptionKey = "YOUR_ENCRYPTION_SALT";

    private String trackingId;
    private Context ctx;
    private String trackingURL = "https://tracking.example/collect/";
    private String language = "de";
    private String CBIN;
    /**
     * Launch count for this install; the constructor replaces it with the stored value plus one.
     */
    private Integer accessCounter = 0;

    private Preferences prefs;

    public Analytics(Context context) {
        super();
        ctx = context;
        verbose = true;
        accessCounter += 1;
        trackingId = "69";

        prefs = new Preferences(ctx);
        // An empty stored value means no id yet, so a random upper-case UUID is saved and later
        // instances load the same one.
        CBIN = prefs.load("CBIN");

        if (CBIN.equals("")) {
            // no CBIN... create one now...
            CBIN = UUID.randomUUID().toString().toUpperCase();
            prefs.save("CBIN", CBIN);
        }


        // The counter is stored as text. An empty value starts from 0; otherwise the text is
        // parsed, and a non-numeric value makes parseInt throw. The result is incremented and
        // saved, so a stored "4" becomes 5, which track then sends.
        String storedCounter = prefs.load("accessCounter");
        if (storedCounter.equals("")) {
            accessCounter = 0;
        } else {
            accessCounter = Integer.parseInt(storedCounter);
        }
        accessCounter += 1;
        prefs.save("accessCounter", "" + accessCounter);

    }

    public void track() {

        // Manufacturer and model, sent as machine and used as the fallback device name.
        String machine = Build.MANUFACTURER + " " + Build.MODEL;

        String versionName = "";
        String packageName = "";
        String name = "";

        String myUserAgent = System.getProperty("http.agent");

        PackageInfo pInfo = null;

        // If the package lookup throws, app_id and version are sent empty.
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            packageName = ctx.getPackageName();
            versionName = pInfo.versionName;
        } catch (Exception e) {
            App.log("[2] Exception caught: " + e.toString());
        }

        // With Bluetooth permission, the adapter name is URL-encoded and sent as the name.
        // Otherwise, or when the phone has no adapter or refuses its name, the manufacturer and
        // model are sent.
        if (ctx.checkSelfPermission("android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                name = adapter.getName();
                name = URLEncoder.encode(name, "utf-8");
            } catch (Exception e) {
                App.log("[3] Exception caught: " + e.toString());
                name = machine;
            }
        } else {
            name = machine;
        }

        // os and os_version both carry the release string, and mem is sent empty. lat and lng are
        // whatever Preferences holds under deviceLatitude and deviceLongitude.
        RequestParams params = new RequestParams();
        params.put("tracking_id", trackingId);
        params.put("cbin", CBIN);
        params.put("type", "android");
        params.put("os", Build.VERSION.RELEASE);
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("language", language);
        params.put("name", name);
        params.put("counter", accessCounter.toString());
        params.put("app_id", packageName);
        params.put("version", versionName);
        params.put("machine", machine);
        params.put("mem", "");
        params.put("lat", prefs.load("deviceLatitude"));
        params.put("lng", prefs.load("deviceLongitude"));
        params.put("debug", "1");

        App.log("Params: "+params);

        // The post is asynchronous: track returns at once and the handler runs later. CBIN goes
        // out both as a parameter and as the DEVICE header.
        AsyncHttpClient client = new AsyncHttpClient();

        client.addHeader("DEVICE", CBIN);
        client.addHeader("USER_AGENT", myUserAgent);

        client.post(ctx, trackingURL, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                if (Analytics.this.verbose) {
                    App.log("JSON: " + json);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject error) {
                if (Analytics.this.verbose) {
                    App.log(statusCode + " " + throwable.getMessage());
                }
            }

        });

    }

    /**
     * Builds a multi-line report in which each line starts with a newline and a space. It lists
     * the app's package and version, then OS and build fields, the Bluetooth name, and every Java
     * system property as "> key = value". If the package lookup throws, the whole app block,
     * including its trailing blank line, is left out.
     */
    public static String getInfosAboutDevice(Context context) {

        String returnValue = "";
        String APP_PACKAGE_NAME = null;
        String APP_VERSION_NAME = null;
        String APP_VERSION_CODE = null;

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            APP_PACKAGE_NAME = context.getPackageName();
            APP_VERSION_NAME = pInfo.versionName;
            APP_VERSION_CODE = String.valueOf(pInfo.versionCode);
            returnValue += "\n APP Package Name: " + APP_PACKAGE_NAME;
            returnValue += "\n APP Version Name: " + APP_VERSION_NAME;
            returnValue += "\n APP Version Code: " + APP_VERSION_CODE;
            returnValue += "\n";
        } catch (Exception e) {
        }

        returnValue += "\n OS Version: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")";
        returnValue += "\n OS API SDK: " + Build.VERSION.SDK_INT;

        returnValue += "\n OS API RELEASE: " + Build.VERSION.RELEASE;
        returnValue += "\n OS API CODENAME: " + Build.VERSION.CODENAME;
        returnValue += "\n OS Base: " + Build.VERSION.BASE_OS;


        returnValue += "\n Build Hardware: " + Build.HARDWARE;
        returnValue += "\n Build Product: " + Build.PRODUCT;
        returnValue += "\n Build ID: " + Build.ID;
        returnValue += "\n Build DISPLAY: " + Build.DISPLAY;
        returnValue += "\n Build BRAND: " + Build.BRAND;
        returnValue += "\n Build BOARD: " + Build.BOARD;
        returnValue += "\n Build SERIAL: " + Build.SERIAL;
        returnValue += "\n Build USER: " + Build.USER;
        returnValue += "\n Device: " + Build.DEVICE;


        returnValue += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";

        // Without an adapter, or when the phone refuses its name, the name line is left out.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            returnValue += "\n Name: " + adapter.getName();
        } catch (Exception e) {
        }

        returnValue += "\n Manufacturer: " + Build.MANUFACTURER;
        returnValue += "\n Other TAGS: " + Build.TAGS;


        // System properties come back from the enumeration in no fixed order.
        Properties prop = System.getProperties();
        Enumeration<Object> keys = prop.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            returnValue += "\n > " + key + " = " + prop.get(key);
        }

        return returnValue;
    }


}
