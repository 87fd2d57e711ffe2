package ru.ralnenix.photocleaner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The ignore list, shown as TrashListActivity shows the trash, whose "unignore all" menu it
 * uses. A tap opens the group in IgnorePhotoViewActivity.
 */
public class IgnoreListActivity extends TrashListActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearTrashButton.setVisibility(View.GONE);
        getSupportActionBar().setTitle(R.string.ignore_list);
        adapter.setOnItemClickListener(v -> {
            Statics.currentGroup = adapter.get(recyclerView.getChildLayoutPosition(v));
            startActivity(new Intent(this, IgnorePhotoViewActivity.class));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.clear();
        for (PhotoGroup group : Statics.ignoreList)
            if (group.size() != 0)
                adapter.add(group);
        adapter.notifyDataSetChanged();
    }
}
