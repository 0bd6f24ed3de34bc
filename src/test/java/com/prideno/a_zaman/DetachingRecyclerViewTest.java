/*
 * Opens a screen through the AppHost rule and checks that its DetachingRecyclerView shows three
 * rows, then takes the activity through pause, stop and destroy and checks that the list has
 * dropped both its adapter and its row views.
 */
package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void aScreensListShowsItsRowsAndLetsGoWhenTheScreenCloses() {
        ActivityController<Audio476653> controller = host.open(Audio476653.class, "Playlist 476653");
        DetachingRecyclerView list = (DetachingRecyclerView) controller.get().findViewById(R.id.recycler);
        ViewGroup rows = AppHost.rows(controller.get());
        assertEquals(3, rows.getChildCount());

        // Only after the full pause, stop and destroy sequence are the adapter and the rows
        // expected to be gone.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
        assertEquals(0, rows.getChildCount());
    }
}
