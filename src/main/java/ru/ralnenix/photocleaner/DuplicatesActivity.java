/*
 * Shows the stacks of similar photos in Statics.currentStacks as cards in a vertical scroll list.
 * Each card has a ViewPager and a thumbnail strip, and the user can move checked photos to the
 * trash or keep the whole stack by adding it to the ignore list. Cards are inserted in batches of
 * SINGLE_LOAD_COUNT just ahead of a trailing progress bar, and scrolling near that bar adds the
 * next batch. Listview child c, similarListItems entry c and currentStacks entry c describe the
 * same stack, so every removal updates all three and decrements lastViewPosition. Thumbnails
 * decode on a two-thread pool and are posted back through handler. ignoreUpdate and trashUpdated
 * decide which Statics lists onDestroy writes out.
 */
package ru.ralnenix.photocleaner;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.jzj.view.ObservableScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ralnenix.photocleaner.pages.SimilarPageFragment;
import ru.ralnenix.photocleaner.pages.SimilarPagerAdapter;
import ru.ralnenix.photocleaner.tools.Analytic;
import ru.ralnenix.photocleaner.utils.BundleMaker;

public class DuplicatesActivity extends AppCompatActivity {

    /**
     * Number of cards added per batch by addViewsRecursive, and the largest batch of finished
     * cards that showQueue reveals at once.
     */
    private static final int SINGLE_LOAD_COUNT = 8;
    int fullSelected = 0;

    LinearLayout listView;
    ObservableScrollView scroll;
    /**
     * Index-aligned with the cards in listView and with Statics.currentStacks. The progress bar,
     * while present, sits at index similarListItems.size().
     */
    ArrayList<SimilarListItem> similarListItems;
    /**
     * Created on the main thread in onCreate, so thumbnail results posted through it are applied
     * on the UI thread.
     */
    Handler handler;
    /**
     * Two worker threads that decode thumbnails for forceLoadItem. It is shut down in onDestroy.
     */
    private ExecutorService bitmapLoader;

    /**
     * Set whenever the ignore list changes. onDestroy writes the ignore list only when this is
     * true.
     */
    private boolean ignoreUpdate = false;
    /**
     * Set whenever the trash list changes. onDestroy writes the trash list only when this is true.
     */
    private boolean trashUpdated = false;

    /**
     * False while the outer list is flinging (scroll state 2). This keeps onScroll from calling
     * refreshList during a fling.
     */
    public static boolean shouldLoadPictures = true;

    /**
     * Photos to move out of currentStacks. onKeepAllClick files them into ignore groups and then
     * clears the list; onActivityResult also strips them from the stacks.
     */
    ArrayList<PhotoItem> tempIgnoreList;
    ArrayList<PhotoItem> tempTrashList;
    /**
     * Half the screen width minus 32dp minus maxThumbMargin. This is the same value used as the
     * strip's side padding, so the first and last thumbnails can scroll to the centre.
     */
    int fadingEdgeSize;
    /**
     * 254dp in pixels. It is the progress bar's height and the unit for the margins around the
     * viewport in refreshVisibility and refreshList.
     */
    int itemHeightPx;
    TextView trashText;
    /**
     * Holds 40 px until the first forceLoadItem call replaces it with 16dp in pixels, so padding
     * computed before that call uses 40.
     */
    int maxThumbMargin = 40;

    /**
     * Count of cards currently in the list, and therefore the index at which the next card is
     * inserted, directly ahead of the progress bar.
     */
    int lastViewPosition = 0;
    /**
     * Cards whose last-index thumbnail has been set but which still have zero height, waiting to
     * be revealed as a batch.
     */
    ArrayList<View> showQueue = new ArrayList<>();
    /**
     * Cards added and not yet released from showQueue.
     */
    int loadingCards = 0;
    ProgressBar progressBar;
    /**
     * Request code that onActivityResult matches before reading the photo-view result extras.
     */
    private static final int PHOTO_VIEW_REQUEST_CODE = 1488;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar, creates the progress bar as the list's first child, adds the first
        // batch of cards and installs the scroll listener.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicates);

