/*
 * Shows the trash as a grid with one tile per non-empty group in Statics.trashList, rebuilt on
 * every resume. Tapping a tile stores that group in Statics.currentGroup and opens
 * TrashPhotoViewActivity, which reads the group from there and edits it in place. The empty-trash
 * button first checks the "timeEnd" preference. While that time lies in the future, the button
 * asks for confirmation, deletes every trashed file and saves the emptied list. Otherwise it opens
 * PurchaseActivity.
 */
package ru.ralnenix.photocleaner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;

import ru.ralnenix.photocleaner.tools.Analytic;
import ru.ralnenix.photocleaner.utils.BundleMaker;

public class TrashListActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    TrashListAdapter adapter;
    ArrayList<PhotoGroup> items;
    TextView clearTrashButton;

    boolean listUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash_list);

        recyclerView = findViewById(R.id.ignore_list);
        // The column count also sets the tile width, so previews load at display width divided by
        // columns. For example, 1080 px over 3 columns gives 360 px.
        int columns = Utils.calculateColumnsCount(this, 100);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), columns));

        clearTrashButton = findViewById(R.id.clearTrashButton);

        // The adapter keeps a reference to this same list object, so changes through the adapter
        // and through items are the same changes.
        items = new ArrayList<PhotoGroup>();

        adapter = new TrashListAdapter(items, Utils.getDisplayWidth(this) / columns);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's layout position indexes the adapter list. The group stored
                // here is therefore the same instance held in trashList, so the photo view's
                // removals show up in the trash.
                Statics.currentGroup = adapter.get(recyclerView.getChildLayoutPosition(v));
                Intent intent = new Intent(TrashListActivity.this, TrashPhotoViewActivity.class);
                startActivity(intent);
            }
        };
        adapter.setOnItemClickListener(listener);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The grid is rebuilt so the column count follows the new width.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), Utils.calculateColumnsCount(this, 100)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ignore_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.unignore_all){
            Statics.ignoreList.clear();
            adapter.clear();
            // Records the change so that onDestroy writes the ignore file once, when the screen
            // closes.
            listUpdated = true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Saves only if the menu changed the list. An IOException is printed, and the in-memory
        // list is left as it is.
        if (listUpdated) {
            try {
                Statics.updateIgnoreList(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sums photo counts over all groups, empty ones included, and logs the total with the open
        // event.
        int photos = 0;
        for (PhotoGroup group: Statics.trashList)
            photos += group.size();
        Analytic.log("Trash Open",new BundleMaker().addInt("TrashOpen", photos).addString("Folder", "Trash").make());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt from scratch because the photo view may have removed items or whole groups from
        // trashList while this screen was paused. Empty groups are left out so that no tile shows
        // zero.
        adapter.clear();
        for (PhotoGroup group: Statics.trashList)
            if (group.size() != 0)
                adapter.add(group);
        // The button state depends on the number of groups, not photos, so a trashList holding
        // only empty groups still enables it.
        clearTrashButton.setEnabled(Statics.trashList.size() > 0);
        clearTrashButton.setBackgroundColor(getColor(Statics.trashList.size() > 0 ? R.color.colorAccent : android.R.color.darker_gray));
        adapter.notifyDataSetChanged();
    }

    public void onEmptyTrashClick(View view) {
        Context context = getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing "timeEnd" defaults to 0, which makes timeLeft negative and routes the tap to
        // PurchaseActivity.
        long endTime = sharedPref.getLong("timeEnd", 0);
        long timeLeft = endTime - System.currentTimeMillis();
        if (timeLeft > 0) {
            new EmptyTrashDialog().setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (PhotoGroup group: Statics.trashList)
                        for (PhotoItem item: group.getItems()){
                            try {
                                // Each delete is tried on its own, and a false result or an
                                // exception is only logged. Files that were not deleted are still
                                // dropped from the list below.
                                boolean deleted = item.getFile().delete();
                                Log.d("deletedRows", "" + deleted);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    Statics.trashList.clear();
                    try {
                        // Saving the cleared list leaves an empty file, so a later readTrashList
                        // starts with no groups.
                        Statics.updateTrashList(getApplicationContext());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    clearTrashButton.setEnabled(Statics.trashList.size() > 0);
                    clearTrashButton.setBackgroundColor(getColor(Statics.trashList.size() > 0 ? R.color.colorAccent : android.R.color.darker_gray));
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                    TrashListActivity.this.finish();
                }
            }).setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show(getSupportFragmentManager(), "emptyTrashDialog");
            return;
        }
        startActivity(new Intent(TrashListActivity.this, PurchaseActivity.class));
    }
}
