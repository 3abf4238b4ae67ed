package com.quavaren.wallaby;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.SparseBooleanArray;

import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.util.AudioManager;

import java.util.Calendar;

/**
 * The alarm clock's settings, kept in the "alarm" shared preferences: the time ("hours",
 * "minutes"), the repeat days ("d0" Sunday to "d6" Saturday), the sound and whether it is on. An
 * alarm that is on is scheduled with the system's AlarmManager, and {@link AlarmReceiver} plays its
 * sound when it goes off.
 */
public class AlarmManager {

    public final Context _context;
    public final SharedPreferences _sharedPreferences;
    public int _alarmHour;
    public int _alarmMinutes;
    public final SparseBooleanArray _alarmActiveDays = new SparseBooleanArray(7);
    public AlarmAudio _sound;
    public boolean _isAlarmOn;

    public AlarmManager(Context context) {
        _context = context.getApplicationContext();
        _sharedPreferences = _context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        _alarmHour = _sharedPreferences.getInt("hours", 7);
        _alarmMinutes = _sharedPreferences.getInt("minutes", 0);
        for (int i = 0; i < 7; i++) {
            _alarmActiveDays.put(i, _sharedPreferences.getBoolean("d" + i, false));
        }
        String soundUrl = _sharedPreferences.getString("soundUrl", null);
        _sound = soundUrl != null ? new AlarmAudio(_sharedPreferences.getString("soundName", null), soundUrl) : null;
        _isAlarmOn = _sharedPreferences.getBoolean("on", false);
    }

    public void setSound(AlarmAudio sound) {
        _sound = sound;
        _sharedPreferences.edit().putString("soundName", sound.name).putString("soundUrl", sound.url).apply();
    }

    /**
     * Saves the switch, and schedules the next alarm or cancels the one scheduled.
     */
    public void setAlarmEnabled(boolean enabled) {
        _isAlarmOn = enabled;
        _sharedPreferences.edit().putBoolean("on", enabled).apply();
        android.app.AlarmManager alarmManager = (android.app.AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = PendingIntent.getBroadcast(_context, 0, new Intent(_context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (enabled) {
            long time = getNextAlarmTime(Calendar.getInstance());
            alarmManager.setAlarmClock(new android.app.AlarmManager.AlarmClockInfo(time, null), intent);
        } else {
            alarmManager.cancel(intent);
        }
    }

    public boolean isRepeating() {
        return _alarmActiveDays.indexOfValue(true) >= 0;
    }

    /**
     * The first time after now at the alarm's hour and minutes, on one of its active days (0 is
     * Sunday) if it repeats, else on any day.
     */
    public long getNextAlarmTime(Calendar now) {
        Calendar next = (Calendar)now.clone();
        next.set(Calendar.HOUR_OF_DAY, _alarmHour);
        next.set(Calendar.MINUTE, _alarmMinutes);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        boolean repeating = isRepeating();
        while (!next.after(now) || repeating && !_alarmActiveDays.get(next.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY)) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        return next.getTimeInMillis();
    }

    /**
     * Registered in the manifest: the alarm went off. The chosen sound plays, and a repeating alarm
     * is set for its next day; an alarm that does not repeat is now off.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AlarmManager alarmManager = new AlarmManager(context);
            if (alarmManager._sound != null) {
                new AudioManager(context, null).playFile(Uri.parse(alarmManager._sound.url), alarmManager._sound.name, null);
            }
            alarmManager.setAlarmEnabled(alarmManager.isRepeating());
        }
    }
}
