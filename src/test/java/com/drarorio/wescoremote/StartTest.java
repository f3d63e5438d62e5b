package com.drarorio.wescoremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;

import com.drarorio.wescoremote.activities.MainActivity;
import com.drarorio.wescoremote.utils.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        assertEquals(85, ((ImageView) activity.findViewById(R.id.imageViewPower)).getImageAlpha());
        assertEquals(85, ((ImageView) activity.findViewById(R.id.imageViewLuft1)).getImageAlpha());
    }

    @Test
    public void grantMakesTheHoodOnTheNextRefresh() {
        MainActivity activity = HoodDevice.start(false).get();
        assertNull(App.hood);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertNotNull(App.hood);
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
    }
}
