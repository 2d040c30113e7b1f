package app.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * Settings kept in one named SharedPreferences file, with their keys and defaults read from
 * resources.
 */
public abstract class BasePreferences
{
protected final SharedPreferences preferences;
protected final Resources resources;
final String name;
private final Context context;
private String firstUseKey;

public BasePreferences(Context context, String name)
{
    this.context = context;
    this.name = name;
    preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    resources = context.getResources();
}

public Context getContext()
{
    return context;
}

/**
 * Sets the key that marks whether the defaults were written already.
 */
public void setFirstUseKey(String key)
{
    firstUseKey = key;
}

/**
 * Reads the keys, writes the defaults on first use, then loads and validates the values.
 */
public void initialize(Context context)
{
    // setFirstUseKey and loadKeys must run before the flag is read.
    loadKeys();
    // A file without the flag counts as first use, so the defaults are written then.
    if (preferences.getBoolean(firstUseKey, true)) {
        SharedPreferences.Editor editor = preferences.edit();
        writeDefaults(editor);
        editor.putBoolean(firstUseKey, false);
        // commit writes synchronously, so loadValues sees the defaults.
        editor.commit();
    }
    loadValues();
    validate();
}

protected abstract void loadKeys();

protected abstract void writeDefaults(SharedPreferences.Editor editor);

public abstract void loadValues();

protected abstract void validate();

}
