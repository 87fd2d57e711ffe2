/*
 * Pages through one ignored group, with a strip of thumbnails below the pager. Thumbnails are
 * decoded on one background thread and set on the main thread through a Handler, and a tap on one
 * moves the pager to its index. The strip and the pages are kept in step index for index, so a
 * swipe drops the same position from both. When the group is empty after a removal, it leaves the
 * ignore list and the viewer closes.
 */
package ru.ralnenix.photocleaner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ralnenix.photocleaner.pages.IgnorePagerAdapter;

/**
 * Pager over a group of the ignore list (Statics.currentGroup), as TrashPhotoViewActivity is over
 * the trash: a swipe past a quarter of the screen takes the photo out of the ignore list. The list
 * is saved when the viewer closes.
 */
public class IgnorePhotoViewActivity extends AppCompatActivity {
    LinearLayout thumbnails;
    IgnorePagerAdapter adapter;
    boolean listUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignore_photo_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        thumbnails = findViewById(R.id.thumbnails);
        final ViewPager pager = findViewById(R.id.pager);
        pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.page_margin));
        // A single thread decodes the thumbnails in the group's order. shutdown below lets the
        // queued tasks finish before the thread ends.
        ExecutorService bitmapLoader = Executors.newSingleThreadExecutor();
        // The Handler is created on the main thread, so its posts run there, where views may be
        // changed.
        Handler handler = new Handler();
        for (PhotoItem item : Statics.currentGroup.getItems()) {
            View view = getLayoutInflater().inflate(R.layout.ignore_bottom_item, thumbnails, false);
            thumbnails.addView(view);
            ImageView background = view.findViewById(R.id.background);
            bitmapLoader.submit(() -> {
                Bitmap bitmap = PhotoUtils.lessResolution(item.getPath(), Statics.dpToPx(getApplicationContext(), 64));
                handler.post(() -> background.setImageBitmap(bitmap));
            });
            // The index is looked up at tap time, not captured in the loop, so it stays right
            // after earlier thumbnails are removed.
            view.setOnClickListener(v -> pager.setCurrentItem(thumbnails.indexOfChild(v), true));
        }
        bitmapLoader.shutdown();

        adapter = new IgnorePagerAdapter(getSupportFragmentManager(), pager) {
            @Override
            public void onVerticalSwipe(int delta) {
                // Either direction counts. With a height of 2000 px, only a swipe of more than 500
                // px removes the photo.
                if (Math.abs(delta) > Statics.height / 4) {
                    int index = pager.getCurrentItem();
                    // The thumbnail is dropped at the same index as the page, which keeps the
                    // strip and the pager aligned.
                    thumbnails.removeViewAt(index);
                    deletePage(index);
                    listUpdated = true;
                    if (Statics.currentGroup.size() == 0) {
                        Statics.ignoreList.remove(Statics.currentGroup);
                        finish();
                    }
                }
            }
        };
        pager.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // The list is written only if something was removed. A failed write is printed and the
        // viewer still closes.
        if (listUpdated) {
            try {
                Statics.updateIgnoreList(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
}
