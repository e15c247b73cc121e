package com.mivorio.dev713334.app773550;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, built from resources by a PlaylistExpander or read back by a
 * PlaylistFile.
 */
class Playlist {
	String id;
	String title;
	String author;
	String description;
	String artworkUrl;
	String category;
	final List<AudioItem> items = new ArrayList<AudioItem>();

	/**
	 * Constructor.
	 *
	 * @param id playlist id
	 * @param title playlist title
	 */
	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Build a playlist from a file that has been loaded.
	 *
	 * @param file loaded playlist file
	 * @param context Context (the file already holds every field)
	 */
	Playlist(PlaylistFile file, Context context) {
		// The tracks are added by reference into a new list, so this playlist and the file's
		// playlist share the same AudioItem objects.
		this(file.playlist.id, file.playlist.title);
		author = file.playlist.author;
		description = file.playlist.description;
		artworkUrl = file.playlist.artworkUrl;
		category = file.playlist.category;
		items.addAll(file.playlist.items);
	}

	/**
	 * A playlist as stored in the app's private storage: a magic number, the time it was written,
	 * the playlist's fields, then its tracks.
	 */
	static class PlaylistFile {
		enum PlaylistFileState { LOADING, SAVING, COMPLETE, FAILED, CANCELLED }

		/**
		 * First int of every playlist file ("PLS1"), so a foreign file is refused.
		 */
		private static final int MAGIC = 0x504C5331;

		// Set from the service's main thread by a cancel while the worker loads.
		volatile PlaylistFileState state;
		long timestamp;
		Playlist playlist;

		/**
		 * Constructor for a file to load into.
		 */
		PlaylistFile() {
			// LOADING from the start, so a cancel that comes before load() is not overwritten.
			state = PlaylistFileState.LOADING;
		}

		/**
		 * Constructor for a file to write.
		 *
		 * @param playlist playlist to write
		 */
		PlaylistFile(Playlist playlist) {
			// The state stays null here; isCancelled() is false, and write() never reads the
			// state.
			this.playlist = playlist;
			timestamp = System.currentTimeMillis();
		}

		/**
		 * Read a playlist file from the app's private storage. A cancel stops the load between
		 * tracks and leaves the state CANCELLED.
		 *
		 * @param context Context
		 * @param filename name of file to load
		 *
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if the file is truncated or is not a playlist file (state FAILED)
		 */
		void load(Context context, String filename) throws IOException {
			// Opened outside the try, so a missing file throws FileNotFoundException with the
			// state still LOADING, not FAILED.
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

			try {
				// A file too short even for this int throws EOFException and ends FAILED.
				if(in.readInt() != MAGIC) {
					throw new IOException("Not a playlist file: " + filename);
				}

				timestamp = in.readLong();
				// Java evaluates arguments left to right, so the id is read before the title,
				// matching write().
				playlist = new Playlist(readString(in), readString(in));
				playlist.author = readString(in);
				playlist.description = readString(in);
				playlist.artworkUrl = readString(in);
				playlist.category = readString(in);

				// A negative count reads no tracks. A count larger than the tracks present hits
				// end of file and fails.
				int count = in.readInt();

				// Tracks read before a cancel stay in the playlist, and the state is left
				// CANCELLED.
				for(int n = 0; n < count && !isCancelled(); n++) {
					playlist.items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}

				// Skipped on cancel, so CANCELLED is not replaced by COMPLETE.
				if(!isCancelled()) {
					state = PlaylistFileState.COMPLETE;
				}
			}
			catch(IOException e) {
				state = PlaylistFileState.FAILED;
				// Rethrown so the caller still sees the cause after the state is set.
				throw e;
			}
			finally {
				// Runs on success, failure and cancel alike.
				in.close();
			}
		}

		/**
		 * Write the playlist and this file's timestamp.
		 *
		 * @param out stream to write to
		 *
		 * @throws IOException if writing fails
		 */
		void write(DataOutputStream out) throws IOException {
			// The field order here must match load() exactly, since the format carries no field
			// names.
			out.writeInt(MAGIC);
			out.writeLong(timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.title);
			writeString(out, playlist.author);
			writeString(out, playlist.description);
			writeString(out, playlist.artworkUrl);
			writeString(out, playlist.category);
			// The count comes before the tracks so load() knows how many to read.
			out.writeInt(playlist.items.size());

			for(AudioItem item : playlist.items) {
				// Four strings per track, in the order load() passes them to AudioItem.
				writeString(out, item.fileUrl);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.trackType);
			}
		}

		boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		/**
		 * Strings are written with a presence flag, so a null field reads back as null.
		 */
		private static void writeString(DataOutputStream out, String value) throws IOException {
			// writeUTF cannot take null, hence the flag.
			out.writeBoolean(value != null);

			if(value != null) {
				// writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
				// encoded bytes.
				out.writeUTF(value);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			// Must mirror writeString(): the flag first, then the text only when the flag is true.
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds a playlist from parallel arrays of track file URLs, titles, descriptions and types.
	 */
	static class PlaylistExpander {
		enum PlaylistExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED }

		// Set from the service's main thread by a cancel while the worker expands.
		volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
		String author;
		String description;
		String artworkUrl;
		String category;
		private final String id;
		private final String title;
		private Playlist playlist = null;

		/**
		 * Constructor.
		 *
		 * @param id id of the playlist to build
		 * @param title title of the playlist to build
		 */
		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Build the playlist, one track per file; a cancel stops it between tracks.
		 *
		 * @return this expander, whose getPlaylist() gives the result
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel that came before expanding began stays in force.
			if(isCancelled()) {
				return this;
			}

			state = PlaylistExpanderState.EXPANDING;

			// The expander's author and other fields are copied now, so changing them after
			// expand() does not reach the result.
			Playlist result = new Playlist(id, title);
			result.author = author;
			result.description = description;
			result.artworkUrl = artworkUrl;
			result.category = category;

			// Every array must be at least as long as files, or indexing throws
			// ArrayIndexOutOfBoundsException; extra entries are ignored.
			for(int n = 0; n < files.length && !isCancelled(); n++) {
				result.items.add(new AudioItem(files[n], titles[n], descriptions[n], trackTypes[n]));
			}

			// On cancel the partial list is dropped and getPlaylist() stays null.
			if(!isCancelled()) {
				// Assigned before the volatile state write, so a thread that reads EXPANDED also
				// sees this playlist.
				playlist = result;
				state = PlaylistExpanderState.EXPANDED;
			}

			return this;
		}

		/**
		 * @return the expanded playlist, or <code>null</code> if not expanded (or cancelled)
		 */
		Playlist getPlaylist() {
			return playlist;
		}

		/**
		 * Callable from any thread; expand() notices the cancel before the next track.
		 */
		void cancel() {
			state = PlaylistExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistExpanderState.CANCELLED;
		}
	}
}
