package com.mivorio.dev713334.app773550;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * The audio screen: the tracks of the playlist that Audio496815_PlaylistManager loads (or, the
 * first time, expands from the track arrays and saves), one row a track. Tapping a row downloads
 * the track through TrackLoader and plays it in AudioService; a row's info button shows the
 * track's album info.
 */
public class Audio496815 extends MivorioActivity {
    /**
     * The playlist is loaded from this file, and after the first expansion it is saved to it. The
     * load and the expand request must use the same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio496815.playlist";
    /**
     * Bundle key for the dialog 2 values, saved only while that dialog shows.
     */
    private static final String TRACK_INFO_STATE = "TrackInfo";
    /**
     * Ids for showDialog, which onCreateDialog tells apart.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_READING_TRACK_INFO = 3;
    /** The track info dialog's rows and their labels, in the order of trackInfo(). */
    private static final int[] INFO_ROWS = {R.id.info_title, R.id.info_artist, R.id.info_album,
            R.id.info_year, R.id.info_notes, R.id.info_description};
    /**
     * Must have as many entries as INFO_ROWS, in the same order, since updateTrackInfo indexes
     * both by i. Each label takes its value as a format argument.
     */
    private static final int[] INFO_LABELS = {R.string.Audio496815_info_title, R.string.Audio496815_info_artist,
            R.string.Audio496815_info_album, R.string.Audio496815_info_year, R.string.Audio496815_info_notes,
            R.string.Audio496815_info_description};

