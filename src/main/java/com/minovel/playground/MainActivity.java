/*
 * Runs a countdown screen that ticks down once per second from one of three presets and, when it
 * reaches zero, raises a single alert: a header message, an optional notification and an optional
 * sound. A background thread only sleeps and posts each tick to the UI thread, so every read and
 * write of the countdown fields happens on the UI thread. The sound and notification switches are
 * stored in shared preferences and reloaded on create. The countdown, preset and alert flag
 * survive recreation through the saved instance state. onDestroy interrupts the ticker and
 * releases both players.
 */
package com.minovel.playground;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    /**
     * Preset shown in the alert text and used to choose which notification to post; only 24, 12
     * and 6 match a notification.
     */
    int selectedTime = 24;
    /**
     * Tick count of the longest preset; the 12 and 6 buttons use half and a quarter of it, 1440
     * and 720.
     */
    final int fullDay = 2880;
    /**
     * Remaining ticks, one removed per second, never below zero.
     */
    int currentTime;
    String seconds, minutes, timeString;
    TextView headerText, timeDisp;
    String notificationString;
    MediaPlayer mp;
    MediaPlayer selectSound;
    ToggleButton soundToggle, notesToggle;
    /**
     * playedOnce is set once the zero alert has fired, so later ticks at zero don't repeat it; the
     * preset buttons clear it and it is kept across rotation.
     */
    boolean soundOn, notesOn, playedOnce;
    Typeface fontGTA;
    Vibrator vibrate;
    Thread t;

    /**
     * Stores the sound switch under SOUND in the private GTAOPrefs file; commit writes
     * synchronously before returning.
     */
    void saveSettingsSound(boolean setting)
    {
        SharedPreferences settings = getSharedPreferences("GTAOPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = settings.edit();
        editor.putBoolean("SOUND", setting);
        editor.commit();
    }

    /**
     * Same as the sound setter, but under the NOTES key.
     */
    void saveSettingsNotes(boolean setting)
    {
        SharedPreferences settings = getSharedPreferences("GTAOPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = settings.edit();
        editor.putBoolean("NOTES", setting);
        editor.commit();
    }

    /**
     * Reads the sound switch, defaulting to on when nothing has been saved yet.
     */
    boolean loadSettingsSound()
    {
        SharedPreferences prefs = getSharedPreferences("GTAOPrefs", MODE_PRIVATE);
        return prefs.getBoolean("SOUND", true);
    }

    /**
     * Reads the notification switch, also defaulting to on.
     */
    boolean loadSettingsNotes()
    {
        SharedPreferences prefs = getSharedPreferences("GTAOPrefs", MODE_PRIVATE);
        return prefs.getBoolean("NOTES", true);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // build ad
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        final AdView adView = findViewById(R.id.adView);
        // The ad request marks the emulator as a test device, and the ad view is loaded once per
        // creation.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        adView.loadAd(adRequest);

        vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        notificationString = selectedTime + " hours have passed.";
        soundOn = loadSettingsSound();
        notesOn = loadSettingsNotes();
        fontGTA = Typeface.createFromAsset(getAssets(), "fonts/kenyancoffee.ttf");
        soundToggle = findViewById(R.id.soundToggleButton);
        // Keeps the field and the stored preference in step on every change, so the ticker always
        // reads the latest choice.
        soundToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    soundOn = true;
                    saveSettingsSound(true);
                }
                else
                {
                    soundOn = false;
                    saveSettingsSound(false);
                }
            }
        });

        notesToggle = findViewById(R.id.notesToggleButton);
        notesToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    notesOn = true;
                    saveSettingsNotes(true);
                }
                else
                {
                    notesOn = false;
                    saveSettingsNotes(false);
                }
            }
        });

        // The listeners are attached before this, so if setChecked changes the button's state the
        // listener also stores the value just loaded.
        if(soundOn)
        {
            soundToggle.setChecked(true);
        }
        else
        {
            soundToggle.setChecked(false);
        }

        if(notesOn)
        {
            notesToggle.setChecked(true);
        }
        else
        {
            notesToggle.setChecked(false);
        }

        // buildnotifications
        Intent intent = new Intent(this, MainActivity.class);
        // The request code is the current time truncated to int; all three notifications share
        // this one intent, which reopens this activity.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

        // The three notifications differ only in title, and each cancels itself when tapped.
        final Notification note24hr  = new Notification.Builder(this)
                .setContentTitle("24 hours have passed.")
                .setContentText("Click to reset timer.")
                .setSmallIcon(R.drawable.ic_v)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();

        final Notification note12hr  = new Notification.Builder(this)
                .setContentTitle("12 hours have passed.")
                .setContentText("Click to reset timer.")
                .setSmallIcon(R.drawable.ic_v)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();

        final Notification note6hr  = new Notification.Builder(this)
                .setContentTitle("6 hours have passed.")
                .setContentText("Click to reset timer.")
                .setSmallIcon(R.drawable.ic_v)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();

        // Captured as final along with the notifications so the ticker's runnable can post them.
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // sounds
        mp = MediaPlayer.create(this, R.raw.whoosh);
        selectSound = MediaPlayer.create(this, R.raw.select);
        //timer display
        timeDisp = findViewById(R.id.timeDisp);
        timeDisp.setTypeface(fontGTA);
        // The default start is the full preset: 2880 ticks, shown as 48:00 by the formatting in
        // the ticker.
        currentTime = fullDay;
        // After a rotation, carry on with the saved countdown, preset and alert flag.
        if(savedInstanceState != null)
        {
            currentTime = savedInstanceState.getInt("currentTime");
            selectedTime = savedInstanceState.getInt("selectedTime");
            playedOnce = savedInstanceState.getBoolean("playedOnce");
        }
        t = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The loop ends either through this check or through the InterruptedException
                    // thrown from sleep when onDestroy interrupts the thread.
                    while(!isInterrupted()) // main loop
                    {
                        // Only the sleeping happens off the UI thread; each tick's work is posted
                        // with runOnUiThread, so fields and views are touched from one thread.
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Counts down to zero and stays there; after the step from 1 to 0
                                // the display shows 00:00, and the alert branch runs one tick
                                // later.
                                if(currentTime >= 1)
                                {
                                    currentTime--;
                                }
                                else
                                {
                                    if(!playedOnce)
                                    {
                                        // headerText is assigned after the thread starts. It is
                                        // set before this runs, because this runs on the UI thread
                                        // after onCreate returns.
                                        headerText.setText(selectedTime + " hours have passed." );
                                        playedOnce = true;

                                        if(notesOn)
                                        {
                                            // Presets other than 24, 12 and 6 post nothing; every
                                            // notification uses id 0, so a new one replaces any
                                            // still shown.
                                            switch (selectedTime)
                                            {
                                                case 24:
                                                    notificationManager.notify(0, note24hr);
                                                    break;
                                                case 12:
                                                    notificationManager.notify(0, note12hr);
                                                    break;
                                                case 6:
                                                    notificationManager.notify(0, note6hr);
                                                    break;
                                            }
                                        }
                                        if(soundOn)
                                        {
                                            mp.start();
                                        }
                                    }
                                }
                                // Formats remaining ticks as two-digit groups: 725 gives minutes
                                // "12" and seconds "5", and padding with "00" then dropping as
                                // many leading characters as the value has digits yields "12:05".
                                // Values stay two digits because the largest start, 2880, gives 48
                                // minutes.
                                seconds = "" + currentTime % 60;
                                minutes = "" + currentTime / 60;
                                timeString = ("00" + minutes).substring(minutes.length()) + ":" + ("00" + seconds).substring(seconds.length());
                                timeDisp.setText(timeString);
                            }
                        });
                    }
                }
                catch (InterruptedException e)
                {
                }
            }
        };

        // Started before headerText and the buttons are set up; the first tick can only run after
        // onCreate returns, because ticks run on the UI thread.
        t.start();

        headerText= findViewById(R.id.header);
        Button button24 = findViewById(R.id.button24);
        button24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts at the full preset and clears playedOnce so the alert can fire again at
                // zero; the 50 ms vibration is tied to the sound switch rather than a separate
                // one.
                currentTime = fullDay;
                playedOnce = false;
                headerText.setText(R.string.time1text);
                selectedTime = 24;
                notificationString = selectedTime + " hours have passed.";
                if(soundOn)
                {
                    selectSound.start();
                    vibrate.vibrate(50);
                }
            }
        });

        Button button12 = findViewById(R.id.button12);
        button12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as the 24 button with half the ticks, 1440, displayed as 24:00.
                currentTime = fullDay/2;
                playedOnce = false;
                headerText.setText(R.string.time2text);
                selectedTime = 12;
                notificationString = selectedTime + " hours have passed.";
                if(soundOn)
                {
                    selectSound.start();
                    vibrate.vibrate(50);
                }
            }
        });

        Button button6 = findViewById(R.id.button6);
        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A quarter of the ticks, 720, displayed as 12:00.
                currentTime = fullDay/4;
                playedOnce = false;
                headerText.setText(R.string.time3text);
                selectedTime = 6;
                notificationString = selectedTime + " hours have passed.";
                if(soundOn)
                {
                    selectSound.start();
                    vibrate.vibrate(50);
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate; the ticker thread itself is not saved,
        // and a new one starts from the restored values.
        outState.putInt("currentTime", currentTime);
        outState.putInt("selectedTime", selectedTime);
        outState.putBoolean("playedOnce", playedOnce);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticker and frees the two sounds of this instance.
        t.interrupt();
        mp.release();
        selectSound.release();
    }
}
