package com.mivorio.dev713334.app773550;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the audio screen's tracks and keeps the playlist the playlist service last told it of.
 * Started with ACTION_PLAY and the track's file as the intent's data, it plays that file with a
 * MediaPlayer, in place of any track it was playing.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.mivorio.dev713334.app773550.AudioService.action.PLAY";

	/**
	 * Static and volatile, so a playlist set on one thread is seen on another without locking.
	 */
	private static volatile Playlist playlist;

	/**
	 * The player of the track being played, or null.
	 */
	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static Intent createPlayIntent(Context context, File file) {
		return new Intent(ACTION_PLAY, Uri.fromFile(file), context, AudioService.class);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_PLAY.equals(intent.getAction())) {
			// The play intent's data is a file URI, so getPath gives the file's path.
			play(intent.getData().getPath());
		}
		// Not sticky: if the process dies, the service is not restarted to replay a track.
		return START_NOT_STICKY;
	}

	private void play(String path) {
		// The previous player is released first, so only one track plays at a time.
		release();
		player = new MediaPlayer();
		// With nothing left to play the service ends, and onDestroy frees the player.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopSelf();
			}
		});
		try {
			// The file is local, so preparing on this thread is quick.
			player.setDataSource(path);
			player.prepare();
			player.start();
		}
		catch(IOException e) {
			// A file that can't be played frees the player and ends the service instead of leaving
			// it running idle.
			e.printStackTrace();
			release();
			stopSelf();
		}
	}

	private void release() {
		if(player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
