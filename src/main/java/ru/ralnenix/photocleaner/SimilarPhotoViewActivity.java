/*
 * Shows the photos of Statics.currentGroup in a ViewPager above a strip of thumbnails that follows
 * the pager's scroll, so the user can tick photos. Thumbnails are decoded on a thread pool and
 * handed back to the UI thread through a Handler. "Move to trash" takes the ticked photos out of
 * the current group and files each into Statics.trashList, next to photos from the same
 * Statics.similarPaths set. "Keep all" files every photo into Statics.ignoreList the same way and
 * leaves. Leaving returns the check states, page, list position, update flags and removed indices
 * in the result intent.
 */
package ru.ralnenix.photocleaner;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ralnenix.photocleaner.pages.SimilarPhotoViewPagerAdapter;
import ru.ralnenix.photocleaner.tools.Analytic;
import ru.ralnenix.photocleaner.utils.BundleMaker;

public class SimilarPhotoViewActivity extends AppCompatActivity {
    LinearLayout thumbnails;
    ViewPager pager;
    SimilarPhotoViewPagerAdapter adapter;
    HorizontalScrollView scroll;
    /**
     * Sized to the processor count; each task decodes one thumbnail.
     */
    ExecutorService bitmapLoader;
    /**
     * Created in onCreate on the UI thread, so runnables posted to it touch views on that thread.
     */
    Handler handler;
    /**
     * Only read in onDestroy, where true makes it write the ignore list to storage.
     */
    boolean listUpdated = false;
    /**
     * Pixel scale for the thumbnail margin formula in onPageScrolled.
     */
    private int maxThumbMargin = 40;
    /**
     * One list per trash click, holding the indices removed in that click in removal order, each
     * valid for the group as it stood at that moment. With checks [true, false, true] the list is
     * [0, 1]: index 0 goes first, and the third photo has then moved to index 1.
     */
    ArrayList<ArrayList<Integer>> positionsToRemove = new ArrayList<>();
    private boolean trashUpdated = false;
    private boolean ignoreUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_similar_photo_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        this.bitmapLoader = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        handler = new Handler();
        scroll = findViewById(R.id.scroll);
        thumbnails = findViewById(R.id.thumbnails);
        // Pads each side by half the screen width less 32dp, so the strip can scroll its first and
        // last thumbnails toward the middle.
        thumbnails.setPadding(Statics.width / 2 - Statics.dpToPx(getApplicationContext(),32),
                0, Statics.width / 2 - Statics.dpToPx(getApplicationContext(),32), 0);

        Button keepAll = findViewById(R.id.keep_all);
        Button moveToTrash = findViewById(R.id.move_to_trash);

