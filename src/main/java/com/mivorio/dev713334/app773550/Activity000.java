package com.mivorio.dev713334.app773550;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The home screen, named by R.array.activity_000_classes as the parent of the content screens: one
 * entry opens the audio screen, the other the gallery.
 */
public class Activity000 extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.home_title);
        // Each entry starts its screen on a tap. Home is not finished, so Back from either screen
        // returns here.
        open(R.id.open_audio, Audio496815.class);
        open(R.id.open_gallery, Gallery194881_Content.class);
    }

    /**
     * Ties a tap on viewId to starting screen. viewId must be in R.layout.home, or findViewById
     * gives null and this throws.
     */
    private void open(int viewId, final Class<?> screen) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Activity000.this, screen));
            }
        });
    }
}
