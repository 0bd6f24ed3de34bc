/*
 * Builds the start list from two string arrays kept in step by position: one holds titles and the
 * other the matching activity class names.
 */
package com.prideno.a_zaman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start screen: lists the playlist screens and opens the one tapped; About opens from it. */
public class StartActivity extends ListActivity {
    /**
     * Menu.FIRST is the item id, matched again in onOptionsItemSelected.
     */
    private static final int MENU_ABOUT = Menu.FIRST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.start_screen_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Index i of start_screen_classes must name the screen for index i of start_screen_titles,
        // or the tap opens the wrong screen or overruns the array.
        String[] classes = getResources().getStringArray(R.array.start_screen_classes);
        // setClassName needs the fully qualified class name; a name with no registered activity
        // makes startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, classes[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.start_about)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ABOUT) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Other items, such as Home, are left to the framework's default handling.
        return super.onOptionsItemSelected(item);
    }
}
