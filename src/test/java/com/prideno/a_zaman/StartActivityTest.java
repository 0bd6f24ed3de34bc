/*
 * Checks StartActivity's navigation with the app hosted by the AppHost rule. Clicking the menu
 * item with id Menu.FIRST must start AndromoAboutActivity. Up from a playlist screen must start
 * StartActivity and also finish that screen.
 */
package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void aboutItemOpensAbout() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(android.view.Menu.FIRST);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upFromAPlaylistScreenReopensTheStartScreen() {
        Audio476653 screen = host.open(Audio476653.class, "Playlist 476653").get();
        shadowOf(screen).clickMenuItem(android.R.id.home);

        assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Finishing the screen keeps it from staying on the back stack under the reopened start
        // screen.
        assertTrue(screen.isFinishing());
    }
}