        pager = findViewById(R.id.pager);
        pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.page_margin));
        // For groups of up to 4 a limit of 4 keeps every page alive, since no page is more than 3
        // away; larger groups keep 2 neighbours on each side.
        pager.setOffscreenPageLimit(Statics.currentGroup.size() <= 4 ? 4 : 2);
        // The check states come from the "checkStates" intent extra and need one entry per photo
        // in the group, because the thumbnail loop reads get(i) for every item.
        adapter = new SimilarPhotoViewPagerAdapter(
                getSupportFragmentManager(),
                pager, (ArrayList<Boolean>) getIntent().getSerializableExtra("checkStates")
        ) {
            @Override
            public void onCheckboxClick(int position, boolean checks) {
                // Tints the matching thumbnail and shows its tick. The state is then stored and
                // every check is counted again to update the button label.
                thumbnails.getChildAt(position).findViewById(R.id.background).setForeground(
                        new ColorDrawable(checks ? 0xaaee6c4d : 0x00000000)
                );
                thumbnails.getChildAt(position).findViewById(R.id.tick).setVisibility(
                        checks ? View.VISIBLE : View.GONE
                );
                getCheckStates().set(position, checks);
                int checkedCount = 0;
                for (boolean b : getCheckStates()) checkedCount += (b ? 1 : 0);
                moveToTrash.setText(String.format(
                        getString(R.string.move_to_trash),
                        checkedCount
                ));
            }
        };

        int checked = 0;

        for (int i = 0; i < Statics.currentGroup.getItems().size(); i++) {
            final PhotoItem item = Statics.currentGroup.getItems().get(i);
            final View view = getLayoutInflater().inflate(R.layout.ignore_bottom_item, null);
            thumbnails.addView(view);
            view.setId(View.generateViewId());
            final ImageView background = view.findViewById(R.id.background);
            // Decoding runs off the UI thread at 64dp; only setImageBitmap is posted back through
            // the handler.
            bitmapLoader.submit(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = PhotoUtils.lessResolution(item.getFile().getPath(), Statics.dpToPx(getApplicationContext(),64));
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
                public void onClick(View view) {
                    // The index is looked up at click time rather than captured as i, so it stays
                    // right after trashing removes earlier thumbnails.
                    pager.setCurrentItem(thumbnails.indexOfChild(view), true);
                }
            });
            // Applies the same tint and tick as onCheckboxClick, and counts the checks for the
            // initial button label.
            boolean checks = adapter.getCheckStates().get(i);
            background.setForeground(new ColorDrawable(
                    checks ? 0xaaee6c4d : 0x00000000
            ));
            view.findViewById(R.id.tick).setVisibility(
                    checks ? View.VISIBLE : View.GONE
            );

            if (checks) checked++;
        }
        moveToTrash.setText(String.format(getString(R.string.move_to_trash), checked));
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                final int thumbnailWidth = Statics.dpToPx(getApplicationContext(),72);
                // Position along the strip in pixels: page 2 with offset 0.5 and a 144px thumbnail
                // width gives 360.
                int selectedPos = (int) ((position + positionOffset) * thumbnailWidth);
                int scaledWidth = 0;
                // Thumbnails shrink and move closer together the farther they are from the current page
                for (int i = 0; i < thumbnails.getChildCount(); i++) {
                    View child = thumbnails.getChildAt(i);
                    // Scale falls by a quarter for each thumbnail width of distance from the
                    // current page, down to 0.7. At distance 0 it is 1, at one width 0.75, and at
                    // two widths 0.5, which is raised to 0.7.
                    float scaleX = Math.max(1 - (float) Math.abs(i * thumbnailWidth - selectedPos) / thumbnailWidth / 4, 0.7f);
                    child.setScaleX(scaleX);
                    child.setScaleY(scaleX);
                    // Margin is (scale - 0.85) * 7 * maxThumbMargin: scale 1 gives 42, scale 0.75
                    // gives -28. It is then floored at a tenth of the thumbnail width, so with a
                    // 144px width it becomes -14. Negative margins pull distant thumbnails
                    // together.
                    int margin = Math.max((int) ((scaleX - 0.85) * 7 * maxThumbMargin), -thumbnailWidth / 10);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    // Params are set only when the margin changes, since this runs on every scroll
                    // frame and each setLayoutParams asks for a new layout.
                    if (params.leftMargin != margin) {
                        params.leftMargin = margin;
                        params.rightMargin = margin;
                        child.setLayoutParams(params);
                    }
                    // Adds up the full width and both margins of each thumbnail before the current
                    // page, plus the passed fraction of the current one. getWidth is the layout
                    // width and is not changed by setScaleX.
                    if (i < position) {
                        scaledWidth += child.getWidth() + margin * 2;
                    } else if (i == position) {
                        if (positionOffset > 0) {
                            scaledWidth += (child.getWidth() + margin * 2) * positionOffset;
                        }
                    }
                }
                final int finalScaledWidth = scaledWidth;

                // Deferred to the UI queue so it runs after this callback has applied the new
                // margins.
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < thumbnails.getChildCount(); i++) {
                            View child = thumbnails.getChildAt(i);
                            Rect bounds = new Rect();
                            child.getHitRect(bounds);
                            Rect scrollBounds = new Rect(
                                    scroll.getScrollX(), scroll.getScrollY(),
                                    scroll.getScrollX() + scroll.getWidth(), scroll.getScrollY() + scroll.getHeight()
                            );
                            // Thumbnails outside the strip's visible window are made invisible.
                            if (Rect.intersects(scrollBounds, bounds)) {
                                child.setVisibility(View.VISIBLE);
                            } else {
                                child.setVisibility(View.INVISIBLE);
                            }
                        }
                        // Scrolls the strip to the accumulated width plus a quarter thumbnail,
                        // keeping it in step with the pager.
                        scroll.scrollTo(finalScaledWidth + thumbnailWidth / 4, 0);
                    }
                });
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Posted so the starting page from the "position" extra is set after layout; the smooth
        // scroll also fires onPageScrolled, which places the strip.
        scroll.post(() -> pager.setCurrentItem(getIntent().getIntExtra("position", 0), true));

        moveToTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("tignore", "clicked");
                ArrayList<PhotoItem> toTrash = new ArrayList<>();
                ArrayList<Integer> removed = new ArrayList<>();
                // Walks forward and steps i back after each removal, so the photo shifted into
                // slot i is checked next. Thumbnails, group and check states lose the same index
                // together, keeping them aligned.
                for (int i = 0; i < adapter.getCheckStates().size(); i++) {
                    if (adapter.getCheckStates().get(i)) {
                        thumbnails.removeViewAt(i);
                        toTrash.add(Statics.currentGroup.get(i));
                        Statics.currentGroup.remove(i);
                        adapter.getCheckStates().remove(i);
                        removed.add(i);
                        i--;
                    }
                }
                if (removed.size() > 0) {
                    positionsToRemove.add(removed);
                }
                trashUpdated = true;
                Log.d("tignore", toTrash.size() + "");
                // Each trashed photo is filed by the first similarity set holding its path. If a
                // trash group already contains any path from that set, the photo joins it;
                // otherwise a new group with a preview is put at the front.
                for (final PhotoItem item : toTrash) {
                    ArrayList<String> similarSet = null;
                    for (ArrayList<String> copies : Statics.similarPaths) {
                        for (String copy : copies) {
                            if (copy.equals(item.getFile().getPath())) {
                                similarSet = copies;
                                break;
                            }
                        }
                        if (similarSet != null) {
                            break;
                        }
                    }
                    // Returning here ends the whole click handler, so the remaining photos, the
                    // size check and the pager refresh are skipped.
                    if (similarSet == null) return;
                    boolean exists = false;
                    for (PhotoGroup group : Statics.trashList) {
                        for (PhotoItem copy : group.getItems()) {
                            for (String path : similarSet) {
                                if (copy.getFile().getPath().equals(path)) {
                                    group.add(item);
                                    exists = true;
                                    break;
                                }
                            }
                            if (exists) {
                                break;
                            }
                        }
                        if (exists) {
                            break;
                        }
                    }
                    if (!exists) {
                        PhotoGroup group = new PhotoGroup();
                        group.add(item);
                        // Preview width is the screen width split over Statics.radarCols columns.
                        group.setPreview(PhotoUtils.lessResolution(item.getFile().getPath(), Statics.width / Statics.radarCols));
                        Statics.trashList.add(0, group);
                    }
                }
                // With fewer than two photos left the screen closes. onBackPressed returns, so the
                // lines below still run.
                if (Statics.currentGroup.size() < 2) {
                    onBackPressed();
                }
                // Every ticked photo has been removed, so the label resets to 0 and the pager
                // returns to page 0.
                adapter.notifyDataSetChanged();
                moveToTrash.setText(String.format(getString(R.string.move_to_trash), 0));
                pager.setCurrentItem(0, true);
            }
        });
        keepAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("tignore", "clicked");
                ArrayList<PhotoItem> toIgnore = new ArrayList<>();
                // The loop runs over the check-state list, which stays the same length as the
                // group, so every photo is taken.
                for (int i = 0; i < adapter.getCheckStates().size(); i++) {
                    toIgnore.add(Statics.currentGroup.get(i));
                }
                ignoreUpdated = true;
                Log.d("tignore", toIgnore.size() + "");
                for (final PhotoItem item : toIgnore) {
                    ArrayList<String> similarSet = null;
                    for (ArrayList<String> copies : Statics.similarPaths) {
                        for (String copy : copies) {
                            if (copy.equals(item.getFile().getPath())) {
                                similarSet = copies;
                                break;
                            }
                        }
                        if (similarSet != null) {
                            break;
                        }
                    }
                    // As in the trash handler, this return stops the handler, and the screen is
                    // not closed.
                    if (similarSet == null) return;
                    boolean exists = false;
                    for (PhotoGroup group : Statics.ignoreList) {
                        for (PhotoItem copy : group.getItems()) {
                            for (String path : similarSet) {
                                if (copy.getFile().getPath().equals(path)) {
                                    group.add(item);
                                    exists = true;
                                    break;
                                }
                            }
                            if (exists) {
                                break;
                            }
                        }
                        if (exists) {
                            break;
                        }
                    }
                    if (!exists) {
                        PhotoGroup group = new PhotoGroup();
                        group.add(item);
                        group.setPreview(PhotoUtils.lessResolution(item.getFile().getPath(), Statics.width / Statics.radarCols));
                        Statics.ignoreList.add(0, group);
                    }
                }
                // Leaves through onBackPressed so the result intent is still sent.
                onBackPressed();
            }
        });
        // The thumbnail strip only follows the pager; swallow touches so it can't be scrolled by hand
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch.
                return true;
            }
        });
        Analytic.log("PhotoinGroup look",
                new BundleMaker()
                        .addInt("PhotoinGroup",Statics.currentGroup.getItems().size())
                        .addString("Folder", "Similar")
                        .make());
    }

    /**
     * Sets or clears the given bits in the window's flags, then writes the attributes back so the
     * change takes effect.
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
        // Shutdown refuses new decode tasks but lets those already submitted finish.
        bitmapLoader.shutdown();
        if (listUpdated) {
            try {
                // Failures to save are only logged.
                Statics.updateIgnoreList(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Replaces all four margins and requests a layout so they take effect.
     */
    private void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        view.requestLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On rotation the shared sizes are worked out again and the strip is re-padded for the new
        // screen width.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Statics.calculateSizes(this);
            thumbnails.setPadding(Statics.width / 2 - Statics.dpToPx(getApplicationContext(),32),
                    0, Statics.width / 2 - Statics.dpToPx(getApplicationContext(),32), 0);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra("checkStates", adapter.getCheckStates());
        result.putExtra("pagePosition", pager.getCurrentItem());
        // indexOf gives -1 if the current group is no longer in Statics.currentStacks.
        result.putExtra("listPosition", Statics.currentStacks.indexOf(Statics.currentGroup));
        result.putExtra("trashUpdated", trashUpdated);
        result.putExtra("ignoreUpdated", ignoreUpdated);
        // Holds every index list recorded by trash clicks, in order, so the caller can replay the
        // removals on its own copy of the group.
        result.putExtra("positionsToRemove", positionsToRemove);
        setResult(Activity.RESULT_OK, result);
        super.onBackPressed();
    }
}
