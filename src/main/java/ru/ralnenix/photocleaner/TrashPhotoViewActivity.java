/*
 * Shows the photos of Statics.currentGroup in a swipeable pager above a horizontal strip of
 * thumbnails. The strip scrolls and scales in step with the pager. A vertical swipe longer than a
 * quarter of the screen height takes the current photo out of the group. A positive delta also
 * deletes the file, but only while the "timeEnd" preference lies in the future; a negative delta
 * leaves the file on disk. Removing the last photo drops the group from Statics.trashList and
 * closes the screen, and onDestroy saves the trash file if anything changed. Statics.currentGroup
 * and the Statics screen sizes must be set before this activity starts.
 */
package ru.ralnenix.photocleaner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ralnenix.photocleaner.pages.TrashPageFragment;
import ru.ralnenix.photocleaner.pages.TrashPagerAdapter;

public class TrashPhotoViewActivity extends AppCompatActivity {
    LinearLayout thumbnails;
    HorizontalScrollView scroll;
    ArrayList<View> thumbViews;
    Handler handler;
    TrashPagerAdapter adapter;
    ExecutorService bitmapLoader;

    boolean listUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // KitKat alone gets a translucent status bar through the window flag. From Lollipop on,
        // the flag is cleared and the status bar is painted transparent instead. In both cases the
        // layout flags let content draw beneath the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_ignore_photo_view);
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

        bitmapLoader = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        handler = new Handler();

        thumbViews = new ArrayList<>();

        scroll = findViewById(R.id.scroll);
        thumbnails = findViewById(R.id.thumbnails);
        // Side padding of half the screen width minus 32 dp lets the first and last thumbnail sit
        // centered at either end of the strip. The 32 dp is half of the 64 dp thumbnail size.
        thumbnails.setPadding(Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32), 0 , Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32), 0);

        final ViewPager pager = findViewById(R.id.pager);
        pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.page_margin));
        // Groups of up to four photos keep four pages on each side alive, so every page stays
        // loaded. Larger groups keep two.
        pager.setOffscreenPageLimit(Statics.currentGroup.size() <= 4 ? 4 : 2);

        for (int index = 0; index < Statics.currentGroup.getItems().size(); index ++){
            final PhotoItem item = Statics.currentGroup.getItems().get(index);
            View view = getLayoutInflater().inflate(R.layout.ignore_bottom_item, null);
            final ImageView background;
            thumbnails.addView(view);
            // Every inflated copy reuses the layout's ids, so fresh ids keep the strip's children
            // distinct.
            view.setId(View.generateViewId());
            background = view.findViewById(R.id.background);
            background.setId(View.generateViewId());
            bitmapLoader.submit(new Runnable() {
                @Override
                public void run() {
                    // Decodes each thumbnail off the main thread at 64 dp, then sets it through
                    // the handler on the main thread.
                    final Bitmap bitmap = PhotoUtils.lessResolution(item.getFile().getPath(), Statics.dpToPx(getApplicationContext(), 64));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            background.setImageBitmap(bitmap);
                        }
                    });
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time instead of capturing the loop index, so
                    // taps still land on the right page after swipes remove earlier thumbnails.
                    int index = thumbnails.indexOfChild(v);
                    pager.setCurrentItem(index, true);
                }
            });
        }

        adapter = new TrashPagerAdapter(getSupportFragmentManager(), pager){
            @Override
            public void onVerticalSwipe(int delta) {
                // Only long swipes count. For example, on a 2000 px tall screen the swipe must
                // move more than 500 px.
                if (Math.abs(delta) > Statics.height / 4){
                    if (delta > 0){
                        Context context = getApplicationContext();
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        long endTime = sharedPref.getLong("timeEnd", 0);
                        long timeLeft = endTime - System.currentTimeMillis();
                        if (timeLeft <= 0){
                            startActivity(new Intent(TrashPhotoViewActivity.this, PurchaseActivity.class));
                            return;
                        }
                    }
                    // The item and its index are captured before the pager moves, because moving
                    // changes getCurrentItem.
                    int currentIndex = pager.getCurrentItem();
                    PhotoItem swiped = Statics.currentGroup.get(currentIndex);

                    // Steps back one page when possible. On the first page, the photo on page 1
                    // becomes the new first, so its page bitmap becomes the group's preview in the
                    // trash grid.
                    if (pager.getCurrentItem() > 0){
                        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                    }else if (Statics.currentGroup.getItems().size() > 1){
                        Statics.currentGroup.setPreview(((TrashPageFragment) adapter.instantiateItem(pager, 1)).getBitmap());
                    }
                    Statics.currentGroup.remove(swiped);
                    // Removes the thumbnail at the same index as the photo, which keeps the strip
                    // aligned with the pager's pages.
                    thumbnails.removeViewAt(currentIndex);
                    adapter.notifyDataSetChanged();
                    listUpdated = true;
                    if (delta > 0){
                        // A positive delta only gets here after the timeEnd check passed. A
                        // negative delta removes the photo from the group and leaves the file on
                        // disk.
                        swiped.getFile().delete();
                    }
                    if (Statics.currentGroup.size() == 0){
                        // The emptied group is dropped from trashList before finishing. The trash
                        // grid therefore omits it, and onDestroy saves the list without it.
                        Statics.trashList.remove(Statics.currentGroup);
                        finish();
                    }
                }
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Each thumbnail takes one 72 dp step of the strip, so the scroll follows the
                // pager's fractional position. For example, at 144 px per step, position 1 with
                // offset 0.5 scrolls to 216 px.
                int basis = Statics.dpToPx(getApplicationContext(), 72);
                scroll.scrollTo((int) (basis * (position + positionOffset)), 0);
                for (int i = 0; i < thumbnails.getChildCount(); i++)
                {
                    View view = thumbnails.getChildAt(i);
                    int curr = i * basis;
                    int selectedPos = (int) (basis * (position + positionOffset));
                    // Scale drops by half a unit per step of distance from the selected position
                    // and never falls below 0.8. With basis 144 px, the thumbnail at the selected
                    // spot gets 1. One half a step away gets 1 - 72/144/2 = 0.75, which is raised
                    // to 0.8.
                    float scale = Math.max(1 - (Math.abs(curr - selectedPos) / (float)basis / 2), .8f);
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                }

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Sets or clears the given bits in the window's layout flags, then reapplies the attributes so
     * the change takes effect.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onDestroy() {
        // shutdown stops the pool from accepting new work. Thumbnail tasks already queued still
        // run and post to the handler.
        bitmapLoader.shutdown();
        if (listUpdated) {
            try {
                Statics.updateTrashList(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    private void setMargins (View v, int l, int t, int r, int b) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        p.setMargins(l, t, r, b);
        v.requestLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Width and height are recomputed first, so the strip padding matches the new
            // orientation's width.
            Statics.calculateSizes(this);
            thumbnails.setPadding(Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32), 0 , Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32), 0);
        }
        super.onConfigurationChanged(newConfig);
    }
}
