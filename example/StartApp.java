/*
 * The start. Robolectric stands in for the Android device: this example does the host's part only.
 * It starts the operator's server stand-in, attaches the USB printer stand-in, points the app's
 * server setting at the stand-in (as the settings screen would), launches iSeiraMainActivity and
 * prints what the app shows.
 *
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.brivirel.iseira.R;
import com.brivirel.iseira.iSeiraMainActivity;

import operator.OperatorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import usbprinter.UsbPrinter;

/**
 * Runs under Robolectric, so the activity, its web view and its menu live in a simulated Android
 * environment on the host JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // server.address() below gives the value stored as the app's server setting, and stop() at
        // the end closes the server.
        OperatorServer server = new OperatorServer(0, "OK:1");
        // Gives Robolectric's media player shadow a 600 ms duration and no preparation delay for
        // the doorbell resource URI, so it has media info if the app plays that sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.doorbell), new ShadowMediaPlayer.MediaInfo(600, 0));
        UsbPrinter.reset();
        UsbPrinter.attach(app, UsbPrinter.VENDOR_ID, "CT-S310II", "");
        // commit writes synchronously, so the activity reads these values when it is created. The
        // first-use flag is stored as false because BasePreferences.initialize writes the defaults
        // only while its first-use key reads true.
        app.getSharedPreferences("com.brivirel.iseira.settings", 0).edit()
                .putBoolean("com.brivirel.iseira.firstUse", false)
                .putString("server", server.address()).commit();

        // setup() runs the lifecycle from create to resume. BaseActivity.onCreate adds the
        // fragment with commitNow, so its web view already exists and has been given the index
        // URL.
        iSeiraMainActivity activity = Robolectric.buildActivity(iSeiraMainActivity.class).setup().get();

        WebView webView = activity.findViewById(R.id.webView1);
        // Robolectric's WebView loads nothing; its shadow only records the URL passed to loadUrl
        // in BaseFragment.reload, so the page is fetched below over a plain URL connection
        // instead.
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("Title:      " + activity.getSupportActionBar().getTitle());
        System.out.println("Page URL:   " + url);
        try (InputStream page = new URL(url).openStream()) {
            System.out.println("Page:       " + new String(page.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
        // BaseFragment.setupView registers the fragment under its fragmentTag, so this prints the
        // class of the object that the page can call.
        System.out.println("Interface:  RootFragment -> "
                + shadowOf(webView).getJavascriptInterface("RootFragment").getClass().getName());
        // A MenuBuilder gives a real menu to fill without the action bar. onPreparePanel then lets
        // the menu be prepared, which may hide items, before only the visible ones are listed.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.append(items.length() > 0 ? ", " : "").append(item.getTitle());
            }
        }
        System.out.println("Menu:       " + items);
        server.stop();
    }
}
