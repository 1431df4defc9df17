/*
 * Builds the titles index for index with the class names from activity_000_classes, so a row's
 * position picks both its label and the activity it starts. The options menu adds a single About
 * entry.
 */
package com.brirolia.meliavideoshot;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the screens of activity_000_classes by title and opens the one tapped.
 */
public class StartActivity extends ListActivity {
    /**
     * Kept for onListItemClick, where a row's position indexes it directly.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            titles[i] = ResourceNames.getSourceName(this, i);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The name must be the full class name of an activity in this package's manifest, or
        // startActivity throws ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, AndromoAboutActivity.class));
        return true;
    }
}
