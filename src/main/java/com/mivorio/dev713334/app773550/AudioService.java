package com.mivorio.dev713334.app773550;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the audio screen's tracks and keeps the playlist the playlist service last told it of.
 */
// SKELETON: the audio screen issue writes the playback part.
public class AudioService extends Service {
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
