/*
 * Drives the main activity under Robolectric on the host: each test starts it, presses its preset
 * and toggle buttons, and reads back the header, the countdown display, saved preferences, the
 * vibrator, the media players and posted notifications. The countdown runs on the activity's own
 * ticker thread, so tests wait for a tick through tick, which sleeps in real time while letting
 * the main looper run what that thread queued. Exposed fields such as currentTime, t, mp and
 * selectSound are read or set directly, to jump to zero or check that a ticker ended.
 */
package com.minovel.playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void registerSounds() {
        // The host plays no files: it needs to be told of each sound that MediaPlayer.create opens.
        for (int id : new int[] {R.raw.whoosh, R.raw.select}) {
            // Each sound is given a 500 ms length and no preparation delay, keyed by the resource
            // URI built from the package name and the raw id.
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://com.minovel.playground/" + id),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    private static MainActivity launch() {
        // setup runs create, start and resume and makes the activity visible, so its views and
        // ticker are live when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits, in real time as the ticker sleeps, until the next tick has shown the count. */
    private static void tick(MainActivity activity) throws InterruptedException {
        // A one-slot array, since the anonymous watcher can only capture effectively final locals;
        // afterTextChanged bumps it on every change to the display.
        final int[] shown = {0};
        TextView timeDisp = activity.findViewById(R.id.timeDisp);
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { shown[0]++; }
        };
        timeDisp.addTextChangedListener(watcher);
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms and idles the main looper so updates queued there are run; stops at
        // the first change or after five seconds.
        while (shown[0] == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removing the watcher means a later call counts only its own tick.
        timeDisp.removeTextChangedListener(watcher);
        assertTrue("a tick within five seconds", shown[0] > 0);
    }

    @Test
    public void startShowsTheScreenAndCountsDown() throws InterruptedException {
        MainActivity activity = launch();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(activity.getString(R.string.time1text), text(activity, R.id.header));
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // assertSame: the display must hold the very Typeface object the activity keeps, not just
        // an equal one.
        assertSame(activity.fontGTA, ((TextView) activity.findViewById(R.id.timeDisp)).getTypeface());
        tick(activity);
        // 47:59 is 2879 split as 47 × 60 + 59, one below the 2880 that the 24 preset sets in the
        // next test.
        assertEquals("47:59", text(activity, R.id.timeDisp));
    }

    @Test
    public void presetsRestartTheCountAndSignalOnlyWithSound() throws InterruptedException {
        MainActivity activity = launch();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        activity.findViewById(R.id.button12).performClick();
        assertEquals(activity.getString(R.string.time2text), text(activity, R.id.header));
        assertTrue(activity.selectSound.isPlaying());
        // With sound on, the press both plays the select sound and vibrates for 50 ms.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        tick(activity);
        // 23:59 is 1439, one below 24 × 60.
        assertEquals("23:59", text(activity, R.id.timeDisp));
        activity.findViewById(R.id.button24).performClick();
        assertEquals(activity.getString(R.string.time1text), text(activity, R.id.header));
        assertEquals(2880, activity.currentTime);
        activity.findViewById(R.id.button6).performClick();
        assertEquals(activity.getString(R.string.time3text), text(activity, R.id.header));
        assertEquals(720, activity.currentTime);

        MainActivity silent = launch();
        silent.findViewById(R.id.soundToggleButton).performClick();
        // Clears the vibration left by the first activity's presses, so the check below sees only
        // this press.
        vibrator.cancel();
        silent.findViewById(R.id.button6).performClick();
        assertFalse(silent.selectSound.isPlaying());
        // With the sound toggle off, a preset press neither plays the select sound nor vibrates.
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aRotationKeepsTheCountPresetAndAlertFlagAndStopsTheOldTicker() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = controller.get();
        old.findViewById(R.id.button12).performClick();
        tick(old);
        MainActivity rotated = controller.recreate().get();
        // recreate destroyed the old instance; its ticker thread must end within three seconds
        // rather than keep counting beside the new one.
        old.t.join(3000);
        assertFalse(old.t.isAlive());
        assertEquals(rotated.getString(R.string.time2text), text(rotated, R.id.header));
        tick(rotated);
        // Only the prefix is checked because more than one tick may pass around the recreate and
        // join, so 23:59 or 23:58 both pass.
        assertTrue(text(rotated, R.id.timeDisp).startsWith("23:5"));

        // An alert already given is not given again after a rotation.
        rotated.currentTime = 0;
        tick(rotated);
        assertTrue(rotated.mp.isPlaying());
        MainActivity again = controller.recreate().get();
        tick(again);
        // The new instance's tick at zero stays silent yet keeps the header, so the rotation
        // carried over that the alert was already given.
        assertFalse(again.mp.isPlaying());
        assertEquals("12 hours have passed.", text(again, R.id.header));
    }

    @Test
    public void soundAndNotesTogglesAreSavedAndShownAtTheNextStart() {
        MainActivity first = launch();
        ToggleButton sound = first.findViewById(R.id.soundToggleButton);
        ToggleButton notes = first.findViewById(R.id.notesToggleButton);
        assertTrue(sound.isChecked());
        assertTrue(notes.isChecked());
        sound.performClick();
        notes.performClick();
        SharedPreferences prefs = first.getSharedPreferences("GTAOPrefs", Context.MODE_PRIVATE);
        // getBoolean defaults to true here, so false proves each press stored its value.
        assertFalse(prefs.getBoolean("SOUND", true));
        assertFalse(prefs.getBoolean("NOTES", true));

        // A new launch reads the same preferences file, so both toggles start unchecked.
        MainActivity next = launch();
        assertFalse(((ToggleButton) next.findViewById(R.id.soundToggleButton)).isChecked());
        assertFalse(((ToggleButton) next.findViewById(R.id.notesToggleButton)).isChecked());
    }

    @Test
    public void zeroAlertsOncePerCountdownAsTheTogglesAllow() throws InterruptedException {
        MainActivity activity = launch();
        NotificationManager manager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        activity.findViewById(R.id.button12).performClick();
        activity.currentTime = 0;
        tick(activity);
        assertEquals("12 hours have passed.", text(activity, R.id.header));
        assertEquals("00:00", text(activity, R.id.timeDisp));
        // Exactly one notification at zero, titled as the header, cancelled on tap and opening
        // this activity.
        assertEquals(1, notifications.size());
        Notification note = notifications.getAllNotifications().get(0);
        assertEquals("12 hours have passed.", note.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((note.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(activity.mp.isPlaying());

        // A later tick at zero does not alert again.
        manager.cancelAll();
        // Clearing the notification and pausing the player lets the next tick show whether it
        // alerts anew.
        activity.mp.pause();
        tick(activity);
        assertEquals(0, notifications.size());
        assertFalse(activity.mp.isPlaying());

        // A preset press arms it again; with both toggles off it only changes the header.
        activity.findViewById(R.id.soundToggleButton).performClick();
        activity.findViewById(R.id.notesToggleButton).performClick();
        activity.findViewById(R.id.button6).performClick();
        activity.currentTime = 0;
        tick(activity);
        assertEquals("6 hours have passed.", text(activity, R.id.header));
        assertEquals(0, notifications.size());
        // The zero tick still sets the header, but posts no notification and plays no sound.
        assertFalse(activity.mp.isPlaying());
    }
}
