/*
 * Wraps the result of a started activity without inspecting it: parseResult packs the result code
 * and the intent, which may be null, into an ActivityResult. The Companion carries no state.
 */
package contract;

import android.content.Intent;

import result.ActivityResult;

import jvm.DefaultConstructorMarker;

public final class StartActivityForResultContract extends ActivityResultContract {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }
}
