package com.brirolia.meliavideoshot;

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

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // If the layout has no toolbar, only an error is logged, and getSupportActionBar below may
        // then return null, which the next block allows for.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title resource is formatted with the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView versionDisplay = (TextView) findViewById(R.id.app_version);
        if (versionDisplay != null) {
            // Html.fromHtml lets the formatted version text carry markup around the value from
            // VersionInfo.getAppVersion.
            versionDisplay.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getAppVersion(this))));
        }

        TextView developer = (TextView) findViewById(R.id.app_developer);
        if (developer != null) {
            // The developer name is passed wrapped in bold tags, which fromHtml renders as bold,
            // and the view is then made visible explicitly.
            developer.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            developer.setVisibility(View.VISIBLE);
        }

        TextView buildDisplay = (TextView) findViewById(R.id.build_version);
        if (buildDisplay != null) {
            buildDisplay.setText(getString(R.string.about_dialog_build_version, "5.1.1/457"));
        }

        TextView copyrightDisplay = (TextView) findViewById(R.id.copyright);
        if (copyrightDisplay != null) {
            copyrightDisplay.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice is shown only while Analytics.isEnabled() is true; otherwise it is GONE
            // and takes no space.
            analyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
        }

        View separatorDisplay = findViewById(R.id.about_separator);
        if (separatorDisplay != null) {
            separatorDisplay.setVisibility(View.VISIBLE);
        }

        // The separator is forced visible, while this view and the three after it are set to GONE.
        View andromoDisplay = findViewById(R.id.about_andromo);
        if (andromoDisplay != null) {
            andromoDisplay.setVisibility(View.GONE);
        }

        View logoDisplay = findViewById(R.id.andromo_logo);
        if (logoDisplay != null) {
            logoDisplay.setVisibility(View.GONE);
        }

        View bannerDisplay = findViewById(R.id.andromo_banner);
        if (bannerDisplay != null) {
            bannerDisplay.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home or up item closes the screen, and the event is still passed to super, whose
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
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
