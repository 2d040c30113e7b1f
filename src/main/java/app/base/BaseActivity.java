package app.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.brivirel.incalib.R;

/**
 * Full-screen activity that hosts one fragment and its options menu, with a settings screen
 * edited over the settings S.
 */
public abstract class BaseActivity<S extends BasePreferences, F extends BaseFragment<?, ?>>
    extends AppCompatActivity
{
private static final int SETTINGS_REQUEST = 1;

protected S settings;
protected F fragment;
protected int appNameResId, layoutResId, containerResId, menuResId, preferencesResId;

/**
 * Sets the resource ids the activity is built from.
 */
protected abstract void setResourceIds();

/**
 * Applies the activity's theme through setThemeResource.
 */
protected abstract void applyTheme();

@NonNull
protected abstract F createFragment();

public abstract S getSettings();

public abstract WebClient createWebClient();

/**
 * Called after the settings screen returns and the settings were read again.
 */
protected abstract void onReload();

/**
 * Called once the settings are loaded, before the layout is inflated.
 */
protected void onInit(Bundle savedInstanceState)
{
}

protected void setThemeResource(int themeResId)
{
    setTheme(themeResId);
}

public boolean hasActionBar()
{
    return getSupportActionBar() != null;
}

/**
 * Enters full screen after the given delay in milliseconds.
 */
public void fixDisplayDelayed(int delay)
{
    // Posted on the decor view, the switch runs on the UI thread once the delay has passed.
    getWindow().getDecorView().postDelayed(new Runnable() {
        @Override
        public void run() {
            FullscreenHelper.enterImmersive(BaseActivity.this);
        }
    }, delay);
}

@SuppressWarnings("unchecked")
@Override
protected void onCreate(Bundle savedInstanceState)
{
    // The theme has to be set before super.onCreate and before any view is inflated; views created
    // earlier would keep the old theme.
    applyTheme();
    super.onCreate(savedInstanceState);
    // The resource ids are set first because getSettings, onInit, setContentView and the fragment
    // lookup all read them.
    setResourceIds();
    settings = getSettings();
    onInit(savedInstanceState);

    setContentView(layoutResId);
    // After a recreation the fragment manager restores the fragment, so a new one is added only
    // when none is found. commitNow attaches it at once, so imageResourceId is set before
    // setupToolbar reads it.
    fragment = (F) getSupportFragmentManager().findFragmentById(containerResId);
    if (fragment == null) {
        fragment = createFragment();
        getSupportFragmentManager().beginTransaction().add(containerResId, fragment).commitNow();
    }

    AppUtils.disablePermanentMenuKey(this);
    AppUtils.setupToolbar(this, fragment.imageResourceId);
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
    getMenuInflater().inflate(menuResId, menu);
    // The settings item uses the id Menu.FIRST, so no item in menuResId may use that id.
    menu.add(Menu.NONE, Menu.FIRST, Menu.CATEGORY_SECONDARY, R.string.settings);
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
    if (item.getItemId() == Menu.FIRST) {
        AppUtils.openSettings(this, SETTINGS_REQUEST, getString(appNameResId), settings.name, preferencesResId);
        return true;
    }
    return super.onOptionsItemSelected(item);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == SETTINGS_REQUEST) {
        // The settings are read again for every result code, including a cancelled screen.
        settings.loadValues();
        settings.validate();
        onReload();
    }
}

}
