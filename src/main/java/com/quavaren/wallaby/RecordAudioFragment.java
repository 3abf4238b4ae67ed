/*
 * Records microphone audio into timestamped .m4a files, lists the saved recordings, plays them or
 * an example stream, and hands a recording to a send chooser as an attachment. The feature
 * argument supplies texts, colors, the countdown length and the email fields. onActivityCreated
 * picks the storage directory and starts a background loader that scans it. startRecording and
 * stopRecording drive a reused MediaRecorder while a main-thread runnable counts down, and each
 * stop restarts the loader so the list picks up the new file. Playback goes through an
 * AudioManager subclass whose state callback keeps _isPlaying and the adapter's highlighted row in
 * step.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RecordAudio;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.RecyclerItemTouchHelper;
import com.jacobsmedia.view.AlertDialogFragment;
import com.sagacom.themountain1059.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The record audio feature allows users to record audio and send it as an email attachment
 */

public class RecordAudioFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<RecordAudioFragment.RecordAudioFile>> {

    private static final String TAG = "RecordAudioFragment";

    /**
     * Request code checked in onRequestPermissionsResult; results for any other code are ignored.
     */
    private static final int REQUEST_RECORD_AUDIO = 245;
    /**
     * Single loader id used by initLoader and by both restartLoader calls.
     */
    private static final int LOADER_RECORDED_FILES = 0;

    /**
     * The external directory is used when external storage is mounted, the internal one otherwise;
     * the fragment and the loader make this choice the same way, so both see the same folder.
     */
    private static final String FILE_DIRECTORY_EXTERNAL = "RecordAudioFilesExternal";
    private static final String FILE_DIRECTORY_INTERNAL = "RecordAudioFilesInternal";
    private static final String FILE_EXTENSION = ".m4a";
    /**
     * Names each recording after the second it started, with date digits, an underscore and time
     * digits; the loader parses the same pattern back into the item's date.
     */
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Recording directory path, set in onActivityCreated; startRecording creates the folder if
     * needed and writes into it.
     */
    public String _filePath;
    /**
     * FileProvider authority built from the package name; getUriForFile throws
     * IllegalArgumentException if the authority or path is not configured, which onSendClick
     * catches.
     */
    public String _contentAuthority;

    /**
     * Read from the arguments in onCreateView, which throws when it is absent, so later code uses
     * it without null checks.
     */
    public RecordAudio _feature;

    /**
     * True only between a successful recorder start and stopRecording; stopRecording returns early
     * while it is false, so calling it when idle does nothing.
     */
    public boolean _isRecording = false;
    /**
     * Created on the first recording and reused for later ones; released and set to null in
     * onPause or when prepare fails.
     */
    public MediaRecorder _mediaRecorder;
    /**
     * Set by startPlaying, cleared by the stop paths and overwritten by the audio manager's
     * playback callback.
     */
    public boolean _isPlaying = false;
    /**
     * One-shot flag set on a denied permission request; onResume clears it and offers a snackbar
     * linking to the app's settings.
     */
    public boolean _wasPermissionDenied = false;
    /**
     * Seconds left to show; startRecording sets it from the feature duration and _countdownUpdate
     * decrements it.
     */
    public int _countdownTime = 0;

    /**
     * View references filled in onCreateView and cleared in onDestroyView.
     */
    public TextView _title;
    public TextView _directions;
    public TextView _status;
    public TextView _disclaimer;
    public Button _playExample;
    public RecyclerView _listView;
    public ImageView _recordButton;
    public ImageView _recordButtonBackground;

    /**
     * Created in onActivityCreated; items stay null until the loader first delivers.
     */
    public RecordAudioAdapter adapter;
    /**
     * Colors read once in onCreateView and passed to each list row holder.
     */
    public ColorStateList buttonColorStateList;
    public ColorStateList buttonTextColor;
    public int highlightColor;

    /**
     * Created in onAttach, before onActivityCreated asks it for the stream that may already be
     * playing.
     */
    public AudioManager audioManager;

