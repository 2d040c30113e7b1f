package com.brivirel.iseira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import app.main.PrinterFragment;
import app.main.SettingsStore;

import jobhost.JobRunner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import usbprinter.UsbPrinter;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: settings, launch, and what the page and the system see. */
public final class TestHost {
    private TestHost() {
    }

    /** SettingsStore and BootReceiver keep state for the process; each test starts afresh. */
    public static void reset() throws Exception {
        // The singleton is cleared by reflection so that no store from an earlier test survives.
        Field instance = SettingsStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BootReceiver.alreadyStarted = false;
        JobRunner.reset();
        UsbPrinter.reset();
        // The doorbell resource is registered as 600 ms long with no preparation delay, which the
        // alarm tests rely on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.doorbell),
                new ShadowMediaPlayer.MediaInfo(600, 0));
    }

    /** Stores one setting as the settings screen would, before or after the launch. */
    public static void setting(String key, Object value) {
        // Every write also sets firstUse to false, so every test starts past first use.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.brivirel.iseira.settings", 0).edit()
                .putBoolean("com.brivirel.iseira.firstUse", false);
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Anything other than a Boolean is stored as its string, the way the text preferences
            // keep numbers.
            editor.putString(key, value.toString());
        }
        // commit rather than apply, so the value is written before the call returns.
        editor.commit();
    }

    /**
     * Leaves nothing of the test's activities pending for the next test: each unnamed Timer
     * (PrinterFragment.onResume starts one, which ends once its task has run; the operator
     * stand-in's HTTP server names its own) has ended, the background tasks end, and then what
     * they posted to the main looper runs.
     */
    public static void settle() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matching both the name and the class picks out java.util.Timer threads only. A named
            // thread is not waited on.
            if (thread.getName().startsWith("Timer-")
                    && thread.getClass().getName().equals("java.util.TimerThread")) {
                thread.join(10000);
                if (thread.isAlive()) {
                    throw new AssertionError("A timer's task has not run in 10 s");
                }
            }
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // getActiveCount counts only the tasks that are running now.
        if (!await(() -> tasks.getActiveCount() == 0, 10000)) {
            throw new AssertionError("A background task has not ended in 10 s");
        }
        // This comes last, so what the ended tasks posted also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<iSeiraMainActivity> launch() {
        return Robolectric.buildActivity(iSeiraMainActivity.class).setup();
    }

    public static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    /** The object the page calls as "RootFragment". */
    public static PrinterFragment page(Activity activity) {
        return (PrinterFragment) shadowOf(webView(activity)).getJavascriptInterface("RootFragment");
    }

    /** True while some thread runs the given method. */
    public static boolean running(Class<?> type, String method) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(type.getName()) && frame.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most the given milliseconds. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper idles before each check, so posted results count. The condition is
            // checked at least once, even when millis is 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }
}
