/*
 * Shows the groups in Statics.currentStacks as a vertical list of cards, each with a photo pager
 * and a thumbnail strip that scales and scrolls to follow the pager. Cards are inserted above a
 * loading spinner in batches of eight as scrolling brings the spinner near. A card stays collapsed
 * until its thumbnails, decoded on a two-thread pool and applied through the main-thread handler,
 * have arrived. Keep-all and move-to-trash move photos into Statics.ignoreList or
 * Statics.trashList, grouped by their set in Statics.similarPaths, and drop emptied cards. Child i
 * of listView and entry i of similarListItems must describe the same stack, so every insertion and
 * removal touches both.
 */
package ru.ralnenix.photocleaner;

import android.annotation.SuppressLint;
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

public class SimilarActivity extends AppCompatActivity {
    /**
     * Cleared while the list is flinging (scroll state 2) and set on any other state; onScroll
     * only calls refreshList while it is true. Being static, its value is shared by every instance
     * of this activity.
     */
    public static boolean shouldLoadPictures = true;
    ObservableScrollView scroll;
    /**
     * Set when photos move to the ignore list; onDestroy then saves the ignore list.
     */
    private boolean ignoreUpdate = false;
    /**
     * Set when photos move to the trash; onDestroy then saves the trash list.
     */
    private boolean trashUpdated = false;
    /**
     * A 254dp unit used as the spinner height and as the margin around the viewport when choosing
     * which cards are visible or get full bitmaps.
     */
    int itemHeightPx;
    LinearLayout listView;
    /**
     * One entry per card, at the same index as the card in listView; the spinner, which sits after
     * the cards, has no entry.
     */
    ArrayList<SimilarListItem> similarListItems;
    /**
     * Photos listed here are removed from the current stacks by onKeepAllClick and
     * onActivityResult.
     */
    ArrayList<PhotoItem> tempIgnoreList, tempTrashList;
    /**
     * Two worker threads decode thumbnails; results are posted back through handler.
     */
    private ExecutorService bitmapLoader;
    Handler handler;
    /**
     * Starts at 40 and is set to 16dp in pixels each time forceLoadItem runs. Side padding and
     * fading edges use whatever value is current when they are computed.
     */
    int maxThumbMargin = 40;
    /**
     * Number of cards in listView, so it is both the index of the next stack to show and the
     * spinner's current index.
     */
    int lastViewPosition = 0;
    /**
     * Cards added per batch, and the most queued cards revealed at once.
     */
    private static final int SINGLE_LOAD_COUNT = 8;
    /**
     * Same value as the thumbnail strip's side padding: half the screen width minus 32dp minus
     * maxThumbMargin.
     */
    int fadingEdgeSize;
    TextView trashText;
    /**
     * Cards whose last thumbnail has been set and which still have zero height.
     */
    ArrayList<View> showQueue = new ArrayList<>();
    /**
     * Cards added and not yet released from showQueue.
     */
    int loadingCards = 0;
    ProgressBar progressBar;
    /**
     * Only results carrying this request code are handled in onActivityResult.
     */
    private static final int PHOTO_VIEW_REQUEST_CODE = 1488;

