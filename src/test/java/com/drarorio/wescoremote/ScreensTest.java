/*
 * Robolectric tests drive the screens reached from the main screen's menu: symbols, settings, more
 * settings, auto run, filter service, imprint and web pages. Each test checks what the screen
 * shows, what it stores in Preferences and which command strings reach the simulated hood through
 * the HoodDevice helpers. Most tests start the main screen with HoodDevice.start or startPaired,
 * then click views. They then read back one of these: the next started intent, a stored
 * preference, a received command, or a view's colour, alpha or visibility. openSettings,
 * enterServiceCode and openMoreSettings build on each other to reach more settings. Two analytics
 * tests also check preference counters, log lines and a post to a local HTTP server.
 */
package com.drarorio.wescoremote;

import static com.drarorio.wescoremote.HoodDevice.HOOD;
import static com.drarorio.wescoremote.HoodDevice.hood;
import static com.drarorio.wescoremote.HoodDevice.latestGatt;
import static com.drarorio.wescoremote.HoodDevice.open;
import static com.drarorio.wescoremote.HoodDevice.openMenu;
import static com.drarorio.wescoremote.HoodDevice.receiveCommand;
import static com.drarorio.wescoremote.HoodDevice.startPaired;
import static com.drarorio.wescoremote.HoodDevice.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorio.wescoremote.activities.AutoRunActivity;
import com.drarorio.wescoremote.activities.ConnectionActivity;
import com.drarorio.wescoremote.activities.FilterServiceActivity;
import com.drarorio.wescoremote.activities.ImprintActivity;
import com.drarorio.wescoremote.activities.MainActivity;
import com.drarorio.wescoremote.activities.MenuActivity;
import com.drarorio.wescoremote.activities.MoreSettingsActivity;
import com.drarorio.wescoremote.activities.SettingsActivity;
import com.drarorio.wescoremote.activities.SymbolsActivity;
import com.drarorio.wescoremote.utils.Analytics;
import com.drarorio.wescoremote.utils.App;
import com.drarorio.wescoremote.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    // Level 1, curve 2, 500 operating hours.
    private static final String LEVEL1 = status("01", '0', '0', '0', '0', "02", '0', 'F', "01F4");

    /**
     * Follows main, then menu, then the config row, and returns the settings instance that
     * HoodDevice.open hands back so callers can click inside it.
     */
    private static SettingsActivity openSettings(MainActivity main) {
        MenuActivity menu = openMenu(main);
        return open(menu, menu.findViewById(R.id.menuListItemConfig), SettingsActivity.class);
    }

    /**
     * Taps the more entry, which must show a dialog whose custom frame holds the code field as its
     * first child. It types the code and presses the positive button (button1); a wrong or empty
     * code is expected to start nothing.
     */
    private static void enterServiceCode(SettingsActivity settings, String code) {
        settings.findViewById(R.id.settings_more).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) content.getChildAt(0)).setText(code);
        dialog.findViewById(android.R.id.button1).performClick();
        // Drains the main looper so work queued by the button click has run before callers look
        // for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts the background to ColorDrawable, so only views with a plain colour background fit; any
     * other background throws ClassCastException.
     */
    private static int color(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each page tap must be checked right
     * after it, before the next tap queues another intent.
     */
    private static String browsed(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Checks which screen each menu row opens and which URL each page row opens. It also checks
     * that Back on the imprint closes only the imprint, while Close also finishes the menu.
     */
    @Test
    public void menuOpensEachScreenAndPageAndCloseInASubScreenClosesIt() {
        MainActivity main = HoodDevice.start(true).get();
        MenuActivity menu = openMenu(main);
        open(menu, menu.findViewById(R.id.menuListItemSymbols), SymbolsActivity.class);
        open(menu, menu.findViewById(R.id.menuListItemConfig), SettingsActivity.class);
        open(menu, menu.findViewById(R.id.menuListItemConnect), ConnectionActivity.class);
        open(menu, menu.findViewById(R.id.menuListItemFilter), FilterServiceActivity.class);
        // pages and urls are paired by index; both the service row and the repair row expect the
        // repair page.
        int[] pages = {R.id.menuListItemService, R.id.menuListItemRepair, R.id.menuListItemRegister,
                R.id.menuListItemManual};
        String[] urls = {"https://hood.example/repair", "https://hood.example/repair",
                "https://hood.example/register", "https://hood.example/manual"};
        for (int i = 0; i < pages.length; i++) {
            menu.findViewById(pages[i]).performClick();
            assertEquals(urls[i], browsed(menu));
        }

        // Back must finish the imprint. Its result code is handed to the menu through
        // receiveResult, and the menu must stay open on it.
        ImprintActivity imprint = open(menu, menu.findViewById(R.id.menuListItemImprint), ImprintActivity.class);
        imprint.findViewById(R.id.buttonBack).performClick();
        assertTrue(imprint.isFinishing());
        shadowOf(menu).receiveResult(new Intent(menu, ImprintActivity.class), shadowOf(imprint).getResultCode(), null);
        assertFalse(menu.isFinishing());

        // Close must set RESULT_OK, and the menu must finish when that result is delivered.
        imprint = open(menu, menu.findViewById(R.id.menuListItemImprint), ImprintActivity.class);
        imprint.findViewById(R.id.buttonClose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(imprint).getResultCode());
        shadowOf(menu).receiveResult(new Intent(menu, ImprintActivity.class), Activity.RESULT_OK, null);
        assertTrue(menu.isFinishing());
    }

    /**
     * Reads all 12 rows through the adapter and checks each title and icon against the matching
     * string resources.
     */
    @Test
    public void symbolsListTwelveTitlesWithTheirIcons() {
        MenuActivity menu = openMenu(HoodDevice.start(true).get());
        SymbolsActivity symbols = open(menu, menu.findViewById(R.id.menuListItemSymbols), SymbolsActivity.class);
        ListView list = (ListView) symbols.findViewById(R.id.listSymbols);
        assertEquals(12, list.getCount());
        View row = null;
        for (int i = 0; i < 12; i++) {
            // Each row after the first reuses the one before, as a scrolled list does.
            row = list.getAdapter().getView(i, row, list);
            // Adding i to symbols_title_01 and symbols_icon_01 assumes the twelve titles, and
            // likewise the twelve icon names, have consecutive resource ids in list order.
            assertEquals(symbols.getString(R.string.symbols_title_01 + i),
                    ((TextView) row.findViewById(R.id.symbols_list_item_title)).getText().toString());
            // Each icon string names a drawable. getIdentifier returns 0 for an unknown name,
            // which the next assert rejects before the ImageView's drawable is compared by the
            // resource it was created from.
            int icon = symbols.getResources().getIdentifier(symbols.getString(R.string.symbols_icon_01 + i),
                    "drawable", symbols.getPackageName());
            assertNotEquals(0, icon);
            assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.symbols_list_item_icon)).getDrawable())
                    .getCreatedFromResId());
        }
    }

    /**
     * The colour button toggles. The first tap gives White and stores "1" under UIColor, and the
     * second gives Black and stores "0".
     */
    @Test
    public void settingsColourIsSavedAndReThemesTheMainScreen() {
        ActivityController<MainActivity> controller = HoodDevice.start(true);
        MainActivity main = controller.get();
        SettingsActivity settings = openSettings(main);
        TextView colour = (TextView) settings.findViewById(R.id.buttonColor);
        colour.performClick();
        assertEquals("White", colour.getText().toString());
        assertEquals("1", new Preferences(main).load("UIColor"));
        // The main screen is paused and resumed, as when returning from settings, before its
        // background is checked for the white colour.
        controller.pause().resume();
        assertEquals(main.getColor(R.color.white), color(main, R.id.background));
        colour.performClick();
        assertEquals("Black", colour.getText().toString());
        assertEquals("0", new Preferences(main).load("UIColor"));
    }

    /**
     * Trailing and reset send their commands at once. The more entry starts MoreSettingsActivity
     * only for the service code from the string resource; "0000" and an empty code start nothing.
     */
    @Test
    public void pairedSettingsSendAndOpenMoreOnlyWithTheServiceCode() {
        MainActivity main = startPaired(HOOD, LEVEL1).get();
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.switch_trailing).performClick();
        assertEquals("1234CTRAIL", receiveCommand(hood()));
        settings.findViewById(R.id.buttonReset).performClick();
        assertEquals("1234CRESET", receiveCommand(hood()));

        enterServiceCode(settings, "0000");
        assertNull(shadowOf(settings).getNextStartedActivity());
        enterServiceCode(settings, "");
        assertNull(shadowOf(settings).getNextStartedActivity());
        // Takes the code from the string resource, so the test follows any change to it.
        enterServiceCode(settings, settings.getString(R.string.settings_service_code));
        assertEquals(MoreSettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        open(settings, settings.findViewById(R.id.settings_autorun), AutoRunActivity.class);
    }

    /**
     * Unpaired, the trailing switch is not clickable, and the more and auto run rows sit at alpha
     * 0.5. Tapping them opens no dialog and starts no screen.
     */
    @Test
    public void unpairedSettingsAreInertAndDimmed() {
        SettingsActivity settings = openSettings(HoodDevice.start(true).get());
        assertFalse(settings.findViewById(R.id.switch_trailing).isClickable());
        // A delta of 0f demands exactly 0.5.
        assertEquals(0.5f, settings.findViewById(R.id.settings_more_Layout).getAlpha(), 0f);
        assertEquals(0.5f, settings.findViewById(R.id.settings_autorun_Layout).getAlpha(), 0f);
        settings.findViewById(R.id.settings_more).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        settings.findViewById(R.id.settings_autorun).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    /**
     * Robolectric records started activities without launching them. So the intent recorded on
     * settings is built and set up here as a real MoreSettingsActivity, keeping whatever the
     * intent carries.
     */
    private static MoreSettingsActivity openMoreSettings(MainActivity main) {
        SettingsActivity settings = openSettings(main);
        enterServiceCode(settings, settings.getString(R.string.settings_service_code));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(MoreSettingsActivity.class, intent).setup().get();
    }

    /**
     * Opening the screen sends nothing, and for LEVEL1 the effect dimmer row is GONE and curve_2
     * is drawn in the primary colour. Each control then sends its own command, and picking curve 4
     * moves the highlight.
     */
    @Test
    public void moreSettingsSendOnlyUserChangesAndHighlightTheCurve() {
        MainActivity main = startPaired(HOOD, LEVEL1).get();
        MoreSettingsActivity more = openMoreSettings(main);
        // No GATT connection exists yet, so filling the screen from the status did not send
        // anything; every command below comes from a click.
        assertNull(latestGatt(hood()));
        assertEquals(View.GONE, more.findViewById(R.id.dim_effekt).getVisibility());
        int primary = more.getColor(R.color.primary);
        assertEquals(primary, color(more, R.id.curve_2));

        // switches and commands are paired by index, and every expected command carries the same
        // 1234 prefix.
        int[] switches = {R.id.switch_circulation, R.id.switch_effect, R.id.switch_dim, R.id.switch_lift,
                R.id.switch_rgb, R.id.switch_dim_effekt};
        String[] commands = {"CCIRC", "CEFFECT", "CDIM", "CLIFT", "CRGB", "CDIMEFFECT"};
        for (int i = 0; i < switches.length; i++) {
            more.findViewById(switches[i]).performClick();
            assertEquals("1234" + commands[i], receiveCommand(hood()));
        }
        more.findViewById(R.id.curve_4).performClick();
        assertEquals("1234CCURVE4", receiveCommand(hood()));
        assertEquals(primary, color(more, R.id.curve_4));
        // The previous curve falls back to lightGrey once curve_4 takes the primary colour.
        assertEquals(more.getColor(R.color.lightGrey), color(more, R.id.curve_2));
        more.findViewById(R.id.buttonResetAll).performClick();
        assertEquals("1234CRESETALL", receiveCommand(hood()));
    }

    /**
     * The hood address is stored before the main screen starts, and this test never advertises the
     * hood. A value is then written to the app on TX.
     */
    @Test
    public void pairedHoodNotFoundYetTakesRgbAndEffectTapsAndOpensMoreSettings() {
        new Preferences(RuntimeEnvironment.getApplication()).save("ConnectedDeviceAddress", HOOD);
        MainActivity main = HoodDevice.start(true).get();
        HoodDevice.writeToApp(hood(), HoodDevice.TX, "12342-----B---A");
        main.findViewById(R.id.imageViewRGB).performClick();
        View effect = main.findViewById(R.id.imageViewEffekt);
        // The effect control is driven by a DOWN then an UP touch rather than performClick.
        effect.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        effect.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Neither tap opened a connection, and the effect icon keeps full alpha 255.
        assertNull(latestGatt(hood()));
        assertEquals(255, ((ImageView) effect).getImageAlpha());
        assertEquals(View.GONE, openMoreSettings(main).findViewById(R.id.dim_effekt).getVisibility());
    }

    @Test
    public void moreSettingsShowTheEffectDimmerForA2018Hood() {
        // A status of just "01", shorter than LEVEL1, must make the effect dimmer row visible,
        // where LEVEL1 leaves it GONE.
        MainActivity main = startPaired(HOOD, "01").get();
        assertEquals(View.VISIBLE, openMoreSettings(main).findViewById(R.id.dim_effekt).getVisibility());
    }

    /**
     * More settings may clear the hood's broadcast listener when destroyed, but never one that the
     * main screen registered again in the meantime.
     */
    @Test
    public void leftMoreSettingsReleaseOnlyTheirOwnListener() {
        ActivityController<MainActivity> controller = startPaired(HOOD, LEVEL1);
        MainActivity main = controller.get();
        SettingsActivity settings = openSettings(main);
        enterServiceCode(settings, settings.getString(R.string.settings_service_code));
        ActivityController<MoreSettingsActivity> more = Robolectric.buildActivity(MoreSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        // Left by the system back key.
        more.pause().stop().destroy();
        // Nothing resumed the main screen after a back exit, so the listener slot must be empty.
        assertNull(App.hood.onBroadcastReceivedListener);

        // Close: the main screen is back in front before the closed screen is destroyed.
        enterServiceCode(settings, settings.getString(R.string.settings_service_code));
        more = Robolectric.buildActivity(MoreSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        more.get().findViewById(R.id.buttonClose).performClick();
        more.pause();
        // The main screen resumes and registers its listener before the closed screen is stopped
        // and destroyed. That later teardown must leave main's listener in place.
        controller.pause().resume();
        more.stop().destroy();
        assertSame(main.onBroadcastReceivedListener, App.hood.onBroadcastReceivedListener);
    }

    /**
     * The learning box sends LEARNSTART or LEARNSTOP according to the hood's reported state, not
     * by toggling a local flag.
     */
    @Test
    public void autoRunSendsItsSwitchAndLearningByTheHoodsState() {
        MainActivity main = startPaired(HOOD, LEVEL1).get();
        SettingsActivity settings = openSettings(main);
        AutoRunActivity autoRun = open(settings, settings.findViewById(R.id.settings_autorun), AutoRunActivity.class);
        assertNull(latestGatt(hood()));
        autoRun.findViewById(R.id.switch_autorun).performClick();
        assertEquals("1234CAUTORUN", receiveCommand(hood()));
        autoRun.findViewById(R.id.check_learning).performClick();
        assertEquals("1234CLEARNSTART", receiveCommand(hood()));

        // This status differs from LEVEL1 only in its second and third fields. After it arrives,
        // the learning box must show checked.
        HoodDevice.advertise(HOOD, "HOOD_PER", HoodDevice.SERVICE,
                status("01", '1', '8', '0', '0', "02", '0', 'F', "01F4"), -60);
        assertTrue(((CheckBox) autoRun.findViewById(R.id.check_learning)).isChecked());
        autoRun.findViewById(R.id.check_learning).performClick();
        assertEquals("1234CLEARNSTOP", receiveCommand(hood()));
    }

    @Test
    public void filterServiceShowsHoursAndSends() {
        MenuActivity menu = openMenu(startPaired(HOOD, LEVEL1).get());
        FilterServiceActivity filter = open(menu, menu.findViewById(R.id.menuListItemFilter), FilterServiceActivity.class);
        // LEVEL1's 500 operating hours are shown with an " h" suffix.
        assertEquals("500 h", ((TextView) filter.findViewById(R.id.filter_betriebsstunden)).getText().toString());
        filter.findViewById(R.id.filter_reset).performClick();
        // Filter commands carry the 1234 prefix but no leading C, unlike the settings commands.
        assertEquals("1234FILTERRESET", receiveCommand(hood()));
        filter.findViewById(R.id.filter_maintainence).performClick();
        assertEquals("1234FILTERMAINTAIN", receiveCommand(hood()));
        filter.findViewById(R.id.filter_more).performClick();
        assertEquals("https://hood.example/filterservice", browsed(filter));
    }

    /**
     * The first start stores accessCounter "1", and another start raises it to "2". CBIN keeps its
     * 36-character value across starts.
     */
    @Test
    public void analyticsCountsStartsKeepsItsIdAndLogsAFailedPost() throws Exception {
        MainActivity main = HoodDevice.start(true).get();
        Preferences prefs = new Preferences(main);
        String cbin = prefs.load("CBIN");
        assertEquals("1", prefs.load("accessCounter"));
        // A second start in the same test runs the start-up counting again against the same
        // preferences.
        HoodDevice.start(true);
        assertEquals("2", prefs.load("accessCounter"));
        assertEquals(cbin, prefs.load("CBIN"));
        assertEquals(36, cbin.length());

        // Waits up to about 30 seconds for a log line starting with "0 ".
        assertTrue(logged("0 "));

        String infos = Analytics.getInfosAboutDevice(main);
        assertTrue(infos.contains("APP Package Name: com.drarorio.wescoremote"));
        assertTrue(infos.contains("APP Version Name: 2.3"));
    }

    /**
     * Polls up to 300 times. Each round sleeps 100 ms of real time for background threads and
     * advances the main looper 100 ms for posted work. After the loop it checks once more, so a
     * timeout returns false rather than throwing.
     */
    private static boolean logged(String start) throws InterruptedException {
        for (int i = 0; i < 300 && ShadowLog.getLogs().stream().noneMatch(l -> l.msg.startsWith(start)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(start));
    }

    @Test
    public void analyticsPostsTheRecordToTheTrackingServer() throws Exception {
        MainActivity main = HoodDevice.start(true).get();
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port. The handler queues each request body and
        // answers 200 with a small JSON body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"ok\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // A phone without Bluetooth: the record names the machine instead of the adapter.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
            Analytics analytics = new Analytics(main);
            // The tracking server is not rebuilt: this one on loopback takes its place.
            ReflectionHelpers.setField(analytics, "trackingURL",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/collect/");
            analytics.track();
            // poll returns null after 10 seconds without a request, and the next line then fails
            // with a NullPointerException rather than an assertion message.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertTrue(post.contains("cbin=" + new Preferences(main).load("CBIN")));
            // Only one main screen started in this test, so the second count comes from this
            // Analytics instance.
            assertTrue(post.contains("counter=2"));
            assertTrue(post.contains("app_id=com.drarorio.wescoremote"));
            assertTrue(post.contains("version=2.3"));
            // With Bluetooth unsupported, the name is Build.MANUFACTURER and Build.MODEL joined by
            // a space, form-encoded as the body is.
            assertTrue(post.contains("name=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8")));
            assertTrue(logged("JSON: "));
            assertTrue(Analytics.getInfosAboutDevice(main).contains("APP Package Name: com.drarorio.wescoremote"));
        } finally {
            // Stopping with delay 0 frees the port even when an assertion above failed.
            server.stop(0);
        }
    }

    @Test
    public void symbolFontViewsUseTheFontFromAssets() {
        MainActivity main = HoodDevice.start(true).get();
        MenuActivity menu = openMenu(main);
        ImprintActivity imprint = open(menu, menu.findViewById(R.id.menuListItemImprint), ImprintActivity.class);
        for (TextView view : new TextView[] {(TextView) main.findViewById(R.id.buttonMenu),
                (TextView) imprint.findViewById(R.id.buttonBack)}) {
            // ShadowTypeface records the font description, whose family name is the asset path the
            // typeface was loaded from.
            assertEquals("fonts/themify.ttf",
                    ((ShadowTypeface) Shadow.extract(view.getTypeface())).getFontDescription().getFamilyName());
        }
    }
}
