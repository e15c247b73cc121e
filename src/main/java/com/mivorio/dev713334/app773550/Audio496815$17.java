package com.mivorio.dev713334.app773550;

/**
 * Replaces dialog 3 with track info dialog 2 once album info for the item arrives.
 */
final class Audio496815$17 implements AlbumInfoCallback
{

    @Override
    public final void onAlbumInfo(AlbumInfo albuminfo)
    {
        audio.removeDialog(3);
        Audio496815.clearTrackInfo(audio);
        audio.infoTitle = item.title;
        // Without album info, artist, album and year become empty strings instead of keeping
        // earlier values.
        if (albuminfo != null)
        {
            audio.infoArtist = albuminfo.artist;
            audio.infoAlbum = albuminfo.album;
            audio.infoYear = albuminfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio496815.updateTrackInfo(audio);
        // The flag is set and prepareTrackInfo runs only after every field is filled, just before
        // dialog 2 is shown.
        audio.showingTrackInfo = true;
        Audio496815.prepareTrackInfo(audio);
        audio.showDialog(2);
    }

    Audio496815$17(Audio496815 audio496815, AudioItem audioitem)
    {
        audio = audio496815;
        item = audioitem;
    }

    private final Audio496815 audio;
    private final AudioItem item;
}
