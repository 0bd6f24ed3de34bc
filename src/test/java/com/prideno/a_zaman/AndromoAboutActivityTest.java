package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAppVersionBuildAndCopyright() {
        // Analytics state is global, so it is set explicitly before the first screen is built and
        // reset at the end for the tests that follow.
        AnalyticsHelper.disable();
        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About A Zaman", about.getActionBar().getTitle().toString());
        assertEquals("Version 5.1.2", text(about, R.id.app_version));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2020", text(about, R.id.copyright));
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        AnalyticsHelper.enable(about);
        // A new screen is built so that the check is made on a screen set up after enable.
        about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        AnalyticsHelper.disable();
    }
}
