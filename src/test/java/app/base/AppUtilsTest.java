/*
 * Checks two AppUtils helpers under Robolectric: hexToBytes, which turns each pair of hex digits
 * into one byte, and playClickSound, whose player is followed through its states with
 * Robolectric's media player shadow.
 */
package app.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void hexToBytesReadsPairsAndRejectsTooShortInput() {
        // Digits of either case are read, so "1f" gives 0x1F and "AB" gives 0xAB.
        assertArrayEquals(new byte[] {0x1F, (byte) 0xAB, 0x00}, AppUtils.hexToBytes("1fAB00"));
        // An odd length drops the last character.
        assertArrayEquals(new byte[] {(byte) 0xAB}, AppUtils.hexToBytes("abc"));
        // One character makes no pair, so the result is null rather than an empty array, the same
        // as for null input.
        assertNull(AppUtils.hexToBytes("a"));
        assertNull(AppUtils.hexToBytes(null));
    }

    @Test
    public void theClickSoundPlaysAndIsReleasedAtItsEnd() {
        Context app = RuntimeEnvironment.getApplication();
        // The click resource is given a 100 ms duration, which is how far the looper is advanced
        // below; the create listener captures the shadow of the player that AppUtils makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + Sounds.clickSound), new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        AppUtils.playClickSound(app);
        assertEquals(State.STARTED, players.get(0).getState());
        // Advancing 100 ms reaches the end of playback, and END is the state that a released
        // MediaPlayer enters.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(State.END, players.get(0).getState());
    }
}
