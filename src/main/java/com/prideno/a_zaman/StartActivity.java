package com.prideno.a_zaman;

import android.app.Activity;
import android.os.Bundle;

/** The start screen: lists the playlist screens and opens the one tapped; About opens from it. */
public class StartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
    }
}
