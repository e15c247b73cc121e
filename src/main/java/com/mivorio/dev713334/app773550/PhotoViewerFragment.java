package com.mivorio.dev713334.app773550;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of the gallery: an asset photo sized to the page width, with its title and caption
 * below.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String PATH = "path";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTIONS_ON = "captionsOn";

    /**
     * The ad stand-in places nothing on a page, so adHelper is not kept.
     */
    public static PhotoViewerFragment newInstance(String path, String title, String caption, boolean captionsOn, AdHelper adHelper) {
        // Everything goes into the arguments, which the framework keeps when it recreates the
        // fragment. Fields would be lost.
        Bundle args = new Bundle();
        args.putString(PATH, path);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTIONS_ON, captionsOn);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_page, container, false);
        ImageView image = view.findViewById(R.id.photo_image);
        // Glide.with(this) needs fragment methods that support-v4 r7 lacks, so the load is tied
        // to the activity.
        Glide.with(getActivity()).load(Uri.parse("file:///android_asset/" + args.getString(PATH))).into(image);
        // The context menu for the image is registered with the activity, so the activity's own
        // menu callbacks handle it.
        getActivity().registerForContextMenu(image);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(TITLE));
        TextView caption = view.findViewById(R.id.photo_caption);
        caption.setText(args.getString(CAPTION));
        // The first state comes from the arguments, which setCaptionVisible keeps current.
        caption.setVisibility(args.getBoolean(CAPTIONS_ON) ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Kept in the arguments too, so a page whose view is not made yet, or that the pager or the
     * activity restores later, shows the state last set.
     */
    public void setCaptionVisible(boolean visible, boolean animate) {
        getArguments().putBoolean(CAPTIONS_ON, visible);
        View view = getView();
        // With no view yet, only the argument changes, and onCreateView applies it later.
        if (view == null) {
            return;
        }
        View caption = view.findViewById(R.id.photo_caption);
        int visibility = visible ? View.VISIBLE : View.GONE;
        // A caption already in the wanted state starts no animation.
        if (caption.getVisibility() == visibility) {
            return;
        }
        if (animate) {
            // A parent still draws a gone child while its animation runs, so it fades out too.
            Animation fade = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
            fade.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            caption.startAnimation(fade);
        }
        // Visibility changes at once, and the layout moves while the fade plays over it.
        caption.setVisibility(visibility);
    }
}
