package com.mivorio.dev713334.app773550;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: the playlists issue writes this.
class Playlist {
	String id;
	String title;
	String author;
	String description;
	String artworkUrl;
	String category;
	final List<AudioItem> items = new ArrayList<AudioItem>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	Playlist(PlaylistFile file, Context context) {
	}

	static class PlaylistFile {
		enum PlaylistFileState { LOADING, SAVING, COMPLETE, FAILED, CANCELLED }

		volatile PlaylistFileState state;
		long timestamp;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
		}

		void load(Context context, String filename) throws IOException {
		}

		void write(DataOutputStream out) throws IOException {
		}

		boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}
	}

	static class PlaylistExpander {
		enum PlaylistExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED }

		volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
		String author;
		String description;
		String artworkUrl;
		String category;

		PlaylistExpander(String id, String title) {
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			return this;
		}

		Playlist getPlaylist() {
			return null;
		}

		void cancel() {
			state = PlaylistExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistExpanderState.CANCELLED;
		}
	}
}