    /**
     * Main-looper handler, so the countdown runs on the UI thread and may update _status.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * Shows the current value, then decrements. With a duration of 3 it shows 3, 2, 1 and 0 one
     * second apart, and on that fourth run the count reaches -1 and recording stops, about three
     * seconds after starting.
     */
    public final Runnable _countdownUpdate = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending copy, so posting twice never leaves two countdowns running.
            _handler.removeCallbacks(this);
            _status.setText(String.valueOf(_countdownTime));
            if (--_countdownTime < 0) {
                stopRecording();
            } else {
                _handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public RecordAudioFragment() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Authority is the package name with ".fileprovider" appended.
        _contentAuthority = context.getPackageName() + ".fileprovider";

        audioManager = new RecordAudioAudioManager(context, this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getContext() != null) {
            // Same directory choice as the loader, so new recordings land where the loader looks.
            File rootPath;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                rootPath = new File(getContext().getExternalFilesDir(null), FILE_DIRECTORY_EXTERNAL);
            } else {
                rootPath = new File(getContext().getFilesDir(), FILE_DIRECTORY_INTERNAL);
            }
            _filePath = rootPath.getPath();

            // The divider is added only when the drawable resource resolves.
            Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.om_divider);
            if (divider != null) {
                DividerItemDecoration dividerDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                dividerDecoration.setDrawable(divider);
                _listView.addItemDecoration(dividerDecoration);
            }

