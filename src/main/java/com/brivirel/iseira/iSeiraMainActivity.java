/*
 * Main screen that hosts a PrinterFragment and builds the index and action URLs from SettingsStore
 * values. It registers itself in SettingsStore so AlarmService can reach it. Both onInit and
 * onReload rebuild the URLs and turn BootReceiver on or off from startOnBoot; onReload also
 * reloads the fragment. Unless exit() was called, onDestroy sends a KILLED broadcast, and
 * onNewIntent wakes the device, goes immersive and reloads.
 */
package com.brivirel.iseira;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.base.FullscreenHelper;
import app.base.WebClient;
import app.base.WebUrlProvider;
import app.main.PrinterFragment;
import app.main.SettingsStore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;

public class iSeiraMainActivity extends BaseActivity<SettingsStore, PrinterFragment>
    implements WebUrlProvider {
    private String indexUrl = null;
    private String actionUrl = null;
    private Resources resources = null;
    private String token = null;
    /**
     * Set by exit() and cleared on init and on each new intent; onDestroy reads it to decide
     * whether to broadcast KILLED.
     */
    private boolean exiting = false;

    private void buildUrls() {
        String addr = "http" +
                (settings.secure ? "s" : "") +
                "://" + settings.serverAddress +
                "/seira" + settings.position + "/";
        indexUrl = addr + "index.htm?role=" +
                Integer.valueOf(settings.role).toString();
        actionUrl = addr + "action.php?fx=27";
    }

    /**
     * The boot receiver is switched on or off by startOnBoot; DONT_KILL_APP keeps the process
     * alive through the change.
     */
    private void updateBootReceiver(final Context context) {
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(
                new ComponentName(context, BootReceiver.class),
                settings.startOnBoot ?
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Static so that AlarmService can open the activity from a service context, which is why
     * NEW_TASK is needed.
     */
    static void start(final Context context) {
        Intent i = new Intent(context, iSeiraMainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @NonNull
    @Override
    protected PrinterFragment createFragment() {
        return PrinterFragment.newInstance();
    }

    @Override
    public SettingsStore getSettings() {
        return SettingsStore.getInstance(this);
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void exit() {
        exiting = true;
        finish();
    }

    public void restartService() {
        fragment.restart();
    }

    /**
     * Passes the flag to the fragment's reconnect; AlarmService calls this with true after a
     * failed status read.
     */
    public void setAlarmEnabled(boolean enabled) {
        fragment.startReconnect(enabled);
    }

    @Override
    public String getIndexUrl() {
        return indexUrl;
    }

    // Overrides.

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        exiting = false;
        // This registration is what lets AlarmService find the activity and fetch status;
        // onDestroy clears it.
        settings.setActivity(this);

        resources = getResources();
        token = AppUtils.getDeviceSerial(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Until this runs, getIndexUrl and getActionUrl return null.
        buildUrls();
        updateBootReceiver(this);
    }

    @Override
    protected void setResourceIds() {
        appNameResId = R.string.app_short_name;
        layoutResId = R.layout.activity_seira;
        containerResId = R.id.fragment_container;
        menuResId = R.menu.seira_main;
        preferencesResId = R.xml.settings;
    }

    @Override
    protected void applyTheme() {
        setThemeResource(R.style.AppSeiraTheme);
    }

    @Override
    public WebClient createWebClient() {
        return new WebClient(this);
    }

    @Override
    protected void onReload() {
        updateBootReceiver(this);
        buildUrls();
        fragment.reload();
    }

    @Override
    protected void onDestroy() {
        settings.setActivity(null);
        // A destroy that exit() did not request is announced with the KILLED broadcast.
        if(! exiting) {
            Intent intent = new Intent();
            intent.setAction("com.brivirel.KILLED");
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // A relaunch clears any earlier exit request before the fragment reloads.
        exiting = false;
        AppUtils.wakeUpDevice(this);
        FullscreenHelper.enterImmersive(this);
        fragment.reload();
    }
}
