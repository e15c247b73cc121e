package com.mivorio.dev713334.app773550;

/**
 * Shows dialog 2 with only the item's title and description; all album fields are blank.
 */
final class Audio496815$18 implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio496815.clearTrackInfo(audio);
        Audio496815.prepareTrackInfo(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        // Fields are filled and updateTrackInfo runs before the flag is set and the dialog shown.
        Audio496815.updateTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio496815$18(Audio496815 audio496815, AudioItem audioitem)
    {
        audio = audio496815;
        item = audioitem;
    }

    private final Audio496815 audio;
    private final AudioItem item;
}