            // A swipe removes the row from the adapter list, deletes its file and animates the
            // removal.
            RecyclerItemTouchHelper helper = new RecyclerItemTouchHelper(getContext()) {
                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder) {
                    int index = viewHolder.getBindingAdapterPosition();
                    RecordAudioFile file = adapter.items.remove(index);
                    deleteRecordedFile(file);
                    adapter.notifyItemRemoved(index);
                    // Reloads the directory, so the loader does not deliver the deleted file again.
                    getLoaderManager().restartLoader(LOADER_RECORDED_FILES, null, RecordAudioFragment.this);
                }
            };
            new ItemTouchHelper(helper).attachToRecyclerView(_listView);
        }

        // A fresh adapter is made each time the activity is created; the loader callbacks fill it.
        adapter = new RecordAudioAdapter();

        // Marks the row of a stream that is already playing, for example after re-creation;
        // setPlayingUri highlights only file URIs.
        if (audioManager.isPlaying() && audioManager.getStreamUrl() != null) {
            Uri currentlyPlaying = Uri.parse(audioManager.getStreamUrl());
            adapter.setPlayingUri(currentlyPlaying);
        }

        _listView.setAdapter(adapter);

        // initLoader reuses an existing loader and its last result if there is one, otherwise it
        // builds one through onCreateLoader.
        getLoaderManager().initLoader(LOADER_RECORDED_FILES, null, this);
    }

    @NonNull
    @Override
    public Loader<List<RecordAudioFile>> onCreateLoader(int id, @Nullable Bundle args) {
        // The loader keeps the activity as its context for file access and MediaPlayer.
        return new RecordAudioFileLoader(getActivity());
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_audio_v5, container, false);
        // Returning true stops touches from falling through to views behind this fragment.
        view.setOnTouchListener((v, ev) -> true); // Consume all touch events

        _title = view.findViewById(R.id.recordAudioTitle);
        _directions = view.findViewById(R.id.recordAudioDirections);
        _status = view.findViewById(R.id.recordAudioStatus);
        _disclaimer = view.findViewById(R.id.recordAudioDisclaimer);
        _playExample = view.findViewById(R.id.recordAudioPlayExampleButton);
        _listView = view.findViewById(R.id.recordAudioList);
        _recordButton = view.findViewById(R.id.button_record_audio_record);
        _recordButtonBackground = view.findViewById(R.id.background_record_audio_record);

        Bundle args = getArguments();
        // The feature is required; without it the fragment cannot configure any view.
        _feature = args != null ? args.getParcelable("com.quavaren.wallaby.feature") : null;
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        int bodyColor = _feature.getForegroundColor();
        buttonColorStateList = _feature.getSettingColorStateList("button_");
        buttonTextColor = _feature.getButtonTextColor();
        highlightColor = _feature.getColors().getHighlight();

        view.setBackgroundColor(_feature.getBackgroundColor());

        FeatureColors colors = _feature.getColors();
        _title.setBackgroundColor(colors.getTitleBackgroundColor());
        _title.setTextColor(colors.getTitleTextColor());
        _title.setText(_feature.getTitle());

        // The title always sits at the bottom: BOTTOM|START when aligned to start, otherwise
        // BOTTOM|CENTER_HORIZONTAL.
        int gravity = Gravity.BOTTOM;
        gravity |= _feature.getTitleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL;
        _title.setGravity(gravity);

        // Directions and disclaimer keep their layout text and color when the feature leaves them
        // empty.
        if (!TextUtils.isEmpty(_feature.getDirections())) {
            _directions.setText(_feature.getDirections());
            _directions.setTextColor(bodyColor);
        }
        _status.setTextColor(bodyColor);
        if (!TextUtils.isEmpty(_feature.getDisclaimer())) {
            _disclaimer.setText(_feature.getDisclaimer());
            _disclaimer.setTextColor(bodyColor);
        }

        // Without an example URL the example button is hidden and gets no colors.
        if (TextUtils.isEmpty(_feature.getExampleUrl())) {
            _playExample.setVisibility(View.GONE);
        } else {
            _playExample.setTextColor(buttonTextColor);
            _playExample.setBackgroundTintList(buttonColorStateList);
        }

        // Record button: button text colors when disabled, pressed or selected, foreground color otherwise
        ColorStateList recordTint = _feature.getButtonTextColor();
        // ColorStateList uses the first state set that matches, so disabled beats pressed, pressed
        // beats selected, and the empty set last covers every other state; a selected button being
        // pressed shows the pressed color. A negative attribute means the state is absent, here
        // "not enabled". Each color falls back to bodyColor when recordTint has no entry for that
        // state.
        int[] disabledState = { -android.R.attr.state_enabled };
        int[] pressedState = { android.R.attr.state_pressed };
        int[] selectedState = { android.R.attr.state_selected };
        int[][] recordStates = { disabledState, pressedState, selectedState, new int[0] };
        int[] recordColors = {
                recordTint.getColorForState(disabledState, bodyColor),
                recordTint.getColorForState(pressedState, bodyColor),
                recordTint.getColorForState(selectedState, bodyColor),
                bodyColor
        };
        _recordButton.setImageTintList(new ColorStateList(recordStates, recordColors));
        // The circle behind the record icon always takes the highlight color.
        _recordButtonBackground.setImageTintList(ColorStateList.valueOf(highlightColor));
        _listView.setLayoutManager(new LinearLayoutManager(getContext()));
        _listView.setHasFixedSize(true);

        if (_playExample != null) {
            // Toggles the example stream according to _isPlaying.
            _playExample.setOnClickListener(v -> {
                if (_isPlaying) {
                    audioManager.stop();
                    _isPlaying = false;
                } else {
                    startPlaying(_feature.getExampleUrl());
                }
            });
        }

        if (_recordButton != null) {
            // One button both starts and stops recording, depending on _isRecording.
            _recordButton.setOnClickListener(v -> {
                if (_isRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the references lets the destroyed view hierarchy be garbage-collected while the
        // fragment instance lives on.
        super.onDestroyView();

        _title = null;
        _directions = null;
        _status = null;
        _disclaimer = null;
        _playExample = null;
        _listView = null;
        _recordButton = null;
        _recordButtonBackground = null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<RecordAudioFile>> loader, List<RecordAudioFile> data) {
        // Replaces the list contents in place, or creates the list if none exists; null data
        // leaves an existing list empty.
        if (adapter.items != null) {
            adapter.items.clear();
            if (data != null) {
                adapter.items.addAll(data);
            }
        } else if (data != null) {
            adapter.items = new ArrayList<>(data);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<RecordAudioFile>> loader) {
        // The loader's data is gone, so the rows are cleared.
        if (adapter.items != null) {
            adapter.items.clear();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RECORD_AUDIO:
            // Only one permission is requested, so only the first result is checked; a grant
            // retries startRecording right away.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                _wasPermissionDenied = true;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is consumed here so the snackbar appears once per denial.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            if (getContext() != null) {
                Uri uri = Uri.parse("package:" + getContext().getPackageName());
                // Opens this app's details screen as its own task, not kept in history or recents.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        .addCategory(Intent.CATEGORY_DEFAULT);
                // The snackbar is anchored to the record button and its action launches the
                // settings intent.
                Snackbar
                        .make(_recordButton, getString(R.string.feature_record_audio_no_permission_short, getString(R.string.app_name)), Snackbar.LENGTH_LONG)
                        .setAction(R.string.feature_record_audio_permission_settings,
                                v -> startActivity(intent))
                        .show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown, any playback and any recording, then releases the recorder;
        // stopRecording must come before release because it calls stop on the recorder.
        _handler.removeCallbacks(_countdownUpdate);
        if (_isPlaying) {
            audioManager.stop();
            _isPlaying = false;
        }
        stopRecording();
        if (_mediaRecorder != null) {
            _mediaRecorder.release();
            _mediaRecorder = null;
        }
    }

    public void startRecording() {
        // Without a context or activity, neither the permission check nor the file paths can be
        // resolved.
        if (getContext() == null || getActivity() == null) {
            return;
        }

        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        // Without the permission the method asks for it and returns; a grant re-enters
        // startRecording through onRequestPermissionsResult.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a dialog explains it first and its positive
            // button sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                AlertDialogFragment fragment = AlertDialogFragment.newInstance(null,
                        getString(R.string.feature_record_audio_no_permission, getString(R.string.app_name)),
                        true);
                fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton() {
                        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
                    }

                    @Override
                    public void onAlertDialogNegativeButton() { }

                    @Override
                    public void onAlertDialogNeutralButton(@NonNull AlertDialogFragment fragment) {
                        fragment.dismiss();
                    }
                });
                fragment.show(getChildFragmentManager(), "permission rationale");
            } else {
                requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
            }
            return;
        }

        // Playback is stopped before the microphone is used.
        audioManager.stop();
        _isPlaying = false;

        // The result of mkdirs is ignored; an existing directory is fine.
        new File(_filePath).mkdirs();

        String fileName = FILE_DATE_FORMAT.format(new Date());
        String outputFile = _filePath + File.separator + fileName + FILE_EXTENSION;
        if (_mediaRecorder == null) {
            _mediaRecorder = new MediaRecorder();
        }

        // 64 kbps AAC at 44.1 kHz in an MPEG-4 container; MediaRecorder requires the audio source
        // before the output format and the encoder after it.
        _mediaRecorder.setAudioEncodingBitRate(64000);
        _mediaRecorder.setAudioSamplingRate(44100);
        _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        _mediaRecorder.setOutputFile(outputFile);
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // On a failed prepare the recorder is released and set to null so the next attempt builds
        // a new one, and an error dialog is shown.
        try {
            _mediaRecorder.prepare();
        } catch (Exception e) {
            Log.d(TAG, "Exception while preparing MediaRecorder: " + e.getMessage(), e);
            _mediaRecorder.release();
            _mediaRecorder = null;

            AlertDialogFragment fragment = AlertDialogFragment.newInstance(0, R.string.feature_record_audio_error, false);
            fragment.show(getChildFragmentManager(), "alert");
            return;
        }

        _mediaRecorder.start();
        _isRecording = true;

        // The selected state switches the record icon to its selected tint while recording.
        _recordButton.setSelected(true);
        _listView.setVisibility(View.GONE);
        _status.setVisibility(View.VISIBLE);
        // Posting at once shows the first value of the countdown without waiting a second.
        _countdownTime = _feature.getDuration();
        _handler.post(_countdownUpdate);
    }

    public void stopRecording() {
        if (!_isRecording) {
            return;
        }

        // The flag is cleared first so the countdown and onPause cannot stop the recorder a second
        // time.
        _isRecording = false;
        _handler.removeCallbacks(_countdownUpdate);
        // Only stops the recorder; it is kept for reuse and released in onPause. Stopped before any
        // audio came in, it fails, and the next load drops the empty file.
        try {
            _mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "Stopped before any audio was recorded", e);
        }
        // Restores the idle layout: list visible, status hidden and empty.
        _status.setText("");
        _recordButton.setSelected(false);
        _listView.setVisibility(View.VISIBLE);
        _status.setVisibility(View.GONE);

        // Rescans the folder so the new recording appears and an empty file is dropped.
        getLoaderManager().restartLoader(LOADER_RECORDED_FILES, null, this);
    }

    public void startPlaying(@NonNull String urlOrFile) {
        // Any recording in progress is ended before playback starts.
        stopRecording();

        Uri uri;
        // Strings starting with "http", which includes https, are parsed as URLs; anything else is
        // treated as a local file path.
        if (urlOrFile.startsWith("http")) {
            uri = Uri.parse(urlOrFile);
        } else {
            uri = Uri.fromFile(new File(urlOrFile));
        }
        audioManager.playFile(uri, "Recorded Audio", null);
        // Set right away; the playback callback later corrects it from the real player state.
        _isPlaying = true;
    }

    private void deleteRecordedFile(@NonNull RecordAudioFile recordedFile) {
        // The result of delete is ignored.
        recordedFile.filePath.delete();
    }

    /**
     * Shows one row per recording and marks the row whose file matches playingFile.
     */
    public class RecordAudioAdapter extends RecyclerView.Adapter<RecordAudioHolder> {

        public final RecordAudioListener listener = new RecordAudioListener() {
            @Override
            public void onPreviewClick(View view, int index) {
                // The preview button's selected state, set in onBindViewHolder, means this row is
                // playing, so a tap stops playback; otherwise it plays the file, and the highlight
                // moves later through the playback callback.
                boolean isSelected = view.isSelected();
                RecordAudioFile recordedFile = items.get(index);
                if (isSelected) {
                    if (_isPlaying) {
                        audioManager.stop();
                        _isPlaying = false;
                    }
                } else {
                    startPlaying(recordedFile.filePath.getPath());
                }
            }

            @Override
            public void onSendClick(int index) {
                RecordAudioFile recordedFile = items.get(index);
                if (getContext() == null) {
                    Log.w(TAG, "Unable to get attachment URI: context is null");
                    return;
                }

                Uri attachmentUri;
                try {
                    attachmentUri = FileProvider.getUriForFile(getContext(), _contentAuthority, recordedFile.filePath);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Unable to get attachment URI: " + e.getMessage(), e);
                    return;
                }
                Log.d(TAG, "attachmentUri = " + attachmentUri.toString());

                Intent intent = new Intent(Intent.ACTION_SEND)
                        .setType("audio/mp4");
                if (!TextUtils.isEmpty(_feature.getEmailMessage())) {
                    intent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
                }
                if (!TextUtils.isEmpty(_feature.getEmailSubject())) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
                }
                if (!TextUtils.isEmpty(_feature.getEmailAddress())) {
                    String sendTo = _feature.getEmailAddress();
                    // Recipients are split on commas, so "a,b" gives two entries; spaces around
                    // commas are kept.
                    intent.putExtra(Intent.EXTRA_EMAIL, sendTo.split(","));
                }
                intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                // Lets the receiving app read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)));
            }
        };

        /**
         * Null until the first load delivers; getItemCount treats null as zero rows.
         */
        public ArrayList<RecordAudioFile> items;
        /**
         * Display date in the device locale, separate from the file name format.
         */
        public final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        /**
         * Absolute path of the file now playing, or null; compared with each item's absolute path
         * when binding.
         */
        public String playingFile;

        @NonNull
        @Override
        public RecordAudioHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_audio_list_item, parent, false);
            return new RecordAudioHolder(view, highlightColor,
                    _feature.getSettingStateListDrawable(),
                    buttonColorStateList, buttonTextColor, listener);
        }

        @Override
        public void onBindViewHolder(@NonNull RecordAudioHolder holder, int position) {
            RecordAudioFile audioFile = items.get(position);
            // Rows are named by position plus one, so names renumber after a deletion.
            String name = RecordAudioFragment.this.getString(R.string.feature_record_audio_item_name_format, position + 1);
            holder.name.setText(name);
            String duration = RecordAudioFragment.this.getString(R.string.feature_record_audio_item_duration_format, audioFile.duration);
            holder.duration.setText(duration);
            holder.date.setText(dateFormat.format(audioFile.date));
            boolean isSelected = playingFile != null && playingFile.equals(audioFile.filePath.getAbsolutePath());
            holder.previewButton.setSelected(isSelected);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        public void setPlayingUri(Uri uri) {
            // Only file URIs with a path mark a row; other URIs, such as an http example stream,
            // or null clear the mark. The list is redrawn only when the value changes.
            if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
                if (!uri.getPath().equals(playingFile)) {
                    playingFile = uri.getPath();
                    notifyDataSetChanged();
                }
            } else {
                if (playingFile != null) {
                    playingFile = null;
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Callbacks from a row's buttons to the adapter, carrying the row position.
     */
    public interface RecordAudioListener {
        void onPreviewClick(View view, int index);
        void onSendClick(int index);
    }

    /**
     * Holds one row's views and styles them once at creation.
     */
    public static class RecordAudioHolder extends RecyclerView.ViewHolder {

        public final TextView name;
        public final TextView duration;
        public final TextView date;
        public final ImageView previewButton;
        private final TextView sendButton;

        public RecordAudioHolder(@NonNull View itemView, int highlightColor, StateListDrawable background,
                                 ColorStateList buttonColorStateList, ColorStateList buttonTextColor,
                                 RecordAudioListener listener) {
            super(itemView);
            name = itemView.findViewById(R.id.recordAudioItemName);
            duration = itemView.findViewById(R.id.recordAudioItemDuration);
            date = itemView.findViewById(R.id.recordAudioItemDate);
            previewButton = itemView.findViewById(R.id.button_record_audio_item_preview);
            sendButton = itemView.findViewById(R.id.button_record_audio_item_send);

            itemView.setBackgroundColor(highlightColor);

            name.setTextColor(buttonColorStateList);
            duration.setTextColor(buttonColorStateList);
            date.setTextColor(buttonColorStateList);

            previewButton.setImageTintList(buttonColorStateList);
            sendButton.setTextColor(buttonTextColor);
            sendButton.setBackground(background);

            if (listener != null) {
                // The position is read at click time, so it stays correct after rows above are
                // removed.
                previewButton.setOnClickListener(v -> listener.onPreviewClick(v, getAdapterPosition()));
                sendButton.setOnClickListener(v -> listener.onSendClick(getAdapterPosition()));
            }
        }
    }

    /**
     * Sorting by compareTo orders recordings newest first, because the date comparison is negated.
     */
    public static class RecordAudioFile implements Comparable<RecordAudioFile> {
        public final File filePath;
        /**
         * Whole seconds; the loader only keeps files with a duration above zero.
         */
        public final int duration;
        public final Date date;

        public RecordAudioFile(File filePath, int duration, Date date) {
            this.filePath = filePath;
            this.duration = duration;
            this.date = date;
        }

        @Override
        public int compareTo(@NonNull RecordAudioFile recordedFile) {
            return -date.compareTo(recordedFile.date);
        }
    }

    /**
     * Scans the recording folder off the main thread and returns its playable files, newest first.
     */
    public static class RecordAudioFileLoader extends CompleteAsyncTaskLoader<List<RecordAudioFile>> {

        public final Context _context;

        public RecordAudioFileLoader(FragmentActivity activity) {
            super(activity);
            _context = activity;
        }

        @Override
        public List<RecordAudioFile> loadInBackground() {
            File rootPath;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                rootPath = new File(_context.getExternalFilesDir(null), FILE_DIRECTORY_EXTERNAL);
            } else {
                rootPath = new File(_context.getFilesDir(), FILE_DIRECTORY_INTERNAL);
            }

            File[] files = rootPath.listFiles();
            // listFiles returns null when the folder does not exist yet; that case gives an empty
            // list.
            files = files != null ? files : new File[0];

            List<RecordAudioFile> data = new ArrayList<>(files.length);
            // A copy of its own, as the main thread formats new file names with the shared one.
            SimpleDateFormat fileDateFormat = (SimpleDateFormat)FILE_DATE_FORMAT.clone();
            for (File file : files) {
                String name = file.getName();
                // Everything from the first dot on is dropped before parsing, so the extension is
                // not part of the date text.
                int index = name.indexOf(".");
                if (index >= 0) {
                    name = name.substring(0, index);
                }
                Date date;
                try {
                    date = fileDateFormat.parse(name);
                } catch (ParseException e) {
                    Log.w("RecordAudioFileLoader", "ParseException getting date from file name: " + name, e);
                    // Names that do not match the pattern take the file's last-modified time as
                    // their date.
                    date = new Date(file.lastModified());
                }

                MediaPlayer mediaPlayer = MediaPlayer.create(_context, Uri.fromFile(file));
                // Integer division to seconds: 900 ms gives 0, 61500 ms gives 61; a file
                // MediaPlayer cannot open also gives 0.
                int duration = mediaPlayer == null ? 0 : mediaPlayer.getDuration() / 1000;
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                // Files under one second or unreadable ones are deleted rather than listed, which
                // also removes empty files left by a stop before any audio was recorded.
                if (duration > 0) {
                    data.add(new RecordAudioFile(file, duration, date));
                } else {
                    file.delete();
                }
            }
            Collections.sort(data);
            return data;
        }
    }

    /**
     * Forwards playback state changes into the fragment's playing flag and row highlight.
     */
    private static class RecordAudioAudioManager extends AudioManager {

        private final RecordAudioFragment owner;

        RecordAudioAudioManager(@NonNull Context context, @NonNull RecordAudioFragment fragment) {
            super(context, fragment);
            this.owner = fragment;
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Reads through the owner's audioManager field, which holds this instance once
            // onAttach has assigned it.
            String streamUrl = owner.audioManager.getStreamUrl();
            boolean isValidStream = owner.audioManager.isPlaying() && streamUrl != null;

            owner._isPlaying = isValidStream;

            RecordAudioAdapter adapter = owner.adapter;
            if (adapter != null) {
                // A null URI clears the highlighted row when nothing valid is playing.
                Uri uri = isValidStream ? Uri.parse(streamUrl) : null;
                adapter.setPlayingUri(uri);
            }
        }
    }
}
