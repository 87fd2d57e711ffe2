/*
 * Shows the groups of Statics.groups as cards in a grid and opens a tapped one in a viewer. The
 * adapter starts empty in onCreate and is filled only in onResume. Because of that, the first
 * showing and every return both go through the same rebuild.
 */
package ru.ralnenix.photocleaner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The month list: a card per group of Statics.groups, newest first. A tap opens the month in
 * OtherPhotoViewActivity through Statics.currentGroup.
 */
public class OtherActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    OtherListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.other_list);
        // The span count is kept at least 1, since GridLayoutManager rejects a count below 1. This
        // matters if otherCols is 0 or negative.
        recyclerView.setLayoutManager(new GridLayoutManager(this, Math.max(1, Statics.otherCols)));
        adapter = new OtherListAdapter(new ArrayList<>());
        adapter.setOnItemClickListener((View v) -> {
            // The tapped view's layout position picks the card. Statics.currentGroup has to be set
            // before the start, because the viewer reads its group from there.
            Statics.currentGroup = adapter.get(recyclerView.getChildLayoutPosition(v)).getGroup();
            startActivity(new Intent(this, OtherPhotoViewActivity.class));
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilt on every return, since the viewer takes photos out of the groups.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adapter.clear();
        // Groups that the viewer has emptied get no card.
        for (PhotoGroup group : Statics.groups)
            if (group.size() > 0)
                adapter.add(new OtherListItem(this, group));
        adapter.notifyDataSetChanged();
    }
}
