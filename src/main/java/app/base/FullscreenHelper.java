package app.base;

import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

/**
 * Helper class to handle full screen mode.
 */
public abstract class FullscreenHelper
{
/**
 * Keep a reference to the runnable whether to re-enter full screen mode.
 */
private static Runnable hideRunnable = null;


/*
 * Keeps the screen on, dismisses the keyguard and enters fully immersive mode.
 */
public static void enterImmersive(final BaseActivity activity)
{
    // Mask and value carry the same four flags, so each is switched on and no other window flag
    // changes.
    activity.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Passing false hides the bars at once. The delayed runnable also calls this method, so every
    // shown period ends here.
    setImmersive(activity, false);
}

/**
 * Shows the bars for a while or hides them.
 *
 * @param activity The calling activity.
 * @param immersive True to show the bars and hide them again after a delay, false to hide them now.
 */
public static void setImmersive(final BaseActivity activity, boolean immersive)
{
    setImmersiveWithDelay(activity, immersive, 5000);
}


/**
 * Shows the bars and hides them again after the specified delay, or hides them now.
 */
public static void setImmersiveWithDelay(final BaseActivity activity, boolean immersive, int delay)
{
    View content = activity.getWindow().getDecorView();

    // One mask is picked per mode. It is applied at the end of the method whichever branch runs.
    final int desiredFlags = (immersive == false)
            ? View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;

    ActionBar actionBar = (activity.hasActionBar()) ? activity.getSupportActionBar() : null;

    if (immersive) {
        if (actionBar != null)
            actionBar.show();

        // The runnable is kept so that the next call can cancel a pending hide. Each call makes a
        // new one for its own activity.
        final Runnable pendingHide = hideRunnable;
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                enterImmersive(activity);
            }
        };

        Handler handler = content.getHandler();
        // A view that is not attached has no handler. Then no hide is scheduled and the bars stay
        // shown until another call.
        if (handler != null) {
            // Clearing a pending hide first means repeated calls restart the delay instead of
            // stacking hides.
            handler.removeCallbacks(pendingHide);
            // Wait a little bit before hiding the bars again.
            handler.postDelayed(hideRunnable, delay);
        }
    }
    else {
        if (actionBar != null)
            actionBar.hide();
    }

    content.setSystemUiVisibility(desiredFlags);
}

}
