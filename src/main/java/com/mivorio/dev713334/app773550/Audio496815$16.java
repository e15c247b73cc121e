package com.mivorio.dev713334.app773550;

/**
 * Track callback bound to one Audio496815 and the AudioItem it was created for.
 */
final class Audio496815$16 implements TrackLoader.TrackCallback
{

    @Override
    public final void onTrackReady(TrackResult trackresult)
    {
        Audio496815.handleTrackResult(audio, item, trackresult);
    }

    @Override
    public final void onFileStatus(String s, int i)
    {
        // Only codes -3 and -1 record the file name; other codes leave errorFileName as it was.
        if (i == -3 || i == -1)
        {
            audio.errorFileName = s;
        }
    }

    Audio496815$16(Audio496815 audio496815, AudioItem audioitem)
    {
        audio = audio496815;
        item = audioitem;
    }

    private final Audio496815 audio;
    private final AudioItem item;
}
