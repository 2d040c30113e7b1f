/*
 * Robolectric tests of the main activity: the page it loads, the settings round trip, the Wi-Fi
 * reconnect item, full-screen timing, the sleep alarm, keep-alive reloads and the KILLED
 * broadcast. Each test starts from TestHost.reset(), launches through TestHost.launch() and
 * reaches the page object through the WebView's "RootFragment" interface. tearDown runs
 * TestHost.settle(), which waits for timers and background tasks and then drains the main looper,
 * so no test leaves work running into the next one. preparedMenu builds a fresh menu on each call,
 * so item visibility reflects the current settings and task state.
 */
package com.brivirel.iseira;

import static com.brivirel.iseira.TestHost.await;
import static com.brivirel.iseira.TestHost.launch;
import static com.brivirel.iseira.TestHost.page;
import static com.brivirel.iseira.TestHost.setting;
import static com.brivirel.iseira.TestHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;

import app.base.FullscreenHelper;
import app.main.PrinterFragment;
import app.main.SettingsStore;

import com.brivirel.incalib.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.settle();
    }

    private static Menu preparedMenu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Preparing the panel after creating the menu applies the activity's per-state visibility
        // rules, as a real options panel would before it is shown.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void startShowsTheIndexPageWithThePageInterface() {
        iSeiraMainActivity activity = launch().get();

        // With no settings stored, the page comes from http on localhost:8080 with role 1.
        assertEquals("http://localhost:8080/seira1/index.htm?role=1",
                shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(page(activity) instanceof PrinterFragment);
        assertEquals(R.style.AppSeiraTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals("iSeira 3.93", activity.getSupportActionBar().getTitle().toString());
        // Full screen shortly after the start: the action bar is hidden.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void settingsScreenEditsTheSettingsAndTheReturnReloadsThePage() {
        iSeiraMainActivity activity = launch().get();
        // Menu.FIRST is the item that opens the settings screen for a result.
        assertTrue(shadowOf(activity).clickMenuItem(Menu.FIRST));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        PreferenceActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The screen holds seven preferences; the six below are set as a user would set them.
        assertEquals(7, screen.getPreferenceScreen().getPreferenceCount());
        ((CheckBoxPreference) screen.findPreference("secure")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("boot")).setChecked(false);
        ((EditTextPreference) screen.findPreference("server")).setText("localhost:9000");
        ((EditTextPreference) screen.findPreference("role")).setText("4");
        ((EditTextPreference) screen.findPreference("position")).setText("0");
        ((EditTextPreference) screen.findPreference("netDelay")).setText("2");
        // RESULT_CANCELED is enough: the return itself triggers the reload with the new settings.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);

        // Position is clamped to 1 and the network delay to 5, and both are written back.
        assertEquals("https://localhost:9000/seira1/index.htm?role=4",
                shadowOf(webView(activity)).getLastLoadedUrl());
        SharedPreferences stored = app.getSharedPreferences("com.brivirel.iseira.settings", 0);
        assertEquals("1", stored.getString("position", null));
        assertEquals("5", stored.getString("netDelay", null));
        // Unchecking boot disables BootReceiver as a component, so BOOT_COMPLETED no longer
        // resolves to it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
    }

    @Test
    public void wifiReconnectIsOfferedWithANetworkNameAndRejoinsThatNetwork() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration printerNetwork = new WifiConfiguration();
        // The SSID is quoted as WifiConfiguration stores it; the setting below, padded with spaces
        // and unquoted, still leads to this network's id.
        printerNetwork.SSID = "\"Printer\"";
        int networkId = wifi.addNetwork(printerNetwork);

        iSeiraMainActivity activity = launch().get();
        assertFalse(preparedMenu(activity).findItem(R.id.menuitem_c_one_wifi).isVisible());

        setting("network", " Printer ");
        // The store caches values, so it must reload to see the new network setting before the
        // menu is prepared.
        SettingsStore.getInstance(activity).loadValues();
        assertTrue(preparedMenu(activity).findItem(R.id.menuitem_c_one_wifi).isVisible());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuitem_c_one_wifi));
        // While the task runs the item is hidden and the reconnect button is busy.
        assertFalse(preparedMenu(activity).findItem(R.id.menuitem_c_one_wifi).isVisible());
        assertFalse(activity.findViewById(R.id.button1).isEnabled());
        // The network is enabled off the main thread; await polls for up to 3 s while draining the
        // looper.
        assertTrue(await(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 3000));
        assertEquals(networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // Ends the task so settle() in tearDown does not wait on it.
        page(activity).stopReconnectTask();
    }

    @Test
    public void theReconnectWaitsForWifiInTheBackground() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        // With Wi-Fi off and not modifiable, the reconnect waits without end, which keeps
        // reconnectWifi on a stack long enough to see.
        shadowOf(wifi).setWifiModifiable(false);
        setting("network", "Printer");
        PrinterFragment page = page(launch().get());

        page.startReconnectTask();
        // Wi-Fi does not come on. The main looper is left alone: the wait must not need it.
        boolean waitingInBackground = false;
        // At most 60 tries of 50 ms, about 3 s, with plain sleeps and no looper drain, so a wait
        // that needed the main looper would never appear.
        for (int tries = 0; !waitingInBackground && tries < 60; tries++) {
            Thread.sleep(50);
            waitingInBackground = TestHost.running(PrinterFragment.class, "reconnectWifi");
        }
        // Stopped before the assertion so that a failure still leaves no task running for
        // settle().
        page.stopReconnectTask();
        assertTrue(waitingInBackground);
    }

    @Test
    public void shownBarsHideAgainOnTheActivityThatShowedThem() throws Exception {
        iSeiraMainActivity first = launch().get();
        FullscreenHelper.setImmersive(first, true);
        // A second launch while the first is in immersive mode; the check below must act on the
        // second activity only.
        iSeiraMainActivity second = launch().get();
        // The delayed display fixes of both launches are done.
        TestHost.settle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));

        FullscreenHelper.setImmersive(second, true);
        // After setImmersive the bars show for 5 s: at 4900 ms they are still up, and after 100 ms
        // more they are hidden again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4900));
        assertTrue(second.getSupportActionBar().isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertFalse(second.getSupportActionBar().isShowing());
    }

    @Test
    public void sleepSetsTheRepeatingAlarmOnceAndRestartRelaunchesLater() {
        iSeiraMainActivity activity = launch().get();

        // The sleep item sets one repeating alarm at the default 120000 ms, sets the alarm flag
        // and moves the task to the back.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuitem_c_one_sleep));
        assertEquals(1, alarms().size());
        assertEquals(120000, alarms().get(0).interval);
        assertTrue(SettingsStore.getInstance(activity).isAlarmSet());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // A second sleep while the alarm is set changes nothing.
        page(activity).sleep(30);
        assertEquals(120000, alarms().get(0).interval);

        // Restart adds a second alarm that relaunches the activity, and the activity finishes.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuitem_c_one_restart));
        assertEquals(2, alarms().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sleepSecondsBelowTheMinimumTakeTheDefault() {
        iSeiraMainActivity activity = launch().get();
        SettingsStore settings = SettingsStore.getInstance(activity);

        // 5 s is under the minimum, so the default 120000 ms is used instead.
        page(activity).sleep(5);
        assertEquals(120000, alarms().get(0).interval);
        // Clears the flag; otherwise the next sleep would change nothing, as the test above shows.
        settings.setAlarmSet(false);
        page(activity).sleep(30);
        // 30 s is accepted and becomes 30000 ms.
        assertEquals(30000, alarms().get(0).interval);
    }

    @Test
    public void keepAliveRefreshesThePageAfterSilence() throws Exception {
        iSeiraMainActivity activity = launch().get();
        PrinterFragment page = page(activity);
        // Hides the action bar now instead of waiting for the delayed fix.
        page.fixDisplay();
        assertFalse(activity.getSupportActionBar().isShowing());

        page.keepAlive();
        page.startKeepAliveTask();
        // Activity that comes after more than a second of none still counts.
        Thread.sleep(1500);
        page.keepAlive();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Activity after 1.5 s of silence reset the count, so no reload has happened.
        assertEquals(0, shadowOf(webView(activity)).getReloadInvocations());
        // The default interval of 5 seconds refreshes after 10 seconds of silence.
        assertTrue(await(() -> shadowOf(webView(activity)).getReloadInvocations() == 1, 12000));
        page.stopKeepAliveTask();
    }

    @Test
    public void onlyAnUnplannedDestroyIsAnnounced() {
        ActivityController<iSeiraMainActivity> first = launch();
        // A destroy with no exit() first is unplanned, so one KILLED broadcast is sent.
        first.destroy();
        assertEquals(1, killedBroadcasts());

        ActivityController<iSeiraMainActivity> second = launch();
        second.get().exit();
        // exit() marks the destroy as planned, so no broadcast is added.
        second.destroy();
        assertEquals(1, killedBroadcasts());

        ActivityController<iSeiraMainActivity> third = launch();
        third.get().exit();
        // A new intent after exit() undoes the plan, so this destroy is announced and the count
        // reaches 2.
        third.newIntent(new Intent(app, iSeiraMainActivity.class));
        third.destroy();
        assertEquals(2, killedBroadcasts());
    }

    private int killedBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.brivirel.KILLED".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
