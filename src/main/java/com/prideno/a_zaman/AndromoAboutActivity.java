package com.prideno.a_zaman;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the color of the status bar for LOLLIPOP and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set,
            // so the flag is added first; the colour comes from the theme's colorPrimaryDark
            // attribute.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        // Set content view
        setContentView(R.layout.about_layout);

        // Find toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar, getSupportActionBar depends on the theme's own action bar and may
        // return null, which the check below covers.
        if (toolbar != null) {
            // Set the support toolbar
            setSupportActionBar(toolbar);
        } else {
            android.util.Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Set the title on the toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            // The home icon is hidden but the up arrow is enabled; tapping it reaches
            // onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView textView;

        // Set the app version number
        textView = (TextView)findViewById(R.id.app_version);
        if (textView != null) {
            // The version text goes through Html.fromHtml, so markup in the string resource is
            // rendered rather than shown literally.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getVersionName(this))));
        }

        // Set the app developer
        textView = (TextView)findViewById(R.id.app_developer);
        if (textView != null) {
            // The developer name is wrapped in bold tags for fromHtml to render, and the view is
            // forced visible whatever the layout's initial visibility is.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            textView.setVisibility(View.VISIBLE);
        }

        // Set the app build version
        textView = (TextView)findViewById(R.id.build_version);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        // Set the app copyright
        textView = (TextView)findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_copyright, "2020"));
        }

        // Set the analytics notice
        View view = findViewById(R.id.analytics_notice);
        if (view != null)
            view.setVisibility(AnalyticsHelper.isEnabled() ? View.VISIBLE : View.GONE);
        view = findViewById(R.id.about_separator);
        if (view != null)
            view.setVisibility(View.VISIBLE);

        // These views and custom_text are always set to GONE, which also removes the layout space
        // they would take.
        view = findViewById(R.id.about_andromo);
        if (view != null)
            view.setVisibility(View.GONE);
        view = findViewById(R.id.andromo_logo);
        if (view != null)
            view.setVisibility(View.GONE);
        view = findViewById(R.id.andromo_banner);
        if (view != null)
            view.setVisibility(View.GONE);

        textView = (TextView)findViewById(R.id.custom_text);
        if (textView != null)
            textView.setVisibility(View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // There is no break or early return, so after finish() the call still falls through to
            // super.onOptionsItemSelected.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
