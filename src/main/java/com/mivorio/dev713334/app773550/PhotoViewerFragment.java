package com.mivorio.dev713334.app773550;

import android.support.v4.app.Fragment;

// SKELETON: the gallery issue writes this.
public class PhotoViewerFragment extends Fragment {
    public static PhotoViewerFragment newInstance(String path, String title, String caption, boolean captionsOn, AdHelper adHelper) {
        return new PhotoViewerFragment();
    }

    public void setCaptionVisible(boolean visible, boolean animate) {
    }
}
