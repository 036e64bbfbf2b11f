/*
 * Shows an About screen. The layout's toolbar becomes the action bar, with an Up button and a
 * title built from the app name. Text views are filled from formatted string resources, the
 * analytics notice follows Analytics.isEnabled(), and the branding views and custom text are
 * hidden. Each view lookup is null-checked, so a layout missing any of these ids still opens.
 * Choosing Up finishes the activity.
 */
package com.lordenia.gims.sans.net;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	setContentView(R.layout.about_layout);

        // The toolbar field keeps this result. When the layout has no toolbar, only an error is
        // logged, and getSupportActionBar below may then return null, which is why the action bar
        // is checked.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //noinspection ConstantConditions
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // The title resource is formatted with the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // app version
        TextView aboutTextView = (TextView) findViewById(R.id.app_version);
        if (aboutTextView != null) {
            // Html.fromHtml renders markup in the version string; the version name comes from
            // AppInfo, with this activity as the context.
            CharSequence aboutMsg = Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(AndromoAboutActivity.this)));
            aboutTextView.setText(aboutMsg);
        }

        // app developer
        aboutTextView = (TextView) findViewById(R.id.app_developer);
        if (aboutTextView != null) {
            // The developer name is wrapped in bold tags, so the text has to go through
            // Html.fromHtml, and the view is forced visible.
            aboutTextView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>exampledev</b>")));
            aboutTextView.setVisibility(View.VISIBLE);
        }

        // build version
        aboutTextView = (TextView) findViewById(R.id.build_version);
        if (aboutTextView != null) {
            String aboutMsg = getString(R.string.about_dialog_build_version, "5.1.2/476");
            aboutTextView.setText(aboutMsg);
        }

        // copyright
        aboutTextView = (TextView) findViewById(R.id.copyright);
        if (aboutTextView != null) {
            String aboutMsg = getString(R.string.about_dialog_copyright, "2019");
            aboutTextView.setText(aboutMsg);
        }

        View v = findViewById(R.id.analytics_notice);
        if (v != null) {
            // GONE rather than INVISIBLE, so a hidden notice takes no layout space.
            v.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
        }

        v = findViewById(R.id.about_separator);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }

        v = findViewById(R.id.about_andromo);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        v = findViewById(R.id.andromo_logo);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.andromo_banner);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        aboutTextView = (TextView) findViewById(R.id.custom_text);
        if (aboutTextView != null) {
            aboutTextView.setVisibility(View.GONE);

        }
    }

    // The action bar item Selected method
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled. After finish(), the call still falls through to the
        // superclass, and its result is returned.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected Toolbar toolbar;
}
