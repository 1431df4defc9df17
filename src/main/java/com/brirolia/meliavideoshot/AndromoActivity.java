package com.brirolia.meliavideoshot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: the subclass sets its layout in setContentView(), and a Toolbar with the
 * id "toolbar" becomes the bar when isToolbarEnabled(). Up returns to the start screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ParentChecker {
        /** True when the activity is one of the screens its parent lists. */
        public boolean isReachable(Activity activity, String style) {
            return Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Both run once the subclass's onCreate has finished.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                TypedValue color = new TypedValue();
                boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, color, true);
                onToolbarSwatchReady(found ? color.data : -1, -1);
                onDelayedAdLoad();
            }
        });
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when ads may load. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colours; -1 means no colour. */
    protected void onToolbarSwatchReady(int defaultToolbarColor, int vibrantToolbarColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent(this, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
