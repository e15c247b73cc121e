/*
 * Checks that the track list, a DetachingRecyclerView, drops its adapter and its child views once
 * it is removed from its parent.
 */
package com.mivorio.dev713334.app773550;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenDetached() throws Exception {
        Audio496815 audio = Robolectric.buildActivity(Audio496815.class).setup().get();
        // Settling runs the screen's services so the list already has an adapter before it is
        // detached.
        new AppHost().settle();
        DetachingRecyclerView list = audio.findViewById(R.id.track_list);
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }
}