        Toolbar toolbar = findViewById(R.id.toolbar);
        trashText = findViewById(R.id.trash_text);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
            }
        });

        // Card slot height used for the progress bar and for the viewport margins.
        itemHeightPx = Statics.dpToPx(getApplicationContext(), 254);

        listView = findViewById(R.id.card_list);
        scroll = findViewById(R.id.scroll);
        handler = new Handler();
        similarListItems = new ArrayList<>();

        tempIgnoreList = new ArrayList<>();
        tempTrashList = new ArrayList<>();
        bitmapLoader = Executors.newFixedThreadPool(2);

        // A themed spinner that is one card slot high with 64dp padding. It stays as the last
        // child and acts as the trigger for loading more cards.
        progressBar = new ProgressBar(new ContextThemeWrapper(this, R.style.AppTheme), null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeightPx);
        progressBar.setLayoutParams(params);
        int p = Statics.dpToPx(getApplicationContext(), 64);
        progressBar.setPadding(p, p, p, p);
        listView.addView(progressBar);

        // Must run after the progress bar is added: addViewsRecursive inserts cards ahead of it
        // and removes the child at lastViewPosition once the stacks run out.
        buildList();
        scroll.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            int speed = 0;
            int state = 0;
            long startTime;

            @Override
            public void onScrollStateChanged(ObservableScrollView view, int scrollState) {
                // Scroll states are 0 idle, 1 touch scroll and 2 fling.
                state = scrollState;
                // 0 - idle, 1 - touch scroll, 2 - fling
                if (scrollState == 0) {
                    // When scrolling stops, cards are rebound to full or small bitmaps for the
                    // final position.
                    refreshList();
                }

                if (scrollState == 1) {
                    // Marks when a drag began, for the 500 ms delay in onScroll.
                    startTime = System.currentTimeMillis();
                }
                // Only a fling disables loading; idle and touch scrolling enable it.
                shouldLoadPictures = !(scrollState == 2);
            }

            @Override
            public void onScroll(ObservableScrollView view, boolean touched, int l, int t, int oldl, int oldt) {
                // Pixels moved since the previous callback.
                speed = Math.abs(oldt - t);
                if (speed > 0) refreshVisibility();
                // Rebinds cards during slow drags only. The move must be under 100 px per
                // callback, not a fling, an actual change, and more than 500 ms after the touch
                // began. For example, a 40 px step 700 ms into a drag refreshes, while a 150 px
                // jump does not.
                if (speed < 100 && shouldLoadPictures && t != oldt && System.currentTimeMillis() - startTime > 500) {
                    refreshList();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After rotation, recomputes the screen sizes and re-pads every card's thumbnail strip so
        // thumbnails can still reach the centre at the new width.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Statics.calculateSizes(this);
            fadingEdgeSize = Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) - maxThumbMargin;
            for (int k = 0; k < listView.getChildCount(); k++) {
                View listItem = listView.getChildAt(k);
                // The progress bar is always the last child, so returning here only ends the loop
                // after the last card.
                if (listItem instanceof ProgressBar) return;
                LinearLayout thumbs = listItem.findViewById(R.id.thumbnails);
                thumbs.setPadding(Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) - maxThumbMargin, 0,
                        Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) - maxThumbMargin, 0);
                HorizontalScrollView thumbScroll = listItem.findViewById(R.id.scroll);
                thumbScroll.setFadingEdgeLength(fadingEdgeSize);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Walks the trash groups, calling size() on each.
        for (PhotoGroup photoGroup : Statics.trashList) {
            photoGroup.size();
        }
    }

    public void onEmptyTrashClick(View view) {
        // Shows a confirmation dialog. On confirm, every file in every trash group is deleted, the
        // trash list is cleared and saved, and the activity finishes.
        new EmptyTrashDialog().setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                for (PhotoGroup photoGroup : Statics.trashList) {
                    for (PhotoItem photoItem : photoGroup.getItems()) {
                        try {
                            // A failure on one file is swallowed so the remaining files are still
                            // deleted.
                            photoItem.getFile().delete();
                        } catch (Exception e) {
                        }
                    }
                }
                // Cleared before updateTrashList so the saved trash list is empty.
                Statics.trashList.clear();
                try {
                    Statics.updateTrashList(getApplicationContext());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
                finish();
            }
        }).setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show(getSupportFragmentManager(), "emptyTrashDialog");
    }

    public void onKeepAllClick(View view) {
        // Files every item of tempIgnoreList into an ignore group that shares its similarity
        // stack, strips those items from currentStacks, and rebuilds the whole list from the first
        // stack.
        ignoreUpdate = true;
        for (PhotoItem item : tempIgnoreList) {

            //Find Stack
            ArrayList<String> itemStack = null;
            {
                // The item's stack is the first entry of Statics.similarPaths whose paths include
                // the item's path.
                for (ArrayList<String> stack : Statics.similarPaths) {
                    for (String s : stack) {
                        if (s.equals(item.getFile().getPath())) {
                            itemStack = stack;
                            break;
                        }
                    }
                    if (itemStack != null) break;
                }
                // If no stack holds the path, the whole method returns, so later items, the
                // pruning and the rebuild are all skipped.
                if (itemStack == null) return;
            }

            boolean added = false;
            // An ignore group matches when any of its photos has a path in the item's stack. The
            // item joins the first such group; otherwise a new group is created at the front.
            for (PhotoGroup photoGroup : Statics.ignoreList) {
                for (PhotoItem photoItem : photoGroup.getItems()) {
                    // check the same stack
                    for (String s : itemStack) {
                        if (photoItem.getFile().getPath().equals(s)) {
                            photoGroup.add(item);
                            added = true;
                            break;
                        }
                    }
                    if (added) break;
                }
                if (added) break;
            }
            if (!added) {
                PhotoGroup newGroup = new PhotoGroup();
                newGroup.add(item);
                Statics.ignoreList.add(0, newGroup);
            }
        }
        // Removes each ignored path from every stack. A stack left with one photo or none is
        // dropped, and g-- keeps the loop on the stack that shifted into its place. For example,
        // with stacks [A,B] and [C,D,E], ignoring B leaves [A], which is removed, and g returns to
        // 0, where [C,D,E] now sits.
        for (PhotoItem item : tempIgnoreList) {
            for (int g = 0; g < Statics.currentStacks.size(); g++) {
                for (int i = 0; i < Statics.currentStacks.get(g).size(); i++) {
                    if (Statics.currentStacks.get(g).getItems().get(i).getFile().getPath().equals(item.getFile().getPath())) {
                        Statics.currentStacks.get(g).getItems().remove(i);
                        --i;
                    }
                }
                if (Statics.currentStacks.get(g).size() <= 1) Statics.currentStacks.remove(g--);
            }
        }

        // The first stack that still has more than one photo gets a screen-width preview of its
        // first photo.
        for (PhotoGroup group : Statics.currentStacks) {
            if (group.size() > 1) {
                group.setPreview(PhotoUtils.lessResolution(group.get(0).getFile().getPath(), Statics.width));
                group.setNeedPreview(false);
                break;
            }
        }
        // The list is built again from the first stack, behind a new progress bar.
        listView.removeAllViews();
        similarListItems.clear();
        // Position counters restart at zero because every card view and SimilarListItem has just
        // been discarded.
        fullSelected = 0;
        lastViewPosition = 0;
        // The bar goes back in as child 0, so addViewsRecursive again inserts cards ahead of it.
        listView.addView(progressBar);
        buildList();
        tempIgnoreList.clear();
    }

    /**
     * Adds up to `last` cards, one per call, each placed at lastViewPosition. The recursion depth
     * is at most SINGLE_LOAD_COUNT per batch.
     */
    private void addViewsRecursive(int last) {

        // Stops when the batch is used up or every stack already has a card.
        if (lastViewPosition >= Statics.currentStacks.size() || last <= 0) {
            // With cards filling indices 0 to lastViewPosition-1, the child at lastViewPosition is
            // the progress bar, and it is removed once all stacks are shown. For example, with 3
            // stacks, after the third card lastViewPosition is 3 and child 3 is the bar.
            if (lastViewPosition >= Statics.currentStacks.size()) listView.removeViewAt(lastViewPosition);
            return;
        }
        View item = getLayoutInflater().inflate(R.layout.similar_list_item, null);
        // A unique id per card, because every card is inflated from the same layout.
        item.setId(View.generateViewId());
        LinearLayout thumbnails = item.findViewById(R.id.thumbnails);
        ViewPager pager = item.findViewById(R.id.pager);
        thumbnails.setPadding(Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) - maxThumbMargin, 0,
                Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) - maxThumbMargin, 0);

        HorizontalScrollView thumbScroll = item.findViewById(R.id.scroll);
        thumbScroll.setFadingEdgeLength(fadingEdgeSize);
        // The strip shares the list's view id, so it neither saves nor restores its state.
        thumbScroll.setSaveFromParentEnabled(false);
        // Stacks with more than three photos keep one offscreen page on each side; smaller stacks
        // keep two.
        pager.setOffscreenPageLimit(Statics.currentStacks.get(lastViewPosition).size() > 3 ? 1 : 2);
        thumbnails.removeAllViews();

        // Appended at the same index the card is inserted at, which keeps the two lists aligned.
        similarListItems.add(new SimilarListItem(getApplicationContext(), Statics.currentStacks.get(lastViewPosition)));
        listView.addView(item, lastViewPosition++);
        // Counted until showQueue releases this card.
        loadingCards++;
        // lastViewPosition - 1 is the index the card was just inserted at.
        forceLoadItem(lastViewPosition - 1, item);
        addViewsRecursive(last - 1);
    }

    private void buildList() {
        // Computed before the first batch, using the current maxThumbMargin.
        fadingEdgeSize = Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) - maxThumbMargin;
        addViewsRecursive(SINGLE_LOAD_COUNT);
    }

    @Override
    protected void onDestroy() {
        // shutdown() stops new submissions but lets already submitted decodes run.
        bitmapLoader.shutdown();
        try {
            // Writes only the lists that changed during this screen.
            if (ignoreUpdate) Statics.updateIgnoreList(getApplicationContext());
            if (trashUpdated) Statics.updateTrashList(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    void refreshVisibility() {
        // Cards within half a slot height of the viewport are VISIBLE and the rest INVISIBLE.
        // INVISIBLE keeps their space, so the scroll offset does not jump. The progress bar is
        // included.
        for (int c = 0; c < listView.getChildCount(); c++) {
            View child = listView.getChildAt(c);
            Rect childRect = new Rect();
            child.getHitRect(childRect);
            Rect scrollRect = new Rect(scroll.getScrollX(), scroll.getScrollY() - itemHeightPx / 2, scroll.getScrollX() + scroll.getWidth(), scroll.getScrollY() + scroll.getHeight() + itemHeightPx / 2);
            boolean toLoad = Rect.intersects(childRect, scrollRect);
            if (toLoad) {
                child.setVisibility(View.VISIBLE);
            } else {
                child.setVisibility(View.INVISIBLE);
            }
        }
    }

    void refreshList() {
        for (int c = 0; c < listView.getChildCount(); c++) {
            View child = listView.getChildAt(c);
            Rect childRect = new Rect();
            child.getHitRect(childRect);
            // Cards within three item heights above or below the viewport are bound, meaning their
            // fragments show full bitmaps; cards further away show small ones. The bound flag
            // makes each change happen once per crossing.
            Rect scrollRect = new Rect(scroll.getScrollX(),
                    scroll.getScrollY() - itemHeightPx * 3,
                    scroll.getScrollX() + scroll.getWidth(),
                    scroll.getScrollY() + scroll.getHeight() + itemHeightPx * 3);
            boolean toLoad = Rect.intersects(scrollRect, childRect);
            if (toLoad) {
                // The progress bar is the last child. If it lies within one slot height of the
                // viewport, the next batch is added, and the pass ends either way.
                if (child instanceof ProgressBar) {
                    scrollRect = new Rect(scroll.getScrollX(),
                            scroll.getScrollY() - itemHeightPx,
                            scroll.getScrollX() + scroll.getWidth(),
                            scroll.getScrollY() + scroll.getHeight() + itemHeightPx);
                    if (Rect.intersects(scrollRect, childRect)) {
                        addViewsRecursive(SINGLE_LOAD_COUNT);
                    }
                    return;
                }
                // Clears needLoad for any card in range.
                if (similarListItems.get(c).isNeedLoad()) {
                    similarListItems.get(c).setNeedLoad(false);
                }
                // Bound cards already show full bitmaps, so they are skipped.
                if (similarListItems.get(c).isBound()) continue;
                similarListItems.get(c).setBound(true);
                for (final SimilarPageFragment fragment : similarListItems.get(c).getAdapter().cachedFragments) {
                    fragment.showFullBitmap();
                }
                Log.d("cardBitmaps", "showFullBitmap " + c);
            } else {
                // Out of range, the progress bar is at index similarListItems.size(), so reaching
                // it ends the pass before the list lookup would fail.
                if (c >= similarListItems.size()) return;
                // Cards that are already unbound stay on small bitmaps.
                if (!similarListItems.get(c).isBound()) continue;
                similarListItems.get(c).setBound(false);
                for (final SimilarPageFragment fragment : similarListItems.get(c).getAdapter().cachedFragments) {
                    fragment.showSmallBitmap();
                }
                Log.d("cardBitmaps", "showSmallBitmap " + c);
            }
        }
    }

    /**
     * Binds the card at `position`: an adapter and buttons for the pager, an asynchronously filled
     * thumbnail strip, and a page listener that keeps the strip centred on the current page. The
     * card stays at zero height until showQueue reveals it.
     */
    public void forceLoadItem(final int position, final View item) {
        // The height a card is given once it is revealed.
        final int viewHeight = Statics.dpToPx(getApplicationContext(), 380);
        // Zero height hides the card without leaving a gap while its thumbnails decode.
        item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        final ViewPager pager = item.findViewById(R.id.pager);
        // Every inflated card carries the layout's pager id. A fresh id keeps each pager's
        // fragments in their own container.
        pager.setId(View.generateViewId());
        similarListItems.get(position).setViewPager(pager);
        final LinearLayout thumbs = item.findViewById(R.id.thumbnails);
        final HorizontalScrollView thumbScroll = item.findViewById(R.id.scroll);
        final Button keepAll = item.findViewById(R.id.keep_all);
        final Button trash = item.findViewById(R.id.move_to_trash);
        final SimilarListItem listItem = similarListItems.get(position);
        final PhotoGroup photos = Statics.currentStacks.get(position);
        // Returning true consumes every touch on the strip, so the strip moves only through the
        // pager listener below.
        thumbScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Width in pixels of one thumbnail slot in the strip's scale and scroll arithmetic.
        final int maxSize = Statics.dpToPx(getApplicationContext(), 72);
        maxThumbMargin = Statics.dpToPx(getApplicationContext(), 16);
        // The adapter is created once per SimilarListItem and keeps that stack's check states.
        if (listItem.getAdapter() == null) {
            listItem.setAdapter(new SimilarPagerAdapter(getSupportFragmentManager(), pager, photos) {
                @Override
                public void onVerticalSwipe(int pos) {
                    //nothing to do
                }

                @Override
                public void onCheckboxClick(int pos, boolean checked) {
                    // Tints and ticks the matching thumbnail, stores the state, then recounts all
                    // checks to set the trash button's label and enabled state.
                    ImageView background = thumbs.getChildAt(pos).findViewById(R.id.background);
                    background.setForeground(new ColorDrawable(checked ? 0xAAEE6C4D : 0x00000000));
                    ImageView tick = thumbs.getChildAt(pos).findViewById(R.id.tick);
                    tick.setVisibility(checked ? View.VISIBLE : View.GONE);
                    getCheckStates().set(pos, checked);

                    int selected = 0;
                    for (Boolean checkState : getCheckStates()) if (checkState) ++selected;
                    trash.setEnabled(selected > 0);
                    String text = String.format(getString(R.string.move_to_trash), selected);
                    trash.setText(text);
                }
            });
        }
        final SimilarPagerAdapter adapter = listItem.getAdapter();

        pager.setAdapter(adapter);
        // Initial label and enabled state come from the adapter's current check states.
        int selected = 0;
        for (Boolean checkState : adapter.getCheckStates()) if (checkState) ++selected;
        trash.setEnabled(selected > 0);
        String text = String.format(getString(R.string.move_to_trash), selected);
        trash.setText(text);

        keepAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecks the fragments, then collects every photo in the stack whatever its
                // check state.
                final ArrayList<PhotoItem> selectedItems = new ArrayList<>();
                for (final SimilarPageFragment fragment : listItem.getAdapter().cachedFragments)
                    fragment.setChecked(false);
                for (int c = 0; c < adapter.getCheckStates().size(); c++) {
                    selectedItems.add(photos.get(c));
                }
                ignoreUpdate = true;

                //Find Stack
                ArrayList<String> itemStack = null;
                {
                    for (ArrayList<String> stack : Statics.similarPaths) {
                        for (String s : stack) {
                            if (s.equals(selectedItems.get(0).getFile().getPath())) {
                                itemStack = stack;
                                break;
                            }
                        }
                        if (itemStack != null) break;
                    }
                    // If the first photo's path is in no stack, the click does nothing further and
                    // the card stays.
                    if (itemStack == null) return;
                }

                PhotoGroup similarGroup = null;

                // An ignore group matches when its first photo's path is in the stack. Otherwise a
                // new group is created at the front of Statics.ignoreList.
                for (PhotoGroup photoGroup : Statics.ignoreList) {
                    PhotoItem photoItem = photoGroup.getItems().get(0);
                    // check the same stack
                    for (String s : itemStack) {
                        if (photoItem.getFile().getPath().equals(s)) {
                            similarGroup = photoGroup;
                            break;
                        }
                    }
                    if (similarGroup != null) break;
                }
                if (similarGroup == null) {
                    similarGroup = new PhotoGroup();
                    Statics.ignoreList.add(0, similarGroup);
                }
                for (PhotoItem listedItem : selectedItems) {
                    similarGroup.add(listedItem);
                }


                // When the first stack is removed, the second one, which becomes first, gets a
                // preview of its first photo at width / radarCols.
                if (Statics.currentStacks.indexOf(photos) == 0 && Statics.currentStacks.size() > 1) {
                    Bitmap bitmap = PhotoUtils.lessResolution(Statics.currentStacks.get(1).get(0).getFile().getPath(), Statics.width / Statics.radarCols);
                    Statics.currentStacks.get(1).setPreview(bitmap);
                    Statics.currentStacks.get(1).setNeedPreview(false);
                }
                // Stack, list item and card view are removed together to keep their indices
                // aligned.
                Statics.currentStacks.remove(photos);
                similarListItems.remove(listItem);
                ((LinearLayout) item.getParent()).removeView(item);

                // One card fewer means the insertion point for new cards moves back by one.
                --lastViewPosition;
                // Cards after the removed one shifted up, so their bound states are re-evaluated.
                refreshList();

                // Posted so that hit rects reflect the layout after the removal.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshVisibility();
                    }
                });

                Analytic.log("Photogroup look", new BundleMaker().addInt("Group photo", Statics.currentStacks.size())

                    .addBoolean("Keep all click",true)
                    .addInt("CountPhotoInGroup", adapter.getCount())
                    .addString("Folder", "Duplicates")
                .make());
            }
        });

        trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tignore", "clicked");
                final ArrayList<PhotoItem> selectedItems = new ArrayList<>();
                // Deselect all current items
                for (final SimilarPageFragment fragment : listItem.getAdapter().cachedFragments)
                    fragment.setChecked(false);
                // Five parallel lists lose entry c in lockstep, and --c revisits the entry that
                // shifted into c. For example, checks [true, false, true]: c=0 is removed, leaving
                // [false, true]; c=0 is kept, then c=1 is removed, leaving [false].
                for (int c = 0; c < adapter.getCheckStates().size(); c++) {
                    if (adapter.getCheckStates().get(c)) {
                        thumbs.removeViewAt(c);
                        selectedItems.add(photos.get(c));
                        photos.remove(c);
                        adapter.getCheckStates().remove(c);
                        listItem.getBitmaps().remove(c);
                        listItem.getPictures().remove(c);
                        --c;
                    }
                }
                trashUpdated = true;
                Log.d("tignore", "" + selectedItems.size());
                // Each trashed photo joins the first trash group that has a photo from the same
                // similarity stack. Otherwise it starts a new front group with a screen-width
                // preview.
                for (PhotoItem item : selectedItems) {
                    //Find Stack
                    ArrayList<String> itemStack = null;
                    {
                        for (ArrayList<String> stack : Statics.similarPaths) {
                            for (String s : stack) {
                                if (s.equals(item.getFile().getPath())) {
                                    itemStack = stack;
                                    break;
                                }
                            }
                            if (itemStack != null) break;
                        }
                        // If a path is in no stack, the method returns, skipping the remaining
                        // photos and the card update, although the photos are already removed from
                        // the stack.
                        if (itemStack == null) return;
                    }

                    boolean added = false;
                    for (PhotoGroup photoGroup : Statics.trashList) {
                        for (PhotoItem photoItem : photoGroup.getItems()) {
                            // check the same stack
                            for (String s : itemStack) {
                                if (photoItem.getFile().getPath().equals(s)) {
                                    photoGroup.add(item);
                                    added = true;
                                    break;
                                }
                            }
                            if (added) break;
                        }
                        if (added) break;
                    }
                    if (!added) {
                        PhotoGroup newGroup = new PhotoGroup();
                        newGroup.add(item);
                        newGroup.setPreview(PhotoUtils.lessResolution(item.getFile().getPath(), Statics.width));
                        Statics.trashList.add(0, newGroup);
                    }
                }

                // One photo left is no longer a set of duplicates, so the card is removed the same
                // way as in keep all.
                if (photos.size() < 2) {
                    if (Statics.currentStacks.indexOf(photos) == 0 && Statics.currentStacks.size() > 1) {
                        Bitmap bitmap = PhotoUtils.lessResolution(Statics.currentStacks.get(1).get(0).getFile().getPath(), Statics.width / Statics.radarCols);
                        Statics.currentStacks.get(1).setPreview(bitmap);
                        Statics.currentStacks.get(1).setNeedPreview(false);
                    }
                    Statics.currentStacks.remove(photos);
                    similarListItems.remove(listItem);
                    ((LinearLayout) item.getParent()).removeView(item);
                    --lastViewPosition;

                    refreshList();

                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshVisibility();
                        }
                    });
                } else {
                    // Every check was cleared above, so the label shows 0 and the button is
                    // disabled. The pager returns to the first page.
                    adapter.notifyDataSetChanged();
                    trash.setText(String.format(getString(R.string.move_to_trash), 0));
                    trash.setEnabled(false);
                    listItem.getViewPager().setCurrentItem(0, true);
                }

                Analytic.log("Photogroup look", new BundleMaker()
                    .addInt("Group photo", Statics.currentStacks.size())
                    .addBoolean("Move to trash click", true)
                    .addInt("CountPhotoInGroup", adapter.getCount())
                    .addString("Folder", "Duplicates")
                .make());
            }
        });
        // Builds one thumbnail per photo and tints it from that photo's check state.
        for (int c = 0; c < Statics.currentStacks.get(position).size(); c++) {
            PhotoItem currentPic = Statics.currentStacks.get(position).get(c);
            View thumbItem = LayoutInflater.from(getApplicationContext()).inflate(R.layout.ignore_bottom_item, null);
            thumbItem.setId(View.generateViewId());
            thumbs.addView(thumbItem);
            ViewGroup.MarginLayoutParams thumbItemParams = (ViewGroup.MarginLayoutParams) thumbItem.getLayoutParams();
            // Negative margins of maxSize / 10 make neighbouring thumbnails overlap; this matches
            // the floor used in onPageScrolled.
            thumbItemParams.leftMargin = thumbItemParams.rightMargin = -(maxSize / 10);
            thumbItem.setLayoutParams(thumbItemParams);
            ImageView tick = thumbItem.findViewById(R.id.tick);
            tick.setVisibility(adapter.getCheckStates().get(c) ? View.VISIBLE : View.GONE);
            final ImageView background = thumbItem.findViewById(R.id.background);
            background.setForeground(new ColorDrawable(adapter.getCheckStates().get(c) ? 0xAAEE6C4D : 0x00000000));
            final int finalC = c;
            // Decodes a 64dp thumbnail on the pool and applies it on the main thread through
            // handler.
            bitmapLoader.submit(new Runnable() {
                @Override
                public void run() {
                    final Bitmap thumbBitmap = PhotoUtils.lessResolution(currentPic.getFile().getPath(), Statics.dpToPx(getApplicationContext(), 64));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            background.setImageBitmap(thumbBitmap);
                            // A card is queued when the thumbnail at its last index is set.
                            if (finalC == photos.size() - 1) {
                                showQueue.add(item);
                            }
                            // A card is queued once its last thumbnail has decoded. The queue is
                            // revealed as a batch when it reaches SINGLE_LOAD_COUNT cards or every
                            // card still loading, so cards appear together rather than one by one.
                            if (showQueue.size() >= SINGLE_LOAD_COUNT || showQueue.size() >= loadingCards) {
                                // Released cards stop counting as loading. For example, with 3
                                // cards loading, the third queued card releases all three and
                                // loadingCards drops to 0.
                                loadingCards -= showQueue.size();
                                for (final View showable : showQueue) {
                                    // Each reveal is posted to the card, where it gets 16dp
                                    // margins and the 380dp height in place of zero.
                                    showable.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showable.setVisibility(View.VISIBLE);
                                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) showable.getLayoutParams();
                                            //noinspection ConstantConditions
                                            int dp16 = Statics.dpToPx(getApplicationContext(), 16);
                                            params.leftMargin = params.rightMargin = params.topMargin = dp16;
                                            params.height = viewHeight;
                                            showable.setLayoutParams(params);
                                        }
                                    });
                                }
                                showQueue.clear();
                            }
                        }
                    });
                }
            });

            thumbItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the view's current index in the strip, so it still matches the page
                    // after thumbnails are removed.
                    pager.setCurrentItem(thumbs.indexOfChild(v), true);
                }
            });
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            boolean firstTime = true;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Pager position expressed in slot pixels. With maxSize 72, position 1 and offset
                // 0.5 give 108.
                int poses = (int) (maxSize * (position + positionOffset));
                int scrollPoses = 0;
                for (int child = 0; child < thumbs.getChildCount(); child++) {
                    View thumb = thumbs.getChildAt(child);
                    // Scale drops by a quarter per slot of distance from the page position, down
                    // to 0.7. At poses 108, thumbnail 1 is 36 px away, giving 1 - 0.5/4 = 0.875;
                    // thumbnail 0 is 108 px away, giving 0.625, which is raised to 0.7.
                    float scale = Math.max(1f - (float) Math.abs(maxSize * child - poses) / maxSize / 4, 0.7f);
                    thumb.setScaleX(scale);
                    thumb.setScaleY(scale);
                    // Margins grow with scale and cannot go below -maxSize / 10. With
                    // maxThumbMargin 16, scale 1 gives 16, scale 0.875 gives 2, and scale 0.7
                    // gives -16, which is raised to -7.
                    int margin = Math.max((int) (7D * (scale - 0.85) * maxThumbMargin), -maxSize / 10);

                    ViewGroup.MarginLayoutParams thumbParams = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();
                    // Layout params are reassigned only on a change, which avoids a relayout on
                    // every scroll frame.
                    if (thumbParams.leftMargin != margin) {
                        thumbParams.leftMargin = thumbParams.rightMargin = margin;
                        thumb.setLayoutParams(thumbParams);
                    }

                    // Sums the full widths of thumbnails before the current page, plus the passed
                    // fraction of the current one, to get the strip offset.
                    if (child < position) {
                        scrollPoses += thumb.getWidth() + margin * 2;
                    } else if (child == position && positionOffset > 0) {
                        scrollPoses += (thumb.getWidth() + margin * 2) * positionOffset;
                    }
                }
                final int finalPoses = scrollPoses;
                // Posted so the scale and margin changes are laid out first. Thumbnails outside
                // the strip's viewport are then hidden, and the strip scrolls by half a slot more
                // than the summed offset.
                thumbScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < thumbs.getChildCount(); i++) {
                            View child = thumbs.getChildAt(i);
                            Rect childRect = new Rect();
                            child.getHitRect(childRect);
                            Rect scrollRect = new Rect(thumbScroll.getScrollX(), thumbScroll.getScrollY(), thumbScroll.getScrollX() + thumbScroll.getWidth(), thumbScroll.getScrollY() + thumbScroll.getHeight());
                            boolean toLoad = Rect.intersects(scrollRect, childRect);
                            if (toLoad) {
                                child.setVisibility(View.VISIBLE);
                            } else {
                                child.setVisibility(View.INVISIBLE);
                            }
                        }
                        firstTime = false;
                        thumbScroll.scrollTo(finalPoses + maxSize / 2, 0);
                    }
                });
            }

            @Override
            public void onPageSelected(int newPage) {
                // Only logs the card index and the new page.
                Log.d("page selected", position + " " + newPage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO_VIEW_REQUEST_CODE) {
            //If result need to be set:
            if (resultCode == RESULT_OK) {
                // listPosition indexes the card, the list item and currentStacks alike.
                final int listPosition = data.getIntExtra("listPosition", 0);
                View item = listView.getChildAt(listPosition);
                SimilarListItem listItem = similarListItems.get(listPosition);
                final SimilarPagerAdapter adapter = listItem.getAdapter();
                final ViewPager pager = listItem.getViewPager();

                // The returned check states replace the adapter's own.
                adapter.checkStates = (ArrayList<Boolean>) data.getSerializableExtra("checkStates");
                boolean ignoreUpd = data.getBooleanExtra("ignoreUpdated", false);
                boolean trashUpd = data.getBooleanExtra("trashUpdated", false);
                // If fewer than two photos remain, or the photos were ignored, the card is removed
                // as in keep all, and the flags record what changed.
                if (adapter.checkStates.size() < 2 || ignoreUpd) {
                    ignoreUpdate |= ignoreUpd;
                    trashUpdated |= trashUpd;
                    if (listPosition == 0 && Statics.currentStacks.size() > 1) {
                        Bitmap bitmap = PhotoUtils.lessResolution(Statics.currentStacks.get(1).get(0).getFile().getPath(), Statics.width / Statics.radarCols);
                        Statics.currentStacks.get(1).setPreview(bitmap);
                        Statics.currentStacks.get(1).setNeedPreview(false);
                    }
                    // Removes Statics.currentGroup from the stacks, not the stack at listPosition.
                    Statics.currentStacks.remove(Statics.currentGroup);
                    similarListItems.remove(listItem);
                    ((LinearLayout) item.getParent()).removeView(item);
                    --lastViewPosition;

                    refreshList();

                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshVisibility();
                        }
                    });
                    return;
                }
                final LinearLayout thumbs = item.findViewById(R.id.thumbnails);
                // On a trash change, the pager data is refreshed and the strip loses the
                // thumbnails of removed photos.
                if (trashUpd) {
                    trashUpdated = true;
                    adapter.notifyDataSetChanged();
                    int picturePosition = data.getIntExtra("pagePosition", 0);
                    if (picturePosition == 0) {
                        // When the returned page is 0, the pager first jumps to page 1 without
                        // animation.
                        pager.setCurrentItem(1, false);
                    }
                    ArrayList<ArrayList<Integer>> positionsToDelete = (ArrayList<ArrayList<Integer>>) data.getSerializableExtra("positionsToRemove");
                    // Indices are applied one after another, so each refers to the strip as it
                    // stands after the previous removal.
                    for (ArrayList<Integer> positionLevels : positionsToDelete) {
                        for (Integer posTo : positionLevels) {
                            thumbs.removeViewAt(posTo);
                        }
                    }
                }

                // Tints, ticks and the trash label are rebuilt from the returned check states.
                int selected = 0;
                for (int c = 0; c < thumbs.getChildCount(); c++) {
                    View child = thumbs.getChildAt(c);
                    ImageView background = child.findViewById(R.id.background);
                    boolean isChecked = adapter.getCheckStates().get(c);
                    background.setForeground(new ColorDrawable(isChecked ? 0xAAEE6C4D : 0x00000000));
                    ImageView tick = child.findViewById(R.id.tick);
                    tick.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    if (isChecked) ++selected;
                }
                Button trash = item.findViewById(R.id.move_to_trash);
                trash.setEnabled(selected > 0);
                String text = String.format(getString(R.string.move_to_trash), selected);
                trash.setText(text);
                pager.setCurrentItem(data.getIntExtra("pagePosition", 0), true);
                // Strips tempIgnoreList photos from every stack, dropping stacks left with one
                // photo or none, as in onKeepAllClick but without rebuilding the cards.
                for (PhotoItem item1 : tempIgnoreList) {
                    for (int g = 0; g < Statics.currentStacks.size(); g++) {
                        for (int i = 0; i < Statics.currentStacks.get(g).size(); i++) {
                            if (Statics.currentStacks.get(g).getItems().get(i).getFile().getPath().equals(item1.getFile().getPath())) {
                                Statics.currentStacks.get(g).getItems().remove(i);
                                --i;
                            }
                        }
                        if (Statics.currentStacks.get(g).size() <= 1) {
                            Statics.currentStacks.remove(g);
                            g--;
                        }
                    }
                }
            }
        }
    }
}
