package com.mivorio.dev713334.app773550;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

// SKELETON: the gallery issue writes this.
public class PhotoViewPager extends ViewPager {
    Object e;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
