/*
 * Checks main-screen start-up on three paths. With location granted, App.hood exists and its scan
 * callback is registered. With the permission withheld, App.hood stays null until the request is
 * answered. After a refusal, a dialog appears and the test walks the unpaired controls and screens
 * with no hood. The last test starts with start(true, false), after which the scan callback is
 * missing until the Bluetooth icon is tapped.
 */
package com.drarorio.wescoremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorio.wescoremote.activities.ConnectionActivity;
import com.drarorio.wescoremote.activities.FilterServiceActivity;
import com.drarorio.wescoremote.activities.MainActivity;
import com.drarorio.wescoremote.activities.MenuActivity;
import com.drarorio.wescoremote.activities.SettingsActivity;
import com.drarorio.wescoremote.utils.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startMakesTheHoodAndScansWithControlsDimmed() {
        MainActivity activity = HoodDevice.start(true).get();
        assertEquals("https://hood.example/", App.BASEURL);
        assertNotNull(App.hood);
        assertTrue(shadowOf(HoodDevice.adapter().getBluetoothLeScanner()).getScanCallbacks()
                .contains(App.hood.mScanCallback));
        // Before any hood reports a state, the power and fan icons are dimmed to image alpha 85.
        assertEquals(85, ((ImageView) activity.findViewById(R.id.imageViewPower)).getImageAlpha());
        assertEquals(85, ((ImageView) activity.findViewById(R.id.imageViewLuft1)).getImageAlpha());
    }

    @Test
    public void grantMakesTheHoodOnTheNextRefresh() {
        MainActivity activity = HoodDevice.start(false).get();
        assertNull(App.hood);
        // Stands in for the system's answer to the coarse location request, here a grant.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Advances the main looper 650 ms of fake time so the delayed refresh that creates
        // App.hood has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertNotNull(App.hood);
        // A grant shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusalShowsTheLimitedFunctionalityDialog() {
        MainActivity activity = HoodDevice.start(false).get();
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(HoodDevice.showsText(dialog.getWindow().getDecorView(),
                activity.getString(R.string.main_limited_functionality)));
        assertNull(App.hood);

        // Limited functionality: controls and screens work as unpaired, without a hood.
        activity.findViewById(R.id.imageViewLuft2).performClick();
        assertEquals(activity.getString(R.string.toast_hood_104), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts ensures the next assert sees a toast raised by the touch, not the
        // one left by the tap above.
        ShadowToast.reset();
        activity.findViewById(R.id.imageViewKochfeld).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(activity.getString(R.string.toast_hood_104), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.imageViewBluetooth).performClick();
        MenuActivity menu = HoodDevice.openMenu(activity);
        SettingsActivity settings = HoodDevice.open(menu, menu.findViewById(R.id.menuListItemConfig),
                SettingsActivity.class);
        assertFalse(settings.findViewById(R.id.switch_trailing).isClickable());
        settings.findViewById(R.id.buttonColor).performClick();
        settings.findViewById(R.id.buttonBack).performClick();
        FilterServiceActivity filter = HoodDevice.open(menu, menu.findViewById(R.id.menuListItemFilter),
                FilterServiceActivity.class);
        // With no hood, the hours show as 0.
        assertEquals("0 h", ((TextView) filter.findViewById(R.id.filter_betriebsstunden)).getText().toString());
        filter.findViewById(R.id.filter_reset).performClick();
        HoodDevice.open(menu, menu.findViewById(R.id.menuListItemConnect), ConnectionActivity.class)
                .findViewById(R.id.start_scan).performClick();
    }

    @Test
    public void bluetoothIconRetriesTheSetupAfterAnEarlyStart() {
        MainActivity activity = HoodDevice.start(true, false).get();
        // After this early start the hood exists, but its scan callback is not registered with the
        // LE scanner.
        assertFalse(shadowOf(HoodDevice.adapter().getBluetoothLeScanner()).getScanCallbacks()
                .contains(App.hood.mScanCallback));

        // The Bluetooth icon tap must run the setup again and register the scan callback.
        activity.findViewById(R.id.imageViewBluetooth).performClick();
        assertTrue(shadowOf(HoodDevice.adapter().getBluetoothLeScanner()).getScanCallbacks()
                .contains(App.hood.mScanCallback));
    }
}
