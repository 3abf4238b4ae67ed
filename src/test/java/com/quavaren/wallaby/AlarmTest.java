/*
 * Robolectric tests of the alarm: they open the alarm screen from the home menu, set the time,
 * repeat days and sound through its dialogs, and check the text shown, the saved settings and the
 * alarm held by the shadow system alarm service. One test fires that alarm, checks that the
 * playback service plays the stream and that the alarm is set again or switched off. Others check
 * the time and day text and the next trigger time worked out from a given now.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quavaren.wallaby.analytics.Analytics;
import com.quavaren.wallaby.feature.Alarm;
import com.quavaren.wallaby.util.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /** Opens the alarm from the home menu as a user does. */
    private static AlarmFragment openAlarm(MainCommonActivity activity) {
        ButtonContainerFragment home = (ButtonContainerFragment)TestSupport.content(activity);
        // Finds the alarm feature's row in the home list and clicks it with the row as both
        // position and id, as a tap does.
        int row = home._contents.indexOf(home._contents.stream().filter(f -> f instanceof Alarm).findFirst().get());
        home._listView.performItemClick(null, row, row);
        TestSupport.idle();
        return (AlarmFragment)TestSupport.content(activity);
    }

    private static DialogFragment dialog(AlarmFragment alarm) {
        // Idling first lets the dialog transaction begun by the click commit, so the child
        // fragment manager can find it.
        TestSupport.idle();
        return (DialogFragment)alarm.getChildFragmentManager().findFragmentByTag("dialog");
    }

    private static ShadowAlarmManager systemAlarms(MainCommonActivity activity) {
        // The fully qualified name is needed because this package's AlarmManager is the app's own
        // settings class, not the system service.
        return shadowOf(activity.getSystemService(android.app.AlarmManager.class));
    }

    @Test
    public void settingTimeDaysAndSoundThenSwitchingOnSchedulesTheAlarm() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        AlarmFragment alarm = openAlarm(activity);

        alarm.binding.alarmTimeContainer.performClick();
        TimePickerDialog timePicker = (TimePickerDialog)dialog(alarm).getDialog();
        timePicker.updateTime(6, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        alarm.binding.alarmRepeatContainer.performClick();
        AlertDialog repeat = (AlertDialog)dialog(alarm).getDialog();
        // Repeat list positions count from Sunday, so positions 1, 3 and 5 are Monday, Wednesday
        // and Friday.
        for (int day : new int[] {1, 3, 5}) {
            repeat.getListView().performItemClick(null, day, day);
        }
        repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        alarm.binding.alarmSoundContainer.performClick();
        ListView sounds = ((AlertDialog)dialog(alarm).getDialog()).getListView();
        assertEquals("Cedar FM 98.3", sounds.getAdapter().getItem(0));
        // Position 0 is the station's own stream; position 1 is the morning sound whose link is
        // checked below.
        sounds.performItemClick(null, 1, 1);
        TestSupport.idle();

        assertEquals("6:30 am", alarm.binding.alarmTimeValue.getText().toString());
        assertEquals("Mon, Wed, Fri", alarm.binding.alarmRepeatValue.getText().toString());
        assertEquals("Morning Show", alarm.binding.alarmSoundValue.getText().toString());
        // Choosing the settings schedules nothing until the toggle is switched on.
        assertNull(systemAlarms(activity).peekNextScheduledAlarm());

        alarm.binding.alarmToggleButton.performClick();
        ShadowAlarmManager.ScheduledAlarm scheduled = systemAlarms(activity).peekNextScheduledAlarm();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(scheduled.getTriggerAtMs());
        assertEquals(6, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY).contains(time.get(Calendar.DAY_OF_WEEK)));
        // With three active days in the week the trigger must fall less than a week away.
        assertTrue(time.getTimeInMillis() - System.currentTimeMillis() < 7 * 24 * 3600 * 1000L);
        assertTrue(Analytics.events.contains("Alarm/Alarm On/Alarm"));

        // A new manager reads the saved settings, which shows that switching on stored them.
        AlarmManager saved = new AlarmManager(activity);
        assertTrue(saved._isAlarmOn);
        assertEquals("http://localhost:8089/audio/morning.wav", saved._sound.url);

        alarm.binding.alarmToggleButton.performClick();
        assertNull(systemAlarms(activity).peekNextScheduledAlarm());
    }

    @Test
    public void alarmGoingOffPlaysItsSoundAndIsSetAgainIfItRepeats() throws Exception {
        MainCommonActivity activity = TestSupport.startApp();
        PlaybackService playback = TestSupport.bindService(PlaybackService.class);
        String stream = "http://localhost:8089/audio/stream.wav";
        // The shadow player only prepares sources it knows; this registers the stream with a 60000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AlarmFragment alarm = openAlarm(activity);
        Calendar now = Calendar.getInstance();
        // With every day active and the current minute already begun, the trigger falls tomorrow,
        // as the next-time test shows for a passed minute; firing it at once still plays the
        // sound.
        alarm.onTimeSet(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)); // just passed
        alarm.onListItemsSelected(new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6)));
        alarm.binding.alarmToggleButton.performClick();

        systemAlarms(activity).fireAlarm(systemAlarms(activity).peekNextScheduledAlarm());
        // Playback begins only after asynchronous preparation, so the test waits on the service's
        // state.
        TestSupport.waitFor(() -> playback._state == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(stream, playback._streamUrl);
        assertTrue(playback._player.isPlaying());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(systemAlarms(activity).peekNextScheduledAlarm().getTriggerAtMs());
        now.add(Calendar.DAY_OF_YEAR, 1);
        // After going off, a repeating alarm is set again for its next active day, which is
        // tomorrow here.
        assertEquals(now.get(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));

        // An alarm that does not repeat is off once it has gone off.
        alarm.onListItemsSelected(new ArrayList<>());
        systemAlarms(activity).fireAlarm(systemAlarms(activity).peekNextScheduledAlarm());
        TestSupport.idle();
        assertNull(systemAlarms(activity).peekNextScheduledAlarm());
        assertFalse(new AlarmManager(activity)._isAlarmOn);
    }

    @Test
    public void displayShowsTwelveHourTimeAndRepeatDays() throws Exception {
        AlarmFragment alarm = openAlarm(TestSupport.startApp());
        AlarmManager manager = alarm._alarmManager;
        int[][] times = {{0, 5}, {12, 0}, {18, 5}, {5, 9}, {23, 59}};
        // Hour 0 shows as 12 am, 12 as 12 pm and 18 as 6 pm; minutes are padded to two digits
        // while hours are not.
        String[] shown = {"12:05 am", "12:00 pm", "6:05 pm", "5:09 am", "11:59 pm"};
        for (int i = 0; i < times.length; i++) {
            manager._alarmHour = times[i][0];
            manager._alarmMinutes = times[i][1];
            alarm.updateAlarmDisplay();
            assertEquals(shown[i], alarm.binding.alarmTimeValue.getText().toString());
        }
        // Each string gives the days from Sunday at index 0 to Saturday at index 6, with '1'
        // meaning active: all seven read "Every day", Monday to Friday "Weekdays", Saturday and
        // Sunday "Weekends", one day "Every" and its full name, two days full names joined by
        // "and", and other sets short names from Sunday on.
        String[] days = {"1111111", "0111110", "1000001", "0000000", "0010000", "1000010", "0100011", "1100001"};
        String[] repeats = {"Every day", "Weekdays", "Weekends", "Never", "Every Tuesday", "Sunday and Friday",
                "Mon, Fri, Sat", "Sun, Mon, Sat"};
        for (int i = 0; i < days.length; i++) {
            for (int day = 0; day < 7; day++) {
                manager._alarmActiveDays.put(day, days[i].charAt(day) == '1');
            }
            alarm.updateAlarmDisplay();
            assertEquals(repeats[i], alarm.binding.alarmRepeatValue.getText().toString());
        }
    }

    @Test
    public void nextAlarmTimeFallsOnTheNextActiveDay() throws Exception {
        AlarmManager manager = new AlarmManager(TestSupport.startApp());
        Calendar now = Calendar.getInstance();
        now.set(2024, Calendar.MARCH, 9, 8, 15, 30); // a Saturday
        manager._alarmHour = 8;
        manager._alarmMinutes = 20;
        // 8:20 is still ahead of 8:15:30, so the alarm goes off the same day.
        assertNextAlarm(manager, now, Calendar.MARCH, 9);
        manager._alarmMinutes = 15; // passed this minute: tomorrow
        assertNextAlarm(manager, now, Calendar.MARCH, 10);
        manager._alarmActiveDays.put(1, true); // Mondays, across the week's end
        assertNextAlarm(manager, now, Calendar.MARCH, 11);
        manager._alarmActiveDays.put(1, false);
        manager._alarmActiveDays.put(6, true); // Saturdays only, passed today: a week on
        // With only Saturday active and 8:15 already passed, today is skipped and the next
        // Saturday, seven days on, is chosen; at 8:16 today still counts.
        assertNextAlarm(manager, now, Calendar.MARCH, 16);
        manager._alarmMinutes = 16;
        assertNextAlarm(manager, now, Calendar.MARCH, 9);
        manager._alarmHour = 0;
        manager._alarmActiveDays.put(3, true); // Wednesdays and Saturdays, across a leap February's end
        now.set(2024, Calendar.FEBRUARY, 28, 23, 0, 0);
        // From Wednesday 23:00 with hour 0, Wednesday's time has passed and Thursday and Friday
        // are inactive, so the alarm lands on Saturday, three days on, which falls in March only
        // if the leap day is counted.
        assertNextAlarm(manager, now, Calendar.MARCH, 2);
    }

    private static void assertNextAlarm(AlarmManager manager, Calendar now, int month, int day) {
        Calendar next = Calendar.getInstance();
        // Only month, day, hour and minute are compared, so the year and seconds of the result go
        // unchecked.
        next.setTimeInMillis(manager.getNextAlarmTime(now));
        assertEquals(month, next.get(Calendar.MONTH));
        assertEquals(day, next.get(Calendar.DAY_OF_MONTH));
        assertEquals(manager._alarmHour, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(manager._alarmMinutes, next.get(Calendar.MINUTE));
    }
}
