/*
 * Turns the result of a permission request into a map from each permission name to whether it was
 * granted. parseResult reads the names and grant codes from two extras and turns each code into a
 * Boolean. It then pairs the names and Booleans by position. The Companion holds no state.
 */
package contract;

import collections.Arrays;
import collections.Collections;
import collections.Maps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import jvm.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class RequestMultiplePermissionsContract extends ActivityResultContract {
    /**
     * Companion singleton built through the marker constructor; it has no members.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // Any result other than RESULT_OK yields an empty map, as does a missing intent or missing
        // extras.
        if (resultCode != Activity.RESULT_OK) {
            return Maps.emptyMap();
        }
        if (intent == null) {
            return Maps.emptyMap();
        }
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return Maps.emptyMap();
        }
        // Holds one Boolean per grant code, in the same order as the codes.
        Collection granted = new ArrayList(grantResults.length);
        for (int grantResult : grantResults) {
            Boolean isGranted;
            // Only PERMISSION_GRANTED counts as granted; every other value maps to false.
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                isGranted = Boolean.TRUE;
            } else {
                isGranted = Boolean.FALSE;
            }
            granted.add(isGranted);
        }
        // For example, names CAMERA and RECORD_AUDIO with codes 0 and -1 give CAMERA true and
        // RECORD_AUDIO false.
        return Maps.toMap(Collections.zip(Arrays.asList(permissions), granted));
    }
}
