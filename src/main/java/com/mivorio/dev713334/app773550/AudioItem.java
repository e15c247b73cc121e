/*
 * Holds one track's file URL, title, description and type, each set as given by the constructor.
 */
package com.mivorio.dev713334.app773550;

/**
 * One track of a Playlist.
 */
class AudioItem {
	String fileUrl;
	/**
	 * Shown in the track's row, the now-playing line and the track info dialog.
	 */
	String title;
	String description;
	String trackType;

	AudioItem(String fileUrl, String title, String description, String trackType) {
		this.fileUrl = fileUrl;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
