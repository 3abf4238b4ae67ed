/*
 * Drives the audio recorder screen under Robolectric from start to finish. Each test first opens
 * the recorder from the home menu through openRecorder, then clicks buttons, sends touch events or
 * calls the loader directly, and checks the fragment's fields, views and the intents it starts.
 * With no microphone or decoder available, addRecording writes a 64-byte file and registers its
 * duration with ShadowMediaPlayer, and that registration is the only source of a recording's
 * length for the loader and the rows. The countdown, list layout and swipe animations advance only
 * when the paused main looper is idled through advance, while TestSupport.waitFor polls for work
 * finished off the main thread.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.feature.RecordAudio;
import com.sagacom.themountain1059.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioTest {

    /**
     * Set by openRecorder in every test; the helpers and any shadowOf(_activity) call need
     * openRecorder to have run first.
     */
    private MainCommonActivity _activity;

    @Test
    public void recordsListsAndSendsARecording() throws Exception {
        grant();
        RecordAudioFragment record = openRecorder();
        // Gives the example clip's URL a 100-second length in the shadow player, so it is still
        // playing when the record button is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/audio/record_example.wav"),
                new ShadowMediaPlayer.MediaInfo(100000, 0));
        record._playExample.performClick();
        // Playback starts asynchronously, so the test polls until the fragment's audio manager
        // reports that it is playing.
        TestSupport.waitFor(() -> record.audioManager.isPlaying());

        // Recording stops the example first.
        record._recordButton.performClick();
        TestSupport.idle();
        assertFalse(record.audioManager.isPlaying());
        assertTrue(record._isRecording);
        // The status shows the seconds left in the 30-second countdown; the countdown test sees 1
        // after 29 seconds.
        assertEquals("30", record._status.getText().toString());
        // The host's part: the microphone fills the file the recorder was given.
        File file = new File(shadowOf(record._mediaRecorder).getOutputPath());
        // Registering 4000 ms for the output file is what later makes the row read "4 sec".
        addRecording(file, 4000);
        record._recordButton.performClick();
        waitForRows(record, 1);
        RecordAudioFragment.RecordAudioHolder row = row(record, 0);
        assertEquals("Recording 1", row.name.getText().toString());
        assertEquals("4 sec", row.duration.getText().toString());
        // Preview plays through the app's playback service, which marks the row, and stops.
        row.previewButton.performClick();
        TestSupport.waitFor(() -> row(record, 0).previewButton.isSelected());
        row(record, 0).previewButton.performClick();
        TestSupport.waitFor(() -> !row(record, 0).previewButton.isSelected());
        // Send starts a chooser wrapping an ACTION_SEND intent whose stream is a FileProvider
        // content URI ending in the recorded file's name.
        row(record, 0).itemView.findViewById(R.id.button_record_audio_item_send).performClick();

        Intent chooser = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"studio@localhost"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("A message for Cedar FM", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.sagacom.themountain1059.fileprovider", attachment.getAuthority());
        assertEquals(file.getName(), attachment.getLastPathSegment());
    }

    @Test
    public void countdownStopsTheRecordingAtItsEnd() throws Exception {
        grant();
        RecordAudioFragment record = openRecorder();
        record._recordButton.performClick();
        TestSupport.idle();
        // After 29 of the 30 seconds the recording is still running and the status reads 1; the
        // last second stops it and shows the list.
        advance(Duration.ofSeconds(29));
        assertTrue(record._isRecording);
        assertEquals("1", record._status.getText().toString());
        advance(Duration.ofSeconds(1));
        assertFalse(record._isRecording);
        assertEquals(View.VISIBLE, record._listView.getVisibility());

        // The host's part: a recorder stopped before the microphone gave it any audio fails, as
        // Android's does; a second tap at once still ends the recording.
        record._mediaRecorder = new MediaRecorder(_activity) {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed");
            }
        };
        // The two taps start a recording and end it at once; the assertions require the fragment
        // to leave recording mode and show the list even though stop throws.
        record._recordButton.performClick();
        record._recordButton.performClick();
        assertFalse(record._isRecording);
        assertEquals(View.VISIBLE, record._listView.getVisibility());
    }

    @Test
    public void loaderDatesFilesByNameOrModifiedTimeAndDropsShortOnes() throws Exception {
        RecordAudioFragment record = openRecorder();
        File folder = new File(record._filePath);
        File named = addRecording(new File(folder, "20240102_030405.m4a"), 5000);
        File unnamed = addRecording(new File(folder, "voice.m4a"), 3000);
        // voice.m4a has no stamp in its name, so the loader has to date it by its modified time,
        // which is set here to a fixed day.
        long modified = new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20200301").getTime();
        assertTrue(unnamed.setLastModified(modified));
        // A 900 ms file is too short to keep, while the 3000 ms one is kept; -1 registers no media
        // info at all, and the loader deletes both files.
        File tooShort = addRecording(new File(folder, "20240103_000000.m4a"), 900);
        File unreadable = addRecording(new File(folder, "20240104_000000.m4a"), -1);

        // Called directly on the test thread, bypassing the loader manager; the file dated by its
        // name comes before the older one dated by its modified time.
        List<RecordAudioFragment.RecordAudioFile> files = new RecordAudioFragment.RecordAudioFileLoader(_activity).loadInBackground();
        assertEquals(2, files.size());
        assertEquals(named, files.get(0).filePath);
        // A name of the form yyyyMMdd_HHmmss is parsed as a local date and time.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse("20240102030405"), files.get(0).date);
        assertEquals(unnamed, files.get(1).filePath);
        assertEquals(modified, files.get(1).date.getTime());
        assertFalse(tooShort.exists());
        assertFalse(unreadable.exists());
    }

    @Test
    public void deniedPermissionIsRequestedThenOffersTheSettings() throws Exception {
        RecordAudioFragment record = openRecorder();
        record._recordButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(_activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // No recorder is created until the permission has been granted.
        assertNull(record._mediaRecorder);

        _activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The permission dialog had paused the app; it resumes when the dialog closes.
        setMaxLifecycle(record, Lifecycle.State.STARTED);
        setMaxLifecycle(record, Lifecycle.State.RESUMED);
        TestSupport.idle();
        // The denial shows a snackbar whose action opens the details settings page for the app's
        // own package.
        TextView text = _activity.findViewById(R.id.snackbar_text);
        assertEquals("Cedar FM may not use the microphone.", text.getText().toString());
        _activity.findViewById(R.id.snackbar_action).performClick();
        Intent settings = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.sagacom.themountain1059", settings.getDataString());
    }

    @Test
    public void rationaleDialogAsksAgainAndAGrantStartsRecording() throws Exception {
        // With the rationale flag set, the record tap shows a rationale dialog instead of
        // requesting the permission; the assertion just below checks that no request was made yet.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        RecordAudioFragment record = openRecorder();
        record._recordButton.performClick();
        TestSupport.idle();
        assertNull(shadowOf(_activity).getLastRequestedPermission());
        AlertDialogFragment rationale = (AlertDialogFragment)record.getChildFragmentManager().findFragmentByTag("permission rationale");
        ((AlertDialog)rationale.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        ShadowActivity.PermissionsRequest request = shadowOf(_activity).getLastRequestedPermission();
        assertNotNull(request);
        // Grants the permission in the shadow application before the result is delivered by hand,
        // as the system would have done.
        grant();
        _activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(record._isRecording);
    }

    @Test
    public void swipingARowDeletesItsFile() throws Exception {
        RecordAudioFragment record = openRecorder();
        File kept = addRecording(new File(record._filePath, "20240102_030405.m4a"), 5000);
        File swiped = addRecording(new File(record._filePath, "20240105_030405.m4a"), 5000);
        // These files are written after the first load, so the test marks loader 0's content as
        // changed to make it reload and pick them up.
        record.getLoaderManager().getLoader(0).onContentChanged();
        waitForRows(record, 2);

        // Row 0 holds the newer file, the one about to be swiped, because rows run newest first.
        View row = row(record, 0).itemView;
        RecyclerView list = record._listView;
        // The touches go to the RecyclerView at the row's vertical centre, so the list handles
        // them as a drag of that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves, each a tenth of the width and 10 ms apart, drag the row across the whole
        // width before the up event at 110 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // The swipe's settle animation and the deletion run on the main looper, which advance runs
        // for one second.
        advance(Duration.ofSeconds(1));

        assertFalse(swiped.exists());
        assertEquals(1, record.adapter.getItemCount());
        assertEquals(kept, record.adapter.items.get(0).filePath);

        // Back from another app, the list still leaves it out.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(_activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(_activity);
        advance(Duration.ofSeconds(1));
        // The stop and start would normally trigger a reload, and after it the list must still
        // hold one row.
        assertEquals(1, record.adapter.getItemCount());
    }

    /**
     * Starts the app, taps the recorder's row in the home menu and waits for the first load, so
     * that it cannot meet the files a test writes.
     */
    private RecordAudioFragment openRecorder() throws Exception {
        _activity = TestSupport.startApp();
        ButtonContainerFragment home = (ButtonContainerFragment)TestSupport.content(_activity);
        ListView list = home._listView;
        // Clicks every RecordAudio entry in the home menu, using the adapter's own row view for
        // each click.
        for (int i = 0; i < home._contents.size(); i++) {
            if (home._contents.get(i) instanceof RecordAudio) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        TestSupport.idle();
        RecordAudioFragment record = (RecordAudioFragment)TestSupport.content(_activity);
        // Loader id 0 is the fragment's file loader; its _data becomes non-null once the first
        // result has been delivered.
        CompleteAsyncTaskLoader<?> loader = (CompleteAsyncTaskLoader<?>)record.getLoaderManager().getLoader(0);
        TestSupport.waitFor(() -> loader._data != null);
        return record;
    }

    /**
     * Writes a recording the media player knows to last the given milliseconds; -1 makes it
     * unreadable.
     */
    private File addRecording(File file, int milliseconds) throws Exception {
        file.getParentFile().mkdirs();
        // 64 zero bytes are enough, because the shadow player takes durations from the registered
        // media info and never reads the file's bytes.
        Files.write(file.toPath(), new byte[64]);
        // With -1 no media info is registered, and that is what makes the file unreadable to the
        // shadow player.
        if (milliseconds >= 0) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_activity, Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
        }
        return file;
    }

    /**
     * Waits for the loader's rows, then for the list's layout.
     */
    private static void waitForRows(RecordAudioFragment record, int count) throws Exception {
        TestSupport.waitFor(() -> record.adapter.getItemCount() == count);
        // 100 ms of main-looper time lets the RecyclerView lay out its rows, so row() can find
        // their holders.
        advance(Duration.ofMillis(100));
    }

    private static RecordAudioFragment.RecordAudioHolder row(RecordAudioFragment record, int position) {
        // Returns null for a position with no laid-out holder, which is why waitForRows comes
        // first.
        return (RecordAudioFragment.RecordAudioHolder)record._listView.findViewHolderForAdapterPosition(position);
    }

    private static void grant() {
        // The shadow application records the grant, so permission checks report RECORD_AUDIO as
        // granted from then on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static void advance(Duration duration) {
        // Under Robolectric the main looper is paused, so posted and delayed tasks due within the
        // duration run only when it is idled this way.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void setMaxLifecycle(RecordAudioFragment record, Lifecycle.State state) {
        // commitNow applies the cap at once, so capping at STARTED and then at RESUMED takes the
        // fragment through a pause and a resume.
        _activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(record, state).commitNow();
    }
}
