package com.mivorio.dev713334.app773550;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The gallery's pager (R.layout.photo_main).
 */
public class PhotoViewPager extends ViewPager {
    /**
     * State held for the page being shown; the gallery clears it whenever another page is
     * selected. Nothing in the app sets it.
     */
    Object currentPageState;

    /**
     * The two-argument constructor lets the pager be inflated from R.layout.photo_main.
     */
    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
