/*
 * Robolectric tests of the sleep alarm and the boot path, run against a local OperatorServer on a
 * free port whose address is stored as the "server" setting. Each test starts from
 * TestHost.reset(), and every MediaPlayer the app creates is recorded so that played() can list
 * the sound resources in creation order. The tests play the system's part by hand: fire() delivers
 * an alarm and then runs the job work it enqueued, and boot() sends BOOT_COMPLETED to each
 * resolved receiver. Assertions read the server's poll count, the sounds played, whether the
 * activity is finishing and which alarms remain scheduled.
 */
package com.brivirel.iseira;

import static com.brivirel.iseira.TestHost.await;
import static com.brivirel.iseira.TestHost.launch;
import static com.brivirel.iseira.TestHost.page;
import static com.brivirel.iseira.TestHost.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import app.main.ReconnectTask;
import app.main.SettingsStore;

import jobhost.JobRunner;
import operator.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmBootTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener registered in setUp, one entry per player in creation order,
     * so played() reports sounds in the order they started.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private OperatorServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // The listener is set after reset(), which registers the doorbell sound with a 600 ms
        // duration so that its players can reach completion.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Port 0 takes a free port; "OK:1" is the status line each poll gets unless a test changes
        // it with setStatus.
        server = new OperatorServer(0, "OK:1");
        setting("server", server.address());
        setting("position", "2");
    }

    @After
    public void tearDown() throws Exception {
        // Runs before the server stops, so timers and background tasks still running from the test
        // end and their posted work runs while the server still answers.
        TestHost.settle();
        server.stop();
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Integer> played() {
        List<Integer> sounds = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            sounds.add(player.getSourceResId());
        }
        return sounds;
    }

    /** The host's part, as the system delivers it: BOOT_COMPLETED to the enabled receivers. */
    private void boot() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Only receivers the package manager resolves for BOOT_COMPLETED get the broadcast, so a
        // receiver disabled by the boot setting receives nothing.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            // Each receiver gets its own explicit copy of the intent, addressed by class name.
            app.sendBroadcast(new Intent(boot).setClassName(app, receiver.activityInfo.name));
        }
        // Drains the main looper so every onReceive has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: the alarm goes off, the broadcast is delivered and the job runs. */
    private void fire(ScheduledAlarm alarm) throws Exception {
        alarmManager().fireAlarm(alarm);
        // The first drain lets the alarm's broadcast reach its receiver, which enqueues the job
        // work that runAll then performs.
        shadowOf(Looper.getMainLooper()).idle();
        JobRunner.runAll();
        // The second drain runs what the job work posted to the main thread, such as finishing the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okZeroCancelsTheAlarmSchedulesTheWakeupAndRestarts() throws Exception {
        // "OK:0" is the status line that leads to the cancel, wakeup and restart this test checks;
        // the other tests keep "OK:1".
        server.setStatus("OK:0");
        iSeiraMainActivity activity = launch().get();
        SettingsStore settings = SettingsStore.getInstance(activity);
        page(activity).sleep();
        // At this point the repeating alarm set by sleep() is the only one scheduled.
        ScheduledAlarm sleepAlarm = alarmManager().peekNextScheduledAlarm();

        fire(sleepAlarm);

        assertEquals(1, server.polls());
        assertEquals(List.of(R.raw.doorbell), played());
        assertTrue(activity.isFinishing());
        // Left: the markWakeup broadcast and the relaunch of the activity.
        List<ScheduledAlarm> left = alarmManager().getScheduledAlarms();
        // The sleep alarm is gone; one remaining alarm is a broadcast and the other relaunches the
        // activity, so the broadcast one is taken as the wakeup.
        assertEquals(2, left.size());
        assertFalse(left.contains(sleepAlarm));
        ScheduledAlarm wakeup = null;
        for (ScheduledAlarm alarm : left) {
            if (shadowOf(alarm.operation).isBroadcast()) {
                wakeup = alarm;
            }
        }
        assertTrue(shadowOf(wakeup.operation).getSavedIntent().getBooleanExtra("markWakeup", false));
        // The alarm-set flag stays on until the wakeup alarm is delivered, and delivering it
        // clears the flag.
        assertTrue(settings.isAlarmSet());
        fire(wakeup);
        assertFalse(settings.isAlarmSet());
    }

    @Test
    public void anyOtherAnswerLeavesTheAlarm() throws Exception {
        iSeiraMainActivity activity = launch().get();
        page(activity).sleep();

        fire(alarmManager().peekNextScheduledAlarm());

        assertEquals(1, server.polls());
        assertFalse(activity.isFinishing());
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        // The default sleep() interval is 120000 ms, so the untouched alarm still repeats every
        // two minutes.
        assertEquals(120000, alarmManager().peekNextScheduledAlarm().interval);
    }

    @Test
    public void anUnreachableServerAsksForAReconnectThatPollsAgain() throws Exception {
        // Stopped before launch, so the poll made when the alarm fires cannot connect.
        server.stop();
        iSeiraMainActivity activity = launch().get();
        page(activity).sleep();

        fire(alarmManager().peekNextScheduledAlarm());

        // The reconnect task is running: the reconnect button is busy. Cut short once its
        // background work has started, it enqueues the alarm work.
        assertFalse(activity.findViewById(R.id.button1).isEnabled());
        // await drains the main looper between checks; this becomes true once some thread's stack
        // shows ReconnectTask.doInBackground.
        assertTrue(await(() -> TestHost.running(ReconnectTask.class, "doInBackground"), 3000));
        page(activity).stopReconnectTask();
        // After the task is stopped, AlarmService work is pending again, which is how the next
        // poll is asked for.
        assertTrue(await(() -> JobRunner.pending().contains(AlarmService.class.getName()), 3000));
    }

    @Test
    public void withNoActivityTheAlarmStartsOne() throws Exception {
        // An explicit broadcast to AlarmReceiver with no activity launched.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // No drain follows runAll here, so the doorbell player is still running when the next
        // assertions read its state.
        JobRunner.runAll();

        assertEquals(List.of(R.raw.doorbell), played());
        // The sound plays on after the job, and its player is released at its end.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // 600 ms matches the doorbell duration registered in reset(), so playback completes and
        // its player ends up released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(iSeiraMainActivity.class.getName(), started.getComponent().getClassName());
        // With no activity the alarm starts one and plays the sound, but it never polls the
        // server.
        assertEquals(0, server.polls());
    }

    @Test
    public void bootStartsTheAppOnlyWhileTheBootSettingIsOn() throws Exception {
        setting("boot", false);
        // A launch and destroy with boot off leaves BootReceiver disabled, so the boot below
        // reaches no receiver and enqueues nothing.
        launch().destroy();
        boot();
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(JobRunner.pending().isEmpty());

        setting("boot", true);
        // Clears the cached SettingsStore and BootReceiver.alreadyStarted, so the next launch
        // reads boot=true and the receiver may start again.
        TestHost.reset();
        launch().destroy();
        boot();
        // The second boot finds alreadyStarted set, so only one toast is shown and only one job is
        // enqueued.
        boot();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.boot_msg), ShadowToast.getTextOfLatestToast());

        // Clears earlier activity starts so that getNextStartedActivity below returns only the one
        // started by the job.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals(1, JobRunner.runAll());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(iSeiraMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.booting_msg), ShadowToast.getTextOfLatestToast());
    }
}