    int fullSelected = 0;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_similar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        trashText = findViewById(R.id.trash_text);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimilarActivity.this.onBackPressed();
            }
        });

        // 254dp in pixels.
        itemHeightPx = Statics.dpToPx(getApplicationContext(), 254);
        listView = findViewById(R.id.card_list);
        scroll = findViewById(R.id.scroll);

        handler = new Handler();
        similarListItems = new ArrayList<>();
        tempIgnoreList = new ArrayList<>();
        tempTrashList = new ArrayList<>();
        // A fixed pool of two threads, so at most two thumbnails decode at the same time; other
        // tasks wait in its queue.
        bitmapLoader = Executors.newFixedThreadPool(2);

        // loading spinner
        progressBar = new ProgressBar(new ContextThemeWrapper(this, R.style.AppTheme),
                null);
        // The spinner takes the slot of a card at the end of the list. It is added before any
        // card, and cards are inserted at its index, so it stays last.
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeightPx));
        int pad = Statics.dpToPx(getApplicationContext(), 64);
        progressBar.setPadding(pad, pad, pad, pad);
        listView.addView(progressBar);

        // Adds the first batch of up to eight cards.
        buildList();

        // Idle triggers a full refresh; during a slow touch scroll refreshes also happen while
        // moving, but only after the first 500 ms of the gesture.
        scroll.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            int speed = 0, state = 0;
            long startTime;

            @Override
            public void onScrollStateChanged(ObservableScrollView view, int scrollState) {
                state = scrollState;
                // 0 - idle
                if (scrollState == 0) {
                    refreshList();
                }
                // 1 - touch scroll
                if (scrollState == 1) {
                    // Marks when a touch scroll began; onScroll waits 500 ms from here before
                    // refreshing.
                    startTime = System.currentTimeMillis();
                }
                // 2 - fling
                shouldLoadPictures = scrollState != 2;
            }

            @Override
            public void onScroll(ObservableScrollView view, boolean clampedY, int l, int t,
                                 int oldl, int oldt) {
                // Pixels moved since the previous callback, used as a speed measure.
                speed = Math.abs(oldt - t);
                if (speed > 0) {
                    // Visibility is updated on every movement, whatever the speed.
                    refreshVisibility();
                }
                // For example, a move of 120 px in one callback skips the refresh; the one made
                // when the scroll goes idle covers it.
                if ((speed < 100) && shouldLoadPictures && t != oldt &&
                        (System.currentTimeMillis() - startTime > 500)) {
                    refreshList();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes are recomputed and every card's strip padding and fading edge are reset. For
        // example, with a 1080 px width, 32dp = 96 px and maxThumbMargin = 48 px, the padding is
        // 540 − 96 − 48 = 396 px.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Statics.calculateSizes(this);
            fadingEdgeSize = Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) -
                    maxThumbMargin;
            for (int i = 0; i < listView.getChildCount(); i++) {
                View view = listView.getChildAt(i);
                // The spinner is the last child, so reaching it ends the loop; once the spinner
                // has been removed, the loop covers every card.
                if (view instanceof ProgressBar) return;
                LinearLayout thumbnails = view.findViewById(R.id.thumbnails);
                thumbnails.setPadding(Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) -
                        maxThumbMargin,
                        0, Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) - maxThumbMargin,
                        0);
                HorizontalScrollView scrollView = view.findViewById(R.id.scroll);
                scrollView.setFadingEdgeLength(fadingEdgeSize);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // query each trash group's size
        for (PhotoGroup group : Statics.trashList) {
            // Only the call is made; the returned sizes are not used.
            group.size();
        }
    }

    public void onEmptyTrashClick(View view) {
        // On confirm, each file in every trash group is deleted, the trash list is emptied and
        // saved, and the activity closes.
        EmptyTrashDialog emptyTrashDialog = new EmptyTrashDialog();
        emptyTrashDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (PhotoGroup group : Statics.trashList) {
                    ArrayList<PhotoItem> photoItems = group.getItems();
                    for (PhotoItem item : photoItems) {
                        try {
                            // An exception from one file is swallowed so the rest are still tried;
                            // the result of delete is not checked.
                            item.getFile().delete();
                        } catch (Exception e) {
                        }
                    }
                }
                Statics.trashList.clear();
                try {
                    Statics.updateTrashList(getApplicationContext());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
                // The activity closes after the trash is emptied, so the list is not rebuilt here.
                finish();
            }
        });
        emptyTrashDialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        emptyTrashDialog.show(getSupportFragmentManager(), "emptyTrashDialog");
    }

    public void onKeepAllClick(View view) {
        // Marks the ignore list for saving in onDestroy.
        ignoreUpdate = true;
        // For each photo, finds the similar set holding its path, then adds the photo to the first
        // ignore group with any photo from that set, or to a new group at the front.
        for (PhotoItem item : tempIgnoreList) {
            ArrayList<String> paths = null;
            for (ArrayList<String> similarSet : Statics.similarPaths) {
                for (String path : similarSet) {
                    if (path.equals(item.getFile().getPath())) {
                        paths = similarSet;
                        break;
                    }
                }
                if (paths != null) break;
            }
            // Returns from the whole method, so later photos, the stack cleanup and the list
            // rebuild are skipped for this call.
            if (paths == null) return;
            boolean added = false;
            for (PhotoGroup g : Statics.ignoreList) {
                for (PhotoItem i : g.getItems()) {
                    for (String path : paths) {
                        if (i.getFile().getPath().equals(path)) {
                            g.add(item);
                            added = true;
                            break;
                        }
                    }
                    if (added) break;
                }
                if (added) break;
            }
            if (!added) {
                PhotoGroup photos = new PhotoGroup();
                photos.add(item);
                Statics.ignoreList.add(0, photos);
            }
        }

        // Removes every kept photo from the current stacks by path; the j-- and i-- keep the loops
        // on the element shifted into the removed slot.
        for (PhotoItem item : tempIgnoreList) {
            for (int i = 0; i < Statics.currentStacks.size(); i++) {
                for (int j = 0; j < Statics.currentStacks.get(i).size(); j++) {
                    if (Statics.currentStacks.get(i).getItems().get(j).getFile().getPath().
                            equals(item.getFile().getPath())) {
                        Statics.currentStacks.get(i).getItems().remove(j);
                        j--;
                    }
                }
                // A stack left with one photo or none is dropped; for example, a stack of 3 with 2
                // kept has 1 left and is removed.
                if (Statics.currentStacks.get(i).size() <= 1) {
                    Statics.currentStacks.remove(i);
                    i--;
                }
            }
        }
        // Only the first stack still holding more than one photo gets a new preview, decoded at
        // the full screen width.
        for (PhotoGroup group : Statics.currentStacks) {
            if (group.size() > 1) {
                group.setPreview(PhotoUtils.lessResolution(group.get(0).getFile().getPath(), Statics.width));
                group.setNeedPreview(false);
                break;
            }
        }
        // Removes every card and the spinner; similarListItems is cleared with them so the indexes
        // stay aligned. The list is then built again from the first stack.
        listView.removeAllViews();
        similarListItems.clear();
        fullSelected = 0;
        lastViewPosition = 0;
        // The spinner goes back in first so the rebuilt cards are inserted above it.
        listView.addView(progressBar);
        buildList();

        // Cleared only after the rebuild, since both loops above read it.
        tempIgnoreList.clear();
    }

    /**
     * Adds up to count cards, one per recursion, each for the stack at lastViewPosition, so the
     * recursion is at most count deep.
     */
    private void addViewsRecursive(final int count) {
        if (lastViewPosition >= Statics.currentStacks.size() || count <= 0) {
            // When every stack has a card, the spinner sits at index lastViewPosition and is
            // removed. It stays if the batch ran out first.
            if (lastViewPosition >= Statics.currentStacks.size())
                listView.removeViewAt(lastViewPosition);
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.similar_list_item, null);
        // A fresh id for each card, since every inflated card carries the same layout ids.
        view.setId(View.generateViewId());
        final LinearLayout thumbnails = view.findViewById(R.id.thumbnails);
        ViewPager viewPager = view.findViewById(R.id.pager);

        thumbnails.setPadding(Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) - maxThumbMargin,
                0,
                Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) - maxThumbMargin,
                0);
        HorizontalScrollView scrollView = view.findViewById(R.id.scroll);
        scrollView.setFadingEdgeLength(fadingEdgeSize);
        // The strip shares the list's view id, so it neither saves nor restores its state.
        scrollView.setSaveFromParentEnabled(false);
        // Stacks of more than 3 photos keep one page on each side of the current page alive;
        // smaller ones keep two.
        viewPager.setOffscreenPageLimit(Statics.currentStacks.get(lastViewPosition).size() > 3 ? 1 : 2);

        thumbnails.removeAllViews();
        // The entry is appended while the view is inserted at lastViewPosition, the same index,
        // keeping both lists aligned.
        similarListItems.add(new SimilarListItem(getApplicationContext(), Statics.currentStacks.
                get(lastViewPosition)));

        // Inserting at the spinner's index pushes the spinner down one place; the index is then
        // advanced.
        listView.addView(view, lastViewPosition++);
        // Counts the card until it is revealed from showQueue.
        loadingCards++;

        // lastViewPosition − 1 is the index the card was just inserted at.
        forceLoadItem(lastViewPosition - 1, view);
        addViewsRecursive(count - 1);
    }

    private void buildList() {
        // Recomputed here because the strip padding uses the same formula with the current
        // maxThumbMargin.
        fadingEdgeSize = Statics.width / 2 - Statics.dpToPx(getApplicationContext(), 32) - maxThumbMargin;
        addViewsRecursive(SINGLE_LOAD_COUNT);
    }

    @Override
    protected void onDestroy() {
        // The pool accepts no more tasks; work already submitted still runs.
        bitmapLoader.shutdown();
        try {
            // Each list is saved only if something changed in it.
            if (ignoreUpdate) Statics.updateIgnoreList(getApplicationContext());
            if (trashUpdated) Statics.updateTrashList(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Cards within half a card height of the viewport are shown; others become INVISIBLE, which
     * keeps their space so the scroll offset does not jump. With scrollY 1000, height 1600 and
     * itemHeightPx 762, the window is 619 to 2981.
     */
    void refreshVisibility() {
        for (int i = 0; i < listView.getChildCount(); i++) {
            final View view = listView.getChildAt(i);
            Rect r = new Rect();
            view.getHitRect(r);
            Rect scrollLoadRect = new Rect(scroll.getScrollX(), scroll.getScrollY() - itemHeightPx / 2,
                    scroll.getScrollX() + scroll.getWidth(), scroll.getScrollY() + scroll.getHeight()
                    + itemHeightPx / 2);
            if (Rect.intersects(r, scrollLoadRect)) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Cards within three card heights of the viewport get their fragments' full bitmaps; those
     * further away get small ones. When the spinner comes within one card height, the next
     * batch is added. The loop ends at the spinner.
     */
    void refreshList() {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            Rect r = new Rect();
            view.getHitRect(r);
            // A window of three card heights beyond each edge; with itemHeightPx 762 it spans
            // scrollY − 2286 to scrollY + height + 2286.
            Rect scrollRect = new Rect(scroll.getScrollX(), scroll.getScrollY() - 3 * itemHeightPx,
                    scroll.getScrollX() + scroll.getWidth(), scroll.getScrollY() + scroll.getHeight()
                    + 3 * itemHeightPx);
            if (Rect.intersects(scrollRect, r)) {
                if (view instanceof ProgressBar) {
                    // A narrower window of one card height, so the next batch is added only when
                    // the spinner is nearly on screen.
                    Rect loadRect = new Rect(scroll.getScrollX(), scroll.getScrollY() - itemHeightPx,
                            scroll.getScrollX() + scroll.getWidth(), scroll.getScrollY() + scroll.getHeight()
                            + itemHeightPx);
                    if (Rect.intersects(loadRect, r)) {
                        addViewsRecursive(SINGLE_LOAD_COUNT);
                    }
                    // The spinner is the last child, so nothing after it needs checking.
                    return;
                }
                if (similarListItems.get(i).isNeedLoad()) {
                    similarListItems.get(i).setNeedLoad(false);
                }
                // The bound flag records that full bitmaps are shown, so each switch happens once
                // per entry into or exit from the window.
                if (!similarListItems.get(i).isBound()) {
                    similarListItems.get(i).setBound(true);
                    for (SimilarPageFragment f : similarListItems.get(i).getAdapter().cachedFragments) {
                        f.showFullBitmap();
                    }
                    Log.d("cardBitmaps", "showFullBitmap " + i);
                }
            } else {
                // The index of the spinner equals the number of items, so this stops the loop when
                // the spinner lies outside the window.
                if (i >= similarListItems.size()) return;
                if (similarListItems.get(i).isBound()) {
                    similarListItems.get(i).setBound(false);
                    for (SimilarPageFragment f : similarListItems.get(i).getAdapter().cachedFragments) {
                        f.showSmallBitmap();
                    }
                    Log.d("cardBitmaps", "showSmallBitmap " + i);
                }
            }
        }
    }

    /**
     * Wires one card: pager adapter, buttons, thumbnails and the pager-to-strip sync. The card
     * starts with zero height and is revealed once its thumbnails load.
     */
    public void forceLoadItem(final int listPosition, final View view) {
        // The card's height once revealed.
        final int viewHeight = Statics.dpToPx(getApplicationContext(), 380);
        // Zero height keeps the card collapsed until showQueue releases it.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        final ViewPager viewPager = view.findViewById(R.id.pager);
        // Each pager needs its own id, since the fragment manager finds pager fragments by
        // container id.
        viewPager.setId(View.generateViewId());

        similarListItems.get(listPosition).setViewPager(viewPager);

        final LinearLayout thumbnails = view.findViewById(R.id.thumbnails);
        final HorizontalScrollView thumbScroll = view.findViewById(R.id.scroll);
        final Button keepAll = view.findViewById(R.id.keep_all), trashButton = view.findViewById(R.id.move_to_trash);
        final SimilarListItem similarListItem = similarListItems.get(listPosition);
        final PhotoGroup photos = Statics.currentStacks.get(listPosition);

        // Consuming every touch means the strip can't be dragged; it moves only when the pager
        // scrolls.
        thumbScroll.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        final int thumbnailWidth = Statics.dpToPx(getApplicationContext(), 72);
        // Set before the page listener uses it for thumbnail margins.
        maxThumbMargin = Statics.dpToPx(getApplicationContext(), 16);

        // The adapter is created once per item and kept, so check states survive when the card is
        // wired again.
        if (similarListItems.get(listPosition).getAdapter() == null) {
            SimilarPagerAdapter adapter = new SimilarPagerAdapter(getSupportFragmentManager(),
                    viewPager, photos) {
                @Override
                public void onCheckboxClick(int position, boolean checked) {
                    // Tints and ticks the tapped thumbnail, stores the state, then counts all
                    // checked photos to set the trash button's label and enabled state.
                    thumbnails.getChildAt(position).findViewById(R.id.background).setForeground(
                            new ColorDrawable(checked ? 0xAAEE6C4D : 0x00000000));
                    thumbnails.getChildAt(position).findViewById(R.id.tick).setVisibility(checked ?
                            View.VISIBLE : View.GONE);
                    getCheckStates().set(position, checked);
                    int checkedCount = 0;
                    for (boolean s : getCheckStates()) {
                        if (s == true) {
                            checkedCount++;
                        }
                    }
                    trashButton.setEnabled(checkedCount > 0);
                    trashButton.setText(String.format(getString(R.string.move_to_trash),
                            checkedCount));
                }

                @Override
                public void onVerticalSwipe(int position) {

                }
            };
            similarListItems.get(listPosition).setAdapter(adapter);
        }
        SimilarPagerAdapter adapter = similarListItems.get(listPosition).getAdapter();
        viewPager.setAdapter(adapter);
        int checkedCount = 0;
        // The button starts from the adapter's stored states, which may already hold checks.
        for (boolean state : adapter.getCheckStates()) if (state) checkedCount++;
        trashButton.setEnabled(checkedCount > 0);
        trashButton.setText(String.format(getString(R.string.move_to_trash),
                checkedCount));

        // Adds every photo of the group, checked or not, to the ignore list and removes the card.
        keepAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<PhotoItem> selectedItems = new ArrayList<>();
                // Fragments are unchecked first so they show no selection.
                for (SimilarPageFragment f : similarListItem.getAdapter().cachedFragments) {
                    f.setChecked(false);
                }
                for (int j = 0; j < adapter.getCheckStates().size(); j++) {
                    // for each check state
                    selectedItems.add(photos.get(j));
                }
                ignoreUpdate = true;
                // update ignore list
                ArrayList<String> paths = null;
                for (ArrayList<String> similarSet : Statics.similarPaths) {
                    for (String path : similarSet) {
                        // Only the first photo's path picks the similar set for the whole group.
                        if (path.equals(selectedItems.get(0).getFile().getPath())) {
                            paths = similarSet;
                            break;
                        }
                    }
                    if (paths != null) break;
                }
                // With no matching set, nothing more happens and the card stays.
                if (paths == null) return;
                PhotoGroup listToAdd = null;
                for (PhotoGroup g : Statics.ignoreList) {
                    // Only the first photo of each ignore group is compared against the set.
                    PhotoItem i = g.getItems().get(0);
                    for (String path : paths) {
                        if (i.getFile().getPath().equals(path)) {
                            listToAdd = g;
                            break;
                        }
                    }
                    if (listToAdd != null) break;
                }
                if (listToAdd == null) {
                    listToAdd = new PhotoGroup();
                    Statics.ignoreList.add(0, listToAdd);
                }
                for (PhotoItem i : selectedItems) {
                    listToAdd.add(i);
                }
                // When the first stack is removed, the next one becomes first, so its preview is
                // decoded at width / radarCols.
                if (Statics.currentStacks.indexOf(photos) == 0 && Statics.currentStacks.size() > 1) {
                    // refresh preview of the next group
                    Bitmap result = PhotoUtils.lessResolution(Statics.
                                    currentStacks.get(1).get(0).getFile().
                                    getPath(),
                            Statics.width / Statics.radarCols);
                    Statics.currentStacks.get(1).setPreview(result);
                    Statics.currentStacks.get(1).setNeedPreview(false);
                }
                // remove view with callback
                Statics.currentStacks.remove(photos);
                similarListItems.remove(similarListItem);
                ((LinearLayout) view.getParent()).removeView(view);
                lastViewPosition--;
                // Cards moving up may now fall inside the load window.
                refreshList();
                // Posted so visibility is measured after the removal has been laid out.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshVisibility();
                    }
                });
                Analytic.log("Photogroup look", new BundleMaker().
                        addInt("Group photo", Statics.currentStacks.size()).
                        addBoolean("Keep all click", true).
                        addInt("CountPhotoInGroup",adapter.getCount()).
                        addString("Folder","Similar").
                        make()
                );
            }
        });

        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("tignore", "clicked");
                ArrayList<PhotoItem> selectedItems = new ArrayList<>();
                // Checked photos move to the trash; if fewer than two photos remain, the card is
                // removed, otherwise its selection is reset.
                for (SimilarPageFragment f : similarListItem.getAdapter().cachedFragments) {
                    f.setChecked(false);
                }
                // remove views
                for (int j = 0; j < adapter.getCheckStates().size(); j++) {
                    // for each check state
                    if (adapter.getCheckStates().get(j)) {
                        // remove view
                        thumbnails.removeViewAt(j);
                        selectedItems.add(photos.get(j));
                        photos.remove(j);
                        adapter.getCheckStates().remove(j);
                        similarListItem.getBitmaps().remove(j);
                        similarListItem.getPictures().remove(j);
                        j--;
                    }
                }
                trashUpdated = true;
                Log.d("tignore", selectedItems.size() + "");
                ArrayList<String> paths;
                for (PhotoItem item : selectedItems) {
                    paths = null;
                    for (ArrayList<String> similarSet : Statics.similarPaths) {
                        for (String path : similarSet) {
                            if (path.equals(item.getFile().getPath())) {
                                paths = similarSet;
                                break;
                            }
                        }
                        if (paths != null) break;
                    }
                    // Returns from the handler when a photo is in no similar set, skipping the
                    // remaining photos and the card update.
                    if (paths == null) return;
                    boolean added = false;
                    // A photo joins the first trash group that holds any path from its similar
                    // set.
                    for (PhotoGroup g : Statics.trashList) {
                        for (PhotoItem i : g.getItems()) {
                            for (String path : paths) {
                                if (i.getFile().getPath().equals(path)) {
                                    // add to existing trash group
                                    g.add(item);
                                    added = true;
                                    break;
                                }
                            }
                            if (added) break;
                        }
                        if (added) break;
                    }
                    if (!added) {
                        // create new trash group
                        PhotoGroup photos = new PhotoGroup();
                        photos.add(item);
                        photos.setPreview(PhotoUtils.lessResolution(item.getFile().getPath(), Statics.width));
                        Statics.trashList.add(0, photos);
                    }
                }
                // A group of one photo no longer has a similar pair, so its card is removed the
                // same way as after keep-all.
                if (photos.size() < 2) {
                    if (Statics.currentStacks.indexOf(photos) == 0 && Statics.currentStacks.size() > 1) {
                        // refresh preview of the next group
                        Bitmap result = PhotoUtils.lessResolution(Statics.
                                        currentStacks.get(1).get(0).getFile().
                                        getPath(),
                                Statics.width / Statics.radarCols);
                        Statics.currentStacks.get(1).setPreview(result);
                        Statics.currentStacks.get(1).setNeedPreview(false);
                    }
                    // remove view with callback
                    Statics.currentStacks.remove(photos);
                    similarListItems.remove(similarListItem);
                    ((LinearLayout) view.getParent()).removeView(view);
                    lastViewPosition--;
                    refreshList();
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshVisibility();
                        }
                    });
                } else {
                    // reset selection
                    adapter.notifyDataSetChanged();
                    trashButton.setText(String.format(getString(R.string.move_to_trash),
                            0));
                    trashButton.setEnabled(false);
                    // Returns the pager to its first page.
                    similarListItem.getViewPager().setCurrentItem(0, true);
                }
                Analytic.log("Photogroup look", new BundleMaker().
                        addInt("Group photo", Statics.currentStacks.size()).
                        addBoolean("Move to trash click", true).
                        addInt("CountPhotoInGroup",adapter.getCount()).
                        addString("Folder","Similar").
                        make()
                );
            }
        });

        for (int j = 0; j < Statics.currentStacks.get(listPosition).size(); j++) {
            final PhotoItem photoItem = Statics.currentStacks.get(listPosition).get(j);
            View thumbnail = LayoutInflater.from(getApplicationContext()).
                    inflate(R.layout.ignore_bottom_item, null);
            thumbnail.setId(View.generateViewId());
            thumbnails.addView(thumbnail);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbnail.getLayoutParams();
            // Negative side margins make neighbours overlap by a tenth of a thumbnail; for 216 px
            // thumbnails that is −21 px on each side.
            params.rightMargin = params.leftMargin = -thumbnailWidth / 10;
            thumbnail.setLayoutParams(params);
            ImageView tick = thumbnail.findViewById(R.id.tick);
            // Ticks and tints reflect states kept in the adapter.
            tick.setVisibility(adapter.getCheckStates().get(j) ? View.VISIBLE : View.GONE);
            final ImageView background = thumbnail.findViewById(R.id.background);
            background.setForeground(adapter.getCheckStates().get(j) ? new ColorDrawable(0xAAEE6C4D) :
                    new ColorDrawable(0x00000000));

            final int finalJ = j;
            // Decodes a 64dp thumbnail on the pool, then applies it on the main thread.
            bitmapLoader.submit(new Runnable() {
                @Override
                public void run() {
                    final Bitmap result = PhotoUtils.
                            lessResolution(photoItem.getFile().getPath(),
                                    Statics.dpToPx(getApplicationContext(), 64));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            background.setImageBitmap(result);

                            // The card is queued when the task for its last photo completes; with
                            // two threads this can happen before an earlier thumbnail is set.
                            if (finalJ == photos.size() - 1) {
                                showQueue.add(view);
                            }
                            // Queued cards are revealed in batches of SINGLE_LOAD_COUNT. When
                            // fewer cards than that are loading, they are revealed as soon as the
                            // queue holds them all.
                            if (showQueue.size() >= SINGLE_LOAD_COUNT ||
                                    showQueue.size() >= loadingCards) {
                                // With a batch of 8 cards, all 8 are revealed together; a final
                                // batch of 3 has loadingCards 3 and is revealed once 3 are queued.
                                loadingCards -= showQueue.size();
                                for (final View view : showQueue) {
                                    view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            view.setVisibility(View.VISIBLE);
                                            // The zero height is replaced with 380dp and 16dp
                                            // margins.
                                            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                                            int pixels16 = Statics.dpToPx(getApplicationContext(), 16);
                                            margin.leftMargin = pixels16;
                                            margin.rightMargin = pixels16;
                                            margin.topMargin = pixels16;
                                            margin.height = viewHeight;
                                            view.setLayoutParams(margin);
                                        }
                                    });
                                }
                                showQueue.clear();
                            }
                        }
                    });
                }
            });

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped thumbnail's index in the strip is used as its page.
                    viewPager.setCurrentItem(thumbnails.indexOfChild(v), true);
                }
            });
        }

        // scale and scroll thumbnails to follow the pager
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            boolean firstTime = true;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The pager position in pixels along a row of unscaled thumbnails.
                int selectedPos = (int) ((position + positionOffset) *
                        thumbnailWidth);
                int posesBefore = 0;
                for (int i = 0; i < thumbnails.getChildCount(); i++) {
                    View v = thumbnails.getChildAt(i);
                    // Scale drops by a quarter per thumbnail width of distance. With 216 px
                    // thumbnails and position 1.5 (selectedPos 324), thumbnails 1 and 2 get 0.875
                    // and thumbnail 0 gets 0.625, raised to the 0.7 floor.
                    float scaleFactor = 1 - (float) Math.abs(i * thumbnailWidth -
                            selectedPos) / thumbnailWidth / 4;
                    scaleFactor = Math.max(scaleFactor, 0.7f);
                    v.setScaleX(scaleFactor);
                    v.setScaleY(scaleFactor);

                    // Margins grow with scale around 0.85; with maxThumbMargin 48, scale 1 gives
                    // 50 px, 0.85 gives 0 and 0.7 gives −50, raised to −21.
                    int margin = (int) ((scaleFactor - 0.85) * 7 * maxThumbMargin);
                    margin = Math.max(margin, -thumbnailWidth / 10);

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // Params are set only when the margin changed, so an unchanged thumbnail does
                    // not request layout.
                    if (layoutParams.leftMargin != margin) {
                        layoutParams.leftMargin = margin;
                        layoutParams.rightMargin = margin;
                        v.setLayoutParams(layoutParams);
                    }

                    // generate width of previous thumbnail
                    if (i < position) {
                        posesBefore += v.getWidth() + margin * 2;
                    } else if (i == position && positionOffset > 0) {
                        posesBefore += (v.getWidth() + margin * 2) * positionOffset;
                    }
                }
                int finalPoses = posesBefore;
                // Posted so the sizes changed above take effect before the strip scrolls and hides
                // thumbnails outside its viewport.
                thumbScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int j = 0; j < thumbnails.getChildCount(); j++) {
                            View v = thumbnails.getChildAt(j);
                            Rect r = new Rect();
                            v.getHitRect(r);
                            Rect scrollRect = new Rect(thumbScroll.getScrollX(),
                                    thumbScroll.getScrollY(),
                                    thumbScroll.getScrollX() + thumbScroll.getWidth(),
                                    thumbScroll.getScrollY() + thumbScroll.getHeight());
                            if (Rect.intersects(scrollRect, r)) {
                                v.setVisibility(View.VISIBLE);
                            } else {
                                v.setVisibility(View.INVISIBLE);
                            }
                        }
                        firstTime = false;
                        // Scrolls to the summed offset plus half a thumbnail width.
                        thumbScroll.scrollTo(finalPoses + thumbnailWidth / 2, 0);
                    }
                });
            }

            @Override
            public void onPageSelected(int i) {
                Log.d("page selected", listPosition + " " + i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO_VIEW_REQUEST_CODE && resultCode == RESULT_OK) {
            // listPosition indexes listView and similarListItems alike.
            int listPosition = data.getIntExtra("listPosition", 0);
            final View view = listView.getChildAt(listPosition);
            final SimilarListItem item = similarListItems.get(listPosition);
            SimilarPagerAdapter adapter = item.getAdapter();
            final ViewPager viewPager = item.getViewPager();
            // The returned check states replace the adapter's list.
            adapter.checkStates = (ArrayList<Boolean>) data.getSerializableExtra("checkStates");
            boolean ignoreUpdated = data.getBooleanExtra("ignoreUpdated", false);
            boolean trashUpdated = data.getBooleanExtra("trashUpdated", false);
            // The card is removed when fewer than two photos remain or the group was ignored.
            if ((adapter.checkStates.size() < 2) || ignoreUpdated) {
                // OR keeps a flag already set by earlier actions.
                ignoreUpdate |= ignoreUpdated;
                this.trashUpdated |= trashUpdated;
                // Refreshes the next stack's preview because it is becoming first.
                if (listPosition == 0 && Statics.currentStacks.size() > 1) {
                    Bitmap result = PhotoUtils.
                            lessResolution(Statics.currentStacks.get(1).get(0).getFile().
                                            getPath(),
                                    Statics.width / Statics.radarCols);
                    Statics.currentStacks.get(1).setPreview(result);
                    Statics.currentStacks.get(1).setNeedPreview(false);
                }
                // Removes the stack held in Statics.currentGroup, then the card's item and view at
                // listPosition.
                Statics.currentStacks.remove(Statics.currentGroup);
                similarListItems.remove(item);
                ((LinearLayout) view.getParent()).removeView(view);
                lastViewPosition--;

                refreshList();
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshVisibility();
                    }
                });
                return;
            }
            int currentPage = data.getIntExtra("pagePosition", 0);
            final LinearLayout thumbnails = view.findViewById(R.id.thumbnails);
            // The pager is refreshed, and moved off page 0 without animation before the final
            // setCurrentItem below.
            if (trashUpdated) {
                this.trashUpdated = true;
                adapter.notifyDataSetChanged();
                if (currentPage == 0) {
                    viewPager.setCurrentItem(1, false);
                }
                ArrayList<ArrayList<Integer>> positionsToRemove =
                        (ArrayList<ArrayList<Integer>>) data.getSerializableExtra("positionsToRemove");
                // Indexes are applied in order, each to the strip as left by the removals before
                // it.
                for (ArrayList<Integer> p : positionsToRemove) {
                    for (int i : p) {
                        thumbnails.removeViewAt(i);
                    }
                }
            }
            int checkedCount = 0;
            // Ticks and tints are redrawn from the new states; the states need at least as many
            // entries as thumbnails.
            for (int i = 0; i < thumbnails.getChildCount(); i++) {
                View child = thumbnails.getChildAt(i);
                ImageView background = child.findViewById(R.id.background);
                boolean state = adapter.getCheckStates().get(i);
                background.setForeground(new ColorDrawable(
                        state ? 0xAAEE6C4D : 0x00000000));
                child.findViewById(R.id.tick).setVisibility(state ?
                        View.VISIBLE : View.GONE);
                if (state) checkedCount++;
            }
            Button trash = view.findViewById(R.id.move_to_trash);
            trash.setEnabled(checkedCount > 0);
            trash.setText(String.format(getString(R.string.move_to_trash), checkedCount));
            // Returns the pager to the page that was open on the other screen.
            viewPager.setCurrentItem(currentPage, true);

            // actualize group views
            for (PhotoItem item1 : tempIgnoreList) {
                for (int i = 0; i < Statics.currentStacks.size(); i++) {
                    for (int j = 0; j < Statics.currentStacks.get(i).size(); j++) {
                        if (Statics.currentStacks.get(i).getItems().get(j).getFile().getPath().
                                equals(item1.getFile().getPath())) {
                            Statics.currentStacks.get(i).getItems().remove(j);
                            j--;
                        }
                    }
                    if (Statics.currentStacks.get(i).size() <= 1) {
                        Statics.currentStacks.remove(i);
                        i--;
                    }
                }
            }
        }
    }
}