    /**
     * One helper is shared by all instances, and it holds no state.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /** Name of the last track file that failed to load, set by the track callback. */
    String errorFileName;
    /**
     * Values of dialog 2, in trackInfo() order. They are saved with the screen while it shows.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoNotes;
    String infoDescription;
    /** True from when dialog 2 is about to show until it is dismissed. */
    boolean showingTrackInfo;
    /** Dialog 2's content, built by prepareTrackInfo. */
    private View trackInfoView;
    private DetachingRecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no saved playlist was found. LOADED and EXPANDED both mean the
            // current playlist can be shown.
            if (Audio496815_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    /**
     * Plays the downloaded track, or tells which file could not be had.
     */
    static void handleTrackResult(Audio496815 audio, AudioItem item, TrackResult result) {
        if (result.ready) {
            // A ready result carries the downloaded file, which AudioService is started to play.
            audio.startService(AudioService.createPlayIntent(audio, result.file));
            ((TextView) audio.findViewById(R.id.now_playing)).setText(audio.getString(R.string.Audio496815_now_playing, item.title));
        } else {
            // errorFileName is the name onFileStatus last recorded, or null if none was.
            Toast.makeText(audio, audio.getString(R.string.Audio496815_unable_to_load_track, audio.errorFileName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empties the info fields and marks dialog 2 as not showing. The info callbacks call this
     * before filling the fields again.
     */
    static void clearTrackInfo(Audio496815 audio) {
        audio.infoTitle = null;
        audio.infoArtist = null;
        audio.infoAlbum = null;
        audio.infoYear = null;
        audio.infoNotes = null;
        audio.infoDescription = null;
        audio.showingTrackInfo = false;
    }

    /**
     * Builds dialog 2's content when it is not built yet, and fills it from the info fields.
     */
    static void prepareTrackInfo(Audio496815 audio) {
        if (audio.trackInfoView == null) {
            // Inflated without a parent, since the AlertDialog hosts it. It is built once and
            // reused each time dialog 2 shows.
            audio.trackInfoView = audio.getLayoutInflater().inflate(R.layout.audio_track_info, null);
        }
        updateTrackInfo(audio);
    }

    /**
     * Puts the info fields into dialog 2's content, where it is built; a blank field hides its row.
     */
    static void updateTrackInfo(Audio496815 audio) {
        // Before dialog 2's content exists there is nothing to fill. prepareTrackInfo fills it
        // once it is built.
        if (audio.trackInfoView == null) {
            return;
        }
        String[] values = audio.trackInfo();
        for (int i = 0; i < INFO_ROWS.length; i++) {
            TextView row = audio.trackInfoView.findViewById(INFO_ROWS[i]);
            row.setText(audio.getString(INFO_LABELS[i], values[i]));
            // Both null and "" hide the row.
            row.setVisibility(TextUtils.isEmpty(values[i]) ? View.GONE : View.VISIBLE);
        }
    }

    private String[] trackInfo() {
        // The order must match INFO_ROWS, INFO_LABELS and the saved array read back in onCreate.
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoNotes, infoDescription};
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up is offered only when the theme's name contains "material".
        return themeHelper.hasStyle(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Up leads to the first class named in this array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio496815_activity_title);
        trackList = findViewById(R.id.track_list);

        // Dialog 2 is rebuilt with the screen, so the info it showed must come back first.
        String[] info = savedInstanceState == null ? null : savedInstanceState.getStringArray(TRACK_INFO_STATE);
        // The array exists only if dialog 2 was showing when the state was saved, so finding it
        // sets the flag. It is in trackInfo() order and must hold six entries.
        if (info != null) {
            infoTitle = info[0];
            infoArtist = info[1];
            infoAlbum = info[2];
            infoYear = info[3];
            infoNotes = info[4];
            infoDescription = info[5];
            showingTrackInfo = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while dialog 2 shows. Otherwise nothing is restored and the dialog does not
        // come back.
        if (showingTrackInfo) {
            outState.putStringArray(TRACK_INFO_STATE, trackInfo());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is registered before the load is requested, so a quick answer from the
        // service is not missed.
        IntentFilter filter = new IntentFilter(Audio496815_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio496815_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio496815_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // The playlist service's broadcasts carry this category, and a filter must name it to
        // match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Every onStart asks for the playlist again. The answer comes back as one of the
        // broadcasts above.
        startService(Audio496815_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onStop() {
        // Unregistered first, so no broadcast reaches a stopped screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Nothing is left to show a playlist still being loaded or expanded.
        if (Audio496815_PlaylistManager.isLoading(this)) {
            startService(new Intent(Audio496815_PlaylistManager.ACTION_CANCEL_LOADING, null, this, Audio496815_PlaylistManager.class));
        }
        super.onStop();
    }

    /**
     * With no saved playlist, makes the screen's own playlist current and has it expanded from the
     * track arrays and saved.
     */
    private void expandPlaylist() {
        // The playlist's details come from string resources. It is made current before the expand
        // request is sent.
        Playlist playlist = new Playlist(getString(R.string.Audio496815_playlist_id), getString(R.string.Audio496815_playlist_title));
        playlist.author = getString(R.string.Audio496815_playlist_author);
        playlist.description = getString(R.string.Audio496815_playlist_description);
        playlist.artworkUrl = getString(R.string.Audio496815_playlist_artwork_url);
        playlist.category = getString(R.string.Audio496815_playlist_category);
        Audio496815_PlaylistManager.setCurrentPlaylist(playlist);

        // Passes the resource ids of the four track arrays, not their contents, along with the
        // file name and a flag to save once expanded.
        startService(new Intent(Audio496815_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, this, Audio496815_PlaylistManager.class)
                .putExtra(Audio496815_PlaylistManager.EXTRA_INTENT_FILES_RES_ID, R.array.Audio496815_track_files)
                .putExtra(Audio496815_PlaylistManager.EXTRA_INTENT_TITLES_RES_ID, R.array.Audio496815_track_titles)
                .putExtra(Audio496815_PlaylistManager.EXTRA_INTENT_DESCRIPTIONS_RES_ID, R.array.Audio496815_track_descriptions)
                .putExtra(Audio496815_PlaylistManager.EXTRA_INTENT_TRACK_TYPES_RES_ID, R.array.Audio496815_track_types)
                .putExtra(Audio496815_PlaylistManager.EXTRA_INTENT_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audio496815_PlaylistManager.EXTRA_INTENT_SAVE_AFTER_EXPANDING, true));
    }

    private void showTracks() {
        // A new adapter is set each time a playlist broadcast arrives. Rows follow the order of
        // the current playlist's items.
        trackList.setAdapter(new TrackAdapter(Audio496815_PlaylistManager.getCurrentPlaylist().items));
    }

    /**
     * Shows dialog 3 while the item's album info is read from its downloaded file off the UI
     * thread; the result callbacks replace it with dialog 2, or a toast when reading fails.
     */
    private void showTrackInfo(AudioItem item) {
        // Dialog 3 is shown before the file check, so every path after it has one to remove.
        showDialog(DIALOG_READING_TRACK_INFO);
        final File file = TrackLoader.trackFile(this, item);
        // A track not downloaded yet has no file to read tags from. Only its title and description
        // are shown, run here on the UI thread.
        if (!file.isFile()) {
            new ShowItemInfo(this, item).run();
            return;
        }
        final AlbumInfoCallback callback = new ShowAlbumInfo(this, item);
        // Reading tags can be slow, so it runs on its own thread, and each result is posted back
        // to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AlbumInfo info = AlbumInfo.read(file.getPath());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAlbumInfo(info);
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new ShowInfoError(Audio496815.this));
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.Audio496815_reading_track_info));
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // Content is built and filled before the dialog is created. When the screen is
            // rebuilt, the fields restored in onCreate fill it.
            prepareTrackInfo(this);
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.Audio496815_track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // However the dialog is closed, the flag is cleared, so its values are no longer
            // saved.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> items;

        TrackAdapter(List<AudioItem> items) {
            // The list is held as given, not copied.
            this.items = items;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.audio_track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The item is set on every bind, since holders are reused for other rows.
            holder.item = items.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * A track's row: a tap plays the track, its info button shows the track's info.
     */
    private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        AudioItem item;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
            itemView.setOnClickListener(this);
            // The row and its info button share one listener, and onClick tells them apart by id.
            itemView.findViewById(R.id.track_info).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.track_info) {
                showTrackInfo(item);
            } else {
                // A tap anywhere else on the row loads the track and then plays it.
                TrackLoader.load(Audio496815.this, item, new PlayTrackCallback(Audio496815.this, item));
            }
        }
    }

    /**
     * Track callback bound to one Audio496815 and the AudioItem it was created for.
     */
    static final class PlayTrackCallback implements TrackLoader.TrackCallback {

        @Override
        public final void onTrackReady(TrackResult trackResult) {
            Audio496815.handleTrackResult(audio, item, trackResult);
        }

        @Override
        public final void onFileStatus(String fileName, int status) {
            // Only an unusable file and a download error record the file name; other codes leave
            // errorFileName as it was.
            if (status == TrackLoader.STATUS_FILE_UNUSABLE || status == TrackLoader.STATUS_DOWNLOAD_ERROR) {
                audio.errorFileName = fileName;
            }
        }

        PlayTrackCallback(Audio496815 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        private final Audio496815 audio;
        private final AudioItem item;
    }

    /**
     * Replaces dialog 3 with track info dialog 2 once album info for the item arrives.
     */
    static final class ShowAlbumInfo implements AlbumInfoCallback {

        @Override
        public final void onAlbumInfo(AlbumInfo albumInfo) {
            // Dialog 3 is removed, not just dismissed, so the activity does not bring it back
            // later.
            audio.removeDialog(DIALOG_READING_TRACK_INFO);
            Audio496815.clearTrackInfo(audio);
            audio.infoTitle = item.title;
            // Without album info, artist, album and year become empty strings instead of keeping
            // earlier values.
            if (albumInfo != null) {
                audio.infoArtist = albumInfo.artist;
                audio.infoAlbum = albumInfo.album;
                audio.infoYear = albumInfo.year;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
            }
            // Album info holds no notes, so notes stay empty and that row is hidden.
            audio.infoNotes = "";
            audio.infoDescription = item.description;
            // This fills content only if it is already built. prepareTrackInfo below builds it
            // when needed.
            Audio496815.updateTrackInfo(audio);
            // The flag is set and prepareTrackInfo runs only after every field is filled, just
            // before dialog 2 is shown.
            audio.showingTrackInfo = true;
            Audio496815.prepareTrackInfo(audio);
            audio.showDialog(DIALOG_TRACK_INFO);
        }

        ShowAlbumInfo(Audio496815 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        private final Audio496815 audio;
        private final AudioItem item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; all album fields are blank.
     */
    static final class ShowItemInfo implements Runnable {

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_READING_TRACK_INFO);
            Audio496815.clearTrackInfo(audio);
            // Runs on the cleared fields, so the content is filled again by updateTrackInfo below.
            Audio496815.prepareTrackInfo(audio);
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
            audio.infoNotes = "";
            audio.infoDescription = item.description;
            // Fields are filled and updateTrackInfo runs before the flag is set and the dialog is
            // shown.
            Audio496815.updateTrackInfo(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }

        ShowItemInfo(Audio496815 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        private final Audio496815 audio;
        private final AudioItem item;
    }

    /**
     * Tells that the track info could not be read.
     */
    static final class ShowInfoError implements Runnable {

        @Override
        public final void run() {
            // Dialog 3 is removed first, as in the other result callbacks.
            audio.removeDialog(DIALOG_READING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        ShowInfoError(Audio496815 audio) {
            this.audio = audio;
        }

        private final Audio496815 audio;
    }
}
