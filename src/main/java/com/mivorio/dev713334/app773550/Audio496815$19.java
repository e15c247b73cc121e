package com.mivorio.dev713334.app773550;

import android.widget.Toast;

final class Audio496815$19 implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the other result
        // callbacks.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio496815$19(Audio496815 audio496815)
    {
        audio = audio496815;
    }

    private final Audio496815 audio;
}
