/*
 * Robolectric tests that drive the app's screens through HoodDevice's fake Bluetooth stack.
 * Advertisements feed the connection list and the selected hood's state. Icon taps and touches
 * become commands, read back from the fake GATT write. Messages written to the app's GATT server,
 * or notified by a 2018 hood, update App.hood. Each test begins with HoodDevice.start, which sets
 * App.hood to null, or startPaired, which also stores HOOD as the selected address and advertises
 * its first status. Advancing the main looper's clock with idle or ShadowLooper runs scans, blink
 * timers and hold detection.
 */
package com.drarorio.wescoremote;

import static com.drarorio.wescoremote.HoodDevice.HOOD;
import static com.drarorio.wescoremote.HoodDevice.SERVICE;
import static com.drarorio.wescoremote.HoodDevice.SERVICE_2018;
import static com.drarorio.wescoremote.HoodDevice.advertise;
import static com.drarorio.wescoremote.HoodDevice.hood;
import static com.drarorio.wescoremote.HoodDevice.latestGatt;
import static com.drarorio.wescoremote.HoodDevice.open;
import static com.drarorio.wescoremote.HoodDevice.openMenu;
import static com.drarorio.wescoremote.HoodDevice.receiveCommand;
import static com.drarorio.wescoremote.HoodDevice.startPaired;
import static com.drarorio.wescoremote.HoodDevice.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorio.wescoremote.activities.ConnectionActivity;
import com.drarorio.wescoremote.activities.MainActivity;
import com.drarorio.wescoremote.activities.MenuActivity;
import com.drarorio.wescoremote.utils.App;
import com.drarorio.wescoremote.utils.Hood;
import com.drarorio.wescoremote.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HoodJobsTest {

    /**
     * A second address, so broadcasts from a hood that is not selected can be told apart from
     * HOOD's.
     */
    private static final String OTHER = "00:11:22:33:44:66";
    // Level 3, cooktop light on, curve 2, dimmer and auto trailing, all equipment, 500 hours.
    private static final String LEVEL3 = status("03", '0', '0', '0', '1', "02", '6', 'F', "01F4");

    /**
     * Reaches the connection screen through the menu as taps would; each open asserts that the
     * started intent targets the expected screen.
     */
    private static ConnectionActivity openConnection(MainActivity main) {
        MenuActivity menu = openMenu(main);
        return open(menu, menu.findViewById(R.id.menuListItemConnect), ConnectionActivity.class);
    }

    /**
     * Icon state is read through image alpha: the tests expect 255 for an active icon and 85 for
     * an inactive one.
     */
    private static int alpha(Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getImageAlpha();
    }

    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Advances the main looper's clock and runs every task that falls due in that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void connectionScreenListsHoodsAndATapPairsAndUnpairs() {
        MainActivity main = HoodDevice.start(true).get();
        ConnectionActivity connection = openConnection(main);
        // advertise reaches only scan callbacks registered at that moment, so the screen's scan
        // must be running before the broadcasts below.
        idle(1000);
        advertise(HOOD, "HOOD_PER", SERVICE, LEVEL3, -60);
        // Of these four broadcasts, the list keeps 2: the two HOOD_PER hoods with manufacturer
        // data. It drops the one named OVEN and the one without data.
        advertise(OTHER, "HOOD_PER", SERVICE_2018, "01", -20);
        advertise("00:11:22:33:44:77", "OVEN", SERVICE, LEVEL3, -40);
        advertise("00:11:22:33:44:88", "HOOD_PER", SERVICE, null, -40);
        idle(2500);
        ListView list = (ListView) connection.findViewById(R.id.listConnections);
        assertEquals(2, list.getCount());

        // The hood heard at -60 dBm is row 0, and the stronger -20 dBm hood is row 1.
        View first = list.getChildAt(0);
        assertEquals("Hood", ((TextView) first.findViewById(R.id.connection_list_item_title)).getText().toString());
        assertEquals(HOOD, ((TextView) first.findViewById(R.id.connection_list_item_address)).getText().toString());
        assertEquals("-60 dBm", ((TextView) first.findViewById(R.id.connection_list_item_rssi)).getText().toString());
        int white = connection.getColor(R.color.white);
        int grey = connection.getColor(R.color.darkGrey);
        // Signal bars: at -60 dBm bar 2 is lit white and bar 3 stays grey; at -20 dBm even bar 4
        // is lit.
        assertEquals(white, color(first.findViewById(R.id.connection_list_item_rssi2)));
        assertEquals(grey, color(first.findViewById(R.id.connection_list_item_rssi3)));
        View second = list.getChildAt(1);
        assertEquals("-20 dBm", ((TextView) second.findViewById(R.id.connection_list_item_rssi)).getText().toString());
        assertEquals(white, color(second.findViewById(R.id.connection_list_item_rssi4)));

        // The first tap selects the hood. Its row turns primary, and a fresh Hood reads the
        // address back, showing the choice was stored.
        list.performItemClick(first, 0, 0);
        idle(100);
        assertEquals(connection.getColor(R.color.primary),
                color(list.getChildAt(0).findViewById(R.id.connection_list_item_background)));
        assertEquals(HOOD, new Hood(main).deviceAddress);

        // A second tap on the same row unpairs the hood and stores "" as the address.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(100);
        assertFalse(App.hood.isPaired());
        assertEquals(connection.getColor(R.color.lightGrey),
                color(list.getChildAt(0).findViewById(R.id.connection_list_item_background)));
        assertEquals("", new Preferences(main).load("ConnectedDeviceAddress"));
    }

    @Test
    public void leftConnectionScreenRestartsNoScan() {
        MenuActivity menu = openMenu(HoodDevice.start(true).get());
        // The screen is paused and scanning stopped; the 5000 ms idle then checks that no pending
        // timer starts the scan again.
        HoodDevice.openController(menu, menu.findViewById(R.id.menuListItemConnect), ConnectionActivity.class).pause();
        App.hood.stopScanning();
        idle(5000);
        assertFalse(shadowOf(HoodDevice.adapter().getBluetoothLeScanner()).getScanCallbacks()
                .contains(App.hood.mScanCallback));
    }

    @Test
    public void broadcastOfTheSelectedHoodSetsStateAndIcons() {
        // LEVEL3 traced: "03" gives stufe 3, "02" gives kennlinie 2, and "01F4" is 0x01F4 = 500
        // hours. Lights '1' is the active cooktop light, and equipment 'F' includes the lift.
        MainActivity main = startPaired(HOOD, LEVEL3).get();
        assertEquals(3, App.hood.stufe);
        assertEquals(2, App.hood.kennlinie);
        assertEquals(500, App.hood.operatingHours);
        assertTrue(App.hood.hasActiveIllumination);
        assertTrue(App.hood.hasLift);
        assertEquals(255, alpha(main, R.id.imageViewLuft3));
        assertEquals(85, alpha(main, R.id.imageViewLuft1));
        assertEquals(255, alpha(main, R.id.imageViewKochfeld));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageViewLiftUp).getVisibility());

        // A broadcast from OTHER changes nothing, because only the selected address is evaluated.
        advertise(OTHER, "HOOD_PER", SERVICE, status("01", '0', '0', '0', '0', "04", '0', '0', "0000"), -60);
        assertEquals(3, App.hood.stufe);
        assertEquals(2, App.hood.kennlinie);

        // Level "0A" leaves stufe at 3, while curve 01 and lights '0' from the same broadcast
        // still apply.
        advertise(HOOD, "HOOD_PER", SERVICE, status("0A", '0', '0', '0', '0', "01", '0', '0', "0000"), -60);
        assertEquals(3, App.hood.stufe);
        assertEquals(1, App.hood.kennlinie);
        assertFalse(App.hood.hasActiveIllumination);
        assertEquals(85, alpha(main, R.id.imageViewKochfeld));
    }

    @Test
    public void levelFourBlinksAndLevelFiveIsSteady() {
        ActivityController<MainActivity> controller = startPaired(HOOD, status("04", '0', '0', '0', '0', "00", '0', '0', "0000"));
        MainActivity main = controller.get();
        // The level-4 icon flips between 255 and 85 every 650 ms. The test reads it after one
        // interval and expects the opposite after the next, whichever phase it started in.
        idle(650);
        int before = alpha(main, R.id.imageViewLuft4);
        idle(650);
        assertEquals(before == 255 ? 85 : 255, alpha(main, R.id.imageViewLuft4));
        advertise(HOOD, "HOOD_PER", SERVICE, status("05", '0', '0', '0', '0', "00", '0', '0', "0000"), -60);
        idle(650);
        assertEquals(255, alpha(main, R.id.imageViewLuft4));
        idle(650);
        assertEquals(255, alpha(main, R.id.imageViewLuft4));

        // A destroyed screen blinks no more.
        advertise(HOOD, "HOOD_PER", SERVICE, status("04", '0', '0', '0', '0', "00", '0', '0', "0000"), -60);
        // The broadcast just above restarts blinking before destroy; after destroy the alpha must
        // stay put through a full interval.
        controller.pause().stop().destroy();
        before = alpha(main, R.id.imageViewLuft4);
        idle(650);
        assertEquals(before, alpha(main, R.id.imageViewLuft4));
    }

    @Test
    public void filterWarningShowsOncePerSaturation() {
        // This broadcast raises the warning dialog. Repeating it shows none, and only after a
        // broadcast with that digit back at '0' does it show again.
        String saturated = status("01", '0', '0', '8', '0', "00", '0', '0', "0000");
        startPaired(HOOD, saturated);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        advertise(HOOD, "HOOD_PER", SERVICE, saturated, -60);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        advertise(HOOD, "HOOD_PER", SERVICE, status("01", '0', '0', '0', '0', "00", '0', '0', "0000"), -60);
        advertise(HOOD, "HOOD_PER", SERVICE, saturated, -60);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void statusAndConfigurationWrittenToTheAppsServerSetTheState() {
        MainActivity main = startPaired(HOOD, LEVEL3).get();
        // The TX text sets stufe 2 and the active light, circulation, effect and automatic flags,
        // and the level-2 icon turns full.
        HoodDevice.writeToApp(hood(), HoodDevice.TX, "12342L-M-E----A");
        assertEquals(2, App.hood.stufe);
        assertTrue(App.hood.hasActiveIllumination && App.hood.hasActiveCirculation && App.hood.hasActiveEffect);
        assertTrue(App.hood.hasAutomatic);
        assertEquals(255, alpha(main, R.id.imageViewLuft2));

        // The CF text sets the equipment flags asserted next, and its trailing '4' sets kennlinie
        // 4.
        HoodDevice.writeToApp(hood(), HoodDevice.CF, "1234EM-LD-I4");
        assertTrue(App.hood.hasEffectLight && App.hood.hasCirculation && App.hood.hasLift && App.hood.hasDimmer);
        assertFalse(App.hood.hasRGB || App.hood.hasAutoTrailing);
        assertEquals(4, App.hood.kennlinie);

        // Neither of these two messages changes the asserted values: stufe stays 2, kennlinie 4
        // and hasRGB false.
        HoodDevice.writeToApp(hood(), HoodDevice.TX, "12345L");
        HoodDevice.writeToApp(hood(), HoodDevice.CF, "1234EMRLDNI");
        assertEquals(2, App.hood.stufe);
        assertEquals(4, App.hood.kennlinie);
        assertFalse(App.hood.hasRGB);
    }

    @Test
    public void levelTapWritesTheCommandThenDisconnectsAndScansAgain() {
        MainActivity main = startPaired(HOOD, LEVEL3).get();
        // This tap opens a connection that never gets answered. The next tap closes it and opens a
        // new one, which receiveCommand answers.
        main.findViewById(R.id.imageViewLuft1).performClick();
        BluetoothGatt unanswered = latestGatt(hood());
        main.findViewById(R.id.imageViewLuft2).performClick();
        assertTrue(shadowOf(unanswered).isClosed());
        // Commands to this hood carry the "1234" prefix. After the write the connection is closed,
        // and the scan callback is registered again.
        assertEquals("1234LEVEL2", receiveCommand(hood()));
        assertTrue(shadowOf(latestGatt(hood())).isClosed());
        assertTrue(shadowOf(HoodDevice.adapter().getBluetoothLeScanner()).getScanCallbacks()
                .contains(App.hood.mScanCallback));

        int connections = shadowOf(hood()).getBluetoothGatts().size();
        // Level 3 is already the current level, so this tap opens no connection.
        main.findViewById(R.id.imageViewLuft3).performClick();
        assertEquals(connections, shadowOf(hood()).getBluetoothGatts().size());
    }

    @Test
    public void powerFollowsTheAutoTrailingRules() {
        MainActivity main = startPaired(HOOD, LEVEL3).get();
        View power = main.findViewById(R.id.imageViewPower);
        // At level 3 with auto trailing, the first press sends TRAILAUTO and dims level 1. The
        // second press sends OFF and level 1 turns full again.
        power.performClick();
        assertEquals("1234TRAILAUTO", receiveCommand(hood()));
        assertEquals(85, alpha(main, R.id.imageViewLuft1));
        power.performClick();
        assertEquals("1234OFF", receiveCommand(hood()));
        assertEquals(255, alpha(main, R.id.imageViewLuft1));

        // At level 2 without auto trailing, one press sends OFF directly; at level "00" a press
        // opens no connection.
        advertise(HOOD, "HOOD_PER", SERVICE, status("02", '0', '0', '0', '0', "00", '0', '0', "0000"), -60);
        power.performClick();
        assertEquals("1234OFF", receiveCommand(hood()));

        advertise(HOOD, "HOOD_PER", SERVICE, status("00", '0', '0', '0', '0', "00", '0', '0', "0000"), -60);
        int connections = shadowOf(hood()).getBluetoothGatts().size();
        power.performClick();
        assertEquals(connections, shadowOf(hood()).getBluetoothGatts().size());
    }

    @Test
    public void levelFourAirStreamTrailingLiftAndRgbFollowTheirRules() {
        // Level 4, circulation active, no auto trailing.
        MainActivity main = startPaired(HOOD, status("04", '0', '0', '0', '4', "00", '0', 'F', "0000")).get();
        // At level 4 the tap sends LEVEL4FIX. With circulation active, the air icon sends EXHAUST,
        // and the trailing icon toggles between TRAIL and TRAILOFF.
        main.findViewById(R.id.imageViewLuft4).performClick();
        assertEquals("1234LEVEL4FIX", receiveCommand(hood()));
        main.findViewById(R.id.imageViewAbluft).performClick();
        assertEquals("1234EXHAUST", receiveCommand(hood()));
        main.findViewById(R.id.imageViewNachlauf).performClick();
        assertEquals("1234TRAIL", receiveCommand(hood()));
        main.findViewById(R.id.imageViewNachlauf).performClick();
        assertEquals("1234TRAILOFF", receiveCommand(hood()));
        main.findViewById(R.id.imageViewLiftUp).performClick();
        assertEquals("1234LIFTUP", receiveCommand(hood()));
        int connections = shadowOf(hood()).getBluetoothGatts().size();
        // With the effect light off, the RGB icon opens no connection.
        main.findViewById(R.id.imageViewRGB).performClick();
        assertEquals(connections, shadowOf(hood()).getBluetoothGatts().size());

        // Level 2, effect light on, auto trailing already running.
        advertise(HOOD, "HOOD_PER", SERVICE, status("02", '0', '0', '2', '2', "00", '4', 'F', "0000"), -60);
        main.findViewById(R.id.imageViewAbluft).performClick();
        // With circulation no longer active, the air icon sends RECIRC. With the effect light on,
        // RGB is sent, and the trailing icon stays silent while auto trailing runs.
        assertEquals("1234RECIRC", receiveCommand(hood()));
        main.findViewById(R.id.imageViewRGB).performClick();
        assertEquals("1234RGB", receiveCommand(hood()));
        connections = shadowOf(hood()).getBluetoothGatts().size();
        main.findViewById(R.id.imageViewNachlauf).performClick();
        assertEquals(connections, shadowOf(hood()).getBluetoothGatts().size());
    }

    @Test
    public void unpairedTapShowsTheToastAndSendsNothing() {
        MainActivity main = HoodDevice.start(true).get();
        advertise(HOOD, "HOOD_PER", SERVICE, LEVEL3, -60);
        main.findViewById(R.id.imageViewLuft2).performClick();
        assertEquals(main.getString(R.string.toast_hood_104), ShadowToast.getTextOfLatestToast());
        assertNull(latestGatt(hood()));
    }

    @Test
    public void hood2018ConnectsThroughItsDelegateAndTalksRaw() {
        MainActivity main = HoodDevice.start(true).get();
        ConnectionActivity connection = openConnection(main);
        idle(1000);
        // The 2018 hood advertises its own service with data "01"; tapping its row connects
        // through HoodPeripheralDelegate18.
        advertise(HOOD, "HOOD_PER", SERVICE_2018, "01", -50);
        idle(2500);
        ListView list = (ListView) connection.findViewById(R.id.listConnections);
        list.performItemClick(list.getChildAt(0), 0, 0);

        BluetoothGatt gatt = latestGatt(hood());
        assertNotNull(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE_2018), 0);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(HoodDevice.TX_2018),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(HoodDevice.RX_2018),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The 2902 descriptor on TX only. The service has no configuration characteristic, so the
        // delegate's queue gets a null there, skips it and writes ENABLE_NOTIFICATION_VALUE into
        // this descriptor.
        BluetoothGattDescriptor configuration = new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
        tx.addDescriptor(configuration);
        service.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(HOOD);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, configuration.getValue());

        main.findViewById(R.id.imageViewLuft2).performClick();
        // Commands to a 2018 hood carry no "1234" prefix.
        assertEquals("LEVEL2", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));

        byte[] value = "12343L---------".getBytes(StandardCharsets.US_ASCII);
        // Set first, because the delegate reads the value from the characteristic itself. The
        // platform's default three-argument callback hands over to the two-argument one that the
        // delegate overrides.
        tx.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, value);
        assertEquals(3, App.hood.stufe);
        assertTrue(App.hood.hasActiveIllumination);
    }

    private static void touch(View view, int action) {
        // Event times are all 0; the hold length comes only from looper time passing between
        // events.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void lightsToggleOnATapAndDimWhileHeld() {
        // Dimmer, effect dimmer and auto trailing.
        MainActivity main = startPaired(HOOD, status("01", '0', '0', '0', '0', "00", '7', 'F', "0000")).get();
        int[] ids = {R.id.imageViewKochfeld, R.id.imageViewEffekt, R.id.imageViewDeckenbeleuchtung};
        String[][] commands = {{"LIGHT", "DIMSTART", "DIMSTOP"}, {"EFFECT", "EFFECTDIMSTART", "EFFECTDIMSTOP"},
                {"CEILING", "CEILINGDIMSTART", "CEILINGDIMSTOP"}};
        for (int i = 0; i < ids.length; i++) {
            View light = main.findViewById(ids[i]);
            // A quick press and release is a tap, and it toggles the light.
            touch(light, MotionEvent.ACTION_DOWN);
            touch(light, MotionEvent.ACTION_UP);
            assertEquals("1234" + commands[i][0], receiveCommand(hood()));
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

            touch(light, MotionEvent.ACTION_DOWN);
            // Holding for 1000 ms starts dimming, and releasing sends the matching stop command.
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            assertEquals("1234" + commands[i][1], receiveCommand(hood()));
            touch(light, MotionEvent.ACTION_UP);
            assertEquals("1234" + commands[i][2], receiveCommand(hood()));
        }
    }
}
